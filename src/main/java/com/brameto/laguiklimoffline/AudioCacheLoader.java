/*
 * Handles each load request on the IntentService worker thread, one at a time, and answers it with
 * exactly one local broadcast: LOADED, FILE_NOT_FOUND or ERROR. onHandleIntent checks the name,
 * reads the file and hands the map over before it broadcasts, so a receiver of LOADED always finds
 * the map registered.
 */
package com.brameto.laguiklimoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads a cache file of the app's files into a new AudioCacheMap and
 * registers it with AudioCacheService under the file's name, where the service's loader receiver
 * picks it up. MERGE_AND_DELETE is only passed back, so the receiver knows what the load was for.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, not in the constructor, because the service has no usable Context
        // before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The map is created without listeners: the service attaches its own when the map becomes
     * current. A file that is not there is FILE_NOT_FOUND rather than ERROR, since a first start
     * has no list yet.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the system restarts it; nothing is reported in
        // that case.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.MERGE_AND_DELETE", false);
        // A missing name is reported as ERROR, and the broadcast carries the null or empty name as
        // it came.
        if (filename == null || filename.length() == 0) {
            broadcast("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        try {
            // Resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            // A directory at that path is also reported as not found.
            if (!file.isFile()) {
                broadcast("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
                return;
            }
            // If the file is bad, readFrom throws before any item is added, and the map is then
            // dropped without being registered.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.readFrom(file);
            AudioCacheService.registerCache(filename, cacheMap);
            broadcast("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            // The file went away between the check and the read.
            broadcast("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException | IllegalArgumentException e) {
            // getFileStreamPath throws IllegalArgumentException for a name with a path separator.
            e.printStackTrace();
            broadcast("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        // CATEGORY_DEFAULT lets receivers whose filters list that category match this broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
        intent.putExtra("com.brameto.laguiklimoffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        // LocalBroadcastManager delivers only inside this process, on the main thread.
        broadcaster.sendBroadcast(intent);
    }
}
