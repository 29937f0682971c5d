/*
 * Integration tests of the audio cache service and its helper services under Robolectric, run
 * against a local HTTP server. Requests go through the StartAudioCacheService host, whose receiver
 * collects every AudioCache broadcast and whose run() starts each service the code starts and
 * waits until all have settled. The server answers each path with the path's own bytes, so a
 * downloaded file's content shows which URL it came from. Words in the path choose delays, content
 * types and 404s.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.sampleapps.cartooncatprankeffect.donate.extra.";
	private final StartAudioCacheService host = new StartAudioCacheService();
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Kept closed, so any path containing slow holds its response; only
	 * downloaderStopsOnlyWhenNoRequestIsLeft opens it.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = path.getBytes();
				try {
					// Other paths wait 0 seconds, which returns at once; slow paths wait for the
					// latch or for 30 seconds.
					slow.await(path.contains("slow") ? 30 : 0, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// The charset parameter checks that the type is matched without it.
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// A missing path still sends a body, so the 404 alone has to cause the error.
				exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		// A thread per exchange, so a held slow response does not block the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		service = host.start(false);
	}

	@After
	public void tearDown() {
		// Destroys the latest service the host started; stop(0) closes the server without waiting
		// for open exchanges.
		host.service.onDestroy();
		server.stop(0);
	}

	private List<Intent> received(String action) {
		List<Intent> intents = new ArrayList<>();
		for (Intent intent : host.broadcasts) {
			// Suffix match, so ERROR picks AudioCache.broadcast.ERROR; only the AudioCache actions
			// the host listens for are ever collected.
			if (intent.getAction().endsWith(".broadcast." + action)) {
				intents.add(intent);
			}
		}
		return intents;
	}

	@Test
	public void startMakesChannelAndRegistersReceivers() throws Exception {
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channel audio_cache is the one the helper services' foreground notifications use.
		assertEquals(application.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel("audio_cache").getName());
		// Reads LocalBroadcastManager's private receiver table by reflection to see, by class
		// simple name, which receivers the service registered.
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		List<String> names = new ArrayList<>();
		for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(application))).keySet()) {
			names.add(receiver.getClass().getSimpleName());
		}
		assertTrue(names.containsAll(Arrays.asList("FileDownloaderReceiver", "AudioCacheSaverReceiver", "AudioCacheLoaderReceiver", "AudioCacheUpdaterReceiver")));
	}

	@Test
	public void downloadFetchesIntoCacheAndAutoplays() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// Only a.mp3 asks for autoplay, passing the PendingIntent whose broadcast is checked at
		// the end.
		host.send(StartAudioCacheService.request("DOWNLOAD", url + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.send(StartAudioCacheService.request("DOWNLOAD", url + "b.mp3"));
		// send runs the looper until things go quiet, so both answers are in by now.
		List<Intent> downloaded = received("DOWNLOADED");
		assertEquals(2, downloaded.size());
		for (Intent intent : downloaded) {
			String key = intent.getStringExtra(EXTRA + "FROM_URI");
			assertTrue(service.isCached(key));
			assertEquals(Status.DOWNLOADED, service.getItem(key).status);
			assertEquals(service.getItemPath(key), intent.getStringExtra(EXTRA + "TO_PATH"));
			// The server's body is the URL path, so the key ending in /a.mp3 must yield the bytes
			// of /a.mp3.
			assertArrayEquals(key.substring(key.lastIndexOf('/')).getBytes(), Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
		}
		host.send(StartAudioCacheService.request("DOWNLOAD", url + "a.mp3"));
		assertEquals(url + "a.mp3", received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());
		// Foreground mode must end once no download is left.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloaderStopsOnlyWhenNoRequestIsLeft() throws Exception {
		File folder = new File(System.getProperty("java.io.tmpdir"));
		// FileDownloader is driven on its own: the first request's response is held by the server,
		// while the second returns at once.
		Intent first = new Intent().putExtra(EXTRA + "FROM_URI", url + "slow.mp3").putExtra(EXTRA + "TO_PATH", new File(folder, "slow.mp3").getPath());
		Intent second = new Intent().putExtra(EXTRA + "FROM_URI", url + "b.mp3").putExtra(EXTRA + "TO_PATH", new File(folder, "b.mp3").getPath());
		// Start ids 1 and 2; BackgroundService passes the latest start id it saw to stopSelf.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, first).create().startCommand(0, 1).get();
		downloader.onStartCommand(second, 0, 2);
		// isRunning turns false as soon as the answer is sent, before that thread checks whether
		// to stop.
		while (downloader.isRunning(second)) {
			Thread.sleep(10);
		}
		// Gives the second thread time to reach its check, which must not stop the service while
		// the first request is still open.
		Thread.sleep(200);
		assertFalse(shadowOf(downloader).isStoppedBySelf());
		// Releases the slow response, so the first thread finishes and finds no request left.
		slow.countDown();
		for (long end = System.currentTimeMillis() + 30000; !shadowOf(downloader).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		// The id is 2, the last start, even though the thread that stops the service is the one
		// started with id 1.
		assertEquals(2, shadowOf(downloader).getStopSelfId());
		assertArrayEquals("/slow.mp3".getBytes(), Files.readAllBytes(new File(folder, "slow.mp3").toPath()));
	}

	@Test
	public void downloadErrorsOnHtmlAndHttpError() throws Exception {
		// page.html fails on its text/html type and missing.mp3 on its 404.
		for (String key : new String[] {url + "page.html", url + "missing.mp3"}) {
			host.send(StartAudioCacheService.request("DOWNLOAD", key));
			assertEquals(Status.ERROR, service.getItem(key).status);
			assertFalse(new File(service.getItemPath(key)).exists());
		}
		List<Intent> errors = received("ERROR");
		assertEquals(2, errors.size());
		// Index 1 is missing.mp3, which is sent second; its message holds the status code.
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertTrue(received("DOWNLOADED").isEmpty());
	}

	@Test
	public void deleteRemovesFileOrReportsError() throws Exception {
		String key = url + "a.mp3";
		host.send(StartAudioCacheService.request("DOWNLOAD", key));
		String path = service.getItemPath(key);
		host.send(StartAudioCacheService.request("DELETE", key));
		assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(key));
		assertEquals(Status.READY, service.getItem(key).status);

		host.send(StartAudioCacheService.request("DOWNLOAD", key));
		// Replacing the file with a directory that holds an entry makes File.delete fail.
		assertTrue(new File(path).delete() && new File(path, "busy").mkdirs());
		host.send(StartAudioCacheService.request("DELETE", key));
		assertEquals(application.getString(R.string.unable_to_delete_file, path), received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed delete leaves the item cached.
		assertTrue(service.isCached(key));
		// The inner entry goes first, since a nonempty directory cannot be deleted.
		new File(path, "busy").delete();
		new File(path).delete();
	}

	@Test
	public void saveThenSwitchLoadsItemsBack() throws Exception {
		String key = url + "a.mp3";
		host.send(StartAudioCacheService.request("DOWNLOAD", key));
		host.send(StartAudioCacheService.request("SAVE_CACHE", "saved.cache"));
		assertEquals("saved.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		String name = service.getItemName(key);
		// Destroys the service and registers null under saved.cache, so the reload below depends
		// on the file.
		service.onDestroy();
		AudioCacheService.registerCacheMap("saved.cache", null);

		// The host's new service, reached through its binder as the app would reach it.
		service = ((ServiceBinder<AudioCacheService>) host.start(false).onBind(new Intent())).getService();
		assertSame(host.service, service);
		service.switchCache("saved.cache", false);
		// run() starts whatever services switchCache started and delivers their broadcasts.
		host.run();
		assertEquals("saved.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(key));
		assertEquals(name, service.getItemName(key));

		// A cache file that was never written must yield exactly one ERROR broadcast.
		service.switchCache("absent.cache", false);
		host.run();
		assertEquals(1, received("ERROR").size());
	}

	@Test
	public void loaderMergesAndDeletesOldFile() throws Exception {
		host.send(StartAudioCacheService.request("DOWNLOAD", url + "old.mp3"));
		host.send(StartAudioCacheService.request("SAVE_CACHE", "old.cache"));
		// old.cache now holds old.mp3; the live cache switches to current.cache, which then gets
		// new.mp3.
		service.switchCache("current.cache", false);
		host.run();
		host.send(StartAudioCacheService.request("DOWNLOAD", url + "new.mp3"));
		// run() picks up this start; the test expects both items in the live cache and old.cache
		// removed.
		application.startService(new Intent(application, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();
		assertEquals("old.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(url + "old.mp3") && service.isCached(url + "new.mp3"));
		assertFalse(application.getFileStreamPath("old.cache").exists());
	}

	@Test
	public void downloadForPreviousCacheFileIsRecordedThere() throws Exception {
		service.switchCache("first.cache", false);
		host.run();
		String key = url + "a.mp3";
		// Start id 99, with no run() before the switch to second.cache; the test expects the
		// download to be recorded in first.cache anyway.
		service.onStartCommand(StartAudioCacheService.request("DOWNLOAD", key), 0, 99);
		service.switchCache("second.cache", false);
		host.run();
		assertFalse(service.containsItem(key));
		assertEquals(key, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap first = AudioCacheMap.read(application, "first.cache");
		assertTrue(first.isCached(key));
		// The stored name is the key's name-based UUID.
		assertEquals(first.getFilename(key), first.getItemName(key));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void bindHandsServiceToApp() throws Exception {
		// Uses only the CacheServiceListener interface, as a bound client would.
		CacheServiceListener listener = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		listener.setItemStatus("k", Status.QUEUED);
		listener.setItemFlag("k", true);
		listener.setItemProgress("k", 40);
		host.run();
		assertTrue(listener.containsItem("k") && listener.isCached("k"));
		assertEquals(40, listener.getItem("k").progress);
		assertEquals("QUEUED", received("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void overSizeDropsLeastRecentlyUsedAndDeletesFile() throws Exception {
		String key = url + "a.mp3";
		host.send(StartAudioCacheService.request("DOWNLOAD", key));
		String path = service.getItemPath(key);
		// With the downloaded key first and N = defaultCacheSize, the last new key pushes the
		// count to N + 1; for N = 3, a, k0 and k1 fill the map and k2 evicts a.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemStatus("k" + i, Status.READY);
		}
		host.run();
		assertFalse(service.containsItem(key));
		assertFalse(new File(path).exists());
		// The eviction is reported as DELETED for the downloaded key.
		assertEquals(key, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
	}
}
