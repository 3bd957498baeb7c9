/*
 * A RecyclerView adapter over a Playlist that can be swapped out or be null, in which case it
 * shows no rows. Each bind reads the row's item and the playlist's playerState, sets the title and
 * badge, and sets new click and context-menu listeners. Those listeners look up the row's position
 * only when the event fires. The context menu adds its cache items under groups 11, 12 and 19,
 * with the item id set to the position.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title, and the current track a play or pause badge
 * while the player has it. A tap plays the row's track; a long press opens the row's context menu,
 * which the screen fills and to which remote files add their cache actions.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Gets the row's position when the tap happens, which is -1 (NO_POSITION) while the row is
     * being removed.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called before the adapter adds any cache items, so the screen's items come first in the
     * menu.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Inflated for every row; it must contain views with the ids title and play_state.
     */
    private final int rowLayout;
    /**
     * Null means zero rows; onBindViewHolder is never called then.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row, so titles and badge states both refresh.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies its layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        AudioService.PlayerState state = playlist.playerState;
        // Only the current index gets a badge, and only while it is Playing or Paused.
        if (playlist.isCurrentIndex(position) && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)) {
            holder.badge.setImageResource(state == AudioService.PlayerState.Playing ? R.drawable.ic_play : R.drawable.ic_pause);
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may still show an old badge, so it is hidden here; INVISIBLE keeps
            // the badge's space in the layout.
            holder.badge.setVisibility(View.INVISIBLE);
        }
        // Each bind replaces the listener from the view's earlier row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The item is the one captured at bind time, but the position is read now, since
                // rows can move without being rebound.
                int position = holder.getAdapterPosition();
                menuListener.onCreateTrackMenu(menu, position);
                // The cache service is reached by start intents, which download and delete.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    // The group id tells the screen which action was chosen, and the item id
                    // carries the row; for example, Download on row 3 is group 12, id 3.
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        });
    }

    /**
     * Holds the row's views so each bind can skip looking them up again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView badge;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            badge = (ImageView) itemView.findViewById(R.id.play_state);
        }
    }
}
