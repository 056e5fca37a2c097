/*
 * Shows the user's playback history as cards in a RecyclerView, listing either recently played or
 * most played tracks depending on the activity's selected navigation index. buildDataSource turns
 * the history ids into two item lists by matching them against the activity's mp3List, and every
 * count, id and bind call reads whichever list the current mode selects. A long press, or a tap
 * while no selection is active, starts a contextual action mode in which taps toggle card
 * selection. The action mode then plays, queues, adds to a playlist or deletes the selected
 * tracks. The adapter holds its MainActivity until releaseActivityReference clears it.
 */
package com.galtatec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.MyViewHolder> {

    /**
     * Set by onCreateActionMode; the view holder retitles it with the selection count, so it must
     * exist before any selection click is handled.
     */
    protected ActionMode activeActionMode;
    private MainActivity activity;
    protected PlaybackHistory playbackHistory = null;
    protected String serverURL;
    private ImageCacheManager imageManager;
    private Typeface normalTypeface, narrowTypeface;
    private int versionCodeColorMusic, versionCodeColorSing;
    private boolean enableMultiSelection = false;
    /**
     * Holds stable unique ids rather than adapter positions, so a selection still points at the
     * same tracks after the list is rebuilt or rebound.
     */
    private ArrayList<Long> selectedId = new ArrayList<Long>();
    protected ClickListener clickListener = null;
    protected ArrayList<MP3ListItem> mp3ListPlayLast = new ArrayList<MP3ListItem>();
    protected ArrayList<MP3ListItem> mp3ListPlayMost = new ArrayList<MP3ListItem>();
    /**
     * Callback for the multi-select action mode: creation disables swiping, preparation turns on
     * multi-selection, and destruction reverses both and clears the selection.
     */
    protected ActionMode.Callback mMultiSelectMode = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            activeActionMode = mode;
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.search_result_mode_multi, menu);
            // Swiping stays disabled while the action mode is open and is re-enabled only in
            // onDestroyActionMode.
            activity.setSwipeDisabled(true);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            enableMultiSelection(true);
            // Returning false tells the action mode the menu was not changed; the only effect here
            // is turning on selection toggling.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_play || item.getItemId() == R.id.action_add_to_playing) {
                // With nothing selected the item counts as handled but nothing is queued or
                // played.
                if (selectedId.size() <= 0) {
                    return true;
                }
                // Sorting and then reversing orders the ids from largest to smallest, so for ids
                // 4, 9, 2 they are appended as 9, 4, 2 and 9 becomes the track to play.
                Collections.sort(selectedId);
                Collections.reverse(selectedId);
                for (Long uniqueId : selectedId) {
                    activity.currentPlaylist.add(uniqueId);
                }
                // Stays -1 for "add to playing", so saveCaches gets no track to start; for "play"
                // it becomes the first position in the current playlist whose id matches playId.
                int playIndex = -1;
                long playId = selectedId.get(0);
                if (item.getItemId() == R.id.action_play) {
                    for (int i = 0; i < activity.currentPlaylist.size(); i++) {
                        if (activity.currentPlaylist.get(i).getUniqueId() == playId) {
                            playIndex = i;
                            break;
                        }
                    }
                }

                // Finishing the mode runs onDestroyActionMode, which clears selectedId, so every
                // read of the selection has to happen before this line.
                mode.finish(); // Action picked, so close the CAB
                if (item.getItemId() == R.id.action_add_to_playing) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.mp3_added_to_current_playing_list), Toast.LENGTH_SHORT).show();
                }
                activity.setCurrentFragment(MainActivity.TAB_PLAYER);
                activity.markCurrentPlaylistEditedInTitle();
                activity.saveCaches(playIndex);
                return true;

            } else if (item.getItemId() == R.id.action_add_to_playlist) {
                // The dialog receives the same selectedId list, and the mode is finished only when
                // its done button is pressed, so the selection stays intact while the dialog is
                // open.
                PlaylistSelectionDialog playlistSelectionDialog = new PlaylistSelectionDialog(activity, selectedId);
                playlistSelectionDialog.setOnDoneButtonListener(new PlaylistSelectionDialog.OnDoneButtonListener() {
                    @Override
                    public void OnDoneButton() {
                        mode.finish();
                    }
                });
                playlistSelectionDialog.show();
                return true;

            } else if (item.getItemId() == R.id.action_delete_mp3) {

                // Adds up file sizes only for selected tracks whose download is complete, for
                // example 3 MB + 5 MB for two downloaded files. The total replaces the "size"
                // placeholder in the confirmation title.
                long totol_size = 0;
                for (MP3ListItem mp3 : activity.mp3List) {
                    if (activity.getDownloadProgress(mp3) == MainActivity.DOWNLOAD_PROGRESS_COMPLETE && selectedId.contains(mp3.getUniqueId())) {
                        totol_size += mp3.filesize;
                    }
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(activity.getString(R.string.multi_delete_mp3_confirm).replace("size", Helper.spaceHumanReadable(totol_size)));
                alertDialog.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { // OK
                        // Deletion visits every selected track, whatever its download state, even
                        // though the size shown counts only completed downloads.
                        for (MP3ListItem mp3 : activity.mp3List) {
                            if (selectedId.contains(mp3.getUniqueId())) {
                                activity.deleteMp3File(mp3);
                            }
                        }
                        activity.saveCaches();
                        notifyDataSetChanged();
                        // Finishing after the delete loop keeps the selection intact until all
                        // selected files have been handled.
                        mode.finish();
                    }
                });

                alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { // Cancel
                        mode.finish();
                    }
                });
                alertDialog.create().show();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes onCreateActionMode and onPrepareActionMode, then clears the selection, which
            // also refreshes the cards back to their unselected look.
            enableMultiSelection(false);
            activity.setSwipeDisabled(false);
            clearSelections();
        }
    };
    /**
     * One shared Calendar, built in the device locale, that onBindViewHolder reuses to format each
     * last-play time.
     */
    protected Calendar cal;

    // Provide a reference to the type of views you're using
    protected class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView icon;
        TextView versionCode;
        TextView songNumber;
        RelativeLayout versionCodeSquareBox;
        TextView title;
        TextView subtitle;
        ImageView overflowButton;

        public MyViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            songNumber = (TextView) v.findViewById(R.id.songNumber);
            title = (TextView) v.findViewById(R.id.Title);
            subtitle = (TextView) v.findViewById(R.id.SubTitle);
            versionCode = (TextView) v.findViewById(R.id.versionCode);
            versionCodeSquareBox = (RelativeLayout) v.findViewById(R.id.versionCodeSquareBox);
            overflowButton = (ImageView) v.findViewById(R.id.OverflowButton);
            // The activity gets the overflow click and identifies the track from the button's tag,
            // which onBindViewHolder sets to the bound MP3ListItem.
            overflowButton.setOnClickListener(activity);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Starting the action mode calls onCreateActionMode, which assigns activeActionMode
            // before the next line retitles it for a single selected item.
            activity.startSupportActionMode(mMultiSelectMode);
            activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "1"));
            // getItemId here is the holder's stable id, which works because the constructor
            // enables stable ids.
            setSelected(getItemId(), true);
            return true;
        }

        @Override
        public void onClick(View v) {
            if (enableMultiSelection) {
                // While multi-selection is on, a tap toggles this card's id in and out of the
                // selection and updates the title count. For example, selecting a third card
                // changes the title to use 3.
                long id = getItemId();
                if (selectedId.contains(id)) {
                    selectedId.remove(id);
                } else {
                    selectedId.add(id);
                }
                activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "" + selectedId.size()));
                notifyDataSetChanged();
            } else {
                // Outside multi-selection a plain tap starts the mode just as a long press does.
                onLongClick(v);
            }
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public HistoryListAdapter(MainActivity parentActivity) {
        activity = parentActivity;
        // The server host is read once here and used to build every cover image URL during
        // binding.
        serverURL = activity.helper.getSession().getServerHost();
        imageManager = new ImageCacheManager(activity, 0L);
        normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        versionCodeColorMusic = parentActivity.getResources().getColor(R.color.version_code_square_music);
        versionCodeColorSing = parentActivity.getResources().getColor(R.color.version_code_square_sing);
        // Stable ids let the holders report unique track ids, which the selection logic depends
        // on.
        setHasStableIds(true);
        cal = Calendar.getInstance(activity.getResources().getConfiguration().locale);
        playbackHistory = new PlaybackHistory(activity);
        buildDataSource();
    }

    /**
     * Reloads the history from the activity's storage, rebuilds both lists and redraws every card.
     */
    public void reloadHistoryDataFromCache() {
        // restore playback history
        playbackHistory.reload(activity);
        buildDataSource();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds both lists in history order, linearly searching mp3List for each id. A history id
     * with no matching track is skipped, so a list can be shorter than its history.
     */
    public void buildDataSource() {
        mp3ListPlayLast.clear();
        mp3ListPlayMost.clear();
        for (long id : playbackHistory.getPlayLast()) {
            Log.d("debug", "play last history " + id);
            for (MP3ListItem mp3 : activity.mp3List) {
                if (mp3.getUniqueId() == id) {
                    Log.d("debug", "play last history mp3 item find");
                    mp3ListPlayLast.add(mp3);
                    break;
                }
            }
        }
        for (long id : playbackHistory.getPlayMost()) {
            Log.d("debug", "play most history " + id);
            for (MP3ListItem mp3 : activity.mp3List) {
                if (mp3.getUniqueId() == id) {
                    Log.d("debug", "play last history mp3 item find");
                    mp3ListPlayMost.add(mp3);
                    break;
                }
            }
        }
    }

    // Avoid memory leak
    public void releaseActivityReference() {
        imageManager.release();
        activity = null;
    }

    /**
     * Returns the position of a track id in the list for the current mode, or -1 if that list does
     * not contain it.
     */
    public int getPositionForId(long id) {
        for (int i = 0; i < getItemCount(); i++) {
            if (activity.getSelectedNavigationIndex() == HistoryListFragment.HISTORY_MODE_LAST) {
                if (mp3ListPlayLast.get(i).getUniqueId() == id) {
                    return i;
                }
            } else {
                if (mp3ListPlayMost.get(i).getUniqueId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The activity's navigation index picks the list, so this method, getItemCount and
        // onBindViewHolder always read the same list for a given mode.
        if (activity.getSelectedNavigationIndex() == HistoryListFragment.HISTORY_MODE_LAST) {
            return mp3ListPlayLast.get(position).getUniqueId();
        } else {
            return mp3ListPlayMost.get(position).getUniqueId();
        }
    }

    @Override
    public int getItemCount() {
        if (activity.getSelectedNavigationIndex() == HistoryListFragment.HISTORY_MODE_LAST) {
            return mp3ListPlayLast.size();
        } else {
            return mp3ListPlayMost.size();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_card_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        long playTime = 0;
        MP3ListItem mp3 = null;
        String subTitle = null;
        if (activity.getSelectedNavigationIndex() == HistoryListFragment.HISTORY_MODE_LAST) {
            mp3 = mp3ListPlayLast.get(position);
            playTime = playbackHistory.getLastPlayDate(mp3.getUniqueId());
            cal.setTimeInMillis(playTime);
            // In last-played mode the subtitle replaces the "date" placeholder with the last play
            // time, formatted as day/month, short weekday and 24-hour time.
            subTitle = activity.getString(R.string.history_item_last_play).replace("date", DateFormat.format("dd/MM (E) HH:mm", cal).toString());
        } else {
            mp3 = mp3ListPlayMost.get(position);
            int count = playbackHistory.getPlayCount(mp3.getUniqueId());
            // In most-played mode the subtitle replaces the "num" placeholder with the track's
            // play count.
            subTitle = activity.getString(R.string.history_item_play_count).replace("num", "" + count);
        }

        // - replace the contents of the view with that element
        holder.title.setText(mp3.getTitle());
        holder.subtitle.setText(subTitle);

        if (mp3.getVersionId() > 0) {
            // Looks up a drawable by name from the version id, so version 3 resolves to
            // icon_version_3. The cover image request below may later replace it in the same view.
            int iconId = activity.getResources().getIdentifier("icon_version_" + mp3.getVersionId(),
                    "drawable", activity.getPackageName());
            holder.icon.setImageDrawable(activity.getResources().getDrawable(iconId));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // put mp3 in overflow button's tag for context menu to use
        holder.overflowButton.setTag(mp3);
        String coverImageUrl = mp3.getBlurredAlbumIcon(serverURL);
        // The tag records which URL this recycled view last requested, so the image manager can
        // tell whether the view has been rebound.
        holder.icon.setTag(coverImageUrl); // for image manager check if imageview has changed
        imageManager.displayImage(coverImageUrl, holder.icon, null);
        // show index number
        holder.songNumber.setVisibility(View.VISIBLE);
        holder.songNumber.setText(mp3.getIdStr());
        // use condensed font for codes longer than 4 characters
        holder.songNumber.setTypeface(mp3.getIdStr().length() > 4 ? narrowTypeface : normalTypeface);
        holder.versionCode.setText(mp3.getVersionCode());
        // A version code of exactly "M" gets the music color; any other code gets the sing color.
        holder.versionCodeSquareBox.setBackgroundColor(mp3.getVersionCode().equals("M") ? versionCodeColorMusic : versionCodeColorSing);

        // set selected or un-selected background of card item
        if (selectedId.contains(getItemId(position))) {
            holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
            ViewCompat.setElevation(holder.itemView, 10.0f);
        } else {
            holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_default_color));
            ViewCompat.setElevation(holder.itemView, 3.0f);
        }
    }

    public void enableMultiSelection(boolean enable) {
        enableMultiSelection = enable;
    }

    public boolean isEnabledMultiSelection() {
        return enableMultiSelection;
    }

    public void clearSelections() {
        selectedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds the id only if it is absent and removes it only if present, so the list never holds
     * duplicates, then redraws all cards.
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

    public interface ClickListener {
        public void onClick(int position);
    }

    /**
     * Stores the listener given here; passing null clears it.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
