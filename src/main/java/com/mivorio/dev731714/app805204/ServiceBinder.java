package com.mivorio.dev731714.app805204;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService: a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak so the binder does not keep the service alive; get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
