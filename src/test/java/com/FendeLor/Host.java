/*
 * Test harness that stands in for the Android side of the cache's tests. Tests send intents
 * through send or runUntil, which start services from one controller per service class; runUntil
 * also drains services those services start and idles the main looper so queued local broadcasts
 * reach the receiver, which appends them to broadcasts for count and last to query. The HTTP
 * server runs on its own threads, and gate is the one value shared with them. close must run after
 * each test so that no service, receiver or held response outlives it.
 */
package com.FendeLor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part in the tests: runs each started service as the manifest names it, delivers
 * the local broadcasts on the main thread and records them, and serves audio over HTTP on
 * 127.0.0.1. An audio response sends its first bytes, then waits for the gate.
 */
final class Host {
	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * A zero-count latch lets responses run straight through; a test swaps in a latch of count 1
	 * to hold every audio response after its first 10 bytes until it counts down.
	 */
	volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Keyed by the service class name resolved from the manifest, so repeated intents reach the
	 * same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final HttpServer server;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	Host() throws IOException {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED", "DELETED"}) {
			filter.addAction("com.FendeLor.AudioCache.broadcast." + action);
		}
		filter.addAction("com.FendeLor.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("com.FendeLor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static byte[] body(String path) {
		return ("audio served for " + path).getBytes(StandardCharsets.UTF_8);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.contains("missing")) {
			// A length of -1 sends no body, so any path containing "missing" gets an empty 404.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = body(path);
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// For "/a.mp3" the body is the 23 bytes "audio served for /a.mp3": 10 go out now and
			// 13 after the gate. The fixed 17-byte prefix keeps every body over 10 bytes.
			out.write(body, 0, 10);
			out.flush();
			// The await result is ignored, so after 10 seconds the rest is sent even if the gate
			// stays shut.
			gate.await(10, TimeUnit.SECONDS);
			out.write(body, 10, body.length - 10);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Starts the intent on its service now, creating the service the first time. */
	void send(Intent intent) {
		String name = application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, controller);
		}
		// startCommand always passes flags 0 and start id 1.
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Runs the services started meanwhile and delivers broadcasts until done holds. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Drains the intents that services started, so a chain of services runs within one
			// pass.
			for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
				send(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The 10-second deadline counts from the call, not per pass; the short sleep lets
			// server and worker threads progress.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	AudioCacheService service() {
		// Requires that AudioCacheService was started through send.
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	void stop(Class<? extends Service> service) {
		// Removing the controller makes the next send create a fresh instance.
		services.remove(service.getName()).destroy();
	}

	long count(String action) {
		return broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count();
	}

	Intent last(String action) {
		// Returns null when no broadcast with that action arrived.
		Intent last = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	/** Stops every service, so that none hears the next test's broadcasts. */
	void close() {
		// Releases any response waiting at the gate, so server.stop does not wait on it.
		gate.countDown();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		server.stop(0);
	}
}
