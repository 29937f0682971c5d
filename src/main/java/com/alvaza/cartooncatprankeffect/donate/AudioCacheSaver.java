package com.alvaza.cartooncatprankeffect.donate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheSaver extends Service {
	private final Set<Intent> saves = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		saves.add(intent);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				String action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.ERROR";
				try {
					if (cacheMap != null) {
						cacheMap.write(AudioCacheSaver.this, filename);
						action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.SAVED";
					}
				} catch (IOException ignored) {
				}
				if (saves.remove(intent)) {
					localBroadcastManager.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Intent intent : saves) {
			if (saves.remove(intent)) {
				localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
