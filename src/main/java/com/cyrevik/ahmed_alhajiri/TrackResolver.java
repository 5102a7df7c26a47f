/*
 * Decides how a track list item plays and reports it through Callback. resolve reads and parses
 * .m3u and .pls items, checks http(s) items against the cache for a downloaded copy, and tests
 * anything else as a local file. The code it returns is the one it gave onFileResolved, except for
 * a parsed playlist, which goes to onPlaylistResult alone.
 */
package com.cyrevik.ahmed_alhajiri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Resolves a track list item on the caller's thread. A playlist file (local or URL) is read and
 * parsed; any other item gives the path it plays from, with one of the codes below.
 */
final class TrackResolver {

	// A local file, or the cached copy of a downloaded URL.
	static final int LOCAL_FILE = -1;
	// Neither a readable local file nor a URL.
	static final int UNRESOLVED = -2;
	// A URL to stream.
	static final int REMOTE_STREAM = -3;
	// A playlist: its entries went to onPlaylistResult, or UNRESOLVED when it could not be read.
	static final int PLAYLIST = -4;

	interface Callback {
		void onPlaylistResult(PlaylistResult result);

		void onFileResolved(String resolvedPath, int errorCode);
	}

	private final AudioCacheApi audioCache;

	// audioCache may be null while the cache service is not bound yet.
	TrackResolver(AudioCacheApi audioCache) {
		this.audioCache = audioCache;
	}

	/**
	 * A case-sensitive prefix test, unlike the lowercased extension test in resolve.
	 */
	static boolean isRemote(String path) {
		return path.startsWith("http://") || path.startsWith("https://");
	}

	/**
	 * Returns the code handed to the callback, or PLAYLIST when it got a playlist's entries.
	 */
	int resolve(AudioItem item, Callback callback) {
		final String path = item.path;
		final String lowerPath = path.toLowerCase(Locale.ROOT);
		final int code;
		// Tested before the URL check, so a remote playlist is read rather than streamed.
		if (lowerPath.endsWith(".m3u") || lowerPath.endsWith(".pls")) {
			try {
				callback.onPlaylistResult(PlaylistResult.parse(path, read(path)));
				return PLAYLIST;
			} catch (IOException e) {
				// A failed read, such as a missing file, falls through to onFileResolved with
				// UNRESOLVED.
				code = UNRESOLVED;
			}
		} else if (isRemote(path)) {
			// A downloaded copy is reported by its cache file path, not by the URL.
			if (audioCache != null && audioCache.isDownloaded(path)) {
				callback.onFileResolved(audioCache.getFilePath(path), LOCAL_FILE);
				return LOCAL_FILE;
			}
			code = REMOTE_STREAM;
		} else {
			code = new File(path).isFile() ? LOCAL_FILE : UNRESOLVED;
		}
		callback.onFileResolved(path, code);
		return code;
	}

	private static String read(String path) throws IOException {
		try (InputStream in = isRemote(path) ? new URL(path).openStream() : new FileInputStream(path)) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the source declares.
			return out.toString("UTF-8");
		}
	}
}
