package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The reference is weak, so get() returns null once
 * the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly, so a client that keeps this binder does not keep the service alive.
        serviceRef = new WeakReference<>(service);
    }
}
