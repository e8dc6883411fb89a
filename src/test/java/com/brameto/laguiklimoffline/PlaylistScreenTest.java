/*
 * Drives the playlist screen through Robolectric as a user would, then checks what the list, the
 * control strip, the toolbar menu, the toasts, the stored preferences and the AudioService show.
 * Each test opens the screen through AppHost, so the service is connected, and acts through small
 * helpers (tap, select, choose, managerSays). Each helper ends with host.settle(), so queued
 * main-looper work and local broadcasts have run before the next assertion. The registered audio
 * cache and the manager's current playlist are static, so forget() clears both after every test.
 * Manager replies are simulated as local broadcasts, and modes are read back from the preference
 * file the screen writes.
 */
package com.brameto.laguiklimoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 3, the playlist screen Audio595165 as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * MANAGER is both the SharedPreferences file that holds the manager's STATUS and the prefix of
     * the manager's broadcast actions. ID is the playlist id given to every playlist these tests
     * hand to the manager.
     */
    private static final String MANAGER = "com.brameto.laguiklimoffline.Audio595165.PlaylistManager", ID = "Audio595165/playlist_0";
    private final AppHost host = new AppHost();
    /**
     * Kept so that a test can call recreate(); a always points at the live instance and must be
     * fetched again after a recreate.
     */
    private ActivityController<Audio595165> screen;
    private Audio595165 a;

    /**
     * Both values are static, so without this reset a cache or playlist set by one test would
     * shape the next test's screen.
     */
    @After
    public void forget() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio595165_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Launches with no intent extras; a second call replaces both screen and a, so later helpers
     * talk to the newest screen.
     */
    private void open() { a = (screen = host.launch(Audio595165.class, null)).get(); }

    private RecyclerView list() { return a.findViewById(R.id.recycler); }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this throws
     * for a row scrolled off screen; tests scroll before touching such a row.
     */
    private View row(int i) { return list().findViewHolderForAdapterPosition(i).itemView; }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * A row counts as current only when its background is a plain ColorDrawable in row_current; no
     * background or any other drawable reads as unmarked.
     */
    private boolean marked(int i) {
        return row(i).getBackground() instanceof ColorDrawable
            && ((ColorDrawable) row(i).getBackground()).getColor() == a.getColor(R.color.row_current);
    }

    /**
     * The settle is needed because a click can post work, such as service calls and list updates,
     * that the assertions depend on.
     */
    private void tap(int id) { a.findViewById(id).performClick(); host.settle(); }

    private Menu menu() { return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu(); }

    /**
     * performIdentifierAction runs the same handler a user's pick from the toolbar menu would.
     */
    private void select(int id) { menu().performIdentifierAction(id, 0); host.settle(); }

    /** Long-presses a row and picks the entry with that title from the context menu dialog. */
    private void choose(int i, String title) {
        // The long press must report that it was handled, or there is no context dialog to read
        // below.
        assertTrue(row(i).performLongClick());
        // The newest dialog is taken to be the context menu that this long press opened.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are compared through String.valueOf, so any adapter item type works; every entry
        // that matches is clicked, and a title with no match clicks nothing without failing here.
        for (int k = 0; k < entries.getCount(); k++) {
            if (title.equals(String.valueOf(entries.getItemAtPosition(k)))) entries.performItemClick(null, k, 0);
        }
        host.settle();
    }

    /**
     * The file the screen keeps its modes in, under the keys PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences modes() { return a.getSharedPreferences("com.brameto.laguiklimoffline.AudioActivity", 0); }

    /**
     * Casts without checking, so an icon without a PorterDuff colour filter fails the test with a
     * ClassCastException.
     */
    private static int tint(View v) { return ((PorterDuffColorFilter) ((ImageView) v).getColorFilter()).getColor(); }

    /**
     * Robolectric records the resource id a drawable was inflated from; the result is 0 for a
     * drawable that was built in code.
     */
    private static int icon(View v) { return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId(); }

    /**
     * Consumes the next started activity, so each call must match exactly one share, and gives
     * "action text", for example "android.intent.action.SEND Listening to River Hum".
     */
    private String shared() {
        Intent sent = shadowOf(a).getNextStartedActivity();
        return sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Builds the action as MANAGER + ".broadcast." + the event name, for example
     * ".broadcast.PLAYLIST_LOADED", adds the default category, and settles so that the screen's
     * receiver has run.
     */
    private void managerSays(String what) {
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(MANAGER + ".broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    @Test
    public void listShowsTheTracks_tapPlaysOne_longPressOffersItsMenu() {
        // Marks river_hum.wav as DOWNLOADING in a fresh cache registered under the file name the
        // screen looks up. Row 2 then shows that status, while row 0, which has none, hides its
        // status field.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setStatus("river_hum.wav", CacheItem.CacheItemStatus.DOWNLOADING);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        open();
        // No manager playlist is set, so the screen lists its three bundled tracks.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning Tune", text(row(0), R.id.row_title));
        assertEquals("A short rising melody", text(row(0), R.id.row_description));
        assertEquals("Downloading", text(row(2), R.id.row_status));
        assertEquals(View.GONE, row(0).findViewById(R.id.row_status).getVisibility());

        // A plain click plays the track and moves the mark, so only row 1 is highlighted.
        row(1).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Evening Bell", player.getCurrentItem().title);
        assertTrue(marked(1));
        assertFalse(marked(0));

        // The context menu entries follow the row's state: Play for a track that is not current,
        // Pause while it plays, Resume while it is paused.
        choose(2, "Play");
        assertEquals("River Hum", player.getCurrentItem().title);
        assertTrue(marked(2));
        choose(2, "Pause");
        assertTrue(player.isPaused());
        choose(2, "Resume");
        assertTrue(player.isPlaying());
    }

    @Test
    public void prevAndNextMoveTheCursorWhileAnotherPlaylistPlays_withoutPlaylistTheyToast() {
        // The service already holds a different playlist. The next and prev buttons then only move
        // this screen's cursor: the first next from no cursor lands on row 0, and the service
        // stays stopped throughout.
        host.service(AudioService.class).setPlaylist(PlaylistManagerTest.tracks("other", 1));
        open();
        tap(R.id.next);
        assertTrue(marked(0));
        tap(R.id.next);
        assertTrue(marked(1));
        assertFalse(marked(0));
        tap(R.id.prev);
        assertTrue(marked(0));
        assertTrue(host.service(AudioService.class).isStopped());

        // While the manager still loads it, the screen has no playlist.
        host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "LOADING").commit();
        // A second screen, opened while the manager's STATUS reads LOADING, has no list to step
        // through, so next only toasts.
        open();
        tap(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatChangeModesIconsToastsAndPrefs_andSurviveRecreate() {
        open();
        View shuffle = a.findViewById(R.id.indicator_shuffle), repeat = a.findViewById(R.id.indicator_repeat);
        // The play button's tint serves as the reference colour for an active indicator.
        int active = tint(a.findViewById(R.id.play));
        assertNotEquals(active, tint(shuffle));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(active, tint(shuffle));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, tint(shuffle));

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Trace: k=0 stores ONE_TRACK with the
        // repeat-one icon, tinted active; k=1 stores ALL_TRACKS with the plain repeat icon, still
        // active; k=2 stores OFF, with the plain icon and no longer the active tint.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"}, stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int k = 0; k < 3; k++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[k], modes().getString("REPEAT_MODE", null));
            assertEquals(k == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp, icon(repeat));
            assertEquals(k < 2, tint(repeat) == active);
        }

        // Menu picks write the same preferences as the indicator buttons and also reach the
        // service.
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());

        // recreate() destroys the instance, so a is fetched again. The new screen must rebuild its
        // indicators and the checked menu items from the stored modes, and the service must still
        // hold the shuffle mode.
        screen.recreate();
        a = screen.get();
        host.settle();
        assertEquals(active, tint(a.findViewById(R.id.indicator_shuffle)));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a.findViewById(R.id.indicator_repeat)));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsTheText() {
        // With nothing playing, the share text falls back to the app title. After a track plays,
        // the menu share names that track, while a row's own Share names that row rather than the
        // playing track.
        open();
        select(R.id.share);
        assertEquals("android.intent.action.SEND Listening to La Guiklim Offline", shared());
        row(1).performClick();
        host.settle();
        select(R.id.share);
        assertEquals("android.intent.action.SEND Listening to Evening Bell", shared());
        choose(2, "Share");
        assertEquals("android.intent.action.SEND Listening to River Hum", shared());
    }

    @Test
    public void optionsMenuHoldsItsEntriesWithTheModesChecked() {
        open();
        // Refresh is left out of the default menu; it appears only when the saved state asks for
        // it, as the refresh test shows. Both mode groups start with their off entries checked.
        for (int id : new int[] {R.id.share, R.id.shuffle_mode_on, R.id.repeat_mode_all, R.id.goto_current_track, R.id.stop}) {
            assertNotNull(menu().findItem(id));
        }
        assertNull(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        // invalidateOptionsMenu rebuilds the menu, which proves that the check mark is restored
        // from the stored mode and not only toggled on the old item.
        select(R.id.repeat_mode_all);
        a.invalidateOptionsMenu();
        host.settle();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // Playback is started first, so that the stop entry has something to stop.
        row(0).performClick();
        host.settle();
        select(R.id.stop);
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow_withoutOneItToasts() {
        open();
        // With nothing played yet, there is no track to scroll to.
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // With 24 tracks, row 20 lies below the first screen. It is scrolled in to be clicked and
        // made current, then scrolled away until its holder is detached. Going to the current
        // track must bring it back into view and mark it; the toast reset makes the final null
        // check prove that no new toast appeared.
        Audio595165_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.tracks(ID, 24));
        managerSays("PLAYLIST_LOADED");
        list().scrollToPosition(20);
        host.settle();
        row(20).performClick();
        list().scrollToPosition(0);
        host.settle();
        assertNull(list().findViewHolderForAdapterPosition(20));
        ShadowToast.reset();
        select(R.id.goto_current_track);
        assertTrue(marked(20));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void toolbarHasTheTitle_upOnlyWithAParent_andItsColourGoesToTheControls() {
        open();
        // The main screen shows no Up arrow, and its control strip takes the colorPrimary colour.
        assertEquals("La Guiklim Offline", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(a.getColor(R.color.colorPrimary), ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());

        // An activity with a parent shows Up; pressing home starts Audio595165 and finishes the
        // child activity.
        Audioplayer_1594141604_4399e4f542 more = host.launch(Audioplayer_1594141604_4399e4f542.class, null).get();
        assertEquals("More Tunes", ((Toolbar) more.findViewById(R.id.toolbar)).getTitle());
        assertNotEquals(0, more.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(more).clickMenuItem(android.R.id.home);
        assertEquals(Audio595165.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    @Test
    public void managerRepliesAreAdoptedWithTheStoredModes_notLoadedFallsBackToAnExpand() {
        // The repeat mode is stored before the reply arrives. On PLAYLIST_LOADED the screen adopts
        // the manager's very playlist object, applies the stored repeat mode to it, hands it to
        // the service and leaves the manager's status at SAVED.
        open();
        modes().edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Playlist saved = PlaylistManagerTest.tracks(ID, 2);
        Audio595165_PlaylistManager.setCurrentPlaylist(saved);
        managerSays("PLAYLIST_LOADED");
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("T1", text(row(1), R.id.row_title));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertSame(saved, host.service(AudioService.class).getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio595165_PlaylistManager.readStatus(a));

        // An expanded reply replaces the whole list, here with a single track.
        Audio595165_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.tracks(ID, 1));
        managerSays("PLAYLIST_EXPANDED");
        assertEquals("T0", text(row(0), R.id.row_title));
        assertEquals(1, list().getAdapter().getItemCount());

        // NOT_LOADED makes the screen fall back to building the bundled list in the background.
        // The test therefore polls for up to 5 s until three rows exist; the stored repeat mode
        // still reaches the service.
        managerSays("PLAYLIST_NOT_LOADED");
        assertTrue(host.waitFor(() -> list().getAdapter().getItemCount() == 3, 5000));
        assertEquals("Morning Tune", text(row(0), R.id.row_title));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshItemSpinsWhileTheManagerExpands() {
        // A manager STATUS of EXPANDING, together with NeedRefreshAction in the saved state, makes
        // the rebuilt menu show refresh with a spinning ProgressBar as its action view.
        host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "EXPANDING").commit();
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        screen = Robolectric.buildActivity(Audio595165.class).setup(saved);
        a = screen.get();
        host.settle();
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        // The expanded reply both clears the spinner and fills the list.
        Audio595165_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.tracks(ID, 1));
        managerSays("PLAYLIST_EXPANDED");
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(1, list().getAdapter().getItemCount());

        // Only the main looper is idled, not a full settle, so the spinner can be seen before the
        // background expansion finishes and clears it again.
        menu().performIdentifierAction(R.id.refresh, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        assertTrue(host.waitFor(() -> list().getAdapter().getItemCount() == 3, 5000));
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    /** The span a ColumnGridLayoutManager asked for 4 columns takes in a list 1600 px wide. */
    private int spanOfWideGrid() {
        // A bare Activity hosts the grid, so only the layout manager and the device configuration
        // affect the span.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layout);
        // The grid is given a width of 1600 px; settling lets the layout pass run before the span
        // is read.
        activity.addContentView(grid, new ViewGroup.LayoutParams(1600, 400));
        host.settle();
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void gridOnATabletKeepsColumnsNearAQuarterOfTheScreen() {
        // 1280 px / 4 = 320 px wanted; 1600 px / 5 columns = 320 px.
        assertEquals(5, spanOfWideGrid());
    }

    /**
     * On the default phone-sized configuration, the requested 4 columns are kept even though the
     * grid is 1600 px wide.
     */
    @Test
    public void gridOnAPhoneKeepsTheDefaultSpan() {
        assertEquals(4, spanOfWideGrid());
    }
}
