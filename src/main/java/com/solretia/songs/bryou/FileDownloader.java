/*
 * Downloads one URL per request on the IntentService's worker thread and streams the body to a
 * file. It broadcasts DOWNLOADING first, then PROGRESS after every chunk, then DOWNLOADED or
 * ERROR. A request can be refused by HTTP status or by content type before anything is written.
 */
package com.solretia.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Each broadcast carries the request's extras, which AudioCacheService
 * reads back.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String from = intent.getStringExtra("com.solretia.songs.bryou.extra.FROM_URI");
		final String to = intent.getStringExtra("com.solretia.songs.bryou.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.solretia.songs.bryou.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solretia.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES");

		// Sent before connecting, so listeners see the request even when the connection fails.
		broadcast("com.solretia.songs.bryou.FileDownloader.broadcast.DOWNLOADING", intent);

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			final int code = connection.getResponseCode();
			// Codes of 400 and above become an ERROR broadcast carrying the code and message.
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			// The content type without its parameters, such as "; charset=utf-8"
			final String type = connection.getContentType();
			// Example: "text/html; charset=utf-8" is compared as "text/html". A missing type or
			// list skips the check.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type);

			// -1 when the server gives no length, and passed on as such in TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long bytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					// A running total: reads of 8192 and 1808 bytes send 8192 and then 10000.
					bytes += n;
					broadcast(new Intent("com.solretia.songs.bryou.FileDownloader.broadcast.PROGRESS")
						.putExtra("com.solretia.songs.bryou.extra.PROGRESS_BYTES", bytes)
						.putExtra("com.solretia.songs.bryou.extra.TOTAL_BYTES", totalBytes)
						, intent);
				}
			}

			broadcast("com.solretia.songs.bryou.FileDownloader.broadcast.DOWNLOADED", intent);
		} catch (IOException e) {
			// e.toString() carries both the exception class and its message.
			broadcast(new Intent("com.solretia.songs.bryou.FileDownloader.broadcast.ERROR")
				.putExtra("com.solretia.songs.bryou.extra.ERROR_MESSAGE", e.toString())
				, intent);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(String action, Intent request) {
		broadcast(new Intent(action), request);
	}

	/**
	 * The request's extras are added after the broadcast's own, so a request extra with the same
	 * name replaces it.
	 */
	private void broadcast(Intent localIntent, Intent request) {
		localIntent
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(request)
			;
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}

}
