/*
 * Called by AudioCacheMap.setStatus, under the map's lock, after each change.
 */
package com.FendeLor;

/**
 * Told of each status change of an item of an AudioCacheMap.
 */
public interface StatusListener {
	void onStatusChanged(String item, CacheItem.CacheStatus status);
}
