/*
 * Stores the last playlist passed to either method in a volatile field, so other threads see the
 * newest one; each call simply replaces it.
 */
package com.cyrevik.ahmed_alhajiri;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded.
 */
public final class AudioService {

	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
