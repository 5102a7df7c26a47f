/*
 * Turns playlist text into ordered AudioItem entries. parse fills two maps keyed by entry number,
 * one of paths and one of titles, then walks the paths in ascending key order. Each path is
 * resolved against the playlist's location and titled by its matching title or, when that is
 * missing or empty, by the part after its last slash.
 */
package com.cyrevik.ahmed_alhajiri;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entries of a playlist file (.m3u or .pls), in order. An entry without a title is titled by
 * the last segment of its path.
 */
final class PlaylistResult {

	/**
	 * The groups are key, number and value; only matching lines count, so lines such as [playlist]
	 * and NumberOfEntries are skipped.
	 */
	private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

	final List<AudioItem> entries = new ArrayList<>();

	/**
	 * Parses the text of the playlist at location. Relative entries are resolved against the
	 * playlist's own location.
	 */
	static PlaylistResult parse(String location, String text) {
		final boolean pls = location.toLowerCase(Locale.ROOT).endsWith(".pls");
		final Map<Integer, String> files = new TreeMap<>();
		final Map<Integer, String> titles = new HashMap<>();
		String title = null;
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (pls) {
				final Matcher m = PLS_ENTRY.matcher(line);
				// A repeated number replaces the earlier value; a number too large for int throws
				// NumberFormatException.
				if (m.matches()) {
					("file".equalsIgnoreCase(m.group(1)) ? files : titles)
							.put(Integer.valueOf(m.group(2)), m.group(3).trim());
				}
			} else if (line.startsWith("#EXTINF:")) {
				// Keeps the text after the first comma, e.g. First from #EXTINF:10,First; with no
				// comma the whole line is kept.
				title = line.substring(line.indexOf(',') + 1).trim();
			} else if (line.length() > 0 && !line.startsWith("#")) {
				if (title != null) {
					// files.size() is the number the next path gets, so title and path share a
					// key; resetting title below keeps it to that one path.
					titles.put(files.size(), title);
				}
				files.put(files.size(), line);
				title = null;
			}
		}
		final PlaylistResult result = new PlaylistResult();
		for (Map.Entry<Integer, String> file : files.entrySet()) {
			final String path = resolve(location, file.getValue());
			final String entryTitle = titles.get(file.getKey());
			result.entries.add(new AudioItem(entryTitle != null && entryTitle.length() > 0
					? entryTitle : path.substring(path.lastIndexOf('/') + 1), path));
		}
		return result;
	}

	private static String resolve(String location, String entry) {
		if (entry.startsWith("/") || entry.contains("://")) {
			return entry;
		}
		if (TrackResolver.isRemote(location)) {
			return URI.create(location).resolve(entry).toString();
		}
		return new File(new File(location).getParentFile(), entry).getPath();
	}
}
