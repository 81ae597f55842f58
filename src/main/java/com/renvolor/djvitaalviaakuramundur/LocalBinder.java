package com.renvolor.djvitaalviaakuramundur;

import android.os.Binder;

/**
 * The binder of a service bound in this process: it hands back the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
