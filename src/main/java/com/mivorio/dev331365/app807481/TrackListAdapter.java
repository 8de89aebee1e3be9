/*
 * Adapts a Playlist to a RecyclerView. Each row is inflated from the given layout, filled with an
 * item's title and description, and marked selected when its position is the playlist's current
 * index. The listeners are attached once per holder and read the holder's adapter position only
 * when they fire, so they report where the row is at that moment. setPlaylist swaps the data and
 * rebinds every row.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, in the row layout it is given, with the current track marked. A tap
 * goes to the click listener, a long press opens the context listener's menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            // The row layout must contain row_title and row_description TextViews; otherwise these
            // fields stay null and binding fails.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A null playlist gives a null item here and zero rows in getItemCount.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind time, so a row
                // that has moved reports its new place; while a change is pending it is
                // RecyclerView.NO_POSITION (-1).
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding assumes a playlist is set; RecyclerView binds only positions below getItemCount,
        // which is 0 without a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A change of the current index shows only when the row is bound again, for example after
        // setPlaylist.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }
}
