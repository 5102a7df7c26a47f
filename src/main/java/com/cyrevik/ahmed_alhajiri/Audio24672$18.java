package com.cyrevik.ahmed_alhajiri;

final class Audio24672$18 implements Runnable {
	final Audio24672 outer;
	final AudioItem item;

	Audio24672$18(Audio24672 _outer,
			AudioItem item) {
		this.outer = _outer;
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
