/*
 * Wraps one service object in a Binder so that a client in the same process can call it directly.
 */
package com.evsalix.wimbojuxsumaku;

import android.os.Binder;

/**
 * Hands a local service to the client bound to it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
