/*
 * Gives a bound client only a weak reference to the service, so serviceRef.get() can return null.
 */
package com.mivorio.dev331365.app807481;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
