/*
 * Runs a bound and started Android service that keeps an in-memory map of cached audio items and
 * coordinates helper services through local broadcasts. Downloads go to FileDownloader, saving and
 * loading the map go to AudioCacheSaver and AudioCacheLoader, and results for another cache file
 * go to AudioCacheUpdater. Four inner receivers turn the helpers' replies back into map updates
 * and into the service's own AudioCache broadcasts. The static registry cacheMaps hands maps to
 * the saver and loader by file name. savingFile and loadingFile stop duplicate pipeline runs.
 * lastChangeTime and lastSaveTime decide when a save is due, and activeDownloads with
 * pendingDownloads decides when the foreground notification is removed.
 */
package com.cyrevik.ahmed_alhajiri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every API method reads the cacheMap field afresh, because switchCacheFile and merge loads can
 * replace the map object at any time, and onDestroy sets it to null, after which the query methods
 * return their empty defaults.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used only to re-post the download notification with new progress under the same id that
     * startForeground used.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the URIs of downloads counted as pending; it is null whenever empty, since every
     * removal sets it to null once the last entry goes, which is why readers check it for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started by download() and lowered when a pending download finishes,
     * is cancelled or fails; it is clamped at zero, and reaching zero triggers a save and removes
     * the foreground notification.
     */
    private int activeDownloads;
    // Cache maps keyed by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;
    // Name of the cache file in use.
    String currentFile = "";
    // the file that is in the pipeline for loading.
    private String loadingFile;
    // File waiting to be loaded once saving has finished.
    private String pendingLoadFile= "";
    // the file that is in the pipeline for saving.
    private String savingFile;
    /**
     * Together with lastChangeTime, this decides whether a save is needed. The map is dirty only
     * while the last change is newer than the start of the last confirmed save.
     */
    private long lastSaveTime;
    /**
     * Stamped by the status listener and by completed loads. Example: a change at 1000 and a save
     * started at 1200 and confirmed give lastSaveTime 1200, so the map is clean; a change at 1300
     * during that save still counts as unsaved.
     */
    private long lastChangeTime;
    // When the save in the pipeline started; it becomes lastSaveTime once that save is confirmed.
    private long saveStartTime;
    /**
     * Given to every map this service adopts, so deletions done by the map are reported here; a
     * failed delete becomes an ERROR broadcast carrying a localized message that includes the file
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String hash, String filePath, boolean success) {
            if(success)
                broadcastDeleted(hash, filePath);
            else {
                broadcastErrorMessage(hash, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Called after the local STATUS_CHANGE broadcast, and only when it is not null.
     */
    private StatusListener externalListener;
    /**
     * This first map has no status listener until onCreate attaches cacheStatusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener); //This will be replaced by the map of each file.
    /**
     * Attached to whichever map is current, so each item status change marks the map dirty and is
     * announced with the status enum name and the item key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filenameOrUri, CacheItem.ItemStatus status) {
            // Stamping the time here is what makes hasUnsavedChanges, and so saveIfChanged, treat
            // the map as needing a save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", filenameOrUri);
            localBroadcast.sendBroadcast(intent);
            if(externalListener != null)
                externalListener.onStatusChanged(filenameOrUri, status);
        }
    };

    /**
     * Static registry shared across the service and anything that looks maps up by name through
     * getCacheMap. A null map removes the entry. ConcurrentHashMap rejects null keys and values,
     * so both cases are handled before put. Empty or null names are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0)
            return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null)
            return;
        if(cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Reads a flag from the private preferences file under the key "notfound_" plus the name; it
     * returns false for an empty name or a name never marked. The name must not be null, because
     * its length is read before any check.
     */
    static boolean isNotFound(Context context, String filename) {
        if(filename.length() <= 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Sets the flag that isNotFound reads. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a later isNotFound in the same process sees the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /*
    Saving the cache file will take place if there are any changes made after the last save.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) //Nothing to save.
            return;
        // Always saves under currentFile with the map in use; when currentFile is empty,
        // startSaver drops the request.
        startSaver(currentFile, cacheMap);
    }

    // Starts the saver for the given file unless that file is already being saved.
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        // A second request for a file already being saved is dropped rather than queued. Changes
        // made during the running save keep lastChangeTime newer than saveStartTime, so the next
        // saveIfChanged after confirmation picks them up.
        if(filename.equals(savingFile)) // if this file is currently being saved.
            return;
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map must be in the registry under
        // that name before the saver starts.
        registerCacheMap(filename, cacheMap);
        saveIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        // Both markers are set before the saver starts, so the SAVED reply can be matched to this
        // run. Taking the start time before writing means changes made while the file is written
        // still count as unsaved.
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registration creates the registry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    // returns true if there were changes made since the last save.
    private boolean hasUnsavedChanges() {
        // Strict comparison: equal timestamps count as saved. Both fields start at zero, so a new
        // service is clean until the first change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the "audio_cache" builder once and reuses it, so settings persist between builds:
     * download() resets the text to empty, but progress set by an earlier PROGRESS event stays
     * until it is overwritten. On O and later the channel itself is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) { // Create if needed
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // It can't be dismissed
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Only a reply whose name matches savingFile is acted on, and replies for earlier save runs
     * are ignored. Each of SAVED, CANCELLED and ERROR clears savingFile and starts any deferred
     * load, but only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) { // This means the latest
                    // Using the start time rather than the current time keeps changes made during
                    // the save dirty; see the example at lastChangeTime.
                    lastSaveTime = saveStartTime;
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED"); // Let listeners know that this file was saved.
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(outIntent);
                    // Clearing the marker lets startSaver accept the next save of this file.
                    savingFile = ""; // Reset
                    // A load that waited for the save is started now. startLoader also clears
                    // pendingLoadFile when the names match, so the reset below only matters when
                    // startLoader returned early.
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) { // This means the latest
                    // lastSaveTime is left unchanged, so the map stays dirty and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = ""; // Reset
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) { // This means the latest
                    // As with a cancel, the failed save leaves the map dirty. broadcastError sends
                    // an empty FILE extra, so listeners are not told which file failed.
                    broadcastError();
                    savingFile = ""; // Reset
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra. In merge mode the
     * map of another file absorbs the current map, takes its place under currentFile, and that
     * other file is deleted and marked not found. In normal mode only a reply for currentFile is
     * adopted through switchCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    boolean success = false;
                    if(filename != null && filename.length() > 0) {
                        // Merging the current file into itself is skipped; success stays false, so
                        // no LOADED broadcast is sent.
                        if(!filename.equals(currentFile)) {
                            // Loading another map, make it the current one.
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if(map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                // The current map's entries are merged into the loaded map; the
                                // identity check keeps a map from being merged with itself.
                                if(map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // The merged map is registered under currentFile, not under the
                                // loaded name, so a later save of currentFile finds it; the entry
                                // for the loaded name is removed below.
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored, so the merge counts as a success even if the
                                // file remains.
                                File audioFile = getFileStreamPath(filename);
                                String filePath = audioFile.getAbsolutePath();
                                if(audioFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // Result is ignored.
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                success = true;
                                // After this, isNotFound returns true for the merged file's name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                    }
                    if(success) {
                        // The merged entries make the map dirty, so the next saveIfChanged
                        // persists them under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // A normal-mode reply for a file other than currentFile, for example one the
                    // service switched away from, is dropped without further action.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                        // switchCacheFile looks the name up in the registry. If a map is found,
                        // the map in use is merged into it and the found map is adopted. If no map
                        // is registered, a fresh one is created and another load starts.
                        switchCacheFile(filename, true);
                        if(filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // Stamped as a change so that merged entries are saved by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the marker lets startLoader load this file again later.
                        loadingFile = "";
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Replies for a load other than the one in the pipeline are ignored.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // In merge mode a missing file is recorded as not found instead of reported;
                // markNotFound ignores a null or empty name.
                if(intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFile)) { // Not an error if we're only merging
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if(intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored.
                }
                else if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    // Handles the results of the AudioCacheUpdater service.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path =  intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    // When the file is downloaded, check for autoplay option and call the pending intent if necessary.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) { // Autoplay the file.
                        // send() throws CanceledException when the PendingIntent has been
                        // cancelled; that case is ignored and processing continues.
                        PendingIntent autoplay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Not much to do here.
                            }
                        }
                    }
                    // Only a URI still in pendingDownloads lowers the counter, so results for
                    // downloads already settled by FileDownloaderReceiver leave the counter alone.
                    if(isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        activeDownloads--;
                        // Example: with two downloads active, the first completion leaves 1 and
                        // keeps the notification; the second reaches 0, saves the map if it is
                        // dirty and removes the notification.
                        if (activeDownloads <= 0) { // If all the downloads are done now, stop notification.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A non-pending result is still announced, so listeners learn where the
                        // file was stored.
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    // Cancel and error results only settle the bookkeeping; no AudioCache
                    // broadcast is sent from this receiver.
                    if(isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) { // If all the downloads are done now, stop notification.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if(isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) { // If all the downloads are done now, stop notification.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * ArraySet ignores duplicates, so a URI stays listed once however often it is added.
     */
    private void addPendingDownload(String from_uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from_uri);
    }

    // Saves the current cache map under the given file name.
    final void saveFile(String filename) {
        // The map in use is saved whatever name is passed, and startSaver also registers it under
        // that name, so both names then point at the same map object.
        startSaver(filename, cacheMap); // Start the saver service
    }

    /**
     * Makes filename the current cache. An unregistered name gets a fresh empty map, registered at
     * once, and a load is started. Until the load reply arrives, queries answer from that empty
     * map. When the loader reports the file, this method is called again with merge true. If the
     * registry still holds that same empty map, the identity check skips the merge. currentFile is
     * set last, in both branches, so the LOADED reply passes its currentFile check.
     */
    final void switchCacheFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            // An adopted map gets this service's listeners, so its deletions and status changes
            // are reported here.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && map != cacheMap ) {
                // Add the changes of the previous map to the newly loaded one.
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    // Starts the download service unless the file is already being downloaded or is in the cache.
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // Like the other early returns, this one comes before the counter is raised, so a
        // pending URI is counted only once.
        if(isPendingDownload(from_uri)) {
            return true; // no need to download again if it is already being downloaded
        }
        if (cacheMap == null || from_uri == null || from_uri.length() <= 0) {
            return false;
        }
        // Check if it is on cache
        if(!overwrite && cacheMap.isDownloaded(from_uri)) {
            // The downloaded flag alone is not enough: if the file has vanished, the code falls
            // through and downloads it again.
            String filePath = cacheMap.getFilePath(from_uri);
            File cachedFile = new File(filePath);
            if (cachedFile.exists()) {
                // Setting READY fires the status listener, so even a cache hit marks the map
                // dirty.
                cacheMap.setStatus(from_uri, CacheItem.ItemStatus.READY);
                Intent outIntent = new Intent();
                outIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
                outIntent.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
                localBroadcast.sendBroadcast(outIntent);
                return true; // Not downloaded but already there
            }
        }
        // When offline, the method returns false without changing the item status or sending any
        // broadcast.
        if (ConnectionUtils.isConnected()) {
            // QUEUED goes through the status listener, which stamps lastChangeTime and broadcasts
            // the change before the download starts.
            cacheMap.setStatus(from_uri, CacheItem.ItemStatus.QUEUED);
            // Download to the cache folder.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            // The generated name is stored in the map first, because getFilePath below builds
            // TO_PATH from it.
            String fileName = cacheMap.createFileName(from_uri);
            cacheMap.setFileName(from_uri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
            intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getFilePath(from_uri));
            intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
            // Tags the request with the cache file that is current now; when results arrive,
            // FileDownloaderReceiver compares this tag with currentFile to choose between updating
            // this map and handing the result to AudioCacheUpdater.
            intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playIntent);
            }
            intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            // The foreground notification is removed once all downloads have finished.
            Notification notf = getNotificationBuilder().setContentText("")
                    .build();
            // One increment here is paired with one pendingDownloads entry added below; a
            // completion, cancel or error for a pending URI removes the entry and lowers the
            // counter together.
            activeDownloads++; // Keep track of how many downloads we are starting.
            // Calling startForeground for each download re-posts the same notification id, so one
            // notification is shown however many downloads run.
            startForeground(R.id.audio_download_notification, notf);
            startService(intent);
            addPendingDownload(from_uri);
            return true;
        }
        return false;

    }

    // Call the file loader
    final void startLoader(String filenameOrUri) {
        if(filenameOrUri == null || filenameOrUri.length() <= 0)
            return;
        if(filenameOrUri.equals(loadingFile))
            return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.audioplayer.extra.FILENAME", filenameOrUri);
        loadingFile = filenameOrUri;
        startService(loadIntent);
        if(filenameOrUri.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }


    // Receives progress and results from the FileDownloader service.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename_dl = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the cache file that is still current.
            // Results tagged with another cache file still update the current map when it holds
            // the same URI.
            boolean current_cache_file = (filename_dl != null && filename_dl.equals(currentFile)) ;

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Broadcast that the file is downloading.
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if(current_cache_file || cacheMap.hasItem(from_uri)) { // only if this file is in the cache
                        String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setStatus(from_uri, CacheItem.ItemStatus.DOWNLOADING);
                        // Listing the URI here, without raising the counter, makes a download
                        // reported by FileDownloader count as pending, so its later completion
                        // lowers activeDownloads.
                        addPendingDownload(from_uri); // Adding this pending download. It doesn't matter if it is already in the queue
                        Intent intent2 = new Intent();
                        intent2.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
                        intent2.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);
                        localBroadcast.sendBroadcast(intent2);
                    }
                }
            }
            // This is a new if rather than else-if, but the action values differ, so at most one
            // branch runs per broadcast.
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if(current_cache_file || cacheMap.hasItem(from_uri)) { // only if this file is in the cache
                        String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // Set the file as it was successfully downloaded.
                        cacheMap.setDownloaded(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.ItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) { // Autoplay the file.
                            PendingIntent autoplay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Not much to do here.
                                }
                            }
                        }
                        // Computed before the URI is removed below, because the removal would make
                        // isPendingDownload return false.
                        boolean isPending = (current_cache_file || isPendingDownload(from_uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) { // If all the downloads are done now, stop notification.
                                activeDownloads = 0;
                                saveIfChanged(); // Time to save cache file if needed.
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file goes to AudioCacheUpdater with all
                    // original extras plus the cache name, the key and the path. This happens even
                    // when the current map also holds the URI, so both maps can record the file;
                    // the updater replies through AudioCacheUpdaterReceiver.
                    if (!current_cache_file) { // Delegate to the proper updater service.
                        String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if(filename_dl != null && filename_dl.length() > 0
                                && from_uri != null && from_uri.length() > 0
                                && filePath != null && filePath.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null
                                    , getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename_dl);
                            updaterIntent.putExtra("com.example.audioplayer.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.example.audioplayer.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if(current_cache_file || cacheMap.hasItem(from_uri)) { // only if this file is in the cache
                        // Missing extras default to 0. Example: 512000 of 1024000 bytes draws a
                        // half-filled bar; the values are cast to int for setProgress.
                        long progress_bytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                        String contentText = "";
                        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if(toPath != null) {
                            // Shows only the file name: a path ending in "/cache/abc.mp3" gives
                            // "abc.mp3". A backslash is the fallback separator, a path with
                            // neither separator is shown whole, and a missing path leaves the text
                            // empty.
                            int startIndex = toPath.lastIndexOf('/');
                            if(startIndex < 0) {
                                startIndex = toPath.lastIndexOf('\\');
                            }
                            if(startIndex >= 0) {
                                contentText = toPath.substring(startIndex + 1);
                            }
                            else {
                                contentText = toPath;
                            }
                        }
                        // Update notification
                        Notification notif = getNotificationBuilder().setContentText(contentText)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        // Reuses the foreground notification id, so the shown notification is
                        // updated in place rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if(current_cache_file || cacheMap.hasItem(from_uri)) { // only if this file is in the cache
                        // The status change itself is announced through the status listener; no
                        // separate CANCELLED broadcast is sent for downloads.
                        cacheMap.setStatus(from_uri, CacheItem.ItemStatus.CANCELLED);
                        boolean isPending = current_cache_file || isPendingDownload(from_uri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) { // If all the downloads are done now, stop notification.
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if(current_cache_file || cacheMap.hasItem(from_uri)) { // only if this file is in the cache
                        cacheMap.setStatus(from_uri, CacheItem.ItemStatus.ERROR);
                        String error = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        // When the downloader supplied a message, it is sent in the FILE extra of
                        // an ERROR broadcast; otherwise a generic ERROR with an empty FILE is
                        // sent.
                        if(error != null && error.length() > 0) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.example.audioplayer.extra.FILE", error);
                            localBroadcast.sendBroadcast(outIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean isPending = current_cache_file || (from_uri != null && isPendingDownload(from_uri));
                        if(isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) { // If all the downloads are done now, stop notification.
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Check if from_uri is in pendingDownloads
    final boolean isPendingDownload(String from_uri) {
        // Safe to call with a null URI or while the set is null; both cases return false.
        return (pendingDownloads != null) && from_uri != null && pendingDownloads.contains(from_uri);
    }

    @Override
    public final boolean downloadFile(String from_uri) {
        // API entry point: no overwrite, no autoplay and no play intent.
        return download(from_uri, false, false, null);
    }

    /**
     * These setters, like the queries below, do nothing once onDestroy has set cacheMap to null.
     */
    public final void updateProgress(String filenameOrUri, int percent) {
        if(cacheMap != null)
            cacheMap.setProgress(filenameOrUri, percent);
    }
    public final void setItemStatus(String filenameOrUri, CacheItem.ItemStatus status) {
        if(cacheMap != null)
            cacheMap.setStatus(filenameOrUri, status);
    }

    /**
     * Works only while connected and while the item is marked as downloaded; otherwise it returns
     * false. If the file exists, it is deleted in the background and true is returned at once,
     * with the outcome broadcast later. If the file is already gone, the flag is cleared right
     * away. An empty path returns true with no change.
     */
    @Override
    public final boolean deleteCachedFile(final String filenameOrUri) {
        if (cacheMap == null || filenameOrUri == null || filenameOrUri.length() <= 0) {
            return false;
        }
        if(ConnectionUtils.isConnected() && cacheMap.isDownloaded(filenameOrUri)) {
            final String filePath = cacheMap.getFilePath(filenameOrUri);
            if (filePath != null && filePath.length() > 0) {
                File localFile = new File(filePath);
                if(localFile.exists()) {
                    // The callback runs after the delete finishes. It updates the map the file
                    // was in, which stays registered even if this service is destroyed meanwhile.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                map.setDownloaded(filenameOrUri, false);
                                map.setStatus(filenameOrUri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(filenameOrUri, filePath);
                            } else {
                                broadcastErrorMessage(filenameOrUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                    return true;
                }
                else {
                    // The file is missing, so the item is reset synchronously to match what the
                    // callback does after a successful delete.
                    cacheMap.setDownloaded(filenameOrUri, false);
                    cacheMap.setStatus(filenameOrUri, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String filenameOrUri) {
        // Without a map, the result is CacheItem.empty() rather than null, so callers need no null
        // check.
        if(cacheMap != null)
            return cacheMap.getItem(filenameOrUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String filenameOrUri) {
        if(cacheMap != null)
            return cacheMap.hasItem(filenameOrUri);
        return false;
    }

    @Override
    public final boolean isDownloaded(String filenameOrUri) {
        if(cacheMap != null)
            return cacheMap.isDownloaded(filenameOrUri);
        return false;
    }

    @Override
    public final String getFilePath(String filenameOrUri) {
        // Without a map, an empty string is returned rather than null.
        if(cacheMap != null)
            return cacheMap.getFilePath(filenameOrUri);
        return "";
    }

    public final void setItemFlag(String filenameOrUri, boolean downloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(filenameOrUri, downloaded);
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT, so a local receiver's filter must list that
     * category to receive these intents.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(cancelledIntent);
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        // Let them know that the file has been downloaded.
        Intent outIntent = new Intent();
        outIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
        outIntent.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);
        localBroadcast.sendBroadcast(outIntent);
    }

    /**
     * Carries an empty FILE extra and no message, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds ERROR_MESSAGE, and FILE names the item
     * concerned.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.audioplayer.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(deletedIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, which clients use through
        // AudioCacheApi.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every receiver registration below goes through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        ConnectionUtils.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On O and later a notification needs an existing channel, so "audio_cache" must exist
        // before download() first calls startForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            // Keeps the download notification off the lock screen and free of badge, lights and
            // vibration; low importance also means it makes no sound.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY map, so the status listener below is never
        // attached to that shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            // Local broadcasts match only when each category in the intent is in the filter, so
            // the helper services' broadcasts must carry CATEGORY_DEFAULT to arrive here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // The marker starts empty so that the first save is not mistaken for one already
                // running; loadingFile is reset the same way below.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Nothing is released; the cache map stays in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; the intent and its action must not be null, since equals is
        // called on the action directly.
        String action = intent.getAction();
        if(action.equals("com.example.audioplayer.AudioCache.action.START")) {
            // Nothing to do; the service is already running.
        }
        else if("com.example.audioplayer.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            boolean testChanges = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            // An empty FILENAME falls back to currentFile; if both are empty, startSaver drops the
            // request.
            if((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED set to true saves only a dirty map; left false, the map is saved
            // even when it has no changes.
            if(!testChanges || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if("com.example.audioplayer.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if("com.example.audioplayer.AudioCache.action.SET_ITEM".equals(action)) {
            // Not handled.
        }
        else if("com.example.audioplayer.AudioCache.action.DOWNLOAD".equals(action)) {
            String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            // The boolean result is ignored; callers learn the outcome only through the
            // broadcasts.
            download(from_uri, overwrite, autoplay, playIntent);
        }
        else if("com.example.audioplayer.AudioCache.action.DELETE".equals(action)) {
            String from_uri =  intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteCachedFile(from_uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply reaches the service while it is
        // torn down.
        if(downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final saveIfChanged below start even if a save of
            // the same file was still running; its reply will not be received.
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache map if it has changed since the last save.
        saveIfChanged();
        if(cacheMap != null) {
            // The map can stay in the static registry after this service ends, so its listeners
            // are detached and it no longer calls into this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With cacheMap null, the API methods return their defaults instead of touching a map.
        cacheMap = null;
        super.onDestroy();
    }
}
