/*
 * RecyclerView adapter over a Playlist that can be swapped or be null; a null list shows no rows.
 * Each holder looks up its views once. It forwards taps and context-menu creation to the two
 * callbacks with its adapter position, so the index handed out is the row's current place in the
 * playlist.
 */
package uk.dralarix.davidoyedepo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a Playlist as rows of the given layout (a title and a description; the
 * current track's row is activated). A tap selects the row's track, a long press opens its context
 * menu, whose items the populator adds.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuPopulator contextMenuPopulator;
    private final int layoutRes;
    /**
     * Replaced through setPlaylist, which redraws every row because no finer change is known.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
            ContextMenuPopulator contextMenuPopulator, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuPopulator = contextMenuPopulator;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        // Returns null when there is no playlist. onBindViewHolder does not check for this and
        // relies on getItemCount being 0 in that case.
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // The activated state marks the current track; a change of current index shows only once
        // the rows are rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.title);
            descriptionView = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row's data is changing,
            // and that value is passed on unchanged.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuPopulator.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
