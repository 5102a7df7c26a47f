/*
 * Shows the track list and, on a tap, looks up the track on a single worker thread, then opens an
 * info dialog with Play and a Download or Delete button. onCreate binds AudioCacheService and
 * registers a local receiver for the playlist manager's broadcasts. That receiver either refills
 * the adapter from the current playlist or, when no playlist was saved, starts an expand of the
 * resource arrays. showTrackInfo shows spinner dialog 3 and runs TrackResolver, whose
 * ResolverCallback stores resolvedPath. It then posts ShowStreamInfo, TrackInfoCallback or
 * ShowInfoError to the main thread. The first two copy the track's fields into the activity and
 * call setPlayButtons before showDialog(2), because onPrepareDialog reads those fields.
 */
package com.cyrevik.ahmed_alhajiri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistFile;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start: the track list under a header image. Tapping a track resolves it off the main
 * thread and shows its info (dialog 2) with Play and Download or Delete, or adds a playlist's
 * entries to the list.
 */
public class Audio24672 extends Activity {

	/**
	 * App file name the playlist manager uses both for the load request in onCreate and as the
	 * save target of the expand request.
	 */
	static final String PLAYLIST_FILE = "playlist.dat";
	/**
	 * Cache file the bound service is switched to when it connects.
	 */
	static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Must equal the authority of a FileProvider declared for the app, or getUriForFile in play
	 * throws IllegalArgumentException.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "com.cyrevik.ahmed_alhajiri.fileprovider";

	// Set by the resolver's callback on the worker thread, read on the main thread.
	volatile String resolvedPath;
	/**
	 * itemTitle through itemPath hold the shown track's fields; the main-thread handlers below
	 * write them and onPrepareDialog reads them each time dialog 2 opens.
	 */
	String itemTitle;
	String artist;
	String album;
	String genre;
	String comment;
	String itemPath;
	/**
	 * Guards onCreateDialog; showTrackInfo clears it on every tap, so dialog 2 can only be built
	 * once a handler has filled in the fields.
	 */
	boolean infoReady;

	/**
	 * Computed by setPlayButtons; onPrepareDialog turns them into the buttons' enabled state and
	 * the neutral button's label.
	 */
	private boolean playEnabled;
	private boolean downloaded;
	private boolean downloadEnabled;

