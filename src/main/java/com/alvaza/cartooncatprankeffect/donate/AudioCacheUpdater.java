/*
 * Background job that records a finished download. It takes the map registered under the
 * AUDIO_CACHE_FILENAME extra, or else reads one from that file. It gives the KEY item the name of
 * the PATH file, flags it cached, sets it DOWNLOADED and writes the map back to the file.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends BackgroundService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Notification id 2 on channel audio_cache; the saver uses id 1.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	Intent handle(Intent intent) {
		String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.KEY");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = AudioCacheMap.read(this, filename);
			}
			// Only the last path segment is stored, and getItemPath joins it to the cache
			// directory; the path x/audio_cache/abc is stored as abc.
			cacheMap.setItemName(key, new File(intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PATH")).getName());
			cacheMap.setItemFlag(key, true);
			cacheMap.setItemStatus(key, Status.DOWNLOADED);
			cacheMap.write(this, filename);
			return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.SAVED");
		} catch (IOException e) {
			return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.ERROR");
		}
	}

	@Override
	String cancelledAction() {
		return "com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.CANCELLED";
	}
}
