/*
 * The request travels from onHandleIntent, which reads the track, its asset folder and the sound
 * type, into setSound. setSound checks them, picks the public folder, opens the source through
 * openTrack, and hands the open stream to one of two writers chosen by platform level; only then
 * does it point the default at the new row. Both writers share soundValues, insert and
 * deleteOldRows, and copy moves the bytes. Every failure surfaces as an IOException or
 * RuntimeException, which onHandleIntent turns into the ERROR broadcast. IntentService handles
 * queued intents one at a time, so two requests never write into the folders at once.
 */
package com.brameto.laguiklimoffline;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes one track the default ringtone, notification sound or alarm sound. The track is copied
 * into the public folder of that kind (Ringtones, Notifications or Alarms) as a MediaStore audio
 * row flagged for that kind, and set through RingtoneManager; the copy and the download run on the
 * IntentService worker thread. The outcome is told to the screen by a local RINGTONE_SET or ERROR
 * broadcast that carries the sound type.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.brameto.laguiklimoffline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.brameto.laguiklimoffline.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Carries a RingtoneManager TYPE_ value, and both result broadcasts repeat it so the screen
     * can tell which of its three settings the answer is for.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.brameto.laguiklimoffline.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.brameto.laguiklimoffline.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.brameto.laguiklimoffline.SetRingtoneService.ERROR";
    /**
     * Why the ERROR broadcast was sent, for logs and tests; the screen does not read it.
     */
    static final String EXTRA_MESSAGE = "com.brameto.laguiklimoffline.SetRingtoneService.MESSAGE";

    /**
     * The cache file the playlist screen selects; its map stays registered in AudioCacheService
     * while the app runs, so a downloaded track is copied from disk instead of fetched again.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * The read limit applies to each blocking read rather than to the whole transfer, so a slow
     * but steady download is not cut off.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent when it restarts after its process was killed;
        // there is then no request and no broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which is none of the three RingtoneManager types, so
        // directoryFor throws and the screen gets ERROR instead of a changed ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            setSound(item, folder, type);
            // Sent only when setSound returned normally, which means the default has already been
            // changed.
            broadcast(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type));
        }
        catch (IOException | RuntimeException ex) {
            // RuntimeException covers a SecurityException from MediaStore or from the settings
            // write when WRITE_SETTINGS was taken back after the screen checked it.
            ex.printStackTrace();
            // getMessage can be null; String.valueOf turns that into the text "null", so
            // EXTRA_MESSAGE is always present.
            broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type).putExtra(EXTRA_MESSAGE, String.valueOf(ex.getMessage())));
        }
    }

    private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
        // A missing item or empty uri fails here, before the type is checked, so a request lacking
        // both gets "No track".
        if (item == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        final String directoryName = directoryFor(type);
        // The uri's last segment names the copy: a track whose uri ends in "/bell.mp3" becomes
        // "bell.mp3", whose extension later picks the MIME type. A uri without path segments
        // yields null and is refused below.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        final String title = item.title.length() > 0 ? item.title : name;
        // The track is opened first, so a failed download leaves no empty sound behind.
        final InputStream in = openTrack(item, folder);
        final Uri uri;
        try {
            // The choice rests on the running platform; both branches return the content uri of
            // the new audio row.
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? addThroughMediaStore(in, directoryName, name, title, type)
                    : addAsFile(in, directoryName, name, title, type);
        }
        finally {
            in.close();
        }
        // Reached only after the row holds the whole file and, from Android 10, is no longer
        // pending, so the default never points at a partial sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Only the three types the screen offers; a wrong value must not fall through to a ringtone.
     */
    private static String directoryFor(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asset paths follow the playlist screen: folder "music" and file "a.mp3" give "music/a.mp3".
     * open() rather than openFd(), because openFd fails for assets stored compressed.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        // A cache entry whose file was deleted behind the cache's back is fetched again.
        final AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
        // A null cache is handled like a miss, and the track is downloaded.
        if (cache != null && cache.isCached(item.uri)) {
            final File cached = new File(cache.getPath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        // getResponseCode sends the request and waits for the status line; any status other than
        // 200, a partial 206 included, counts as failure.
        final int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // No stream is handed back on this path, so the connection is released here before the
            // exception leaves.
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        // Closing the stream is enough to release the connection.
        return connection.getInputStream();
    }

    /**
     * From Android 10 on, shared storage is written through MediaStore only: MediaProvider refuses
     * a _data column, and Robolectric's FakeMediaProvider (installed from SDK 29) does the same.
     * The row stays pending, hidden from the sound pickers, until the audio is complete.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri addThroughMediaStore(final InputStream in, final String directoryName, final String name, final String title, final int type) throws IOException {
        final ContentResolver resolver = getContentResolver();
        // MediaStore keeps relative paths with a trailing slash, so "Ringtones/" is the form the
        // equality in the query can match.
        final String relativePath = directoryName + "/";
        // Old rows with the same folder and name go before the insert, so the new row can take the
        // plain name.
        deleteOldRows(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
        final ContentValues values = soundValues(name, title, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // The row exists from here on, still pending; the catch below removes it if anything later
        // fails.
        final Uri uri = insert(values);
        try {
            // A missing stream becomes an IOException, which the catch below answers by deleting
            // the row.
            final OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("MediaStore gave no file for " + uri);
            }
            copy(in, out);
            final ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing happens only after copy has closed the output, so the file is complete
            // when the row becomes visible.
            resolver.update(uri, done, null, null);
        }
        catch (IOException | RuntimeException ex) {
            // Removes the still-pending row, so a failed copy or publish leaves nothing behind;
            // the original exception is then rethrown unchanged.
            resolver.delete(uri, null, null);
            throw ex;
        }
        return uri;
    }

    /**
     * Before Android 10 the file is written into the public folder and MediaStore is told its
     * path. A half-written file is removed, so no broken sound is left in the folder.
     */
    private Uri addAsFile(final InputStream in, final String directoryName, final String name, final String title, final int type) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // mkdirs returns false when the folder already exists, so only a missing folder counts.
        if (directory == null || (!directory.mkdirs() && !directory.isDirectory())) {
            throw new IOException("No " + directoryName + " folder on external storage");
        }
        final File file = new File(directory, name);
        try {
            copy(in, new FileOutputStream(file));
        }
        catch (IOException ex) {
            // The partial file goes before the error travels up; no MediaStore row has been
            // written yet at this point.
            file.delete();
            throw ex;
        }
        // Runs only after the file is fully written and matches by absolute path, so only rows for
        // this exact file are dropped before the new one is added.
        deleteOldRows(MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
        final ContentValues values = soundValues(name, title, type);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    private static ContentValues soundValues(final String name, final String title, final int type) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        // Exactly one of the three flags is true for any type directoryFor accepted:
        // TYPE_NOTIFICATION, for instance, sets IS_NOTIFICATION and clears the other two.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * The sound folders are on primary external storage, so EXTERNAL_CONTENT_URI is the
     * collection. getContentUriForPath would give the same for a device path, but it judges by the
     * path's shape and calls any other location, such as Robolectric's temporary folders,
     * "internal".
     */
    private Uri insert(final ContentValues values) throws IOException {
        // A null answer becomes an IOException, so both writers report a refused row the same way
        // as a failed copy.
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }

    /**
     * Setting the same track again would list it twice in the sound pickers (or, from Android 10,
     * add "name (1)"), so the rows left by an earlier copy go first, each by its own uri: that is
     * what MediaProvider allows for rows this app owns, and Robolectric's fake of it only deletes
     * item uris. Rows of an earlier install that this app no longer owns may stay; the new copy
     * works all the same.
     */
    private void deleteOldRows(final String selection, final String... selectionArgs) {
        final ContentResolver resolver = getContentResolver();
        final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            // Only _ID is needed, since each row is then deleted by its own item uri.
            final Cursor cursor = resolver.query(collection, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // An id of 42 gives the collection uri with "/42" appended, the item uri
                        // for that one row.
                        resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes out but not in, which belongs to the caller.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream; each chunk is written with the count
            // actually read, which can be less than the buffer size.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * An unknown or missing extension gets audio/mpeg, the default MediaProvider itself gives the
     * audio collection; a made-up "audio/*" would be refused, and so would no type at all for a
     * name without an extension.
     */
    private static String mimeTypeOf(final String name) {
        // The extension after the last dot is lowercased before lookup: "bell.MP3" looks up "mp3",
        // "a.b.ogg" looks up "ogg", and "bell." looks up an empty extension, which finds nothing
        // and gets the default.
        final int dot = name.lastIndexOf('.');
        final String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US))
                : null;
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    /**
     * The screen's receiver filter carries category DEFAULT.
     */
    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
