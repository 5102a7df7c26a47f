/*
 * Single-method callback that receives a TrackInfo.
 */
package com.cyrevik.ahmed_alhajiri;

interface TrackInfoListener {
	void onTrackInfoReceived(TrackInfo trackInfo);
}
