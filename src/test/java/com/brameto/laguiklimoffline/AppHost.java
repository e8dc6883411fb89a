/*
 * Drives the Android framework around the app for one test under Robolectric. The constructor
 * resets process-wide state (bind records, the LocalBroadcastManager, media shadows), indexes the
 * assets with their WAV durations and makes the audio services bindable. Tests then call launch,
 * step, settle, waitFor or advance to run the main looper. Each round also drains the
 * started-service queue: it skips entries that BindRecorder marked as binds and hands the rest to
 * the one instance per class kept in services. MediaPlayer durations come from durationOf, keyed
 * by the DataSource string that the descriptor transform builds from assetAtOffset.
 */
package com.brameto.laguiklimoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The test side's stand-in for what Android does around the app under Robolectric, which neither
 * runs started services nor connects bound ones by itself: one instance of each Service per test,
 * bindService connected to it, startService (also from PendingIntent.send and
 * startForegroundService) delivered to its onStartCommand, the main looper and the worker threads
 * let run, and MediaPlayer / MediaMetadataRetriever answering as a device's decoder would.
 * Use one per test: {@code AppHost host = new AppHost(); host.launch(Audio595165.class, null);}
 */
public class AppHost {
    /** Duration given to a source whose length cannot be read from a WAV header. */
    public static final int DEFAULT_DURATION_MS = 3000;
    /**
     * Prefix of the action names given to the AudioService intents made bindable below.
     */
    private static final String PKG = "com.brameto.laguiklimoffline";

    /**
     * The Robolectric application; the started-service queue and the bind mappings are read from
     * and registered on its shadow.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so every start, bind and lookup reaches the same instance
     * until destroyServices clears it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Count of delivered starts per class, so onStartCommand sees startId 1, 2, 3… as it would on
     * a device.
     */
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /** Asset name by its start offset in the resource apk, and each asset's WAV duration. */
    private final Map<Long, String> assetAtOffset = new HashMap<>();
    /**
     * Duration per asset path, -1 for an asset that is not a WAV; tags also uses its keys to tell
     * an asset name from a URL or path.
     */
    private final Map<String, Integer> assetMillis = new HashMap<>();

    public AppHost() {
        // Bind records are static, so a previous test's records are dropped here.
        BindRecorder.BOUND.clear();
        // A fresh LocalBroadcastManager (a process-wide singleton), so receivers left by earlier tests stay deaf.
        try {
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Reports external storage as mounted to the code under test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The media shadows keep static state across tests; it is reset before this host installs
        // its own transform and provider below.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
        // Must run before the transform below is used, since the transform looks offsets up in
        // assetAtOffset.
        findAssets("");
        // A MediaPlayer given an asset's descriptor yields a DataSource keyed by descriptor and
        // offset; mapping a known start offset to "asset:" plus the path lets durationOf and tags
        // find it by name. An unknown offset keeps the "fd@offset" form, which durationOf answers
        // with the 3000 ms default.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = assetAtOffset.get(offset);
            return name != null ? "asset:" + name : fd + "@" + offset;
        });
        // Every prepared source gets its length from durationOf, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationOf(keyOf(ds)), 0));
        bindable(new Intent(PKG + ".audio.action.START", null, app, AudioService.class));
        bindable(new Intent(PKG + ".audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Makes bindService with an intent equal to this one (extras aside) connect to the service. */
    public void bindable(Intent intent) {
        // service() creates the instance on first use, so onCreate has run before onBind.
        Service service = service(classOf(intent));
        // onBind is called once, here at registration; every later matching bindService call is
        // connected to this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The test's one instance of a service, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // create() runs onCreate once; later calls return the stored instance.
        if (c == null) services.put(cls, c = Robolectric.buildService(cls).create());
        return (T) c.get();
    }

    /** Starts an activity as the launcher would (create, start, resume, visible), then settles. */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent extras) {
        Intent intent = new Intent(app, cls);
        if (extras != null) intent.putExtras(extras);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Settling lets services started or bound during onCreate and onResume be handled before
        // the test acts.
        settle();
        return controller;
    }

    /** Hands each started (not bound) service intent to its service's onStartCommand; returns the count. */
    public int deliverStartedServices() {
        int n = 0;
        // Drains the queue until it is empty, so intents started while a service handles an
        // earlier one are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Bind intents are queued alongside starts, so takeBind uses up one bind record and
            // the entry is skipped; an intent with no component has no class to deliver to and is
            // dropped.
            if (BindRecorder.takeBind(intent) || intent.getComponent() == null) continue;
            Class<? extends Service> cls = classOf(intent);
            // merge stores 1 for a class's first start and adds 1 for each later one.
            int startId = startIds.merge(cls, 1, Integer::sum);
            service(cls).onStartCommand(intent, 0, startId);
            n++;
        }
        return n;
    }

