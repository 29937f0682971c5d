package com.alvaza.cartooncatprankeffect.donate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheUpdater extends Service {
	private final Set<Intent> updates = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		updates.add(intent);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUDIO_CACHE_FILENAME");
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.KEY");
				String action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.SAVED";
				try {
					AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
					if (cacheMap == null) {
						cacheMap = AudioCacheMap.read(AudioCacheUpdater.this, filename);
					}
					cacheMap.setItemName(key, new File(intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PATH")).getName());
					cacheMap.setItemFlag(key, true);
					cacheMap.setItemStatus(key, Status.DOWNLOADED);
					cacheMap.write(AudioCacheUpdater.this, filename);
				} catch (IOException e) {
					action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.ERROR";
				}
				if (updates.remove(intent)) {
					localBroadcastManager.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Intent intent : updates) {
			if (updates.remove(intent)) {
				localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
