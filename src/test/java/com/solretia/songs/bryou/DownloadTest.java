/*
 * Runs cache downloads end to end against a local HTTP server started for each test. The server
 * answers paths ending in .mp3 with audio/mpeg bytes and every other path with an HTML page.
 * Started services do not run on their own: each test takes the next queued service start with
 * startNext, naming the class it expects, so these calls must follow the order in which the
 * service hands off work. Results are checked through recorded broadcasts, the bytes of the cached
 * file, and the item status.
 */
package com.solretia.songs.bryou;

import static com.solretia.songs.bryou.AndroidSystem.await;
import static com.solretia.songs.bryou.AndroidSystem.context;
import static com.solretia.songs.bryou.AndroidSystem.record;
import static com.solretia.songs.bryou.AndroidSystem.startNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * This is the exact payload that is compared byte for byte with the cached file.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		AndroidSystem.reset();
		// Port 0 lets the system choose a free port, and url builds keys from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The content type depends only on the path suffix, so any path without .mp3 gets
			// text/html, which drives the error case.
			final boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
			exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
			final byte[] body = audio ? AUDIO : "<html></html>".getBytes();
			// Because the exact length is sent, the client receives a fixed-length body rather
			// than a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		controller = Robolectric.buildService(AudioCacheService.class);
		service = AndroidSystem.bind(controller);
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once, so its port is not held between tests.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadFetchesTheItemAndPlaysIt() throws Exception {
		final List<Intent> downloaded = record("com.solretia.songs.bryou.AudioCache.broadcast.DOWNLOADED");
		final List<Intent> already = record("com.solretia.songs.bryou.AudioCache.broadcast.ALREADY_IN_CACHE");
		final String key = url("/music/song.mp3");
		// The action of this immutable broadcast is later expected among the app's sent
		// broadcasts, which shows that autoplay fired.
		final PendingIntent autoplay = PendingIntent.getBroadcast(context(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		controller.withIntent(new Intent("com.solretia.songs.bryou.AudioCache.action.DOWNLOAD")
			.putExtra("com.solretia.songs.bryou.extra.FROM_URI", key)
			.putExtra("com.solretia.songs.bryou.extra.AUTOPLAY", true)
			.putExtra("com.solretia.songs.bryou.extra.AUTOPLAY_INTENT", autoplay)
			.putExtra("com.solretia.songs.bryou.extra.OVERWRITE", true)).startCommand(0, 1);
		// The service does not fetch the file itself; it queues a start of another service, and
		// OVERWRITE must be passed on to that start before startNext runs FileDownloader.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getBooleanExtra("com.solretia.songs.bryou.extra.OVERWRITE", false));
		startNext(FileDownloader.class);

		await(() -> downloaded.size() == 1);
		assertEquals(key, downloaded.get(0).getStringExtra("com.solretia.songs.bryou.extra.FROM_URI"));
		assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(service.getItemPath(key))));
		assertTrue(service.isItemCached(key));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
		assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// Already in the cache: no second fetch, and the service leaves the foreground
		assertTrue(service.downloadItem(key));
		await(() -> already.size() == 1);
		// The repeat request returns true and moves the status to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(key).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadErrors() {
		final List<Intent> errors = record("com.solretia.songs.bryou.AudioCache.broadcast.ERROR");
		final String key = url("/page");

		// downloadItem returns true once the request is accepted, even though the fetch later
		// fails on the HTML content type.
		assertTrue(service.downloadItem(key));
		startNext(FileDownloader.class);

		await(() -> errors.size() == 1);
		assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
		assertEquals(key, errors.get(0).getStringExtra("com.solretia.songs.bryou.extra.FILE"));
		assertTrue(errors.get(0).getStringExtra("com.solretia.songs.bryou.extra.ERROR_MESSAGE").contains("text/html"));

		// An empty key is refused with false, and the service must have left the foreground by
		// then.
		assertFalse(service.downloadItem(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadForAnotherCacheIsSavedIntoItsFile() throws Exception {
		final List<Intent> downloaded = record("com.solretia.songs.bryou.AudioCache.broadcast.DOWNLOADED");
		final String key = url("/music/song.mp3");
		// The download is requested while first.cache is selected, and the selection moves to
		// second.cache before any queued work runs.
		service.selectCache("first.cache", false);
		service.downloadItem(key);
		service.selectCache("second.cache", false);

		// The queued services run in the order they were started: a load, the download, another
		// load, then the updater. The updater's start appears only after the second load, so the
		// next started service is polled until it is there.
		startNext(AudioCacheLoader.class);
		startNext(FileDownloader.class);
		startNext(AudioCacheLoader.class);
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		startNext(AudioCacheUpdater.class);

		await(() -> downloaded.size() == 1);
		// The item is written to first.cache's file and not to the selected second cache, so a new
		// map that loads first.cache sees it cached as DOWNLOADED.
		assertFalse(service.hasItem(key));
		final AudioCacheMap first = new AudioCacheMap(10, null);
		first.load(context(), "first.cache");
		assertTrue(first.isCached(key));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
	}

}
