package com.brameto.laguiklimoffline;

import android.os.Environment;

/**
 * The conditions under which cached files can be read and new downloads started. The cache
 * directory is on external storage, so without it no cached file is reachable.
 */
final class CacheConditions {

    private CacheConditions() {
    }

    /**
     * True only while external storage is mounted for reading and writing; MEDIA_MOUNTED_READ_ONLY
     * counts as unavailable, since a download could not be written there.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A download needs both somewhere to write and a network to read from.
     */
    static boolean isDownloadAllowed() {
        return isStorageAvailable() && ConnectivityChecker.isAvailable();
    }
}
