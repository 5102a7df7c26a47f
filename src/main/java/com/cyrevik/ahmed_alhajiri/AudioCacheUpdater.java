/*
 * Marks one key of a cache file as downloaded and saves the file. It uses the map registered under
 * that name when there is one, otherwise it loads the map from the app file, and then broadcasts
 * the outcome.
 */
package com.cyrevik.ahmed_alhajiri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Marks a download as done in a cache file other than the service's current one.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is ignored, and no broadcast is sent for it.
        if(!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
            return;
        String filename = request.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = request.getStringExtra("com.example.audioplayer.extra.PATH");
        String action = "com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED";
        try {
            // Using the registered map makes the change visible to whoever holds that map; a map
            // loaded here is dropped after the save.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null)
                map = AudioCacheMap.load(this, filename);
            // Only the last path segment is stored, because getFilePath rebuilds the full path
            // from getDirectory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            // A missing file in load also ends up here, since FileNotFoundException is an
            // IOException.
            action = "com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR";
        }
        // The request's extras include KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
