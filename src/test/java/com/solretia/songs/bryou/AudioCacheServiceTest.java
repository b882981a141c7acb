/*
 * Tests the audio cache service and its map under Robolectric, both through direct calls on a
 * bound service and through start intents whose actions and extras the service reads. Each test
 * begins from a reset Android state and a newly built, bound service. Results are observed by
 * recording broadcasts by action and waiting for them, because they can arrive after the call
 * returns. The last three tests drive the cache map directly to check eviction at capacity,
 * merging from another map, and saving to and loading from an app file.
 */
package com.solretia.songs.bryou;

import static com.solretia.songs.bryou.AndroidSystem.await;
import static com.solretia.songs.bryou.AndroidSystem.context;
import static com.solretia.songs.bryou.AndroidSystem.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Items are keyed by this URL string, and the tests here create them through setters rather
	 * than by fetching it.
	 */
	private static final String KEY = "http://127.0.0.1/music/song.mp3";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// The shared Android test state is reset before any service is built, so every test starts
		// from the same state.
		AndroidSystem.reset();
		controller = Robolectric.buildService(AudioCacheService.class);
		// The bound instance takes direct method calls, while the controller delivers start
		// commands to the same service.
		service = AndroidSystem.bind(controller);
	}

	@Test
	public void startCreatesTheNotificationChannel() {
		controller.withIntent(new Intent("com.solretia.songs.bryou.AudioCache.action.START")).startCommand(0, 1);

		final NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName());
	}

	@Test
	public void boundClientChangesAndReadsItems() {
		final List<Intent> changes = record("com.solretia.songs.bryou.AudioCache.broadcast.STATUS_CHANGE");

		// A queued item exists but does not count as cached, and its path is the empty string
		// because no file name has been set.
		service.setItemSizeAndStatus(KEY, 100, CacheItem.Status.QUEUED);
		assertTrue(service.hasItem(KEY));
		assertFalse(service.isItemCached(KEY));
		assertEquals("", service.getItemPath(KEY));

		// Pinning alone makes isItemCached true even though the status stays QUEUED, and the size
		// of 100 set above is kept.
		service.setItemPinned(KEY, true);
		assertTrue(service.isItemCached(KEY));
		assertEquals(100, service.getItem(KEY).size);
		assertFalse(service.hasItem("http://127.0.0.1/other.mp3"));

		// The wait ends at the first STATUS_CHANGE broadcast, which must carry QUEUED as the
		// status and the key as the file extra.
		await(() -> changes.size() == 1);
		assertEquals("QUEUED", changes.get(0).getStringExtra("com.solretia.songs.bryou.extra.STATUS"));
		assertEquals(KEY, changes.get(0).getStringExtra("com.solretia.songs.bryou.extra.FILE"));
	}

	@Test
	public void deleteRemovesTheFileOfACachedItem() throws Exception {
		final List<Intent> deleted = record("com.solretia.songs.bryou.AudioCache.broadcast.DELETED");
		// Deleting a key that was never added returns false.
		assertFalse(service.deleteItem(KEY));

		// The service's map field is reached directly to give the item a file name, so getItemPath
		// returns a usable path.
		service.cache.setFileName(KEY, "song.mp3");
		service.setItemPinned(KEY, true);
		service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
		final File file = new File(service.getItemPath(KEY));
		// The parent directory may not exist yet, so it is created before the empty file.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		// DELETE takes the key in FROM_URI, and DELETED then reports the removed file's path in
		// TO_PATH. The item stays in the map with status READY and no longer counts as cached.
		controller.withIntent(new Intent("com.solretia.songs.bryou.AudioCache.action.DELETE")
			.putExtra("com.solretia.songs.bryou.extra.FROM_URI", KEY)).startCommand(0, 1);

		await(() -> deleted.size() == 1);
		assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.solretia.songs.bryou.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isItemCached(KEY));
		assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
	}

	@Test
	public void evictionDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
		final List<String> reported = new ArrayList<>();
		// Capacity 2, with a callback that records each reported key and success flag.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reported.add(key + " " + success));
		map.setPinned("pinned", true);
		// Worked case: pinned and old fill the capacity of 2, so adding new makes three and one
		// item must go. pinned is skipped because it is pinned, which leaves old as the least
		// recently used unpinned item. Its file is deleted and the callback reports "old true".
		map.setFileName("old", "old.mp3");
		final File file = new File(map.getPath("old"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		map.setStatus("new", CacheItem.Status.QUEUED);

		assertTrue(map.hasItem("pinned"));
		assertFalse(map.hasItem("old"));
		assertTrue(map.hasItem("new"));
		assertFalse(file.exists());
		assertEquals(List.of("old true"), reported);
	}

	@Test
	public void mergeReplacesTheSameKeysWithCopies() {
		// Capacity 10 leaves room for all four keys, and null is passed as the callback.
		final AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
		map.setSize("both", 1);
		map.setSize("mine", 2);
		other.setSize("both", 3);
		other.setSize("theirs", 4);

		// Changing other afterwards must not reach map's entry, so merge has to copy items rather
		// than share them. Keys found only in map are kept.
		map.merge(other);
		other.setSize("both", 5);

		assertEquals(3, map.getItem("both").size);
		assertEquals(2, map.getItem("mine").size);
		assertEquals(4, map.getItem("theirs").size);
	}

	@Test
	public void fileRoundTripKeepsEachItem() throws Exception {
		final AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName(KEY, "song.mp3");
		map.setSizeAndStatus(KEY, 42, CacheItem.Status.DOWNLOADED);
		map.setPinned(KEY, true);
		// save and load use the context's app files under the given name, and a separate map reads
		// the file back so nothing in memory is shared.
		map.save(context(), "round.cache");

		final AudioCacheMap read = new AudioCacheMap(10, null);
		read.load(context(), "round.cache");

		final CacheItem item = read.getItem(KEY);
		assertEquals("song.mp3", item.fileName);
		assertEquals(42, item.size);
		assertTrue(item.pinned);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
	}

}
