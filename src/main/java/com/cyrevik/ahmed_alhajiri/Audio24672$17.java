package com.cyrevik.ahmed_alhajiri;

final class Audio24672$17 implements TrackInfoListener {
	final Audio24672 outer;
	final AudioItem item;

	Audio24672$17(Audio24672 _outer, AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		outer.removeDialog(3);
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
		outer.infoReady = true;
		outer.initResources();
		outer.showDialog(2);
	}
}
