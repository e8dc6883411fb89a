/*
 * Keeps the state of each cached audio track in one bounded map keyed by URL: its status,
 * completed flag, file name, size and playback position. Changes go through edit, which creates a
 * missing item, applies one lambda under the lock, then deletes the files of items pushed out and
 * reports any status change. Readers get copies, so no caller holds a live item. writeTo and
 * readFrom round-trip the map through a binary file, and mergeFrom folds a second map's items into
 * this one.
 */
package com.brameto.laguiklimoffline;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items keyed by URL, least recently used first. When an insertion goes past the bound, the
 * oldest items are dropped and their files deleted, so the cache directory cannot grow without
 * limit. Every method locks the map, because the downloader results, the playlist sync, the saver
 * and the updater reach it from different threads; listeners and file deletions run after the
 * lock is released.
 */
public class AudioCacheMap {

    /**
     * Told when an item dropped beyond the bound had a file. filename is the item's URL, path the
     * file that was (or could not be) deleted.
     */
    public interface AudioCacheDeleteListener {
        void onDelete(String filename, String path, boolean deleted);
    }

    /**
     * A bound of 0 keeps nothing, so writes to this shared sentinel are dropped instead of
     * showing up in every place that holds it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * "ACM1", checked on reading so that a file of another kind is reported as an error instead
     * of giving a map of garbage.
     */
    private static final int FILE_MAGIC = 0x41434d31;
    /**
     * A file with any other version makes readFrom throw, so a change to the record layout must
     * raise this number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Written by AudioCacheService on the main thread and read by whichever thread changes the
     * map, hence volatile.
     */
    volatile AudioCacheDeleteListener deleteListener;
    volatile AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * Upper bound on the number of items; 0 makes the map keep nothing, as with EMPTY.
     */
    private final int maxSize;
    /**
     * Access order: get moves an item to the end, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, AudioCacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Computed on each call rather than once, because the external storage directory can change
     * while the process lives (another user, a test run). No Context is needed.
     */
    private static File cacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brameto.laguiklimoffline/files/audio_cache");
    }

    private static boolean isEmptyKey(String key) {
        return key == null || key.length() == 0;
    }

    /**
     * An item is dropped by the bound only when no download is writing to its file. Items being
     * downloaded stay, even if the map then holds more than the bound for a while.
     */
    private static boolean isBusy(CacheItem item) {
        return item.status == CacheItem.CacheItemStatus.QUEUED || item.status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Returns the live item for key, adding an empty one when absent. Items pushed out by the
     * addition go into evicted so that their files are deleted after the lock is released. Null
     * when the map keeps nothing. Must be called with the lock held.
     */
    private CacheItem getOrCreate(String key, List<Map.Entry<String, CacheItem>> evicted) {
        // get also marks the item as just used, moving it to the end of the order.
        CacheItem item = items.get(key);
        // With maxSize 0 nothing is added and null comes back, so edit then makes no change.
        if (item == null && maxSize > 0) {
            item = new CacheItem();
            items.put(key, item);
            // The new key is passed as the one to keep, so trimming can never drop the item just
            // created.
            trim(key, evicted);
        }
        return item;
    }

    /**
     * Walks from the least recently used end, dropping idle items until the size is back at the
     * bound or the items run out. For example, with a bound of 2 and items A (idle) and B
     * (downloading), adding C gives 3 items; A is dropped and the loop stops at 2. If only busy
     * items remain, the loop ends with the map still over the bound.
     */
    private void trim(String keep, List<Map.Entry<String, CacheItem>> evicted) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getKey().equals(keep) && !isBusy(entry.getValue())) {
                iterator.remove();
                // The removed entry still holds its item, so deleteEvicted can read its file name
                // later.
                evicted.add(entry);
            }
        }
    }

    /**
     * Deletes the files of dropped items and reports each one that had a file. Runs without the
     * lock, since it touches the disk and calls out to the listener.
     */
    private void deleteEvicted(List<Map.Entry<String, CacheItem>> evicted) {
        if (evicted.isEmpty()) {
            return;
        }
        File directory = cacheDirectory();
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String fileName = entry.getValue().fileName;
            // An item that never got a file name has nothing on disk and is dropped without a
            // report.
            if (fileName != null && fileName.length() > 0) {
                File file = new File(directory, fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    // The volatile field is read once into a local, so a listener cleared by
                    // another thread between the check and the call cannot lead to a call on null.
                    AudioCacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        // Read once for the same reason as in deleteEvicted.
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown key. Reading counts as a use for the
     * bound.
     */
    public synchronized CacheItem getItem(String key) {
        // Empty keys are answered without a look-up, and a found item is copied, so callers can
        // change the map's state only through the setters.
        CacheItem item = isEmptyKey(key) ? null : items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * True when the key has an item, whatever its state. Does not count as a use.
     */
    public synchronized boolean contains(String key) {
        // containsKey, unlike get, leaves the access order as it is.
        return !isEmptyKey(key) && items.containsKey(key);
    }

    /**
     * True when the item's file was completely downloaded. The file itself is not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = isEmptyKey(key) ? null : items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the item's file, or "" when the key has no item or no file name yet.
     */
    public synchronized String getPath(String key) {
        CacheItem item = isEmptyKey(key) ? null : items.get(key);
        // A null or empty file name means no file has been assigned yet, so there is no path to
        // build.
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(cacheDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * The URL for a file name of the cache directory, so a file found on disk can be traced back
     * to its item. A name that is itself a key is returned as it is; "" when nothing matches.
     */
    public synchronized String getKey(String fileName) {
        if (isEmptyKey(fileName)) {
            return "";
        }
        // A key is found directly; only otherwise are all items scanned, which costs one pass over
        // the map.
        if (items.containsKey(fileName)) {
            return fileName;
        }
        // Only the last part of a path is compared, since stored file names are bare names inside
        // the cache directory.
        String name = new File(fileName).getName();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = isEmptyKey(key) ? null : items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * One change to an item, made with the lock held. It returns the status to report to the
     * status listener, or null when no status changed.
     */
    private interface Edit {
        CacheItem.CacheItemStatus apply(CacheItem item);
    }

    /**
     * Adds the key when absent, then applies the edit. Dropped items lose their files and the
     * listener hears of the change once the lock is released.
     */
    private void edit(String key, Edit edit) {
        if (isEmptyKey(key)) {
            return;
        }
        CacheItem.CacheItemStatus changed = null;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = getOrCreate(key, evicted);
            // item is null only when maxSize is 0; the edit is then skipped and nothing is
            // reported.
            if (item != null) {
                changed = edit.apply(item);
            }
        }
        deleteEvicted(evicted);
        if (changed != null) {
            notifyStatus(key, changed);
        }
    }

    /**
     * The status listener is told only when the status really changes, so repeating a status (as
     * the playlist sync does for the current track) does not mark the cache as unsaved.
     */
    public void setStatus(String key, final CacheItem.CacheItemStatus status) {
        // -1 tells setStatusAt to leave the kept position unchanged.
        setStatusAt(key, -1, status);
    }

    /**
     * Sets the status together with the playback position it was reached at, in milliseconds,
     * e.g. PAUSED at 61000, so that one call records where the player left the track. A negative
     * position leaves the kept one as it is.
     */
    public void setStatusAt(String key, final int positionMs, final CacheItem.CacheItemStatus status) {
        // A null status is ignored instead of being stored, so no edit here can leave a null
        // status for writeTo to call name() on.
        if (status == null) {
            return;
        }
        edit(key, item -> {
            // The position is saved even when the status is unchanged and nothing is reported.
            if (positionMs >= 0) {
                item.playbackPosition = positionMs;
            }
            if (item.status == status) {
                return null;
            }
            item.status = status;
            return status;
        });
    }

    /**
     * Callers pair this with setStatus, which tells the listener; the flag alone tells no one.
     */
    public void setDownloaded(String key, final boolean downloaded) {
        edit(key, item -> {
            item.downloaded = downloaded;
            return null;
        });
    }

    public void setSize(String key, final int size) {
        edit(key, item -> {
            item.size = size;
            return null;
        });
    }

    /**
     * Takes a bare name inside the cache directory; a path is cut down to its last part.
     */
    public void setFilename(String key, String fileName) {
        // The name is reduced before the edit, so "dir/a.mp3" is stored as "a.mp3". Null becomes
        // "", which getPath treats as no file.
        final String name = fileName != null ? new File(fileName).getName() : "";
        edit(key, item -> {
            item.fileName = name;
            return null;
        });
    }

    /**
     * A position of 0 for a key without an item adds nothing, since 0 is what an unknown key reads
     * as anyway. The status listener is not told: a position alone is no status change.
     */
    public void setPlaybackPosition(String key, int positionMs) {
        if (isEmptyKey(key)) {
            return;
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = items.get(key);
            // Only a positive position creates an item. Creating it counts as a use and may push
            // out older items.
            if (item == null && positionMs > 0) {
                item = getOrCreate(key, evicted);
            }
            if (item != null) {
                // Negative positions are stored as 0.
                item.playbackPosition = Math.max(0, positionMs);
            }
        }
        deleteEvicted(evicted);
    }

    public synchronized int getPlaybackPosition(String key) {
        CacheItem item = isEmptyKey(key) ? null : items.get(key);
        return item != null ? item.playbackPosition : 0;
    }

    /**
     * Builds a file name from the last part of the URL's path, kept readable but cut to safe
     * characters, plus a hash of the whole URL so that "a/track.mp3" and "b/track.mp3" differ. The
     * extension is kept so players can tell the format. The same URL gives the same name, and a
     * name held by another key gets a numbered suffix. For example
     * "http://host/music/Song%201.mp3?x=1" gives "Song_201_1a2b3c4d.mp3".
     */
    public synchronized String generateFilename(String url) {
        String path = url != null ? url : "";
        int end = path.length();
        // The query and the fragment are cut first, whichever comes earlier, so "song.mp3?x=1#t"
        // is read as "song.mp3".
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String last = path.substring(path.lastIndexOf('/') + 1);
        String extension = "";
        String base = last;
        int dot = last.lastIndexOf('.');
        // dot > 0 keeps a name such as ".hidden" whole, and the upper check rejects a trailing
        // dot, so only a real suffix counts.
        if (dot > 0 && dot < last.length() - 1) {
            String candidate = last.substring(dot + 1);
            // Longer or non-alphanumeric suffixes stay part of the base and are then cleaned like
            // the rest.
            if (candidate.length() <= 5 && candidate.matches("[A-Za-z0-9]+")) {
                extension = "." + candidate.toLowerCase();
                base = last.substring(0, dot);
            }
        }
        base = base.replaceAll("[^A-Za-z0-9_-]", "_");
        // Cut to 40 characters so that long URL names still give bounded file names; uniqueness
        // comes from the hash.
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        // A URL whose path ends in '/' leaves an empty base, and the name is then just the hash.
        String stem = (base.length() > 0 ? base + "_" : "") + hash(url != null ? url : "");
        String name = stem + extension;
        int suffix = 1;
        // Tries stem_1, stem_2 and so on until no other key holds the name.
        while (isNameTaken(name, url)) {
            name = stem + "_" + suffix + extension;
            ++suffix;
        }
        return name;
    }

    private boolean isNameTaken(String name, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // A name held by this URL itself does not count. Calling again for a URL that already
            // has its file therefore returns the same name, suffix included.
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first 8 hex digits of the URL's MD5, enough to tell the URLs of one cache apart; a clash
     * is still resolved by the suffix in generateFilename.
     */
    private static String hash(String text) {
        try {
            // getBytes with a charset name declares UnsupportedEncodingException, which is an
            // IOException, hence the catch below.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // & 0xff turns a negative byte into 0 to 255 so that %02x prints two digits; a
                // byte of -1 gives "ff".
                builder.append(String.format("%02x", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Falls back to String.hashCode as 8 hex digits, which is still the same for the same
            // text.
            return String.format("%08x", text.hashCode());
        }
    }

    public String getDirectory() {
        return cacheDirectory().getAbsolutePath();
    }

    /**
     * Brings the items of other into this map. other holds the newer state (the map that was in use
     * while this one was on disk), so its item wins, except that a downloaded file of this map is
     * not given up for an item of other that has no file and no download under way. A non-zero
     * position of other is always taken. The status listener is not told; the caller announces the
     * merged map as a whole.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A self-merge is skipped, since snapshotting and rewriting the same items would only
        // churn the order.
        if (other == null || other == this) {
            return;
        }
        // Taken under other's lock alone, before this lock is taken, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> theirs = other.snapshot();
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs) {
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    if (maxSize > 0) {
                        // their is a copy from the snapshot, so this map never shares an item
                        // object with other.
                        items.put(entry.getKey(), their);
                        trim(entry.getKey(), evicted);
                    }
                } else if (their.downloaded || isBusy(their) || !mine.downloaded) {
                    // A zero position in other counts as none, so mine's position carries over:
                    // theirs 0 and mine 61000 keeps 61000.
                    int position = their.playbackPosition != 0 ? their.playbackPosition : mine.playbackPosition;
                    items.put(entry.getKey(), their);
                    their.playbackPosition = position;
                } else if (their.playbackPosition != 0) {
                    mine.playbackPosition = their.playbackPosition;
                }
            }
        }
        deleteEvicted(evicted);
    }

    /**
     * Copies of all items, least recently used first, so they can be written or merged without
     * holding this map's lock.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        // Each item is copied, so callers of the snapshot cannot change live items after the lock
        // is released.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes all items, least recently used first, to a temporary file beside file and renames it
     * over file only when complete, so a crash or a second writer never leaves half a list behind.
     * Format: magic, version, count, then per item its URL, status name, downloaded flag, file
     * name, size and playback position.
     */
    public void writeTo(File file) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // getAbsoluteFile gives a bare relative name a parent directory. The temporary file is
        // made there so that renameTo stays within one file system.
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null) {
            directory.mkdirs();
        }
        File temp = File.createTempFile(file.getName(), ".tmp", directory);
        boolean complete = false;
        try {
            // Items were snapshotted beforehand, so the map can keep changing while the file is
            // written; the file shows the state at the snapshot.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(FILE_MAGIC);
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeInt(item.size);
                    out.writeInt(item.playbackPosition);
                }
            } finally {
                // Closing flushes the buffer, and the rename must come after it, or the file could
                // end up cut short.
                out.close();
            }
            // When the rename fails, the exception leaves complete false, so the temporary file is
            // removed.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to replace " + file.getAbsolutePath());
            }
            complete = true;
        } finally {
            if (!complete) {
                temp.delete();
            }
        }
    }

    /**
     * Adds the items of a file written by writeTo, in their saved order. A download that was under
     * way when the file was written cannot still be running, so DOWNLOADING reads back as QUEUED,
     * which the playlist sync restarts. A status name this version does not know reads as NONE.
     * Throws FileNotFoundException when there is no file, and IOException for a file of another
     * kind.
     */
    public void readFrom(File file) throws IOException {
        List<Map.Entry<String, CacheItem>> read = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A file shorter than a header or a record makes a read throw EOFException, which is
            // an IOException.
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException(file.getName() + " is not an audio cache file");
            }
            int version = in.readInt();
            if (version != FILE_VERSION) {
                throw new IOException(file.getName() + " has unknown version " + version);
            }
            // A negative count reads no items.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                String status = in.readUTF();
                try {
                    item.status = CacheItem.CacheItemStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheItemStatus.NONE;
                }
                if (item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheItemStatus.QUEUED;
                }
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.playbackPosition = in.readInt();
                read.add(new AbstractMap.SimpleEntry<>(key, item));
            }
        } finally {
            in.close();
        }
        // Items are added only after the whole file was read, so a file that fails partway adds
        // nothing.
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : read) {
                // Empty keys are skipped, and with maxSize 0 nothing is added.
                if (!isEmptyKey(entry.getKey()) && maxSize > 0) {
                    // In an access-ordered map, putting an existing key replaces its item and
                    // moves it to the end, so the file's order becomes the order of use.
                    items.put(entry.getKey(), entry.getValue());
                    trim(entry.getKey(), evicted);
                }
            }
        }
        deleteEvicted(evicted);
    }
}
