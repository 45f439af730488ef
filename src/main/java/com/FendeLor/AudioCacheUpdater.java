/*
 * On a worker thread in the foreground, records a finished download in the named cache file as
 * DOWNLOADED, flagged and with its path, and saves that file. It then broadcasts SAVED with the
 * key, the path and the autoplay extras, or ERROR with the key only.
 */
package com.FendeLor;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks an item downloaded in the cache file AUDIO_CACHE_FILENAME, one other than the current
 * cache's, and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground at once
		AudioCacheSaver.startForegroundNotification(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.FendeLor.extra.KEY");
		String path = intent.getStringExtra("com.FendeLor.extra.PATH");
		Intent i = new Intent("com.FendeLor.AudioCacheUpdater.broadcast.SAVED");
		try {
			// The file's registered map, else the file, else a new map
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// A registered map is changed in place, so its holder sees the update too.
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file means a new map, so the saved file then holds only this item.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// setStatus comes first because it adds the key when missing; setPath and setFlag
			// change only existing items.
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cache.setPath(key, path);
			cache.setFlag(key, true);
			AudioCacheSaver.write(this, filename, cache);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.FendeLor.extra.AUTOPLAY_INTENT");
			i.putExtra("com.FendeLor.extra.PATH", path);
			i.putExtra("com.FendeLor.extra.AUTOPLAY", intent.getBooleanExtra("com.FendeLor.extra.AUTOPLAY", false));
			i.putExtra("com.FendeLor.extra.AUTOPLAY_INTENT", autoplayIntent);
		} catch (IOException e) {
			// On failure the path and autoplay extras are left out; only the key is added below.
			i.setAction("com.FendeLor.AudioCacheUpdater.broadcast.ERROR");
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
