/*
 * Binds each track of a Playlist to a row view and hands row taps and long presses back to the
 * screen as adapter positions. A row's text comes from the track. Its status line joins the
 * playlist's playerState for the current track with the download status from the audio cache map.
 * The current row is marked activated. A null playlist shows an empty list, and setPlaylist swaps
 * the list and rebinds every row.
 */
package com.normerio.camilacabellobestsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the screen's row layout. A tap plays the row's track, a
 * long press opens the context menu that the screen fills. The current track shows its playback
 * state and every track its download state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null means the list has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        // The new list may differ everywhere, so every row is rebound rather than a range.
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        // Returns whatever Playlist.getItem gives for the position, or null while there is no
        // playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only positions below getItemCount are bound, and that count is 0 without a playlist, so
        // playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);

        String status = "";
        // Either part may be missing. The current track while playing and downloaded shows
        // "Playing · DOWNLOADED". A downloaded track that is not current shows only "DOWNLOADED".
        // A stopped track that is not downloaded hides the line.
        boolean current = position == playlist.currentIndex();
        if(current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            status = playlist.playerState.name();
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        if(cache != null && item.hasUri() && cache.hasItem(item.uri)) {
            CacheItem.Status cacheStatus = cache.getStatus(item.uri);
            if(cacheStatus != null && cacheStatus != CacheItem.Status.NONE) {
                status = status.length() > 0 ? status + " · " + cacheStatus.name() : cacheStatus.name();
            }
        }
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        // Activation marks the current track's row; rebinding clears it from rows that are no
        // longer current.
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View view)
        {
            super(view);
            title = (TextView)view.findViewById(R.id.row_title);
            description = (TextView)view.findViewById(R.id.row_description);
            status = (TextView)view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if(clickListener != null) {
                // getAdapterPosition gives the row's current adapter position, which is
                // NO_POSITION (-1) while a data change has not been laid out yet; it is passed on
                // as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            if(menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
