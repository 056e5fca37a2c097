/*
 * Supplies rows for the playlist list straight from the activity's playlists list rather than from
 * ArrayAdapter's own storage, so calling notifyDataSetChanged is enough to show changes to that
 * list. Each row shows an icon, the title, an item count and, for custom playlists, an overflow
 * button whose clicks go to the activity. After releaseActivityReference the adapter reports no
 * rows.
 */
package com.galtatec.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PlaylistListAdapter extends ArrayAdapter<Playlist> {

    protected MainActivity activity = null;

    public PlaylistListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        // The context must be the MainActivity, since getCount, getItem and getView read its
        // playlists and resources.
        this.activity = (MainActivity) context;
    }

    public void releaseActivityReference() {
        this.activity = null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Zero once the reference is released, so the list asks for no rows and getView is not
        // reached with a null activity.
        return activity==null ? 0  : activity.playlists.size();
    }

    @Override
    public Playlist getItem(int index) {
        return activity==null ? null : activity.playlists.get(index);
    }

    @Override
    public View getView(int index, View row, ViewGroup parentList) {
        ViewHolder holder;

        // check for listview recycling
        if(row == null)
        {
            // create the view from scratch ONLY when there isn't anything to recycle
            LayoutInflater inflater=(LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.playlist_list_item,parentList,false);
            holder = new ViewHolder();

            holder.icon           = (ImageView)row.findViewById(R.id.ItemIcon);
            holder.title          =  (TextView)row.findViewById(R.id.Title);
            holder.subtitle       =  (TextView)row.findViewById(R.id.SubTitle);
            holder.overflowButton = (ImageView)row.findViewById(R.id.OverflowButton);

            // Wired once per inflated row; the activity learns which row was meant from the
            // button's tag, which is set again on every bind below.
            holder.overflowButton.setOnClickListener( this.activity );

            row.setTag(holder);
        }
        else
        {
            // retrieve row view references
            holder = (ViewHolder)row.getTag();
        }

        Playlist playlist = this.getItem(index);

        holder.icon.setImageDrawable(activity.getResources().getDrawable(
                playlist.isCustom() ? R.drawable.playlist_white : R.drawable.playlist_white));
        holder.title.setText(playlist.getTitle());
        // The %d marker in the string is replaced with the item count, so a playlist of 5 items
        // puts 5 where %d stood.
        holder.subtitle.setText(activity.getResources().getString(R.string.playlist_subtitle).replace("%d", playlist.size()+""));
        holder.overflowButton.setVisibility(playlist.isCustom() ? View.VISIBLE : View.GONE);
        holder.overflowButton.setTag(index); // when overflow button is clicked, we need to know which item user wants to manage
        return row;
    }

    static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public ImageView overflowButton;
    }
}
