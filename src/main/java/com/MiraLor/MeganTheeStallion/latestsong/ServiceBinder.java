package com.MiraLor.MeganTheeStallion.latestsong;

import android.os.Binder;

/**
 * The Binder a bound service returns from onBind; it hands back the service, e.g.
 * ((ServiceBinder<AudioCacheManager>) binder).getService().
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
