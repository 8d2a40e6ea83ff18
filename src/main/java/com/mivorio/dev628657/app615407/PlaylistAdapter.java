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

/**
 * Binds each AudioItem of a Playlist to a row; a null playlist is treated as an empty list.
 */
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
        // Used as a format string with one int argument, the track number counted from 1.
        this.trackTitleFormat = context.getResources().getString(R.string.track_n);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public final Object getItem(int position)
    {
        // Null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public final void setPlaylist(Playlist playlist)
    {
        // Null is accepted and shows an empty list; every row is rebound.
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
        // The id is the position, so it names a slot and changes when tracks are reordered.
        return (long) position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        // Rows are recycled, so each branch below sets both text and visibility; skipping one
        // would leave values from an earlier item.
        TrackViewHolder trackHolder = (TrackViewHolder) vh;
        if (playlist != null && trackHolder != null)
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                if (trackHolder.titleView != null)
                {
                    String itemtitle = item.title == null ? "" : item.title;
                    // Fallback titles: "Track n" numbered from 1 when there is more than one item,
                    // so position 2 gives "Track 3"; a lone untitled item gets the single-track
                    // title.
                    if (itemtitle.length() > 0)
                    {
                        trackHolder.titleView.setText(itemtitle);
                    } else if (getItemCount() > 1)
                    {
                        trackHolder.titleView.setText(String.format(trackTitleFormat != null ? trackTitleFormat : "Track %d", new Object[] {Integer.valueOf(position + 1)}));
                    } else
                    {
                        trackHolder.titleView.setText(R.string.single_track_default_title);
                    }
                }
                if (trackHolder.descriptionView != null)
                {
                    if (htmlDescription)
                    {
                        String s_5 = item.description != null ? item.description : "";
                        if (s_5.length() > 0)
                        {
                            // Markup is converted and then flattened to plain text, so styling is
                            // dropped.
                            trackHolder.descriptionView.setText(Html.fromHtml(s_5).toString());
                            trackHolder.descriptionView.setVisibility(0);
                        }
                        else
                        {
                            // An empty description is cleared and set to GONE so it takes no row
                            // space.
                            trackHolder.descriptionView.setText("");
                            trackHolder.descriptionView.setVisibility(8);
                        }
                    }
                    else
                    {
                        String s_6 = item.description != null ? item.description : "";
                        if (s_6.length() > 0)
                        {
                            trackHolder.descriptionView.setText(s_6);
                            trackHolder.descriptionView.setVisibility(0);
                        }
                        else
                        {
                            trackHolder.descriptionView.setText("");
                            trackHolder.descriptionView.setVisibility(8);
                        }
                    }
                }
                if (trackHolder.markerView != null)
                {
                    // Only the current item shows a marker. Its icon follows the playback state,
                    // and any state other than Stopped or Paused shows play.
                    if (playlist.isCurrentIndex(position))
                    {
                        ImageView imageview = trackHolder.markerView;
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
                        imageview.setImageResource(drawable);
                        trackHolder.markerView.setVisibility(0);
                        return;
                    } else
                    {
                        // INVISIBLE rather than GONE keeps the marker's space so titles stay
                        // aligned across rows.
                        trackHolder.markerView.setVisibility(4);
                        return;
                    }
                }
            } else
            {
                if (trackHolder.markerView != null)
                {
                    trackHolder.markerView.setVisibility(4);
                }
                if (trackHolder.titleView != null)
                {
                    trackHolder.titleView.setText((new StringBuilder("Error: item ")).append(position).append(" is null").toString());
                }
                if (trackHolder.descriptionView != null)
                {
                    trackHolder.descriptionView.setText("");
                    return;
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i)
    {
        // attachToRoot must be false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewgroup.getContext()).inflate(layoutRes, viewgroup, false);
        return new TrackViewHolder(view);
    }

    /**
     * Any of the three views is null when the row layout lacks that id; binding checks each one.
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder
    implements android.view.View.OnClickListener, android.view.View.OnCreateContextMenuListener
    {

        TextView titleView;
        TextView descriptionView;
        ImageView markerView;

        public TrackViewHolder(View rowView)
        {
            super(rowView);
            titleView = null;
            descriptionView = null;
            markerView = null;
            rowView.setOnClickListener(this);
            rowView.setOnCreateContextMenuListener(this);
            titleView = (TextView)rowView.findViewById(R.id.title);
            descriptionView = (TextView)rowView.findViewById(R.id.description);
            markerView = (ImageView)rowView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view)
        {
            // May be RecyclerView.NO_POSITION (-1) while an update is pending, and is passed on as
            // is. itemClickListener must be non-null.
            int i = getAdapterPosition();
            itemClickListener.onItemClick(i);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
        {
            // contextMenuListener must be non-null; the position may also be NO_POSITION here.
            int i = getAdapterPosition();
            contextMenuListener.onItemContextMenu(contextmenu, i);
        }


    }


    public static interface ItemClickListener
    {

        public abstract void onItemClick(int i);
    }


    public static interface ContextMenuListener
    {

        public abstract void onItemContextMenu(ContextMenu contextmenu, int i);
    }


}
