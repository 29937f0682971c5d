/*
 * Runs an Android service that keeps a map of audio cache items keyed by source URI, starts
 * downloads for those items, and keeps the map on disk through separate loader, saver and updater
 * services. All of this work is asynchronous: the service starts the helpers with intents and
 * learns their results through local broadcasts handled by four inner receivers registered in
 * onCreate. Those receivers update the current map, the pending-download set and a foreground
 * counter, then re-broadcast AudioCache events to the rest of the app. Maps are shared with the
 * helpers through a static registry keyed by cache filename. A map is saved when it has changed
 * since the last save and either its last pending download finishes or the service is destroyed.
 */
package com.alvaza.cartooncatprankeffect.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.alvaza.cartooncatprankeffect.donate.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceListener by passing each item query and status setter to the current
 * cacheMap. When cacheMap is null, which happens after onDestroy, these methods return empty
 * values instead.
 */
public class AudioCacheService extends Service implements CacheServiceListener {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Holds the keys of downloads that have started and not yet finished. It is null rather than
	 * empty when there are none, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each call adds one to foregroundCount, and the receivers subtract one as each pending key
	 * finishes. All downloads share one notification id, so a second call replaces the
	 * notification rather than adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra chooses the mode: merge mode
	 * folds a loaded file into the current map and then removes that file, and plain mode applies
	 * a load of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDeleteLoadedCache = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.MERGE_AND_DELETE", false);
					// Example: with currentFile "a", a merged load of "b" adds a's items into b's
					// map. That map becomes current and is registered under "a", the file "b" is
					// deleted, the preference "notfound_b" is set, and "b" leaves the registry.
					if (mergeAndDeleteLoadedCache) {
						boolean success = false;
						// A file equal to currentFile is skipped, so this branch never deletes the
						// file that the current cache saves to.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							// The loader must already have registered the loaded map under
							// filename. If no map is registered, nothing changes and LOADED is not
							// broadcast.
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								// The callbacks move onto the adopted map so that its status
								// changes and deletions are reported through this service.
								cacheMap.deleteCallback = deleteCallback;
								cacheMap.statusCallback = statusCallback;
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									cacheMap.mergeCacheMap(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								// The map is registered under currentFile, not under filename, so
								// the next save of currentFile writes the merged result.
								registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in a FileDeleteTask, and a
								// failure is broadcast as an error with an empty key.
								File cacheFile = getFileStreamPath(filename);
								String cachePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean result) {
											if (!result) {
												broadcastErrorMessage("", getString(R.string.unable_to_delete_file, cachePath));
											}
										}
									});
									deleteTask.execute(cachePath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									// The registry entry for the merged file is dropped, so
									// getCacheMap(filename) returns null afterward.
									cacheMaps.remove(filename);
								}
								success = true;
							}
						}
						if (success) {
							// Moving lastUpdateTime forward makes hasChangesSinceSave true, so the
							// merged map is written on the next saveIfChanged.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Loads of any other file are ignored here, because the service has
						// already switched away from them. The loader registered the map, so
						// switchCache finds it and merges the current items into it.
						if (filename.equals(currentFile)) {
							switchCache(filename, true);
							if (filename.equals(queuedSaveFilename)) {
								queuedSaveFilename = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Clearing loaderFilename lets loadCache accept the same filename
							// again, since it refuses a name equal to the load in flight.
							loaderFilename = "";
						}
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				// Only the load in flight is reported; a cancellation for any other file is
				// ignored.
				if (filename != null && filename.equals(loaderFilename)) {
					broadcastCancelled(filename);
					loaderFilename = "";
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				boolean mergeAndDeleteLoadedCache = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only recorded in preferences, and no error is
				// broadcast.
				if (mergeAndDeleteLoadedCache) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				boolean mergeAndDeleteLoadedCache = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.MERGE_AND_DELETE", false);
				// Errors reported for merge-mode loads are ignored entirely.
				if (!mergeAndDeleteLoadedCache) {
					if (filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loaderFilename;

	/**
	 * Handles AudioCacheSaver results for savingFilename only. Each outcome clears savingFilename
	 * so that startSaver accepts the next save, then starts a load of queuedSaveFilename when one
	 * is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Stamping lastSaveTime makes hasChangesSinceSave false until a later status
					// change moves lastUpdateTime past it.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
						loadCache(queuedSaveFilename);
						queuedSaveFilename = "";
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
						loadCache(queuedSaveFilename);
						queuedSaveFilename = "";
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
						loadCache(queuedSaveFilename);
						queuedSaveFilename = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;

	/**
	 * Handles reports from AudioCacheUpdater, which records downloads that belong to another cache
	 * file. A key that is not pending is only re-broadcast. A pending key is removed from the set
	 * and releases one foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent throws CanceledException, which is
								// ignored so that the bookkeeping below still runs.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								// The set returns to null when it empties, keeping the rule stated
								// at its declaration.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						--foregroundCount;
						// Example: two downloads give a count of 2. The first finish leaves 1 and
						// the service stays in the foreground; the second reaches 0, saves if
						// changed, and stopForeground(true) removes the notification. Clamping at
						// 0 keeps extra decrements from going negative.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles FileDownloader broadcasts. An event concerns this service when its
	 * AUDIO_CACHE_FILENAME equals currentFile or its key is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUDIO_CACHE_FILENAME");
			boolean foundCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
			if ("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
				if (key != null && key.length() > 0 && (foundCurrentFilename || cacheMap.containsItem(key))) {
					String path = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH");
					cacheMap.setItemStatus(key, Status.DOWNLOADING);
					// download() has usually added this key already; the set collapses the
					// duplicate.
					addPendingDownload(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (foundCurrentFilename || cacheMap.containsItem(key)) {
						String path = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH");
						// Sets the item's cached flag before its status changes, so a listener
						// woken by the DOWNLOADED status change sees the item as cached.
						cacheMap.setItemFlag(key, true);
						cacheMap.setItemStatus(key, Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// wasPending is read before the key is removed. An event tagged with the
						// current file releases a foreground count even when its key is not in the
						// set.
						boolean wasPending = foundCurrentFilename || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (wasPending) {
							--foregroundCount;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!foundCurrentFilename) {
						// The download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH");
						// All three values are required. The updater receives every original
						// extra, plus these three written explicitly.
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
								key != null && key.length() > 0 &&
								path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.action.SET_DOWNLOADED");
							updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.KEY", key);
							updaterIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PATH", path);
							// ContextCompat uses startForegroundService on API 26 and later and
							// startService below that.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Updates the progress bar on the same notification id as the foreground
				// notification, so it changes in place.
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
				if (key != null && key.length() > 0 && (foundCurrentFilename || cacheMap.containsItem(key))) {
					long progressBytes = intent.getLongExtra("com.sampleapps.cartooncatprankeffect.donate.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TOTAL_BYTES", 0);
					// The display name is the last path segment: "/x/cache/clip.mp3" gives
					// "clip.mp3". Backslash is tried only when there is no slash, and a path with
					// neither separator is shown whole.
					String displayName = "";
					String path = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH");
					if (path != null) {
						displayName = path;
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}
						if (index >= 0) {
							displayName = displayName.substring(index + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
				// Marks the item CANCELLED, then releases its foreground count with the same steps
				// as a finished download.
				if (key != null && key.length() > 0 && (foundCurrentFilename || cacheMap.containsItem(key))) {
					cacheMap.setItemStatus(key, Status.CANCELLED);
					boolean wasPending = (foundCurrentFilename || isPending(key));
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
				if (key != null && key.length() > 0 && (foundCurrentFilename || cacheMap.containsItem(key))) {
					cacheMap.setItemStatus(key, Status.ERROR);
					String errorMessage = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ERROR_MESSAGE");
					// A downloader message is forwarded as is; without one, the generic error
					// broadcast is sent instead.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ERROR_MESSAGE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean wasPending = (foundCurrentFilename || isPending(key));
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager localBroadcastManager;
	/**
	 * Empty until switchCache sets it. download tags each request with it, and the receivers
	 * compare incoming events against it.
	 */
	String currentFile = "";
	private long lastUpdateTime;
	private long lastSaveTime;
	private String queuedSaveFilename = "";
	/**
	 * One count per download started through startForegroundNotification. The service leaves the
	 * foreground when the count returns to 0.
	 */
	private int foregroundCount;
	
	/**
	 * Static, so maps outlive the service instance and the helper services can find them by
	 * filename. It is created lazily in registerCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Receives per-item deletion results from the cache map and turns them into DELETED or ERROR
	 * broadcasts.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Java initializes fields in textual order, so deleteCallback is already set at this point.
	 * statusCallback is declared later and would still be null here, so onCreate attaches it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * The size passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * A null map removes the entry rather than storing it, because ConcurrentHashMap rejects null
	 * values. An empty or null filename is ignored.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Records the file in the private "AudioCacheService" preferences under "notfound_" plus its
	 * name. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Skips a save of the file already being saved. savingFilename holds only the newest name, so
	 * the saver receiver acts only on reports for that file.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 &&
				cacheMap != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The map goes into the registry before the saver starts, so it can be looked up by
			// filename.
			registerCacheMap(filename, cacheMap);
			saverIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Always saves the current map, even when filename names a different file than currentFile.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	
	final void loadCache(String filename) {
		// A repeat request for the load in flight is dropped. The loader runs through plain
		// startService, not as a foreground service.
		if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME", filename);
			loaderFilename = filename;
			startService(loaderIntent);
			if (filename.equals(queuedSaveFilename)) {
				queuedSaveFilename = "";
			}
		}
	}
	
	/**
	 * Saves the current map under currentFile only when a status change has happened since the
	 * last save.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * With no registered map, this creates an empty one, registers it and starts a load from disk;
	 * the loader's LOADED broadcast later re-enters with mergeFlag true. Otherwise it adopts the
	 * registered map. currentFile changes last in both branches.
	 */
	final void switchCache(String filename, boolean mergeFlag) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cacheMap.statusCallback = statusCallback;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			newCache.deleteCallback = deleteCallback;
			newCache.statusCallback = statusCallback;
			if (mergeFlag) {
				// The merge copies the previous map into the new one, unless both are the same
				// object.
				if (cacheMap != null && newCache != cacheMap) {
					newCache.mergeCacheMap(cacheMap);
				}
			}
			this.cacheMap = newCache;
		}
		currentFile = filename;
	}
	
	/**
	 * Every status change moves lastUpdateTime forward, which marks the map unsaved. It then
	 * broadcasts STATUS_CHANGE and forwards the change to statusListener when one is set.
	 */
	private CacheServiceListener.CacheStatusListener statusCallback = new CacheServiceListener.CacheStatusListener() {
		@Override
		public void onStatusChange(String key, Status status) {
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.STATUS", status.name());
			intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChange(key, status);
			}
		}
	};
	private CacheServiceListener.CacheStatusListener statusListener;
	
	/**
	 * Every broadcast here carries CATEGORY_DEFAULT. An IntentFilter matches only when it lists
	 * each of the intent's categories, which the filters in onCreate do.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI", key);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI", key);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI", key);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.cartooncatprankeffect.donate.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns false for a null key or when nothing is pending.
	 */
	final boolean isPending(String key) {
		boolean found = false;
		if (pendingDownloads != null && key != null) {
			found = pendingDownloads.contains(key);
		}
		return found;
	}
	
	/**
	 * ArraySet keeps one entry per key, so adding a key twice has no effect.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Example: an update at 1000 and a save at 900 give true; a save at 1200 then gives false.
	 * Equal times count as saved.
	 */
	private boolean hasChangesSinceSave() {
		return lastUpdateTime > lastSaveTime;
	}
	
	/**
	 * Built once and reused, so each progress update only changes the text and the bar. The
	 * "audio_cache" channel is created in onCreate on API 26 and later. setOnlyAlertOnce keeps
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			String title = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
									.setContentTitle(title)
									.setCategory(Notification.CATEGORY_SERVICE)
									.setSmallIcon(android.R.drawable.stat_sys_download)
									.setTicker("")
									.setOnlyAlertOnce(true)
									.setOngoing(true)
									.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					channelName,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the EMPTY_CACHE_MAP sentinel with a fresh map, so that the
		// callback assignment below has a real map to modify.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE_MAP) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cacheMap.statusCallback = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampleapps.cartooncatprankeffect.donate.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.START")) {
		} else if (action.equals("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless hasChangesSinceSave is true.
			boolean onlyIfChanged = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangesSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			loadCache(filename);
		} else if (action.equals("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.sampleapps.cartooncatprankeffect.donate.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI");
			delete(key);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(key, progress);
		}
	}
	
	@Override
	public final void setItemStatus(String key, int index, Status status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, index, status);
		}
	}
	
	@Override
	public final void setItemStatus(String key, Status status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, status);
		}
	}
	
	/**
	 * Returns true as soon as the item is cached, before the file is actually deleted; the outcome
	 * comes later as a DELETED or ERROR broadcast. When the file is already gone, the item returns
	 * to READY with no broadcast.
	 */
	public final boolean delete(final String key) {
		boolean success = false;
		if ((cacheMap != null) && key != null && key.length() > 0) {
			if (cacheMap.isCached(key)) {
				final String filename = cacheMap.getItemPath(key);
				if (filename != null && filename.length() > 0) {
					File file = new File(filename);
					if (file.exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									cacheMap.setItemFlag(key, false);
									cacheMap.setItemStatus(key, Status.READY);
									broadcastDeleted(key, filename);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
								}
							}
						});
						deleteTask.execute(filename);
					} else {
						cacheMap.setItemFlag(key, false);
						cacheMap.setItemStatus(key, Status.READY);
					}
				}
				success = true;
			}
		}
		return success;
	}
	
	public final boolean download(String key) {
		return download(key, false, false, null);
	}
	
	/**
	 * A pending key returns true at once. Without overwrite, a cached item whose file exists is
	 * set to READY and reported as already in the cache. Offline returns false and leaves the
	 * status unchanged. Otherwise the item is QUEUED, given a file name and handed to
	 * FileDownloader.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean success = false;
		if (isPending(key)) return true;
		if ((cacheMap != null) && key != null && key.length() > 0) {
			if (!overwrite) {
				if (cacheMap.isCached(key)) {
					String filename = cacheMap.getItemPath(key);
					File file = new File(filename);
					if (file.exists()) {
						cacheMap.setItemStatus(key, Status.READY);
						broadcastAlreadyInCache(key, filename);
						return true;
					}
				}
			}
			if (ConnectivityChecker.isOnline()) {
				cacheMap.setItemStatus(key, Status.QUEUED);
				String dirname = cacheMap.getCacheDirectory();
				File cacheDir = new File(dirname);
				// mkdirs creates any missing parent directories and does nothing when the
				// directory already exists.
				cacheDir.mkdirs();
				String filename = cacheMap.getFilename(key);
				cacheMap.setItemName(key, filename);
				String path = cacheMap.getItemPath(key);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.FROM_URI", key);
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TO_PATH", path);
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY", autoplay);
				// The tag is the file at start time. If the service switches files before the
				// download ends, FileDownloaderReceiver sees a different name and passes the
				// result to AudioCacheUpdater.
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloaderIntent.putExtra("com.sampleapps.cartooncatprankeffect.donate.extra.OVERWRITE", false);
				// The download asks for audio types and rejects text/html responses.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.sampleapps.cartooncatprankeffect.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				Notification notification = getNotificationBuilder()
												.setContentText("")
												.build();
				// This adds one foreground count per started download, matching the single
				// decrement a receiver makes when the key finishes.
				startForegroundNotification(notification);
				startService(downloaderIntent);
				addPendingDownload(key);
				success = true;
			}
		}
		return success;
	}
	
	@Override
	public final CacheItem getItem(String key) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.getItem(key);
		} else {
			item = CacheItem.getEmptyItem();
		}
		return item;
	}
	
	@Override
	public final boolean containsItem(String key) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.containsItem(key);
		}
		return result;
	}
	
	@Override
	public final boolean isCached(String key) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(key);
		}
		return result;
	}
	
	@Override
	public final String getCacheDirectory() {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getCacheDirectory();
		}
		return path;
	}
	
	@Override
	public final String getItemPath(String key) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getItemPath(key);
		}
		return path;
	}
	
	@Override
	public final String getItemName(String key) {
		String filename = "";
		if (cacheMap != null) {
			filename = cacheMap.getItemName(key);
		}
		return filename;
	}
	
	@Override
	public final void setItemFlag(String key, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setItemFlag(key, cached);
		}
	}
}
