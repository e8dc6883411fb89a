/*
 * Checks setting a track as ringtone, notification sound or alarm sound from the playlist screen's
 * context menu, including the WRITE_SETTINGS and storage-permission flows and the refusals told in
 * toasts. launch() mounts storage, sets both permissions, registers a local receiver that records
 * short result names from SetRingtoneService, and opens the screen. A menu pick must start
 * SetRingtoneService: started() reads that start intent, then outcome() hands it to the service by
 * hand and waits for the result broadcast. Effects are checked in the default sound URIs, the
 * media store flags and the copied bytes.
 */
package com.brameto.laguiklimoffline;

import static com.brameto.laguiklimoffline.TrackInfoTest.choose;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: setting a track as ringtone, notification sound or alarm sound from Audio595165. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission the screen asks for before a sound can be saved.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final AppHost host = new AppHost();
    /**
     * Filled by the receiver set up in launch() and cleared by outcome() before each run; last
     * holds the start intent that outcome() replays.
     */
    final List<String> outcomes = new ArrayList<>();
    Audio595165 a;
    Intent last;

    /** Launches the screen with storage mounted, WRITE_SETTINGS as given and the storage permission as given. */
    void launch(boolean canWriteSettings, boolean storageGranted) {
        // Each launch starts with storage mounted; single tests change it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(canWriteSettings);
        if (storageGranted) shadowOf(host.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            // Keeps only the text after the last dot of the action, giving the short names the
            // tests compare against, "RINGTONE_SET" and "ERROR".
            @Override public void onReceive(Context c, Intent i) { outcomes.add(i.getAction().replaceAll(".*\\.", "")); }
        }, filter);
        a = host.launch(Audio595165.class, null).get();
    }

    /** What the system settings screen changes for this app. */
    void allowWriteSettings(boolean allowed) {
        // Sets the AppOps mode for this app's uid and package: MODE_ALLOWED when allowed,
        // MODE_ERRORED when refused.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Takes the SetRingtoneService start the screen made: "title type", or null for none. */
    String started() {
        // Consumes the next service start; a start of any other service is consumed as well and
        // yields null.
        Intent i = shadowOf(host.app).getNextStartedService();
        if (i == null || !i.getComponent().getClassName().endsWith("SetRingtoneService")) return null;
        last = i;
        AudioItem item = i.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        // The type defaults to 0 when absent; a ringtone pick on the first bundled row gives
        // "Morning Tune 1".
        return item.title + " " + i.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0);
    }

    /** Hands the last started intent to the service, as Android would, and waits for its broadcast. */
    String outcome() {
        outcomes.clear();
        // Passes flags 0 and startId 1. The 10 s wait leaves room for a copy that may go over the
        // network.
        host.service(SetRingtoneService.class).onStartCommand(last, 0, 1);
        assertTrue(host.waitFor(() -> !outcomes.isEmpty(), 10000));
        return outcomes.get(0);
    }

    String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * Reads one byte at a time until -1, and try-with-resources closes the given stream.
     */
    static byte[] bytes(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = s.read()) != -1; ) out.write(b);
            return out.toByteArray();
        }
    }

    @Test
    public void setsEachKindFromTheMenu() throws Exception {
        // choose(a, row, group) picks group 1, 2 or 3, which map to RingtoneManager types 1, 2 and
        // 4 (ringtone, notification, alarm). Trace for g=2: row 1, Evening Bell, type 2, only
        // IS_NOTIFICATION set to 1, with bytes equal to evening_bell.wav.
        launch(true, true);
        String[] files = {"morning_tune.wav", "evening_bell.wav", "river_hum.wav"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {1, 2, 4};
        String[] titles = {"Morning Tune 1", "Evening Bell 2", "River Hum 4"}, told = {"ringtone set", "notification sound set", "alarm sound set"};
        for (int g = 1; g <= 3; g++) {
            choose(a, g - 1, g);
            assertEquals(titles[g - 1], started());
            assertEquals("RINGTONE_SET", outcome());
            assertEquals(told[g - 1], ShadowToast.getTextOfLatestToast());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[g - 1]);
            try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                // Exactly the flag column of the chosen kind must be 1, and the other two 0.
                for (int k = 0; k < 3; k++) assertEquals(k == g - 1 ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[k])));
            }
            assertArrayEquals(bytes(host.app.getAssets().open(files[g - 1])), bytes(host.app.getContentResolver().openInputStream(uri)));
        }
    }

    @Test
    public void remoteFileIsCopiedOnceAndFailureIsReported() throws Exception {
        launch(true, true);
        // Port 0 lets the server pick a free port, which start() returns; it serves the files in
        // src/main/assets.
        File folder = new File("src/main/assets");
        stubs.StandInServer server = new stubs.StandInServer(0, folder);
        String base = "http://127.0.0.1:" + server.start() + "/";
        try {
            // Two remote rows, T0 and T1; the second points at a file the server does not have.
            TrackInfoTest.feed(host, "Audio595165", base + "river_hum.wav REMOTE", base + "missing.wav REMOTE");
            // Setting the same remote track as alarm twice must still leave a single media store
            // row, with bytes equal to the served file.
            for (int i = 0; i < 2; i++) {
                choose(a, 0, 3);
                assertEquals("T0 4", started());
                assertEquals("RINGTONE_SET", outcome());
            }
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
            assertArrayEquals(Files.readAllBytes(new File(folder, "river_hum.wav").toPath()), bytes(host.app.getContentResolver().openInputStream(set)));
            try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                assertEquals(1, c.getCount());
            }
            // The missing file ends in ERROR and a toast, and the default alarm URI set earlier
            // stays unchanged.
            choose(a, 1, 3);
            assertEquals("T1 4", started());
            assertEquals("ERROR", outcome());
            assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
            // The download entry caches the remote file; the test waits until the cache reports
            // the URL as cached.
            choose(a, 0, PlaylistAdapter.GROUP_DOWNLOAD);
            assertTrue(host.waitFor(() -> AudioCacheService.getCache("audio_cache.dat").isCached(base + "river_hum.wav"), 10000));
        } finally {
            server.stop();
        }
        // With the server stopped, setting T0 still succeeds, so the copy comes from the file
        // cached above.
        choose(a, 0, 2);
        assertEquals("T0 2", started());
        assertEquals("RINGTONE_SET", outcome());
    }

    @Test
    public void writeSettingsIsAskedThroughSettingsScreen() {
        // With WRITE_SETTINGS refused, a pick first shows an explanation. Its positive button
        // opens MANAGE_WRITE_SETTINGS for this package with request code 50.
        launch(false, true);
        choose(a, 1, 2);
        assertEquals(a.getString(R.string.write_settings_permission_request), message());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.brameto.laguiklimoffline 50",
            settings.intent.getAction() + " " + settings.intent.getDataString() + " " + settings.requestCode);
        allowWriteSettings(true);
        // Both returns are RESULT_CANCELED, so the screen must check the setting again itself:
        // once allowed, the pending pick starts the service; once refused, nothing starts.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Evening Bell 2", started());
        allowWriteSettings(false);
        choose(a, 2, 3);
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(started());
        // Cancelling the explanation dialog must not open the settings screen.
        choose(a, 0, 1);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void storagePermissionWithRationale() {
        // When a rationale is wanted, a dialog comes first. Its positive button requests the
        // storage permission with a request code equal to the menu group, here 1, and granting it
        // resumes the pick.
        launch(true, false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(a, 0, 1);
        assertEquals(a.getString(R.string.file_save_permission_request), message());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {STORAGE}, asked.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {0});
        assertEquals("Morning Tune 1", started());
        shadowOf(host.app).denyPermissions(STORAGE);
        // Cancelling the rationale dialog must not request the permission again, so the last
        // request is still the same object.
        choose(a, 1, 2);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        // Without a rationale, the request goes out directly, here with code 3 for the alarm
        // group; a denial (-1) starts nothing.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(a, 2, 3);
        asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        a.onRequestPermissionsResult(3, asked.requestedPermissions, new int[] {-1});
        assertNull(started());
    }

    @Test
    public void refusalsAreToldInToasts() {
        launch(true, true);
        // Row 0 is a live stream, which cannot be set as a sound at all.
        TrackInfoTest.feed(host, "Audio595165", "http://127.0.0.1:9/live LIVE_STREAM", "morning_tune.wav ASSET");
        choose(a, 0, 2);
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the pick is refused before any permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(a, 1, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).denyPermissions(STORAGE);
        // With storage denied, this pick leaves a pending request. The phone type is then set to
        // none, and the permission result resumes the request, which ends in the Wi-Fi stream
        // toast and no service start.
        choose(a, 1, 1);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.pick(a, 1, 1));
        a.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {0});
        assertEquals("Unable to set a ringtone from a stream over Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }
}
