/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles and per-track context actions, and keeps that screen in step with a bound playback
 * service and a bound download cache service. onCreate either builds the playlist at once from
 * resource arrays or, for expandable playlists, asks the playlist manager service to load or
 * expand it, and the result comes back through PlaylistManagerReceiver. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes each of those steps, so
 * every binding and registration lives only between those two calls. The fields playlist,
 * audioService and audioCacheService are shared by most methods, and each time a playlist is given
 * to the service it goes through setPlaylist with startPosition reset to 0. Track info lookups,
 * sound setting and permission requests run as small state machines through dialogs, pending
 * fields and activity callbacks.
 */
package com.brameto.laguiklimoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio595165 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * The field is static, so one checker instance is shared by every instance of this activity;
     * isParentReachable is its only user in this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Kept between calls so showToast reuses one Toast, and a new message replaces the text of the
     * toast on screen instead of queueing another one behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and both share actions pass it to
     * AppInfo.getAppName when they build their fallback text.
     */
    int accentColor = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission answer. -1 in both means nothing is pending; the permission callbacks and dialogs
     * set them back to -1 once they act or are refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it stays null until the first
     * bind completes; onServiceDisconnected leaves the last reference in place and only drops
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting colours for the controls; applyThemeColors, run at the end of onCreate, replaces
     * them when it finds a toolbar theme or receives a colour other than -1.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true on connect, bindingPending as soon as onStart or playTrack calls
     * bindService. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Holds the return value of bindService from onStart, so it is already true while the
     * connection is pending and stays false if the bind is refused; the connection callbacks set
     * it again.
     */
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which sound and share
     * groups onContextItemSelected acts on; showShareAction decides whether onCreateOptionsMenu
     * keeps the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it, so the
     * elapsed time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track arrays describe a playlist that must go through the playlist manager; it
     * is saved with the instance state and decides whether onRestart and onStop talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a service (service connection or
     * playlist refresh) starts track 0 and clears the flag; onCreate sets it false.
     */
    private boolean startFromBeginning;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action exists in the menu; startProgressSpinner and
     * stopProgressSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it then. It is saved with the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    private View trackInfoView;
    /**
     * Last text put on the track title; stored even when the view is missing and restored from the
     * bundle, so the title reappears after recreation.
     */
    private String statusText;
    /**
     * State of the track info dialog (id 2): whether it is open, its scroll offset and the texts
     * it shows, all saved in onSaveInstanceState so the dialog reopens with the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); when restored as
     * non-null, onCreate reloads an expandable playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing, saved with the instance
     * state; hasNewBadHtml compares against it so the same stream is not fetched again. The field
     * is volatile; it is written inside the fetch callback.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so it posts to the thread that built it; task callbacks use it to
     * run dialog and view work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first acts with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback service connection, bound in onStart and in playTrack. On connect it reconciles the
     * activity's playlist with the one the service holds, then handles a pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service object; the cast ties this connection
            // to services that return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases when both sides exist. Service holds a non-empty playlist with the same
            // id: the activity adopts the service's object, so current index and order match what
            // is playing. Non-empty with another id: nothing changes and the service keeps its own
            // list. Service holds none or an empty one: it gets the activity's playlist.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playTrack sets the same start position and play-when-ready pair when it
                        // hands a playlist over; here they run even though the playlist object
                        // came from the service.
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // Auto-play from the intent wins over startFromBeginning, and both are cleared so
                // a later reconnect does not start playback again. Example: AutoPlayTrack 3 plays
                // index 3 and leaves autoPlayTrack at -1 and startFromBeginning false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            // Redraws the shuffle and repeat icons after the playlist has been settled, whether or
            // not a playlist exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the stale reference, and a later
            // onStart binds again when bindingPending is false too.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection, bound in onStart. On connect it selects the cache file and starts
     * a CacheSyncTask that checks the cached state of every track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is handed this activity's
            // own cache file name, so the call works against the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio595165_cache.dat");
            // A new task starts on every connect, and its reference lets onStop cancel it.
            // activity must be set before execute because doInBackground reads all state through
            // that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio595165.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Only audioCacheApi and the flag are cleared; audioCacheService still points at the
            // last service object.
            audioCacheApi = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once per second while the service plays. It posts itself
     * again only when isPlaying is true, so after a pause or stop the loop ends at the next tick.
     * updateSeekBar starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();
                // A position of -1 from the service is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the controls and the list, restores saved state, then chooses how the playlist
     * arrives: built at once from resources, loaded or expanded through the manager, or, when the
     * manager is already busy, left for its broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio595165_activity_title);
        // The stub holds the transport controls; NO_ID as the inflated id lets the inflated root
        // keep the id from its own layout.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the layout has it, and every one sends its clicks to
        // onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // No adapter is set here; refreshPlaylistView creates it once a playlist exists.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        // True when the saved state had the info dialog open or a lookup in progress; it forces a
        // zero max age below so the playlist is reloaded rather than taken from a saved copy.
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.startFromBeginning = false;
        // Manager idle: an expandable playlist is requested with a maximum age of 86,400,000 ms
        // (24 hours), or 0 when track info is being restored; a plain one is built at once from
        // the four resource arrays. Manager busy: nothing is started, since its pending result
        // arrives through PlaylistManagerReceiver.
        if (!Audio595165_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio595165_track_types, R.array.Audio595165_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // The id matches the one expandPlaylist uses, so hasSameId can match this list
                // with a playlist the service kept from an earlier session.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio595165/playlist_0";
                final Playlist.PlaylistExpander builder = playlistExpander.fromResources(this, R.array.Audio595165_track_files, R.array.Audio595165_track_titles, R.array.Audio595165_track_descriptions, R.array.Audio595165_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences through getShuffleMode and
                // getRepeatMode, not from the resources.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // bundled values are kept.
            if (bundle == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio595165_track_types, R.array.Audio595165_track_files));
            }
            // The spinner is restored only while an expansion runs; startProgressSpinner defers it
            // until the menu exists.
            if (Audio595165_PlaylistManager.isExpanding(this)) {
                this.startProgressSpinner();
            }
        }
        // The hardware volume keys change media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // When the window manager returns no default display, displayRotation keeps -1.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Loads the ad into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and track state each time the screen is paused, so
     * restoreListPosition can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts a fresh expansion and a SAVED
     * status a load of a copy up to 24 hours old; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus readStatus = Audio595165_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a lookup
     * runs, so onCreate reads null otherwise; the scroll offset is read from the live dialog and
     * written only while the dialog is open, and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the four receivers, each step guarded so
     * that a repeated onStart does not bind or register twice; onStop releases the same set.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingPending) {
            // Set before bindService so a second onStart before onServiceConnected arrives does
            // not bind again.
            this.bindingPending = true;
            final Intent intent = new Intent("com.brameto.laguiklimoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameto.laguiklimoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, which leaves cacheBound
        // false so the next onStart tries again.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null, pairing every registration with one removal.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brameto.laguiklimoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brameto.laguiklimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brameto.laguiklimoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brameto.laguiklimoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brameto.laguiklimoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.brameto.laguiklimoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brameto.laguiklimoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        if (this.cacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.brameto.laguiklimoffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.brameto.laguiklimoffline.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.brameto.laguiklimoffline.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.brameto.laguiklimoffline.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.brameto.laguiklimoffline.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.brameto.laguiklimoffline.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
        }
        // Brings the controls up to date with a service that is already connected.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache check, unbinds both services and unregisters every receiver. The cached title and seek
     * bar views are dropped so their next use looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio595165_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgressSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio595165.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio595165_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A primary colour of -1 means none; any other value paints the controls bar. The secondary
     * swatch colour then goes to applyThemeColors, where it becomes the controls' primaryColor,
     * and -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(secondaryColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu entry that matches the current mode each time the menu opens: shuffle off
     * for SEQUENTIAL and shuffle on otherwise, repeat single or all for those modes and repeat off
     * for any other.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is shown always or removed. The refresh item exists only for expandable
     * playlists. A spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startProgressSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Transport buttons reach the service through start intents built from its action getters.
     * prev and next move the service only while it plays this playlist; otherwise they move the
     * local current index and redraw the list, and with no playlist they show a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this playlist to the service first, even when the service
                    // was on another one. Example: current index 4 sends TRACK_INDEX 4; with no
                    // playlist TRACK_INDEX is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brameto.laguiklimoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brameto.laguiklimoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio595165");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; setShuffleMode shows the toast
                // and stores the choice.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row goes through playTrack, which plays nothing
     * when the adapter has no item there.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio595165");
    }

    /**
     * Builds the track menu with the row position as item id, so onContextItemSelected reads the
     * track index back from getItemId. Groups: 6 track info (only when the item exists), 1
     * ringtone (also needs phone service), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the track index carried in the item id. Info opens the progress
     * dialog, whose onPrepareDialog starts the lookup; groups 1 to 3 first make sure system
     * settings may be written; share sends text; the PlaylistAdapter groups handle download,
     * playback and deletion for one row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 names no track, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId) {
            case 1: {
                // When settings are writable the sound flow goes on at once; otherwise
                // requestWriteSettingsPermission stores group and index, and onActivityResult
                // resumes the flow.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeNowPlaying(item);
                            // describeNowPlaying wraps its text in the listening_to string; an
                            // empty result falls back to the app name.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: the PLAY intent for this track is wrapped in a PendingIntent and
            // given to the cache along with a PendingIntent that reloads the playlist file, so
            // playback can start once the file is there. Only downloadable items that are not live
            // streams qualify.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes from RequestIdGenerator keep the two
                        // PendingIntents apart, since PendingIntents whose request codes match and
                        // whose intents are equal apart from extras are treated as the same one.
                        final int requestId = RequestIdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.brameto.laguiklimoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brameto.laguiklimoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brameto.laguiklimoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brameto.laguiklimoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.brameto.laguiklimoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio595165_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brameto.laguiklimoffline.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio595165_PlaylistManager.buildLoadIntent(this, "Audio595165_playlist.json");
                        playIntent.putExtra("com.brameto.laguiklimoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache bound the request goes straight to it; otherwise the
                            // same request travels as a DOWNLOAD start intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.brameto.laguiklimoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            logPlay = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download under the same conditions without autoplay: a direct call when the
            // cache is bound, a DOWNLOAD intent with AUTOPLAY false when it is not.
            case PlaylistAdapter.GROUP_DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.brameto.laguiklimoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.audioCacheService.downloadDefault(item.uri);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache; without one the request is dropped.
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Play and resume share one path through playTrack, which starts the row in the
            // service.
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_RESUME: {
                this.playTrack(itemId);
                logPlay = true;
                break;
            }
            // Pause and stop act only on the track the service is playing from this playlist; any
            // other row is ignored.
            case PlaylistAdapter.GROUP_PAUSE: {
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayWhenReady(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case PlaylistAdapter.GROUP_STOP: {
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayWhenReady(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning: if this row is the service's current track, the player
            // seeks to 0 and the stored position is reset; any other row only has its stored cache
            // position reset, which needs a bound cache. The list redraws when either happened.
            case PlaylistAdapter.GROUP_PLAY_FROM_START: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes straight to the bound cache or, when unbound, as a DELETE start intent.
            case PlaylistAdapter.GROUP_DELETE_DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.brameto.laguiklimoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.deleteCache(item.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Only the download-and-play and play or resume groups set logPlay.
        if (logPlay) {
            Analytics.logEvent("Audio", "Play", "Audio595165");
        }
        return true;
    }

    /**
     * handled decides whether the superclass also sees the item. The two shuffle entries set the
     * mode but report false, so they are passed on to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls to the current track while the player is on this playlist; else tells there is none.
            case R.id.goto_current_track: {
                if (this.isPlayingThisPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // The scroll position is saved first, because expansion replaces the list and
            // refreshPlaylistView scrolls back to the stored index.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio595165");
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service when it is ready (now-playing text unless it
            // equals no_track, plus the current item's URI when public), else from the local
            // current item, else from the app name. Example: now playing "Song" with a public item
            // gives the listening_to text, a space and the URI.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isReady()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used when the service is missing or not ready but the local playlist has a
                    // current track.
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Cancels a running lookup and drops the references its callbacks read, before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown during a
     * lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // a dialog the user closed.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one; with no task running the cancel leaves the
                // fields as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showDialog. For id 2 it fills the info view from the trackInfo fields; for
     * id 3 it starts the lookup for pendingTrackItem and, when there is none, removes the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title falls back to the track_has_no_title string.
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream stats and description follow one pattern: heading,
                // divider and text are shown only for a non-empty value and set to GONE otherwise,
                // so empty sections take no space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current layout pass, putting
                        // the saved offset back once the text is in place.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The lookup path depends on the item. Live streams fetch HTML metadata unless the URI
            // is the last one that failed; other items read tags from an asset or from the URI.
            // With no item there is nothing to fetch, so the progress dialog is removed.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Example: lastBadHtml holds the URI from a failed fetch; asking again for
                    // that stream skips the fetch. A null URI also skips it.
                    if (this.hasNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // A null result records the URI in lastBadHtml and shows the item
                                // with empty metadata.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                    metadata = TrackMetadata.empty();
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Shows the item with empty metadata straight away, without a fetch.
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // Shared by the asset and URI loaders: clears the lookup state, then posts to the
                // handler to swap the progress dialog for the info dialog.
                final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onInfoLoaded(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty tag title falls back to the playlist title; the
                                    // description always comes from the playlist item and the
                                    // stream stats section is blank.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(infoListener);
                    this.trackInfoTask = assetInfoLoader;
                    try {
                        final String fileName = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder opens "a.mp3".
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened still produces the info dialog, with
                        // empty metadata.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets read their tags from the URI.
                final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(infoListener);
                this.trackInfoTask = streamInfoLoader;
                streamInfoLoader.execute(new String[] { item.uri });
                return;
            }
            // Posted so the dialog is removed after this prepare call has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null URI other than the last failure; a null URI gives false, so the item is
     * shown with empty metadata without a fetch.
     */
    private boolean hasNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * group is the context menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the
     * track index.
     * Both are stored before any asynchronous step, because the permission callbacks read them
     * back.
     */
    private void setSoundWithPermission(final int group, final int trackIndex) {
        this.pendingRequestCode = group;
        this.pendingTrackIndex = trackIndex;
        // Without the storage permission, its request flow starts with group as the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog comes first; a positive answer
            // requests storage permission with pendingRequestCode as the request code, and
            // onRequestPermissionsResult finishes the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio595165.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so permission is requested at once; the pending fields stay
            // set because this method returns before clearing them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
            return;
        }
        // Group 3 maps to sound type 4; groups 1 and 2 keep their number.
        switch (group) {
            case 1: {
                this.startSetRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared only after the sound was requested directly; the branches that wait for an
        // answer return earlier and keep them.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. Replies are handled by PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the list and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.LOAD", null, this, Audio595165_PlaylistManager.class);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", "Audio595165_playlist.json");
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Metadata that is neither null nor the empty
     * instance (compared by reference) adds its song title under the item title and builds a
     * five-line stats block; otherwise only the item title remains. Artist, album and year are
     * always blank here.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title gives just "Radio".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Lines in order: online or offline (serverStatus non-zero counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // system line separator.
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The lookup state is cleared at once, while the dialog swap is posted to the handler, so it
     * runs on the handler's thread whichever thread called.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Stores group and track, then asks for confirmation. OK opens the system screen that lets
     * this package write settings, started for result with code 50 so onActivityResult resumes;
     * cancel, dismiss or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio595165.this.pendingRequestCode = -1;
                        Audio595165.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brameto.laguiklimoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio595165.this.pendingRequestCode = -1;
                        Audio595165.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio595165.this.pendingRequestCode = -1;
                Audio595165.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Code 50 returns from the write settings screen. If writing is now allowed and a request is
     * pending, setSoundWithPermission runs again and may go on into the storage permission
     * request; if not allowed, the pending pair is cleared. The superclass sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the context menu groups passed to requestPermissions. A grant sets
     * the sound for the stored track as type 1, 2 or 4.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, including request codes this class does not
        // handle itself.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Null or empty text shows nothing; otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still saves
     * it and the title can come back after recreation.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(this.statusText);
        }
    }

    /**
     * Looks the view up once and caches it; the blinker and stopBlinking use the same cached
     * field.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist. In every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with secondaryColor; SHUFFLE keeps the current icon
     * tinted with primaryColor, so only the colour tells the two modes apart.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint, secondaryColor for OFF and primaryColor for the others. The last
     * setColorFilter call sets the tint that remains.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ScreenUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is a track index and soundType a sound type of 1, 2 or 4. The conditions are checked
     * in order: external storage mounted, valid track, not a live stream, and for ringtones a phone
     * radio.
     */
    private void startSetRingtone(final int trackIndex, final int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the sound type;
                        // its outcome comes back as a broadcast handled by SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brameto.laguiklimoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brameto.laguiklimoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brameto.laguiklimoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index current in the local playlist, then starts it in the service. The item is read
     * from the adapter, so with no adapter or no item at that index nothing plays, though the
     * current index has already moved.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        // Hands the playlist over with start position 0 and play-when-ready off, then sends the
        // play action with the index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenReady(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brameto.laguiklimoffline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Makes setTrackTitle look the title view up again.
            this.trackTitleView = null;
            // When not yet bound, binds with the same play intent and onServiceConnected syncs the
            // controls later; when bound, the controls are synced now.
            if (!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException, including 0, the default SetRingtoneReceiver reads when the type
     * extra is absent.
     */
    private String getSoundTypeName(final int soundType) {
        int nameId;
        switch (soundType) {
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(nameId);
    }

    /**
     * Before API 23 (M) this always answers true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * When TelephonyManager is missing, the device counts as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache is bound, the name is non-empty and a file of that name exists in
     * the cache directory; CacheSyncTask uses it to confirm cached entries.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Replaces the refresh action with the progress layout; while no menu item exists it only
     * records the request in refreshSpinning.
     */
    private void startProgressSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            // No menu item yet; start spinning once the menu is created.
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopProgressSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save the
     * result to the playlist file. The seed handed to the manager carries this activity's id,
     * modes and class name. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio595165_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio595165/playlist_0";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // The seed goes through the manager's static setter before the intent is sent, so it is in
        // place when the manager handles the intent.
        Audio595165_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio595165_track_files);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio595165_track_titles);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio595165_track_descriptions);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio595165_track_types);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", "Audio595165_playlist.json");
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressSpinner();
    }

    /**
     * Stores this playlist as the manager's current one, then sends SAVE with the file name; the
     * intent itself carries no playlist, so the setter has to run first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.action.SAVE", null, this, Audio595165_PlaylistManager.class);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", "Audio595165_playlist.json");
        Audio595165_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, and
     * later only swaps its playlist, then scrolls to the saved position. A pending auto-play
     * starts only when the service is stopped, or paused on another playlist. Example: service
     * playing another list with AutoPlayTrack 2: nothing plays, yet autoPlayTrack is still reset
     * to -1.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio595165));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean onThisPlaylist;
            if (this.autoPlayTrack >= 0) {
                onThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !onThisPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no auto-play and no startFromBeginning nothing more is due, and
                // startFromBeginning keeps its value.
                if (!this.startFromBeginning) {
                    return;
                }
                onThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !onThisPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.startFromBeginning = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brameto.laguiklimoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL; a stored name must match a ShuffleMode constant, since
     * valueOf throws otherwise. Null only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Updates the local playlist, then the service's playlist, then the icon and the stored
     * preference. toastText is an optional toast text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling runs on every switch to SHUFFLE, even when the mode already was SHUFFLE,
            // so choosing it again reorders the list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService = true;
                // If hasSameOrder reports that the service list already matches the local order,
                // it is left alone; otherwise it is shuffled on its own. With no local playlist
                // the service list is always shuffled.
                if (this.playlist != null) {
                    shuffleService = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * A missing key gives OFF; a stored name must match a RepeatMode constant, since valueOf
     * throws otherwise.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Updates the service, the local playlist, the icon and the stored preference. toastText is an
     * optional toast text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.loadShuffleMode()) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.loadRepeatMode()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, written by saveListPosition; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Compares playlist ids, not objects, so a reloaded copy of the same playlist still counts as
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Builds share text: the title with any artist, album and year in parentheses, comma
     * separated, then a space and the URI when it is public; with no title, the URI alone. The
     * result is wrapped in listening_to. Example: title "Song", artist "Ann", no album, year
     * "1999" gives "Song (Ann, 1999)".
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                if (audioItem.hasPublicUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
     * exists, its player state name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the elapsed time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinker that toggles the elapsed time text while paused.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Draws both icons from the modes that getShuffleMode and getRepeatMode resolve.
     */
    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    // Makes the service's playlist follow a freshly loaded or expanded playlist, keeping the current track.
    private void handPlaylistToService(final Playlist newPlaylist) {
        // Only when the service's playlist differs in contents from the local one is its current
        // track carried over, and only if that playlist has the new one's id; another id returns
        // without any hand-over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.sameContents(this.playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted while its item matches the
                    // service's current item; otherwise the item is searched in the new list by
                    // equality, then by URI, and -1 means not found. Example: the track sits at
                    // index 5 in the old list and index 2 after expansion, so the new list's
                    // current index becomes 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service held a
                // playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Handed over even when the service held no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Looks the seek bar up on each call. While the service is on this playlist it enables
     * seeking, fills duration, position, times and title, starts the per-second updates when
     * playing and sets the play or pause button; otherwise it resets every control, shows
     * no_track, stops blinking and redraws the list.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isReady()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // title is stored or the title still reads no_track, so an error message set
                    // elsewhere stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String currentText;
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    this.setCurrentTimeText(currentText);
                    String totalText;
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 from the service shows as 0:00.
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    this.setTotalTimeText(totalText);
                    // Each call that finds the service playing posts another tick of
                    // progressRunnable.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; progress set from code also fires this callback,
                        // with fromUser false, and is ignored. The time text follows the drag even
                        // if the service has moved to another playlist since.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * leaves the text visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With -1 the primary colour is the toolbar theme's primary text colour; any other value is
     * used as given. The secondary colour is derived from the theme and the primary one, or equals
     * primary without a theme. Transport buttons and texts get primary, shuffle and repeat
     * secondary until their update methods tint them again.
     */
    private void applyThemeColors(int primaryColor) {
        // Without a toolbar theme this.primaryColor keeps its previous value.
        if (primaryColor == -1) {
            final int toolbarTheme = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ScreenUtils.getPrimaryTextColor(ScreenUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ScreenUtils.getSecondaryTextColor(ScreenUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Reports the SetRingtoneService result as a toast naming the sound type.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The type name is resolved before the action is checked, so every broadcast reaching
            // this receiver must carry a valid type.
            final String sound = getSoundTypeName(intent.getIntExtra("com.brameto.laguiklimoffline.SetRingtoneService.RINGTONE_TYPE", 0));
            if (!"com.brameto.laguiklimoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.brameto.laguiklimoffline.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(context, getString(R.string.unable_to_set_sound, sound), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(context, getString(R.string.ringtone_set, sound), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Installs playlists delivered by the playlist manager. LOADED and EXPANDED replace the local
     * playlist with the manager's current one, apply the stored modes and pass it to the service;
     * NOT_LOADED starts an expansion; SAVED is ignored; an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handOver;
                // Decided before the playlist is replaced: hand over when the service exists and
                // holds either no playlist or one with the old local playlist's id. A service on
                // another playlist is left alone.
                if (Audio595165.this.audioService == null || (Audio595165.this.audioService.getPlaylist() != null && !Audio595165.this.audioService.getPlaylist().hasSameId(playlist))) {
                    handOver = false;
                }
                else {
                    handOver = true;
                }
                final Playlist.RepeatMode repeatMode = Audio595165.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio595165.this.getShuffleMode();
                // A null current playlist from the manager leaves everything as it was.
                final Playlist currentPlaylist = Audio595165_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After a load the playlist is saved straight back through the manager.
                    savePlaylist();
                    // Even after handPlaylistToService, handOver sets the playlist on the service
                    // again with start position 0.
                    if (handOver) {
                        Audio595165.this.audioService.setPlaylist(playlist);
                        Audio595165.this.audioService.startPosition = 0;
                    }
                    Audio595165.this.updateSeekBar();
                    if (Audio595165.this.audioService != null && Audio595165.this.isPlayingThisPlaylist() && Audio595165.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the list is built by expansion.
                expandPlaylist();
            }
            else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOver;
                if (Audio595165.this.audioService == null || (Audio595165.this.audioService.getPlaylist() != null && !Audio595165.this.audioService.getPlaylist().hasSameId(playlist))) {
                    handOver = false;
                }
                else {
                    handOver = true;
                }
                final Playlist.RepeatMode repeatMode = Audio595165.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio595165.this.getShuffleMode();
                final Playlist currentPlaylist = Audio595165_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (handOver) {
                        Audio595165.this.audioService.setPlaylist(playlist);
                        Audio595165.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopProgressSpinner();
            }
            else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status names no PlaylistStatus; only ERROR_EXPANDING
                    // has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            stopProgressSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the list when the cache changes, so each row's status word follows its download.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies playback service broadcasts to the controls, but only while the service plays this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brameto.laguiklimoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.brameto.laguiklimoffline.extra.STATE");
                // valueOf throws on a missing or unknown state extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button, stops blinking and zeroes the
                    // position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title unless it reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Audio595165.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused makes the elapsed time blink until a later state or stopBlinking ends
                    // it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so each row's status follows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brameto.laguiklimoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.brameto.laguiklimoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track; non-empty text is blanked when the service is stopped
            // and the title already shows something other than no_track.
            if ("com.brameto.laguiklimoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameto.laguiklimoffline.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio595165.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio595165.this.getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR changes the title, to the error message when one is present;
            // TRACK_CHANGED changes nothing.
            if (!"com.brameto.laguiklimoffline.broadcast.TRACK_CHANGED".equals(action) && "com.brameto.laguiklimoffline.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.brameto.laguiklimoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist entry with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read in the task goes through it.
         */
        Audio595165 activity;

        /**
         * Runs off the main thread as AsyncTask.doInBackground and returns true when any cache
         * entry was changed. The loop checks isCancelled before each item, so the cancel in onStop
         * stops it between items.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both conditions are read once per run, not per item.
                final boolean storageAvailable = CacheConditions.isStorageAvailable();
                final boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingThis is false, and both the
                    // stale-status reset and the status update below treat every row as not
                    // current.
                    final AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Example: a flagged entry whose file is gone, or whose storage is
                                // unavailable, loses the flag. An unflagged entry with status
                                // DOWNLOADED gets the flag when its file exists; otherwise its
                                // status drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheItemStatus status = cacheItem.status;
                                // Entries still QUEUED are downloaded again when downloads are
                                // allowed, if the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING status left on a row the service is
                                    // not playing is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row keeps
                            // its status.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flag and the file on disk are
                    // reconciled; play statuses are left untouched.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
