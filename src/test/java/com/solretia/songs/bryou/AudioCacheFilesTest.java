/*
 * Checks how AudioCacheService hands cache files to its helper services: saving, loading,
 * selecting a cache, merging another file's items, and queueing a load behind a save. Each test
 * records the relayed broadcasts, runs the started helper by hand with startNext, and then waits
 * on the recorded lists. Cache files are written into the app's private files through
 * AudioCacheMap itself, so their format always matches save.
 */
package com.solretia.songs.bryou;

import static com.solretia.songs.bryou.AndroidSystem.await;
import static com.solretia.songs.bryou.AndroidSystem.context;
import static com.solretia.songs.bryou.AndroidSystem.record;
import static com.solretia.songs.bryou.AndroidSystem.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class AudioCacheFilesTest {

	private static final String KEY = "http://127.0.0.1/music/song.mp3";
	private static final String OTHER_KEY = "http://127.0.0.1/music/other.mp3";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Cleared before binding, so receivers from earlier tests don't collect this test's
		// broadcasts.
		AndroidSystem.reset();
		controller = Robolectric.buildService(AudioCacheService.class);
		service = AndroidSystem.bind(controller);
	}

	private static Intent action(String name) {
		return new Intent("com.solretia.songs.bryou.AudioCache.action." + name);
	}

	// A cache file as the saver writes it
	private static void writeCacheFile(String fileName, String key) throws Exception {
		// Holds one pinned DOWNLOADED item named song.mp3 under key.
		final AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName(key, "song.mp3");
		map.setPinned(key, true);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		map.save(context(), fileName);
	}

	@Test
	public void saveCacheWritesTheFile() throws Exception {
		final List<Intent> saved = record("com.solretia.songs.bryou.AudioCache.broadcast.SAVED");
		service.setItemPinned(KEY, true);

		controller.withIntent(action("SAVE_CACHE").putExtra("com.solretia.songs.bryou.extra.FILENAME", "saved.cache")).startCommand(0, 1);
		// The service only asks for AudioCacheSaver; the saver runs once it is taken here.
		startNext(AudioCacheSaver.class);

		await(() -> saved.size() == 1);
		assertEquals("saved.cache", saved.get(0).getStringExtra("com.solretia.songs.bryou.extra.FILENAME"));
		final AudioCacheMap read = new AudioCacheMap(10, null);
		read.load(context(), "saved.cache");
		// The item was pinned before saving, so the read-back map reports it as cached.
		assertTrue(read.isCached(KEY));
	}

	@Test
	public void selectingANewCacheLoadsItsFile() throws Exception {
		final List<Intent> loaded = record("com.solretia.songs.bryou.AudioCache.broadcast.LOADED");
		writeCacheFile("load.cache", KEY);
		service.setItemPinned(OTHER_KEY, true);

		service.selectCache("load.cache", false);
		startNext(AudioCacheLoader.class);

		await(() -> loaded.size() == 1);
		assertEquals("load.cache", loaded.get(0).getStringExtra("com.solretia.songs.bryou.extra.FILENAME"));
		// The loaded file's item is now in the service's current cache with its stored status.
		assertTrue(service.isItemCached(KEY));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(KEY).status);
	}

	@Test
	public void selectingAKnownCacheMergesTheCurrentItems() {
		final AudioCacheMap known = new AudioCacheMap(10, null);
		known.setPinned(KEY, true);
		AudioCacheService.registerCache("known.cache", known);
		service.setItemPinned(OTHER_KEY, true);

		// A registered name needs no loader. The assertions expect the items of both maps to be
		// seen by the service and held by known.
		service.selectCache("known.cache", true);

		// null shows that no helper service was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(service.isItemCached(KEY));
		assertTrue(service.isItemCached(OTHER_KEY));
		assertTrue(known.isCached(OTHER_KEY));
	}

	@Test
	public void loadingAMissingFileSendsError() {
		final List<Intent> errors = record("com.solretia.songs.bryou.AudioCache.broadcast.ERROR");

		controller.withIntent(action("LOAD_CACHE").putExtra("com.solretia.songs.bryou.extra.FILENAME", "missing.cache")).startCommand(0, 1);
		startNext(AudioCacheLoader.class);

		// The loader reports FILE_NOT_FOUND, which the service relays as ERROR.
		await(() -> errors.size() == 1);
	}

	@Test
	public void aLoadOfAnotherFileCanBeAskedForAgain() throws Exception {
		// Records the loader's own broadcast, not the service's relay.
		final List<Intent> loaded = record("com.solretia.songs.bryou.AudioCacheLoader.broadcast.LOADED");
		writeCacheFile("other.cache", KEY);
		final Intent load = action("LOAD_CACHE").putExtra("com.solretia.songs.bryou.extra.FILENAME", "other.cache");

		controller.withIntent(load).startCommand(0, 1);
		startNext(AudioCacheLoader.class);
		await(() -> loaded.size() == 1);

		controller.withIntent(load).startCommand(0, 2);
		// startNext fails unless a second loader start was asked for after the first load
		// finished.
		startNext(AudioCacheLoader.class);
	}

	@Test
	public void mergeAndDeleteTakesTheOtherFilesItems() throws Exception {
		final List<Intent> loaded = record("com.solretia.songs.bryou.AudioCache.broadcast.LOADED");
		final List<Intent> deleted = record("com.solretia.songs.bryou.AudioCache.broadcast.DELETED");
		writeCacheFile("other.cache", KEY);
		service.setItemPinned(OTHER_KEY, true);

		// Started directly, as if a load had asked for MERGE_AND_DELETE; the service acts on the
		// flag echoed in LOADED.
		Robolectric.buildService(AudioCacheLoader.class, new Intent(context(), AudioCacheLoader.class)
			.putExtra("com.solretia.songs.bryou.extra.FILENAME", "other.cache")
			.putExtra("com.solretia.songs.bryou.extra.MERGE_AND_DELETE", true)).create().startCommand(0, 1);

		await(() -> loaded.size() == 1 && deleted.size() == 1);
		assertEquals("other.cache", loaded.get(0).getStringExtra("com.solretia.songs.bryou.extra.FILENAME"));
		assertTrue(service.isItemCached(KEY));
		assertTrue(service.isItemCached(OTHER_KEY));
		// The merged file is deleted and is no longer registered.
		assertFalse(context().getFileStreamPath("other.cache").exists());
		assertNull(AudioCacheService.getCache("other.cache"));
	}

	@Test
	public void aLoadAskedForDuringASaveWaitsForIt() {
		final List<Intent> saved = record("com.solretia.songs.bryou.AudioCache.broadcast.SAVED");
		controller.withIntent(action("SAVE_CACHE").putExtra("com.solretia.songs.bryou.extra.FILENAME", "busy.cache")).startCommand(0, 1);
		controller.withIntent(action("LOAD_CACHE").putExtra("com.solretia.songs.bryou.extra.FILENAME", "busy.cache")).startCommand(0, 2);

		// While the save runs only the saver has been started, so the load is waiting.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
		startNext(AudioCacheSaver.class);

		await(() -> saved.size() == 1);
		// The queued load is started once SAVED has arrived.
		startNext(AudioCacheLoader.class);
	}

}
