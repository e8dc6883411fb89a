/*
 * Saves one in-memory cache list to the app's private files from a foreground service.
 * onStartCommand goes to the foreground, records the start id and queues the save on a single
 * worker thread. save looks the map up in AudioCacheService's registry by the file name from the
 * intent, writes it, and reports SAVED, CANCELLED or ERROR by local broadcast with that name. The
 * worker then posts finish back to the main thread, where only the job of the newest start drops
 * the notification and stops the service.
 */
package com.brameto.laguiklimoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes a registered AudioCacheMap to the app's file of the same name. It is started with
 * ContextCompat.startForegroundService, so it goes to the foreground at once, and the write is
 * finished even when AudioCacheService, which asked for it, is already gone.
 */
public class AudioCacheSaver extends Service {

    /**
     * Not R.id.audio_download_notification: that one belongs to AudioCacheService, and stopping
     * this service's foreground state would remove the download notification with it.
     */
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    /**
     * Each result broadcast carries the FILENAME extra, so a receiver can tell which list it is
     * about.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * One thread, so two saves run one after the other and the later one wins on disk.
     */
    private ExecutorService executor;
    /**
     * Brings the end of each job back to the main thread, so lastStartId is only ever read and
     * written there.
     */
    private Handler mainHandler;
    /**
     * The newest start id, touched on the main thread only. The service stops when the job of
     * this id is done.
     */
    private int lastStartId;

    /**
     * Shared with AudioCacheUpdater, which also writes the list in the foreground. The channel is
     * created here too, since this may run when AudioCacheService never has in this process, and
     * startForeground fails on API 26 and later for a channel that does not exist. Creating an
     * existing channel changes nothing.
     */
    static Notification buildNotification(Context context) {
        // NotificationChannel exists only from API 26; on older releases the channel id given to
        // the builder below is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The id "audio_cache" must match the one given to the builder below, or on API 26
                // and later the notification has no channel to post to.
                NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // Low importance, ongoing and alerting only once: the notification stays while the service
        // is in the foreground, without sound or a new alert for each save.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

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

    /**
     * startForeground comes first, before anything can fail, because a service started with
     * startForegroundService that does not call it in time is stopped by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        lastStartId = startId;
        // A null intent is still handled: save then broadcasts ERROR with a null name.
        final String filename = intent != null ? intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME") : null;
        // filename and startId are captured as finals, so each queued job saves and finishes its
        // own start even after later starts have changed lastStartId.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                save(filename);
                // finish is posted after save returns, whatever its outcome, so every start is
                // matched by exactly one finish on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(startId);
                    }
                });
            }
        });
        // If the process is killed, the system does not restart the service to redo the save.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread. No registered map means nothing to save, which is reported as
     * CANCELLED; a missing name or a failed write as ERROR.
     */
    private void save(String filename) {
        if (filename == null || filename.length() == 0) {
            broadcast("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        // The map is fetched when the job runs, not when the start arrived, so a queued save
        // writes the list as it stands when its turn comes.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            broadcast("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }
        try {
            // getFileStreamPath resolves the name inside the app's private files directory; SAVED
            // is sent only after writeTo has returned.
            cacheMap.writeTo(getFileStreamPath(filename));
            broadcast("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException | IllegalArgumentException e) {
            // getFileStreamPath throws IllegalArgumentException for a name with a path separator.
            e.printStackTrace();
            broadcast("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Only the job of the newest start stops the service; an older one finishing leaves the
     * notification up for the saves still queued.
     */
    private void finish(int startId) {
        // Example: starts 1 and 2 arrive before job 1 ends; job 1 then sees lastStartId 2 and does
        // nothing, and job 2 stops the service.
        if (startId == lastStartId) {
            stopForeground(true);
            // stopSelf(startId) does nothing when a newer start has arrived since, so a start that
            // comes in between the post and this call keeps the service running.
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        // Lets a running write finish; nothing new is accepted.
        executor.shutdown();
        super.onDestroy();
    }
}
