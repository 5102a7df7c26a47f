/*
 * Models a playlist as parallel arrays of track files, titles, descriptions and types.
 * PlaylistFile reads and writes the binary app-file form and can be cancelled mid-read through its
 * volatile state. Playlist(PlaylistFile, Context) fills in a missing id, base URL or name from
 * string resources. PlaylistExpander builds the tracks from resource arrays, turning relative
 * names into URLs under the base URL, and its build method makes the Playlist. The arrays are
 * passed by reference between these types, never copied.
 */
package com.cyrevik.ahmed_alhajiri;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

/**
 * A playlist: its id, base URL, name, description and its tracks. Track i is fileNames[i] with
 * titles[i], descriptions[i] and trackTypes[i].
 */
public class Playlist {

	final String playlistId;
	final String baseUrl;
	final String name;
	final String description;
	final String[] fileNames;
	final String[] titles;
	final String[] descriptions;
	final String[] trackTypes;

	/**
	 * Private, so code outside this class gets a Playlist only through the PlaylistFile
	 * constructor or PlaylistExpander.build.
	 */
	private Playlist(String playlistId, String baseUrl, String name, String description,
			String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
		this.playlistId = playlistId;
		this.baseUrl = baseUrl;
		this.name = name;
		this.description = description;
		this.fileNames = fileNames;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
	}

	/**
	 * The playlist a loaded file holds. Id, base URL and name that the file lacks, as a new
	 * PlaylistFile does, come from the app's strings.
	 */
	Playlist(PlaylistFile file, Context context) {
		// description has no resource fallback; a new PlaylistFile supplies "" through its own
		// default.
		this(file.playlistId != null ? file.playlistId : context.getString(R.string.playlist_id),
				file.baseUrl != null ? file.baseUrl : context.getString(R.string.playlist_base_url),
				file.name != null ? file.name : context.getString(R.string.playlist_name),
				file.description, file.fileNames, file.titles, file.descriptions, file.trackTypes);
	}

	/**
	 * A playlist as stored in an app file: four strings, the track count, then four strings a
	 * track.
	 */
	static class PlaylistFile {

		enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, because another thread may set CANCELLED while load runs.
		 */
		volatile FileState state = FileState.IDLE;
		/**
		 * Read before the file is opened; it is 0 when the file does not exist, and openFileInput
		 * then throws FileNotFoundException.
		 */
		long lastModified;

		private String playlistId;
		private String baseUrl;
		private String name;
		private String description = "";
		private String[] fileNames = {};
		private String[] titles = {};
		private String[] descriptions = {};
		private String[] trackTypes = {};

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			playlistId = playlist.playlistId;
			baseUrl = playlist.baseUrl;
			name = playlist.name;
			description = playlist.description;
			// The playlist's own arrays are kept, so writing this file writes whatever those
			// arrays hold at that moment.
			fileNames = playlist.fileNames;
			titles = playlist.titles;
			descriptions = playlist.descriptions;
			trackTypes = playlist.trackTypes;
		}

		/**
		 * Reads the app file. A state set to CANCELLED while reading stops it, keeping the tracks
		 * read so far.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.READING;
			lastModified = context.getFileStreamPath(filename).lastModified();
			try (DataInputStream is = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				playlistId = is.readUTF();
				baseUrl = is.readUTF();
				name = is.readUTF();
				description = is.readUTF();
				// The count sizes all four arrays up front; a file that ends in the middle of a
				// track raises EOFException and sets state to FAILED.
				final int count = is.readInt();
				fileNames = new String[count];
				titles = new String[count];
				descriptions = new String[count];
				trackTypes = new String[count];
				for (int i = 0; i < count; i++) {
					// Checked before each track: if CANCELLED is seen at i = 2, tracks 0 and 1 are
					// kept and every array is cut to length 2. A cancel that comes after the last
					// check is overwritten by DONE.
					if (state == FileState.CANCELLED) {
						fileNames = Arrays.copyOf(fileNames, i);
						titles = Arrays.copyOf(titles, i);
						descriptions = Arrays.copyOf(descriptions, i);
						trackTypes = Arrays.copyOf(trackTypes, i);
						return;
					}
					fileNames[i] = is.readUTF();
					titles[i] = is.readUTF();
					descriptions[i] = is.readUTF();
					trackTypes[i] = is.readUTF();
				}
				state = FileState.DONE;
			} catch (IOException e) {
				// Rethrown after marking FAILED, so callers get both the state and the exception.
				state = FileState.FAILED;
				throw e;
			}
		}

		boolean isBusy() {
			return state == FileState.READING || state == FileState.WRITING;
		}

		/**
		 * Follows load's order exactly: four header strings, the count, then file, title,
		 * description and type for each track. Every header field must be non-null for writeUTF,
		 * and the other arrays need at least fileNames.length entries.
		 */
		void write(DataOutputStream os) throws IOException {
			os.writeUTF(playlistId);
			os.writeUTF(baseUrl);
			os.writeUTF(name);
			os.writeUTF(description);
			os.writeInt(fileNames.length);
			for (int i = 0; i < fileNames.length; i++) {
				os.writeUTF(fileNames[i]);
				os.writeUTF(titles[i]);
				os.writeUTF(descriptions[i]);
				os.writeUTF(trackTypes[i]);
			}
		}
	}

	/**
	 * Builds a playlist's tracks from resource arrays. A relative file name is resolved against
	 * the base URL; an absolute path or URL stays as it is.
	 */
	static class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile, so a cancel from another thread is seen by the loop in expand.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;

		private final String playlistId;
		private final String baseUrl;
		/**
		 * Neither the constructor nor expand sets name or description; they stay null unless a
		 * caller assigns them before build.
		 */
		String name;
		String description;
		String[] fileNames;
		String[] trackTypes;
		private String[] titles;
		private String[] descriptions;

		PlaylistExpander(String playlistId, String baseUrl) {
			this.playlistId = playlistId;
			this.baseUrl = baseUrl;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// A cancel before expand starts leaves every array null.
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			// URI.create throws IllegalArgumentException for a malformed base URL.
			final URI base = URI.create(baseUrl);
			final String[] resolved = new String[files.length];
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// For a base whose path ends in /audio/, "a.mp3" resolves to .../audio/a.mp3;
				// without the final slash it resolves to .../a.mp3, because resolve replaces the
				// last segment. Names starting with "/" are kept as local paths, and an absolute
				// URL resolves to itself.
				resolved[i] = files[i].startsWith("/") ? files[i] : base.resolve(files[i]).toString();
			}
			this.fileNames = resolved;
			// titles, descriptions and trackTypes are stored as given; only fileNames is a new
			// array.
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			// DONE is set only when no cancel arrived. After a cancel in the middle of the loop,
			// the arrays are still stored, but fileNames entries that were not yet resolved are
			// null.
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		Playlist build() {
			return new Playlist(playlistId, baseUrl, name, description, fileNames, titles,
					descriptions, trackTypes);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
