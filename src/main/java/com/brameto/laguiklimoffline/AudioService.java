/*
 * Plays a playlist's tracks one at a time on a single MediaPlayer and reports each change by local
 * broadcast. Start actions lead to handlePlay, pause, stop and skip; these and the player's
 * listeners go through startTrack, which saves the old track's position, releases its player and
 * prepares a new one. onTrackPrepared then seeks to the requested or saved position and starts or
 * pauses. Positions are kept per uri in the cache map registered as audio_cache.dat, and the
 * static instance lets the playlist managers hand over loaded or expanded playlists, which are
 * applied on the main thread.
 */
package com.brameto.laguiklimoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to hand over their
 * playlist and read the player's state, and start it with the PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT actions. Every change is announced by a local broadcast, so a screen can follow the player
 * without polling. Everything here runs on the main thread: the start commands, the binder
 * callers and the MediaPlayer listeners, which fire on the looper that created the player.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped is only entered once the player
     * has been released.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions the screens put on their start intents; they get these strings through the getters
     * below.
     */
    private static final String ACTION_PLAY = "com.brameto.laguiklimoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.brameto.laguiklimoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.brameto.laguiklimoffline.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.brameto.laguiklimoffline.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.brameto.laguiklimoffline.audio.action.NEXT";

    /**
     * Extras read from start intents and written into broadcasts; TRACK_INDEX and PLAYER_TYPE are
     * used both ways.
     */
    private static final String EXTRA_TRACK_INDEX = "com.brameto.laguiklimoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brameto.laguiklimoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brameto.laguiklimoffline.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.brameto.laguiklimoffline.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brameto.laguiklimoffline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.brameto.laguiklimoffline.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brameto.laguiklimoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.brameto.laguiklimoffline.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.brameto.laguiklimoffline.extra.ERROR_MESSAGE";

    /**
     * Every broadcast also carries CATEGORY_DEFAULT, added in newBroadcast.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.brameto.laguiklimoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brameto.laguiklimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brameto.laguiklimoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brameto.laguiklimoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brameto.laguiklimoffline.broadcast.ERROR";

    /**
     * The cache file that the screens select in AudioCacheService. Its map is reached through the
     * static registry, so downloaded files and saved positions are found without binding.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist managers, which only know this class. Set in
     * onCreate and cleared in onDestroy on the main thread, and read on the managers' worker
     * threads, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track that starts begins, in milliseconds. Above 0 it wins over the track's
     * saved position; it is used once and then reset to 0.
     */
    public int startPosition;

    /**
     * Tied to the main looper, so hand-overs from worker threads run where playlists and the
     * player are changed; onDestroy empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    /**
     * null while stopped; a new player is made in startTrack for each new track.
     */
    private MediaPlayer player;
    /**
     * Read by the screen's cache sync on a worker thread, hence volatile, like the other fields
     * that it reads through the getters.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem = AudioItem.empty();
    /**
     * Set from setSource's result and cleared in enterStopped.
     */
    private volatile boolean streaming;
    /**
     * True once the player has its track ready, from onPrepared until the player is released.
     * Position and duration are only asked of a prepared player.
     */
    private boolean prepared;
    /**
     * Whether a track that becomes ready starts by itself. PLAY arms it and PAUSE and STOP disarm
     * it, so a pause that arrives while the track is still preparing leaves it paused once ready.
     */
    private boolean playWhenReady;
    private Playlist playlist;
    /**
     * The last PLAYER_TYPE from a start intent, kept when an intent lacks it and echoed in every
     * state broadcast.
     */
    private int playerType;
    /**
     * An autoplay PLAY for a playlist that this service does not hold: the track is played when
     * onPlaylistLoaded hands over the playlist with this id.
     */
    private String pendingPlaylistId;
    /**
     * -1 while no autoplay waits; play then falls back on the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            // A player that was replaced while it prepared is released already; its late callback
            // must not touch the current one.
            if (mediaPlayer == player) {
                onTrackPrepared();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            if (mediaPlayer == player) {
                onTrackEnded();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Returning true marks the error handled, so the player does not call onCompletion too
        // and move on to the next track.
        @Override
        public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
            if (mediaPlayer == player) {
                // fail releases the player and stops; the playlist does not move on after an
                // error.
                fail(currentItem);
            }
            return true;
        }
    };

    /**
     * Called by the playlist managers on their worker threads once a saved playlist is loaded. A
     * pending autoplay for that playlist plays now; otherwise a service on the same playlist takes
     * the loaded instance.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded, true);
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist is expanded, with
     * the expanded playlist. A service on the same playlist takes that instance.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded, false);
    }

    /**
     * Runs on the caller's worker thread: instance is read once, then the work moves to the main
     * thread. loaded picks playlistLoaded, which may start a waiting autoplay, over plain follow.
     */
    private static void handOver(final Playlist playlist, final boolean loaded) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Playlists are only changed on the main thread.
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The service may have been destroyed before the post ran.
                    if (instance == service) {
                        if (loaded) {
                            service.playlistLoaded(playlist);
                        }
                        else {
                            service.follow(playlist);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // From here on the playlist managers can reach this service through onPlaylistLoaded and
        // onPlaylistExpanded.
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The bind intent may be a PLAY intent (the screen binds with it when not yet bound), but
        // that same intent is also started, so binding itself never plays.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // The current value is the default, so a start without PLAYER_TYPE keeps the previous
            // type.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                this.handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                this.pause();
            }
            else if (ACTION_STOP.equals(action)) {
                this.stop();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                this.skip(false);
            }
            else if (ACTION_NEXT.equals(action)) {
                this.skip(true);
            }
            // START only binds, so there is nothing to do for it here.
        }
        // Playback is not resumed after the process is killed, so nothing asks for a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The position is saved like on any stop, so the track resumes where it was.
        this.saveCurrentPosition();
        this.releasePlayer();
        // The state is set directly, not through setState, so no state broadcast goes out while
        // the service is being destroyed.
        this.state = PlaybackState.Stopped;
        if (this.playlist != null) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        // Drops hand-overs still queued; once instance is cleared, the check in handOver would
        // skip them as well.
        this.mainHandler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        // Only read when the next track becomes ready; a track already playing or paused is
        // neither started nor paused by this.
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The track that is loaded keeps playing; the new playlist decides what comes after it. A
     * playlist that is let go is marked stopped, since this player no longer plays it.
     */
    public void setPlaylist(final Playlist playlist) {
        // Example: switching from playlist A to B marks A Stopped and gives B the current state,
        // say Playing, while the loaded track keeps sounding.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // A null playlist clears it; play then reports error_no_playlist.
            playlist.playerState = this.state;
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * In milliseconds, or -1 while no track is ready.
     */
    public int getCurrentPosition() {
        return this.isReady() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, or -1 while no track is ready. A live stream has no length, and the player
     * may report -1 or 0 for it.
     */
    public int getDuration() {
        return this.isReady() ? this.player.getDuration() : -1;
    }

    /**
     * True while a track is prepared, that is playing or paused.
     */
    public boolean isReady() {
        return this.player != null && this.prepared;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes straight from its URL, neither from the assets nor from
     * a downloaded file.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    /**
     * Seeks the ready track and tells the screens the new position. While paused the position is
     * also saved, since a paused track keeps its position. Without a ready track nothing happens:
     * a track that is still preparing starts at its saved position.
     */
    public void seekTo(final int positionMs) {
        if (this.isReady()) {
            // MediaPlayer seeks asynchronously, so the broadcast carries the requested position
            // before the seek has finished.
            this.player.seekTo(positionMs);
            if (this.isPaused()) {
                this.savePosition(this.currentItem, positionMs);
            }
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, positionMs);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        final AudioItem item = this.currentItem;
        // Both the shared empty item and an item with an empty title give the no_track string.
        if (item != null && item != AudioItem.empty() && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return this.getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults SEQUENTIAL and OFF are reported, and setRepeatMode has
        // nothing to change.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A PLAY with a playlist id is an autoplay handed over by a finished download. It plays at
     * once when this service holds that playlist; otherwise the playlist is loaded first and
     * playlistLoaded plays the track. A PLAY without an id plays from the playlist set by the
     * screen.
     */
    private void handlePlay(final Intent intent) {
        // -1 when the intent names no track, so play falls back on the current one.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming the playlist already held is treated like a plain PLAY.
        if (playlistId == null || (this.playlist != null && playlistId.equals(this.playlist.id))) {
            // A newer request replaces an autoplay that still waits for its playlist.
            this.clearPending();
            this.play(index);
            return;
        }
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title == null || title.length() == 0) {
            // The id stands in as the title in the error message.
            title = playlistId;
        }
        if (loadIntent == null) {
            this.broadcastError(this.getString(R.string.error_playing, title));
            return;
        }
        // Recorded before send, because the load ends in onPlaylistLoaded, which checks the loaded
        // playlist's id against pendingPlaylistId.
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        try {
            // send throws CanceledException when the PendingIntent can no longer be sent; the wait
            // is then dropped and the error shown.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException ex) {
            this.clearPending();
            this.broadcastError(this.getString(R.string.error_playing, title));
        }
    }

    private void clearPending() {
        this.pendingPlaylistId = null;
        this.pendingTrackIndex = -1;
    }

    private void playlistLoaded(final Playlist loaded) {
        // Only the playlist the autoplay waits for triggers it; any other loaded playlist is just
        // followed, and follow ignores playlists other than the one playing.
        if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(loaded.id)) {
            final int index = this.pendingTrackIndex;
            this.clearPending();
            // The autoplay asked for this playlist, so it replaces whatever was playing.
            this.setPlaylist(loaded);
            this.play(index);
        }
        else {
            this.follow(loaded);
        }
    }

    /**
     * Takes a newer instance of the playlist being played, so what comes next follows the new
     * one. Its cursor is put on the track that plays, when the track is still in it, and it keeps
     * the modes chosen on the old instance. Another playlist is ignored, and so is one with no
     * tracks.
     */
    private void follow(final Playlist newer) {
        final Playlist old = this.playlist;
        // newer is never null here, because handOver skips null playlists; the null and identity
        // checks come before hasSameId is asked.
        if (old == null || old == newer || !old.hasSameId(newer) || newer.size() == 0) {
            return;
        }
        if (!this.isStopped()) {
            // When the item itself is not found, its uri is tried; when neither is found, the
            // newer playlist keeps its own cursor.
            int index = newer.indexOf(this.currentItem);
            if (index == -1) {
                index = newer.indexOfUri(this.currentItem.uri);
            }
            if (newer.isValidIndex(index)) {
                newer.setCurrentIndex(index);
            }
        }
        newer.shuffleMode = old.shuffleMode;
        newer.repeatMode = old.repeatMode;
        this.setPlaylist(newer);
    }

    /**
     * Plays the track at index of the playlist, or its current track when index is not valid. The
     * track already loaded is resumed rather than started over, so the play button after a pause
     * goes on where it was.
     */
    private void play(int index) {
        final Playlist playlist = this.playlist;
        if (playlist == null || playlist.size() == 0) {
            this.broadcastError(this.getString(R.string.error_no_playlist));
            return;
        }
        // Example: index -1 with current index 3 plays track 3; with no valid current index, track
        // 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        this.playWhenReady = true;
        // The same track is still loaded: no new player is made, so it goes on from where it is.
        if (this.player != null && !this.isStopped() && item.matches(this.currentItem)) {
            // Paused and prepared: the same player resumes from where it paused.
            if (this.isPaused() && this.prepared) {
                this.player.start();
                this.setState(PlaybackState.Playing);
            }
            else {
                // Still preparing: the armed flag starts it once ready. Already playing: the
                // state is sent again so a screen that just asked is brought in step.
                this.setState(this.state);
            }
            return;
        }
        // Otherwise a new player prepares the track, and onTrackPrepared starts it because
        // playWhenReady was armed above.
        this.startTrack(item);
    }

    /**
     * PREVIOUS and NEXT. While a track is loaded the new one plays; while stopped only the cursor
     * moves. At the ends of a playlist without repeat nothing changes.
     */
    private void skip(final boolean forward) {
        final Playlist playlist = this.playlist;
        if (playlist == null) {
            return;
        }
        // next gets MANUAL here and TRACK_ENDED in onTrackEnded; both return whether the cursor
        // moved.
        final boolean moved = forward ? playlist.next(Playlist.TrackAdvanceReason.MANUAL) : playlist.previous();
        if (!moved) {
            return;
        }
        if (this.isStopped()) {
            // The screen learns the new index even though nothing plays.
            this.broadcastTrackChanged();
            // The screen redraws its list on state broadcasts, which shows the moved cursor.
            this.setState(PlaybackState.Stopped);
        }
        else {
            this.playWhenReady = true;
            // getCurrentItem is now the track the cursor moved to.
            this.startTrack(playlist.getCurrentItem());
        }
    }

    /**
     * Pausing a playing track saves its position. A track that is still preparing is only
     * disarmed, and comes up paused once ready.
     */
    private void pause() {
        this.playWhenReady = false;
        // When not playing (stopped, preparing or already paused), only the flag changes and no
        // state is broadcast.
        if (this.player != null && this.isPlaying()) {
            this.player.pause();
            this.saveCurrentPosition();
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        this.playWhenReady = false;
        // Saved before the release, since the position can only be read from a prepared player.
        this.saveCurrentPosition();
        this.releasePlayer();
        this.enterStopped();
    }

    /**
     * Replaces the player with a new one for item. The track that was loaded is stopped first and
     * keeps its position.
     */
    private void startTrack(final AudioItem item) {
        // Order matters: the position is read from the old player before releasePlayer drops it,
        // and currentItem is replaced only afterwards.
        this.saveCurrentPosition();
        this.releasePlayer();
        if (item == null) {
            this.enterStopped();
            return;
        }
        this.currentItem = item;
        // The track index goes out before preparing, so the screen marks the new track while it
        // loads.
        this.broadcastTrackChanged();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing, so playback goes on with the screen off.
        mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this.preparedListener);
        mediaPlayer.setOnCompletionListener(this.completionListener);
        mediaPlayer.setOnErrorListener(this.errorListener);
        // Assigned before setSource, so fail() releases this player if the source fails, and its
        // listeners recognise it as the current one.
        this.player = mediaPlayer;
        try {
            this.streaming = this.setSource(mediaPlayer, item);
            // Preparing is broadcast before prepareAsync; onPrepared follows later on the main
            // looper.
            this.setState(PlaybackState.Preparing);
            this.broadcastNowPlayingText();
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException ex) {
            // IOException for a missing asset or file, IllegalArgumentException for a source the
            // player does not know, IllegalStateException and SecurityException from the player.
            ex.printStackTrace();
            // fail releases this half-set player, broadcasts Stopped and then the error.
            this.fail(item);
        }
    }

    /**
     * Picks the source: an asset from the APK (under the playlist's folder when it has one), the
     * downloaded file when the cache has it, or else the URL itself. Returns true for the URL,
     * which is streamed.
     */
    private boolean setSource(final MediaPlayer mediaPlayer, final AudioItem item) throws IOException {
        if (item.isAsset()) {
            final String folder = this.playlist != null ? this.playlist.folder : null;
            final String path = item.assetPath(folder);
            // openFd throws IOException for a missing asset, which startTrack turns into fail.
            final AssetFileDescriptor descriptor = this.getAssets().openFd(path);
            try {
                // The descriptor is the whole APK, so the offset and length pick out the track.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            finally {
                closeQuietly(descriptor);
            }
            return false;
        }
        // A downloaded copy wins over the URL, so a cached track plays from the device.
        final String cachedPath = this.getCachedPath(item.uri);
        if (cachedPath != null) {
            mediaPlayer.setDataSource(cachedPath);
            return false;
        }
        // Anything neither an asset nor cached is streamed from its uri, live streams and remote
        // files alike.
        mediaPlayer.setDataSource(item.uri);
        return true;
    }

    /**
     * The player holds its own duplicate of the descriptor, so failing to close this one is no
     * reason to give up the track; any failure is only logged.
     */
    private static void closeQuietly(final AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The downloaded file of uri, or null when the cache does not hold it or the file is gone.
     */
    private String getCachedPath(final String uri) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            // A cache entry whose file was deleted is passed over, and the URL is streamed
            // instead.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void onTrackPrepared() {
        this.prepared = true;
        final AudioItem item = this.currentItem;
        // Example: startPosition 0 and a saved 30000 start at 30 s; startPosition 5000 starts at 5
        // s and is then reset.
        int position = this.startPosition > 0 ? this.startPosition : this.getSavedPosition(item);
        this.startPosition = 0;
        // A live stream has no position to go back to, and a position at or past the end would
        // only finish the track at once.
        final int duration = this.player.getDuration();
        // Example: a saved 200000 on a 180000 ms track starts it from 0.
        if (item.type.isLiveStream() || duration <= 0 || position >= duration) {
            position = 0;
        }
        if (position > 0) {
            // Seeking before start makes playback begin at the position rather than at 0.
            this.player.seekTo(position);
        }
        // Without the armed flag the track waits paused at its position, as after a pause while
        // preparing.
        if (this.playWhenReady) {
            this.player.start();
            this.setState(PlaybackState.Playing);
        }
        else {
            this.setState(PlaybackState.Paused);
        }
    }

    /**
     * Goes on by the playlist's order and repeat mode; when it has no track to go to, playback
     * stops. The finished track starts from the beginning next time.
     */
    private void onTrackEnded() {
        final AudioItem finished = this.currentItem;
        // Released without saving: the player sits at the end, which is no place to resume from.
        this.releasePlayer();
        // A finished track resumes from 0 next time; a live stream keeps no position at all.
        if (!finished.type.isLiveStream()) {
            this.savePosition(finished, 0);
        }
        // next with TRACK_ENDED applies the order and repeat mode; false means there is nothing to
        // go on to.
        if (this.playlist != null && this.playlist.next(Playlist.TrackAdvanceReason.TRACK_ENDED)) {
            this.playWhenReady = true;
            this.startTrack(this.playlist.getCurrentItem());
        }
        else {
            this.playWhenReady = false;
            // The player was already released above; enterStopped only clears the item and
            // broadcasts Stopped.
            this.enterStopped();
        }
    }

    /**
     * Stops on a track that could not be played and says so. The error follows the state, so the
     * screen shows the message rather than the blank title of a stop.
     */
    private void fail(final AudioItem item) {
        this.releasePlayer();
        this.playWhenReady = false;
        this.enterStopped();
        // The message names the title, or the uri when the title is empty, or null when there is
        // no item.
        String title = item != null ? item.title : null;
        if ((title == null || title.length() == 0) && item != null) {
            title = item.uri;
        }
        this.broadcastError(this.getString(R.string.error_playing, title));
    }

    private void enterStopped() {
        // The empty item goes with Stopped, so getNowPlayingText then gives no_track.
        this.currentItem = AudioItem.empty();
        this.streaming = false;
        this.setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            final MediaPlayer mediaPlayer = this.player;
            this.player = null;
            this.prepared = false;
            // Listeners are detached before release, so the old player sends no late callback; the
            // listeners' checks against player guard as well.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
        }
    }

    /**
     * Keeps where the ready track is, so it resumes there when played again. Live streams have
     * no position worth keeping.
     */
    private void saveCurrentPosition() {
        // Only a prepared player can be asked its position, hence isReady.
        if (this.isReady() && !this.currentItem.type.isLiveStream()) {
            this.savePosition(this.currentItem, this.player.getCurrentPosition());
        }
    }

    private void savePosition(final AudioItem item, final int positionMs) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // The shared empty item is skipped, and so is everything when no cache is registered under
        // audio_cache.dat.
        if (cache != null && item != null && item != AudioItem.empty()) {
            cache.setPlaybackPosition(item.uri, positionMs);
        }
    }

    private int getSavedPosition(final AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // 0 when no cache is registered, so the track starts from the beginning.
        return (cache != null && item != null) ? cache.getPlaybackPosition(item.uri) : 0;
    }

    /**
     * Sent on every call, even without a change, so a screen can ask to be brought in step.
     */
    private void setState(final PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // Kept in step with the playlist's playerState, which setPlaylist also sets when a
            // playlist is taken.
            this.playlist.playerState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText());
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        final Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        // -1 without a playlist.
        intent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : -1);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
