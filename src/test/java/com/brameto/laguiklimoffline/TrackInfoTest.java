/*
 * Exercises the track info dialog of the Audio595165 and Audioplayer_1594141604_4399e4f542 screens
 * under Robolectric, using tags set through host.tags and, for live streams, a StandInServer on a
 * free local port. A test launches a screen and may feed it a playlist: feed sets it on the
 * screen's static manager, then sends the PLAYLIST_LOADED broadcast. The test then long-presses a
 * row and picks the context entry of group 6. That starts a lookup through the AsyncTask executor
 * behind a ProgressDialog. holdLookups can park those tasks so a test cancels or recreates first.
 * info() flattens the latest dialog into one pipe-separated string, which each test compares
 * whole.
 */
package com.brameto.laguiklimoffline;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Issue 6: Track info on Audio595165 and on Audioplayer_1594141604_4399e4f542. The extra instrumented
 * package gives this class a sandbox of its own, since its Activity shadow cannot share one with other classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.brameto.laguiklimoffline.dialogs")
public class TrackInfoTest {
    /**
     * Selects the Audioplayer_1594141604_4399e4f542 manager and broadcast action in feed; any
     * other screen name goes to Audio595165.
     */
    static final String PLAYER = "Audioplayer_1594141604_4399e4f542";
    /**
     * Every test that uses this registers an exception for it with ShadowMediaMetadataRetriever,
     * so reading its tags always fails.
     */
    static final String BAD = "http://127.0.0.1:9/bad.mp3";
    final AppHost host = new AppHost();

