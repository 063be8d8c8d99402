/*
 * Shows each playlist entry as a row with its title, and puts a play or pause icon on the row at
 * the playlist's current index, chosen from the playlist state. onCreateViewHolder inflates each
 * row once and attaches tap and long-press callbacks. Those callbacks read the Holder's position
 * field, which onBindViewHolder rewrites each time a row is reused, so they report the row's
 * latest position. setPlaylist swaps the data and redraws every row, and a null playlist counts as
 * empty.
 */
package com.sellemex.musik90;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and a play or pause mark on the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu for the row at the given position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * position is written on each bind, not at construction, and stays 0 until the first bind.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView mark;
        int position;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            mark = itemView.findViewById(R.id.row_mark);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null, which getItemCount treats as zero rows, so no row is ever bound against it.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the new playlist may differ in size, items and current index.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // holder.position is read at tap time, so a recycled row reports the position it
                // was last bound to.
                clickListener.onItemClick(holder.position);
            }
        });
        // A long press opens this menu; the activity's onContextItemSelected gets the choice.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Kept for the tap and menu callbacks that were made in onCreateViewHolder.
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        // A missing item gets an empty title, so a recycled row doesn't keep its old text.
        holder.title.setText(item == null ? "" : item.title);
        // 0 means no icon, because no valid resource id is 0.
        int mark = 0;
        if (position == playlist.getCurrentIndex() && playlist.state != null) {
            switch (playlist.state) {
                case Playing:
                // A track that is still preparing gets the same icon as one that is playing.
                case Preparing:
                    mark = R.drawable.ic_row_playing;
                    break;
                case Paused:
                    mark = R.drawable.ic_row_paused;
                    break;
                // Any other state leaves mark at 0, so the icon is hidden.
                default:
                    break;
            }
        }
        if (mark != 0) {
            holder.mark.setImageResource(mark);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // The icon must be reset because rows are reused, and INVISIBLE still keeps its space
            // in the layout.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}
