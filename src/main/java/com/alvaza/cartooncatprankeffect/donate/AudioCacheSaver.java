/*
 * Background job that writes the map AudioCacheService has registered under the FILENAME extra
 * back to that private file. It answers SAVED, or ERROR when no map is registered or the write
 * fails.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioCacheSaver extends BackgroundService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service runs in the foreground, with notification id 1 on channel audio_cache,
		// before the base class starts the write thread.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	Intent handle(Intent intent) {
		String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		try {
			if (cacheMap != null) {
				cacheMap.write(this, filename);
				return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.SAVED");
			}
		} catch (IOException ignored) {
		}
		return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.ERROR");
	}

	@Override
	String cancelledAction() {
		return "com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.CANCELLED";
	}
}
