package com.alvaza.cartooncatprankeffect.donate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheLoader extends Service {
	private final Set<Intent> loads = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		loads.add(intent);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				String action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.ERROR";
				try {
					AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(AudioCacheLoader.this, filename));
					action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.LOADED";
				} catch (FileNotFoundException e) {
					action = "com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
				} catch (IOException ignored) {
				}
				if (loads.remove(intent)) {
					localBroadcastManager.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Intent intent : loads) {
			if (loads.remove(intent)) {
				localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
