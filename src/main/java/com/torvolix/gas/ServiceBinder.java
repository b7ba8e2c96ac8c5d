/*
 * Lets a bound client reach the service object directly through the public service reference, with
 * nothing passed through the Binder itself.
 */
package com.torvolix.gas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that local services hand to their clients. It holds the service only weakly, so a client
 * that outlives the service gets null from service.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        super();
        this.service = new WeakReference<T>(service);
    }
}
