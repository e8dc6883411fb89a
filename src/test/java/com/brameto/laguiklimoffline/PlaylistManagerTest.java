/*
 * Runs each of three playlist manager services through the same LOAD, EXPAND, SAVE and CANCEL
 * actions, and checks the Playlist rules they rely on: saving every field, repeat, shuffle and the
 * expansion of m3u lists. The Manager table gives each service its base name, derived from its
 * class name, and the static setter and getter through which a playlist is handed in and read
 * back. The constructor registers one receiver for every manager's broadcasts. send clears what
 * was heard, starts the service, waits for broadcasts and reports each one as its suffix plus any
 * STATUS extra. stored reads the status the manager keeps in shared preferences named by its base.
 */
package com.brameto.laguiklimoffline;

import static org.junit.Assert.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: the three playlist managers and the Playlist rules they and the screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.brameto.laguiklimoffline.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    /**
     * Filled by the receiver and cleared at the start of each send, so it holds only the
     * broadcasts that follow one action.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** A manager: class, base of its actions, broadcasts and prefs, playlist hand-over. */
    private static final class Manager {
        final Class<? extends Service> cls;
        final String base;
        final Consumer<Playlist> hand;
        final Supplier<Playlist> held;

        Manager(Class<? extends Service> cls, Consumer<Playlist> hand, Supplier<Playlist> held) {
            this.cls = cls;
            // Turns the class name into the base by swapping the underscore for a dot, e.g.
            // Audio595165_PlaylistManager →
            // com.brameto.laguiklimoffline.Audio595165.PlaylistManager.
            this.base = PKG + cls.getSimpleName().replace("_PlaylistManager", ".PlaylistManager");
            this.hand = hand;
            this.held = held;
        }
    }

    /**
     * The second manager uses setLoadedPlaylist/getLoadedPlaylist and the others
     * setCurrentPlaylist/getCurrentPlaylist, but the tests use them in the same role.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio595165_PlaylistManager.class,
            Audio595165_PlaylistManager::setCurrentPlaylist, Audio595165_PlaylistManager::getCurrentPlaylist),
        new Manager(Audioplayer_1594141305_d608533759_PlaylistManager.class,
            Audioplayer_1594141305_d608533759_PlaylistManager::setLoadedPlaylist, Audioplayer_1594141305_d608533759_PlaylistManager::getLoadedPlaylist),
        new Manager(Audioplayer_1594141604_4399e4f542_PlaylistManager.class,
            Audioplayer_1594141604_4399e4f542_PlaylistManager::setCurrentPlaylist, Audioplayer_1594141604_4399e4f542_PlaylistManager::getCurrentPlaylist),
    };

    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            // Five broadcasts per manager, all on one filter, so a single receiver hears all three
            // services.
            for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) filter.addAction(m.base + ".broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { heard.add(intent); }
        }, filter);
    }

    /** Starts the manager with an action as the app does, and returns the broadcasts that follow. */
    private List<String> send(Manager m, String action, String file, Intent extras) {
        Intent intent = new Intent(m.base + ".action." + action, null, host.app, m.cls);
        if (extras != null) intent.putExtras(extras);
        intent.putExtra(EXTRA + "FILENAME", file);
        heard.clear();
        host.app.startService(intent);
        // Waits up to 5 s for the first broadcast, then settles to collect any that follow, such
        // as PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        host.waitFor(() -> !heard.isEmpty(), 5000);
        host.settle();
        List<String> said = new ArrayList<>();
        for (Intent b : heard) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // The offset of 11 strips ".broadcast." after the base. An ERROR broadcast with STATUS
            // ERROR_SAVING becomes "ERROR ERROR_SAVING".
            said.add(b.getAction().substring(m.base.length() + 11) + (status != null ? " " + status : ""));
        }
        return said;
    }

    /**
     * Mode 0 is the private mode. A null result means the manager has stored no status.
     */
    private String stored(Manager m) { return host.app.getSharedPreferences(m.base, 0).getString("STATUS", null); }

    /** A playlist of n asset tracks t0.wav.. titled T0.. */
    static Playlist tracks(String id, int n) {
        String[] files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistExpander(id, "Title " + id).expand(files, titles, new String[0], new String[0]).build();
    }

    private File file(String name) { return new File(host.app.getFilesDir(), name); }

    @Test
    public void loadTellsLoadedNotFoundStaleAndCorruptFiles() throws Exception {
        for (Manager m : MANAGERS) {
            // Saved under the manager's own base as its id, so the held playlist can be told apart
            // per manager.
            new Playlist.PlaylistLoader(tracks(m.base, 2)).save(host.app, "saved.json");
            assertEquals("[PLAYLIST_LOADED]", send(m, "LOAD", "saved.json", null).toString());
            assertEquals("FRESH", stored(m));
            assertEquals(m.base, m.held.get().id);
            assertEquals("T1", m.held.get().getItem(1).title);

            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(m, "LOAD", "missing.json", null).toString());
            // The 20 ms pause makes the file older than the 10 ms maximum age, so it is reported
            // STALE rather than loaded.
            Thread.sleep(20);
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(m, "LOAD", "saved.json", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).toString());
            // Valid JSON with a current timestamp but no items is still reported as ERROR_LOADING,
            // and that status is stored too.
            Files.write(file("corrupt.json").toPath(), ("{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[]}").getBytes());
            assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", send(m, "LOAD", "corrupt.json", null).toString());
            assertEquals("ERROR_LOADING", stored(m));
        }
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves_saveWritesTheHandedPlaylist() throws Exception {
        // SAVE_AFTER_EXPANDING makes EXPAND write the file and send PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        Intent arrays = new Intent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio595165_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio595165_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio595165_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio595165_track_types);
        for (Manager m : MANAGERS) {
            // The handed template holds only an id, a title and an author. The expansion keeps
            // them and adds the three tracks from the resource arrays.
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("P/" + m.base, "Mine");
            template.author = "Author";
            Playlist handed = template.build();
            m.hand.accept(handed);
            AudioService player = host.service(AudioService.class);
            // The service holds the handed template, so it can be checked that the service ends up
            // on the very instance the manager holds after expanding.
            player.setPlaylist(handed);
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(m, "EXPAND", "expanded.json", arrays).toString());
            assertSame(m.held.get(), player.getPlaylist()); // the player follows the expanded playlist
            assertEquals("SAVED", stored(m));
            Playlist.PlaylistLoader back = new Playlist.PlaylistLoader();
            back.load(host.app, "expanded.json");
            Playlist read = back.getPlaylist(host.app);
            assertEquals("P/" + m.base, read.id);
            assertEquals("Author", read.author);
            assertEquals("River Hum", read.getItem(2).title);
            assertEquals(3, m.held.get().size());

            // With no playlist handed in, both EXPAND and SAVE fail with an ERROR status.
            m.hand.accept(null);
            assertEquals("[ERROR ERROR_EXPANDING]", send(m, "EXPAND", "expanded.json", arrays).toString());
            assertEquals("[ERROR ERROR_SAVING]", send(m, "SAVE", "saved.json", null).toString());
            m.hand.accept(tracks("handed", 1));
            assertEquals("[PLAYLIST_SAVED]", send(m, "SAVE", "saved.json", null).toString());
            assertEquals("SAVED", stored(m));
            // The saved file contains the handed playlist's id.
            assertTrue(new String(Files.readAllBytes(file("saved.json").toPath())).contains("handed"));
        }
    }

    @Test
    public void cancelStopsTheWorkQueuedBehindIt() throws Exception {
        for (Manager m : MANAGERS) {
            new Playlist.PlaylistLoader(tracks("saved", 1)).save(host.app, "saved.json");
            // CANCEL is started before the LOAD. The LOAD and the later EXPAND both report
            // cancelled statuses.
            host.app.startService(new Intent(m.base + ".action.CANCEL", null, host.app, m.cls));
            assertEquals("[ERROR CANCELLED_LOADING]", send(m, "LOAD", "saved.json", null).toString());
            m.hand.accept(tracks("template", 0));
            // Only the first broadcast is checked, since more may follow it.
            assertEquals("ERROR CANCELLED_EXPANDING", send(m, "EXPAND", "x.json", null).get(0));
        }
    }

    @Test
    public void loaderWritesAndReadsBackEveryField() throws Exception {
        Playlist p = tracks("id", 8);
        p.title = "Title";
        p.description = "Description";
        p.author = "Author";
        p.category = "Category";
        p.coverImage = "cover.png";
        p.folder = "music";
        p.ownerClassName = "Owner";
        p.expansionMode = Playlist.ExpansionMode.MANUAL;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playerState = AudioService.PlaybackState.Paused;
        // Sets the index before shuffling, so that both the current index and the shuffled order
        // must survive the round trip; hasSameOrder compares the orders.
        p.setCurrentIndex(1);
        p.shuffle();
        AudioItem item = p.getItem(2);
        item.description = "About";
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        item.type = AudioItem.Type.LIVE_STREAM;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(host.app, "all.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "all.json");
        Playlist q = loader.getPlaylist(host.app);

        // The timestamp is written at save time, so it falls between before and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Object[] want = {"id", "Title", "Description", "Author", "Category", "cover.png", "music", "Owner",
            Playlist.ExpansionMode.MANUAL, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, AudioService.PlaybackState.Paused, 1};
        Object[] got = {q.id, q.title, q.description, q.author, q.category, q.coverImage, q.folder, q.ownerClassName,
            q.expansionMode, q.shuffleMode, q.repeatMode, q.playerState, q.getCurrentIndex()};
        assertArrayEquals(want, got);
        assertTrue(q.hasSameOrder(p));
        AudioItem r = q.getItem(2);
        assertArrayEquals(new Object[] {"t2.wav", "T2", "About", "Artist", "Album", "1999", AudioItem.Type.LIVE_STREAM},
            new Object[] {r.uri, r.title, r.description, r.artist, r.album, r.year, r.type});
    }

    @Test
    public void repeatDecidesWhatFollowsTheEnds() {
        Playlist p = tracks("p", 3);
        // The first next of a fresh playlist lands on track 0. With repeat off, previous from
        // track 0 fails, and the end of the last track stays put.
        assertTrue(p.next(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.TrackAdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index at the end of a track, but a manual next from the last
        // track still fails.
        assertTrue(p.next(Playlist.TrackAdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.TrackAdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: end of track 2 → 0, and previous from 0 → 2.
        assertTrue(p.next(Playlist.TrackAdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    /** The play order from track 7 after a fresh shuffle. */
    private static List<Integer> shuffledFrom7(Playlist p) {
        List<Integer> order = new ArrayList<>();
        p.setCurrentIndex(7);
        p.shuffle();
        // Records the current track, then follows next until it fails. With repeat off, that
        // happens after the last track of the shuffled order.
        do order.add(p.getCurrentIndex()); while (p.next(Playlist.TrackAdvanceReason.TRACK_ENDED));
        return order;
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrderFromTheCurrentOne() {
        Playlist p = tracks("p", 20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Two fresh shuffles of 20 tracks are compared. Both start at 7, and matching orders are
        // vanishingly unlikely among the 19! possible orders.
        List<Integer> first = shuffledFrom7(p), order = shuffledFrom7(p);
        assertEquals(20, new HashSet<>(order).size());
        assertEquals(7, (int) order.get(0));
        assertNotEquals(first, order);
        // The loop ends on the last shuffled track, order[19], so previous steps back to
        // order[18].
        assertTrue(p.previous());
        assertEquals(order.get(18), (Integer) p.getCurrentIndex());
    }

    @Test
    public void playlistEntriesMakeItExpandable_andTheExpanderFetchesThem() throws Exception {
        // The screen's own arrays contain no list entries, so they are not expandable.
        assertFalse(Playlist.isExpandable(host.app, R.array.Audio595165_track_types, R.array.Audio595165_track_files));
        Context withList = new ContextWrapper(host.app) {
            @Override
            public Resources getResources() {
                Resources real = host.app.getResources();
                // Id 1 returns two null types and any other id returns the files. A URL ending in
                // .m3u before its query string makes the pair expandable.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) { return id == 1 ? new String[2] : new String[] {"a.wav", "http://h/l.m3u?x=1"}; }
                };
            }
        };
        assertTrue(Playlist.isExpandable(withList, 1, 2));

        File folder = Files.createTempDirectory("m3u").toFile();
        Files.write(new File(folder, "list.m3u").toPath(), ("#EXTM3U\n#EXTINF:61,Song A\nsub/a.mp3\n"
            + "#EXTINF:-1,Radio\nhttp://radio.example/live\nb.mp3\n").getBytes("UTF-8"));
        // Port 0 lets the server pick one, and start() returns it for building the list's URL.
        stubs.StandInServer server = new stubs.StandInServer(0, folder);
        String url = "http://127.0.0.1:" + server.start() + "/";
        try {
            // intro.wav stays a single ASSET item, while list.m3u expands into its three entries,
            // giving four items.
            Playlist p = new Playlist.PlaylistExpander("x", "X").expand(new String[] {"intro.wav", url + "list.m3u"},
                new String[] {"Intro", "List"}, new String[] {"", "From the list"}, new String[] {"", ""}).build();
            assertEquals(4, p.size());
            // sub/a.mp3 is resolved against the list's URL and titled from its EXTINF line. The -1
            // duration entry becomes a LIVE_STREAM. b.mp3 has no EXTINF line, so it takes the list
            // entry's title plus its position, "List 3", and the list's description.
            String[] want = {"intro.wav Intro ASSET", url + "sub/a.mp3 Song A REMOTE",
                "http://radio.example/live Radio LIVE_STREAM", url + "b.mp3 List 3 REMOTE"};
            for (int i = 0; i < 4; i++) {
                AudioItem t = p.getItem(i);
                assertEquals(want[i], t.uri + " " + t.title + " " + t.type);
            }
            assertEquals("From the list", p.getItem(3).description);
            // A list that cannot be fetched makes build() return null.
            assertNull(new Playlist.PlaylistExpander("y", "Y").expand(new String[] {url + "gone.m3u"},
                new String[0], new String[0], new String[0]).build());
        } finally {
            server.stop();
        }
    }
}
