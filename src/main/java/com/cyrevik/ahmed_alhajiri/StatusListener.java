/*
 * Callback receiving a cache item's new status, keyed by its file name or URI.
 */
package com.cyrevik.ahmed_alhajiri;

public interface StatusListener {
    void onStatusChanged(String filenameOrUri, CacheItem.ItemStatus status);
}
