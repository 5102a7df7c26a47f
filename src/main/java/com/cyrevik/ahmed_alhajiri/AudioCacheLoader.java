/*
 * Loads a cache file into an AudioCacheMap on the IntentService worker, registers it with
 * AudioCacheService under the same file name and broadcasts the outcome locally.
 */
package com.cyrevik.ahmed_alhajiri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app file FILENAME into a new map and registers it under that name.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Requests are handled one after another on a single worker thread; FILENAME is echoed in
        // the reply so receivers can tell which file it was about.
        String filename = request.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String action = "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED";
        // The action stays LOADED unless reading fails. A missing file and other read errors give
        // separate actions, and in both cases nothing is registered.
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.example.audioplayer.AudioCacheLoader.broadcast.ERROR";
        }
        // MERGE_AND_DELETE is passed through unchanged, and is false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.audioplayer.extra.FILENAME", filename)
                .putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                        request.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)));
    }
}
