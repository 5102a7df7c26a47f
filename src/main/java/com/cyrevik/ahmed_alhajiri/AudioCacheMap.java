/*
 * Keeps one cache item per URI in a concurrent map; any setter creates the item the first time it
 * touches a key. Unknown keys give a fresh default item or an empty path, never null. write and
 * read define the binary file that save and load use in app storage. merge combines two maps and
 * deletes the other map's copy of a file that both downloaded, reporting through deleteListener,
 * while statusListener hears every setStatus call.
 */
package com.cyrevik.ahmed_alhajiri;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items keyed by URI. The saver and updater services read and write it on their worker
 * threads, so the items are kept in a concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String hash, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public CacheItem getItem(String key) {
        // An unknown key gives a new default item, so changes to the returned object never reach
        // the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    // The item of key, created when absent.
    private CacheItem item(String key) {
        // putIfAbsent keeps two threads from each storing their own item for one key; the thread
        // that loses gets the stored item and its new one is dropped.
        CacheItem item = new CacheItem();
        CacheItem old = items.putIfAbsent(key, item);
        return old != null ? old : item;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        item(key).status = status;
        StatusListener listener = statusListener; // It may be cleared on another thread.
        if(listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Returns an empty string, not null, when the key is unknown or has no file name;
        // otherwise the path under getDirectory.
        if(item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return getDirectory() + "/" + item.fileName;
    }

    // A name-based (MD5) UUID of the URI in hex, plus the extension of the URI's path.
    public String createFileName(String uri) {
        // For a URI whose path ends in song.mp3 this gives 32 hex digits followed by .mp3. The
        // same URI always gives the same name, and a last segment without a dot gives the hex
        // digits alone.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        return dot >= 0 ? name + segment.substring(dot) : name;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio_cache";
    }

    /**
     * Adds the other map's items that this one lacks or holds but not downloaded. Where both hold
     * a URI downloaded under different file names, the other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // The other map's item is copied when this map lacks the key, or holds it undownloaded
            // while theirs is downloaded. progress is not copied and restarts at 0.
            if(mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(key, new CacheItem(theirs.fileName, theirs.downloaded, theirs.status));
            }
            else if(mine.downloaded && theirs.downloaded && !mine.fileName.equals(theirs.fileName)) {
                final String filePath = other.getFilePath(key);
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        // deleteListener is read when the delete finishes, so its value at that
                        // moment decides who is told.
                        if(deleteListener != null)
                            deleteListener.onDeleted(key, filePath, success);
                    }
                }).execute(filePath);
            }
        }
    }

    // File format: item count (int), then per item its key, file name (UTF), downloaded flag
    // (boolean) and status name (UTF).
    public void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items); // The count must match the items.
        out.writeInt(snapshot.size());
        for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF throws NullPointerException for a null string, so every item must have a
            // non-null file name and status.
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads fields in the order write wrote them. Because progress is not stored, loaded items
        // start at 0. An unknown status name makes valueOf throw IllegalArgumentException, and a
        // short file ends in EOFException.
        for(int count = in.readInt(); count > 0; count--) {
            map.items.put(in.readUTF(), new CacheItem(in.readUTF(), in.readBoolean(), CacheItem.ItemStatus.valueOf(in.readUTF())));
        }
        return map;
    }

    // Writes this map to the app file filename. Synchronized so the saver and the updater don't
    // write the same map's file at once.
    public synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's contents; try-with-resources flushes the buffer and
        // closes the stream, even when write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    // Reads the app file filename; FileNotFoundException when there is none.
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return read(in);
        }
    }
}
