package com.calvonor.ahsanstudio.app354;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound inside this process. The reference is weak, so a leaked binder does
 * not keep the service alive.
 */
public class LocalServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
