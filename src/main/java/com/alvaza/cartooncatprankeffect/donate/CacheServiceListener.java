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
	void setItemFlag(String key, boolean flag);
	void setItemStatus(String file, Status status);
	void setItemStatus(String file, int index, Status status);
	void setItemProgress(String file, int progress);
}
