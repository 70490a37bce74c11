/*
 * Stores the Runnable it is given in a final field; the class itself never runs it.
 */
package com.mivorio.dev230101.app279723;

/** Holds the task that blinks a view on and off. */
final class BlinkTimer {

    private final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }
}