	private ArrayAdapter<AudioItem> adapter;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; setPlayButtons checks it,
	 * so a tap before the bind completes leaves Download disabled.
	 */
	private AudioCacheApi audioCache;
	private MediaMetadataRetriever retriever;
	/**
	 * A single thread, so lookups run one at a time in the order of the taps.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			@SuppressWarnings("unchecked")
			final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Done before audioCache is published, so the activity only ever uses the service
			// after it has been pointed at CACHE_FILE.
			service.switchCacheFile(CACHE_FILE, false);
			audioCache = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio24672_PlaylistManager.K_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No saved playlist yet: build it from the resource arrays and save it, so the
				// next start loads it.
				Audio24672_PlaylistManager.setCurrentPlaylist(new Playlist(new PlaylistFile(), Audio24672.this));
				// The expand request passes the resource array ids and asks the manager to save
				// the result to PLAYLIST_FILE; its EXPANDED broadcast then refills the list
				// through the else branch.
				final Intent expand = new Intent(Audio24672_PlaylistManager.K_ACTION_EXPAND, null, Audio24672.this,
						Audio24672_PlaylistManager.class);
				expand.putExtra(Audio24672_PlaylistManager.K_EXTRA_FILES_RES_ID, R.array.track_files);
				expand.putExtra(Audio24672_PlaylistManager.K_EXTRA_TITLES_RES_ID, R.array.track_titles);
				expand.putExtra(Audio24672_PlaylistManager.K_EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
				expand.putExtra(Audio24672_PlaylistManager.K_EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
				expand.putExtra(Audio24672_PlaylistManager.K_EXTRA_FILENAME, PLAYLIST_FILE);
				expand.putExtra(Audio24672_PlaylistManager.K_EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// LOADED and EXPANDED both end up here. The list is rebuilt with one item per file
				// name, each paired with the title at the same index, so titles must be at least
				// as long as fileNames.
				final Playlist playlist = Audio24672_PlaylistManager.getCurrentPlaylist();
				adapter.clear();
				for (int i = 0; i < playlist.fileNames.length; i++) {
					adapter.add(new AudioItem(playlist.titles[i], playlist.fileNames[i]));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>());
		final ListView trackList = findViewById(R.id.track_list);
		trackList.setAdapter(adapter);
		// The item is fetched from the adapter at click time, so entries inserted by addItemTasks
		// are found at their new positions.
		trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(adapter.getItem(position)));
		initResources();

		// The bind is asynchronous: audioCache stays null until onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		final IntentFilter filter = new IntentFilter(Audio24672_PlaylistManager.K_BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio24672_PlaylistManager.K_BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio24672_PlaylistManager.K_BROADCAST_PLAYLIST_EXPANDED);
		// An intent that carries the DEFAULT category matches only a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// When the manager is already working, no new load is started; the receiver is registered
		// first so the running job's result broadcast is still delivered.
		if (!Audio24672_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Audio24672_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		// shutdownNow interrupts a running lookup but does not wait for it before the retriever is
		// released.
		worker.shutdownNow();
		cleanupAsyncResources();
		super.onDestroy();
	}

	private void showTrackInfo(final AudioItem item) {
		// Cleared so onCreateDialog refuses to build dialog 2 until this track's fields are in
		// place.
		infoReady = false;
		showDialog(3);
		worker.execute(() -> {
			// Reset on the worker so that a result without a path leaves Play disabled instead of
			// reusing the previous track's path.
			resolvedPath = null;
			// The returned code chooses the branch below; the path reaches resolvedPath only
			// through ResolverCallback.onFileResolved.
			final int code = new TrackResolver(audioCache).resolve(item, new ResolverCallback(this, item));
			if (code == TrackResolver.REMOTE_STREAM) {
				runOnUiThread(new ShowStreamInfo(this, item));
			} else if (code == TrackResolver.LOCAL_FILE) {
				final TrackInfo trackInfo;
				try {
					// setDataSource and extractMetadata report failures as RuntimeException, which
					// is caught below and shown as the error toast instead of crashing the worker.
					retriever.setDataSource(resolvedPath);
					trackInfo = new TrackInfo(tag(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							tag(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							tag(MediaMetadataRetriever.METADATA_KEY_GENRE));
				} catch (RuntimeException e) {
					runOnUiThread(new ShowInfoError(this));
					return;
				}
				runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfoReceived(trackInfo));
			} else if (code != TrackResolver.PLAYLIST) {
				runOnUiThread(new ShowInfoError(this));
			}
		});
	}

	/**
	 * A missing tag becomes an empty string, so the info message never shows null.
	 */
	private String tag(int key) {
		final String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	// Adds the playlist's entries to the list right after the item they came from.
	void addItemTasks(final AudioItem item, final PlaylistResult result) {
		runOnUiThread(() -> {
			removeDialog(3);
			// Entries are inserted right after the tapped item: for an item at position 4 with
			// entries A and B, A goes to 5 and B to 6, and later items move down. getPosition
			// returns -1 when the item is absent, so the entries then start at 0.
			int position = adapter.getPosition(item) + 1;
			for (AudioItem entry : result.entries) {
				adapter.insert(entry, position++);
			}
		});
	}

	// A fresh retriever for the next track's tags.
	void initResources() {
		if (retriever == null) {
			retriever = new MediaMetadataRetriever();
		}
	}

	// Releases the retriever that read the last track's tags.
	void cleanupAsyncResources() {
		// release is declared to throw IOException, hence the catch; the field is nulled so a
		// second call does nothing.
		if (retriever != null) {
			try {
				retriever.release();
			} catch (java.io.IOException e) {
				// Nothing to do: it is dropped anyway.
			}
			retriever = null;
		}
	}

	// Play needs a resolved path; Download or Delete needs the cache and a remote item.
	void setPlayButtons() {
		// Call this only after itemPath is set. downloaded is true only when the cache reports
		// itemPath as downloaded, and that switches the neutral button to Delete.
		playEnabled = resolvedPath != null;
		downloadEnabled = audioCache != null && TrackResolver.isRemote(itemPath);
		downloaded = downloadEnabled && audioCache.isDownloaded(itemPath);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the indeterminate spinner shown while a track is being looked up.
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2 && infoReady) {
			// The dialog is created once and then reused, because nothing removes dialog 2. The
			// placeholder title and message give it title and message areas that onPrepareDialog
			// fills on every showing.
			final AlertDialog info = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("")
					.setPositiveButton(R.string.play, (dialog, which) -> play())
					.setNeutralButton(R.string.download, (dialog, which) -> {
						// Uses the flag from the last setPlayButtons call, so the click does what
						// the button's label said.
						if (downloaded) {
							audioCache.deleteCachedFile(itemPath);
						} else {
							audioCache.downloadFile(itemPath);
						}
					})
					.create();
			// Installs its buttons now, so that onPrepareDialog can set them.
			info.create();
			return info;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			final AlertDialog info = (AlertDialog) dialog;
			info.setTitle(itemTitle);
			// The track_info string takes five arguments in this order: artist, album, genre,
			// comment and path.
			info.setMessage(getString(R.string.track_info, artist, album, genre, comment, itemPath));
			info.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(playEnabled);
			info.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(downloadEnabled);
			info.getButton(DialogInterface.BUTTON_NEUTRAL).setText(downloaded ? R.string.delete : R.string.download);
		}
	}

