/*
 * Exercises the audio cache end to end. Each test opens Audio595165 through AppHost with a
 * playlist of tracks served over HTTP from a temporary folder, triggers work through the rows'
 * context menus or start intents to AudioCacheService, and waits on the service's state. The
 * recorder receiver turns the cache's local broadcasts into strings in log, which the assertions
 * match. setUp resets the static cache registry and builds a fresh host; newProcess repeats that
 * mid-test to check what survives in audio_cache.dat.
 */
package com.brameto.laguiklimoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 5: the offline cache of Audio595165 through AudioCacheService, tracks on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the app's actions and extra names.
     */
    static final String P = "com.brameto.laguiklimoffline.";
    AppHost host;
    ActivityController<Audio595165> ctl;
    AudioCacheService c;
    /**
     * Serves the files of folder over HTTP on a local port.
     */
    stubs.StandInServer server;
    File folder;
    String base;
    /**
     * Full track URIs in playlist order; row i of the list shows uris[i].
     */
    String[] uris;
    /** What the cache told: "STATUS_CHANGE uri status", "ERROR uri message", "DELETED uri path", saves, and the notification at each progress. */
    final List<String> log = new ArrayList<>();
    /**
     * Progress broadcasts log the notification as it stands at that moment rather than the
     * broadcast's extras, so tests check what the user would see.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context x, Intent i) {
            // what is the last dotted segment, e.g. "STATUS_CHANGE" from P +
            // "AudioCache.broadcast.STATUS_CHANGE".
            String a = i.getAction(), what = a.substring(a.lastIndexOf('.') + 1);
            if (a.startsWith(P + "FileDownloader")) {
                Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                // A progress broadcast arriving after the notification was cancelled logs nothing;
                // otherwise a line such as "NOTE 2048/4096 name".
                if (n != null) log.add("NOTE " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            } else if (a.startsWith(P + "AudioCacheUpdater") || a.startsWith(P + "AudioCacheSaver")) {
                // A saver or updater save logs whether that service was in the foreground, i.e.
                // had posted a foreground notification.
                Class<? extends android.app.Service> cls = a.contains("Updater") ? AudioCacheUpdater.class : AudioCacheSaver.class;
                log.add(cls.getSimpleName() + " SAVED foreground " + (shadowOf(host.service(cls)).getLastForegroundNotification() != null));
            } else if (what.equals("SAVED")) {
                log.add("SAVED " + i.getStringExtra(P + "extra.FILENAME"));
            } else {
                // The track is the FROM_URI extra when present, else FILE; the trailing text is
                // the status, target path or error message by kind, empty when missing.
                String uri = i.getStringExtra(P + (i.hasExtra(P + "extra.FROM_URI") ? "extra.FROM_URI" : "extra.FILE"));
                String more = i.getStringExtra(P + (what.equals("STATUS_CHANGE") ? "extra.STATUS" : what.equals("DELETED") ? "extra.TO_PATH" : "extra.ERROR_MESSAGE"));
                if (more == null) more = "";
                log.add(what + " " + uri + " " + more);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null); // the registry is static: start each test as a new process
        host = new AppHost();
        // A fresh folder per test; asset copies let the downloads be compared byte for byte with
        // the originals.
        folder = Files.createTempDirectory("srv").toFile();
        copyAsset("river_hum.wav", new File(folder, "a.wav"));
        copyAsset("evening_bell.wav", new File(folder, "b.wav"));
        // Served as HTML for the not-audio failure case.
        Files.write(new File(folder, "page.html").toPath(), "<html>moved</html>".getBytes());
        // Port 0 lets the server pick one; start() returns it for base.
        server = new stubs.StandInServer(0, folder);
        base = "http://127.0.0.1:" + server.start() + "/";
        listen();
    }

    /**
     * Must be called again after newProcess, since each new AppHost replaces the
     * LocalBroadcastManager.
     */
    void listen() {
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"STATUS_CHANGE", "ERROR", "DELETED", "SAVED"}) f.addAction(P + "AudioCache.broadcast." + a);
        f.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        f.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter only matches an intent whose
        // categories it all lists.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, f);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // ctl is null when the test already ended the screen.
        if (ctl != null) ctl.pause().stop().destroy();
        host.destroyServices();
        server.stop();
    }

    void copyAsset(String asset, File to) throws Exception {
        // Creates folders such as a cache directory that may not exist yet.
        to.getParentFile().mkdirs();
        try (InputStream in = host.app.getAssets().open(asset)) {
            Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens Audio595165 and hands it a playlist of remote tracks: names on the stand-in server, or whole URLs. */
    void open(String... names) {
        // launch settles, so the screen has bound AudioCacheService by now; c is that same
        // instance, as AppHost keeps one per class.
        ctl = host.launch(Audio595165.class, null);
        c = host.service(AudioCacheService.class);
        int n = names.length;
        uris = new String[n];
        String[] titles = new String[n], types = new String[n];
        // Names starting with "http" are taken as whole URLs; others resolve against base. Titles
        // are T0, T1, …
        for (int i = 0; i < n; i++) { uris[i] = names[i].startsWith("http") ? names[i] : base + names[i]; titles[i] = "T" + i; types[i] = "REMOTE"; }
        Audio595165_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio595165/playlist_0", "t").expand(uris, titles, new String[0], types).build());
        // Tells the screen the playlist was loaded so it builds its rows.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "Audio595165.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    /** Long-presses a row and picks its context entry of that group, as a user does. */
    void choose(int row, int group) {
        RecyclerView list = ctl.get().findViewById(R.id.recycler);
        // After scrolling and settling, findViewByPosition returns a laid-out row.
        list.scrollToPosition(row); // rows that show a status word are taller
        host.settle();
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        // The long press shows an AlertDialog; the entry is picked by group id, not position,
        // since the entries offered depend on the row's status.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) { menu.performItemClick(null, i, i); return; }
        }
        fail("row " + row + " offers no group " + group);
    }

    void await(BooleanSupplier condition) {
        // 8 s of real time; the failure message carries the log.
        assertTrue("timed out; log " + log, host.waitFor(condition, 8000));
        // Lets follow-on broadcasts and row updates land before the assertions.
        host.settle();
    }

    File cached(int i) {
        // Valid once the item has a file name, even before its download ends, as the cancel test
        // uses for the partial file.
        return new File(c.getCacheDirectory(), c.getCacheItem(uris[i]).fileName);
    }

    void start(String action, String extra, String value) {
        // The intent reaches the service only when AppHost delivers it in a later step or settle.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
    }

    /** The process ends (services and screen gone, static registry lost) and a new one starts. */
    void newProcess() {
        // Screen first, then services, then a settle to flush their last work, before the registry
        // and host are reset.
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = null;
        host.destroyServices();
        host.settle();
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
        listen();
    }

    List<String> logged(String prefix) {
        List<String> out = new ArrayList<>();
        for (String s : log) if (s.startsWith(prefix)) out.add(s);
        return out;
    }

    /** The word the row shows for its download, "" for none. */
    String status(int row) {
        host.settle();
        // By adapter position; the row must be bound, so status is used on rows the list shows.
        TextView word = ((RecyclerView) ctl.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status);
        return word.getVisibility() == View.VISIBLE ? word.getText().toString() : "";
    }

    boolean foregroundDownload() {
        // Reads true until the service calls stopForeground.
        return !shadowOf(c).isForegroundStopped();
    }

    @Test
    public void downloadKeepsTheTrackWithAProgressNotification() throws Exception {
        open("a.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[0]));
        String u = "STATUS_CHANGE " + uris[0];
        // Exactly these three status changes, in this order.
        assertEquals(java.util.Arrays.asList(u + " QUEUED", u + " DOWNLOADING", u + " DOWNLOADED"), logged("STATUS"));
        assertArrayEquals(Files.readAllBytes(new File(folder, "a.wav").toPath()), Files.readAllBytes(cached(0).toPath()));
        List<String> notes = logged("NOTE");
        long size = cached(0).length();
        // The last progress shows the whole file: progress and max both equal its length, with the
        // file name as text.
        assertEquals("NOTE " + size + "/" + size + " " + cached(0).getName(), notes.get(notes.size() - 1));
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
        assertFalse(foregroundDownload());
        assertEquals("Downloaded", status(0));
        // Asking again for a cached track must not bring the service back into the foreground.
        start("DOWNLOAD", "FROM_URI", uris[0]); // already in the cache: nothing to download
        host.settle();
        assertFalse(foregroundDownload());
    }

    @Test
    public void withoutBoundServiceDownloadAndDeleteGoThroughStartIntents() {
        // bindService fails for the cache service, so the screen can reach it only through start
        // intents.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        open("a.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[0]));
        File file = cached(0);
        assertTrue(file.isFile());
        start("DELETE", "FROM_URI", uris[0]);
        await(() -> !c.isCached(uris[0]));
        assertFalse(file.exists());
        // DELETED carries the absolute path of the removed file.
        assertTrue(log.contains("DELETED " + uris[0] + " " + file.getAbsolutePath()));
    }

    /** The service downloads for the screen before the screen's connection selects audio_cache.dat: the track is kept there. */
    @Test
    public void downloadStartedBeforeTheScreenBindsIsKept() {
        // The service exists before any screen, and starts downloading before a cache file is
        // selected by binding.
        c = host.service(AudioCacheService.class);
        start("DOWNLOAD", "FROM_URI", base + "a.wav");
        await(() -> c.isCached(base + "a.wav"));
        // Opening now binds and selects audio_cache.dat.
        open("a.wav");
        assertTrue(c.isCached(uris[0]));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(uris[0]));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsFile() {
        open("a.wav", "b.wav");
        choose(1, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY);
        AudioService s = host.service(AudioService.class);
        await(() -> s.isPlaying());
        assertEquals(uris[1], s.getCurrentItem().uri);
        assertTrue(c.isCached(uris[1]));
        // Not streaming: played from the cached file.
        assertFalse(s.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        open("live", "a.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> !logged("NOTE").isEmpty());
        File partial = cached(0);
        // A max of 0 shows the download of "live" runs with no known total.
        assertTrue(logged("NOTE").get(0), logged("NOTE").get(0).matches("NOTE [1-9][0-9]*/0 " + partial.getName()));
        // Queued behind the running download.
        choose(1, PlaylistAdapter.GROUP_DOWNLOAD);
        assertEquals("Downloading", status(0));
        assertEquals("Queued", status(1));
        choose(0, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD);
        // The cancelled track ends CANCELLED and the queue moves on to the second.
        await(() -> c.getCacheItem(uris[0]).status == CacheItem.CacheItemStatus.CANCELLED && c.isCached(uris[1]));
        assertFalse(c.isCached(uris[0]));
        assertFalse(partial.exists());
        assertEquals("Cancelled", status(0));
        assertEquals("Downloaded", status(1));
        assertFalse(foregroundDownload());
    }

    @Test
    public void downloadedTrackPlaysOfflineThenFromStartThenIsDeleted() {
        open("a.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[0]));
        File file = cached(0);
        // With the server stopped, playback can only come from the file.
        server.stop();
        AudioService s = host.service(AudioService.class);
        RecyclerView list = ctl.get().findViewById(R.id.recycler);
        assertTrue(list.getLayoutManager().findViewByPosition(0).performClick());
        host.settle();
        assertTrue(s.isPlaying());
        assertFalse(s.isStreaming());
        // 1200 ms of simulated time; pausing stores a position of at least 1000.
        host.advance(1200);
        assertTrue(ctl.get().findViewById(R.id.pause).performClick());
        host.settle();
        assertTrue(c.getCacheItem(uris[0]).playbackPosition >= 1000);
        choose(0, PlaylistAdapter.GROUP_PLAY_FROM_START);
        host.settle();
        assertEquals(0, c.getCacheItem(uris[0]).playbackPosition);
        choose(0, PlaylistAdapter.GROUP_DELETE_DOWNLOAD);
        await(() -> !file.exists());
        assertFalse(c.isCached(uris[0]));
        assertTrue(log.contains("DELETED " + uris[0] + " " + file.getAbsolutePath()));
        assertEquals("", status(0));
    }

    /** An earlier version's per-screen file is merged in and deleted; SAVE_CACHE writes the file the next process loads. */
    @Test
    public void cacheIsMergedSavedAndLoadedByTheNextProcess() throws Exception {
        String a = base + "a.wav";
        AudioCacheMap current = new AudioCacheMap(9, null), old = new AudioCacheMap(9, null);
        // Both maps are built with 9 as their first argument.
        current.setStatusAt(a, 1500, CacheItem.CacheItemStatus.PAUSED); // streamed, left at 0:01
        current.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        old.setFilename(a, "kept.wav");
        old.setDownloaded(a, true);
        copyAsset("river_hum.wav", new File(old.getDirectory(), "kept.wav"));
        // The per-screen file that the merge reads and then deletes.
        File oldFile = host.app.getFileStreamPath("Audio595165_cache.dat");
        old.writeTo(oldFile);
        open("a.wav", "b.wav");
        await(() -> c.isCached(uris[0]) && !oldFile.exists());
        // The old file's download and the current map's position both survive the merge.
        assertEquals(1500, c.getCacheItem(a).playbackPosition); // the file is kept, the newer position too
        choose(1, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[1]));
        // Counted first so only a new save satisfies the wait.
        int saves = logged("SAVED audio_cache.dat").size();
        // With no FILENAME the save goes to the current file, audio_cache.dat, as the awaited log
        // line shows.
        start("SAVE_CACHE", "FILENAME", null);
        await(() -> logged("SAVED audio_cache.dat").size() > saves);
        assertTrue(log.contains("AudioCacheSaver SAVED foreground true"));
        newProcess();
        // The server is down, so the next process can only know both tracks from the saved file.
        server.stop();
        open("a.wav", "b.wav");
        await(() -> c.isCached(uris[0]) && c.isCached(uris[1]));
        assertTrue(cached(0).isFile() && cached(1).isFile());
    }

    /** A download queued under audio_cache.dat that ends after its service was replaced is written there by the updater. */
    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedThere() {
        open("a.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        // The screen and service end right after the download is queued.
        ctl.pause().stop().destroy();
        ctl = null;
        host.destroyServices();
        c = host.service(AudioCacheService.class);
        await(() -> logged("AudioCacheUpdater").size() > 0);
        // Exactly one updater save, made in the foreground.
        assertEquals(java.util.Arrays.asList("AudioCacheUpdater SAVED foreground true"), logged("AudioCacheUpdater"));
        newProcess();
        server.stop();
        open("a.wav");
        await(() -> c.isCached(uris[0]));
    }

    /** Coming back to the screen, the sync clears the mark of a file gone meanwhile and restarts a download the last process left. */
    @Test
    public void syncClearsTheMarkOfAGoneFileAndRestartsQueuedDownloads() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(9, null);
        String a = base + "a.wav", b = base + "b.wav";
        saved.setFilename(a, "gone.wav");
        saved.setDownloaded(a, true);
        // Marked downloaded although gone.wav is never written.
        saved.setStatus(a, CacheItem.CacheItemStatus.DOWNLOADED);
        // Left mid-download, as a process that ended during it would.
        saved.setStatus(b, CacheItem.CacheItemStatus.DOWNLOADING);
        saved.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        open("a.wav", "b.wav");
        // Leaving and coming back to the screen runs the sync.
        ctl.pause().stop();
        host.settle();
        ctl.start().resume();
        await(() -> c.isCached(b) && !c.getCacheItem(a).downloaded);
        assertTrue(cached(1).isFile());
        assertEquals("", status(0)); // its file is gone
    }

    @Test
    public void failuresEndInErrorWithAMessage() throws Exception {
        // A missing file (404), an HTML page, a port nothing listens on, and a good track.
        open("missing.wav", "page.html", "http://127.0.0.1:1/x.wav", "a.wav");
        for (int i = 0; i < 3; i++) choose(i, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> logged("ERROR").size() >= 3);
        String[] messages = {"Server answered 404 Not Found for " + uris[0], uris[1] + " is not audio (text/html)", "Unable to reach " + uris[2] + ": ConnectException"};
        for (int i = 0; i < 3; i++) {
            assertEquals(CacheItem.CacheItemStatus.ERROR, c.getCacheItem(uris[i]).status);
            assertTrue(log.toString(), logged("ERROR").toString().contains(messages[i]));
            assertEquals("Error", status(i));
        }
        // Failed downloads leave no files behind.
        assertArrayEquals(new String[0], new File(c.getCacheDirectory()).list());
        assertFalse(foregroundDownload());
        choose(3, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[3]));
        File file = cached(3);
        // A non-empty folder now holds the name, so the delete fails.
        assertTrue(file.delete() && new File(file, "inside").mkdirs()); // something that cannot be deleted holds its name
        choose(3, PlaylistAdapter.GROUP_DELETE_DOWNLOAD);
        await(() -> log.contains("ERROR " + uris[3] + " Unable to delete file " + file.getAbsolutePath()));
        // After a failed delete the track stays cached.
        assertTrue(c.isCached(uris[3]));
    }

    /** A download that fails after the service moved to another cache file still ends, and its notification goes. */
    @Test
    public void downloadFailingAfterACacheSwitchEnds() {
        open("missing.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        // The cache is switched while the download of a missing file runs.
        c.selectCache("other.dat");
        await(() -> shadowOf(c).isForegroundStopped());
    }

    /** A change made while a save runs is written by the next conditional save, here as the process ends. */
    @Test
    public void aChangeMadeDuringASaveIsSavedLater() throws Exception {
        open("a.wav");
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[0]) && !logged("SAVED audio_cache.dat").isEmpty());
        start("SAVE_CACHE", "FILENAME", null);
        // Delivered directly, not by settling, so the test can act while the saver's thread is
        // writing.
        host.deliverStartedServices(); // the service starts the saver, which writes on its thread
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits until the saver posts its completion to the main looper, or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000; main.isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(1);
        // This change lands before the posted completion is handled.
        c.setItemStatus(uris[0], CacheItem.CacheItemStatus.STOPPED); // before the service hears that the save is done
        host.settle();
        // Ending the process makes the conditional save that must write STOPPED.
        newProcess();
        open("a.wav");
        await(() -> c.getCacheItem(uris[0]).status == CacheItem.CacheItemStatus.STOPPED);
    }

    @Test
    public void itemsDroppedBeyondTheBoundLoseTheirFiles() throws Exception {
        // Built with the default bound as its first argument.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String oldest = base + "old.wav";
        saved.setFilename(oldest, "old.wav");
        saved.setDownloaded(oldest, true);
        File oldFile = new File(saved.getDirectory(), "old.wav");
        copyAsset("river_hum.wav", oldFile);
        // Fills the map to defaultCacheSize entries in total, old.wav first.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) saved.setStatus(base + i, CacheItem.CacheItemStatus.READY);
        saved.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        open("a.wav");
        await(() -> c.getCacheKey("old.wav").equals(oldest)); // loaded; looking it up by its file is no use of it
        // One more track exceeds the bound, so the oldest item is dropped and its file deleted.
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        await(() -> c.isCached(uris[0]));
        assertFalse(oldFile.exists());
        assertFalse(c.isCached(oldest));
        assertTrue(log.contains("DELETED " + oldest + " " + oldFile.getAbsolutePath()));
    }

    @Test
    public void offlineADownloadIsNotStarted() {
        open("a.wav");
        // No active network.
        shadowOf(host.app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        choose(0, PlaylistAdapter.GROUP_DOWNLOAD);
        host.settle();
        // The status stays NONE and the service never posts a foreground notification.
        assertEquals(CacheItem.CacheItemStatus.NONE, c.getCacheItem(uris[0]).status);
        assertNull(shadowOf(c).getLastForegroundNotification());
    }
}
