/*
 * Feeds a RecyclerView from a Playlist that may be null or swapped with setPlaylist, which redraws
 * every row. Each bind and each menu build looks the track up in the shared audio cache by uri, so
 * rows show whatever the cache holds at that moment. Clicks and menu creation are passed to the
 * two listeners with the row's adapter position. The adapter's own entries follow the screen's
 * only while showStateEntries is set.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track: title, description, the current track highlighted, and the
 * track's download state when the cache knows it. A long press builds the row's context menu:
 * the screen adds its own entries, and this adapter adds the playback and download entries that
 * fit the track's state. Each entry's group id names the action and its item id is the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The cache file every screen selects, so rows show the same download state everywhere.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Group ids for this adapter's entries; a screen's own entries need other group ids to stay
     * apart from these.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_START = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    public interface PlaylistItemClickListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;
    /**
     * Screens that do not play or download tracks turn the state entries off.
     */
    boolean showStateEntries = true;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size, tracks and current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent without attaching gives the row its layout params; the RecyclerView adds
        // the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no track leaves the row showing what it had before.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description hides its view, so the row keeps no blank line below the title.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        int statusText = statusTextOf(cacheItemOf(item));
        // 0 stands for no status text, which statusTextOf returns for unknown tracks and for
        // tracks that are not downloaded.
        if (statusText != 0) {
            holder.status.setText(statusText);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Rows are reused, so both branches set the background; 0 is transparent and clears a
        // highlight left from an earlier bind.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
    }

    /**
     * Null when the cache is not loaded or does not know the track.
     */
    private static CacheItem cacheItemOf(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // contains is checked first, so getItem is asked only for tracks the cache knows.
        return cache != null && cache.contains(item.uri) ? cache.getItem(item.uri) : null;
    }

    /**
     * The word for a download state; playing states say nothing about the download, so a
     * downloaded track then still reads as downloaded.
     */
    static int statusTextOf(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        }
        switch (cacheItem.status) {
            case QUEUED:
                return R.string.cache_status_queued;
            case DOWNLOADING:
                return R.string.cache_status_downloading;
            case CANCELLED:
                return R.string.cache_status_cancelled;
            case ERROR:
                return R.string.cache_status_error;
            default:
                // Example: a track in any other status shows "downloaded" if its file is present,
                // and no status text if it is not.
                return cacheItem.downloaded ? R.string.cache_status_downloaded : 0;
        }
    }

    /**
     * The entries this adapter adds after the screen's own.
     */
    private void addStateEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItemOf(item);
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row gets pause, resume or stop, chosen by the playlist's playerState;
        // other rows, and a stopped current row, get play.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.context_pause);
            menu.add(GROUP_STOP, position, 0, R.string.context_stop);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            menu.add(GROUP_RESUME, position, 0, R.string.context_resume);
            menu.add(GROUP_STOP, position, 0, R.string.context_stop);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.context_play);
        }
        // A saved playback position above zero adds an entry to start the track over.
        if (cacheItem != null && cacheItem.playbackPosition > 0) {
            menu.add(GROUP_PLAY_FROM_START, position, 0, R.string.context_play_from_start);
        }
        // Live streams never get download entries, even when isDownloadable is true.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            // A queued or running download offers only cancel, a downloaded track offers delete,
            // and everything else, including a cancelled or failed download, offers both download
            // entries.
            if (cacheItem != null && (cacheItem.status == CacheItem.CacheItemStatus.QUEUED || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.context_cancel_download);
            } else if (cacheItem != null && cacheItem.downloaded) {
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.context_delete_download);
            } else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.context_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.context_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // For a position of -1, getItem returns null, so addStateEntries adds nothing after
            // the screen's entries.
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            if (showStateEntries) {
                addStateEntries(menu, position);
            }
        }
    }
}
