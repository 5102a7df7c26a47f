/*
 * Prints the launcher's first screen, and optionally the result of one tap, for reading on the
 * console rather than asserting. The host is made before the activity so statics are cleared and
 * the cache service can be bound. The list is printed only after it fills, and a tap's outcome is
 * checked in the order toast, info dialog, grown list.
 */
package com.cyrevik.ahmed_alhajiri;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test of the suite: runs the launcher activity under
 * Robolectric, with AndroidHost as the system, and prints what the screen shows. With -Dtap=N it
 * taps track N (from 0) and prints the info dialog, the toast or the grown list that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		final AndroidHost host = new AndroidHost();
		final Audio24672 activity = Robolectric.buildActivity(Audio24672.class).setup().get();
		final ListView list = activity.findViewById(R.id.track_list);
		// The list fills later, from work that settle runs and from the activity's own thread;
		// await fails after 10 s.
		host.await(() -> list.getAdapter().getCount() > 0);
		System.out.println("== " + activity.getTitle() + " ==");
		final android.view.View header = activity.findViewById(R.id.header);
		System.out.println("[header image " + header.getWidth() + "x" + header.getHeight() + "]");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(i + ". " + list.getAdapter().getItem(i));
		}
		final String tap = System.getProperty("tap");
		if (tap == null) {
			return;
		}
		// A tap value that is not an integer throws NumberFormatException.
		shadowOf(list).performItemClick(Integer.parseInt(tap));
		// The count before the tap, so added playlist entries show as growth.
		final int count = list.getAdapter().getCount();
		// The progress dialog is an AlertDialog too, so the info dialog is known by infoReady.
		host.await(() -> ShadowToast.getLatestToast() != null || activity.infoReady
				|| list.getAdapter().getCount() > count);
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		} else if (activity.infoReady) {
			// The latest AlertDialog is the info dialog once infoReady is set.
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("[dialog] " + shadowOf(dialog).getTitle());
			System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
				final Button button = dialog.getButton(which);
				System.out.println("[" + button.getText() + (button.isEnabled() ? "]" : " (off)]"));
			}
		} else {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println(i + ". " + list.getAdapter().getItem(i));
			}
		}
	}
}
