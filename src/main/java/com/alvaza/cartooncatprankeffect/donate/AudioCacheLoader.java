/*
 * Background job that reads the cache file named in the FILENAME extra, registers the map under
 * that name with AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, each carrying the
 * request's extras.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends BackgroundService {
	@Override
	Intent handle(Intent intent) {
		String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
			return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			// This clause sits ahead of the IOException one because FileNotFoundException is its
			// subclass, so a missing file gets its own answer.
			return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			return new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.ERROR");
		}
	}

	@Override
	String cancelledAction() {
		return "com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.CANCELLED";
	}
}
