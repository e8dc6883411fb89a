/*
 * Reads the title, artist, album and genre of one track on a pool thread and hands them to a
 * listener on the main thread. start runs the private Task once; doInBackground calls read, which
 * opens the track through MediaMetadataRetriever and releases it on every path. onPostExecute or
 * onCancelled then turns the outcome into listener calls. Each request carries a random id that
 * ties its onError to its AudioResult.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Reads the tags of one AudioItem off the main thread: a bundled track through the assets, any
 * other through its URL. The listener is called on the main thread: onResult on success; onError
 * with ERROR_UNREADABLE and then onResult without tags on failure; only onError with
 * ERROR_CANCELLED once cancelled, since a cancelling caller wants no further display.
 */
final class AudioRequest {

    interface Listener {
        void onResult(AudioResult result);

        /**
         * requestID is the request's own id; errorCode is ERROR_UNREADABLE or ERROR_CANCELLED.
         */
        void onError(String requestID, int errorCode);
    }

    /**
     * The track could not be opened or its tags could not be read.
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * cancel() was called before the result was delivered.
     */
    static final int ERROR_CANCELLED = -3;

    /**
     * Given to onError and carried by the AudioResult, so the caller can match the two.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Only the AssetManager is needed from the context; it is taken here so the background
     * thread never touches the context.
     */
    private final AssetManager assets;
    private final AudioItem item;
    private final String folder;
    private final Listener listener;
    /**
     * Created with the request, so each AudioRequest owns one Task, and an AsyncTask runs only
     * once.
     */
    private final Task task = new Task();

    /**
     * folder is the playlist's asset folder, or null or "" when assets sit at the root.
     */
    AudioRequest(final Context context, final AudioItem item, final String folder, final Listener listener) {
        this.assets = context.getAssets();
        this.item = item;
        this.folder = folder;
        this.listener = listener;
    }

    /**
     * Starts reading. A request runs once; further calls do nothing. The pool executor keeps a
     * slow remote read from holding up the app's other AsyncTasks, which share one serial queue.
     */
    void start() {
        // Only a PENDING task may be executed; executing a RUNNING or FINISHED AsyncTask throws,
        // which this check avoids.
        if (this.task.getStatus() == AsyncTask.Status.PENDING) {
            this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The listener then gets onError with ERROR_CANCELLED and no result, unless the result was
     * already delivered. A request that was never started stays silent until start().
     */
    void cancel() {
        // true lets a running read be interrupted; whatever doInBackground returns then goes to
        // onCancelled instead of onPostExecute.
        this.task.cancel(true);
    }

    /**
     * Returns the tags, or null when the track could not be read.
     */
    private TrackInfo read() {
        // An item with no uri, such as AudioItem.empty(), has nothing to read and counts as a
        // failure.
        if (this.item == null || this.item.uri == null || this.item.uri.length() == 0) {
            return null;
        }
        AssetFileDescriptor descriptor = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (this.item.isAsset()) {
                // Same path rule as the playlist screen: folder "music" and file "a.mp3" give
                // "music/a.mp3". openFd also fails for assets stored compressed.
                final String path = this.item.assetPath(this.folder);
                descriptor = this.assets.openFd(path);
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            else {
                // A non-asset track is read from its URL; the empty map means no extra request
                // headers.
                retriever.setDataSource(this.item.uri, new HashMap<String, String>());
            }
            return new TrackInfo(
                    TrackInfoTask.extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    TrackInfoTask.extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    TrackInfoTask.extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    TrackInfoTask.extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        catch (IOException | RuntimeException ex) {
            // RuntimeException covers setDataSource's IllegalArgumentException for a source it
            // cannot open; every failure becomes null, which onPostExecute reports as
            // ERROR_UNREADABLE.
            ex.printStackTrace();
            return null;
        }
        finally {
            // The descriptor may still be null here, when openFd failed or the track is remote;
            // the retriever is released and the descriptor closed on success and on failure alike.
            if (retriever != null) {
                TrackInfoTask.release(retriever);
            }
            TrackInfoTask.closeQuietly(descriptor);
        }
    }

    /**
     * AsyncTask calls onPostExecute or onCancelled, never both, and both on the main thread; that
     * keeps a cancelled request from also delivering a result.
     */
    private final class Task extends AsyncTask<Void, Void, TrackInfo> {
        @Override
        protected TrackInfo doInBackground(final Void... unused) {
            return read();
        }

        @Override
        protected void onPostExecute(final TrackInfo trackInfo) {
            if (listener == null) {
                return;
            }
            // The error comes first so the caller has recorded the failed id by the time the
            // result with that id arrives.
            if (trackInfo == null) {
                listener.onError(id, ERROR_UNREADABLE);
            }
            // The result is sent in both cases, with a null TrackInfo after a failure, so the
            // caller can always close its progress display.
            listener.onResult(new AudioResult(id, trackInfo));
        }

        @Override
        protected void onCancelled(final TrackInfo trackInfo) {
            // Called instead of onPostExecute even when the read had finished with tags, so no
            // result follows a cancel.
            if (listener != null) {
                listener.onError(id, ERROR_CANCELLED);
            }
        }
    }
}
