/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a status name in private
 * SharedPreferences, which the static helpers read from other components. Loading reads a
 * PlaylistFile, rejects it as stale when it is older than the allowed age, and otherwise hands the
 * playlist to AudioService and makes it the static current playlist. Expanding builds a new
 * playlist from the current one plus string-array resources and can save it afterwards; saving
 * writes the current playlist to a private file. Cancel intents are handled in onStartCommand,
 * setting flags and states that the worker checks after loading and expanding.
 */
package com.cyrevik.ahmed_alhajiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistExpander;
import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistExpander.ExpanderState;
import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistFile;
import com.cyrevik.ahmed_alhajiri.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24672_PlaylistManager extends IntentService {

	// intent actions
	private static final String K_ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	/**
	 * Action strings are built from getPackagePrefix during class initialization; the expand
	 * action and most extra keys are package-visible, while load, save and cancel actions are
	 * private.
	 */
	static final String K_ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String K_ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String K_ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	// intent extras
	private static final String K_EXTRA_MAX_AGE = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String K_EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	static final String K_EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	static final String K_EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String K_EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String K_EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	static final String K_EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String K_EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	private static final String K_EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

	// broadcast actions
	static final String K_BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String K_BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String K_BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String K_BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String K_BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	// util
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status given to setStatus; readStatus sees only the persisted
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; the expand and save actions read it, and
	 * expanding fails at once when it is null.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and change these objects.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true in this class, by a cancel intent.
	 */
	private volatile boolean cancelled;

	public Audio24672_PlaylistManager() {
		super("Audio24672_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, busy or failed. In the busy case
	 * the status stays LOADING; a failed file gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		playlistFile = new PlaylistFile();
		if(playlistFile != null) {
			
			PlaylistStatus errorStatus = null;
			
			try {
				// The time is taken before reading, so the read itself does not add to the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isBusy() &&
						playlistFile.state != FileState.FAILED) {
					final long age = now - playlistFile.lastModified;
					// A negative age means a modification time in the future and counts as stale
					// as well; a maxAge of 0 or less skips the check. Example: a maxAge of
					// 86400000 and a file modified 25 hours earlier give an age of 90000000, so
					// STALE.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent makes the playlist
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistFile.state == FileState.FAILED) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfEx) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if(errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Load requests built here skip the age check; a load intent lacking the max-age extra would
	 * instead allow one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(K_ACTION_LOAD, null, context,
				Audio24672_PlaylistManager.class);
		intent.putExtra(K_EXTRA_FILENAME, filename);
		intent.putExtra(K_EXTRA_MAX_AGE, 0L); // 0 = keep forever
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cW) {
		PlaylistStatus status = readStatus(cW);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cW) {
		PlaylistStatus status = readStatus(cW);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cW) {
		PlaylistStatus status = readStatus(cW);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Works without binding to the service; an absent key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cW) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cW.getSharedPreferences("com.example.player.Audio24672.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getPackagePrefix() {
		
		return "com.example.player.Audio24672.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		
		Audio24672_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A missing playlist or a null or empty filename fails before any file is opened, and the
		// error broadcast carries ERROR_SAVING.
		if(playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if(playlistFile != null) {
				try {
					// The file state moves from WRITING to DONE or FAILED; onDestroy leaves it
					// alone while the status is SAVING.
					playlistFile.state = PlaylistFile.FileState.WRITING; 
					DataOutputStream os = null;
					
					try {
						// MODE_PRIVATE writes into the app's internal files directory and replaces
						// any existing file of that name.
						os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
								Context.MODE_PRIVATE))); 
						
						playlistFile.write(os);
						playlistFile.state = PlaylistFile.FileState.DONE;
						
					} catch (IOException ioe) {
						playlistFile.state = PlaylistFile.FileState.FAILED;
						// Rethrown so the outer catch records ERROR_SAVING and broadcasts an error
						// instead of the saved broadcast.
						throw ioe;
						
					} finally {
						// An IOException from flush or close reaches the outer catch, so the
						// result is ERROR_SAVING even after a successful write. The stream is
						// closed even when flushing fails.
						if (os != null) {
							try {
								os.flush();
							} finally {
								os.close();
							}
						}
					}

					// Reached only when write, flush and close all succeed.
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(K_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(K_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			} 
		}
	}

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		// commit writes synchronously on the worker thread, so the stored status is already
		// updated when any following broadcast goes out.
		final SharedPreferences prefs = getSharedPreferences("com.example.player.Audio24672.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if(prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			
			if(edit != null) {
				
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(K_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carried is whatever setStatus stored last, so each caller sets the failure
		// status before calling this.
		intent.putExtra(K_EXTRA_STATUS, this.status.name());
		
		if(filename != null) {
			intent.putExtra(K_EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(K_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// On destruction, an in-progress read or write is marked CANCELLED unless a save is
		// running, and a pending or running expander is cancelled.
		if(this.status != PlaylistStatus.SAVING) {
			
			if(playlistFile != null &&
					(playlistFile.state == FileState.READING || playlistFile.state == FileState.WRITING)) {
				
				playlistFile.state = FileState.CANCELLED;
			}
		}
		
		if(playlistExpander != null &&
				(playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING)) {
			
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if(K_ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(K_EXTRA_FILENAME);
				// Without the max-age extra, the allowed age defaults to one day in milliseconds,
				// 86400000.
				final long maxAge = intent.getLongExtra(K_EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				
				if(filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
				
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// The load counts as cancelled when the cancel flag is set, the file is still
					// busy, or an expander from an earlier expand was cancelled; each case ends
					// with CANCELLED_LOADING and an error broadcast.
					if (!cancelled && (playlistFile == null || !playlistFile.isBusy())
							&& (playlistExpander == null || !this.playlistExpander.isCancelled())) {
			
						if (playlist != null) {
							
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(K_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see it.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(K_EXTRA_FILENAME, filename);
								broadcast.putExtra(K_EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(broadcast);
							}
							
						} else {
							
							Intent broadcast = new Intent();
							broadcast.setAction(K_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the file
							// was busy.
							broadcast.putExtra(K_EXTRA_STATUS, this.status.name());
							broadcast.putExtra(K_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				
			} else if(K_ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist;
				
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if(currentPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				} else {
					
					playlist = null;
				}

				final String playlistId = currentPlaylist.playlistId;
				// Each of the four ids must name a string-array resource, since getStringArray is
				// called on all of them; a missing extra gives 0.
				final int filesResId = intent.getIntExtra(K_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(K_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(K_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(K_EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(K_EXTRA_FILENAME);
				// Saving after expansion needs a non-empty filename; a null filename still reads
				// the flag, and savePlaylist then fails with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(K_EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				if(cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.playlistId);
					return;
					
				} else {

					if (currentPlaylist != null) {
						
						final Resources rs = getResources();
						
						if(rs != null) {
							
							// The expander takes the current playlist's id and base URL, copies
							// its name, file names, description and track types, then expands with
							// the resource arrays.
							playlistExpander = new PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.baseUrl);
							
							if(playlistExpander != null) {
						
								final String[] files = rs.getStringArray(filesResId);
								final String[] titles = rs.getStringArray(titlesResId);
								final String[] descriptions = rs.getStringArray(descriptionsResId);
								final String[] trackTypes = rs.getStringArray(trackTypesResId);
								
								playlistExpander.name = currentPlaylist.name;
								playlistExpander.fileNames = currentPlaylist.fileNames;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.trackTypes = currentPlaylist.trackTypes;
								
								playlist = playlistExpander.expand(files, titles,	descriptions, trackTypes).build();
							}
						}
					}
				}

				// Cancellation takes priority over a built playlist; a null result without
				// cancellation reports ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if(playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which becomes current just below.
					AudioService.onPlaylistExpanded(playlist);
					
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(K_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(K_EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					if(saveAfterExpanding) {
						// The expanded playlist, now current, is the one saved, under the filename
						// from this intent.
						savePlaylist(playlist, filename);
					} 
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if(K_ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(K_EXTRA_FILENAME);
				// Saving uses the static current playlist, so it depends on an earlier successful
				// load or expansion.
				final Playlist currentPlaylist = getCurrentPlaylist();

				savePlaylist(currentPlaylist, filename);	
				
			} else if(K_ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one after another on a single worker thread, so a
		// cancel is acted on here on the main thread against the request already running. It still
		// passes to super, and onHandleIntent later receives it and does nothing.
		if (intent != null && K_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation checks on the file and
			// the expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
