/*
 * Binds the activity's search results to song cards in a RecyclerView, and lets the user pick
 * several cards in an action mode to play, queue, add to a playlist or delete them. Each row is
 * read by position from activity.getSearchResults(), and the item id is the result's unique id
 * with stable ids on, so the selection keeps ids rather than positions. A long press, or a tap
 * outside multi-select, starts the action mode. Its callback turns multi-selection on, and closing
 * the mode turns it off and clears the selection. buildSectionIndex must run again whenever the
 * results change, because the SectionIndexer methods answer from the maps it fills.
 */
package com.galtatec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;

public class SearchResultListAdapter extends RecyclerView.Adapter<SearchResultListAdapter.MyViewHolder> implements SectionIndexer {
    /**
     * Set to null by releaseActivityReference; nearly every method dereferences it, so the adapter
     * cannot be used after that call.
     */
    private MainActivity activity;
    private ImageCacheManager  imageManager;
    private boolean enableMultiSelection = false;
    /**
     * Unique ids of the selected rows, in the order they were picked. onBindViewHolder highlights
     * rows whose id is here, and the action handlers act on this list. setSelected and the toggle
     * in onClick both keep duplicates out.
     */
    private ArrayList<Long> selectedId = new ArrayList<>();
    /**
     * Assigned by onCreateActionMode; the click handlers update its title, so it is only valid
     * once the action mode has been created.
     */
    protected ActionMode activeActionMode;
    private Typeface normalTypeface;
    private Typeface narrowTypeface;
    private int versionCodeColorMusic;
    private int versionCodeColorSing;
    /**
     * Section number to the adapter position of the first row in that section, filled by
     * buildSectionIndex.
     */
    private LinkedHashMap<Integer, Integer> positionForSection = new LinkedHashMap<>();
    /**
     * Section key (id divided by 100, floored and capped at 99) to section number;
     * getSectionForPosition maps a row to its section through this.
     */
    private LinkedHashMap<Integer, Integer> sectionIndexForKey = new LinkedHashMap<>();
    /**
     * Section titles in section order, returned by getSections.
     */
    private ArrayList<String> sectionTitle = new ArrayList<>();
    protected Calendar cal;
    protected ClickListener clickListener = null;
    /**
     * Stays empty until getServerUrl first reads the host from the session; after that the cached
     * value is kept.
     */
    protected String serverURL = "";

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    protected class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        ImageView icon;
        TextView songNumber, title, subtitle, versionCode;
        RelativeLayout versionCodeSquareBox;
        CircularProgressButton progressView;
        ImageView overflowButton;

        public MyViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            songNumber = (TextView) v.findViewById(R.id.songNumber);
            title = (TextView) v.findViewById(R.id.Title);
            subtitle = (TextView) v.findViewById(R.id.SubTitle);
            versionCode = (TextView) v.findViewById(R.id.versionCode);
            versionCodeSquareBox = (RelativeLayout) v.findViewById(R.id.versionCodeSquareBox);
            progressView = (CircularProgressButton) v.findViewById(R.id.DownloadProgress);
            // onBindViewHolder stores the row's item as the tag of this button and of the overflow
            // button, so the view passed to the activity's onClick carries that item.
            progressView.setOnClickListener(activity);
            overflowButton = (ImageView) v.findViewById(R.id.OverflowButton);
            overflowButton.setOnClickListener(activity);

