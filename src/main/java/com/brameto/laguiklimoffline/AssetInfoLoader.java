/*
 * Runs in the background through TrackInfoTask. doInBackground points a MediaMetadataRetriever at
 * the asset's byte range, reads the tags with the shared helpers and always releases both the
 * retriever and the descriptor. onPostExecute then hands the result, or null, to the listener.
 */
package com.brameto.laguiklimoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled in the assets. The descriptor is opened by the caller with
 * AssetManager.openFd and is closed here once read, whatever the outcome.
 */
final class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    AssetInfoLoader(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns title, artist, album and year, or null when the file could not be read.
     */
    @Override
    protected String[] doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used. No descriptor, or a null one, gives a null result
        // without creating a retriever.
        final AssetFileDescriptor descriptor = (descriptors != null && descriptors.length > 0) ? descriptors[0] : null;
        if (descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // An asset lives inside the APK, so the file descriptor is the whole APK and only the
            // offset and length pick out this track.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException ex) {
            // setDataSource throws IllegalArgumentException or RuntimeException for files it
            // cannot parse.
            ex.printStackTrace();
            return null;
        }
        finally {
            if (retriever != null) {
                // The retriever is released before the descriptor is closed, since it reads
                // through that descriptor.
                TrackInfoTask.release(retriever);
            }
            TrackInfoTask.closeQuietly(descriptor);
        }
    }

    /**
     * Runs on the main thread, and only if the task was not cancelled.
     */
    @Override
    protected void onPostExecute(final String[] tags) {
        if (!this.isCancelled()) {
            // Cancelled tasks drop their result, so the listener of a screen that has closed is
            // not called.
            TrackInfoTask.deliver(this.listener, tags);
        }
    }
}