    /** Robolectric's own dialog map neither dismisses on removeDialog nor survives recreate: let Activity's run, as on a device. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        /**
         * Activity's own managed-dialog code saves showing dialogs in its instance state, which
         * the recreate tests rely on to get the info dialog back.
         */
        @Implementation @Override protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, realActivity).showDialog(id, args); }
        @Implementation @Override protected void removeDialog(int id) { reflector(Real.class, realActivity).removeDialog(id); }
    }

    /** Long-presses a row of the screen's list and picks its context entry of that group. */
    static void choose(Activity a, int row, int group) {
        assertTrue("no context entry of group " + group, pick(a, row, group));
    }

    /** As choose, but says whether the row offers that group (the menu is closed when it does not). */
    static boolean pick(Activity a, int row, int group) {
        // findViewByPosition gives null for a row that is not laid out, so asking for such a row
        // fails with an exception, not an assertion.
        RecyclerView list = a.findViewById(R.id.recycler);
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        // Assumes the long press made the context menu the latest dialog, an AlertDialog whose
        // list items are the MenuItems.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView menu = dialog.getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks the first item of the group, and returns what performItemClick reports.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) return menu.performItemClick(null, i, i);
        }
        // Closes the menu so that the next long press is not read against a stale dialog.
        dialog.dismiss();
        return false;
    }

    /** Hands a screen a playlist of "file TYPE" entries, titled T0.. and described D0.. */
    static void feed(AppHost host, String screen, String... entries) {
        int n = entries.length;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = entries[i].split(" ")[0];
            types[i] = entries[i].split(" ")[1];
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
        }
        Playlist p = new Playlist.PlaylistExpander(screen + "/playlist_0", "P").expand(files, titles, descriptions, types).build();
        if (screen.equals(PLAYER)) Audioplayer_1594141604_4399e4f542_PlaylistManager.setCurrentPlaylist(p);
        else Audio595165_PlaylistManager.setCurrentPlaylist(p);
        // The screen sees the new playlist only after this broadcast, whose action carries the
        // screen name, for example
        // com.brameto.laguiklimoffline.Audio595165.PlaylistManager.broadcast.PLAYLIST_LOADED.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.brameto.laguiklimoffline." + screen
            + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    /** The info dialog on show: title|artist|album|genre|year|shoutcast|description, "-" for a hidden section. */
    static String info() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be the progress dialog or a closed one; both count as no info
        // dialog.
        if (!d.isShowing() || d.findViewById(R.id.title_text) == null) return "no info dialog";
        StringBuilder s = new StringBuilder(((TextView) d.findViewById(R.id.title_text)).getText());
        int[][] sections = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text}, {R.id.genre_heading, R.id.genre_text},
            {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text}, {R.id.description_heading, R.id.description_text}};
        for (int[] ids : sections) {
            int heading = d.findViewById(ids[0]).getVisibility();
            TextView text = d.findViewById(ids[1]);
            // A visible artist section with "Ann" appends "|Ann" and a hidden one "|-"; "?" marks
            // a heading and text that disagree, so a half-hidden section never matches an expected
            // string.
            s.append('|').append(heading != text.getVisibility() ? "?" : heading == View.VISIBLE ? text.getText() : "-");
        }
        return s.toString();
    }

    static boolean progressShowing() {
        // Looks only at the latest dialog, so a progress dialog covered by a later one counts as
        // not showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    /** Waits until Audioplayer_1594141604_4399e4f542 lists the playlist that it loaded or expanded. */
    Activity listed(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The condition holds only for exactly three rows, so a playlist of any other length makes
        // the wait time out.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3, 10000));
        return a;
    }

    /** Holds the lookups that the screen starts, so that a test decides when they run. */
    static List<Runnable> holdLookups() {
        List<Runnable> held = new ArrayList<>();
        // Parks each AsyncTask runnable in the list instead of running it; it stays in force until
        // overrideExecutor(null), as in playerInfoDialogAfterRecreate.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    @Test
    public void assetTrackTagsShowInInfoDialog() {
        host.tags("morning_tune.wav", "Dawn", "Ann", "First", "2001", "Pop");
        Audio595165 a = host.launch(Audio595165.class, null).get();
        choose(a, 0, 6);
        assertTrue(progressShowing());
        host.settle();
        // With these tags, this screen shows the tag title, the year and no genre, whereas
        // playerScreenListsItsPlaylistAndShowsTags shows the playlist title, the genre and no
        // year.
        assertEquals("Dawn|Ann|First|-|2001|-|A short rising melody", info());
    }

    @Test
    public void remoteFileTagsAndTheirFallbacks() {
        String ok = "http://127.0.0.1:9/a.mp3", zero = "http://127.0.0.1:9/b.mp3";
        host.tags(ok, null, " Bob ", null, null, null);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ok), MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(zero), MediaMetadataRetriever.METADATA_KEY_DATE, "19040101T000000.000Z");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BAD), new IllegalArgumentException("unreadable"));
        Audio595165 a = host.launch(Audio595165.class, null).get();
        feed(host, "Audio595165", ok + " REMOTE", zero + " REMOTE", BAD + " REMOTE");
        // The padded artist " Bob " shows trimmed, the 2008 date gives year 2008, the 1904 date
        // gives no year section, and BAD still opens a dialog with only the playlist title and
        // description.
        String[] expected = {"T0|Bob|-|-|2008|-|D0", "T1|-|-|-|-|-|D1", "T2|-|-|-|-|-|D2"};
        for (int row = 0; row < 3; row++) {
            choose(a, row, 6);
            host.settle();
            assertEquals(expected[row], info());
        }
    }

    @Test
    public void liveStreamShowsSongAndListeners() throws Exception {
        File folder = Files.createTempDirectory("live").toFile();
        try (InputStream in = host.app.getAssets().open("river_hum.wav")) {
            // The title shown in the dialog reads "Rock & Roll, Part 2", so the name's &amp;
            // arrives decoded.
            Files.copy(in, new File(folder, "Rock &amp; Roll, Part 2.wav").toPath());
        }
        stubs.StandInServer server = new stubs.StandInServer(0, folder);
        int port = server.start();
        try (InputStream listener = new URL("http://127.0.0.1:" + port + "/live").openStream()) {
            // Reading one byte waits until the server is streaming, and it counts a listener
            // before it writes any bytes, so the status page already reports current, peak and
            // unique as 1.
            listener.read();
            Audio595165 a = host.launch(Audio595165.class, null).get();
            feed(host, "Audio595165", "http://127.0.0.1:" + port + "/live LIVE_STREAM");
            choose(a, 0, 6);
            assertTrue(progressShowing());
            assertTrue(host.waitFor(() -> !progressShowing(), 10000));
            // The title section gets the song after a blank line, and the shoutcast section shows
            // the server's 7.html numbers: 32 is StandInServer's default maximum, and 128 kbps
            // comes from the WAV's byte rate.
            assertEquals("T0\n\nRock & Roll, Part 2|-|-|-|-|Online\nCurrent listeners: 1 (1 unique)\nPeak listeners: 1\n"
                + "Max listeners: 32\nBitrate: 128 kbps|D0", info());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unusableStreamIsRememberedAndNotFetchedAgain() throws Exception {
        File folder = Files.createTempDirectory("live").toFile();
        stubs.StandInServer server = new stubs.StandInServer(0, folder);
        int port = server.start();
        // Stopping right away leaves a port with nothing listening, so the stream lookup fails to
        // connect.
        server.stop();
        Audio595165 a = host.launch(Audio595165.class, null).get();
        feed(host, "Audio595165", "http://127.0.0.1:" + port + "/live LIVE_STREAM");
        choose(a, 0, 6);
        assertTrue(host.waitFor(() -> !progressShowing(), 10000));
        assertEquals("T0|-|-|-|-|-|D0", info());
        List<Runnable> held = holdLookups();
        choose(a, 0, 6);
        host.settle();
        // No task reached the executor, so the second dialog came from what the first failed
        // lookup left behind, without fetching again.
        assertEquals(0, held.size());
        assertEquals("T0|-|-|-|-|-|D0", info());
    }

    @Test
    public void cancellingProgressDropsLookup() {
        host.tags("morning_tune.wav", "Dawn", null, null, null, null);
        Audio595165 a = host.launch(Audio595165.class, null).get();
        List<Runnable> held = holdLookups();
        choose(a, 0, 6);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        // The parked lookup runs only after the cancel, so a result arriving late must not open
        // the dialog.
        held.forEach(Runnable::run);
        host.settle();
        assertFalse(progressShowing());
        assertEquals("no info dialog", info());
    }

    @Test
    public void infoDialogComesBackAfterRecreate() {
        host.tags("evening_bell.wav", "Bell", "Cy", null, null, null);
        ActivityController<Audio595165> c = host.launch(Audio595165.class, null);
        choose(c.get(), 1, 6);
        // The manager is loading, so the recreated screen has no playlist when it looks the track up again.
        host.app.getSharedPreferences("com.brameto.laguiklimoffline.Audio595165.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        c.recreate();
        host.settle();
        assertEquals("Bell|Cy|-|-|-|-|A soft bell that fades out", info());
        // A second recreate checks that the dialog restored by the first one is itself saved
        // again.
        c.recreate();
        host.settle();
        assertEquals("Bell|Cy|-|-|-|-|A soft bell that fades out", info());
    }

    @Test
    public void playerScreenListsItsPlaylistAndShowsTags() {
        host.tags("morning_tune.wav", "Dawn", "Ann", "First", "2001", "Pop");
        Activity a = listed(host.launch(Audioplayer_1594141604_4399e4f542.class, null).get());
        choose(a, 0, 6);
        assertTrue(progressShowing());
        host.settle();
        assertEquals("Sunrise|Ann|First|Pop|-|-|Notes going up", info());
    }

    @Test
    public void playerLiveStreamFailureAndCancel() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BAD), new IllegalArgumentException("unreadable"));
        Activity a = listed(host.launch(Audioplayer_1594141604_4399e4f542.class, null).get());
        feed(host, PLAYER, "http://127.0.0.1:9/live LIVE_STREAM", BAD + " REMOTE", "river_hum.wav ASSET");
        choose(a, 0, 6);
        host.settle();
        // An unreachable live stream still gives a dialog with just the playlist title and
        // description.
        assertEquals("T0|-|-|-|-|-|D0", info());
        choose(a, 1, 6);
        host.settle();
        // On this screen, an unreadable remote file gives a toast and no dialog, unlike
        // Audio595165, which shows T2|-|-|-|-|-|D2 for the same file.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("no info dialog", info());
        // Clears the toast, so the assertNull below checks only the cancelled row 2.
        ShadowToast.reset();
        List<Runnable> held = holdLookups();
        choose(a, 2, 6);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        held.forEach(Runnable::run);
        host.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("no info dialog", info());
    }

    @Test
    public void playerInfoDialogAfterRecreate() {
        host.tags("evening_bell.wav", "Bell", "Cy", "Al", null, "Jazz");
        ActivityController<Audioplayer_1594141604_4399e4f542> c = host.launch(Audioplayer_1594141604_4399e4f542.class, null);
        holdLookups();
        choose(listed(c.get()), 1, 6);
        c.recreate();
        host.settle();
        // The lookup was still parked when the screen was recreated, and the recreated screen
        // shows no progress dialog.
        assertFalse(progressShowing());
        // Restores the normal executor, so the second lookup runs during settle.
        ShadowPausedAsyncTask.overrideExecutor(null);
        choose(listed(c.get()), 1, 6);
        host.settle();
        c.recreate();
        host.settle();
        // The title is the playlist's Dusk, not the tag's Bell.
        assertEquals("Dusk|Cy|Al|Jazz|-|-|One ringing tone", info());
    }
}
