/*
 * Binds album items to grid cells, reusing each cell's views through a ViewHolder stored as its
 * tag. A cell shows a bundled drawable named after the album id when one exists, and otherwise
 * hands the cover image URL and the cell's spinner to an ImageCacheManager that lives as long as
 * the adapter.
 */
package com.galtatec.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class AlbumListGridAdapter extends ArrayAdapter<AlbumItem> {

	protected LayoutInflater inflater = null;
	protected Activity activity;
	protected ImageCacheManager imageManager;

	public AlbumListGridAdapter(Context context, int resource, List<AlbumItem> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an Activity, or this cast throws.
		activity = (Activity) context;
		imageManager = new ImageCacheManager(activity, 0L);
	}

	/**
	 * Called by AlbumListFragment whenever this adapter is dropped, so its image manager and
	 * activity are not held past the grid.
	 */
	public void releaseActivityReference() {
		imageManager.release();
		activity = null;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View rowView = v;
		ViewHolder holder;
		if (v == null) {
			rowView = inflater.inflate(R.layout.album_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) rowView.findViewById(R.id.ItemIcon);
			holder.title = (TextView) rowView.findViewById(R.id.ItemText);
			holder.spinner = (ProgressBar) rowView.findViewById(R.id.ItemSpinner);
			rowView.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		ImageView icon = holder.icon;
		TextView text = holder.title;
		AlbumItem album = getItem(position);
		
		try {
			text.setText(album.getGridViewTitle());
			// Negative ids are clamped to 0. For example, id 12 looks up galtatec_12 and id -3
			// looks up galtatec_0.
			int iconResId = getContext().getResources()
					.getIdentifier("galtatec_" + Math.max(0, album.getId()), "drawable",
									getContext().getPackageName());
			// getIdentifier returns 0 when no such drawable exists; only then is the cover loaded
			// from its URL, with the URL stored as the icon's tag first.
			if (iconResId == 0) {
				icon.setTag(album.getCoverImg());
				imageManager.displayImage(album.getCoverImg(), icon, holder.spinner);
			} else {
				BitmapDrawable d = (BitmapDrawable) getContext().getResources().getDrawable(iconResId);
				icon.setImageDrawable(d);
			}
		} catch (Exception e) {
		}
		return rowView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		ProgressBar spinner;
	}
}
