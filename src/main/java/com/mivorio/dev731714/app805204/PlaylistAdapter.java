/*
 * Shows a Playlist in a RecyclerView, one row per track, each inflated from the given layout. Each
 * holder is built once and keeps its title, description and marker views. Clicks and context-menu
 * requests go to the two listeners with the row's position at that moment. Binding reads the item
 * for the position and, for the playlist's current index only, its player state. setPlaylist
 * replaces the data and redraws every row.
 */
package com.mivorio.dev731714.app805204;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** A screen's playlist, one row per track, with a playing/paused marker on the current one. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain the row_title, row_description and
     * row_state views that RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size and items.
        notifyDataSetChanged();
    }

    /** The item at position, or null without a playlist or out of range. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows when no playlist is set, so the list shows empty.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false takes layout params from the parent but leaves adding
        // the view to RecyclerView.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured here, because
                // the holder is reused for other rows as the list scrolls.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same as the click: the position is taken when the menu is built.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A missing item leaves the views as they were last bound.
        if (item == null) {
            return;
        }
        // Falls back to the URL when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE removes the empty description's space, so the title alone fills the row.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // Only the playlist's current row gets a state; every other row gets null and so a hidden
        // marker.
        AudioService.PlayerState state = playlist.getCurrentIndex() == position ? playlist.playerState : null;
        // Preparing shows the same play icon as Playing.
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.marker.setImageResource(android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlayerState.Paused) {
            holder.marker.setImageResource(android.R.drawable.ic_media_pause);
            holder.marker.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE, unlike GONE, keeps the marker's space, so rows keep the same layout
            // whether or not they are current.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks each row's views up once at creation, so binding doesn't search the view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
