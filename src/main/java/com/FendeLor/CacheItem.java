/*
 * Holds one item's state. Only code of this package sets its fields, through AudioCacheMap; other
 * code reads them through the getters.
 */
package com.FendeLor;

/**
 * One cached audio item: the uri it is downloaded from, the path of its file, its flag (true while
 * the file is downloaded), its status and its progress.
 */
public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	final String key;
	/**
	 * Empty until a path is assigned; an empty path means no file.
	 */
	String path = "";
	boolean flag;
	CacheStatus status = CacheStatus.READY;
	int progress;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * @return the item answered for an unknown key
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	public String getKey() {
		return key;
	}

	public String getPath() {
		return path;
	}

	public boolean getFlag() {
		return flag;
	}

	public CacheStatus getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}
}
