/*
 * Saves a registered cache map to its private file on a worker thread while the service stays in
 * the foreground. It then reports SAVED, ERROR or CANCELLED by a local broadcast carrying the file
 * name. startForegroundNotification is shared with AudioCacheUpdater, which passes its own
 * notification id.
 */
package com.FendeLor;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * private files folder.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground at once
		startForegroundNotification(this, 1);
		// The intent is queued for onHandleIntent only after the foreground call above.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// true also removes the notification once the queue is empty and the service ends.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Nothing is registered under that name, so there is nothing to save
		String result = "com.FendeLor.AudioCacheSaver.broadcast.CANCELLED";
		if (cache != null) {
			try {
				write(this, filename, cache);
				result = "com.FendeLor.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				result = "com.FendeLor.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent i = new Intent(result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			cache.writeTo(out);
		}
	}

	// The notification on the "audio_cache" channel that a cache file service shows while it works
	static void startForegroundNotification(Service service, int id) {
		// Id 1 is used here and 2 by the updater, so both can be in the foreground with their own
		// notifications.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}
}
