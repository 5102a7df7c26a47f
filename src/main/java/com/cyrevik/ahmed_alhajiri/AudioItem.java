/*
 * The adapter's getPosition matches items with equals, which is not overridden here, so only the
 * same instance is found.
 */
package com.cyrevik.ahmed_alhajiri;

/**
 * One entry of the track list: a title and the local path or URL it plays from.
 */
final class AudioItem {
	final String title;
	final String path;

	AudioItem(String title, String path) {
		this.title = title;
		this.path = path;
	}

	// The list shows each item by its title.
	@Override
	public String toString() {
		return title;
	}
}
