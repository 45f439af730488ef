/*
 * Unit tests of AudioCacheMap under Robolectric: eviction of the least recently used item with its
 * file, merging, a JSON round trip and path generation.
 */
package com.FendeLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private static void addFile(AudioCacheMap map, String key) throws Exception {
		map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		// A real temporary file, so that eviction has something to delete.
		File file = File.createTempFile("item", ".mp3");
		map.setPath(key, file.getPath());
		map.setFlag(key, true);
	}

	@Test
	public void leastRecentlyUsedItemIsDroppedPastTheSize() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The listener records each drop as key, path and delete result.
		AudioCacheMap map = new AudioCacheMap(2, (item, path, result) -> deleted.add(item + " " + path + " " + result));
		addFile(map, "a");
		addFile(map, "b");
		String path = map.getFilePath("b");
		// Reading a makes b the least recently used
		map.getItem("a");
		// The order is now b, a. Putting c makes three items in a map of size 2, so b is dropped,
		// its file is deleted and the listener is told b, its path and true.
		addFile(map, "c");
		assertEquals(List.of("b " + path + " true"), deleted);
		assertFalse(new File(path).exists());
		assertFalse(map.containsItem("b"));
		assertTrue(map.containsItem("a") && map.containsItem("c"));
	}

	@Test
	public void mergeKeepsTheOtherMapsItemAndAddsTheRest() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("shared", CacheItem.CacheStatus.READY);
		map.setStatus("mine", CacheItem.CacheStatus.READY);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("shared", CacheItem.CacheStatus.DOWNLOADED);
		other.setStatus("theirs", CacheItem.CacheStatus.QUEUED);
		map.mergeFrom(other);
		// shared was replaced by the other map's item.
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem("shared").getStatus());
		assertTrue(map.containsItem("mine") && map.containsItem("theirs"));
	}

	@Test
	public void mapWrittenAndReadBackHoldsTheSameItems() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		addFile(map, "http://127.0.0.1/a.mp3");
		map.setStatus("http://127.0.0.1/b.mp3", CacheItem.CacheStatus.ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.writeTo(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.readFrom(new ByteArrayInputStream(out.toByteArray()));
		for (String key : new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}) {
			CacheItem item = read.getItem(key);
			assertEquals(key, item.getKey());
			// progress is not compared because writeTo does not store it.
			assertEquals(map.getItem(key).getPath(), item.getPath());
			assertEquals(map.getItem(key).getFlag(), item.getFlag());
			assertEquals(map.getItem(key).getStatus(), item.getStatus());
		}
	}

	@Test
	public void generatedPathsAreNamedAfterTheUriAndUnique() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		// The query is not part of the last path segment, so the name is song.mp3 in the map's
		// folder.
		String path = map.generatePath("http://127.0.0.1/dir/song.mp3?x=1");
		assertEquals(new File(map.getDirectory()), new File(path).getParentFile());
		assertTrue(new File(path).getName().startsWith("song"));
		map.setStatus("http://127.0.0.1/dir/song.mp3?x=1", CacheItem.CacheStatus.QUEUED);
		map.setPath("http://127.0.0.1/dir/song.mp3?x=1", path);
		// No file exists at path, yet an item owns it, so the second call moves on to a numbered
		// name such as song-1.mp3.
		assertNotEquals(path, map.generatePath("http://127.0.0.1/other/song.mp3"));
	}
}
