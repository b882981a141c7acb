/*
 * Holds a playlist's fields and tracks and moves them through two helpers. PlaylistStore turns a
 * playlist into JSON and back through an app-private file, and PlaylistExpander builds one from
 * parallel arrays. Both helpers keep a volatile state that another thread may set to CANCELLED,
 * and their loops check it between steps. A save writes savedAtMillis into the JSON and a load
 * requires it, so only files written by save load cleanly.
 */
package com.solretia.songs.bryou;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

	static final class Track {
		final String path, title, description, type;

		Track(String path, String title, String description, String type) {
			this.path = path;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	String id, name, description, author, coverPath, genre;
	final List<Track> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// Made from a loaded store
	Playlist(PlaylistStore store, Context context) {
		// Reads the JSON that load filled in. Fields absent from it become null, and absent track
		// fields become empty strings.
		final JSONObject json = store.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		description = json.optString("description", null);
		author = json.optString("author", null);
		coverPath = json.optString("coverPath", null);
		genre = json.optString("genre", null);
		final JSONArray array = json.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject t = array.optJSONObject(i);
			tracks.add(new Track(t.optString("path"), t.optString("title"), t.optString("description"), t.optString("type")));
		}
	}

	/**
	 * A playlist file in the app's files folder, as JSON. The manager may set state to CANCELLED
	 * from another thread; a running load then stops.
	 */
	static final class PlaylistStore {

		enum StoreState {
			IDLE,
			LOADING,
			SAVING,
			CANCELLED,
			FAILED
		}

		volatile StoreState state = StoreState.IDLE;
		long savedAtMillis;
		private JSONObject json;

		// To load
		PlaylistStore() {
		}

		// To save
		PlaylistStore(Playlist playlist) {
			// Null fields are left out, since org.json removes a key put with null; reading back
			// gives null again through optString's fallback.
			try {
				final JSONArray array = new JSONArray();
				for (Track t : playlist.tracks) {
					array.put(new JSONObject()
						.put("path", t.path)
						.put("title", t.title)
						.put("description", t.description)
						.put("type", t.type)
						);
				}
				json = new JSONObject()
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("description", playlist.description)
					.put("author", playlist.author)
					.put("coverPath", playlist.coverPath)
					.put("genre", playlist.genre)
					.put("tracks", array)
					;
			} catch (JSONException e) {
				// Wrapped as unchecked, so the constructor throws no checked exception.
				throw new IllegalStateException(e);
			}
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		// A missing file throws FileNotFoundException; unreadable content ends in FAILED
		void load(Context context, String filename) throws IOException {
			state = StoreState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked after each read. A cancelled load returns quietly, leaving json as
					// it was and state CANCELLED.
					if (isCancelled())
						return;
					bytes.write(buffer, 0, n);
				}
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// Required: a file without savedAtMillis ends in FAILED and an IOException.
				savedAtMillis = json.getLong("savedAtMillis");
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException(e);
			}
			// A cancel that arrives after the read still leaves CANCELLED instead of IDLE, though
			// json has already been replaced.
			if (!isCancelled())
				state = StoreState.IDLE;
		}

		void save(Context context, String filename) throws IOException {
			state = StoreState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// Stamped into the JSON before it is written, which is what load later requires.
				savedAtMillis = System.currentTimeMillis();
				json.put("savedAtMillis", savedAtMillis);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException(e);
			}
			state = StoreState.IDLE;
		}
	}

	// Builds a playlist from the app's track arrays; cancel() stops a running expand
	static final class PlaylistExpander {

		enum ExpanderState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		String description, author, coverPath, genre;
		private final String id, name;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		// One track per path
		PlaylistExpander expand(String[] paths, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			// titles, descriptions and trackTypes must be at least as long as paths.
			for (int i = 0; i < paths.length; i++) {
				// A cancel mid-run keeps the tracks added so far and returns this, so build gives
				// a partial list.
				if (isCancelled())
					return this;
				tracks.add(new Track(paths[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled())
				state = ExpanderState.DONE;
			return this;
		}

		/**
		 * Works in any state and copies the track list, so later expand calls don't change a built
		 * playlist.
		 */
		Playlist build() {
			final Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.author = author;
			playlist.coverPath = coverPath;
			playlist.genre = genre;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

}
