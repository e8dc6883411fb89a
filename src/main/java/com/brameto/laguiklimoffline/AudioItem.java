/*
 * Holds one playlist track and decides how it is fetched. Type.parse picks the source from a type
 * word or, failing that, from the uri; isAsset, isDownloadable and hasPublicUri answer from type
 * and uri; matches and areSame compare by uri and title. writeToParcel writes the seven fields in
 * one fixed order, and CREATOR reads them back in that same order.
 */
package com.brameto.laguiklimoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset file name for ASSET tracks and a URL for the others.
 * It is Parcelable because it travels in intents (SetRingtoneService) and in saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the words used in the track type arrays.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or empty words fall back on the file: a URL is REMOTE (PLAYLIST when it names
         * an .m3u or .m3u8 file) and anything else is an asset.
         */
        static Type parse(String word, String uri) {
            if (word != null) {
                for (Type type : values()) {
                    // Matching ignores case and surrounding spaces, so " remote " gives REMOTE.
                    if (type.name().equalsIgnoreCase(word.trim())) {
                        return type;
                    }
                }
            }
            // The playlist check comes before the URL check, so an http address of an .m3u file is
            // PLAYLIST, not REMOTE.
            if (Playlist.isPlaylistFile(uri)) {
                return PLAYLIST;
            }
            return isUrl(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * Built once; empty() hands out this one instance, which AudioService compares by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    /**
     * Nulls become empty strings and a null type becomes ASSET, so uri, title and description
     * start out non-null and matches can call equals on them.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * The shared item that stands for "no track". Callers compare against it, so it is one
     * instance.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Where an asset track lies in the assets: under the playlist's folder when one is set.
     */
    String assetPath(String folder) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // the uri alone.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only files on a server can be fetched into the cache; assets are already on the device.
     */
    public boolean isDownloadable() {
        return !isAsset() && isUrl(uri);
    }

    /**
     * A URL others can open too, so sharing may append it.
     */
    public boolean hasPublicUri() {
        return isUrl(uri);
    }

    /**
     * Same track: same uri and title. Used to find the playing item in a rebuilt playlist.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for the same object, for two nulls, or for two items that match; a null first item
        // is only the same as a null second one.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        // The type is written as its name and CREATOR reads it back with valueOf, so these writes
        // and the reads there must stay in the same order.
        parcel.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // The type is passed as null here and set from the parcel below, after the three extra
            // strings.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.type = Type.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
