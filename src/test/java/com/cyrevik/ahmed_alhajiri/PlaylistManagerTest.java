/*
 * Runs the playlist manager's load, expand, save and cancel jobs through an AndroidHost under
 * Robolectric. It checks the broadcasts they send, the current playlist they leave and the status
 * they record. run starts and settles each job and returns the broadcasts caught by the receiver
 * from setUp as one comma-joined string. probe wraps a job intent so its extra lookups record the
 * status queries and can pause the job, and cancelDuring uses that pause to send CANCEL mid-run.
 * write builds playlist files in the binary format directly, and text flattens a Playlist for
 * comparison.
 */
package com.cyrevik.ahmed_alhajiri;

import static com.cyrevik.ahmed_alhajiri.Audio24672_PlaylistManager.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.ahmed_alhajiri.Playlist.*;
import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistFile.FileState;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are built from the package prefix, while every extra key is X plus a suffix.
	 */
	static final String P = getPackagePrefix(), X = "com.example.player.PlaylistManager.extra.";
	final ContextWrapper app = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<>();
	final AndroidHost host = new AndroidHost();
	volatile String seen; // what the status calls answered mid-job
	/**
	 * in completes once a probed job reaches an extra lookup, and go must complete before that
	 * lookup returns. go starts completed, so probes only block inside cancelDuring, which
	 * replaces both.
	 */
	CompletableFuture<Object> in = new CompletableFuture<>(), go = CompletableFuture.completedFuture(null);

	@Before
	public void setUp() {
		IntentFilter f = new IntentFilter();
		for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
			f.addAction(P + "broadcast." + a);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Each broadcast becomes "ACTION STATUS ID FILENAME". The greedy regex drops
				// everything up to the last dot plus an optional PLAYLIST_, so
				// broadcast.PLAYLIST_LOADED gives LOADED and broadcast.ERROR gives ERROR; absent
				// extras print as null.
				events.add(i.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + " " + i.getStringExtra(X + "STATUS") + " "
						+ i.getStringExtra(X + "PLAYLIST_ID") + " " + i.getStringExtra(X + "FILENAME"));
			}
		}, f);
	}

	@Test
	public void loadMakesFileCurrentOrSaysWhyNot() throws Exception {
		write("a", 2);
		assertEquals("LOADED null p a", run(probe(createLoadIntent(app, "a"))));
		// The four values are the status, isLoadingOrExpanding, isSavingOrExpanding and
		// isExpanding, so a load counts only as loading.
		assertEquals("LOADING true false false", seen);
		Playlist p = getCurrentPlaylist();
		assertEquals("p|http://h/|N|D|[f0, f1][t0, t1][d0, d1][audio, audio]", text(p));
		// The loaded playlist is the very object held in AudioService's static playlist field.
		assertSame(p, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		// A missing file gives NOT_FOUND, an empty file ERROR_LOADING, and an empty name a general
		// ERROR broadcast; none of them replace the current playlist.
		assertEquals("NOT_LOADED NOT_FOUND null b", run(createLoadIntent(app, "b")));
		app.openFileOutput("c", 0).close();
		assertEquals("NOT_LOADED ERROR_LOADING null c", run(createLoadIntent(app, "c")));
		assertEquals("ERROR ERROR_LOADING null ", run(createLoadIntent(app, "")));
		assertSame(p, getCurrentPlaylist());
	}

	@Test
	public void maxAgeZeroLoadsAnyOlderOrFutureIsStale() throws Exception {
		write("a", 1);
		long now = System.currentTimeMillis(), h = 3600000, day = 24 * h;
		// Max age 0 accepts a 30-day-old file and a one-day limit accepts one an hour old. The
		// same limit rejects a file a day and an hour old and one dated an hour ahead, so cases 0
		// and 1 load and 2 and 3 are STALE.
		long[] ages = {0, day, day, day}, times = {now - 30 * day, now - h, now - day - h, now + h};
		for (int i = 0; i < ages.length; i++) {
			assertTrue(app.getFileStreamPath("a").setLastModified(times[i]));
			assertEquals("#" + i, i < 2 ? "LOADED null p a" : "NOT_LOADED STALE null a",
					run(createLoadIntent(app, "a").putExtra(X + "MAX_AGE_MILLISECS", ages[i])));
		}
	}

	@Test
	public void expandBuildsTracksThenSavesIfNamed() throws Exception {
		setCurrentPlaylist(new Playlist(new PlaylistFile(), app));
		// With an empty file name nothing is saved, so only EXPANDED arrives and its FILENAME is
		// null.
		assertEquals("EXPANDED null sample_tracks null", run(probe(expand(""))));
		// Expanding answers true to all three queries, counting as both loading and saving.
		assertEquals("EXPANDING true true true", seen);
		String b = "http://localhost:8080/audio/", x = "sample_tracks|" + b + "|Sample tracks||[" + b
				+ "morning.mp3, " + b + "interview.ogg, " + b + "radio.m3u, " + b + "stations.pls][Morning, Interview, "
				+ "Radio, Stations][A short piece, A talk, A playlist of streams, A list of stations][audio, audio, playlist, playlist]";
		assertEquals(x, text(getCurrentPlaylist()));
		assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		// A file name adds a save after expanding, whose SAVED broadcast carries that name;
		// loading it back gives the same playlist.
		assertEquals("EXPANDED null sample_tracks null, SAVED null null e", run(expand("e")));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		setCurrentPlaylist(null);
		assertEquals("LOADED null sample_tracks e", run(createLoadIntent(app, "e")));
		assertEquals(x, text(getCurrentPlaylist()));
		setCurrentPlaylist(null);
		// Expanding needs a current playlist; with none it fails with ERROR_EXPANDING.
		assertEquals("ERROR ERROR_EXPANDING null null", run(expand("e")));
	}

	@Test
	public void saveWritesCurrentInFileFormat() throws Exception {
		write("a", 3);
		run(createLoadIntent(app, "a"));
		assertEquals("SAVED null null b", run(probe(intent("SAVE").putExtra(X + "FILENAME", "b"))));
		assertEquals("SAVING false true false", seen);
		// Saving a playlist loaded from a written file reproduces that file byte for byte, so save
		// and load agree on the format.
		assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("a").toPath()),
				Files.readAllBytes(app.getFileStreamPath("b").toPath()));
		// A save with no FILENAME extra fails with ERROR_SAVING.
		assertEquals("ERROR ERROR_SAVING null null", run(intent("SAVE")));
	}

	@Test
	public void cancelEndsRunningLoadOrExpand() throws Exception {
		write("a", 2);
		Playlist p = new Playlist(new PlaylistFile(), app);
		setCurrentPlaylist(p);
		assertEquals("ERROR CANCELLED_LOADING null a", cancelDuring(createLoadIntent(app, "a")));
		// A cancelled expand still reports the id from the resources, leaves the status at
		// CANCELLED_EXPANDING and keeps p current.
		assertEquals("ERROR CANCELLED_EXPANDING sample_tracks null", cancelDuring(expand("e")));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
		assertSame(p, getCurrentPlaylist());
	}

	@Test
	public void fileLoadStopsOnCancelKeepingTracksRead() throws Exception {
		write("a", 400); // over 8 KiB: the second read comes mid-tracks
		PlaylistFile f = new PlaylistFile();
		f.load(new ContextWrapper(app) {
			int reads;
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException {
				return new FileInputStream(getFileStreamPath(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Reads are counted per call, so marking the state on the second one acts
						// as a cancel arriving part way through the tracks.
						if (++reads == 2) f.state = FileState.CANCELLED;
						return super.read(b, off, len);
					}
				};
			}
		}, "a");
		assertEquals(FileState.CANCELLED, f.state);
		int n = new Playlist(f, app).fileNames.length;
		// Some but not all tracks were kept. A file of exactly n tracks loads to the same text, so
		// the kept ones are the first n, unchanged.
		assertTrue(n > 0 && n < 400);
		write("b", n);
		PlaylistFile g = new PlaylistFile();
		g.load(app, "b");
		assertEquals(text(new Playlist(g, app)), text(new Playlist(f, app)));
	}

	@Test
	public void expanderKeepsAbsoluteNamesAndStopsOnCancel() {
		String[] t = {"/sd/1.mp3", "http://o/2.ogg", "s/3.mp3"};
		PlaylistExpander e = new PlaylistExpander("x", "http://h/a/");
		String[] names = e.expand(t, t, t, t).build().fileNames;
		// Names starting with / or a scheme are kept, while s/3.mp3 is resolved against the base
		// URL.
		assertEquals("[/sd/1.mp3, http://o/2.ogg, http://h/a/s/3.mp3]", Arrays.toString(names));
		e.cancel();
		// Once cancelled, expand does no new work: build returns the very same file-name array as
		// before.
		assertSame(names, e.expand(t, t, t, t).build().fileNames);
		assertTrue(e.isCancelled());
	}

	private String cancelDuring(Intent job) throws Exception {
		in = new CompletableFuture<>();
		go = new CompletableFuture<>();
		// Waits up to 10 seconds for the job to pause in its probe, sends CANCEL while it is held,
		// then releases it.
		host.start(probe(job));
		in.get(10, SECONDS);
		host.start(intent("CANCEL"));
		go.complete(null);
		return run(null);
	}

	/**
	 * A null job only settles work already started; clearing events makes each call return just
	 * its own broadcasts.
	 */
	private String run(Intent job) {
		if (job != null) host.start(job);
		host.settle();
		String s = String.join(", ", events);
		events.clear();
		return s;
	}

	// Jobs read the file name right after setting their status: note the answers, hold there.
	private Intent probe(Intent job) {
		// Every lookup overwrites seen, so it keeps the answers from the last one.
		seen = null;
		return new Intent(job) {
			@Override
			public String getStringExtra(String name) {
				seen = readStatus(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app) + " " + isExpanding(app);
				in.complete(null);
				go.join();
				return super.getStringExtra(name);
			}
		};
	}

	private Intent intent(String action) {
		// Explicit intent aimed at the manager class, with action P + "action." + the given name.
		return new Intent(P + "action." + action, null, app, Audio24672_PlaylistManager.class);
	}

	private Intent expand(String file) {
		// SAVE_AFTER_EXPANDING is always true here, so whether a save follows depends only on the
		// file name.
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(X + "FILENAME", file)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	// The format: id, base URL, name, description, track count, four strings a track
	private void write(String name, int tracks) throws IOException {
		try (DataOutputStream os = new DataOutputStream(app.openFileOutput(name, 0))) {
			// writeUTF puts a two-byte length before each string, and writeInt writes the count as
			// four big-endian bytes.
			for (String s : "p http://h/ N D".split(" ")) os.writeUTF(s);
			os.writeInt(tracks);
			for (int i = 0; i < tracks; i++)
				for (String s : new String[] {"f" + i, "t" + i, "d" + i, "audio"}) os.writeUTF(s);
		}
	}

	private static String text(Playlist p) {
		// The four arrays follow each other unseparated, so the result serves only for equality
		// checks.
		return p.playlistId + "|" + p.baseUrl + "|" + p.name + "|" + p.description + "|" + Arrays.toString(p.fileNames)
				+ Arrays.toString(p.titles) + Arrays.toString(p.descriptions) + Arrays.toString(p.trackTypes);
	}
}
