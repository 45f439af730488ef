/*
 * Declares the calls a bound client makes on the cache service: setting an item's progress, status
 * and flag, starting a download, looking items up, mapping between keys and file paths, and
 * deleting items.
 */
package com.FendeLor;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of it.
 */
public interface AudioCacheApi {
	void setItemProgress(String item, int progress);

	void setItemProgressState(String item, int progress, CacheItem.CacheStatus status);

	void setItemStatus(String item, CacheItem.CacheStatus status);

	void setItemFlag(String item, boolean flag);

	boolean startDownload(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	String getCacheDirectory();

	boolean hasItem(String item);

	boolean isCached(String item);

	CacheItem getItem(String item);

	String getItemKey(String path);

	String getItemPath(String key);

	boolean deleteItem(String item);
}
