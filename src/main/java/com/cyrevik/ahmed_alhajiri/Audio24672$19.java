package com.cyrevik.ahmed_alhajiri;

import android.widget.Toast;

final class Audio24672$19 implements Runnable {
	final Audio24672 outer;

	Audio24672$19(Audio24672 _outer) {
		this.outer = _outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
