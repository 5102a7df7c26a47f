/*
 * End-to-end tests of the Audio24672 activity under Robolectric, with AndroidHost standing in for
 * the system. A test either launches the app as it is or first writes its own playlist file with
 * startWith. It then taps tracks and presses dialog buttons, and checks the dialog text, the list,
 * the started activity's intent or the cache service. Local tracks are files in the app's files
 * directory. Remote ones come from a JDK HttpServer that serve starts on first use on a free
 * localhost port and stopServer ends after each test.
 */
package com.cyrevik.ahmed_alhajiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistExpander;
import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistFile;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio24672Test {

	/**
	 * A field, so each test's host clears the app's statics before the activity is built.
	 */
	private final AndroidHost host = new AndroidHost();
	private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
	private HttpServer server;
	private org.robolectric.android.controller.ActivityController<Audio24672> controller;
	private Audio24672 activity;
	private ListView list;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private String serve(String path, String type, String body) throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; the URL below reads the real one.
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.start();
		}
		// Every request to the path gets status 200, the given type and the body as UTF-8, whose
		// byte count is the declared length.
		server.createContext(path, exchange -> {
			final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private String write(String name, String text) throws Exception {
		final File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file.getPath();
	}

	// Saves a playlist of these tracks as the app's playlist file, then starts the app on it.
	private void startWith(String... paths) throws Exception {
		// expand takes four parallel arrays; paths fill the first two and empty strings the other
		// two.
		final String[] none = new String[paths.length];
		java.util.Arrays.fill(none, "");
		final PlaylistExpander expander = new PlaylistExpander("test", "http://localhost/");
		expander.name = "Test";
		expander.description = "";
		final Playlist playlist = expander.expand(paths, paths, none, none).build();
		// Written before launch under the name the activity reads, so the app starts on these
		// tracks.
		try (DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput(Audio24672.PLAYLIST_FILE, 0))) {
			new PlaylistFile(playlist).write(out);
		}
		start();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio24672.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.track_list);
		// Returns once the list holds at least one item, after the host has run the loading work.
		host.await(() -> list.getAdapter().getCount() > 0);
	}

	private AlertDialog tap(int position) {
		// Robolectric prepares a dialog only when it creates it; Android prepares it at each show.
		activity.removeDialog(2);
		shadowOf(list).performItemClick(position);
		// Waits until the activity marks its info dialog ready; the latest AlertDialog is then
		// that dialog.
		host.await(() -> activity.infoReady);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Settles so that services started by the button run before the test checks.
		host.settle();
	}

	private String item(int position) {
		return ((AudioItem) list.getAdapter().getItem(position)).path;
	}

	@Test
	public void firstStartExpandsTheArraysAndSavesThemAndTheNextStartLoadsThem() {
		start();
		// With no saved playlist file, the app lists four tracks and writes the file.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("http://localhost:8080/audio/morning.mp3", item(0));
		assertTrue(new File(dir, Audio24672.PLAYLIST_FILE).exists());
		final android.view.View header = activity.findViewById(R.id.header);
		// The header is laid out at a 2:1 ratio.
		assertEquals(header.getWidth(), header.getHeight() * 2);

		// The file stays in the files directory, so the second launch loads it and records FRESH.
		controller.destroy();
		start();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(PlaylistStatus.FRESH, Audio24672_PlaylistManager.readStatus(activity));
	}

	@Test
	public void trackInfoShowsTheTagsOfALocalFileAndEmptyTagsForAStream() throws Exception {
		// The file's bytes do not matter; the tags come from the shadow retriever, keyed by this
		// path.
		final String local = write("song.mp3", "x");
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		startWith(local, "http://localhost/stream.mp3");

		AlertDialog dialog = tap(0);
		assertEquals(local, shadowOf(dialog).getTitle());
		// The tags left unset, album and comment, show as empty.
		assertEquals("Artist: Artist\nAlbum: \nGenre: Jazz\nComment: \nPath: " + local,
				shadowOf(dialog).getMessage().toString());
		dialog = tap(1);
		assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nPath: http://localhost/stream.mp3",
				shadowOf(dialog).getMessage().toString());
		// A stream is not cached yet, so it can be downloaded.
		assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
	}

	@Test
	public void aTrackWhoseInfoCantBeReadShowsTheToast() throws Exception {
		final String unreadable = write("bad.mp3", "x");
		ShadowMediaMetadataRetriever.addException(
				org.robolectric.shadows.util.DataSource.toDataSource(unreadable), new IllegalArgumentException());
		// A file whose tags throw, a missing track and a missing playlist all end in the same
		// toast.
		startWith(unreadable, new File(dir, "missing.mp3").getPath(), new File(dir, "missing.m3u").getPath());
		for (int position = 0; position < 3; position++) {
			// Reset so each pass waits for its own toast, not the previous one.
			ShadowToast.reset();
			shadowOf(list).performItemClick(position);
			host.await(() -> ShadowToast.getLatestToast() != null);
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aPlaylistTrackAddsItsEntriesAfterIt() throws Exception {
		// The blank line and the # note line are skipped; #EXTINF titles only one.mp3.
		final String m3u = write("list.m3u", "#EXTM3U\n#EXTINF:10,First\none.mp3\n\n# note\nhttp://h/two.ogg\n");
		// File2 comes before File1 in the text, but entries follow their numbers; b.mp3 has no
		// title.
		final String pls = serve("/radio/list.pls", "audio/x-scpls",
				"[playlist]\nFile2=b.mp3\nTitle1=Station\nFile1=http://h/a.mp3\nNumberOfEntries=2\n");
		startWith(m3u, pls);

		shadowOf(list).performItemClick(1);
		// Two entries are inserted right after the tapped position 1, growing the list from 2 to
		// 4.
		host.await(() -> list.getAdapter().getCount() == 4);
		assertEquals("Station", list.getAdapter().getItem(2).toString());
		assertEquals("http://h/a.mp3", item(2));
		// The relative b.mp3 resolves against the playlist URL's directory and is titled by its
		// last path segment.
		assertEquals(pls.replace("list.pls", "b.mp3"), item(3));
		assertEquals("b.mp3", list.getAdapter().getItem(3).toString());

		shadowOf(list).performItemClick(0);
		// Tapping position 0 inserts two more entries at 1 and 2, pushing the .pls item to 3.
		host.await(() -> list.getAdapter().getCount() == 6);
		assertEquals("First", list.getAdapter().getItem(1).toString());
		// one.mp3 resolves next to list.m3u in the files directory.
		assertEquals(new File(dir, "one.mp3").getPath(), item(1));
		assertEquals("http://h/two.ogg", item(2));
		assertEquals(pls, item(3));
	}

	@Test
	public void playHandsTheTrackToTheAudioPlayer() throws Exception {
		final String local = write("song.mp3", "x");
		startWith(local, "http://localhost/stream.mp3");

		click(tap(1), DialogInterface.BUTTON_POSITIVE);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		assertEquals("http://localhost/stream.mp3", play.getDataString());

		// A local file goes out as a content URI with read permission granted, not as a file path.
		click(tap(0), DialogInterface.BUTTON_POSITIVE);
		play = shadowOf(activity).getNextStartedActivity();
		assertEquals("content", play.getData().getScheme());
		assertTrue(play.getData().getPath().endsWith("/song.mp3"));
		assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void downloadCachesARemoteTrackAndDeleteRemovesTheCopy() throws Exception {
		final String url = serve("/a.mp3", "audio/mpeg", "audio bytes");
		startWith(url);
		// The same instance the activity binds to, since the host registered its binder.
		final AudioCacheService cache = host.service(AudioCacheService.class);

		// The neutral button reads Download here; the copy appears once the service finishes.
		click(tap(0), DialogInterface.BUTTON_NEUTRAL);
		host.await(() -> cache.isDownloaded(url));
		final File copy = new File(cache.getFilePath(url));
		assertTrue(copy.exists());

		// Now it resolves to the cached copy, played from there, and the button reads Delete.
		final AlertDialog dialog = tap(0);
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Path: " + url));
		assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("content", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		// The neutral button now deletes the cached copy.
		click(tap(0), DialogInterface.BUTTON_NEUTRAL);
		host.await(() -> !cache.isDownloaded(url));
		assertFalse(copy.exists());
	}
}
