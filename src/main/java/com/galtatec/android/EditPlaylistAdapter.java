/*
 * Backs a RecyclerView that lists the activity's playlist as cards and lets the user select
 * several rows and remove them. Each row's id is the playlist item's unique id, and the selection
 * is kept as a list of those ids, so it is unaffected by row positions. A long press, or a plain
 * tap while multi-selection is off, starts a support action mode. The mode's callback switches
 * multi-selection on, clears it when the mode ends, and removes the selected items when its remove
 * action is chosen. Every selection change calls notifyDataSetChanged so that onBindViewHolder
 * repaints the highlighted cards.
 */
package com.galtatec.android;

import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.util.ArrayList;

public class EditPlaylistAdapter extends RecyclerView.Adapter<EditPlaylistAdapter.MyViewHolder> {

    protected class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title, subtitle, versionCode, songNumber;
        ImageView icon;
        CircularProgressButton progressView;
        ImageView overflowButton;

        public MyViewHolder(View v) {
            super(v);

            icon = (ImageView) v.findViewById(R.id.icon);
            songNumber = (TextView) v.findViewById(R.id.songNumber);
            title = (TextView) v.findViewById(R.id.Title);
            subtitle = (TextView) v.findViewById(R.id.SubTitle);
            versionCode = (TextView) v.findViewById(R.id.versionCode);
            progressView = (CircularProgressButton) v.findViewById(R.id.DownloadProgress);
            overflowButton = (ImageView) v.findViewById(R.id.OverflowButton);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // The title line below relies on activeActionMode having been set by the callback's
            // onCreateActionMode while the mode starts.
            activity.startSupportActionMode(mActionMode);
            activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "1"));
            setSelected(getItemId(), true);
            return true;
        }

        @Override
        public void onClick(View v) {
            // While multi-selection is on, a tap toggles this row's id in the selection and
            // updates the count in the title. For example, with 2 ids selected, tapping an
            // unselected row makes the title show 3.
            if (enableMultiSelection) {
                long id = getItemId();
                if (selectedId.contains(id)) {
                    // id is a primitive long, which cannot narrow to int, so this call boxes it
                    // and resolves to remove(Object), removing by value rather than by index.
                    selectedId.remove(id);
                } else {
                    selectedId.add(id);
                }
                activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", String.valueOf(selectedId.size())));
                notifyDataSetChanged();
            }
            else {
                // Outside multi-selection, a tap behaves like a long press and starts the mode
                // with this row selected.
                onLongClick(v);
            }
        }
    }

    private EditPlaylistActivity activity = null;
    protected String serverURL;
    private ImageCacheManager imageManager;
    private Typeface normalTypeface, narrowTypeface;
    /**
     * Holds the unique ids of the selected playlist items, not their positions. setSelected and
     * the tap toggle keep it free of duplicates.
     */
    private ArrayList<Long> selectedId = new ArrayList<Long>();

    public static interface ClickListener {
        void onClick(int index);
    }

    protected ClickListener clickListener = null;
    private boolean enableMultiSelection = false;
    protected ActionMode activeActionMode;
    /**
     * Owns the multi-selection lifecycle: prepare switches it on, destroy switches it off and
     * empties the selection.
     */
    protected ActionMode.Callback mActionMode = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            enableMultiSelection(true);
            return false;
        }
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            activeActionMode = mode;
            activity.getMenuInflater().inflate(R.menu.edit_playlist_selected_item, menu);
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            enableMultiSelection(false);
            clearSelections();
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode,MenuItem item) {
            if (item.getItemId() == R.id.action_remove) {
                // The loop walks from the last position to the first, so removing an item never
                // shifts the positions still to be visited. For example, with ids selected at
                // positions 1 and 3, removing 3 first leaves position 1 unchanged.
                for (int i=getItemCount()-1;i>=0;i--) {
                    if (selectedId.contains(getItemId(i))) {
                        activity.playlist.remove(i);
                    }
                }
                // Finishing the mode triggers onDestroyActionMode, which clears the selection and
                // refreshes the list.
                mode.finish();
                return true;
            }
            return false;
        }
    };

    public EditPlaylistAdapter(EditPlaylistActivity activity) {
        this.activity = activity;
        serverURL = activity.helper.getSession().getServerHost();
        imageManager = new ImageCacheManager(activity, 0);
        normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        // Stable ids depend on getItemId returning each playlist item's unique id.
        setHasStableIds(true);
    }

    /**
     * After this call activity is null, and most other methods dereference it, so it has to be the
     * last call made on the adapter.
     */
    public void releaseActivityReference() {
        imageManager.release();
        activity = null;
    }

    /**
     * Scans linearly and returns the first position whose unique id matches, or -1 when no item
     * has that id.
     */
    public int getPositionForId(long id) {
        int position = -1;
        for (int i=0;i<getItemCount();i++) {
            if (activity.playlist.get(i).getUniqueId() == id) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public long getItemId(int position) {
        return activity.playlist.get(position).getUniqueId();
    }

    @Override
    public int getItemCount() {
        return activity.playlist.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp3_card_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // When no item is returned for this position, the holder keeps whatever it showed from its
        // previous binding.
        final MP3ListItem mp3 = activity.playlist.getMP3ListItem(position);
        if (mp3 != null) {
            holder.progressView.setVisibility(View.GONE);
            holder.overflowButton.setVisibility(View.INVISIBLE);
            holder.title.setText(mp3.getTitle());
            holder.subtitle.setText(mp3.getAlbumTitle());
            // icon
            String iconURL = mp3.getBlurredAlbumIcon(serverURL);
            holder.icon.setTag(iconURL);
            imageManager.displayImage(iconURL, holder.icon, null);

            // number or order
            holder.songNumber.setVisibility(View.VISIBLE);
            holder.songNumber.setText(mp3.getIdStr());
            // An id string longer than 4 characters uses the condensed face. For example, "12345"
            // is shown narrow and "1234" is shown bold.
            holder.songNumber.setTypeface((mp3.getIdStr().length() > 4) ? narrowTypeface : normalTypeface);

            // mp3 version
            holder.versionCode.setText(mp3.getVersionCode());

            // multiview
            if (selectedId.contains(getItemId(position))) {
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
                ViewCompat.setElevation(holder.itemView, 10.0f);
            } else {
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_default_color));
                ViewCompat.setElevation(holder.itemView, 3.0f);
            }
        }
    }

    public void enableMultiSelection(boolean state) {
        enableMultiSelection = state;
    }

    public boolean isEnabledMultiSelection() {
        return true;
    }

    public void clearSelections() {
        selectedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds or removes the id only when that changes membership, then rebinds every row.
     */
    public void setSelected(long id, boolean selected) {
        if (selected) {
            if (!selectedId.contains(id)) {
                selectedId.add(id);
            }
        } else {
            if (selectedId.contains(id)) {
                selectedId.remove(id);
            }
        }
        notifyDataSetChanged();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