    /** One round: runs what is due on the main looper and delivers started services. */
    public boolean step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Read before idle(), after which the looper is always idle; busy records whether there
        // was work.
        boolean busy = !main.isIdle();
        main.idle();
        // Both sides are always evaluated; true when a start was delivered or the looper had work,
        // which settle and waitFor treat as activity.
        return deliverStartedServices() > 0 | busy;
    }

    /** Runs rounds until nothing happened for 300 ms of real time (at most 10 s). */
    public void settle() {
        // quiet holds the time of the last busy round. Worker threads run in real time, so this
        // waits in real time: after a busy round at t=0 and idle rounds about every 10 ms, the
        // loop ends near t=300, or at 10 s whatever happens.
        long end = System.currentTimeMillis() + 10_000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 300) {
            if (step()) quiet = System.currentTimeMillis();
            // The 10 ms pause gives background threads time to post to the main looper between
            // rounds.
            sleep();
        }
    }

    /** Runs rounds until the condition holds (true) or timeoutMs of real time passed (false). */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // One step runs before each check, so the condition sees its effects; the timeout is only
        // checked while the condition is false, so a condition that holds late still returns true.
        for (step(); !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) return false;
            sleep();
        }
        return true;
    }

    /** Lets ms of the (simulated) clock pass on the main looper in 100 ms steps, as playback needs. */
    public void advance(long ms) {
        // Chunks of at most 100 ms: for ms=250 the clock moves 100, 100, then 50, and starts
        // posted by callbacks are delivered at each of those simulated times.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, ms - t)));
            deliverStartedServices();
        }
        // Lets work posted by worker threads during the advance finish.
        settle();
    }

    /** Registers the tags MediaMetadataRetriever reads for an asset (by name) or a URL/path; nulls are left out. */
    public void tags(String source, String title, String artist, String album, String year, String genre) {
        // A name listed in assetMillis is keyed "asset:" plus the name, as the transform produces;
        // anything else is keyed exactly as given.
        DataSource ds = DataSource.toDataSource(assetMillis.containsKey(source) ? "asset:" + source : source);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        String[] values = {title, artist, album, year, genre};
        // The two arrays run in parallel; a null value adds no entry for its key.
        for (int i = 0; i < keys.length; i++) if (values[i] != null) ShadowMediaMetadataRetriever.addMetadata(ds, keys[i], values[i]);
    }

    /** The duration the player reports for a DataSource key: WAV header of an asset or local file, else 3 s. */
    public int durationOf(String key) {
        // substring(6) removes the "asset:" prefix.
        Integer ms = key.startsWith("asset:") ? assetMillis.get(key.substring(6)) : null;
        File f = new File(key.startsWith("file://") ? key.substring(7) : key);
        if (ms == null && (key.startsWith("/") || key.startsWith("file://")) && f.isFile()) {
            // A failure to open leaves ms null, so the default applies; wavMillis closes the
            // stream.
            try { ms = wavMillis(new FileInputStream(f), f.length()); } catch (IOException e) { ms = null; }
        }
        // Unknown (null) and not-a-WAV (-1) both give DEFAULT_DURATION_MS.
        return ms == null || ms < 0 ? DEFAULT_DURATION_MS : ms;
    }

    /** Destroys the services this host created (as Android would when the test's process ends). */
    public void destroyServices() {
        // destroy runs onDestroy; with the map cleared, the next service() call builds a fresh
        // instance, which CacheTest's newProcess relies on.
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /**
     * Walks the assets from the root; an entry counts as a file when openFd succeeds on it.
     */
    private void findAssets(String dir) {
        String[] names;
        try { names = app.getAssets().list(dir); } catch (IOException e) { return; }
        for (String n : names == null ? new String[0] : names) {
            String path = dir.isEmpty() ? n : dir + "/" + n;
            // openFd throws for folders and for compressed entries; both land in the catch.
            try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
                assetAtOffset.put(afd.getStartOffset(), path);
                // wavMillis reads a separate stream, bounded by the descriptor's length.
                assetMillis.put(path, wavMillis(app.getAssets().open(path), afd.getLength()));
            } catch (IOException e) {
                // Only top-level names without a dot are descended into, and failures inside a
                // subfolder do not recurse, so at most one level of folders is indexed.
                if (dir.isEmpty() && !n.contains(".")) findAssets(path); // a folder (or a compressed file)
            }
        }
    }

    /** Milliseconds of PCM in a RIFF/WAVE stream (data size / byte rate), or -1 when it is not one. */
    static int wavMillis(InputStream in, long size) {
        // Closes the caller's stream on every path.
        try (InputStream s = in) {
            byte[] b = new byte[4096];
            int n = 0;
            // Reads up to 4096 bytes or to end of stream; a data chunk whose header lies beyond
            // those bytes is not found, giving -1.
            for (int r; n < b.length && (r = s.read(b, n, b.length - n)) > 0; ) n += r;
            ByteBuffer bb = ByteBuffer.wrap(b, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            if (n < 12 || bb.getInt(0) != 0x46464952 || bb.getInt(8) != 0x45564157) return -1; // RIFF, WAVE
            long rate = 0;
            // Each chunk is an 8-byte header (id, then little-endian length) followed by its body,
            // padded to an even length.
            for (int p = 12; p + 8 <= n; ) {
                int id = bb.getInt(p);
                // Masked so lengths above 2^31 stay positive.
                long len = bb.getInt(p + 4) & 0xffffffffL;
                // The byte-rate field sits 8 bytes into the fmt body, which needs 20 bytes from p
                // to be present.
                if (id == 0x20746d66 && p + 20 <= n) rate = bb.getInt(p + 16) & 0xffffffffL; // "fmt "
                if (id == 0x61746164) { // "data"
                    // A declared length larger than the file is capped to the bytes after the
                    // header: with data at p=36 in a 44,144-byte file, at most 44,100 bytes, which
                    // at a byte rate of 88,200 gives 500 ms.
                    if (size > 0) len = Math.min(len, size - p - 8);
                    // A data chunk met before any fmt chunk leaves rate at 0 and gives -1.
                    return rate > 0 ? (int) (len * 1000 / rate) : -1;
                }
                // (len & 1) skips the pad byte after an odd-length body.
                p += 8 + len + (len & 1);
            }
        } catch (IOException e) { /* not readable: no duration */ }
        return -1;
    }

    /**
     * Reads DataSource's private dataSource string by reflection: the transform's result, or the
     * URL or path given.
     */
    private static String keyOf(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(ds));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service class for " + intent, e);
        }
    }

    private static void sleep() {
        // The interrupt flag is restored so callers can see it; the polling loops keep going.
        try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Robolectric records a bindService intent among the started services; this shadow (listed in
     * robolectric.properties) remembers each bound intent object so that it is not delivered as a start.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class BindRecorder extends ShadowContextImpl {
        /**
         * Counted by identity: only the exact intent objects passed to bindService are skipped,
         * and binding the same object twice needs two skips.
         */
        static final Map<Intent, Integer> BOUND = new IdentityHashMap<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Synchronized because bindService can be called off the test thread while
            // deliverStartedServices reads.
            synchronized (BOUND) { BOUND.merge(intent, 1, Integer::sum); }
            // super both connects the binding and queues the intent among started services, which
            // is why it is recorded first.
            return super.bindService(intent, connection, flags);
        }

        static boolean takeBind(Intent intent) {
            synchronized (BOUND) {
                Integer n = BOUND.get(intent);
                if (n == null) return false;
                // Each recorded bind cancels exactly one queue entry.
                if (n == 1) BOUND.remove(intent); else BOUND.put(intent, n - 1);
                return true;
            }
        }
    }
}
