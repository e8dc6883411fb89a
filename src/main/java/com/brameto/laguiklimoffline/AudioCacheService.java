/*
 * Keeps the list of cached audio downloads for one selected list file, and runs downloads, saves
 * and loads through separate services that report back by local broadcasts. Callers pick a list
 * file with selectCache or the LOAD_CACHE action, and ask for downloads, deletions and saves
 * through the public methods or onStartCommand actions. Four inner receivers take the results of
 * the downloader, saver, loader and updater services, update the current AudioCacheMap and
 * re-broadcast the results under this service's own actions. A foreground notification stays up
 * while downloads are outstanding. Maps are shared by filename in a static registry, and each
 * status change stamps a time, so unsaved changes can be saved when the last download ends or the
 * service is destroyed.
 */
package com.brameto.laguiklimoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from list filename to its map, created on first registration and shared by
     * every instance of the service. ConcurrentHashMap rejects null keys and values, which
     * registerCache keeps out through its checks.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Size argument given to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * In-process broadcast manager used both to send this service's broadcasts and to register the
     * four receivers. It is set in onCreate, so no broadcast method may run before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Filename of the load in progress, or empty. startLoader skips a second request for the same
     * file, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when they
     * name this file.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty. Only saver results that name this file are
     * handled, so starting a save for another file makes the results of the earlier save be
     * ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the last status change, loaded list or merge; hasUnsavedChanges compares
     * it with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * The last change time when the running save was started: the changes that the save writes.
     */
    private long savingChangeTime;
    /**
     * URLs whose downloads this instance started or saw begin. The set is null rather than empty,
     * because every removal path sets it to null once the last URL leaves.
     */
    private Set<String> pendingUrls;
    private AudioCacheApi.AudioCacheStatusListener externalListener;
    /**
     * List filename whose map is in cache; it stays empty until selectCache or a load switches to
     * a file. Downloads carry this name so their results can be matched back to the list.
     */
    private String currentFilename="";
    /**
     * Filename whose load waits for the running save to end. The saver receiver starts that load
     * once any save result arrives, and startLoader clears the name when the file is loaded
     * directly.
     */
    private String pendingFilename = "";
    /**
     * Count of downloads that the foreground notification stands for. It goes up once per started
     * download and down once per finished, cancelled or failed pending download; when it reaches
     * zero, changes are saved and stopForeground is called.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raises the count before it posts or reposts the foreground notification, so each call must
     * be matched by one of the decrements in the receivers, or the notification stays up.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a filename, or removes the entry when the map is null. Null or empty
     * filenames are ignored, so no map is ever registered under an empty currentFilename.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Reads a flag kept in the service's private preferences under the key notfound_ followed by
     * the filename. It is false for an empty name and for a name never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Sets that flag with apply, which writes in the background. Nothing in this class clears it,
     * so once a filename is marked, mergeAndDelete skips it for good.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for a filename unless a save of that same file is already running.
     * The map is registered first, so getCache finds it under the filename the intent carries. The
     * current lastChangeTime is recorded so that a SAVED result moves lastSavedTime only up to the
     * changes this save covers.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
                savingFilename = filename;
                savingChangeTime = lastChangeTime;
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService on earlier versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader service for a filename unless that file is already loading. If this was
     * the file waiting on a save, its wait is dropped, because the load is now under way.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * With no registered map, a new one becomes current at once and a load is started; the
     * LOADED broadcast later calls back here. With carryOver set, the entries of the previous map
     * are merged into the new or registered map before it becomes current.
     */
    private void switchCache(String filename,  boolean carryOver) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            AudioCacheMap previous = cache;
            // A fresh empty map stands in for the list until the loader reports LOADED.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (carryOver && previous != null) {
                cache.mergeFrom(previous);
            }
            cache.statusListener = statusListener;
            // Registered before the load, so a second switchCache for this filename, such as the
            // one the LOADED handler makes, takes the else branch and does not start another load.
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // A registered map may come from elsewhere or may have lost its listeners in
            // onDestroy, so both listeners are attached again before it becomes current.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself, which is the case when
            // LOADED finds the very map this method registered.
            if (carryOver && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set in both branches, so the current filename changes at once, even while its load is
        // still running.
        currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Both values are wall-clock milliseconds. Any status change after those that the last
     * confirmed save wrote counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 starts a save with savingChangeTime 1000, another change comes
        // at 1500, and SAVED then sets lastSavedTime to 1000. Since 1500 > 1000, the list still
        // counts as unsaved. Both times start at 0, so nothing is unsaved before the first change.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Saves the current map under its own filename; selectCache does this before it switches away
     * from the list.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Called when the last download ends and from onDestroy. It saves under currentFilename, and
     * startSaver skips the save while that name is still empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Creates the set lazily. ArraySet keeps one copy of each URL, so a URL added twice needs only
     * one removal.
     */
    private void addPendingUrl(String from) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(from);
    }

    /**
     * Reports that a requested URL already has its file at the given path and that no download was
     * started. Like every broadcast in this class, it goes through LocalBroadcastManager, so it
     * reaches only receivers registered in this app process.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", from);
        intent.putExtra("com.brameto.laguiklimoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", from);
        intent.putExtra("com.brameto.laguiklimoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", from);
        intent.putExtra("com.brameto.laguiklimoffline.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE extra, used where no file or message is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every AudioCacheMap this class creates or adopts; it turns a map's delete result
     * into a DELETED broadcast or an ERROR whose message names the path. It is declared before
     * cache, whose initializer reads it, because Java runs field initializers in textual order.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteListener = new AudioCacheMap.AudioCacheDeleteListener() {
        @Override
        public void onDelete(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true. It then re-broadcasts the status by its enum name and passes it to
     * the external listener when one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brameto.laguiklimoffline.extra.STATUS", status.name());
            intent.putExtra("com.brameto.laguiklimoffline.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Starting map, used before any list is selected. It relies on deleteListener being set
     * already, because of field order. onCreate replaces it only when it is null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Builds the download notification once, on the audio_cache channel that onCreate creates on
     * Android O and later. One builder is reused, so text and progress set by one caller stay in
     * later builds until someone changes them; downloadWithOptions resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                        getApplicationContext(),
                        "audio_cache"
                    )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * True only for a non-null URL that is in a non-null set.
     */
    boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connectivity checks in downloadWithOptions and deleteCache depend on this being
        // initialised first.
        ConnectivityChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. This channel has low importance,
        // is hidden on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that survived from construction is kept; only a missing map or the shared EMPTY
        // map is replaced, and the status listener is attached in every case.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // The downloader filter covers DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR,
            // all of which FileDownloaderReceiver handles.
            final IntentFilter filter = new IntentFilter("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brameto.laguiklimoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brameto.laguiklimoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguiklimoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh instance has no save in progress, so the marker starts empty;
                // loadingFilename is reset the same way below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive after this point no longer
        // reach this instance, including the result of the save started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before cache is cleared: startSaver skips a null map, so running it later
        // would drop the last unsaved changes.
        saveIfChanged();
        // The map may stay in the static registry after this instance is gone, so its listeners
        // are removed to stop it calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up. The other actions are handled below, SET_ITEM does
        // nothing, and unknown actions are ignored.
        if (!action.equals("com.brameto.laguiklimoffline.AudioCache.action.START")) {
            if (action.equals("com.brameto.laguiklimoffline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current list file.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save is skipped when hasUnsavedChanges is false;
                // without it, the save goes ahead, subject to startSaver's own checks.
                boolean onlyIfChanged = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.brameto.laguiklimoffline.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoader(filename);
            } else if (action.equals("com.brameto.laguiklimoffline.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action.
            } else if (action.equals("com.brameto.laguiklimoffline.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", false);
                // The optional AUTOPLAY_INTENT is passed on with the download and sent when the
                // file arrives.
                PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT");
                downloadWithOptions(uri, overwrite, autoplay, pendingIntent);
            } else if (action.equals("com.brameto.laguiklimoffline.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                deleteCache(uri);
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service until it
        // is started again explicitly.
        return START_NOT_STICKY;
    }

    /**
     * These accessors return an empty item, false or an empty string once onDestroy has cleared
     * the map, and the setters below then do nothing.
     */
    public CacheItem getCacheItem(String filename) {
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }

    public boolean isDownloaded(String filename) {
        return cache != null && cache.contains(filename);
    }

    public boolean isCached(String filename) {
        return cache != null && cache.isCached(filename);
    }

    public String getCachePath(String filename) {
        return cache != null ? cache.getPath(filename) : "";
    }

    public String getCacheKey(String filename) {
        return cache != null ? cache.getKey(filename) : "";
    }

    public void setItemStatus(String filename, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    public void setItemStatusAt(String filename, int index, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatusAt(filename, index, status);
        }
    }

    public void setItemFlag(String filename, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(filename, flag);
        }
    }

    public void setItemSize(String filename, int size) {
        if (cache != null) {
            cache.setSize(filename, size);
        }
    }

    /**
     * Kept on the cache item, so it is saved and loaded with the list and survives the player
     * service. It is no status change: nothing is broadcast, and the list is not marked unsaved
     * for it alone.
     */
    public void setPlaybackPosition(String uri, int positionMs) {
        if (cache != null) {
            cache.setPlaybackPosition(uri, positionMs);
        }
    }

    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Merges another list file into the current one and deletes that file. Nothing starts for an
     * empty name, the current file or a name marked not found. The loader runs with
     * MERGE_AND_DELETE, and the merge itself happens when the loader receiver gets LOADED.
     * loadingFilename is not set here, so this load neither blocks nor counts as the regular load.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
            intent.putExtra("com.brameto.laguiklimoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started. Returns false with no cache, an empty URL, or no connectivity. The
     * foreground notification is shown only when a download is started.
     */
    public boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A URL that is already pending is reported as started again, and the notification count
        // does not change.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether an existing copy is reused here. If the recorded path
            // no longer exists, the code falls through and downloads the file again.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if (new File(path).exists()) {
                    // An existing file is marked READY and reported as already in the cache rather
                    // than as downloaded.
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // Marked QUEUED before the downloader starts, so the item shows as waiting at
                // once.
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // The cache directory is created if it is missing. A name is then generated for
                // the URL and stored on its item, and only after that is the target path read back
                // from the map.
                new File(cache.getDirectory()).mkdirs();
                String filename = cache.generateFilename(fromUri);
                cache.setFilename(fromUri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", autoplay);
                // The current list filename lets the receiver tell whether a result still belongs
                // to the list in use when the download ends.
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite, whatever the caller's overwrite
                // flag was.
                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                // text/html is listed as a type the downloader is told not to accept.
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brameto.laguiklimoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The count goes up here once per started download; each pending DOWNLOADED,
                // CANCELLED or ERROR result brings it down again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                );
                startService(downloadIntent);
                // The URL is added only after the download has been started.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    public boolean downloadDefault(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // Selecting the file that is already current does nothing.
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Switching away from a named list saves that list first; the new list then
                    // becomes current without carrying entries over.
                    saveCurrent();
                    switchCache(filename, false);
                    return;
                } else {
                    // With no list selected yet, entries gathered in the unnamed starting map are
                    // carried into the chosen list. For example, a download requested before any
                    // selection has its item only in that map, and selecting a list merges it in.
                    switchCache(filename, true);
                    return;
                }
            }
            // Reached only when cache is null, after onDestroy; the switch then has no map to
            // carry over.
            switchCache(filename, false);
        }
    }

    /**
     * Returns true whenever the item is cached, even when it has no path or no file. It returns
     * false with no map, an empty name, no connectivity or an item that is not cached. The delete
     * runs in a FileDeleteTask, so its outcome arrives later through the callback.
     */
    public boolean deleteCache(final String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cache.isCached(filename)) {
                    final String path = cache.getPath(filename);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onResult(boolean deleted) {
                                    // The service may have been destroyed before the task
                                    // finished, which leaves cache null.
                                    if (cache == null) {
                                        return;
                                    }
                                    if (deleted) {
                                        // A successful delete clears the downloaded flag and
                                        // resets the status to READY before DELETED is broadcast.
                                        cache.setDownloaded(filename, false);
                                        cache.setStatus(filename, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file that is already missing is marked the same way at once, but
                            // no DELETED broadcast is sent.
                            cache.setDownloaded(filename, false);
                            cache.setStatus(filename, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED result then sets
     * the status and lowers the count in FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.brameto.laguiklimoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Handles the downloader's results. Each result names the list file its download was started
     * for. A result counts for the current list when that name matches currentFilename, or when
     * the URL is in the current map anyway.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True when the broadcast belongs to the cache file currently in use
            boolean fromCache = false;
            String audioCacheFilename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started before any list was chosen carries an empty name, which
            // still matches while currentFilename stays empty; once selectCache switches to a
            // named file, it no longer matches.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                fromCache = true;
            }
            if ("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brameto.laguiklimoffline.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Adding again changes nothing for a URL this instance started, and it
                        // marks a URL that it did not start as pending.
                        addPendingUrl(fromUri);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.brameto.laguiklimoffline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brameto.laguiklimoffline.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // Sends the caller's autoplay intent; a PendingIntent that has
                                    // been cancelled is ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL is removed, because isPending can no longer see it
                        // afterwards.
                        boolean pending = fromCache || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only a pending download lowers the count. When none remain, unsaved
                        // changes are saved and the foreground notification is removed, and the
                        // clamp keeps extra results from pushing the count below zero.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another cache file are recorded through the updater service
                    if (!fromCache) {
                        // When the URL is also in the current map, this branch and the one above
                        // both run for the same result.
                        String toPath = intent.getStringExtra("com.brameto.laguiklimoffline.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // Forwards all of the downloader's extras, plus the list name,
                                    // KEY and PATH, to the updater service for the other list. Its
                                    // SAVED, CANCELLED or ERROR broadcast comes back to
                                    // AudioCacheUpdaterReceiver.
                                    Intent updaterIntent = new Intent(
                                            "com.brameto.laguiklimoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.brameto.laguiklimoffline.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.brameto.laguiklimoffline.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.brameto.laguiklimoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCache || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.brameto.laguiklimoffline.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.brameto.laguiklimoffline.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.brameto.laguiklimoffline.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // The text shown is the last path segment. For example,
                            // /data/audio/a.mp3 gives a.mp3, a path with only backslashes is split
                            // at its last backslash, and a bare name is shown whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = toPath.substring(slash + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place; the byte counts are cast to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.brameto.laguiklimoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCache || cache.contains(fromUri)) {
                        // The status changes only for results that count for the current list, but
                        // the count below goes down for any pending URL.
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    boolean pending = fromCache || isPending(fromUri);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.brameto.laguiklimoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        // The downloader's message is passed on when it has one; otherwise a plain
                        // ERROR is sent. The count is then handled as for CANCELLED.
                        String errorMessage = intent.getStringExtra("com.brameto.laguiklimoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean pending = fromCache || isPending(fromUri);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater service's results for downloads forwarded for another list. SAVED sends
     * the autoplay intent carried over from the downloader's extras and is re-broadcast as
     * DOWNLOADED, whether or not the URL is pending here. All three results lower the count only
     * for a pending URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brameto.laguiklimoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending implies the set is non-null, so the set is used directly here and
                    // in the branches below.
                    if (isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.brameto.laguiklimoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the file recorded in savingFilename; results for other
     * files are ignored. Each handled result clears the marker and starts any load waiting on the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A confirmed save moves lastSavedTime to the last change it wrote, so a change
                    // made while it ran still counts as unsaved.
                    lastSavedTime = savingChangeTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.brameto.laguiklimoffline.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.brameto.laguiklimoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            // Cancelled and failed saves leave lastSavedTime alone, so their changes stay unsaved
            // and a later saveIfChanged writes them again.
            if ("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.brameto.laguiklimoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED with MERGE_AND_DELETE merges another list into the current
     * one. A plain LOADED is applied only when it names the current list, so a load that finishes
     * after a switch to another file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Only a map registered under the loaded name can be merged; without
                            // one, nothing changes and no LOADED is broadcast.
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                // The current entries are merged into the loaded map. That map
                                // then becomes current and is registered under the current
                                // filename, where it takes over the current list.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the file is deleted in a background task.
                                File deleteFile = getFileStreamPath(filename);
                                String path = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    new FileDeleteTask(new CacheDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }
                                // The file is marked not found and removed from the registry, so
                                // it is never merged twice.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged list counts as unsaved and a later save writes
                            // it under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Takes up the map now registered for this name, merging the current map's
                        // entries into it when the two maps differ.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // A freshly loaded list counts as changed, so the next saveIfChanged saves
                        // it again.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is marked so mergeAndDelete never asks for it
                // again; only a regular load of the file in progress reports an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.brameto.laguiklimoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguiklimoffline.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are ignored; only the load in progress reports an error
                // and clears its marker.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
