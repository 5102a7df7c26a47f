/*
 * Tests AudioCacheService together with AudioCacheSaver and AudioCacheLoader, driven through
 * AndroidHost and watched through local broadcasts. setUp starts an HttpServer that echoes the
 * request path and gets the service and its AudioCacheApi from the binder. It logs each broadcast
 * into got, then switches to cache file c, settles and clears got, so counts start at zero. Tests
 * send command intents, settle the host, and check the items in memory, the files on disk, the
 * saved cache files and the logged broadcasts.
 */
package com.cyrevik.ahmed_alhajiri;

import static com.cyrevik.ahmed_alhajiri.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name these tests build or match.
	 */
	private static final String P = "com.example.audioplayer.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>(); // "ACTION name-or-uri" of AudioCache broadcasts
	private HttpServer server;
	private String base;
	private AndroidHost host;
	private AudioCacheService svc;
	private AudioCacheApi api;
	private NetworkInfo net;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws IOException {
		// The path is the body; ".html" answers as a web page, "missing" as 404.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A request for /a.mp3 returns the six bytes /a.mp3; the declared length is path.length(),
		// which matches the byte count for ASCII paths.
		server.createContext("/", x -> {
			final String path = x.getRequestURI().getPath();
			x.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// A missing path gets 404 but the same body.
			x.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.length());
			x.getResponseBody().write(path.getBytes());
			x.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		host = new AndroidHost();
		svc = host.service(AudioCacheService.class);
		// onBind hands out a ServiceBinder, whose service is the AudioCacheApi used below.
		api = ((ServiceBinder<AudioCacheService>) svc.onBind(null)).getService();
		// Kept so online(true) can restore the network that online(false) removed.
		net = cm().getActiveNetworkInfo();
		final IntentFilter filter = new IntentFilter();
		for (String a : "DOWNLOADED DELETED SAVED LOADED ERROR ALREADY_IN_CACHE".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				final String name = i.getStringExtra(P + "extra.FILENAME");
				final String uri = i.getStringExtra(P + "extra.FROM_URI");
				// The name extra wins when present, e.g. SAVED c; otherwise the URI is used, e.g.
				// DOWNLOADED followed by the URL.
				got.add(i.getAction().replace(P + "AudioCache.broadcast.", "") + " " + (name != null ? name : uri));
			}
		}, filter);
		svc.switchCacheFile("c", false);
		host.settle();
		got.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ConnectivityManager cm() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void online(boolean on) {
		// A null active network is how the service is made to see itself offline.
		shadowOf(cm()).setActiveNetworkInfo(on ? net : null);
	}

	private Intent cmd(String action, String uri) {
		return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
				.putExtra(P + "extra.FROM_URI", uri);
	}

	private Intent save(String name, boolean onlyIfChanged) {
		return cmd("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", name)
				.putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged);
	}

	/**
	 * Runs one download to completion and returns its URI.
	 */
	private String fetch(String name) {
		host.start(cmd("DOWNLOAD", base + name));
		host.settle();
		return base + name;
	}

	/**
	 * Starts the loader directly, with the flag to merge the named file into the current map and
	 * delete it.
	 */
	private void mergeAndDelete(String name) {
		host.start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name)
				.putExtra(P + "extra.MERGE_AND_DELETE", true));
		host.settle();
	}

	// Writes cache file `name` holding `key` downloaded as `fileName`.
	private void saveMap(String name, String key, String fileName) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName(key, fileName);
		map.setDownloaded(key, true);
		map.setStatus(key, DOWNLOADED);
		// Saved through AudioCacheMap under the given name, the name that switchCacheFile and the
		// loader use.
		map.save(app, name);
	}

	private long count(String action) {
		// Matches the action together with its trailing space, so the count covers only that
		// action.
		return got.stream().filter(s -> s.startsWith(action + " ")).count();
	}

	@Test
	public void download() throws IOException {
		final String uri = base + "a.mp3";
		host.start(cmd("DOWNLOAD", uri));
		// The foreground notification is up as soon as the start is delivered, before any download
		// work runs.
		assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
		assertNotNull(shadowOf(svc).getLastForegroundNotification());
		host.settle();
		final File file = new File(api.getFilePath(uri));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "audio_cache"), file.getParentFile());
		// The stored body is the path the server echoed.
		assertEquals("/a.mp3", new String(Files.readAllBytes(file.toPath())));
		assertTrue(api.hasItem(uri) && api.isDownloaded(uri));
		assertEquals(DOWNLOADED, api.getItem(uri).status);
		assertTrue(got.contains("DOWNLOADED " + uri) && got.contains("SAVED c"));
		// Cleared once the download and the save are done.
		assertNull(shadowOf(svc).getLastForegroundNotification());
		assertTrue(AudioCacheMap.load(app, "c").isDownloaded(uri));
		// A second request for a cached URI returns true and broadcasts ALREADY_IN_CACHE without
		// downloading again.
		assertTrue(api.downloadFile(uri));
		host.settle();
		assertTrue(got.contains("ALREADY_IN_CACHE " + uri));
		assertEquals(1, count("DOWNLOADED"));
	}

	@Test
	public void webPagesFailedRequestsAndOfflineGetNoFile() {
		// A text/html reply and a 404 both end as ERROR, with no file kept.
		for (String uri : new String[] {fetch("page.html"), fetch("missing.mp3")}) {
			assertEquals(ERROR, api.getItem(uri).status);
			assertFalse(api.isDownloaded(uri) || new File(api.getFilePath(uri)).exists());
		}
		assertEquals(2, count("ERROR"));
		online(false);
		// Offline, the request is refused before any item is made for the URI.
		assertFalse(api.downloadFile(base + "b.mp3"));
		assertFalse(api.hasItem(base + "b.mp3"));
	}

	@Test
	public void delete() {
		final String uri = fetch("a.mp3");
		final File file = new File(api.getFilePath(uri));
		host.start(cmd("DELETE", uri));
		host.settle();
		assertFalse(file.exists() || api.isDownloaded(uri));
		// Deleting the copy puts the item back to READY; a second delete returns false.
		assertEquals(READY, api.getItem(uri).status);
		assertTrue(got.contains("DELETED " + uri));
		assertFalse(api.deleteCachedFile(uri));
		final String other = fetch("b.mp3");
		assertTrue(api.deleteCachedFile(other));
		// The service is destroyed while the second delete is still queued; settling then finishes
		// it, and c's map in memory no longer counts the file as downloaded.
		svc.onDestroy(); // before the delete reports
		host.settle();
		assertFalse(AudioCacheService.getCacheMap("c").isDownloaded(other));
	}

	@Test
	public void saveOnlyIfChangedSavesChangesOnce() throws IOException {
		svc.setItemStatus("k", QUEUED);
		// The first only-if-changed save writes the new QUEUED item; the second finds nothing
		// changed and sends no SAVED.
		host.start(save("", true));
		host.settle();
		assertEquals(QUEUED, AudioCacheMap.load(app, "c").getItem("k").status);
		host.start(save("", true));
		host.settle();
		assertEquals(1, count("SAVED"));
		// A forced save writes and reports even without changes.
		host.start(save("", false));
		host.settle();
		assertEquals(2, count("SAVED"));
		// A change made after the saver has written is still unsaved when it answers.
		host.start(save("", false));
		// The saver intent is taken off the started list and run by hand, so its reply is still
		// pending when the clock moves on 1 ms and k changes.
		host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		svc.setItemStatus("k", DOWNLOADING);
		host.settle();
		host.start(save("", true));
		host.settle();
		// That later change still counted as unsaved, so the only-if-changed save wrote
		// DOWNLOADING.
		assertEquals(DOWNLOADING, AudioCacheMap.load(app, "c").getItem("k").status);
	}

	@Test
	public void loadRestoresSavedItemsAndReloads() throws IOException {
		final String uri = base + "a.mp3";
		host.start(cmd("DOWNLOAD", uri)); // both end before the one save
		final String page = fetch("page.html");
		final String path = api.getFilePath(uri);
		// Unregisters c's map in memory, so the switch back to c below loads it from disk, as the
		// LOADED c broadcast shows.
		AudioCacheService.registerCacheMap("c", null);
		svc.switchCacheFile("none", false);
		host.settle();
		assertFalse(api.hasItem(uri));
		assertEquals(2, count("ERROR")); // the page's, then the missing file's
		svc.switchCacheFile("c", false);
		host.settle();
		assertTrue(got.contains("LOADED c") && api.isDownloaded(uri));
		assertEquals(path, api.getFilePath(uri));
		assertEquals(DOWNLOADED, api.getItem(uri).status);
		assertEquals(ERROR, api.getItem(page).status);
		assertFalse(api.isDownloaded(page));
		// k is written straight to c's file; a LOAD_CACHE without a URI then reloads the current
		// file and finds it.
		saveMap("c", "k", "k.mp3");
		host.start(cmd("LOAD_CACHE", null));
		host.settle();
		assertTrue(api.isDownloaded("k"));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherCacheFile() throws IOException {
		saveMap("old", "k", "k.mp3");
		// The old file is deleted and afterwards counts as not found; its LOADED broadcast names
		// the old file.
		mergeAndDelete("old");
		assertTrue(api.isDownloaded("k"));
		assertFalse(app.getFileStreamPath("old").exists());
		assertTrue(AudioCacheService.isNotFound(app, "old"));
		assertTrue(got.contains("LOADED old"));
		host.start(save("", true)); // the merged items must reach the current file
		host.settle();
		assertTrue(AudioCacheMap.load(app, "c").isDownloaded("k"));
	}

	@Test
	public void mergeConflictDeletesTheDuplicateFile() throws IOException {
		final String uri = fetch("a.mp3");
		final File mine = new File(api.getFilePath(uri));
		// A second file in the cache directory, which the old map lists for the same URI.
		final File theirs = new File(mine.getParent(), "other.mp3");
		assertTrue(theirs.createNewFile());
		saveMap("old", uri, theirs.getName());
		mergeAndDelete("old");
		assertEquals(theirs.getPath(), api.getFilePath(uri));
		// The merged entry's file wins; the copy already held is deleted and DELETED is broadcast.
		assertTrue(theirs.exists() && !mine.exists());
		assertTrue(got.contains("DELETED " + uri));
	}

	@Test
	public void downloadFinishingAfterASwitchUpdatesItsOwnCacheFile() throws IOException {
		svc.switchCacheFile("a", false);
		host.settle();
		final String uri = base + "a.mp3";
		final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// The download starts while a is current, and b becomes current before it finishes.
		host.start(cmd("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		svc.switchCacheFile("b", false);
		host.settle();
		// The finished download lands in a's saved file, not among b's items, and still sends its
		// broadcast and the autoplay intent.
		assertTrue(AudioCacheMap.load(app, "a").isDownloaded(uri));
		assertFalse(api.hasItem(uri));
		assertTrue(got.contains("DOWNLOADED " + uri));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void staleSaverAndLoaderRepliesAreIgnored() throws IOException {
		saveMap("a", "k", "k.mp3");
		// Switching twice without settling makes the loader's reply for a arrive after b is
		// current, so k never appears.
		svc.switchCacheFile("a", false);
		svc.switchCacheFile("b", false);
		// Of the two saves, only the later one's reply, t, is broadcast.
		host.start(save("s", false));
		host.start(save("t", false));
		host.settle();
		assertFalse(api.hasItem("k") || got.contains("LOADED a"));
		assertEquals(1, count("SAVED"));
		assertTrue(got.contains("SAVED t"));
	}

	@Test
	public void downloadsThatNeverStartDoNotHoldTheNotification() {
		final String uri = fetch("a.mp3");
		// Neither a cached URI, a start without a URI, nor an offline request starts a download,
		// and after a real fetch the foreground still ends.
		assertTrue(api.downloadFile(uri)); // already cached
		host.start(cmd("DOWNLOAD", null));
		online(false);
		assertFalse(api.downloadFile(base + "b.mp3"));
		online(true);
		fetch("b.mp3");
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertNull(shadowOf(svc).getLastForegroundNotification());
	}
}
