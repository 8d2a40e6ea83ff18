/*
 * Lets a bound client reach the service object through serviceRef.get(), which returns null once
 * the service has been collected, so clients must check for null.
 */
package com.mivorio.dev628657.app615407;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; holds the service weakly so that a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
