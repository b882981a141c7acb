/*
 * Runs an Android service that holds the current AudioCacheMap of audio items, starts downloads
 * into it through FileDownloader, and saves or loads whole cache files through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Results come back as local
 * broadcasts to four inner receivers registered in onCreate, which update item status and
 * re-broadcast AudioCache.* events for the UI. Shared fields track work in flight: savingFileName,
 * loadingFileName and pendingLoadFileName order saves before loads, and pendingDownloads with
 * activeDownloads pair every download() with one finishDownload(). At a count of zero,
 * finishDownload saves the cache if needed and leaves the foreground. A static registry keyed by
 * file name lets selectCache and removeCache find caches by name.
 */
package com.solretia.songs.bryou;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheService {

	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	public static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Name of the cache file the current cache belongs to; empty until selectCache sets it.
	 * SAVE_CACHE and LOAD_CACHE fall back to it, and download() tags each request with it so
	 * downloader results can be matched back to this cache.
	 */
	String currentFileName = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Non-empty while a save started by startSaving waits for its saver result; loadCache defers
	 * loads while it is set, and only results for this exact name are acted on.
	 */
	private String savingFileName;
	/**
	 * Set to saveStartTime when a save succeeds, so only changes stamped later count as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped when a save starts, so changes made during the save still count as unsaved
	 * afterwards.
	 */
	private long saveStartTime;
	/**
	 * Stamped on every item status change and on each adopted load; compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Name whose load is running; loadCache will not start a second load for the same name, and
	 * loader results for other names are ignored.
	 */
	private String loadingFileName;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys whose download this service has counted; null rather than empty, so isPendingDownload
	 * treats both cases as "none".
	 */
	private Set<String> pendingDownloads;
	/**
	 * The latest load requested while a save was running; only the last request is kept and it
	 * starts once the save ends.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Counts startForegroundNotification calls not yet matched by finishDownload; kept at zero or
	 * above.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Turns a file delete result into a DELETED or ERROR broadcast; it is attached to every cache
	 * this service selects and is also used by AudioCacheDeleteCallback.
	 */
	AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String fileName, String path, boolean success) {
			if (success) {
				broadcastDeleted(fileName, path);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Default cache with the delete listener attached
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	LocalBroadcastManager localBroadcastManager;

	private Listener callback;
	/**
	 * Attached as statusListener to whichever cache is current, so every item status change
	 * updates lastChangeTime and reaches local listeners.
	 */
	private Listener cacheListener = new Listener() {

		@Override
		public final void onStatusChanged(String item, CacheItem.Status status) {
			// This stamp is what makes hasUnsavedChanges true, so the next finishDownload at zero
			// or onDestroy saves the cache.
			lastChangeTime = System.currentTimeMillis();

			Intent localIntent = new Intent()
				.setAction("com.solretia.songs.bryou.AudioCache.broadcast.STATUS_CHANGE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.solretia.songs.bryou.extra.STATUS", status.name())
				.putExtra("com.solretia.songs.bryou.extra.FILE", item)
				;

			// This fires locally
			localBroadcastManager.sendBroadcast(localIntent);

			if (callback != null)
				callback.onStatusChanged(item, status);
		}
	};

	/**
	 * Each call counts one active download, so callers must make sure finishDownload runs exactly
	 * once for it later. Reusing one notification id means repeated calls replace a single
	 * notification instead of adding more.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Hands a finished download that belongs to another cache file to the AudioCacheUpdater
	 * service. It returns without doing anything if the file name, key or path is null or empty.
	 */
	private void broadcastUpdate(String fileName, String key, String path, Intent intent) {
		if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
			return;

		final Intent i = new Intent("com.solretia.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		// The downloader's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel along,
		// while the three extras set next overwrite any copies with the same keys.
		if (intent != null)
			i.putExtras(intent.getExtras());

		i.putExtra("com.solretia.songs.bryou.extra.AUDIO_CACHE_FILENAME", fileName)
		.putExtra("com.solretia.songs.bryou.extra.KEY", key)
		.putExtra("com.solretia.songs.bryou.extra.PATH", path)
		;

		// ContextCompat starts it as a foreground service on Android O and later and with a plain
		// startService before that.
		ContextCompat.startForegroundService(this, i);
	}

	// -------------------------------------------------- updaterReceiver --------------------------------------------------

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles results from AudioCacheUpdater. SAVED fires autoplay and re-broadcasts
		 * DOWNLOADED. All three outcomes close a download only if its key is still pending here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.solretia.songs.bryou.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.solretia.songs.bryou.extra.PATH");

					// A PendingIntent that has been cancelled is skipped silently.
					if (intent.getBooleanExtra("com.solretia.songs.bryou.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.solretia.songs.bryou.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// Only keys in pendingDownloads call finishDownload, so a result for a
					// download this instance never counted does not lower activeDownloads.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						finishDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.solretia.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			} else if ("com.solretia.songs.bryou.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			}
		}
	}

	// -------------------------------------------------- loaderReceiver --------------------------------------------------

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles results from AudioCacheLoader. A MERGE_AND_DELETE load folds the current cache
		 * into the loaded one through removeCache. A normal load is adopted only if its name is
		 * still currentFileName; a load for a file the user has since left only clears
		 * loadingFileName.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.solretia.songs.bryou.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.solretia.songs.bryou.extra.MERGE_AND_DELETE", false)) {
						// Nothing is broadcast when removeCache refuses, for example when the name
						// equals currentFileName or no cache is registered under it.
						if (removeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// loadingFileName is still this name here. If no cache is registered for
						// it, the loadCache call inside selectCache sees the same name loading and
						// does not start a second load.
						if (filename.equals(currentFileName)) {
							selectCache(filename, true);

							if (filename.equals(pendingLoadFileName))
								pendingLoadFileName = "";

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						// Cleared last, after any adoption, so it also covers loads that were not
						// adopted.
						if (filename.equals(loadingFileName))
							loadingFileName = "";
					}
				}
			} else if ("com.solretia.songs.bryou.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				// Cancellations for any name other than the one loading are ignored.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.solretia.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				// For a merge-and-delete load, a missing file only sets the notfound_ flag and
				// reports no error.
				if (intent.getBooleanExtra("com.solretia.songs.bryou.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.solretia.songs.bryou.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (intent.getBooleanExtra("com.solretia.songs.bryou.extra.MERGE_AND_DELETE", false))
					return;

				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	// -------------------------------------------------- downloaderReceiver --------------------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader broadcasts for downloads tagged with the current cache file or
		 * for keys the current cache already holds. DOWNLOADED also forwards downloads of other
		 * cache files to AudioCacheUpdater.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String downloadCacheFileName = intent.getStringExtra("com.solretia.songs.bryou.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts while currentFileName is "a", then the user selects "b".
			// When DOWNLOADED arrives tagged "a", this is false, so the current cache is updated
			// only if it has the key, and the result is forwarded for "a".
			boolean isOwnFileName = downloadCacheFileName != null && downloadCacheFileName.equals(currentFileName);

			if ("com.solretia.songs.bryou.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isOwnFileName || cache.hasItem(key)) {
						final String path = intent.getStringExtra("com.solretia.songs.bryou.extra.TO_PATH");
						// The set ignores duplicates, so a key that download() already added stays
						// in it only once.
						cache.setStatus(key, CacheItem.Status.DOWNLOADING);
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}

			if ("com.solretia.songs.bryou.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					boolean isFinished = false;

					if (isOwnFileName || cache.hasItem(key)) {
						final String path = intent.getStringExtra("com.solretia.songs.bryou.extra.TO_PATH");

						// The item is pinned before it is marked DOWNLOADED, so listeners reacting
						// to the status change already see it pinned.
						cache.setPinned(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("com.solretia.songs.bryou.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.solretia.songs.bryou.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// This must be worked out before removePendingDownload, which would make
						// isPendingDownload false.
						if (isOwnFileName || isPendingDownload(key)) {
							isFinished = true;
						}

						removePendingDownload(key);

						broadcastDownloaded(key, path);

						// finishDownload runs after the DOWNLOADED broadcast, so listeners hear of
						// the file before any save or loss of foreground.
						if (isFinished) {
							finishDownload();
						}
					}

					// Results for other cache files go to AudioCacheUpdater; broadcastUpdate
					// ignores them if the AUDIO_CACHE_FILENAME extra is missing.
					if (!isOwnFileName) {
						final String path = intent.getStringExtra("com.solretia.songs.bryou.extra.TO_PATH");
						broadcastUpdate(downloadCacheFileName, key, path, intent);
					}
				}
			} else if ("com.solretia.songs.bryou.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isOwnFileName || cache.hasItem(key)) {
						final long bytes = intent.getLongExtra("com.solretia.songs.bryou.extra.PROGRESS_BYTES", 0L);
						final long totalBytes = intent.getLongExtra("com.solretia.songs.bryou.extra.TOTAL_BYTES", 0L);
						final String path = intent.getStringExtra("com.solretia.songs.bryou.extra.TO_PATH");
						// Only the last path segment is shown in the notification.
						final String fileName = path != null ? fileNameOf(path) : "";
						// The casts keep the low 32 bits of each value, so sizes above 2147483647
						// bytes do not map to a correct progress value; missing extras give 0 and
						// 0.
						final Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) bytes, false)
							.build()
							;
						// It uses the same id as startForeground, so progress replaces the
						// foreground notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.solretia.songs.bryou.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isOwnFileName || cache.hasItem(key)) {
						// The status is set even if the key is not pending, but finishDownload
						// runs only for the current file or a pending key.
						cache.setStatus(key, CacheItem.Status.CANCELLED);

						if (isOwnFileName || isPendingDownload(key)) {
							removePendingDownload(key);
							finishDownload();
						}
					}
				}
			} else if ("com.solretia.songs.bryou.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");

				if (key != null && key.length() > 0) {
					if (isOwnFileName || cache.hasItem(key)) {
						cache.setStatus(key, CacheItem.Status.ERROR);

						final String message = intent.getStringExtra("com.solretia.songs.bryou.extra.ERROR_MESSAGE");
						// With a message, the ERROR broadcast carries it in ERROR_MESSAGE and the
						// item in FILE.
						if (message != null && message.length() > 0) {
							Intent localIntent = new Intent()
								.setAction("com.solretia.songs.bryou.AudioCache.broadcast.ERROR")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.solretia.songs.bryou.extra.ERROR_MESSAGE", message)
								.putExtra("com.solretia.songs.bryou.extra.FILE", key)
								;
							localBroadcastManager.sendBroadcast(localIntent);
						} else {
							broadcastError();
						}

						// As with CANCELLED, only downloads for the current file or pending keys
						// are closed here.
						if (isOwnFileName || isPendingDownload(key)) {
							removePendingDownload(key);
							finishDownload();
						}
					}
				}
			}
		}
	}

	// -------------------------------------------------- saverReceiver --------------------------------------------------

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheSaver results only for the name in savingFileName. Every outcome
		 * clears it and then starts any load deferred by loadCache. On CANCELLED or ERROR
		 * lastSaveTime is not updated, so the changes still count as unsaved and the next
		 * saveIfChanged retries.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.solretia.songs.bryou.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				// Example: a save starts at 100, a change is stamped at 150, and SAVED arrives at
				// 200. lastSaveTime becomes 100, and since 150 > 100 the cache still counts as
				// changed.
				if (filename != null && filename.equals(savingFileName)) {
					// Changes made while the save ran stay unsaved
					lastSaveTime = saveStartTime;

					Intent localIntent = new Intent()
						.setAction("com.solretia.songs.bryou.AudioCache.broadcast.SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.solretia.songs.bryou.extra.FILENAME", filename)
						;

					localBroadcastManager.sendBroadcast(localIntent);

					savingFileName = "";

					// savingFileName is already cleared at this point, so loadCache starts the
					// deferred load instead of deferring it again.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.solretia.songs.bryou.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.solretia.songs.bryou.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	// -------------------------------------------------- static --------------------------------------------------

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Process-wide registry of caches by file name; it is created on the first registerCache call
	 * and is a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Records a notfound_<name> flag in private preferences named after this class; apply() writes
	 * asynchronously. Names that are null or empty are ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				if (e != null) {
					e.putBoolean("notfound_" + fileName, true);
					e.apply();
				}
			}
		}
	}

	/**
	 * ConcurrentHashMap does not accept null values, so a null cache removes the entry for the
	 * name instead of storing it. Names that are null or empty are ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();

			if (caches != null) {
				if (cache != null)
					caches.put(fileName, cache);
				else
					caches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a name that is null or empty, before any cache has been registered, or for
	 * an unknown name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		return (fileName != null && fileName.length() > 0) && caches != null ? caches.get(fileName) : null;
	}

	// -------------------------------------------------- private --------------------------------------------------

	private boolean hasUnsavedChanges() {
		// A save is due whenever a change was stamped after the last confirmed save started. Equal
		// times count as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFileName; startSaving ignores the call while that name is empty.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * Built once and reused, so settings made for one notification carry over. download() resets
	 * only the content text, so the last progress bar remains until new PROGRESS arrives. The
	 * "audio_cache" channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}

		return notificationBuilder;
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * Dropping the set when it becomes empty keeps the invariant that pendingDownloads is either
	 * null or non-empty.
	 */
	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Example: with 2 active downloads the count drops to 1 and the service stays in the
	 * foreground. At 1 it reaches 0, the cache is saved if changed, and the notification is
	 * removed. Extra calls are clamped at 0.
	 */
	private void finishDownload() {
		activeDownloads--;

		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Example: "/music/a/song.mp3" gives "song.mp3". The backslash is searched only when there is
	 * no slash, and a path with neither separator is returned whole.
	 */
	private static String fileNameOf(String path) {
		if (path == null)
			return "";

		int ix = path.lastIndexOf('/');
		if (ix < 0)
			ix = path.lastIndexOf('\\');

		if (ix >= 0)
			path = path.substring(ix + 1);

		return path;
	}

	// -------------------------------------------------- broadcast --------------------------------------------------

	final void broadcastDownloaded(String key, String path) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.DOWNLOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FROM_URI", key)
			.putExtra("com.solretia.songs.bryou.extra.TO_PATH", path)
			;

		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.ALREADY_IN_CACHE")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FROM_URI", key)
			.putExtra("com.solretia.songs.bryou.extra.TO_PATH", path)
			;

		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloading(String key, String path) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.DOWNLOADING")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FROM_URI", key)
			.putExtra("com.solretia.songs.bryou.extra.TO_PATH", path)
			;

		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FILENAME", fileName)
			;

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * FROM_URI carries the item key for item deletes, and the bare file name when a merged cache
	 * file is deleted.
	 */
	final void broadcastDeleted(String fileName, String path) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.DELETED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FROM_URI", fileName)
			.putExtra("com.solretia.songs.bryou.extra.TO_PATH", path)
			;

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FILE", "")
			;
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.ERROR_MESSAGE", message)
			.putExtra("com.solretia.songs.bryou.extra.FILE", file)
			;
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent localIntent = new Intent()
			.setAction("com.solretia.songs.bryou.AudioCache.broadcast.CANCELLED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FILENAME", fileName)
			;
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// -------------------------------------------------- cache --------------------------------------------------

	private boolean removeCache(String fileName) {

		// Merges the current cache into the cache loaded for fileName, makes that the current
		// cache under currentFileName, then deletes fileName's file and forgets it. The name must
		// differ from currentFileName, because otherwise the cache file in use would be deleted.
		// Returns false when there is nothing to merge.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			// Loaded cache
			AudioCacheMap newCache = getCache(fileName);

			if (newCache != null) {
				newCache.deleteListener = deleteListener;
				newCache.statusListener = cacheListener;

				// If the same map is already current, merging it with itself is skipped.
				if (newCache != cache) {
					// Merge the current cache into the loaded one
					if (cache != null) {
						newCache.merge(cache);
					}
				}

				// The merged map is registered under the current name before fileName's entry is
				// removed below, so it stays reachable the whole time.
				cache = newCache;

				// Register it under the current file name
				registerCache(currentFileName, cache);

				// Delete file
				final File file = getFileStreamPath(fileName);
				// getFileStreamPath looks in the app's private files directory. The delete runs
				// asynchronously, and its result reaches deleteListener through
				// AudioCacheDeleteCallback.
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new AudioCacheDeleteCallback(this, path)).execute(path);
				}

				// The name is flagged and removed from the registry even while the file delete is
				// still running.
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && caches != null)
					caches.remove(fileName);

				return true;
			}
		}

		return false;
	}

	/**
	 * A name that is already loading is ignored. While a save runs, only the most recently
	 * requested name is kept in pendingLoadFileName.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			// A load asked for while a save runs waits for the save to end
			if (savingFileName != null && savingFileName.length() > 0) {
				pendingLoadFileName = fileName;
				return;
			}

			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.solretia.songs.bryou.extra.FILENAME", fileName);
			// Set before starting the loader so any result can be matched against it.
			loadingFileName = fileName;
			startService(intent);

			// This clears the deferred request when the saver receiver starts it.
			if (fileName.equals(pendingLoadFileName))
				pendingLoadFileName = "";
		}
	}

	final void saveCache(String fileName) {
		startSaving(fileName, cache);
	}

	/**
	 * The cache is put in the static registry under the target name before AudioCacheSaver starts.
	 * A new save for the same name as the running one is ignored, while a different name replaces
	 * savingFileName, so the earlier save's result no longer matches and is ignored.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			intent.putExtra("com.solretia.songs.bryou.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no cache registered under the name, an empty one is created, registered and made
	 * current at once, and a load is started; the loaded data is taken over later on LOADED. With
	 * an existing cache, the current cache is merged into it only for user actions.
	 */
	final void selectCache(String fileName, boolean userAction) {
		// New cache
		AudioCacheMap newCache = getCache(fileName);

		if (newCache == null) {
			// New cache to be added to pool
			newCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			newCache.statusListener = cacheListener;
			registerCache(fileName, newCache);

			// Load cache
			loadCache(fileName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheListener;

			// Without a user action, the existing cache is switched to unchanged and the current
			// items are not carried over.
			if (userAction) {
				if (newCache != cache) {
					// Merge the current cache into the selected one
					if (cache != null)
						newCache.merge(cache);
				}
			}
		}

		// Select the cache
		cache = newCache;
		currentFileName = fileName;
	}

	// -------------------------------------------------- service --------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Registers each receiver only if it is not registered yet, and replaces a null or shared
	 * EMPTY_CACHE with a fresh cache so status listeners are never attached to the shared
	 * instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String name = getString(R.string.audio_manager_notification_channel);
			// Low importance, no lights, vibration or badge, and hidden on the lock screen, so
			// download progress stays quiet.
			final NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Initial cache
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}

		cache.statusListener = cacheListener;


		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.solretia.songs.bryou.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.solretia.songs.bryou.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.solretia.songs.bryou.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.solretia.songs.bryou.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.solretia.songs.bryou.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter("com.solretia.songs.bryou.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// No save is in progress yet when the receiver is first registered.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter("com.solretia.songs.bryou.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter updaterIntentFilter = new IntentFilter("com.solretia.songs.bryou.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.solretia.songs.bryou.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered before saveIfChanged, so the result of this last save is not
	 * observed here. The save must run before cache is set to null, because startSaving ignores a
	 * null cache.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached so the cache, which may still be in the static registry, no
		// longer calls back into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action; unknown actions do nothing. START_NOT_STICKY keeps the
	 * system from recreating the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();

		if (action.equals("com.solretia.songs.bryou.AudioCache.action.START")) {
			// Nothing to do

		} else if (action.equals("com.solretia.songs.bryou.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
			// With no FILENAME extra, currentFileName is used; if that is empty too, saveCache
			// receives the missing name and does nothing.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			}

			// ONLY_IF_CHANGED skips the save when hasUnsavedChanges is false.
			if (intent.getBooleanExtra("com.solretia.songs.bryou.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
				// skipped
			} else {
				saveCache(fileName);
			}
		} else if (action.equals("com.solretia.songs.bryou.AudioCache.action.LOAD_CACHE")) {
			// Falls back to currentFileName like SAVE_CACHE; loadCache ignores a name that is null
			// or empty.
			String fileNameOrKey = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
			if (fileNameOrKey == null || fileNameOrKey.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0)
					fileNameOrKey = currentFileName;
			}

			loadCache(fileNameOrKey);
		} else if (action.equals("com.solretia.songs.bryou.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.solretia.songs.bryou.AudioCache.action.DOWNLOAD")) {
			final String source = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.solretia.songs.bryou.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.solretia.songs.bryou.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.solretia.songs.bryou.extra.AUTOPLAY_INTENT");
			download(source, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.solretia.songs.bryou.AudioCache.action.DELETE")) {
			final String source = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
			deleteItem(source);
		}

		return START_NOT_STICKY;
	}

	// -------------------------------------------------- AudioCacheService --------------------------------------------------

	// Cache directory
	public final String getDefaultCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	public final String getItemFileName(String key) {
		return cache != null ? cache.getFileName(key) : "";
	}

	// Local path of the item
	public final String getItemPath(String key) {
		return cache != null ? cache.getPath(key) : "";
	}

	public final CacheItem getItem(String source) {
		// A missing cache yields CacheItem.empty() rather than null.
		return cache != null ? cache.getItem(source) : CacheItem.empty();
	}

	public final boolean hasItem(String source) {
		return cache != null ? cache.hasItem(source) : false;
	}

	public final boolean isItemCached(String source) {
		return cache != null ? cache.isCached(source) : false;
	}

	public final void setItemPinned(String source, boolean pin) {
		if (cache != null)
			cache.setPinned(source, pin);
	}

	public final void setItemStatus(String source, CacheItem.Status status) {
		if (cache != null)
			cache.setStatus(source, status);
	}

	public final void setItemSize(String source, int size) {
		if (cache != null)
			cache.setSize(source, size);
	}

	public final void setItemSizeAndStatus(String source, int size, CacheItem.Status status) {
		if (cache != null)
			cache.setSizeAndStatus(source, size, status);
	}

	/**
	 * Downloads without overwrite and without autoplay.
	 */
	public final boolean downloadItem(String source) {
		return download(source, false, false, null);
	}

	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * A key that is already pending returns true without being counted again. Every other call
	 * counts one active download first, so each path below must end either in finishDownload or in
	 * a pending download whose downloader result calls finishDownload.
	 */
	public final boolean download(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(source))
			return true;

		// Show the download notification
		startForegroundNotification(getNotificationBuilder()
			.setContentText("")
			.build()
			);

		if (cache != null && source != null && source.length() > 0) {
			// Without OVERWRITE, an item the cache reports as cached is skipped only if its file
			// really exists on disk; otherwise it is downloaded again.
			if (!overwrite && isItemCached(source)) {
				String localPath = getItemPath(source);
				if (new File(localPath).exists()) {
					// The file is already downloaded => skip
					setItemStatus(source, CacheItem.Status.READY);
					broadcastAlreadyInCache(source, localPath);
					finishDownload();
					return true;
				}
			}

			// With no connection, or an empty source or missing cache, the count is undone at the
			// end and false is returned.
			if (Connectivity.isAvailable()) {
				cache.setStatus(source, CacheItem.Status.QUEUED);

				// Ensure cache directory exists
				(new File(cache.getDirectory())).mkdirs();

				// Calculate default filename
				final String fileName = cache.getDefaultFileName(source);

				// Remember the file name of the item
				cache.setFileName(source, fileName);

				// The file name is stored first so getItemPath returns the destination for
				// TO_PATH. Responses of type text/html are listed as unacceptable to the
				// downloader.
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.solretia.songs.bryou.extra.FROM_URI", source);
				i.putExtra("com.solretia.songs.bryou.extra.TO_PATH", getItemPath(source));
				i.putExtra("com.solretia.songs.bryou.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.solretia.songs.bryou.extra.AUTOPLAY", autoplay);
				i.putExtra("com.solretia.songs.bryou.extra.AUDIO_CACHE_FILENAME", currentFileName);
				i.putExtra("com.solretia.songs.bryou.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					i.putExtra("com.solretia.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent);
				i.putExtra("com.solretia.songs.bryou.extra.OVERWRITE", overwrite);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				i.putStringArrayListExtra("com.solretia.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES", list);
				startService(i);
				// Added after the downloader starts; the DOWNLOADING broadcast adds the same key
				// again without effect.
				addPendingDownload(source);
				return true;
			}
		}

		finishDownload();
		return false;
	}

	/**
	 * Returns false if there is no cache, the source is empty, there is no connection, or the item
	 * is not cached. It returns true once the item passes these checks, even when the path is
	 * empty and nothing is done.
	 */
	public final boolean deleteItem(final String source) {
		if (cache == null || source == null || source.length() == 0)
			return false;

		if (!Connectivity.isAvailable())
			return false;

		if (!cache.isCached(source))
			return false;

		final String path = getItemPath(source);
		if (path != null && path.length() > 0) {
			// An existing file is deleted asynchronously; the item is unpinned and set to READY
			// only after the delete succeeds.
			if (new File(path).exists()) {
				// Delete file
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public final void onResult(boolean success) {
						if (success) {
							cache.setPinned(source, false);
							cache.setStatus(source, CacheItem.Status.READY);
							broadcastDeleted(source, path);
						} else {
							broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// With no file on disk, the item is reset at once and no DELETED broadcast is
				// sent.
				cache.setPinned(source, false);
				cache.setStatus(source, CacheItem.Status.READY);
				// No file to delete
			}
		}

		return true;
	}

}
