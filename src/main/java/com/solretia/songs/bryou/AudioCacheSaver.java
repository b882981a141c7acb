/*
 * Saves a registered map on a worker thread while holding a foreground notification, then
 * broadcasts SAVED or ERROR with the file name.
 */
package com.solretia.songs.bryou;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. Started with startForegroundService, so
 * it runs in the foreground until it is done.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioCacheUpdater's 3, so the two services can show their notifications at the
	 * same time.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// A notification on the channel that AudioCacheService creates
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOngoing(true)
			.build()
			;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start before the intent is queued, so the service is in the foreground
		// before onHandleIntent runs.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.solretia.songs.bryou.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(fileName);

		// Stays ERROR when no map is registered under the name or when the save throws.
		String action = "com.solretia.songs.bryou.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				cache.save(this, fileName);
				action = "com.solretia.songs.bryou.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent localIntent = new Intent()
			.setAction(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.solretia.songs.bryou.extra.FILENAME", fileName)
			;
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

		// Removes the notification once the result has been broadcast.
		stopForeground(true);
	}

}
