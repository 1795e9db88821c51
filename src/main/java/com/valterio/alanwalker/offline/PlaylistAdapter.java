/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist and treat a null
 * one as empty, and onBindViewHolder fills each row and marks the current track's row activated.
 * RowHolder passes clicks and context-menu creation to the two callbacks, using the row's adapter
 * position. Rows keep no copy of the data, so setPlaylist must trigger a full rebind to show a new
 * list.
 */
package com.valterio.alanwalker.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with title and description. The current track's row
 * is activated. A click plays a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of a clicked row, which is also the playlist index of its track.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Optional, like the click listener: a null creator leaves the long press without menu items.
     */
    public interface ContextMenuCreator {
        /** Fills the context menu of the row at index; the activity's onContextItemSelected gets the choice. */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Must contain views with ids row_title and row_description, which RowHolder looks up once per
     * inflated row.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Replaces the playlist and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so title, description and the activated mark are all refreshed
        // against the new list.
        notifyDataSetChanged();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's params apply, but not attached, because
        // RecyclerView adds the view itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        // A missing description hides the view, so the row shows only the title.
        if (description == null || description.length() == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(description);
            // VISIBLE is set explicitly because a recycled holder may come from a row where the
            // description was hidden.
            holder.description.setVisibility(View.VISIBLE);
        }
        // playlist is not null here: without one, getItemCount is 0 and no row is bound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setLongClickable(true);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // While the data is changing and the next layout hasn't run yet, the position can be
            // NO_POSITION, and the click is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built for the position at the moment of the long press, so the creator
            // gets the index the user actually pressed.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuCreator != null) {
                menuCreator.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
