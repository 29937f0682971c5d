/*
 * Deletes the first path off the main thread, then gives File.delete's result to the listener on
 * the main thread; later paths are ignored, and nonempty directories are not removed.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
