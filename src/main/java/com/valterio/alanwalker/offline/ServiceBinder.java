/*
 * Binder for in-process binding; a client reads serviceRef, whose get() returns null once the
 * service has been collected.
 */
package com.valterio.alanwalker.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Local binder that hands a bound client its service. The weak reference lets the service go. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
