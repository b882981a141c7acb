/*
 * Stores CacheItem records per key in an access-ordered LinkedHashMap, where every get or put
 * moves a key to the end, so iteration runs from least to most recently used. Setters create the
 * item when needed and then trim. Save and load carry the same order through an app-private JSON
 * file, so a round trip keeps recency. Status changes reach statusListener while the lock is held.
 */
package com.solretia.songs.bryou;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by source key, least recently used first. Beyond its size the least recently
 * used unpinned item is dropped and its file deleted. The saver, loader and service threads share
 * a map, hence the synchronized methods.
 */
public final class AudioCacheMap {

	/**
	 * Called from trim only when an evicted item had a file that existed; success is the result of
	 * File.delete.
	 */
	public interface DeleteListener {
		void onDelete(String fileName, String path, boolean success);
	}

	// Marks a cache that was never set up
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	private final int size;
	/**
	 * The third argument turns on access order, so getItem and isCached count as a use but hasItem
	 * does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	CacheService.Listener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	// The public Music folder
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	// The last segment of the source's path
	public String getDefaultFileName(String source) {
		final String segment = Uri.parse(source).getLastPathSegment();
		return segment != null ? segment : "";
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		// A missing key yields a new, unattached item, so changes to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	// Held and pinned
	public synchronized boolean isCached(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	// The folder plus the item's file name; empty while it has none
	public synchronized String getPath(String key) {
		return pathOf(getItem(key));
	}

	/**
	 * obtain may add an unpinned item and push the map past size, which is why every setter trims
	 * afterwards.
	 */
	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
		trim();
	}

	public synchronized void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
		trim();
	}

	public synchronized void setSize(String key, int size) {
		obtain(key).size = size;
		trim();
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		obtain(key).status = status;
		trim();
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		obtain(key).size = size;
		setStatus(key, status);
	}

	// The other map's items go into this one, replacing the same keys
	public void merge(AudioCacheMap other) {
		// Items are copied under other's lock and then put under this one. The two locks are never
		// held together, so merges between two maps in opposite directions can't block each other.
		final Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				final CacheItem item = e.getValue();
				copies.put(e.getKey(), new CacheItem(item.fileName, item.size, item.pinned, item.status));
			}
		}
		synchronized (this) {
			// Same keys are replaced, and each put counts as a use, so merged keys move to the
			// recent end in other's order.
			items.putAll(copies);
			trim();
		}
	}

	// -------------------------------------------------- file --------------------------------------------------

	public synchronized void save(Context context, String fileName) throws IOException {
		final JSONArray array = new JSONArray();
		try {
			// Least recently used first, which is the order load re-puts them in.
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				final CacheItem item = e.getValue();
				array.put(new JSONObject()
					.put("key", e.getKey())
					.put("fileName", item.fileName)
					.put("size", item.size)
					.put("pinned", item.pinned)
					.put("status", item.status.name())
					);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// A missing file throws FileNotFoundException
	public synchronized void load(Context context, String fileName) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
		}
		try {
			final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				// Adds to the current items rather than replacing them. An unknown status name
				// makes valueOf throw, which is reported as IOException.
				items.put(o.getString("key"), new CacheItem(o.getString("fileName"), o.getInt("size"),
					o.getBoolean("pinned"), CacheItem.Status.valueOf(o.getString("status"))));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		// Example: 12 unpinned entries read into an empty map of size 10 lose the first two read.
		trim();
	}

	// -------------------------------------------------- private --------------------------------------------------

	private String pathOf(CacheItem item) {
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void trim() {
		final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// Pinned items are skipped, so a map of pinned items can stay above size. Example: with
		// size 2 and unpinned A then B, adding C makes 3, A is removed, and the loop stops at 2.
		while (items.size() > size && it.hasNext()) {
			final Map.Entry<String, CacheItem> e = it.next();
			if (e.getValue().pinned)
				continue;

			// The path is taken before removal. A nameless item gives an empty path, so there is
			// no delete and no listener call.
			final String path = pathOf(e.getValue());
			it.remove();
			final File file = new File(path);
			if (path.length() > 0 && file.exists()) {
				final boolean success = file.delete();
				if (deleteListener != null)
					deleteListener.onDelete(e.getKey(), path, success);
			}
		}
	}

}
