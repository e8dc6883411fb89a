package com.brameto.laguiklimoffline;

/**
 * State of one URL in an AudioCacheMap. The map hands out copies, so callers on other threads read
 * a consistent snapshot and never change the map through an item.
 */
public class CacheItem {

    /**
     * One set for both the download state (QUEUED to DOWNLOADED, CANCELLED, ERROR) and the player
     * state (PLAYING, STREAMING, PAUSED, STOPPED), because a list row shows whichever happened
     * last. The names are written to the cache file, so renaming a constant makes saved items read
     * back as NONE.
     */
    public enum CacheItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Returned for every URL that has no item, so callers can read fields without a null check.
     * It is shared, so nothing may write to it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True only once the whole file is in the cache directory under fileName. A status of
     * DOWNLOADED with this flag false means the file has been found missing since.
     */
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * Name of the file inside the cache directory, not a path. Empty until a download is started.
     */
    public String fileName = "";
    /**
     * Size in bytes as reported to AudioCacheService.setItemSize; 0 when unknown.
     */
    public int size;
    /**
     * Where playback of this URL last stopped, in milliseconds from the start.
     */
    public int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy, used by the map to hand out snapshots and to merge items between
     * maps.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.fileName = fileName;
        item.size = size;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
