/*
 * Binds a Playlist to RecyclerView rows inflated from audio_track_row and forwards taps and
 * context-menu requests, by adapter position, to the two listeners. It reads the playlist directly
 * and doesn't observe it, so after changing the playlist in place the caller must notify the
 * adapter for rows to redraw; setPlaylist does this for a new playlist.
 */
package com.teldarel.anashed_mshary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track with its title; the current track's row also shows the
 * player's state. A tap selects a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so playlist is non-null here; a
        // missing item shows an empty title.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Rows are recycled, so the state view is hidden on every other row; otherwise a reused
        // row would keep showing an earlier current track's state.
        if (playlist.isCurrent(position)) {
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else
            holder.state.setVisibility(View.GONE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            state = row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row isn't bound to an
            // item, and that value reaches the listener unchanged; the context-menu handler below
            // passes it on the same way.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
