/*
 * A Binder subclass that carries only a weak reference; the package-private constructor and field
 * mean only code in this package creates one and reads the service back from it.
 */
package com.brameto.laguiklimoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceRef.get() may then be null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
