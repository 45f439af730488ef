/*
 * Runs queued download requests one at a time on a worker thread. Each request opens an HTTP
 * connection, is refused for any status but 200 or a listed MIME type, and streams the body into
 * the target file. Progress is reported as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR
 * by local broadcasts. Every broadcast copies the request's uri, path and cache file name, so the
 * receiver can match it to its request. A failed or stopped download deletes the file it was
 * writing.
 */
package com.FendeLor;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads each requested uri to its path, one after another, and tells AudioCacheService how it
 * goes by local broadcasts.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set on the main thread by onDestroy and read by the worker loop, hence volatile.
	 */
	private volatile boolean stopped;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Stopping the service stops the download in progress
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
		String path = intent.getStringExtra("com.FendeLor.extra.TO_PATH");
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
			// A request without uri or path is dropped with no broadcast.
			return;
		}
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(path);
		// Without OVERWRITE, an existing file is reported as ERROR and kept, since this return
		// comes before the catch that deletes. With OVERWRITE set, a later failure deletes that
		// file.
		if (file.exists() && !intent.getBooleanExtra("com.FendeLor.extra.OVERWRITE", false)) {
			broadcastManager.sendBroadcast(result(intent, "com.FendeLor.FileDownloader.broadcast.ERROR")
					.putExtra("com.FendeLor.extra.ERROR_MESSAGE", "File exists: " + path));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.FendeLor.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.FendeLor.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, e.g. "Text/HTML; charset=UTF-8" becomes
			// "text/html", so the list entries must be lower case to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable type " + type);
			}
			broadcastManager.sendBroadcast(result(intent, "com.FendeLor.FileDownloader.broadcast.DOWNLOADING"));
			// -1 when the server sends no length.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast.
			long nextProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// stopped is checked before each read, so a stop takes effect after the current
				// read returns.
				for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// At most two progress broadcasts a second
					if (System.currentTimeMillis() >= nextProgressTime) {
						nextProgressTime = System.currentTimeMillis() + 500;
						broadcastManager.sendBroadcast(result(intent, "com.FendeLor.FileDownloader.broadcast.PROGRESS")
								.putExtra("com.FendeLor.extra.TOTAL_BYTES", totalBytes)
								.putExtra("com.FendeLor.extra.PROGRESS_BYTES", progressBytes));
					}
				}
			}
			// The streams are already closed here, before the partial file is deleted.
			if (stopped) {
				file.delete();
				broadcastManager.sendBroadcast(result(intent, "com.FendeLor.FileDownloader.broadcast.CANCELLED"));
			} else {
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.FendeLor.extra.AUTOPLAY_INTENT");
				broadcastManager.sendBroadcast(result(intent, "com.FendeLor.FileDownloader.broadcast.DOWNLOADED")
						.putExtra("com.FendeLor.extra.AUTOPLAY", intent.getBooleanExtra("com.FendeLor.extra.AUTOPLAY", false))
						.putExtra("com.FendeLor.extra.AUTOPLAY_INTENT", autoplayIntent));
			}
		} catch (IOException e) {
			file.delete();
			broadcastManager.sendBroadcast(result(intent, "com.FendeLor.FileDownloader.broadcast.ERROR")
					.putExtra("com.FendeLor.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Starts each reply with the request's three routing extras.
	 */
	private static Intent result(Intent request, String action) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FROM_URI", request.getStringExtra("com.FendeLor.extra.FROM_URI"));
		i.putExtra("com.FendeLor.extra.TO_PATH", request.getStringExtra("com.FendeLor.extra.TO_PATH"));
		i.putExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME"));
		return i;
	}
}
