/*
 * Binds the tracks of a Playlist to RecyclerView rows. Each row shows a title, an optional
 * description and, on the current track, a marker whose icon follows the playlist's player state.
 * The playlist may be null or swapped through setPlaylist, which rebinds every row; a null
 * playlist yields zero rows. Row clicks and context-menu requests are forwarded, with the row's
 * adapter position, to the two listeners given at construction.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter
{
    private Playlist playlist;
    private final int layoutRes;
    private LayoutInflater inflater;
    private String trackTitleFormat;
    // When set, descriptions are rendered from HTML.
    private boolean htmlDescription;
    private ItemClickListener itemClickListener;
    private ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutRes = R.layout.audio_list_row_audio149656;
        // Format used for untitled tracks when the list holds more than one; it receives the
        // 1-based position.
        this.trackTitleFormat = context.getResources().getString(R.string.track_n);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public final Object getItem(int position)
    {
        // Returns null while no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public final void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final long getItemId(int position)
    {
        // The position doubles as the id, so an id follows the slot and not the track.
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        TrackViewHolder trackHolder = (TrackViewHolder) vh;
        // The branches below rewrite the row's views because holders are recycled and would
        // otherwise keep a previous track's content.
        if (playlist != null && trackHolder != null)
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                if (trackHolder.titleView != null)
                {
                    String itemTitle = item.title == null ? "" : item.title;
                    // A non-empty title wins. Otherwise, with several tracks, position 2 is filled
                    // into the format as 3, so "Track %d" gives "Track 3"; a lone untitled track
                    // gets the single-track string.
                    if (itemTitle.length() > 0)
                    {
                        trackHolder.titleView.setText(itemTitle);
                    } else if (getItemCount() > 1)
                    {
                        trackHolder.titleView.setText(String.format(trackTitleFormat != null ? trackTitleFormat : "Track %d", position + 1));
                    } else
                    {
                        trackHolder.titleView.setText(R.string.single_track_default_title);
                    }
                }
                if (trackHolder.descriptionView != null)
                {
                    // The HTML branch keeps only the text, since Html.fromHtml(...).toString()
                    // drops styling. In both branches a null or empty description hides the view
                    // with GONE, so it takes no space.
                    if (htmlDescription)
                    {
                        String description = item.description != null ? item.description : "";
                        if (description.length() > 0)
                        {
                            trackHolder.descriptionView.setText(Html.fromHtml(description).toString());
                            trackHolder.descriptionView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            trackHolder.descriptionView.setText("");
                            trackHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        String description = item.description != null ? item.description : "";
                        if (description.length() > 0)
                        {
                            trackHolder.descriptionView.setText(description);
                            trackHolder.descriptionView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            trackHolder.descriptionView.setText("");
                            trackHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                if (trackHolder.markerView != null)
                {
                    // Only the current track shows the marker: a stop icon when stopped, a pause
                    // icon when paused, and the play icon for any other state.
                    if (playlist.isCurrentIndex(position))
                    {
                        int drawable;
                        if (playlist.playerState == AudioService.PlaybackState.Stopped)
                        {
                            drawable = R.drawable.ic_stop_black_24dp;
                        } else
                        if (playlist.playerState == AudioService.PlaybackState.Paused)
                        {
                            drawable = R.drawable.ic_pause_circle_outline_black_24dp;
                        } else
                        {
                            drawable = R.drawable.ic_play_circle_outline_black_24dp;
                        }
                        trackHolder.markerView.setImageResource(drawable);
                        trackHolder.markerView.setVisibility(View.VISIBLE);
                    } else
                    {
                        // INVISIBLE keeps the marker's space in the row layout, unlike GONE.
                        trackHolder.markerView.setVisibility(View.INVISIBLE);
                    }
                }
            } else
            {
                // A null item still fills the row: the marker is hidden, the title names the
                // position in an error text, and the description is emptied.
                if (trackHolder.markerView != null)
                {
                    trackHolder.markerView.setVisibility(View.INVISIBLE);
                }
                if (trackHolder.titleView != null)
                {
                    trackHolder.titleView.setText("Error: item " + position + " is null");
                }
                if (trackHolder.descriptionView != null)
                {
                    trackHolder.descriptionView.setText("");
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; inflating against the
        // parent still applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new TrackViewHolder(view);
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener
    {

        TextView titleView;
        TextView descriptionView;
        ImageView markerView;

        /**
         * The holder handles its own clicks and context-menu creation. Any of the three views is
         * null if the layout lacks that id, and binding checks for this.
         */
        public TrackViewHolder(View rowView)
        {
            super(rowView);
            rowView.setOnClickListener(this);
            rowView.setOnCreateContextMenuListener(this);
            titleView = rowView.findViewById(R.id.title);
            descriptionView = rowView.findViewById(R.id.description);
            markerView = rowView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // just after a data change, and that value is passed on as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }


    }


    public interface ItemClickListener
    {

        void onItemClick(int itemIndex);
    }


    public interface ContextMenuListener
    {

        void onItemContextMenu(ContextMenu menu, int itemIndex);
    }


}
