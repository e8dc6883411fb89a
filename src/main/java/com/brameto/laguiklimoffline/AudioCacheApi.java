/*
 * Bound clients use these calls to query and change cache items and to start, select, delete or
 * cancel downloads, each keyed by a URL. Changes of status come back through the nested listener
 * rather than as return values, so a client that shows statuses must register one and be ready to
 * switch to the main thread itself.
 */
package com.brameto.laguiklimoffline;

import android.app.PendingIntent;

/**
 * The cache operations that AudioCacheService offers its bound clients. The argument named
 * filename is the URL that keys the cache item, as in the service.
 */
public interface AudioCacheApi {

    /**
     * Told about every change of an item's status. It may be called on a worker thread, since the
     * downloader results and the playlist sync change statuses off the main thread.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
    }

    CacheItem getCacheItem(String filename);

    boolean isDownloaded(String filename);

    boolean isCached(String filename);

    String getCachePath(String filename);

    String getCacheKey(String filename);

    void setItemStatus(String filename, CacheItem.CacheItemStatus status);

    void setItemStatusAt(String filename, int index, CacheItem.CacheItemStatus status);

    void setItemFlag(String filename, boolean flag);

    void setItemSize(String filename, int size);

    String getCacheDirectory();

    void mergeAndDelete(String filename);

    boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadDefault(String fromUri);

    void selectCache(String filename);

    boolean deleteCache(String filename);

    void cancelDownload(String fromUri);

    void setPlaybackPosition(String uri, int positionMs);
}
