package com.mivorio.dev731714.app805204;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. The four fields are the same weak
 * reference to the service, under the names the callers read.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;
    public final WeakReference<T> serviceReference;
    public final WeakReference<T> service;
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
        serviceReference = serviceRef;
        this.service = serviceRef;
        reference = serviceRef;
    }
}
