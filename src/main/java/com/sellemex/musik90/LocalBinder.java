package com.sellemex.musik90;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; the client gets the service from
 * serviceReference.
 */
public class LocalBinder<T> extends Binder {
    /**
     * A weak reference does not keep the service alive, so get() can return null once the service
     * has gone.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
