/*
 * Reads a saved cache file into a fresh map on the service's worker thread and hands that map to
 * AudioCacheService under the file's name. It then reports the outcome by a local broadcast whose
 * action is LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.FendeLor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's private files folder into a new map and registers it
 * with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.FendeLor.extra.MERGE_AND_DELETE", false);
		String result = "com.FendeLor.AudioCacheLoader.broadcast.LOADED";
		try {
			// A file merged and deleted before is not read again
			if (mergeAndDelete && AudioCacheService.isNotFound(this, filename)) {
				throw new FileNotFoundException(filename);
			}
			AudioCacheService.registerCache(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file is told apart from a
			// read error.
			result = "com.FendeLor.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "com.FendeLor.AudioCacheLoader.broadcast.ERROR";
		}
		Intent i = new Intent(result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries back both request extras so a receiver can match it to its request.
		i.putExtra("com.FendeLor.extra.FILENAME", filename);
		i.putExtra("com.FendeLor.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// The map has the default size and no delete listener. If the file holds more items than
		// that size, the first ones read are dropped and their files deleted, with no callback.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			cache.readFrom(in);
		}
		return cache;
	}
}
