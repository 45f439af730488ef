/*
 * Backs the items with an access-ordered LinkedHashMap, so each get moves a key to the recent end
 * and an overflowing put evicts from the other end through removeEldestEntry. setStatus is the
 * only setter that adds keys, and it reports every change to statusListener; the other setters
 * change existing items only. writeTo and readFrom keep the items in access order as a JSON array,
 * so recency survives a save and a load.
 */
package com.FendeLor;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by uri. It holds at most its size of items: one more drops the least recently
 * used item and deletes its file. The service, the saver and the updater use a map from several
 * threads, so each method holds its lock.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String item, String path, boolean result);
	}

	/**
	 * With size 0, every item put in is dropped at once, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final int size;
	// The folder that downloads go into. Android sets java.io.tmpdir to the app's cache folder.
	private final String directory = new File(System.getProperty("java.io.tmpdir"), "AudioCache").getPath();
	// In access order: the first item is the least recently used one
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs after each put. The map is over its bound only when a new key was added, e.g. a
			// third key in a map of size 2.
			if (size() <= AudioCacheMap.this.size) {
				return false;
			}
			File file = new File(eldest.getValue().path);
			// An empty path means no file was ever assigned, so nothing is deleted or reported.
			if (eldest.getValue().path.length() > 0 && file.exists()) {
				boolean result = file.delete();
				if (deleteListener != null) {
					deleteListener.onDelete(eldest.getKey(), file.getPath(), result);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int size, DeleteListener listener) {
		this.size = size;
		deleteListener = listener;
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		// get, unlike containsKey, counts as a use and moves the key to the most recent end.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	// Adds an unknown key
	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		item.status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	// Adds an unknown key
	public synchronized void setProgressState(String key, int progress, CacheItem.CacheStatus status) {
		setStatus(key, status);
		items.get(key).progress = progress;
	}

	public synchronized void setProgress(String key, int progress) {
		// Unknown keys are ignored here, so setStatus must come first for a new item.
		if (items.containsKey(key)) {
			items.get(key).progress = progress;
		}
	}

	public synchronized void setFlag(String key, boolean flag) {
		if (items.containsKey(key)) {
			items.get(key).flag = flag;
		}
	}

	public synchronized void setPath(String key, String path) {
		if (items.containsKey(key)) {
			items.get(key).path = path;
		}
	}

	/**
	 * @return true when the item's flag is set, whether or not its file is there
	 */
	public synchronized boolean isFileCached(String key) {
		return items.containsKey(key) && items.get(key).flag;
	}

	public synchronized String getFilePath(String key) {
		return items.containsKey(key) ? items.get(key).path : "";
	}

	public synchronized String getKey(String path) {
		for (CacheItem item : items.values()) {
			// A linear scan over all items. An empty path never matches, so an empty argument
			// gives "".
			if (item.path.length() > 0 && item.path.equals(path)) {
				return item.key;
			}
		}
		return "";
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * @return a path in the folder, named after the uri's last segment, that no file and no item
	 * has yet
	 */
	public synchronized String generatePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// Example: "song.mp3" has its dot at 4, so the names go song-1.mp3, then song-2.mp3. A
		// name with no dot, or only a leading one such as ".x", gets the number at its end:
		// ".x-1".
		if (dot <= 0) {
			dot = name.length();
		}
		File file = new File(directory, name);
		// A path is skipped while a file exists there or an item already owns it, even an item not
		// downloaded yet. No file is created here.
		for (int n = 1; file.exists() || getKey(file.getPath()).length() > 0; n++) {
			file = new File(directory, name.substring(0, dot) + "-" + n + name.substring(dot));
		}
		return file.getPath();
	}

	/**
	 * Brings the other map's items into this one. For a key in both, the other map's item wins.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// Both locks are held so neither map changes during the copy; the same CacheItem
			// objects then belong to both maps.
			items.putAll(other.items);
		}
	}

	/**
	 * Writes the items, least recently used first, as a JSON array.
	 */
	public synchronized void writeTo(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : items.values()) {
				// progress is not written, so a reloaded item starts at 0.
				array.put(new JSONObject().put("key", item.key).put("path", item.path)
						.put("flag", item.flag).put("status", item.status.name()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(array.toString().getBytes("UTF-8"));
	}

	/**
	 * Adds the items that writeTo wrote.
	 */
	public synchronized void readFrom(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, count);
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem(object.getString("key"));
				item.path = object.getString("path");
				item.flag = object.getBoolean("flag");
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				// A put on an existing key replaces that item and moves it to the recent end. Past
				// the bound, the earliest items read are dropped.
				items.put(item.key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			// A missing field or an unknown status name surfaces as IOException.
			throw new IOException(e);
		}
	}
}
