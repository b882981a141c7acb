/*
 * Drives the playlist manager service through its start actions and checks the broadcast each one
 * sends: save, load, expand from resource arrays, and cancel. The current playlist is static
 * state, read and written through setCurrentPlaylist and getCurrentPlaylist. For that reason setUp
 * clears it, and each test sets it before a save or an expand. One recorder collects all five
 * outcome actions in arrival order, and run sends an intent with a new start id and returns the
 * first broadcast after those already collected.
 */
package com.solretia.songs.bryou;

import static com.solretia.songs.bryou.AndroidSystem.await;
import static com.solretia.songs.bryou.Audioplayer_1585251762_62966329c2_PlaylistManager.*;
import static com.solretia.songs.bryou.AndroidSystem.context;
import static com.solretia.songs.bryou.AndroidSystem.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Each recorded broadcast action is this prefix followed by a fixed suffix.
	 */
	private static final String PREFIX = getActionPrefix();

	private ServiceController<Audioplayer_1585251762_62966329c2_PlaylistManager> controller;
	private int startId;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		AndroidSystem.reset();
		// Clearing the static playlist keeps one test's playlist from carrying over into the next.
		setCurrentPlaylist(null);
		controller = Robolectric.buildService(Audioplayer_1585251762_62966329c2_PlaylistManager.class).create();
		// A single list records every outcome action, so run can wait for whichever one comes
		// next.
		broadcasts = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	// Starts the manager with the intent and waits for its next broadcast
	private Intent run(Intent intent) {
		// Taking the count first means only broadcasts sent after this start are awaited, and the
		// one at that index is taken as the reply.
		final int count = broadcasts.size();
		// Each start gets a new, increasing start id.
		controller.withIntent(intent).startCommand(0, ++startId);
		await(() -> broadcasts.size() > count);
		return broadcasts.get(count);
	}

	private static Intent intent(String action) {
		return new Intent(action, null, context(), Audioplayer_1585251762_62966329c2_PlaylistManager.class);
	}

	private static String statusOf(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA_STATUS);
	}

	private Intent save(String filename) {
		// The playlist has an id, a genre and one track, so a later load can show that each of
		// these fields comes back.
		final Playlist playlist = new Playlist("mix", "My mix");
		playlist.genre = "jazz";
		playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "audio"));
		setCurrentPlaylist(playlist);
		return run(intent(ACTION_SAVE)
			.putExtra(EXTRA_FILENAME, filename));
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() {
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", save("mix.json").getAction());
		// With the current playlist cleared first, the loaded values can only have come from the
		// file.
		setCurrentPlaylist(null);

		final Intent loaded = run(createLoadIntent(context(), "mix.json"));

		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		final Playlist playlist = getCurrentPlaylist();
		assertEquals("My mix", playlist.name);
		assertEquals("jazz", playlist.genre);
		assertEquals("A", playlist.tracks.get(0).title);
		// A successful load leaves the status at FRESH.
		assertEquals(PlaylistStatus.FRESH, getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void loadsThatGiveNoPlaylist() throws Exception {
		save("old.json");
		// Worked case: sleeping 20 ms makes the file older than the 10 ms maximum age, so the load
		// reports STALE.
		Thread.sleep(20);
		final Intent stale = run(intent(ACTION_LOAD)
			.putExtra(EXTRA_FILENAME, "old.json")
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", statusOf(stale));

		final Intent missing = run(createLoadIntent(context(), "missing.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", statusOf(missing));

		// Opening and closing the output leaves an empty file, which the test expects to be
		// reported as ERROR_LOADING.
		context().openFileOutput("broken.json", 0).close();
		final Intent broken = run(createLoadIntent(context(), "broken.json"));
		assertEquals("ERROR_LOADING", statusOf(broken));

		// An empty file name is answered with the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		final Intent unnamed = run(createLoadIntent(context(), ""));
		assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
	}

	@Test
	public void expandReadsTheAppsArraysAndSaves() {
		final Intent expand = intent(ACTION_EXPAND)
			.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(EXTRA_FILENAME, "expanded.json")
			.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		// setUp cleared the current playlist, so this expand fails with ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", statusOf(run(expand)));

		setCurrentPlaylist(new Playlist("app", "App"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", run(expand).getAction());
		// Because SAVE_AFTER_EXPANDING is set, a second broadcast follows EXPANDED. That makes
		// three in all: the earlier error, EXPANDED, then SAVED.
		await(() -> broadcasts.size() == 3);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(2).getAction());

		final Playlist playlist = getCurrentPlaylist();
		final String[] files = context().getResources().getStringArray(R.array.playlist_files);
		// There is one track per entry in the files array, in the same order, and AudioService's
		// static playlist must hold the same number of tracks.
		assertEquals(files.length, playlist.tracks.size());
		assertEquals(files[1], playlist.tracks.get(1).path);
		assertEquals(files.length, AudioService.playlist.tracks.size());
		assertTrue(context().getFileStreamPath("expanded.json").exists());
		final Application app = RuntimeEnvironment.getApplication();
		assertEquals(PlaylistStatus.SAVED, getStatus(app));
		assertFalse(isLoadingOrExpanding(app));
	}

	@Test
	public void cancelStopsALaterExpand() {
		setCurrentPlaylist(new Playlist("app", "App"));
		// CANCEL is started directly rather than through run, and its effect shows in the expand
		// that follows, which reports CANCELLED_EXPANDING.
		controller.withIntent(intent(ACTION_CANCEL)).startCommand(0, ++startId);

		final Intent cancelled = run(intent(ACTION_EXPAND));

		assertEquals("CANCELLED_EXPANDING", statusOf(cancelled));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(RuntimeEnvironment.getApplication()));
	}

}
