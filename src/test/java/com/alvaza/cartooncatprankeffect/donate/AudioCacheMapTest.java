/*
 * Unit tests of AudioCacheMap under Robolectric covering creation on first set,
 * least-recently-used eviction with file deletion, merging, and a round trip through an
 * app-private file. Each map made by map() logs its delete and status callbacks into told, in call
 * order, so a test can check exactly what was reported.
 */
package com.alvaza.cartooncatprankeffect.donate;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> told = new ArrayList<>();

	private AudioCacheMap map(int size) {
		AudioCacheMap cacheMap = new AudioCacheMap(size, new AudioCacheMap.DeleteCallback() {
			@Override
			public void onDelete(String key, String path, boolean success) {
				told.add(key + " " + path + " " + success);
			}
		});
		cacheMap.statusCallback = new CacheServiceListener.CacheStatusListener() {
			@Override
			public void onStatusChange(String key, Status status) {
				told.add(key + " " + status);
			}
		};
		return cacheMap;
	}

	@Test
	public void itemIsMadeOnFirstSet() {
		AudioCacheMap cacheMap = map(4);
		// Reading a key that is missing must not create it.
		assertFalse(cacheMap.isCached("a") || cacheMap.containsItem("a"));
		cacheMap.setItemStatus("a", Status.QUEUED);
		assertTrue(cacheMap.containsItem("a"));
		assertEquals(Arrays.asList("a QUEUED"), told);
		// The item has no name yet, and an empty name gives an empty path.
		assertEquals("", cacheMap.getItemPath("a"));
		cacheMap.setItemName("a", cacheMap.getFilename("a"));
		assertEquals(new File(cacheMap.getCacheDirectory(), cacheMap.getFilename("a")).getPath(), cacheMap.getItemPath("a"));
	}

	@Test
	public void leastRecentlyUsedIsDroppedWithItsFile() throws Exception {
		AudioCacheMap cacheMap = map(2);
		// The files must exist so that deleting the evicted one can succeed.
		new File(cacheMap.getCacheDirectory()).mkdirs();
		for (String key : new String[] {"a", "b"}) {
			cacheMap.setItemName(key, cacheMap.getFilename(key));
			cacheMap.setItemFlag(key, true);
			new File(cacheMap.getItemPath(key)).createNewFile();
		}
		String path = cacheMap.getItemPath("a");
		// Reading b moves it to the end, so a becomes the eldest and is evicted when c arrives as
		// the third key.
		cacheMap.isCached("b");
		cacheMap.setItemFlag("c", false);
		assertFalse(cacheMap.containsItem("a") || new File(path).exists());
		assertTrue(cacheMap.isCached("b") && cacheMap.containsItem("c"));
		// The only callback is a's delete, because setItemFlag reports no status.
		assertEquals(Arrays.asList("a " + path + " true"), told);
	}

	@Test
	public void mergeKeepsOwnItems() {
		AudioCacheMap cacheMap = map(4);
		AudioCacheMap other = map(4);
		cacheMap.setItemName("a", "mine");
		other.setItemName("a", "theirs");
		other.setItemFlag("b", true);
		// a exists on both sides, so cacheMap keeps its own item; b exists only in other and is
		// added.
		cacheMap.mergeCacheMap(other);
		assertEquals("mine", cacheMap.getItemName("a"));
		assertTrue(cacheMap.isCached("b"));
	}

	@Test
	public void writeAndReadBackGiveSameItems() throws Exception {
		AudioCacheMap cacheMap = map(4);
		cacheMap.setItemName("a", "a.mp3");
		cacheMap.setItemFlag("a", true);
		cacheMap.setItemStatus("b", Status.ERROR);
		cacheMap.write(RuntimeEnvironment.getApplication(), "items.cache");
		AudioCacheMap read = AudioCacheMap.read(RuntimeEnvironment.getApplication(), "items.cache");
		assertEquals("a.mp3", read.getItemName("a"));
		assertTrue(read.isCached("a"));
		assertEquals(Status.ERROR, read.getItem("b").status);
		// b was never flagged, so it reads back uncached but keeps its ERROR status.
		assertFalse(read.isCached("b"));
	}
}
