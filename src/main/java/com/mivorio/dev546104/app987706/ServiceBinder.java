/*
 * Binder that holds its service only weakly; clients call serviceRef.get(), which returns null
 * once the service has been collected.
 */
package com.mivorio.dev546104.app987706;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients in this process; the reference does not keep it alive. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
