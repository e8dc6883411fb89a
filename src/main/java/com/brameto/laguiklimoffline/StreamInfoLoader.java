/*
 * Executed with one URL: doInBackground builds a retriever, points it at the URL, reads the four
 * tags through TrackInfoTask.readTags and always releases it; onPostExecute then passes the array,
 * or null, to TrackInfoTask.deliver.
 */
package com.brameto.laguiklimoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. The retriever fetches just enough of the file to
 * find the tags; it is released once read, whatever the outcome.
 */
final class StreamInfoLoader extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    StreamInfoLoader(final TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns title, artist, album and year, or null when the URL could not be read.
     */
    @Override
    protected String[] doInBackground(final String... urls) {
        // Only the first parameter is used and any others are ignored; no parameters, a null one
        // or an empty string all end in the null result.
        final String url = (urls != null && urls.length > 0) ? urls[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // The map form is the one that accepts http URLs; the plain string form only takes
            // local paths.
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException ex) {
            // Unreachable hosts and unparsable files both end up here.
            ex.printStackTrace();
            // A null here reaches deliver, which gives the listener four empty strings.
            return null;
        }
        finally {
            // The retriever stays null only if its constructor threw, and then there is nothing to
            // release.
            if (retriever != null) {
                TrackInfoTask.release(retriever);
            }
        }
    }

    /**
     * Runs on the main thread, and only if the task was not cancelled.
     */
    @Override
    protected void onPostExecute(final String[] tags) {
        if (!this.isCancelled()) {
            TrackInfoTask.deliver(this.listener, tags);
        }
    }
}
