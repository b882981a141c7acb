/*
 * Records a finished download in a named cache, whether or not that cache is registered, and saves
 * it under a foreground notification. The chosen map gets the item's file name, pin and DOWNLOADED
 * status and is then written back. The result goes out as SAVED or ERROR along with every extra of
 * the request.
 */
package com.solretia.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is no longer current, and saves that file.
 * Started with startForegroundService, so it runs in the foreground until it is done.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns with no change and no broadcast.
		if (!"com.solretia.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		final String fileName = intent.getStringExtra("com.solretia.songs.bryou.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.solretia.songs.bryou.extra.KEY");
		final String path = intent.getStringExtra("com.solretia.songs.bryou.extra.PATH");

		String action = "com.solretia.songs.bryou.AudioCacheUpdater.broadcast.SAVED";
		try {
			// The registered map, else the one in the file, else a new one
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);
				try {
					// A missing file is not an error here: the item goes into an empty map, which
					// is saved as a new file.
					cache.load(this, fileName);
				} catch (FileNotFoundException ignore) {
				}
			}

			// Only the file name of PATH is kept; getPath rebuilds the full path from the Music
			// folder.
			cache.setFileName(key, new File(path).getName());
			// Pinned, so trims of this map never drop it.
			cache.setPinned(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.save(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.solretia.songs.bryou.AudioCacheUpdater.broadcast.ERROR";
		}

		// The extras it got go back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
		Intent localIntent = new Intent()
			.setAction(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent)
			;
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

		stopForeground(true);
	}

}
