/*
 * Wraps a local service in a weak reference, so a binder that clients still hold does not keep the
 * service alive; get() may return null.
 */
package com.mivorio.dev842139.app994010;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
