/*
 * Set once in the constructor, which swaps each null for an empty string; the four final fields
 * then keep those values for the life of the object.
 */
package com.brameto.laguiklimoffline;

/**
 * Tags read from one track by AudioRequest. Fields are never null; a missing tag is "".
 */
final class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(final String title, final String artist, final String album, final String genre) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
