/*
 * Marks one downloaded track in a cache list file from a foreground service. onStartCommand
 * accepts only the SET_DOWNLOADED action and queues setDownloaded on a single worker thread; any
 * other start is finished at once. setDownloaded updates the map registered under that file name,
 * or one read from or begun for the file, writes it back, and echoes the request's extras in a
 * SAVED or ERROR local broadcast. Each job ends on the main thread in finish, where only the
 * newest start id stops the service.
 */
package com.brameto.laguiklimoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a cache file other than the one in use, so a download started
 * before the user switched lists is not lost. Started with ContextCompat.startForegroundService
 * by AudioCacheService, hence foreground at once.
 */
public class AudioCacheUpdater extends Service {

    /**
     * Its own id, so stopping this foreground state leaves the saver's and the downloads'
     * notifications alone.
     */
    private static final int NOTIFICATION_ID = 0x0ac5a7e2;

    private LocalBroadcastManager broadcaster;
    /**
     * One thread, so two updates of one file cannot read the same old list and lose each other's
     * item.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * The newest start id, written in onStartCommand and read in finish, both on the main thread.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The foreground comes first for every start, even one with an unknown action that
        // finishes straight away.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        lastStartId = startId;
        // The intent is captured as final, so the worker reads its extras after onStartCommand has
        // returned.
        if (intent != null && "com.brameto.laguiklimoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    setDownloaded(intent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(startId);
                        }
                    });
                }
            });
        } else {
            // A start with no intent or another action is ended at once; when it is the newest,
            // the service and its notification go away.
            finish(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread. The registered map is updated when there is one, so the list in
     * memory and the file agree; otherwise the file is read, or a new list is begun when it does
     * not exist yet. The file name is taken from PATH, since the item stores names inside the
     * cache directory.
     */
    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.laguiklimoffline.extra.KEY");
        String path = intent.getStringExtra("com.brameto.laguiklimoffline.extra.PATH");
        // All three extras must be present and non-empty; otherwise the request is echoed back as
        // ERROR and no file is touched.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // When no list is registered under this name, the change goes to disk only: this
                // map is built for the one write and is not registered anywhere.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.isFile()) {
                    cacheMap.readFrom(file);
                }
            }
            // Example: PATH ".../abc.mp3" stores "abc.mp3" under KEY; the item is then flagged
            // downloaded with status DOWNLOADED before the whole list is written.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.writeTo(file);
            broadcast("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | IllegalArgumentException e) {
            // getFileStreamPath throws IllegalArgumentException for a name with a path separator.
            e.printStackTrace();
            broadcast("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    /**
     * All incoming extras go back, so the receiver gets KEY and PATH, and AUTOPLAY with
     * AUTOPLAY_INTENT to replay.
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            // putExtras copies the whole bundle, so the reply also carries AUDIO_CACHE_FILENAME
            // and anything else the sender added.
            intent.putExtras(extras);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void finish(int startId) {
        // As in AudioCacheSaver, a job whose start id is no longer the newest leaves the service
        // running for the later ones.
        if (startId == lastStartId) {
            stopForeground(true);
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        // Updates already queued still run after shutdown; no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }
}
