/*
 * Background job that downloads FROM_URI to TO_PATH over HTTP. It broadcasts DOWNLOADING first and
 * PROGRESS after each chunk, then answers DOWNLOADED, or ERROR with a message. A non-2xx code or
 * an unacceptable content type fails before the body is read. Cancellation works through
 * BackgroundService: once onDestroy has answered CANCELLED, the request no longer counts as
 * running, the copy loop ends and the partial file is deleted.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends BackgroundService {
	@Override
	Intent handle(Intent intent) {
		File file = new File(intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH"));
		// Sent directly, not through answer, so the request stays open for its final answer.
		localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		String errorMessage = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI")).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.sampleapps.cartooncatprankeffect.donate.extra.UNACCEPTABLE_MIME_TYPES");
				// Only 2xx counts as success; a 404 fails with the message HTTP 404 followed by
				// the server's reason phrase.
				if (code < 200 || code > 299) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				// Parameters are cut off before the compare, so text/html; charset=utf-8 is
				// matched as text/html.
				if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + type);
				}
				// This is -1 when the server gives no length, and it is passed on unchanged in
				// TOTAL_BYTES.
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				byte[] buffer = new byte[8192];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					// isRunning is checked before each read, so a cancelled request stops at the
					// next chunk of at most 8192 bytes.
					for (int count; isRunning(intent) && (count = in.read(buffer)) >= 0; ) {
						out.write(buffer, 0, count);
						progressBytes += count;
						localBroadcastManager.sendBroadcast(new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent)
								.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PROGRESS_BYTES", progressBytes)
								.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TOTAL_BYTES", totalBytes));
					}
				}
			} finally {
				connection.disconnect();
			}
			// A loop that ended through cancellation must not report DOWNLOADED.
			if (isRunning(intent)) {
				return new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADED");
			}
		} catch (IOException e) {
			errorMessage = e.toString();
		}
		// Failed or cancelled (then answered already): no partial file stays
		file.delete();
		return new Intent("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.ERROR").putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ERROR_MESSAGE", errorMessage);
	}

	@Override
	String cancelledAction() {
		return "com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.CANCELLED";
	}
}
