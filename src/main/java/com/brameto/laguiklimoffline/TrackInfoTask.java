/*
 * Besides being a base class, this type holds static helpers that the tag loaders call in a fixed
 * order. A loader sets a retriever's data source, readTags reads four values through extract and
 * extractYear, release frees the retriever in a finally block, and deliver passes the array, or
 * four empty strings, to the Listener from onPostExecute. closeQuietly closes any Closeable and
 * ignores null. Progress is never published, hence Void.
 */
package com.brameto.laguiklimoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog (AssetInfoLoader, StreamInfoLoader
 * and HtmlFetchTask). The activity keeps whichever one runs in a single field so it can cancel it.
 * Results are handed over in onPostExecute, which AsyncTask skips for a cancelled task, so a
 * cancelled lookup never reaches its listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags read by AssetInfoLoader and StreamInfoLoader. Every value is non-null;
     * tags that are missing or could not be read come as empty strings.
     */
    interface Listener {
        void onInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * MP4 files whose creation time was left at zero report this date, which is the start of the
     * MP4 epoch and not a real year.
     */
    private static final String MP4_ZERO_DATE = "19040101";

    /**
     * The retriever answers null for missing tags. Callers show the values as they are, so null
     * becomes "" and surrounding blanks are dropped.
     */
    static String extract(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        // Trimming makes " Song " into "Song", and an all-blank tag becomes "" just like a missing
        // one.
        return value != null ? value.trim() : "";
    }

    /**
     * Many files carry only a date tag, such as "20080101T000000.000Z", and no year tag. The first
     * four digits of that date are then the year.
     */
    static String extractYear(final MediaMetadataRetriever retriever) {
        final String year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() > 0) {
            return year;
        }
        final String date = extract(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        // With no year tag, "20080101T000000.000Z" gives "2008", a date starting "19040101" gives
        // "", and a date shorter than four characters gives "".
        if (date.length() >= 4 && !date.startsWith(MP4_ZERO_DATE)) {
            // Only the leading four characters are checked, so "2008-05-01" gives "2008" while
            // "May 2008" gives "" because 'M' is not a digit.
            for (int i = 0; i < 4; i++) {
                if (!Character.isDigit(date.charAt(i))) {
                    return "";
                }
            }
            return date.substring(0, 4);
        }
        return "";
    }

    /**
     * Reads title, artist, album and year, in that order, from a retriever whose data source is
     * already set.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        // deliver reads indices 0 to 3 in exactly this order, so the order of the entries here
        // must not change.
        return new String[] {
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extractYear(retriever) };
    }

    /**
     * The native retriever holds a decoder until released. release() declares IOException on
     * newer platforms; there is nothing to do about it at that point.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A failed close must not cost the caller its answer, so nothing thrown here goes further.
     * Runtime errors are caught too: some platforms report a bad descriptor that way.
     */
    static void closeQuietly(final Closeable closeable) {
        // A null is ignored, so a caller can pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared ending of the two tag loaders: a null result (reading failed) still gets an answer,
     * with every field empty, so the dialog opens anyway.
     */
    static void deliver(final Listener listener, final String[] tags) {
        // Without a listener the result is simply dropped.
        if (listener == null) {
            return;
        }
        if (tags == null) {
            listener.onInfoLoaded("", "", "", "");
        }
        else {
            listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
