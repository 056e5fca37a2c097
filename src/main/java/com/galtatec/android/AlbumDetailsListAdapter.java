/*
 * Binds an album's playlist to checkable cards and tracks which songs are selected. Selection is
 * held as a list of unique ids. Stable ids make each view holder's getItemId equal that unique id,
 * so checkbox clicks toggle the right entry. Each selection method rebuilds the list and rebinds
 * every row. The activity reads the result through getSelectedUniqueIds.
 */
package com.galtatec.android;

import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AlbumDetailsListAdapter extends RecyclerView.Adapter<AlbumDetailsListAdapter.MyViewHolder> {

	private AlbumDetailsListActivity activity;
	protected Playlist playlist;
	private ImageCacheManager imageManager;
	private Typeface normalTypeface, narrowTypeface;
	private int versionCodeColorMusic, versionCodeColorSing;
	/**
	 * Unique ids are kept in the order they were selected, so the joined output follows click
	 * order rather than playlist order.
	 */
	private ArrayList<Long> selectedId = new ArrayList<Long>();
	
	public AlbumDetailsListAdapter(AlbumDetailsListActivity activity, Playlist playlist) {
		this.playlist = playlist;
		this.activity = activity;
		this.imageManager = new ImageCacheManager(activity, 0L);
        this.normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        this.narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        this.versionCodeColorMusic = activity.getResources().getColor(R.color.version_code_square_music);
        this.versionCodeColorSing = activity.getResources().getColor(R.color.version_code_square_sing);
		// Stable ids make RecyclerView report each item's unique id through getItemId, which the
		// checkbox handler relies on.
		setHasStableIds(true);
		// Every song starts selected when the list first appears.
		selectAll();
	}
	
	/**
	 * Releases the image cache and drops the activity. Binding reads the activity for colours and
	 * the server host.
	 */
	public void releaseActivityReference() {
		this.imageManager.release();
		this.activity = null;
	}
	
	@Override
	public long getItemId(int position) {
		return this.playlist.get(position).getUniqueId();
	}
	
    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
    	return this.playlist.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    protected class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView songNumber;
        TextView title;
        TextView subtitle;
        TextView versionCode;
        RelativeLayout versionCodeSquareBox;
        CheckBox checkbox;
        public MyViewHolder(View v) {
            super(v);
            this.icon = (ImageView) v.findViewById(R.id.icon);
            this.songNumber = (TextView) v.findViewById(R.id.songNumber);
            this.title = (TextView) v.findViewById(R.id.Title);
            this.subtitle = (TextView) v.findViewById(R.id.SubTitle);
            this.versionCode = (TextView) v.findViewById(R.id.versionCode);
            this.versionCodeSquareBox = (RelativeLayout) v.findViewById(R.id.versionCodeSquareBox);
            this.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            this.checkbox.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // checkbox
            long id = getItemId();
            if (selectedId.contains(id)) {
                    // The id is boxed explicitly, so the Object overload removes that value rather
                    // than treating the long as a list index.
                    selectedId.remove(Long.valueOf(id));
            } else {
                    selectedId.add(id);
            }
            // Rebinding every row updates the background, elevation and check state to match the
            // new selection.
            notifyDataSetChanged();
		}
	}
	
	@Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
			.inflate(R.layout.album_details_item, viewGroup, false);
        return new MyViewHolder(v);
	}

	public void selectAll() {
		this.selectedId.clear();
		for (PlaylistItem item : this.playlist) {
			this.selectedId.add(item.getUniqueId());
		}
		notifyDataSetChanged();
	}

	public void selectMusic() {
		this.selectedId.clear();
		for (PlaylistItem item : this.playlist) {
			// The version id indexes the shared version code table. Code "M" marks music versions,
			// and selectSing picks every other code.
			if (MP3ListItem.versionCode[item.versionId].equals("M")) {
				this.selectedId.add(item.getUniqueId());
			}
		}
		notifyDataSetChanged();
	}

	public void selectSing() {
		this.selectedId.clear();
		for (PlaylistItem item : this.playlist) {
			if (!MP3ListItem.versionCode[item.versionId].equals("M")) {
				this.selectedId.add(item.getUniqueId());
			}
		}
		notifyDataSetChanged();
	}
	
	public String getSelectedUniqueIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Long uniqueId : this.selectedId) {
			ids.add("" + uniqueId);
		}
		// For example, ids 101 and 205 give "101,205". An empty selection gives an empty string.
		return TextUtils.join(",", ids);
	}
	
	// Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
    	MP3ListItem item = this.playlist.getMP3ListItem(position);
    	// Rows whose playlist entry has no MP3ListItem are left as they were last bound.
    	if (item == null) return;
    	viewHolder.checkbox.setTag(item.getUniqueId());
    	viewHolder.title.setText(item.getTitle());
    	viewHolder.subtitle.setText(item.getAlbumTitle());
    	// The blurred album icon URL is built from the current session's server host. It is stored
    	// as the view tag before loading starts.
    	String url = item.getBlurredAlbumIcon(this.activity.helper.getSession().getServerHost());
    	viewHolder.icon.setTag(url);
    	this.imageManager.displayImage(url, viewHolder.icon, null);
    	viewHolder.songNumber.setVisibility(View.VISIBLE);
    	viewHolder.songNumber.setText(item.getIdStr());
        // Ids longer than four characters, such as "12345", switch to the condensed face so they
        // fit the number box.
        viewHolder.songNumber.setTypeface(item.getIdStr().length() > 4 ? this.narrowTypeface : this.normalTypeface);
    	viewHolder.versionCode.setText(item.getVersionCode());
    	// Version code "M" gets the music colour, and any other code gets the sing colour.
    	viewHolder.versionCodeSquareBox.setBackgroundColor(item.getVersionCode().equals("M") ? this.versionCodeColorMusic : this.versionCodeColorSing);
    	// Selected rows get the pressed colour, elevation 10 and a checked box. Unselected rows
    	// get the default colour, elevation 3 and an unchecked box.
    	if (this.selectedId.contains(getItemId(position))) {
	    	viewHolder.itemView.findViewById(R.id.content).setBackgroundColor(this.activity.getResources().getColor(R.color.cardview_pressed_color));
	    	ViewCompat.setElevation(viewHolder.itemView, 10);
			viewHolder.checkbox.setChecked(true);
    	} else {
	    	viewHolder.itemView.findViewById(R.id.content).setBackgroundColor(this.activity.getResources().getColor(R.color.cardview_default_color));
	    	ViewCompat.setElevation(viewHolder.itemView, 3);
	    	viewHolder.checkbox.setChecked(false);
    	}
    }
	
}
