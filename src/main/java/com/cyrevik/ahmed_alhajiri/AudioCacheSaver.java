/*
 * Saves a registered AudioCacheMap to its app file on the IntentService worker. It runs as a
 * foreground service showing a download notification and afterwards broadcasts SAVED or ERROR
 * together with the file name.
 */
package com.cyrevik.ahmed_alhajiri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map registered under FILENAME to the app file of that name.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Services started with startForegroundService must call startForeground soon after.
    static void startInForeground(Service service) {
        // AudioCacheUpdater also calls this, so both services show the same notification id on the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any request is handled.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String action = "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED";
        try {
            // The map must already be registered under filename, for example by AudioCacheLoader.
            AudioCacheService.getCacheMap(filename).save(this, filename);
        } catch (IOException e) {
            action = "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.audioplayer.extra.FILENAME", filename));
    }
}
