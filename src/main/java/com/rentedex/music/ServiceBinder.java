package com.rentedex.music;

import android.os.Binder;

/**
 * Binder that hands a bound caller the service itself.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