            v.setOnTouchListener(this);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // The next line uses activeActionMode, which onCreateActionMode assigns when the mode
            // is created.
            activity.startSupportActionMode(mMultiSelectMode);
            // The resource string carries the placeholder "num", which is replaced here with 1 for
            // the row just long-pressed.
            activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "1"));
            setSelected(this.getItemId(), true);
            return true;
        }

        @Override
        public void onClick(View v) {
            // In multi-select mode a tap toggles this row's id in the selection and refreshes the
            // count in the title. Outside it, a tap acts like a long press and starts the mode
            // with this row selected.
            if (isEnabledMultiSelection()) {
                long id = this.getItemId();
                // selectedId holds Long, so the long id is boxed and removed by value; a long
                // cannot be taken as the int index of remove(int).
                if (selectedId.contains(id))
                    selectedId.remove(id);
                else
                    selectedId.add(id);
                activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", selectedId.size() + ""));
                // Rebinds every row so the toggled card's highlight changes.
                notifyDataSetChanged();
            } else
                onLongClick(v);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch on a card hides the soft keyboard. Returning false leaves the event
            // unconsumed, so the click and long-click handlers still receive it.
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        }
    }

    /**
     * Callback for the multi-select action mode. It stores the mode, inflates the selection menu
     * and disables swiping in the activity while the mode is open, and undoes this when the mode
     * is destroyed.
     */
    protected ActionMode.Callback mMultiSelectMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
            activeActionMode = actionMode; // store for content update

            // Creates new menu from menu resource file.
            activity.getMenuInflater().inflate(R.menu.search_result_mode_multi, menu);

            activity.setSwipeDisabled(true);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // call here when invalidate() is called, mainly used when updating the menu
            enableMultiSelection(true);
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Cleans the multi-selection data.
            enableMultiSelection(false);
            activity.setSwipeDisabled(false);
            // Clears the selected ids and rebinds the rows, so the highlights disappear however
            // the mode closes, including by the back key.
            clearSelections();
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Play and add-to-playing share one path: append the selected ids to the current
            // playlist, close the mode, switch to the player tab and save. Only play looks up the
            // playlist position of the first appended song and passes it to saveCaches;
            // add-to-playing passes -1.
            if (menuItem.getItemId() == R.id.action_play || menuItem.getItemId() == R.id.action_add_to_playing) {
                // With nothing selected, the item is consumed and the mode stays open.
                if (selectedId.size() <= 0) return true;

                // add items to the current playlist in descending id order
                Collections.sort(selectedId);
                // Sorting and then reversing gives descending order; for example, ids 12, 305 and
                // 7 are appended as 305, 12, 7.
                Collections.reverse(selectedId);
                for (long uniqueId: selectedId) {
                    activity.currentPlaylist.add(uniqueId);
                }

                // playlist position of the first selected item, -1 if not playing
                int mp3JustAdded = -1;
                // After the sort, index 0 holds the largest id, which is the first one appended.
                long uniqueIdToPlay = selectedId.get(0);
                if (menuItem.getItemId() == R.id.action_play) {
                    // The search runs from the start of the playlist, so if that id was already in
                    // the playlist, its earlier position is the one found.
                    for (int c = 0; c < activity.currentPlaylist.size(); c++) {
                        if (activity.currentPlaylist.get(c).getUniqueId() == uniqueIdToPlay) {
                            mp3JustAdded = c;
                            break;
                        }
                    }
                }

                // Finishing the mode leads to onDestroyActionMode, which clears selectedId, so
                // every read of the selection happens above this line.
                actionMode.finish();

                if (menuItem.getItemId() == R.id.action_add_to_playing) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.mp3_added_to_current_playing_list), Toast.LENGTH_SHORT).show();
                }

                activity.setCurrentFragment(MainActivity.TAB_PLAYER);
                activity.markCurrentPlaylistEditedInTitle();

                // mp3JustAdded stays -1 for add-to-playing, or when no matching id was found.
                activity.saveCaches(mp3JustAdded);
                return true;
            } else if (menuItem.getItemId() == R.id.action_add_to_playlist) {
                // The dialog is handed selectedId, and the mode is closed only from the dialog's
                // done callback, so the selection stays intact while the dialog is open.
                final PlaylistSelectionDialog dialog = new PlaylistSelectionDialog(activity, selectedId);
                dialog.setOnDoneButtonListener(new PlaylistSelectionDialog.OnDoneButtonListener() {
                    @Override
                    public void OnDoneButton() {
                        actionMode.finish();
                    }
                });
                dialog.show();
                return true;
            } else if (menuItem.getItemId() == R.id.action_delete_mp3) {
                // Sums the sizes of selected songs whose download is complete, for the
                // confirmation title; selected songs that are not fully downloaded add nothing.
                // For example, two complete files of 3 MB and 5 MB give 8 MB.
                long totalDeleteBytes = 0;
                for (MP3ListItem mp3: activity.mp3List) {
                    int downloadProgress = activity.getDownloadProgress(mp3);
                    if (downloadProgress == MainActivity.DOWNLOAD_PROGRESS_COMPLETE && selectedId.contains(mp3.getUniqueId())) {
                        totalDeleteBytes += mp3.filesize;
                    }
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                // The title resource holds the placeholder "size", which is replaced with the
                // human-readable total.
                alertDialog.setTitle(activity.getString(R.string.multi_delete_mp3_confirm).replace("size", Helper.spaceHumanReadable(totalDeleteBytes)));
                alertDialog.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion covers every selected song in mp3List, not only the complete
                        // ones counted above. It then saves and rebinds the rows before closing
                        // the mode.
                        for (MP3ListItem mp3: activity.mp3List) {
                            if (selectedId.contains(mp3.getUniqueId())) {
                                activity.deleteMp3File(mp3);
                            }
                        }
                        activity.saveCaches();
                        notifyDataSetChanged();
                        actionMode.finish();
                    }
                });
                alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel also closes the action mode, which drops the selection.
                        actionMode.finish();
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
                return true;
            }
            // Menu items not matched above are reported as unhandled.
            return false;
        }
    };

    /**
     * Needs a MainActivity for results, resources and menus. Stable ids let RecyclerView match
     * rows across notifyDataSetChanged by the unique id from getItemId. The section index is built
     * once here from the results present at this moment.
     */
    public SearchResultListAdapter(MainActivity activity) {
        this.activity = activity;
        imageManager = new ImageCacheManager(this.activity, 0);
        normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        versionCodeColorMusic = activity.getResources().getColor(R.color.version_code_square_music);
        versionCodeColorSing = activity.getResources().getColor(R.color.version_code_square_sing);
        this.setHasStableIds(true);
        cal = Calendar.getInstance(activity.getResources().getConfiguration().locale);
        buildSectionIndex();
    }

    /**
     * Reads the host from the session only while the cached value is empty; once it is set, later
     * changes in the session are not seen here.
     */
    public String getServerUrl() {
        if (serverURL.equals("")) {
            serverURL = activity.helper.getSession().getServerHost();
        }
        return serverURL;
    }

    /**
     * Releases the image cache and drops the activity; after this, any call that reaches activity
     * throws NullPointerException.
     */
    public void releaseActivityReference() {
        imageManager.release();
        activity = null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the result's unique id, not its position; both the stable-id setting and
        // selectedId depend on this.
        return activity.getSearchResults().get(position).getUniqueId();
    }

    @Override
    public int getItemCount() {
        return activity.getSearchResults().size();
    }

    /**
     * Each holder inflates its own card and wires its listeners once; onBindViewHolder then only
     * fills in data.
     */
    public SearchResultListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp3_card_item, parent, false);
        return new MyViewHolder(v);
    }

    // groups the results into sections by the hundreds of the song id
    public void buildSectionIndex() {
        // Starting from empty maps means a rebuild after the results change leaves no stale
        // sections.
        positionForSection.clear();
        sectionIndexForKey.clear();
        sectionTitle.clear();
        String[] chiNumber = {"零","一","二","三","四","五","六","七","八","九","十"};
        String title = "";
        // prevSectionKey starts at -9999, so the first row opens section 0 unless its key happens
        // to equal that value.
        int sectionKey, section = 0, prevSectionKey = -9999;
        for (int r=0; r<getItemCount(); r++) {
            // Floor division by 100 keys each row by its hundreds: id 345 gives 3, id 1250 gives
            // 12, id 42 gives 0, and a negative id such as -5 gives -1.
            sectionKey = (int) Math.floor(activity.getSearchResults().get(r).getId() / 100.0);
            // The cap makes ids of 9900 and above share key 99.
            if (sectionKey > 99)
                sectionKey = 99;
            // A section opens each time the key differs from the previous row's key. put() keeps
            // the latest section for a key that appears again.
            if (sectionKey != prevSectionKey) {
                // Keys 21 to 99 share one fixed title, and keys 20 and 10 each have their own.
                // Keys 11 to 19 use a thousand prefix plus chiNumber[key - 10], so key 13 takes
                // chiNumber[3]. Keys 1 to 9 use chiNumber[key] followed by a hundreds suffix. Key
                // 0 and negative keys each have their own title. Keys 21 and 22 still open
                // separate sections with identical titles.
                if (sectionKey > 20) { // section key = 21, 22, ...
                    title = "特別";
                } else if (sectionKey == 20) {
                    title = "二千";
                } else if (sectionKey > 10) {
                    title = "千" + chiNumber[sectionKey - 10];
                } else if (sectionKey == 10) {
                    title = "一千";
                } else if (sectionKey > 0) {
                    title = chiNumber[sectionKey] + "百";
                } else if (sectionKey == 0) {
                    title = "十位";
                } else {
                    title = "舊歌"; // id < 0
                }

                // section counts up from 0, so positionForSection and sectionTitle are indexed
                // alike. For example, ids 5, 30, 120 and 150 give section 0 at position 0 and
                // section 1 at position 2.
                positionForSection.put(section, r);
                sectionIndexForKey.put(sectionKey, section);
                sectionTitle.add(section, title);
                section++;
            }
            prevSectionKey = sectionKey;
        }
    }

    /**
     * Every view of the recycled holder is set again, because the holder may still show another
     * row's data.
     */
    public void onBindViewHolder(SearchResultListAdapter.MyViewHolder holder, int pos) {
        MP3ListItem mp3 = activity.getSearchResults().get(pos);
        holder.title.setText(mp3.getTitle());
        holder.subtitle.setText(mp3.getAlbumTitle());
        if (mp3.getVersionId() > 0) {
            // The drawable is looked up by a name built from the version id, so version 2 resolves
            // icon_version_2; getIdentifier returns 0 if no drawable has that name.
            int iconId = activity.getResources().getIdentifier("icon_version_" + mp3.getVersionId(), "drawable", activity.getPackageName());
            Drawable drawable = activity.getResources().getDrawable(iconId);
            holder.icon.setImageDrawable(drawable);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        // Only rows whose download has not settled show the progress button.
        if (activity.getDownloadState(mp3) == MainActivity.STATE_SETTLED)
            holder.progressView.setVisibility(View.GONE);
        else {
            // The row's item is stored as the tag of each button whose clicks go to the activity.
            holder.progressView.setTag(mp3);
            holder.progressView.setProgress(activity.getDownloadProgress(mp3));
            holder.progressView.setVisibility(View.VISIBLE);
        }
        holder.overflowButton.setTag(mp3);

        // Load Image from Cache OR Download
        String url = mp3.getBlurredAlbumIcon(getServerUrl());
        holder.icon.setTag(url);
        imageManager.displayImage(url, holder.icon, null);

        holder.songNumber.setVisibility(View.VISIBLE);
        holder.songNumber.setText(mp3.getIdStr());
        // condensed font for song numbers longer than 4 characters
        holder.songNumber.setTypeface(mp3.getIdStr().length() > 4 ? narrowTypeface : normalTypeface);
        holder.versionCode.setText(mp3.getVersionCode());
        // Version code "M" gets the music colour; any other code gets the sing colour.
        holder.versionCodeSquareBox.setBackgroundColor(mp3.getVersionCode().equals("M") ? versionCodeColorMusic : versionCodeColorSing);

        // Selected cards get the pressed background and an elevation of 10; all others get the
        // default background and an elevation of 3.
        if (selectedId.contains(getItemId(pos))) {
            holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
            ViewCompat.setElevation(holder.itemView, 10.0F);
        } else {
            holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_default_color));
            ViewCompat.setElevation(holder.itemView, 3.0F);
        }
    }

    public interface ClickListener {
        public void onClick(int position);
    }

    public void enableMultiSelection(boolean state) {
        this.enableMultiSelection = state;
    }

    public boolean isEnabledMultiSelection() {
        return this.enableMultiSelection;
    }

    /**
     * Rebinds all rows so no highlight remains.
     */
    public void clearSelections() {
        this.selectedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds or removes one id without creating duplicates, then rebinds all rows so the highlight
     * follows the change.
     */
    public void setSelected(long id, boolean select) {
        if (select) {
            if (!selectedId.contains(id))
                this.selectedId.add(id);
        } else {
            if (selectedId.contains(id))
                this.selectedId.remove(id);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        // Titles come in section order, matching the section numbers that getPositionForSection
        // accepts.
        return sectionTitle.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Expects a section number from 0 up to getSections().length - 1, as built by
        // buildSectionIndex.
        return positionForSection.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Clamps the position into the list: a position past the end uses the last row, and an
        // empty list (position becomes -1) returns section 0.
        if (position >= getItemCount())
            position = getItemCount() - 1;
        if (position < 0)
            return 0;
        // Recomputes the key exactly as buildSectionIndex does, so the index must have been built
        // from the same results for the key to be found.
        int sectionKey = (int) Math.floor(activity.getSearchResults().get(position).getId() / 100.0);
        if (sectionKey > 99)
            sectionKey = 99;
        return sectionIndexForKey.get(sectionKey);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
