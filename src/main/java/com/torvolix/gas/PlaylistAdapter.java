/*
 * Adapts a Playlist to RecyclerView rows. getItemCount and getItem read the playlist, and
 * onCreateViewHolder inflates a row and wires its tap and context-menu listeners once per holder.
 * onBindViewHolder then fills the title, description and highlight for each position. The
 * listeners read the holder's adapter position when the event happens, not the bound position, so
 * a recycled or moved row reports its current index. A null playlist is allowed throughout and
 * shows as zero rows, and setPlaylist replaces it with a full redraw.
 */
package com.torvolix.gas;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: its title and description, with the current track
 * highlighted. A tap goes to the screen's ItemClickListener. A long press opens the row's context
 * menu: the screen's ItemLongClickListener fills it, and a downloadable track that is not live also
 * gets the cache actions the screens handle in onContextItemSelected (groups 11 to 19, item id =
 * row index).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called first when a row's context menu is built; the adapter's cache items are added after
     * whatever this puts in the menu.
     */
    public interface ItemLongClickListener {
        void addTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Translucent highlight for the current track's row; every other row is set to
     * Color.TRANSPARENT.
     */
    private static final int CURRENT_ROW_COLOR = 0x3380A0C0;

    private final Context context;
    private final ItemClickListener click;
    private final ItemLongClickListener longClick;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; may be null, and every reader checks for that.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener click, ItemLongClickListener longClick,
            Playlist playlist, int rowLayoutRes) {
        this.context = ctx;
        this.click = click;
        this.longClick = longClick;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    // Swaps the data and redraws the rows
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set, so callers such as onBindViewHolder and addCacheItems must
        // handle a null item.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row that is being removed has no position and gives -1, which the screens
                // ignore.
                click.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The same position goes to the screen's listener and becomes the id of every
                // cache item, so onContextItemSelected can map the choice back to the row.
                int position = holder.getAdapterPosition();
                longClick.addTrackContextMenu(menu, position);
                addCacheItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        holder.titleView.setText((item != null) ? item.title : null);
        holder.descriptionView.setText((item != null) ? item.description : null);
        // Both colours are set on every bind because holders are reused: a row that once showed
        // the current track would otherwise keep the highlight.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    /**
     * Download and play (11), download (12), cancel download (13), play (14), pause (16), stop
     * (17), rewind (18) and delete download (19). Group 15 plays as 14 does, so it is not offered a
     * second time. Pause and stop act only on the current track, so only its row offers them.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // The null check comes first so isDownloadable and source are never read on a missing
        // item; live sources get no cache actions.
        if ((item == null) || !item.isDownloadable() || item.source.isLive()) {
            return;
        }
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // playlist is not null here, since getItem returned an item.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View row) {
            super(row);
            // The row layout given to the constructor must contain both ids, or these fields stay
            // null and binding fails.
            titleView = (TextView) row.findViewById(R.id.audio_row_title);
            descriptionView = (TextView) row.findViewById(R.id.audio_row_description);
        }
    }
}
