/*
 * Lists a playlist and, from each row's context menu, opens a dialog with the track's title, tags
 * and description. On creation the screen first registers for local broadcasts and then asks the
 * playlist manager service to load the saved playlist. A loaded or expanded playlist is shown.
 * When nothing was loaded, one is expanded from resource arrays and saved under the same file
 * name. Choosing Track info shows progress dialog 3 and then either reads tags through an
 * AudioRequest, whose listener calls handleAudioResult, or, for a live stream, posts a display at
 * once. Both paths fill the shared info fields and show dialog 2, which onPrepareDialog fills from
 * those fields; the fields survive recreation through the saved instance state.
 */
package com.brameto.laguiklimoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A second playlist screen that lists its playlist and shows each track's info. It loads the
 * playlist through its own playlist manager, and expands it from its arrays when nothing was
 * saved. Playback is not offered here.
 */
public class Audioplayer_1594141604_4399e4f542 extends AndromoActivity implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * The same name is used for loading and for saving after expanding, so a playlist expanded
     * once is found by the load on the next start.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1594141604_4399e4f542_playlist.json";
    /**
     * Actions are built from this prefix both in the intent filter and in the receiver's
     * comparisons, so a change on one side alone would leave broadcasts unmatched.
     */
    private static final String BROADCAST_PREFIX = Audioplayer_1594141604_4399e4f542_PlaylistManager.getPackagePrefix() + "broadcast.";
    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by the request listener when a request failed; handleAudioResult compares it with the
     * result's request.
     */
    String failedRequestId;
    /**
     * Set true just before dialog 2 is shown and false when its OK button is pressed; it is kept
     * in the saved instance state.
     */
    boolean trackInfoShown;
    /**
     * Text for dialog 2, written by the display classes and read by updateTrackInfo. These fields
     * are saved with the instance state, so a dialog 2 rebuilt after recreation is filled again by
     * onPrepareDialog. A null restored value just hides its section.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Created with the activity, so its posts run on the thread that built the activity; the
     * display and toast runnables go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Null until showPlaylist receives a playlist, which is why the context menu methods check it
     * before looking up positions.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Set only when dialog 2 is built; until then updateTrackInfo does nothing.
     */
    private View trackInfoView;
    /**
     * The request in flight, kept so that onDestroy and cancelling the progress dialog can cancel
     * it; handleAudioResult clears it once a result arrives.
     */
    private AudioRequest audioRequest;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded both end in the manager's current playlist, so both branches
            // show that playlist; showPlaylist ignores a null one.
            if ((BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action) || (BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audioplayer_1594141604_4399e4f542_PlaylistManager.getCurrentPlaylist());
            } else if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing was loaded, so the playlist is expanded from this screen's arrays; if an
                // EXPANDED broadcast follows, the first branch shows it.
                expandPlaylist();
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audioplayer_1594141604_4399e4f542_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Restores the dialog text before any managed dialog is rebuilt, so onPrepareDialog can
        // fill a restored dialog 2 with it.
        if (bundle != null) {
            trackInfoShown = bundle.getBoolean("TrackInfoShown");
            infoTitle = bundle.getString("InfoTitle");
            infoArtist = bundle.getString("InfoArtist");
            infoAlbum = bundle.getString("InfoAlbum");
            infoGenre = bundle.getString("InfoGenre");
            infoComment = bundle.getString("InfoComment");
            infoDescription = bundle.getString("InfoDescription");
        }
        // The receiver is registered before the load request starts, so the result broadcast
        // cannot arrive before anything listens.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        // A broadcast matches only if all its categories are in the filter, so adding DEFAULT here
        // still lets intents without categories through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Every creation, a recreation included, asks the manager to load the file again.
        startService(Audioplayer_1594141604_4399e4f542_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("TrackInfoShown", trackInfoShown);
        bundle.putString("InfoTitle", infoTitle);
        bundle.putString("InfoArtist", infoArtist);
        bundle.putString("InfoAlbum", infoAlbum);
        bundle.putString("InfoGenre", infoGenre);
        bundle.putString("InfoComment", infoComment);
        bundle.putString("InfoDescription", infoDescription);
    }

    /**
     * A recreated screen gets its managed dialogs back just before this, the progress dialog 3
     * too, but the request it waited for ended with the old screen (onDestroy), so it goes.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        removeDialog(3);
    }

    @Override
    public void onDestroy() {
        // Unregistered first so that no playlist broadcast reaches a destroyed screen; a pending
        // request is cancelled and dropped.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (audioRequest != null) {
            audioRequest.cancel();
            audioRequest = null;
        }
        super.onDestroy();
    }

    /**
     * The manager builds the playlist from this screen's arrays, starting from a template that
     * carries the id, and saves it for the next start.
     */
    private void expandPlaylist() {
        // The built playlist becomes the manager's current one before the expand service starts.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Audioplayer_1594141604_4399e4f542/playlist_0", getString(R.string.Audioplayer_1594141604_4399e4f542_activity_title));
        Audioplayer_1594141604_4399e4f542_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(Audioplayer_1594141604_4399e4f542_PlaylistManager.getPackagePrefix() + "action.EXPAND", null, this, Audioplayer_1594141604_4399e4f542_PlaylistManager.class);
        // The extras carry the resource ids of the four track arrays, not their contents.
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1594141604_4399e4f542_track_files);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1594141604_4399e4f542_track_titles);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1594141604_4399e4f542_track_descriptions);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1594141604_4399e4f542_track_types);
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Together with the file name, this lets the next start load the result instead of
        // expanding again.
        intent.putExtra("com.brameto.laguiklimoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        // The activity is handed in three times because it implements both listener interfaces
        // that the adapter calls back.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio595165);
        adapter.showStateEntries = false;
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rows here only offer their context menu.
     */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The row position is stored as the item id, and group 6 marks Track info;
            // onContextItemSelected reads both back. For example, long-pressing row 4 adds an item
            // with id 4, so the selection looks up playlist.getItem(4).
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Group 6 is Track info. A live stream has no tags to read, so its dialog opens at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The lookup runs before the group test, but its result is used only when the group is 6.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != 6 || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // The progress dialog is shown before either path starts; each path removes it when done.
        showDialog(3);
        if (item.type.isLiveStream()) {
            // Posted rather than run here, so the dialog changes happen after the menu callback
            // has returned.
            handler.post(new LiveStreamInfoDisplay(this, item));
        } else {
            // Kept in the field so that it can be cancelled; its listener passes this item back
            // into handleAudioResult.
            audioRequest = new AudioRequest(this, item, playlist.folder, new TrackInfoRequestListener(this, item));
            audioRequest.start();
        }
        return true;
    }

    /**
     * A request that reported a failure gets the failure toast; any other result opens the info
     * dialog with the tags it holds.
     */
    void handleAudioResult(AudioItem item, AudioResult result) {
        // The request has finished, so there is nothing left to cancel.
        audioRequest = null;
        // A result counts as failed only when onError earlier recorded this very request id.
        if (result.requestId.equals(failedRequestId)) {
            handler.post(new TrackInfoErrorToast(this));
        } else {
            // Unlike the failure toast, the display runs straight away rather than through the
            // handler.
            new TrackInfoDisplay(this, item).onTrackInfo(result.trackInfo);
        }
    }

    /**
     * Empties every text field so that no value from the previous track is left behind.
     */
    void resetTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoDescription = "";
    }

    /**
     * Drops the dialog of an earlier track, so the next showDialog(2) builds it anew at the top.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Puts the info fields into the dialog's view; empty sections are hidden.
     */
    void updateTrackInfo() {
        // No view exists before dialog 2 is first built; onPrepareDialog fills it later.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        // A missing title falls back to a fixed string, while the other sections disappear when
        // empty.
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        // The year section is always passed an empty value, so it is always hidden.
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, "");
        // The comment text is placed in the shoutcast section.
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // Heading, line and text share one visibility. For example, an album of "" or null gives
        // GONE for all three, while "Live" gives VISIBLE.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so an empty value also replaces any earlier text.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The inflated view is kept in trackInfoView so updateTrackInfo can fill it; each
            // rebuild replaces it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the OK button clears the flag.
                    trackInfoShown = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, closed).create();
        }
        if (id == 3) {
            // Indeterminate, because the lookup reports no progress to this screen.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Backing out of the wait cancels the request and removes the dialog, so the next
            // request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (audioRequest != null) {
                        audioRequest.cancel();
                    }
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        // Any other id goes to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs on every showDialog(2), the rebuild after recreation included, so the view
            // always reflects the current fields.
            updateTrackInfo();
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.recycler, which onCreate looks up after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1594141604_4399e4f542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type string is reported for analytics.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        // This screen is reported as a list, not a detail screen.
        return false;
    }

    /**
     * Bridges AudioRequest callbacks to the activity. Results go to handleAudioResult with the
     * item the request was made for, and errors only record the request id.
     */
    static final class TrackInfoRequestListener implements AudioRequest.Listener {
        final Audioplayer_1594141604_4399e4f542 audioplayer;
        final AudioItem item;

        TrackInfoRequestListener(Audioplayer_1594141604_4399e4f542 audioplayer,
                AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public void onResult(AudioResult result) {
            // The item comes from the listener, because the result is not asked for it.
            audioplayer.handleAudioResult(this.item, result);
        }

        @Override
        public void onError(String requestID, int errorCode) {
            // Only a cancelled or unreadable request records the failed request id; other errors
            // are ignored.
            if (errorCode == AudioRequest.ERROR_CANCELLED || errorCode == AudioRequest.ERROR_UNREADABLE) {
                audioplayer.failedRequestId = requestID;
            }
        }
    }

    /**
     * Fills the info fields from a lookup result and opens dialog 2; handleAudioResult calls it
     * directly.
     */
    static final class TrackInfoDisplay implements TrackInfoListener {
        final Audioplayer_1594141604_4399e4f542 audioplayer;
        final AudioItem item;

        TrackInfoDisplay(Audioplayer_1594141604_4399e4f542 audioplayer,
                AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the fields are reset before being filled, so nothing from an
            // earlier track remains.
            audioplayer.removeDialog(3);
            audioplayer.resetTrackInfo();
            audioplayer.infoTitle = this.item.title;
            // Without track info, title and description still come from the item and the other fields
            // are blank.
            if (trackInfo != null) {
                audioplayer.infoArtist = trackInfo.artist;
                audioplayer.infoAlbum = trackInfo.album;
                audioplayer.infoGenre = trackInfo.genre;
            } else {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoGenre = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoDescription = this.item.description;
            // The fields must be set before showDialog(2) so the dialog shows this item.
            audioplayer.updateTrackInfo();
            audioplayer.trackInfoShown = true;
            audioplayer.prepareTrackInfoDialog();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Posted to the handler for live streams, which skip the tag lookup altogether.
     */
    static final class LiveStreamInfoDisplay implements Runnable {
        final Audioplayer_1594141604_4399e4f542 audioplayer;
        final AudioItem item;

        LiveStreamInfoDisplay(Audioplayer_1594141604_4399e4f542 audioplayer,
                AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public void run() {
            // Same display as the TrackInfoListener path but without any lookup, so artist, album,
            // genre and comment are always blank.
            audioplayer.removeDialog(3);
            audioplayer.resetTrackInfo();
            // Here the old dialog is dropped before the fields are set. Because a new view is only
            // filled when shown, this order gives the same dialog as TrackInfoDisplay's order.
            audioplayer.prepareTrackInfoDialog();
            audioplayer.infoTitle = this.item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
            audioplayer.infoComment = "";
            audioplayer.infoDescription = this.item.description;
            audioplayer.updateTrackInfo();
            audioplayer.trackInfoShown = true;
            audioplayer.showDialog(2);
        }
    }

    /**
     * Posted by handleAudioResult when the result's request had been recorded as failed.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1594141604_4399e4f542 audioplayer;

        TrackInfoErrorToast(Audioplayer_1594141604_4399e4f542 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public void run() {
            // Toast needs a thread with a Looper, so this Runnable must run on one.
            audioplayer.removeDialog(3);
            Toast.makeText(
                    audioplayer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
