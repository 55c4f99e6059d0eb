package com.melsano.blackpink;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per track, inflated from the row layout the screen
 * gives. Each row shows the track's title and description and, in row_status, the player state
 * of the current row and the track's download state; the current row is activated.
 * A tap plays the row through OnTrackClickListener. A long press opens the row's context menu:
 * the screen adds its entries through OnTrackMenuListener, then the adapter adds the offline
 * entries (groups 11-19) that fit the track and its cache state. Every entry has the row
 * position as its item id and the action as its group id, which the screen's
 * onContextItemSelected reads back.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Cache map file that the audio screens share with the AudioCacheService.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    // Context menu groups, handled by the screens' onContextItemSelected
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context,
                           OnTrackClickListener clickListener,
                           OnTrackMenuListener menuListener,
                           Playlist playlist,
                           int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since positions from the old list may no longer match.
        notifyDataSetChanged();
    }

    /**
     * Returns the AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position) {
        // A null playlist also gives null; getItem() itself checks only the range.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Needs a non-null playlist, which holds because getItemCount() is 0 without one and so no
        // row is bound.
        AudioItem item = playlist.getItem(position);
        // Set on every bind, since a recycled row keeps the activated state of the track it showed
        // before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        setText(holder.titleView, item.title);
        setText(holder.descriptionView, item.description);
        setText(holder.statusView, getStatusText(position, item));
    }

    /**
     * Empty text hides the view, so a row without a description or a status has no blank line.
     */
    private static void setText(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // GONE rather than INVISIBLE, so the row also gives up the empty line's space.
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The player state of the current row and the download state of a downloadable track,
     * joined; empty when there is neither.
     */
    private String getStatusText(int position, AudioItem item) {
        String text = "";
        switch (getPlayerState(position)) {
            case Preparing:
                text = context.getString(R.string.status_preparing);
                break;
            case Playing:
                text = context.getString(R.string.status_playing);
                break;
            case Paused:
                text = context.getString(R.string.status_paused);
                break;
            default:
                break;
        }

        String cacheText = "";
        AudioCacheMap cacheMap = getCacheMap(item);
        if (cacheMap != null) {
            CacheItem.Status status = cacheMap.getStatus(item.uri);
            if (status == CacheItem.Status.QUEUED) {
                cacheText = context.getString(R.string.status_queued);
            } else if (status == CacheItem.Status.DOWNLOADING) {
                cacheText = context.getString(R.string.status_downloading);
            } else if (cacheMap.isCached(item.uri)) {
                cacheText = context.getString(R.string.status_downloaded);
            }
        }

        // With both parts present they are joined by a middle dot, e.g. "<player state> ·
        // <download state>".
        if (text.length() > 0 && cacheText.length() > 0) {
            return text + " \u00b7 " + cacheText;
        }
        return text + cacheText;
    }

    /**
     * The player state kept with the playlist for its current row; Stopped for the other rows.
     */
    private AudioService.State getPlayerState(int position) {
        // Only the current row shows the playlist's player state; a null state counts as Stopped.
        if (playlist.isCurrentIndex(position) && playlist.playerState != null) {
            return playlist.playerState;
        }
        return AudioService.State.Stopped;
    }

    /**
     * The shared cache map when it tracks this downloadable track, otherwise null.
     */
    private static AudioCacheMap getCacheMap(AudioItem item) {
        // Live streams and tracks that cannot be downloaded show no download state.
        if (!item.isDownloadable() || item.type.isLiveStream()) {
            return null;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // A track the cache does not follow has no download state to show.
        if (cacheMap == null || !cacheMap.isTracked(item.uri)) {
            return null;
        }
        return cacheMap;
    }

    /**
     * Adds the offline entries that fit the row: download (and play) when the track is not
     * downloaded, cancel while it is queued or downloading, play, pause and stop by the row's
     * player state, reset a saved or playing position, and delete a downloaded file. Tracks that
     * cannot be downloaded get none.
     */
    private void addCacheMenuItems(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
            return;
        }

        AudioCacheMap cacheMap = getCacheMap(item);
        // With no cache map the track counts as not downloaded, so both download entries are
        // offered.
        CacheItem.Status status = cacheMap != null ? cacheMap.getStatus(item.uri) : CacheItem.Status.NONE;
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        // Queued or downloading wins over cached, so a row never offers both cancel and delete.
        boolean downloaded = !downloading && cacheMap != null && cacheMap.isCached(item.uri);
        AudioService.State state = getPlayerState(position);

        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, ContextMenu.NONE,
                    R.string.audio_context_menu_cancel_download);
        } else if (!downloaded) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, ContextMenu.NONE,
                    R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, ContextMenu.NONE,
                    R.string.audio_context_menu_download);
        }

        // Paused resumes and Stopped starts anew, both under the same play label; Preparing gets
        // neither.
        if (state == AudioService.State.Paused) {
            menu.add(GROUP_RESUME, position, ContextMenu.NONE,
                    R.string.audio_context_menu_play);
        } else if (state == AudioService.State.Stopped) {
            menu.add(GROUP_PLAY, position, ContextMenu.NONE,
                    R.string.audio_context_menu_play);
        }
        if (state == AudioService.State.Playing) {
            menu.add(GROUP_PAUSE, position, ContextMenu.NONE,
                    R.string.audio_context_menu_pause);
        }
        // Stop is offered in every state but Stopped, Preparing included.
        if (state != AudioService.State.Stopped) {
            menu.add(GROUP_STOP, position, ContextMenu.NONE,
                    R.string.audio_context_menu_stop);
        }

        // The position to reset is the one the cache saved for the track, or the one being played.
        if ((cacheMap != null && cacheMap.getItem(item.uri).position > 0) ||
                state != AudioService.State.Stopped) {
            menu.add(GROUP_RESET_POSITION, position, ContextMenu.NONE,
                    R.string.audio_context_menu_reset_position);
        }

        if (downloaded) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, ContextMenu.NONE,
                    R.string.audio_context_menu_delete_download);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.row_title);
            descriptionView = (TextView)itemView.findViewById(R.id.row_description);
            statusView = (TextView)itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION while the row is removed or not yet laid out; no menu is built then.
            if (position == RecyclerView.NO_POSITION || playlist == null) {
                return;
            }
            // The screen's entries come first and the offline entries after them, which keeps
            // their menu order fixed.
            menuListener.onCreateTrackContextMenu(menu, position);
            addCacheMenuItems(menu, position);
        }
    }
}
