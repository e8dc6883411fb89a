/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * to in-process receivers through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents; onHandleIntent handles the first three one at a time on the worker thread, while CANCEL
 * is caught earlier in onStartCommand on the main thread. Every step writes a PlaylistStatus into
 * private SharedPreferences, so the static helpers can ask from any context whether work is in
 * progress. A static playlist field carries data between jobs: a successful load or expand stores
 * its result there, and a later EXPAND or SAVE reads it back.
 */
package com.brameto.laguiklimoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594141305_d608533759_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the status, and is the prefix shared by every
     * action and broadcast string below; the EXTRA keys use a different prefix.
     */
    private static final String BASE_NAME = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager";
    private static final String ACTION_LOAD = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.action.CANCEL";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_ERROR = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brameto.laguiklimoffline.Audioplayer_1594141305_d608533759.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.brameto.laguiklimoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brameto.laguiklimoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brameto.laguiklimoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brameto.laguiklimoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguiklimoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguiklimoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguiklimoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes or
     * cancels them while onHandleIntent works on them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared between successive jobs and
     * callers of getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
     * counts as loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594141305_d608533759_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN if none was written yet.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(BASE_NAME,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each status query rereads SharedPreferences instead of using the instance field, so it works
     * without a live service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1594141305_d608533759_PlaylistManager() {
        super(Audioplayer_1594141305_d608533759_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, savePlaylist has replaced loader with a loader that writes the file, so
        // that loader is left alone and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra present the max age defaults to 86,400,000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, because a CANCEL from the main thread may arrive
                // while the load is running. The cancelled status then overrides whatever
                // loadPlaylist set, and an error broadcast goes out in place of the loaded or
                // not-loaded one.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The not-loaded broadcast carries the status loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist a previous load or expand stored in the static
                // field; if none is there the job fails at once.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept in a local so the error broadcasts further down can name the
                // playlist.
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // All four array IDs default to 0 when missing. Resources.getStringArray throws
                // Resources.NotFoundException for an invalid ID, so callers must supply every one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename is null, and "".equals(null) is false, so saving can still be
                // requested; savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is assigned to the field before expand runs, so a CANCEL or
                        // onDestroy on the main thread can reach it while the arrays are
                        // processed.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the metadata that is not passed to the constructor from the
                            // loaded playlist, so the expanded playlist keeps its description,
                            // category, author and cover.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.coverImage = playlist.coverImage;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during expand is checked before the result is used, so a cancelled
                // expansion is never broadcast or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The broadcast that follows replaces the static loaded playlist with the
                    // expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving runs only after the expanded broadcast has stored the new playlist,
                    // so what gets saved is the expanded playlist.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is stored as the loaded playlist at the moment this job runs;
                // savePlaylist reports a null playlist or a missing filename as ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * IntentService runs onStartCommand on the main thread before it queues the intent. Handling
     * CANCEL here lets it reach a job that is already running, instead of waiting behind it in the
     * queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which brings onDestroy and its cancellation of any running
                // loader or expander. The CANCEL intent still goes through the queue, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * All action and broadcast names begin with this string, so receivers can match any message
     * from this service by prefix.
     */
    public static String getActionPrefix() {
        return Audioplayer_1594141305_d608533759_PlaylistManager.BASE_NAME + ".";
    }

    /**
     * The status this sets (FRESH, STALE, NOT_FOUND or ERROR_LOADING) is read by onHandleIntent
     * when it builds the not-loaded broadcast. A null return covers staleness, failure and a
     * cancelled or failed loader.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before loading, so the age is measured against the moment the job
            // started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // A negative age means the stored timestamp is later than now, and is also treated
                // as stale. Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of
                // 90,000,000, which is greater, so STALE is set and null returned.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader built from the playlist does the writing; it is stored in the field so
        // onDestroy, seeing SAVING, skips cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept both in memory, for the broadcasts, and on disk, for the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast is sent, so a receiver can read it
            // through getLoadedPlaylist as soon as the message arrives.
            Audioplayer_1594141305_d608533759_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name, which receivers can turn back into a PlaylistStatus to learn
        // why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one, so later SAVE or EXPAND jobs
            // work on the expanded version.
            Audioplayer_1594141305_d608533759_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present; the filename and playlist id are added only when known,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
