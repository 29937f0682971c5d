/*
 * Lists what the cache service offers callers, each by key and each matching a same-named
 * AudioCacheMap method; CacheStatusListener is what AudioCacheMap.setItemStatus notifies after
 * each status change.
 */
package com.alvaza.cartooncatprankeffect.donate;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;

public interface CacheServiceListener {
	interface CacheStatusListener {
		void onStatusChange(String key, Status status);
	}

	CacheItem getItem(String key);
	boolean containsItem(String key);
	boolean isCached(String key);
	String getItemPath(String key);
	String getItemName(String key);
	String getCacheDirectory();
	void setItemFlag(String key, boolean cached);
	void setItemStatus(String key, Status status);
	void setItemStatus(String key, int index, Status status);
	void setItemProgress(String key, int progress);
}
