package com.mivorio.dev230101.app279723;

/** Styleable attribute tables of the app's custom views. */
final class ResourceTables {

    private ResourceTables() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
