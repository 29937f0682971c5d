/*
 * Test host that drives AudioCacheService in Robolectric. It creates the service, feeds it start
 * commands with rising start ids, collects every AudioCache broadcast, and pumps the main looper
 * while starting any service the code asks for. AudioCacheServiceTest reuses its start, send, run,
 * request and broadcasts.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

// The start: Robolectric is the host. It starts AudioCacheService with action START, sends each intent of
// -Dintents="ACTION word;..." (SWITCH name: the app's switchCache(name, false)) and prints every AudioCache.broadcast.* with its extras.
@RunWith(RobolectricTestRunner.class)
public class StartAudioCacheService {
	/**
	 * Every AudioCache broadcast received, in delivery order.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Helper services that run() has started; any that has not yet stopped itself keeps run()
	 * busy.
	 */
	private final List<Service> started = new ArrayList<>();
	AudioCacheService service;
	/**
	 * Shared by start and send, so every start command gets a new id.
	 */
	private int startId;

	@Test
	public void start() throws Exception {
		start(true);
		for (String request : System.getProperty("intents", "").split(";")) {
			// Splits into at most two words, the action and everything after the first whitespace,
			// so SWITCH old.cache gives SWITCH and old.cache.
			String[] words = request.trim().split("\\s+", 2);
			if (words[0].equals("SWITCH")) {
				service.switchCache(words[1], false);
				run();
			} else if (words[0].length() > 0) {
				// Reached only with a nonempty first word, so the single empty entry of an unset
				// property sends nothing; a lone word gets a null extra.
				send(request(words[0], words.length > 1 ? words[1] : null));
			}
		}
	}

	// The word is FROM_URI for DOWNLOAD and DELETE, FILENAME for SAVE_CACHE and LOAD_CACHE
	static Intent request(String action, String word) {
		// SAVE_CACHE with saved.cache gives action AudioCache.action.SAVE_CACHE with FILENAME set
		// to saved.cache.
		return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action." + action)
				.putExtra(action.endsWith("_CACHE") ? "com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME" : "com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI", word);
	}

	AudioCacheService start(final boolean print) {
		// The receiver is registered only on the first start, so a restart does not collect each
		// broadcast twice.
		if (service == null) {
			listen(print);
		}
		// Each call builds a fresh service instance and makes it the current service.
		service = Robolectric.buildService(AudioCacheService.class, new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.START")).create().startCommand(0, ++startId).get();
		return service;
	}

	private void listen(final boolean print) {
		IntentFilter filter = new IntentFilter();
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED STATUS_CHANGE".split(" ")) {
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (print) {
					// Prints the last part of the action and of each extra key, such as DOWNLOADED
					// FROM_URI=… TO_PATH=….
					StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
					Bundle extras = intent.getExtras();
					for (String key : extras.keySet()) {
						line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
					}
					System.out.println(line);
				}
			}
		}, filter);
	}

	void send(Intent intent) throws InterruptedException {
		// Calls onStartCommand directly, then run() so that the request's work and broadcasts
		// settle.
		service.onStartCommand(intent, 0, ++startId);
		run();
	}

	// Starts each service the code starts and runs the main looper until nothing is left to do, or 30 seconds
	@SuppressWarnings("unchecked")
	void run() throws InterruptedException {
		Application application = RuntimeEnvironment.getApplication();
		int quiet = 0;
		// Polls every 20 ms and stops after ten quiet polls in a row, about 200 ms, or at the
		// 30-second limit.
		for (long end = System.currentTimeMillis() + 30000; quiet < 10 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Runs the work queued on the main thread, local broadcasts included.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records startService calls, so the host builds and starts each one
			// itself.
			Intent intent = shadowOf(application).getNextStartedService();
			boolean busy = intent != null;
			for (Service helper : started) {
				busy |= !shadowOf(helper).isStoppedBySelf();
			}
			quiet = busy ? 0 : quiet + 1;
			if (intent != null) {
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					// Each helper gets start id 1 and stays in started for later runs.
					started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
