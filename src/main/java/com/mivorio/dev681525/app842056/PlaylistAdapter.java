/*
 * Every count, row and menu entry reads the held playlist through getItem, so the adapter keeps no
 * copy of the tracks. setPlaylist swaps that source and redraws every row, and it is the only
 * place the adapter itself calls a notify method. A move of the same playlist's cursor or a change
 * to its playbackState therefore shows only once a caller asks for the rows to be redrawn. The
 * playback marker and the playback menu entries both come from isNowPlaying, so they always agree.
 */
package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track (position = playlist index), with the current track's mark.
 * A tap goes to the ItemClickListener; a long press opens the row's context menu, filled by the
 * ContextMenuListener and then with the adapter's own entries: groups 11-13 and 19 for remote
 * tracks that are not live, 16-18 for the track now playing.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then act as an empty list, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Positions from the old list mean nothing in the new one, so every row is rebound rather
        // than a range.
        notifyDataSetChanged();
    }

    /** The track at a position, or null without a list or out of range. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position past the end, for example a late bind after the list shrank, leaves the row
        // as it was.
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // When the title is null or empty, the row shows the uri, so no row is blank.
        holder.title.setText(((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = (item.description != null) && !item.description.isEmpty();
        holder.description.setText(hasDescription ? item.description : "");
        // GONE lets a row without text collapse, while the marker below uses INVISIBLE so it keeps
        // its space and titles stay aligned.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        if (isNowPlaying(position)) {
            // Only Paused shows the pause icon; any other state that is not Stopped shows play.
            boolean paused = playlist.playbackState == AudioService.PlaybackState.Paused;
            holder.marker.setImageResource(paused ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.marker.setContentDescription(context.getString(paused ? R.string.control_pause : R.string.control_play));
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    /** The row of the current track while the service plays or pauses it. */
    private boolean isNowPlaying(int position) {
        // The current track of a stopped service gets no marker and no Pause/Stop/Restart entries,
        // even though it is still drawn bold.
        return (playlist != null) && playlist.isCurrentIndex(position)
                && (playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    /** The entries the adapter adds to a row's context menu after the screen's own. */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The group id picks the action and the item id carries the row's playlist index, so one
        // handler can serve every row.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, "Download and play");
            menu.add(12, position, 0, "Download");
            menu.add(13, position, 0, "Cancel download");
            menu.add(19, position, 0, "Delete download");
        }
        if (isNowPlaying(position)) {
            menu.add(16, position, 0, "Pause");
            menu.add(17, position, 0, "Stop");
            menu.add(18, position, 0, "Restart");
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and that value is passed on as it is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // With -1, getItem returns null and addRowEntries adds nothing, but the screen's
            // listener still receives -1.
            int position = getAdapterPosition();
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, position);
            }
            // Runs after the listener, so the adapter's entries follow the screen's own.
            addRowEntries(menu, position);
        }
    }
}
