/*
 * Holds the service only weakly, so the binder never keeps it alive; serviceRef.get() returns null
 * once the service has been collected.
 */
package com.mivorio.dev230101.app279723;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, in this process. */
public class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
