package com.mivorio.dev681525.app842056;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every local service returns from onBind: it hands its service to the client in the
 * same process. The reference is weak so a connection left open does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
