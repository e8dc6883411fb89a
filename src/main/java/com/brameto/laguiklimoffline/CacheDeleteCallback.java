package com.brameto.laguiklimoffline;

/**
 * Listener for deleting a merged cache file. It ignores the result.
 */
final class CacheDeleteCallback implements FileDeleteTask.FileDeleteListener {
    final AudioCacheService service;
    final String path;

    CacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean deleted) {
        // No follow-up after deleting a merged cache file.
    }
}
