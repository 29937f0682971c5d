/*
 * Per-key record holding a file name (empty until set), a cached flag, a status that starts at
 * READY, and a progress value.
 */
package com.alvaza.cartooncatprankeffect.donate;

public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String name = "";
	boolean cached;
	Status status = Status.READY;
	int progress;

	public static CacheItem getEmptyItem() {
		return new CacheItem();
	}
}
