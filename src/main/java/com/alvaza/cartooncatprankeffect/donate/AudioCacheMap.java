/*
 * Keeps cache items by key in an access-ordered map with a size limit, so the key least recently
 * read or written is evicted first. An evicted item that was cached has its file under audio_cache
 * deleted, and deleteCallback is told the outcome. Setters create missing items, status changes
 * also reach statusCallback, and the map can be written to and read from an app-private file.
 * Every public method that touches items locks the map, since the background jobs call it from
 * worker threads.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.content.Context;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap {
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With size 0 each new key is evicted as soon as it is put: the count becomes 1 > 0 and the
	 * eldest is that very entry, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY_CACHE_MAP = new AudioCacheMap(0, null);

	/**
	 * May be null; it is told the key, the full path and File.delete's result for each cached item
	 * that is evicted.
	 */
	DeleteCallback deleteCallback;
	CacheServiceListener.CacheStatusListener statusCallback;
	// Least recently used first
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// The true makes iteration order follow access: get and put move a key to the end, while
		// containsKey leaves the order alone.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Consulted only after a new key is put, so at most one item goes per insertion;
				// with size 2, adding a third key drops the eldest.
				if (size() <= size) {
					return false;
				}
				CacheItem item = eldest.getValue();
				if (item.cached) {
					File file = new File(getCacheDirectory(), item.name);
					boolean success = file.delete();
					if (AudioCacheMap.this.deleteCallback != null) {
						AudioCacheMap.this.deleteCallback.onDelete(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}

	private CacheItem makeItem(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gets a fresh default item that is not stored, so reading never creates
		// entries.
		return item != null ? item : CacheItem.getEmptyItem();
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized String getItemName(String key) {
		return getItem(key).name;
	}

	public synchronized String getItemPath(String key) {
		String name = getItemName(key);
		return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
	}

	// Android sets java.io.tmpdir to the app's cache directory
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public String getFilename(String key) {
		// A name-based UUID, so the same key always maps to the same file name.
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public synchronized void setItemName(String key, String name) {
		makeItem(key).name = name;
	}

	public synchronized void setItemFlag(String key, boolean cached) {
		makeItem(key).cached = cached;
	}

	public synchronized void setItemProgress(String key, int progress) {
		makeItem(key).progress = progress;
	}

	public synchronized void setItemStatus(String key, Status status) {
		makeItem(key).status = status;
		if (statusCallback != null) {
			statusCallback.onStatusChange(key, status);
		}
	}

	// Items are kept by key alone: the index names no separate entry
	public void setItemStatus(String key, int index, Status status) {
		setItemStatus(key, status);
	}

	public synchronized void mergeCacheMap(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// Items already here win; taken items are the same CacheItem objects held by
				// other, and adding them may evict this map's eldest.
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	// The app's private file of that name: its items, least recently used first
	synchronized void write(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// Layout: the item count, then for each item its key, name, cached flag and status
			// name; progress is not stored and reads back as 0.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().name);
				out.writeBoolean(entry.getValue().cached);
				out.writeUTF(entry.getValue().status.name());
			}
		}
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// Items are inserted in file order, so a file holding more than defaultCacheSize items
		// evicts the earliest, cached files included, with no callback told.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			for (int count = in.readInt(); count > 0; --count) {
				CacheItem item = cacheMap.makeItem(in.readUTF());
				item.name = in.readUTF();
				item.cached = in.readBoolean();
				item.status = Status.valueOf(in.readUTF());
			}
		}
		return cacheMap;
	}
}
