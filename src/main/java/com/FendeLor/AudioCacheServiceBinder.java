/*
 * Gives a bound client in the same process the service object itself, so its calls run directly.
 */
package com.FendeLor;

import android.os.Binder;

/**
 * The binder that AudioCacheService hands to a client in the same process.
 */
public class AudioCacheServiceBinder<T extends AudioCacheApi> extends Binder {
	private final T service;

	public AudioCacheServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
