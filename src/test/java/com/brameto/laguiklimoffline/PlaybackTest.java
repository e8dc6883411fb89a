/*
 * Drives the audio player screen and its playback service under Robolectric, checking that the
 * player state, the screen's views and the service's broadcasts agree. setUp builds a fresh host,
 * takes the service from it and records every TRACK_CHANGED index and ERROR message into two lists
 * that the tests compare against. The screen helpers launch the screen, click views or
 * context-menu entries, and settle the host so the queued work runs before any assertion.
 * Service-level tests skip the screen and start PLAY, PAUSE or NEXT intents directly, optionally
 * carrying a pending intent that loads a saved playlist through the playlist manager. Advancing
 * the host clock is what moves the playback position, the blinking and the end-of-track handling
 * forward.
 */
package com.brameto.laguiklimoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 4: AudioService plays the playlist and Audio595165 follows it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * P prefixes every action, extra and broadcast name. ID and FILE name the screen's playlist
     * and its saved file, and must match what loadIntent and saveScreenPlaylist use.
     */
    static final String P = "com.brameto.laguiklimoffline.", ID = "Audio595165/playlist_0", FILE = "Audio595165_playlist.json";
    AppHost host;
    /**
     * Set only by open(). Tests that never open the screen leave it null and talk to s alone.
     */
    Audio595165 a;
    AudioService s;
    /** The track indexes the service announced (TRACK_CHANGED), and its ERROR messages. */
    final List<Integer> tracks = new ArrayList<>();
    final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        AudioCacheService.registerCache("audio_cache.dat", null); // static registry: no positions from earlier tests
        host = new AppHost();
        s = host.service(AudioService.class);
        IntentFilter f = new IntentFilter(P + "broadcast.TRACK_CHANGED");
        f.addAction(P + "broadcast.ERROR");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A TRACK_CHANGED broadcast without an index is recorded as -9, so it shows up as
                // a mismatch in the list assertions.
                if (i.getAction().endsWith("ERROR")) errors.add(i.getStringExtra(P + "extra.ERROR_MESSAGE"));
                else tracks.add(i.getIntExtra(P + "extra.TRACK_INDEX", -9));
            }
        }, f);
    }

    /**
     * Pass null for no extras. The launched screen is kept in a for the view helpers.
     */
    void open(Intent extras) {
        a = host.launch(Audio595165.class, extras).get();
    }

    void click(int id) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here. Settling lets the service and the screen finish what the click started.
        assertTrue(a.findViewById(id).performClick());
        host.settle();
    }

    void clickRow(int n) {
        // findViewByPosition only finds rows that are laid out, so n must be a row that is on
        // screen.
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(n).performClick());
        host.settle();
    }

    /** Long-presses row n and picks its context entry of that group; false when the row offers none. */
    boolean choose(int n, int group) {
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(n).performLongClick());
        // The long-press opens an AlertDialog whose list items are MenuItems. Entries are matched
        // by group id rather than by position, because the set of entries depends on the row's
        // state.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = menu.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((MenuItem) lv.getAdapter().getItem(i)).getGroupId() == group) {
                lv.performItemClick(null, i, i);
                host.settle();
                return true;
            }
        }
        // Dismissed so that an unused menu is not left open for the next step.
        menu.dismiss();
        return false;
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String playing() {
        // Checking Playing first makes a paused or preparing player fail here, rather than pass on
        // its title alone.
        assertEquals(AudioService.PlaybackState.Playing, s.getState());
        return s.getCurrentItem().title;
    }

    void start(Intent i) {
        // Delivers the intent to onStartCommand as a started service, then settles so its handling
        // finishes.
        host.app.startService(i);
        host.settle();
    }

    Intent action(String name) {
        return new Intent(P + "audio.action." + name, null, host.app, AudioService.class);
    }

    Intent play(int index, String playlistId, PendingIntent load) {
        // "Saved" is the title the service puts into its error message when it cannot play, as
        // autoplayIntentRules expects.
        Intent i = action("PLAY").putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.TITLE", "Saved");
        if (playlistId != null) i.putExtra(P + "extra.PLAYLIST_ID", playlistId);
        // The load extra is added only when given. Without it, a PLAY naming a playlist the
        // service does not hold has no way to get it.
        return load == null ? i : i.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load);
    }

    PendingIntent loadIntent() {
        // Wraps the manager's LOAD intent for FILE, which the service fires when it lacks the
        // playlist named in PLAY.
        return PendingIntent.getService(host.app, 1, Audio595165_PlaylistManager.buildLoadIntent(host.app, FILE), PendingIntent.FLAG_IMMUTABLE);
    }

    /** A playlist of the given files (titles One, Two, ...), as the expander builds it. */
    static Playlist playlist(String id, String folder, String[] files, String... types) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, id);
        // A null folder looks files up at the asset root. With "sub", the asset is looked for
        // under that folder, as the sources test shows.
        e.folder = folder;
        // Only three titles exist, so at most three files get the titles One, Two and Three.
        // Descriptions are empty.
        return e.expand(files, new String[] {"One", "Two", "Three"}, new String[0], types).build();
    }

    /** This screen's playlist saved to its file, as the screen saves it. */
    void saveScreenPlaylist() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(host.app);
        e.id = ID;
        // Built from the same four resource arrays the screen uses. Saving it under ID lets a LOAD
        // of FILE hand the service the playlist that the autoplay intent names.
        Playlist p = e.fromResources(host.app, R.array.Audio595165_track_files, R.array.Audio595165_track_titles,
            R.array.Audio595165_track_descriptions, R.array.Audio595165_track_types).build();
        new Playlist.PlaylistLoader(p).save(host.app, FILE);
    }

    // ---- the jobs, from the screen as a user drives it ----

    @Test
    public void playButtonPlaysAndTheScreenFollows() {
        open(null);
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertEquals("Morning Tune", playing());
        assertEquals("Morning Tune", text(R.id.track_title));
        // The track lasts 2500 ms and is shown in whole seconds: 2500 → 0:02, and 1500 ms elapsed
        // → 0:01.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        host.advance(1500);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(2500, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
    }

    @Test
    public void rowClickPlaysPauseBlinksTheElapsedTimeAndPlayResumes() {
        open(null);
        clickRow(1);
        assertEquals("Evening Bell", playing());
        host.advance(1000);
        click(R.id.pause);
        assertTrue(s.isPaused());
        assertTrue(shown(R.id.play));
        // 1000 ms has passed. The position at pause is the floor for where play resumes.
        int at = s.getCurrentPosition();
        boolean hidden = false, back = false;
        // Six 200 ms steps (1.2 s) must catch time_current hidden at least once and then visible
        // again.
        for (int t = 0; t < 6; t++) {
            host.advance(200);
            if (!shown(R.id.time_current)) hidden = true;
            else if (hidden) back = true;
        }
        assertTrue("the elapsed time blinks while paused", hidden && back);
        click(R.id.play);
        assertEquals("Evening Bell", playing());
        assertTrue(s.getCurrentPosition() >= at);
        // Once playing again the blinking stops, so the elapsed time stays visible.
        host.advance(600);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void contextEntriesPlayPauseResumeAndStopOnlyTheCurrentRow() {
        open(null);
        assertTrue(choose(2, PlaylistAdapter.GROUP_PLAY));
        assertEquals("River Hum", playing());
        // Entries depend on the row's state. Row 0 is not the current track, so it offers no PAUSE
        // or STOP, and choose returns false.
        assertFalse(choose(0, PlaylistAdapter.GROUP_PAUSE));
        assertTrue(choose(2, PlaylistAdapter.GROUP_PAUSE));
        assertTrue(s.isPaused());
        assertFalse(choose(0, PlaylistAdapter.GROUP_STOP));
        assertTrue(choose(2, PlaylistAdapter.GROUP_RESUME));
        assertEquals("River Hum", playing());
        assertTrue(choose(2, PlaylistAdapter.GROUP_STOP));
        assertTrue(s.isStopped());
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void optionsStopStopsAndTheNextPlayGoesOnFromThere() {
        open(null);
        click(R.id.play);
        host.advance(1200);
        // clickMenuItem returns false when the options menu has no such item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.stop));
        host.settle();
        assertTrue(s.isStopped());
        // The elapsed time shows 0:00 after stop, yet the next play resumes at the kept position:
        // about 1200 ms, so at least 1100.
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertEquals("Morning Tune", playing());
        assertTrue(s.getCurrentPosition() >= 1100);
    }

    @Test
    public void prevAndNextMoveWhileThisPlaylistPlays() {
        open(null);
        click(R.id.play);
        click(R.id.next);
        assertEquals("Evening Bell", playing());
        click(R.id.next);
        assertEquals("River Hum", playing());
        click(R.id.next); // the last track, repeat off: it stays
        assertEquals("River Hum", playing());
        click(R.id.prev);
        assertEquals("Evening Bell", playing());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        open(null);
        click(R.id.play);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Touches at 90% of the track's width. For a 2500 ms track, 0.9 × 2500 = 2250 ms, hence at
        // least 2200 ms and a display of 0:02.
        float x = bar.getPaddingLeft() + 0.9f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point move the thumb to that spot without any dragging
        // moves.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertTrue(s.getCurrentPosition() >= 2200);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        open(null);
        // Each click on the repeat indicator moves to the next mode: ONE_TRACK, then ALL_TRACKS,
        // then OFF.
        click(R.id.indicator_repeat); // ONE_TRACK
        clickRow(2); // River Hum, 2 s
        host.advance(1000);
        click(R.id.pause);
        click(R.id.play);
        host.advance(1500); // ends at 2 s and plays again from the start, not from the pause
        // The first 2 comes from the row click and the second from the replay at the end of the
        // track.
        assertEquals(Arrays.asList(2, 2), tracks);
        assertTrue(s.getCurrentPosition() < 1000);
        click(R.id.indicator_repeat); // ALL_TRACKS: wraps to the first
        host.advance(2000);
        // Two more seconds run past the end of track 2, which under ALL_TRACKS wraps to track 0.
        assertEquals(Arrays.asList(2, 2, 0), tracks);
        click(R.id.indicator_repeat); // OFF: stops after the last
        host.advance(8000);
        // With repeat off, eight seconds cover the rest of tracks 0, 1 and 2. The player then
        // stops after the last track instead of wrapping.
        assertEquals(Arrays.asList(2, 2, 0, 1, 2), tracks);
        assertTrue(s.isStopped());
    }

    @Test
    public void endOfTrackFollowsTheShuffleOrder() {
        open(null);
        clickRow(1);
        click(R.id.indicator_shuffle); // the playing track goes first in the new order
        host.advance(8000);
        // Row 1's announcement plus two more means the shuffled order reached three distinct
        // tracks before stopping.
        assertEquals(3, tracks.size()); // in order only 1 and 2 would play
        assertEquals(3, tracks.stream().distinct().count());
        assertTrue(s.isStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceConnected() {
        // The screen reads the "AutoPlayTrack" extra and plays that index once it is connected to
        // the service.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("River Hum", playing());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void autoplayIntentLoadsThePlaylistItDoesNotHoldThenPlays() throws Exception {
        saveScreenPlaylist();
        // onStartCommand is called directly so that the LOAD it starts can be peeked before
        // anything settles. No playlist is held here, so the service fires the load intent.
        s.onStartCommand(play(1, ID, loadIntent()), 0, 1);
        Intent next = shadowOf(host.app).peekNextStartedService();
        assertEquals(Audio595165_PlaylistManager.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getAction().endsWith("action.LOAD"));
        // Polls for up to 5 s, because the manager loads the file outside the main looper.
        assertTrue(host.waitFor(() -> s.isPlaying(), 5000));
        assertEquals(ID, s.getPlaylist().id);
        assertEquals("Evening Bell", playing());
    }

    @Test
    public void sourcesAssetUnderTheFolderCachedFileAndStream() throws Exception {
        String cached = "http://127.0.0.1:9/cached.wav", remote = "http://127.0.0.1:9/remote.wav";
        // A fresh cache map, so the positions and files of other tests do not leak in.
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(10, null));
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The asset's bytes are copied to the cache path for the URL and marked as downloaded, so
        // the service plays the local file instead of streaming.
        cache.setFilename(cached, "cached.wav");
        File f = new File(cache.getPath(cached));
        f.getParentFile().mkdirs();
        try (InputStream in = host.app.getAssets().open("river_hum.wav"); FileOutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        cache.setDownloaded(cached, true);
        s.setPlaylist(playlist("net", null, new String[] {cached, remote}, "REMOTE", "REMOTE"));
        start(play(0, null, null));
        assertEquals("One", playing());
        assertFalse(s.isStreaming());
        assertEquals(2000, s.getDuration()); // the file's length, not the URL's
        start(play(1, null, null));
        assertEquals("Two", playing());
        assertTrue(s.isStreaming());
        assertTrue(f.delete()); // a downloaded file that is gone: the URL is streamed
        start(play(0, null, null));
        assertTrue(s.isStreaming());
        s.setPlaylist(playlist("dir", "sub", new String[] {"river_hum.wav"}, "ASSET"));
        start(play(0, null, null)); // looked for as sub/river_hum.wav, which is not there
        assertTrue(s.isStopped());
        // Only the missing asset reports an error. The streaming cases above report none.
        assertEquals(Arrays.asList("Unable to play One"), errors);
    }

    @Test
    public void savedPositionIsKeptOnPauseUsedOnPlayAndResetByPlayFromStart() {
        open(null);
        clickRow(0);
        host.advance(1200);
        click(R.id.pause);
        assertTrue(choose(0, PlaylistAdapter.GROUP_PLAY_FROM_START)); // offered once a position is kept; on the current row it seeks to 0
        assertEquals(0, s.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        host.advance(1200);
        // Switching rows keeps row 0's position, so coming back resumes at about 1200 ms.
        clickRow(1);
        clickRow(0);
        assertTrue(s.getCurrentPosition() >= 1100);
        clickRow(1);
        assertTrue(choose(0, PlaylistAdapter.GROUP_PLAY_FROM_START)); // another row: resets its kept position
        clickRow(0);
        assertTrue(s.getCurrentPosition() < 500);
    }

    // ---- rules, branches and error paths ----

    @Test
    public void pauseWhilePreparingComesUpPausedAtTheStart() {
        // Robolectric's MediaInfo takes a duration and a preparation delay. The 400 ms delay keeps
        // the player in Preparing until the clock advances.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 400));
        open(null);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Preparing, s.getState());
        click(R.id.pause);
        host.advance(1000);
        assertTrue(s.isPaused());
        // Pausing during preparation leaves the track paused at 0 once prepared, instead of
        // letting it start.
        assertEquals(0, s.getCurrentPosition());
        click(R.id.play);
        assertEquals("Morning Tune", playing());
    }

    @Test
    public void aPlayerErrorStopsAndShowsTheMessageWithoutMovingOn() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(2500, 0);
            // The shadow player raises an error 500 ms into playback.
            m.scheduleErrorAtOffset(500, 1, -1004);
            return m;
        });
        open(null);
        click(R.id.play);
        host.advance(1000);
        assertTrue(s.isStopped());
        // Only the first announcement appears: the error stops playback without moving to the next
        // track.
        assertEquals(Arrays.asList(0), tracks);
        assertEquals("Unable to play Morning Tune", text(R.id.track_title));
    }

    @Test
    public void autoplayIntentRules() throws Exception {
        s.setPlaylist(playlist(ID, null, new String[] {"morning_tune.wav", "river_hum.wav"}, "ASSET", "ASSET"));
        s.onStartCommand(play(1, ID, loadIntent()), 0, 1); // held: plays at once, nothing is loaded
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertEquals("Two", playing());
        start(play(0, "other", null)); // not held and no way to load it
        assertEquals(Arrays.asList("Unable to play Saved"), errors);
        saveScreenPlaylist();
        s.setPlaylist(playlist("mine", null, new String[] {"morning_tune.wav"}, "ASSET"));
        // Cleared so that waitFor can tell when the load has finished.
        Audio595165_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(play(1, ID, loadIntent()));
        host.app.startService(play(0, null, null)); // a newer PLAY replaces the autoplay that waits
        assertTrue(host.waitFor(() -> Audio595165_PlaylistManager.getCurrentPlaylist() != null, 5000));
        host.settle();
        // The loaded playlist does not replace "mine", because the plain PLAY queued after the
        // autoplay took its place.
        assertEquals("mine", s.getPlaylist().id);
        assertEquals("One", playing());
    }

    @Test
    public void theRunningServiceFollowsItsExpandedPlaylist() {
        open(null);
        click(R.id.indicator_repeat); // ONE_TRACK
        clickRow(1); // Evening Bell
        Playlist newer = playlist(ID, null, new String[] {"evening_bell.wav", "morning_tune.wav"}, "ASSET", "ASSET");
        // Handing the service a rebuilt playlist with the same id makes it adopt that instance. It
        // finds the current track by URL: evening_bell.wav is now at index 0.
        AudioService.onPlaylistExpanded(newer);
        host.settle();
        assertSame(newer, s.getPlaylist());
        assertEquals(0, newer.getCurrentIndex()); // found by its URL
        // The repeat mode set from the screen survives the swap, and a manual NEXT still advances
        // under ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        start(action("NEXT"));
        assertEquals("Two", playing());
    }

    @Test
    public void aLiveStreamKeepsNoPosition() {
        String live = "http://127.0.0.1:9/live";
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(10, null));
        s.setPlaylist(playlist("radio", null, new String[] {live}, "LIVE_STREAM"));
        start(play(0, null, null));
        host.advance(1200);
        start(action("PAUSE"));
        assertTrue(s.isPaused());
        // A paused live stream keeps no position in the cache: the stored position is 0 after 1.2
        // s of play.
        assertEquals(0, AudioCacheService.getCache("audio_cache.dat").getPlaybackPosition(live));
    }
}