	// Hands the resolved path to the system's audio player; a local file goes as a content URI.
	private void play() {
		// A remote path is passed as its URL; a local file is wrapped as a FileProvider content
		// URI, with a read grant so the player can open it.
		final Uri uri = TrackResolver.isRemote(resolvedPath) ? Uri.parse(resolvedPath)
				: FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, new File(resolvedPath));
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "audio/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * Called by TrackResolver. It either writes the volatile resolvedPath or forwards playlist
	 * entries to addItemTasks, which posts its own work to the main thread.
	 */
	static final class ResolverCallback implements TrackResolver.Callback {
		final Audio24672 outer;
		final AudioItem item;

		ResolverCallback(Audio24672 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onPlaylistResult(PlaylistResult result) {
			outer.addItemTasks(this.item, result);
		}

		@Override
		public final void onFileResolved(String resolvedPath,
				int errorCode) {
			// Only LOCAL_FILE and REMOTE_STREAM store the resolved path. Any other code leaves
			// outer.resolvedPath unchanged.
			switch (errorCode) {
			case TrackResolver.LOCAL_FILE:
			case TrackResolver.REMOTE_STREAM:
				outer.resolvedPath = resolvedPath;
				break;
			default:
				return;
			}
		}
	}

	/**
	 * Runs on the main thread, posted from the LOCAL_FILE branch of showTrackInfo.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio24672 outer;
		final AudioItem item;

		TrackInfoCallback(Audio24672 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReceived(TrackInfo trackInfo) {
			outer.removeDialog(3);
			// The retriever is released here and re-created by initResources below, so the next
			// lookup starts with a new one.
			outer.cleanupAsyncResources();
			outer.itemTitle = this.item.title;
			// A null trackInfo still opens dialog 2, with artist, album and genre set to empty strings
			// instead of keeping earlier values.
			if (trackInfo != null) {
				outer.artist = trackInfo.artist;
				outer.album = trackInfo.album;
				outer.genre = trackInfo.genre;
			} else {
				outer.artist = "";
				outer.album = "";
				outer.genre = "";
			}
			outer.comment = "";
			outer.itemPath = this.item.path;
			outer.setPlayButtons();
			// Set before showDialog, so onCreateDialog builds dialog 2 the first time it is shown.
			outer.infoReady = true;
			outer.initResources();
			outer.showDialog(2);
		}
	}

	/**
	 * Does the same steps as TrackInfoCallback but has no tags to read, because the track is a
	 * remote stream.
	 */
	static final class ShowStreamInfo implements Runnable {
		final Audio24672 outer;
		final AudioItem item;

		ShowStreamInfo(Audio24672 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.cleanupAsyncResources();
			outer.initResources();
			outer.itemTitle = this.item.title;
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
			outer.comment = "";
			outer.itemPath = this.item.path;
			outer.setPlayButtons();
			outer.infoReady = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Removes only the spinner: infoReady stays false and the retriever is kept for the next tap.
	 */
	static final class ShowInfoError implements Runnable {
		final Audio24672 outer;

		ShowInfoError(Audio24672 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
