/*
 * Turns a Playlist into RecyclerView rows: the adapter reads the current playlist for the row
 * count and for each bound row, and every RowHolder inflated from rowLayoutRes routes taps and
 * context-menu requests back to the two listeners with the row's adapter position. setPlaylist
 * swaps the data source and rebinds all rows, and callers use getItem with a position from those
 * listeners to reach the AudioItem.
 */
package com.mivorio.dev546104.app987706;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the given layout: the title in text1 and, where the row
 * has a text2, the description. A tap reaches the ItemClickListener; a long-press opens the row's
 * context menu, which the ContextMenuListener fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItemCount then reports 0, so RecyclerView never asks to bind a row and
     * getItem is not reached through binding.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced at once, so every row is invalidated rather than diffed item
        // by item.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        // No null or range check here; positions come from getItemCount or a holder's adapter
        // position, both bounded by the current playlist.
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Layouts without a text2 view get a null description in RowHolder and show only the
        // title.
        if (holder.description != null)
            holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back when the row's place is not yet known, e.g. right after
            // setPlaylist before the next layout; the tap is dropped rather than sent with a stale
            // index.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
