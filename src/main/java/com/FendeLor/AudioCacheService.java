package com.FendeLor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME");
			// A download started by startDownload carries the current cache file name. A match
			// means the event belongs to this cache even if the map no longer holds the uri.
			boolean matchFile = (filename != null && filename.equals(currentFile));

			if("com.FendeLor.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String uri = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
				if(uri != null && uri.length() > 0){
					if(matchFile || cache.containsItem(uri)) {
						String path = intent.getStringExtra("com.FendeLor.extra.TO_PATH");
						// Update the cache
						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
						// Add the item to the set of items that are being downloaded
						addPendingDownload(uri);
						// Broadcast message
						Intent i = new Intent();
						i.setAction("com.FendeLor.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.FendeLor.extra.FROM_URI", uri);
						i.putExtra("com.FendeLor.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(i);
					}
				}
			}

			if("com.FendeLor.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String uri = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					boolean isPending = false;
					if(matchFile || cache.containsItem(uri)) {
						String path = intent.getStringExtra("com.FendeLor.extra.TO_PATH");
						// Update the cache
						cache.setFlag(uri, true);
						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.FendeLor.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.FendeLor.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) { }
							}
						}
						// If we are updating a pending download, remove it from the list

						isPending = matchFile || isDownloadPending(uri);

						// Remove the item from the set of active downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								// pendingDownloads is kept null whenever it is empty.
								// isDownloadPending and addPendingDownload both accept null.
								pendingDownloads = null;
							}
						}
						// Broadcast message
						broadcastDownloaded(uri, path);

						// isPending was captured before the removal above, because checking
						// isDownloadPending now would always return false and the counter would
						// never drop. Without the drop the service would stay in the foreground.
						if(isPending) {
							// One fewer active download; leave the foreground when none remain
							activeDownloads--;
							// activeDownloads rises once per startForegroundNotification call and
							// falls once per finished, cancelled or failed pending download.
							// Clamping at zero keeps a surplus decrement from leaving it negative.
							// The last one out saves the cache and removes the foreground
							// notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download was started for a different cache file than the current one.
					// The updater writes the result into that file, and it only runs when
					// filename, uri and path are all non-empty. An item that is also in the
					// current cache is handled by both branches.
					if(!matchFile){
						//Delegate saving the file to the updater since it's an item that is not in the current cache
						String path = intent.getStringExtra("com.FendeLor.extra.TO_PATH");
						if((filename != null && !filename.isEmpty()) && (uri != null && !uri.isEmpty()) && (path != null && !path.isEmpty())) {
							Intent updateIntent = new Intent("com.FendeLor.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								// The original extras are copied first, so the puts below override
								// them. AUTOPLAY and AUTOPLAY_INTENT ride along so the updater's
								// SAVED broadcast can still trigger playback.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.FendeLor.extra.KEY", uri);
							updateIntent.putExtra("com.FendeLor.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			if("com.FendeLor.FileDownloader.broadcast.PROGRESS".equals(action)){
				// Download progress
				String uri = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(matchFile || cache.containsItem(uri)) {
						long totalBytes = intent.getLongExtra("com.FendeLor.extra.TOTAL_BYTES", 0);
						long progressBytes = intent.getLongExtra("com.FendeLor.extra.PROGRESS_BYTES", 0);

						String path = intent.getStringExtra("com.FendeLor.extra.TO_PATH");
						if(path == null){
							path = "";
						} else {
							// Get the file name
							int slashPosition = path.lastIndexOf('/');
							if(slashPosition < 0){
								slashPosition = path.lastIndexOf('\\');
							}
							if(slashPosition >= 0){
								path = path.substring(slashPosition + 1);
							}
						}

						// Broadcast progress as a notification
						NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)totalBytes, (int)progressBytes, false);

						Notification notification = notificationBuilder.build();
						// This uses the same id as the foreground notification, so progress
						// updates replace it instead of stacking.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if("com.FendeLor.FileDownloader.broadcast.CANCELLED".equals(action)){
				String uri = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(matchFile || cache.containsItem(uri)) {
						cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

						if (matchFile || isDownloadPending(uri)) {
							// Remove the item from the set of active downloads
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if("com.FendeLor.FileDownloader.broadcast.ERROR".equals(action)){
				String uri = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					boolean isPending = false;
					if(matchFile || cache.containsItem(uri)) {
						cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.FendeLor.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(uri, errorMessage);
						} else {
							broadcastError();
						}
						// This must run before the uri is removed from pendingDownloads below, or
						// a pending download would look finished and activeDownloads would not be
						// decremented.
						isPending = matchFile || isDownloadPending(uri);
						// Remove the item from the set of active downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				

			}
		}
	}
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.FendeLor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				// Results for any file other than the latest requested save are ignored. lastSaveTime
				// takes the time the save was requested, so changes made while it ran stay pending.
				if(filename != null && filename.equals(pendingSaveFile)){
					// This was the most recent save
					lastSaveTime = pendingSaveTime;

					// Broadcast that the cache file has been saved
					Intent i = new Intent();
					i.setAction("com.FendeLor.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.FendeLor.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);

					// Clear the pending save file
					pendingSaveFile = "";

					//If we queued a load, start it now
					if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
						// A load queued behind the save starts only after the save has finished,
						// so it reads the file as just written.
						startLoading(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			if ("com.FendeLor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveFile)){
					// This was the most recent save, clear the pending save file
					broadcastCancelled(filename);
					pendingSaveFile = "";

					//If we queued a load, start it now
					if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
						startLoading(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			if ("com.FendeLor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				if(filename != null && filename.equals(pendingSaveFile)){
					// This was the most recent save, clear the pending save file
					broadcastError();
					pendingSaveFile = "";

					//If we queued a load, start it now
					if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
						startLoading(queuedLoadFile);
						queuedLoadFile = "";
					}

				}
			}
		}
	}
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.FendeLor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra("com.FendeLor.extra.MERGE_AND_DELETE", false)){
						// Merge changes from the loaded cache and delete the cache file
						boolean changed = false;

						// A merge-and-delete load for the current file is skipped entirely, and
						// nothing is broadcast for it.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap loadedCache = getCache(filename);

							if (loadedCache != null) {

								// If we just finished loading an audio cache,
								// update our cache (if it isn't already pointing at the one we just loaded)
								if (loadedCache != null) {

									loadedCache.deleteListener = deleteListener;
									loadedCache.statusListener = cacheStatusListener;

									if (loadedCache != cache && cache != null) {
										// mergeFrom is called on the loaded map with the outgoing
										// one. The loaded map then replaces the current cache and
										// is registered under currentFile, not under the file it
										// came from.
										loadedCache.mergeFrom(cache);
									}

									cache = loadedCache;
									registerCache(currentFile, cache);
								}

								// Delete the cache file
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean result) {
										}
									});
									task.execute(path);
								}
								// Recorded in preferences so isNotFound reports this file from now
								// on. The deletion itself runs asynchronously and its result is
								// ignored.
								markNotFound(AudioCacheService.this, filename);

								// Remove the file from the set of loaded caches
								if (filename != null && filename.length() > 0) {
									if (cacheRegistry != null) {
										// The loaded map now lives under currentFile, so the entry
										// for the merged file is dropped.
										cacheRegistry.remove(filename);
									}
								}
								changed = true;
							}
						}
						if(changed){
							// Broadcast that the cache file was loaded
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is applied if it is for the current file or the latest requested
						// load. switchCache then takes the map from the registry and merges the old
						// cache into it.
						if (filename.equals(currentFile) || filename.equals(pendingLoadFile)) {
							switchCache(filename, true);
							if (filename.equals(queuedLoadFile)) {
								queuedLoadFile = "";
							}
							// Broadcast that the cache file was loaded
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							pendingLoadFile = "";
						}
					}
				}
			}
			if ("com.FendeLor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				if(filename != null && filename.equals(pendingLoadFile)){
					// This was the most recent load, clear the pending load file
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
			}
			if ("com.FendeLor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				// For a merge load, a missing file is only recorded; no error is broadcast.
				if(intent.getBooleanExtra("com.FendeLor.extra.MERGE_AND_DELETE", false)){

					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(pendingLoadFile)) {
						// This was the most recent load, clear the pending load file
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
			if ("com.FendeLor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
				// Errors from merge loads are ignored.
				if(!intent.getBooleanExtra("com.FendeLor.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(pendingLoadFile)) {
						// This was the most recent load, clear the pending load file
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The item belongs to another cache file, so the current map is not checked or updated
			// here. Only the pending set, the counter and the broadcast are handled.
			if ("com.FendeLor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.FendeLor.extra.KEY");
				if(uri != null && uri.length() > 0) {
					boolean isPending = false;

						String path = intent.getStringExtra("com.FendeLor.extra.PATH");
						boolean autoplay = intent.getBooleanExtra("com.FendeLor.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.FendeLor.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) { }
							}
						}
						// If we are updating a pending download, remove it from the list

						isPending = isDownloadPending(uri);

						// Remove the item from the set of active downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast message
						broadcastDownloaded(uri, path);

						if(isPending) {
							// One fewer active download; leave the foreground when none remain
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}

				}
			}
			if ("com.FendeLor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.FendeLor.extra.KEY");
				boolean isPending = false;
				// Only downloads still in the pending set are counted down. A repeat or unknown
				// KEY leaves activeDownloads unchanged.
				if(uri != null && uri.length() > 0 && isDownloadPending(uri)) {
					// Remove the item from the set of active downloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					isPending = true;
				}
					if(isPending) {
						// One fewer active download; leave the foreground when none remain
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
			}
			if ("com.FendeLor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.FendeLor.extra.KEY");
				boolean isPending = false;
				if(uri != null && uri.length() > 0 && isDownloadPending(uri)) {
					// Remove the item from the set of active downloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					isPending = true;
				}

				if(isPending) {
					// One fewer active download; leave the foreground when none remain
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	LocalBroadcastManager broadcastManager;
	/**
	 * This counts foreground requests that have not yet been matched by a finished, cancelled or
	 * failed download.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private long lastSaveTime;
	private long pendingSaveTime;
	private long lastChangeTime;
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * An empty string means no cache file has been chosen yet.
	 */
	String currentFile = "";
	private String pendingSaveFile;
	private String pendingLoadFile;
	/**
	 * An empty string means no load is waiting for a save to finish.
	 */
	private String queuedLoadFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;


	static int getDefaultCacheSize(){
		return 1024;
	}
	/**
	 * Each call counts as one active download and must be matched by one decrement in a receiver.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * The registry is static and shared by all instances, so it outlives the service. It is
	 * created on first registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	public static void registerCache(String filename, AudioCacheMap cache){
		if(filename != null && filename.length() > 0 ) {
			if(cacheRegistry == null){
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if(cache != null) {
					// ConcurrentHashMap rejects null values, so a null cache removes the entry
					// instead.
					cacheRegistry.put(filename, cache);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}
	/**
	 * This returns null for a null or empty name, an unregistered name, or before any
	 * registration.
	 */
	public static AudioCacheMap getCache(String filename){
		AudioCacheMap cache = null;
		if(filename != null && filename.length() > 0) {
			if (cacheRegistry != null) {
				cache = cacheRegistry.get(filename);
			}
		}
		return cache;
	}

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDelete(String item, String path, boolean result) {
			if(result) {	
				broadcastDeleted(item, path);
			} else {
				broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initialisers run in textual order, so deleteListener must stay declared above this
	 * line. Otherwise this first map would get a null listener.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private StatusListener statusListener;
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String item, CacheItem.CacheStatus status) {
			// Every item status change stamps lastChangeTime, which is what hasPendingChanges
			// compares against lastSaveTime.
			lastChangeTime = System.currentTimeMillis();

			//Broadcast that the item's status changed

			Intent i = new Intent();
			i.setAction("com.FendeLor.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.FendeLor.extra.STATUS", status.name());
			i.putExtra("com.FendeLor.extra.FILE", item);
			broadcastManager.sendBroadcast(i);

			if(statusListener != null){
				statusListener.onStatusChanged(item, status);
			}
		}
	};


	/**
	 * The filename must not be null. An empty name always reports false.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if(filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply writes asynchronously, so a read right after still sees the in-memory
					// value.
					editor.apply();
				}
			}
		}
	}

	private void saveCacheIfChanged() {
		if(hasPendingChanges()) {
			startSaving(currentFile, cache);
		}
	}
	/**
	 * Both values are millisecond timestamps. A change stamped in the same millisecond as a save
	 * does not count.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A single builder is reused, so text and progress set for one build carry over to later
	 * builds unless overwritten. The channel id must match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void addPendingDownload(String item) {
		if(pendingDownloads == null){
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(item);
	}


	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastErrorMessage(String filename, String message) {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.ERROR_MESSAGE", message);
		i.putExtra("com.FendeLor.extra.FILE", filename);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastDeleted(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FROM_URI", uri);
		i.putExtra("com.FendeLor.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastAlreadyCached(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FROM_URI", uri);
		i.putExtra("com.FendeLor.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastDownloaded(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.FendeLor.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.FendeLor.extra.FROM_URI", uri);
		i.putExtra("com.FendeLor.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	private void startSaving(String filename, AudioCacheMap cache) {
		// A save for a file already being saved is dropped, not queued.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			//Add the cache to the list so the pointer is reachable for the save operation
			AudioCacheService.registerCache(filename, cache);
			i.putExtra("com.FendeLor.extra.FILENAME", filename);
			pendingSaveFile = filename;
			pendingSaveTime = System.currentTimeMillis();
			// Send it to the saver service
			ContextCompat.startForegroundService(AudioCacheService.this, i);
		}
	}

	final void startLoading(String filename) {
		// This dedupes only against the latest requested load. pendingLoadFile is cleared by the
		// loader receiver.
		if(filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.FendeLor.extra.FILENAME", filename);
			pendingLoadFile = filename;
			startService(i);
			if (filename.equals(queuedLoadFile)) {
				queuedLoadFile = "";
			}
		}
	}

	/**
	 * When the file is not registered, a new empty map becomes current at once and a load is
	 * requested. The LOADED broadcast comes back here to install the loaded map. currentFile
	 * changes in both paths.
	 */
	final void switchCache(String filename, boolean remove) {
		// Attempt to get the audiocachemap from the registry
		AudioCacheMap newCache = getCache(filename);
		if(newCache == null){
			// Not in the registry, create a new empty cache
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			// Register it
			AudioCacheService.registerCache(filename, cache);
			// Request that the cache gets loaded
			startLoading(filename);
		} else {
			// Set the newCache's delete listener and status listener
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;

			// If we have an existing cache, merge its contents into the newly loaded cache if remove==true
			if(remove && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}

			// Switch the newCache to current
			cache = newCache;
		}
		currentFile = filename;
	}

	/**
	 * Checks if download is pending for the given uri
	 * @param item
	 * @return true If there is a queued or in progress download for the uri
	 */
	final boolean isDownloadPending(String item) {
		return pendingDownloads != null && item != null && pendingDownloads.contains(item);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioCacheServiceBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// NotificationChannel exists only from Android O. The id "audio_cache" must match the one
		// passed to the builder.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create a notification channel for download progress notifications
			// User will receive one notification indicating a download is in progress
			// with the latest progress data
			// Only a single notification will be displayed/updated with the latest progress
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			// Download progress is hidden on the lock screen, and it makes no lights, vibration or
			// badge.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// If the cache hasn't been loaded yet, create an empty cache just
		// so it isn't null
		if(cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Make sure the cache has the service set as its status listener
		cache.statusListener = cacheStatusListener;


		// Register FileDownloader broadcast receiver
		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.FendeLor.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.FendeLor.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.FendeLor.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.FendeLor.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.FendeLor.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Register AudioCacheSaver broadcast receiver
		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.FendeLor.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.FendeLor.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.FendeLor.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null){
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save is in flight yet. The saver receiver compares against this value, so it
				// must not stay null.
				pendingSaveFile = "";
			}
		}

		// Register AudioCacheLoader broadcast receiver
		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.FendeLor.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.FendeLor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.FendeLor.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.FendeLor.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null){
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				pendingLoadFile = "";
			}
		}
		// Register AudioCacheUpdater broadcast receiver
		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.FendeLor.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.FendeLor.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.FendeLor.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null){
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregister FileDownloader broadcast receiver
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister AudioCacheSaver broadcast receiver
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		// Unregister AudioCacheLoader broadcast receiver
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		// Unregister AudioCacheUpdater broadcast receiver
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save the cache if it has changed

		saveCacheIfChanged();

		// Clear the cache listeners

		if(cache != null){
			// This detaches the service so a map still held in the static registry stops calling
			// back into it.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// task was removed in UI or was finished
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID){
		// Determine the command and perform appropriate actions
		String action = intent.getAction();

		// Each action is tested on its own, and an unrecognised action does nothing.
		if(action.equals("com.FendeLor.AudioCache.action.START")){
			// Do nothing when the service is explicitly started, it should just
			// maintain the state of the service (running/not) after construction
			// or resuming
		}

		if(action.equals("com.FendeLor.AudioCache.action.SAVE_CACHE")){
			String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
			// An empty FILENAME falls back to the current cache file.
			if((filename == null || filename.length() ==0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, the save runs only if there were changes since the last
			// confirmed save.
			if((!intent.getBooleanExtra("com.FendeLor.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())) {
				saveFile(filename);
			}
		}

		if(action.equals("com.FendeLor.AudioCache.action.LOAD_CACHE")){
			// Load the specified cache file and replace the current cache
			// but merge in the changes from the current cache
			String filename = intent.getStringExtra("com.FendeLor.extra.FILENAME");
			//filename can be null if reloading the current cache

			if((filename == null || filename.length() ==0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			// A load of the file whose save is pending waits for that save to end
			if(filename != null && filename.equals(pendingSaveFile)) {
				queuedLoadFile = filename;
			} else {
				startLoading(filename);
			}
		}
		if(action.equals("com.FendeLor.AudioCache.action.DOWNLOAD")){
			// extract data and add item to download queue
			String item = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.FendeLor.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.FendeLor.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.FendeLor.extra.AUTOPLAY_INTENT");
			startDownload(item, overwrite, autoplay, autoplayIntent);
		}
		if(action.equals("com.FendeLor.AudioCache.action.DELETE")){
			// extract data and delete item
			String item = intent.getStringExtra("com.FendeLor.extra.FROM_URI");
			deleteItem(item);
		}
		// The service is not recreated with a null intent after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public final void setItemProgress(String item, int progress) {
		if(cache != null){
			cache.setProgress(item, progress);
		}
	}

	@Override
	public final void setItemProgressState(String item, int progress, CacheItem.CacheStatus status) {
		if(cache != null){
			cache.setProgressState(item, progress, status);
		}

	}

	@Override
	public final void setItemStatus(String item, CacheItem.CacheStatus status) {
		if(cache != null){
			cache.setStatus(item, status);
		}
	}

	@Override
	public final void setItemFlag(String item, boolean flag) {
		if(cache != null){
			cache.setFlag(item, flag);
		}
	}

	// Save the previous cache to the specified cache file if there were any changes
	final void saveFile(String filename){
		startSaving(filename, cache);
	}


	@Override
	public final boolean startDownload(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A uri already queued or downloading returns true without starting a second download.
		if (isDownloadPending(item)) {
			// Prevent a file from being redownloaded when it has already initiated downloading or is pending download
			return true;
		}

		if (cache != null && item != null && item.length() > 0) {
			// If overwrite is false, skip download if the item is already cached/downloaded and the file exists
			if (!overwrite && cache.isFileCached(item)) {
				String path = cache.getFilePath(item);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(item, CacheItem.CacheStatus.READY);
					//Broadcast that the file was already downloaded
					broadcastAlreadyCached(item, path);
					return true;
				}
			}

			// Must be connected to a network to download new items
			if (NetworkUtils.isNetworkAvailable()) {
				cache.setStatus(item, CacheItem.CacheStatus.QUEUED);
				// Create the directory if it doesn't exist
				File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				String path = cache.generatePath(item);

				// The path is stored before the intent is built, so TO_PATH below reads the newly
				// generated path.
				cache.setPath(item, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.FendeLor.extra.FROM_URI", item);
				downloadIntent.putExtra("com.FendeLor.extra.TO_PATH", cache.getFilePath(item));
				downloadIntent.putExtra("com.FendeLor.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.FendeLor.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.FendeLor.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloadIntent.putExtra("com.FendeLor.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.FendeLor.extra.OVERWRITE", false);
				// HTML responses are not acceptable audio content
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.FendeLor.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(downloadIntent);
				// Launch a foreground notification to indicate a download operation is in progress
				startForegroundNotification(getNotificationBuilder().setContentText("").build());

				// The uri is added to the pending set only when a download intent was actually
				// sent.
				addPendingDownload(item);

				return true;
			}
		}
		// This returns false for an empty item, a null cache, or no network.
		return false;
	}

	// Download the item without overwriting, autoplay or autoplay intent
	public final boolean startDownload(String item) {
		return startDownload(item, false, false, null);
	}

	@Override
	public final String getCacheDirectory() {
		String directory = "";
		if(cache != null){
			directory = cache.getDirectory();
		}
		return directory;
	}

	@Override
	public final boolean hasItem(String item) {
		boolean result = false;
		if(cache != null){
			result = cache.containsItem(item);
		}
		return result;
	}

	@Override
	public final boolean isCached(String item) {
		boolean result = false;
		if(cache != null){
			result = cache.isFileCached(item);
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String item) {
		CacheItem result;
		if(cache != null){
			result = cache.getItem(item);
		} else {
			// After onDestroy the cache is null, so lookups return empty results instead of
			// throwing.
			result = CacheItem.empty();
		}
		return result;
	}

	@Override
	public final String getItemKey(String path) {
		String result = "";
		if(cache != null){
			result = cache.getKey(path);
		}
		return result;
	}

	@Override
	public final String getItemPath(String key) {
		String result = "";
		if(cache != null){
			result = cache.getFilePath(key);
		}
		return result;
	}

	@Override
	public final boolean deleteItem(final String item) {
		if(cache != null && item != null && item.length() > 0) {
			// This returns true for any cached item, even when the path is empty or the file
			// is missing. The delete outcome arrives later through the listener.
			if(cache.isFileCached(item)) {
				final String path = cache.getFilePath(item);
				// The callback runs after the task finishes, when cache may be another map or null
				final AudioCacheMap itemCache = cache;
				if (path != null && path.length() > 0) {
					// Ensure the file exists before removing it
					File file = new File(path);
					if (file.exists()) {
						//delete the file
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									// Mark the file as deleted
									itemCache.setFlag(item, false);

									// and mark the item as Ready to download
									itemCache.setStatus(item, CacheItem.CacheStatus.READY);
									broadcastDeleted(item, path);
								} else {
									broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
								}
							}

						});
						task.execute(path);
					} else {
						// Mark the file as deleted for good measure
						cache.setFlag(item, false);
						// and mark the item as Ready to download
						cache.setStatus(item, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
}
