package com.melsano.blackpink;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. It hands the service itself to the client,
 * held weakly so that a client keeping the binder does not keep a destroyed service alive; get()
 * can therefore return null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Callers must null-check service.get(), since only the binder may remain.
        this.service = new WeakReference<T>(service);
    }
}
