/*
 * Loads one cache file on the IntentService's worker thread, registers the result with
 * AudioCacheService, and reports the outcome as a local broadcast of LOADED, FILE_NOT_FOUND or
 * ERROR. A map is registered only when the action is LOADED.
 */
package com.solretia.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. MERGE_AND_DELETE
 * is handed back as it came, for AudioCacheService to merge the map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");

		String action;
		try {
			// A fresh map with no delete listener. It is registered only after load returns, so a
			// failed read leaves nothing registered.
			final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);
			cache.load(this, fileName);
			AudioCacheService.registerCache(fileName, cache);
			action = "com.solretia.songs.bryou.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.solretia.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.solretia.songs.bryou.AudioCacheLoader.broadcast.ERROR";
		}

		Intent localIntent = new Intent()
			.setAction(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FILENAME", fileName)
			.putExtra("com.solretia.songs.bryou.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.solretia.songs.bryou.extra.MERGE_AND_DELETE", false))
			;
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

}
