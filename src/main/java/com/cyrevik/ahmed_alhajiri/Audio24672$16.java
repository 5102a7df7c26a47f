package com.cyrevik.ahmed_alhajiri;

final class Audio24672$16 implements TrackResolver.Callback {
	final Audio24672 outer;
	final AudioItem item;

	Audio24672$16(Audio24672 _outer, AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	@Override
	public final void onPlaylistResult(PlaylistResult result) {
		outer.addItemTasks(this.item, result);
	}

	@Override
	public final void onFileResolved(String resolvedPath,
			int errorCode) {
		// Only codes -1 and -3 store the resolved path. Any other code leaves outer.resolvedPath
		// unchanged.
		switch (errorCode) {
		case -1:
		case -3:
			outer.resolvedPath = resolvedPath;
			break;
		default:
			return;
		}
	}
}
