/*
 * Operations the activity calls on the bound cache service, each keyed by a file name or URI; the
 * activity uses isDownloaded, downloadFile and deleteCachedFile.
 */
package com.cyrevik.ahmed_alhajiri;

// What the binder's users (the activity) may ask of AudioCacheService.
public interface AudioCacheApi {
    boolean downloadFile(String from_uri);
    boolean deleteCachedFile(String filenameOrUri);
    CacheItem getItem(String filenameOrUri);
    boolean hasItem(String filenameOrUri);
    boolean isDownloaded(String filenameOrUri);
    String getFilePath(String filenameOrUri);
}
