package com.alvaza.cartooncatprankeffect.donate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// What FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: each request runs
// off the main thread and is answered once, with its extras, by handle's broadcast, or by
// cancelledAction's when the service is destroyed first. The service stops itself when none is left.
abstract class BackgroundService extends Service {
	/**
	 * The set is concurrent because worker threads remove requests while onDestroy iterates over
	 * it.
	 */
	private final Set<Intent> requests = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());
	private volatile int lastStartId;
	LocalBroadcastManager localBroadcastManager;

	abstract Intent handle(Intent request);

	abstract String cancelledAction();

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		requests.add(intent);
		// stopSelf(id) stops the service only when id is the newest start id.
		lastStartId = startId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each request gets its own thread, so requests to one service run in parallel.
				answer(intent, handle(intent));
				// Read before the check: when a request starts after it, stopSelf's older id leaves the service running
				int startedLast = lastStartId;
				if (requests.isEmpty()) {
					stopSelf(startedLast);
				}
			}
		}).start();
		// The system does not recreate the service after killing it when no starts are pending.
		return START_NOT_STICKY;
	}

	final boolean isRunning(Intent request) {
		return requests.contains(request);
	}

	private void answer(Intent request, Intent answer) {
		// remove makes sure each request is answered only once. Whichever comes first, handle's
		// answer or onDestroy's cancel, is sent; the other is dropped.
		if (requests.remove(request)) {
			// The request's extras are copied onto the answer so receivers can tell requests
			// apart.
			localBroadcastManager.sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
		}
	}

	@Override
	public void onDestroy() {
		for (Intent request : requests) {
			answer(request, new Intent(cancelledAction()));
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
