package com.alvaza.cartooncatprankeffect.donate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends Service {
	private final Set<Intent> downloads = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		downloads.add(intent);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(intent);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void download(Intent intent) {
		File file = new File(intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH"));
		localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		String errorMessage = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.sampleapps.cartooncatprankeffect.donate.extra.UNACCEPTABLE_MIME_TYPES");
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				for (int count; downloads.contains(intent) && (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
							.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TOTAL_BYTES", totalBytes));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorMessage = e.toString();
		}
		if (errorMessage == null && downloads.remove(intent)) {
			localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			return;
		}
		// Cancelled or failed: no partial file stays
		file.delete();
		if (errorMessage != null && downloads.remove(intent)) {
			localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
					.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ERROR_MESSAGE", errorMessage));
		}
	}

	@Override
	public void onDestroy() {
		for (Intent intent : downloads) {
			if (downloads.remove(intent)) {
				localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
