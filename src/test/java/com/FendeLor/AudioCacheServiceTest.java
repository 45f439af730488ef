/*
 * Robolectric tests that drive AudioCacheService through intents and its binder. The helper Host
 * gives URLs for the downloads to fetch, collects local broadcasts and waits on conditions. The
 * tests cover binding, downloads with progress, autoplay and cancellation, and failed downloads.
 * They also cover deletion after the service stops, saving only when changed, loading and merging
 * cache files, and routing a finished download to the cache file it was started under.
 */
package com.FendeLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
		// Every test begins with a START so the service is running before its body.
		host.send(action("START"));
	}

	@After
	public void closeHost() {
		host.close();
	}

	private Intent action(String name) {
		// An explicit intent to the service, with the action name under the shared prefix.
		return new Intent("com.FendeLor.AudioCache.action." + name, null, host.application, AudioCacheService.class);
	}

	private Intent download(String uri) {
		return action("DOWNLOAD").putExtra("com.FendeLor.extra.FROM_URI", uri);
	}

	private Intent save(String filename) {
		return action("SAVE_CACHE").putExtra("com.FendeLor.extra.FILENAME", filename);
	}

	private Intent load(String filename) {
		return action("LOAD_CACHE").putExtra("com.FendeLor.extra.FILENAME", filename);
	}

	private Intent mergeAndDelete(String filename) {
		// Goes to the loader directly, not through the service, as a merge-and-delete request.
		return new Intent(host.application, AudioCacheLoader.class)
				.putExtra("com.FendeLor.extra.FILENAME", filename)
				.putExtra("com.FendeLor.extra.MERGE_AND_DELETE", true);
	}

	private void saveItem(String item, String filename) throws Exception {
		// The count is taken first so the wait works however many saves came before.
		long saved = host.count("com.FendeLor.AudioCache.broadcast.SAVED");
		// Puts the item into the current map so the saved file holds it.
		host.service().setItemStatus(item, CacheItem.CacheStatus.READY);
		host.send(save(filename));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.SAVED") > saved);
	}

	@Test
	public void startsFromTheManifestAndBinds() {
		NotificationManager notificationManager = host.application.getSystemService(NotificationManager.class);
		// The service is expected to create the audio_cache channel that the foreground
		// notifications use, named from the app's string.
		assertEquals(host.application.getString(R.string.audio_manager_notification_channel),
				notificationManager.getNotificationChannel("audio_cache").getName());
		AudioCacheServiceBinder<?> binder = (AudioCacheServiceBinder<?>) host.service().onBind(action("START"));
		assertEquals(host.service(), binder.getService());
	}

	@Test
	public void boundClientSetsAndReadsItems() throws Exception {
		AudioCacheApi api = ((AudioCacheServiceBinder<?>) host.service().onBind(action("START"))).getService();
		api.setItemStatus("http://127.0.0.1/x.mp3", CacheItem.CacheStatus.QUEUED);
		// A status change reaches clients as a STATUS_CHANGE broadcast carrying the status name,
		// with the uri as FILE.
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.STATUS_CHANGE") == 1);
		Intent change = host.last("com.FendeLor.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.FendeLor.extra.STATUS"));
		assertEquals("http://127.0.0.1/x.mp3", change.getStringExtra("com.FendeLor.extra.FILE"));
		assertTrue(api.hasItem("http://127.0.0.1/x.mp3"));
		// An unknown key yields the empty item, whose key is "".
		assertEquals("", api.getItem("http://127.0.0.1/unknown.mp3").getKey());
	}

	@Test
	public void downloadsIntoTheCacheThenLeavesTheForeground() throws Exception {
		String a = host.url("/a.mp3");
		String b = host.url("/b.mp3");
		PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// The gate is opened only after the progress notification shows a's file name, so that
		// check sees a download still under way.
		host.gate = new CountDownLatch(1);
		host.send(download(a).putExtra("com.FendeLor.extra.AUTOPLAY", true).putExtra("com.FendeLor.extra.AUTOPLAY_INTENT", play));
		host.send(download(b));
		AudioCacheService service = host.service();
		NotificationManager notificationManager = host.application.getSystemService(NotificationManager.class);
		// The test expects a path as soon as the request is sent, before the download has run.
		String name = new File(service.getItemPath(a)).getName();
		// The first bytes of a are in: the progress notification shows its file
		host.runUntil(() -> {
			Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
			return notification != null && name.equals(notification.extras.getString(Notification.EXTRA_TEXT));
		});
		host.gate.countDown();
		// Both downloads, queued one after the other, must finish.
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.DOWNLOADED") == 2);
		for (String uri : new String[] {a, b}) {
			assertTrue(service.isCached(uri));
			// getItemKey and getItemPath must map each uri and its file to each other.
			assertEquals(uri, service.getItemKey(service.getItemPath(uri)));
			assertArrayEquals(Host.body(uri.substring(uri.lastIndexOf('/'))), Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		}
		// The autoplay intent of a was sent, and it is the first broadcast the application saw.
		assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// With the queue empty, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// An item already cached downloads nothing, and the next real download still ends the foreground
		host.send(download(a));
		host.send(download(host.url("/c.mp3")));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.DOWNLOADED") == 3);
		// Only the cached a is answered by ALREADY_IN_CACHE; c brings the third DOWNLOADED.
		assertEquals(1, host.count("com.FendeLor.AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		String page = host.url("/page.html");
		String missing = host.url("/missing.mp3");
		// page.html is expected to be refused by its text/html type, and missing.mp3 by a 404.
		host.send(download(page));
		host.send(download(missing));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.ERROR") == 2);
		for (Intent error : host.broadcasts) {
			if ("com.FendeLor.AudioCache.broadcast.ERROR".equals(error.getAction())) {
				String uri = error.getStringExtra("com.FendeLor.extra.FILE");
				assertTrue(error.getStringExtra("com.FendeLor.extra.ERROR_MESSAGE").contains(uri.equals(page) ? "text/html" : "404"));
				// Neither failure may leave a file at the item's path.
				assertFalse(new File(host.service().getItemPath(uri)).exists());
				assertEquals(CacheItem.CacheStatus.ERROR, host.service().getItem(uri).getStatus());
			}
		}
		assertTrue(shadowOf(host.service()).isForegroundStopped());

		// An empty uri starts nothing
		host.send(download(""));
		// No downloader is started for an empty uri.
		assertNull(shadowOf(host.application).getNextStartedService());
		assertTrue(shadowOf(host.service()).isForegroundStopped());
	}

	@Test
	public void stoppingTheDownloaderCancelsItsDownload() throws Exception {
		String uri = host.url("/cancelled.mp3");
		host.gate = new CountDownLatch(1);
		host.send(download(uri));
		// Waits until the download has begun before stopping the downloader.
		host.runUntil(() -> host.service().getItem(uri).getStatus() == CacheItem.CacheStatus.DOWNLOADING);
		host.stop(FileDownloader.class);
		// The gate is opened after the stop, so the downloader's loop sees stopped before it can
		// finish the body.
		host.gate.countDown();
		host.runUntil(() -> host.service().getItem(uri).getStatus() == CacheItem.CacheStatus.CANCELLED);
		// A cancelled download deletes its partial file.
		assertFalse(new File(host.service().getItemPath(uri)).exists());
		assertTrue(shadowOf(host.service()).isForegroundStopped());
	}

	@Test
	public void deleteEndsAfterTheServiceStops() throws Exception {
		String uri = host.url("/deleted.mp3");
		host.send(download(uri));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.DOWNLOADED") == 1);
		// The map is kept so its state can be checked after the service is gone.
		AudioCacheMap map = host.service().cache;
		String path = host.service().getItemPath(uri);
		List<Runnable> deletes = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the delete waits until after the stop
		// below.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		host.send(action("DELETE").putExtra("com.FendeLor.extra.FROM_URI", uri));
		// The service stops before the file is deleted
		host.stop(AudioCacheService.class);
		deletes.forEach(Runnable::run);
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.DELETED") == 1);
		assertFalse(new File(path).exists());
		// The delete still clears the item's flag and sets its status back to READY in the kept
		// map.
		assertFalse(map.isFileCached(uri));
		assertEquals(CacheItem.CacheStatus.READY, map.getItem(uri).getStatus());
	}

	@Test
	public void savedFileLoadsBackAsTheCurrentCache() throws Exception {
		saveItem("http://127.0.0.1/saved.mp3", "saved.cache");
		// saved.cache is written to the app's private files folder.
		assertTrue(host.application.getFileStreamPath("saved.cache").exists());
		// Nothing changed since the save, so nothing is written
		host.send(save("saved.cache").putExtra("com.FendeLor.extra.ONLY_IF_CHANGED", true));
		assertNull(shadowOf(host.application).getNextStartedService());
		// A change made while a save is in flight is still unsaved when that save ends
		host.send(save("saved.cache"));
		Thread.sleep(2);
		host.service().setItemStatus("http://127.0.0.1/late.mp3", CacheItem.CacheStatus.READY);
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.SAVED") == 2);
		// This save runs despite ONLY_IF_CHANGED, since the late change came after the previous
		// save began, and SAVED reaches 3.
		host.send(save("saved.cache").putExtra("com.FendeLor.extra.ONLY_IF_CHANGED", true));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.SAVED") == 3);

		// A new service, with another item and no map for the file in memory
		host.stop(AudioCacheService.class);
		// Clears the map held for saved.cache, so the load must read the file.
		AudioCacheService.registerCache("saved.cache", null);
		host.send(action("START"));
		host.service().setItemStatus("http://127.0.0.1/other.mp3", CacheItem.CacheStatus.READY);
		host.send(load("saved.cache"));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.LOADED") == 1);
		// The loaded items join the item the new service already had.
		assertTrue(host.service().hasItem("http://127.0.0.1/saved.mp3"));
		assertTrue(host.service().hasItem("http://127.0.0.1/late.mp3"));
		assertTrue(host.service().hasItem("http://127.0.0.1/other.mp3"));
		// Downloads now belong to the loaded file
		host.send(download(host.url("/d.mp3")));
		// The queued downloader request carries the current cache file's name.
		assertEquals("saved.cache", shadowOf(host.application).peekNextStartedService().getStringExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME"));
	}

	@Test
	public void loadWaitsForThePendingSaveOfItsFile() throws Exception {
		host.send(save("queued.cache"));
		host.send(load("queued.cache"));
		// The load waits: only the saver has been started so far.
		assertEquals(1, shadowOf(host.application).getAllStartedServices().size());
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.application).peekNextStartedService().getComponent().getClassName());
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.LOADED") == 1);
		// The load ran after that one save ended.
		assertEquals(1, host.count("com.FendeLor.AudioCache.broadcast.SAVED"));
	}

	@Test
	public void mergeAndDeleteLoadMergesTheFileOnce() throws Exception {
		saveItem("http://127.0.0.1/merged.mp3", "merged.cache");
		host.stop(AudioCacheService.class);
		host.send(action("START"));
		host.service().setItemStatus("http://127.0.0.1/kept.mp3", CacheItem.CacheStatus.READY);
		host.send(mergeAndDelete("merged.cache"));
		File file = host.application.getFileStreamPath("merged.cache");
		// Waits for the load and for the file to be removed after its merge.
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.LOADED") == 1 && !file.exists());
		assertTrue(host.service().hasItem("http://127.0.0.1/merged.mp3"));
		assertTrue(host.service().hasItem("http://127.0.0.1/kept.mp3"));
		// isNotFound now reports the file as merged and deleted.
		assertTrue(AudioCacheService.isNotFound(host.application, "merged.cache"));

		// Written again, the file is still reported not found and not read
		saveItem("http://127.0.0.1/kept.mp3", "merged.cache");
		host.send(mergeAndDelete("merged.cache"));
		host.runUntil(() -> host.count("com.FendeLor.AudioCacheLoader.broadcast.FILE_NOT_FOUND") == 1);
		assertTrue(file.exists());
	}

	@Test
	public void cacheFileErrors() throws Exception {
		host.send(load("absent.cache"));
		// A missing file reaches clients as the service's ERROR broadcast.
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.ERROR") == 1);
		// The saver has no map registered under that name
		host.send(new Intent(host.application, AudioCacheSaver.class).putExtra("com.FendeLor.extra.FILENAME", "unknown.cache"));
		host.runUntil(() -> host.count("com.FendeLor.AudioCacheSaver.broadcast.CANCELLED") == 1);
		// The cancelled saver writes no file.
		assertFalse(host.application.getFileStreamPath("unknown.cache").exists());
	}

	@Test
	public void downloadForAnEarlierCacheFileIsWrittenIntoThatFile() throws Exception {
		saveItem("http://127.0.0.1/first.mp3", "first.cache");
		host.send(load("first.cache"));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.LOADED") == 1);
		// second.cache is written empty so it can be loaded while the download runs.
		AudioCacheSaver.write(host.application, "second.cache", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
		String uri = host.url("/e.mp3");
		host.gate = new CountDownLatch(1);
		host.send(download(uri));
		// Loaded while the download is held, second.cache becomes current before the download
		// ends.
		host.send(load("second.cache"));
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.LOADED") == 2);
		host.gate.countDown();
		// Once from the downloader and once from the updater
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.DOWNLOADED") == 2);
		// The download lands in first.cache, the file that was current when it was requested, and
		// that file keeps its earlier item.
		AudioCacheMap first = AudioCacheLoader.read(host.application, "first.cache");
		assertTrue(first.isFileCached(uri));
		assertTrue(first.containsItem("http://127.0.0.1/first.mp3"));
	}

	@Test
	public void updaterTakesTheMapFromTheFile() throws Exception {
		saveItem("http://127.0.0.1/third.mp3", "third.cache");
		// With no map held for third.cache, the updater has to read the file.
		AudioCacheService.registerCache("third.cache", null);
		host.send(new Intent("com.FendeLor.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.application, AudioCacheUpdater.class)
				.putExtra("com.FendeLor.extra.AUDIO_CACHE_FILENAME", "third.cache")
				.putExtra("com.FendeLor.extra.KEY", "http://127.0.0.1/f.mp3")
				.putExtra("com.FendeLor.extra.PATH", "/f.mp3"));
		// The service answers the updater's reply with a DOWNLOADED broadcast.
		host.runUntil(() -> host.count("com.FendeLor.AudioCache.broadcast.DOWNLOADED") == 1);
		AudioCacheMap third = AudioCacheLoader.read(host.application, "third.cache");
		assertTrue(third.containsItem("http://127.0.0.1/third.mp3"));
		assertTrue(third.isFileCached("http://127.0.0.1/f.mp3"));
		// The path is stored as given; no file needs to exist there.
		assertEquals("/f.mp3", third.getFilePath("http://127.0.0.1/f.mp3"));
	}
}
