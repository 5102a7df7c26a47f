/*
 * A mutable record shared by reference between AudioCacheMap and its callers: writes to an item
 * fetched through the map change the map's entry.
 */
package com.cyrevik.ahmed_alhajiri;

// One cached URI: its file name in the cache folder, whether it was downloaded, its status and
// download progress in percent.
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Default values: empty file name, not downloaded, READY and progress 0. AudioCacheMap.write
     * needs fileName and status to be non-null.
     */
    public String fileName = "";
    public boolean downloaded;
    public ItemStatus status = ItemStatus.READY;
    /**
     * Kept only in memory, because AudioCacheMap's file format does not store it.
     */
    public int progress;

    public CacheItem() {
    }

    public CacheItem(String fileName, boolean downloaded, ItemStatus status) {
        this.fileName = fileName;
        this.downloaded = downloaded;
        this.status = status;
    }

    // A fresh item each time, so callers can't change a shared one.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
