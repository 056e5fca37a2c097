/*
 * Shows the activity's current search results as song cards in a RecyclerView and lets the user
 * select several of them through a support action mode. Each card is bound from the item at its
 * adapter position, and item ids are the items' unique ids, so a selection set of ids drives both
 * highlighting and the batch actions. A long press, or a tap outside selection mode, starts the
 * action mode, whose callback enables selection, swaps the menu and clears the selection when the
 * mode ends. A section index groups items by their id divided by 100 and maps sections to
 * positions both ways for fast scrolling.
 */
package com.galtatec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class MP3ListAdapter extends RecyclerView.Adapter<MP3ListAdapter.MyViewHolder> implements SectionIndexer {
    private MainActivity activity;
    private boolean enableMultiSelection = false;
    /**
     * Holds unique ids rather than adapter positions, so a selection stays with its songs when
     * positions change.
     */
    private ArrayList<Long> selectedId = new ArrayList<>();
    /**
     * Maps a section index to the adapter position of the first item in that section.
     */
    private LinkedHashMap<Integer, Integer> positionForSection = new LinkedHashMap<>();
    /**
     * Maps a section key, the item id divided by 100, to its section index.
     */
    private LinkedHashMap<Integer, Integer> sectionIndexForKey = new LinkedHashMap<>();
    private ArrayList<String> sectionTitle = new ArrayList<>();

    private ImageCacheManager imageManager;
    private Typeface normalTypeface, narrowTypeface;
    private int versionCodeColorMusic, versionCodeColorSing;
    protected String serverURL;
    protected ClickListener clickListener = null;

    /* Action Mode Start */
    protected ActionMode activeActionMode;
    protected ActionMode.Callback mMultiSelectMode = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            enableMultiSelection(true);
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so the view holder can retitle the mode with the current selection count.
            activeActionMode = mode;
            activity.getMenuInflater().inflate(R.menu.mp3_list_mode_multi, menu);
            activity.setSwipeDisabled(true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            enableMultiSelection(false);
            activity.setSwipeDisabled(false);
            clearSelections();
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = false;
            /* action menu clicked */
            if (menuItem.getItemId() == R.id.action_play || menuItem.getItemId() == R.id.action_add_to_playing) {
                if (selectedId.size() <= 0) {
                    result = true;
                } else {
                    // Ascending sort then reverse gives descending ids: selected [5, 2, 9] becomes
                    // [9, 5, 2], so the largest id is first in the list and is the one played.
                    Collections.sort(selectedId);
                    Collections.reverse(selectedId);

                    for (long uid : selectedId) {
                        activity.currentPlaylist.add(uid);
                    }

                    int positionToPlay = -1; // -1 if action_add_to_playing is clicked
                    // Read before actionMode.finish(), because finishing clears selectedId.
                    long uid = selectedId.get(0);

                    /* action to be triggered is action_play */
                    if (menuItem.getItemId() == R.id.action_play) {
                        for (int i = 0; i < activity.currentPlaylist.size(); i++) {
                            if (activity.currentPlaylist.get(i).getUniqueId() == uid) {
                                positionToPlay = i;
                                break;
                            }
                        }
                    }

                    // Finished before the tab switch and cache save; after this selectedId is
                    // empty.
                    actionMode.finish();

                    if (menuItem.getItemId() == R.id.action_add_to_playing)
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.mp3_added_to_current_playing_list),
                                Toast.LENGTH_SHORT).show();

                    activity.setCurrentFragment(MainActivity.TAB_PLAYER);
                    activity.markCurrentPlaylistEditedInTitle();
                    // positionToPlay stays -1 for add-to-playing, and also for play if the uid is
                    // not found in the current playlist.
                    activity.saveCaches(positionToPlay);

                    result = true;
                }
            } else if (menuItem.getItemId() == R.id.action_add_to_playlist) {
                // The mode is finished only from the dialog's done callback, because finishing
                // clears the selection the dialog was given.
                PlaylistSelectionDialog playlistDialog = new PlaylistSelectionDialog(activity, selectedId);
                playlistDialog.setOnDoneButtonListener(new PlaylistSelectionDialog.OnDoneButtonListener() {
                    @Override
                    public void OnDoneButton() {
                        actionMode.finish();
                    }
                });
                playlistDialog.show();
                result = true;
            } else if (menuItem.getItemId() == R.id.action_delete_mp3) {
                // compute total file size of the downloaded selected items
                long totalFilesize = 0;
                for (final MP3ListItem mp3 : activity.mp3List) {
                    // Only fully downloaded files count toward the size shown, though the confirm
                    // button below deletes every selected item.
                    if (activity.getDownloadProgress(mp3) == MainActivity.DOWNLOAD_PROGRESS_COMPLETE && selectedId.contains(mp3.getUniqueId()))
                        totalFilesize += mp3.filesize;
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(activity.getString(R.string.multi_delete_mp3_confirm)
                        .replace("size", Helper.spaceHumanReadable(totalFilesize)));
                alertDialog.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (final MP3ListItem mp3 : activity.mp3List)
                            if (selectedId.contains(mp3.getUniqueId()))
                                activity.deleteMp3File(mp3);

                        activity.saveCaches();
                        // Refreshes the cards before finish() clears the selection and refreshes
                        // them again.
                        notifyDataSetChanged();
                        actionMode.finish();
                    }
                });
                alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        actionMode.finish();
                    }
                });
                alertDialog.create().show();
                result = true;
            }
            return result;
        }

    };

    /**
     * Listener for clicks reported by adapter position.
     */
    public interface ClickListener {
        void onClick(int position);
    }

    public MP3ListAdapter(MainActivity activity) {
        this.activity = activity;
        // The server host is read once here and used to build every album icon address while
        // binding.
        serverURL = activity.helper.getSession().getServerHost();
        imageManager = new ImageCacheManager(activity, 0);
        normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        versionCodeColorMusic = activity.getResources().getColor(R.color.version_code_square_music);
        versionCodeColorSing = activity.getResources().getColor(R.color.version_code_square_sing);

        // Must be set before the adapter is attached to a RecyclerView, which rejects this change
        // once observers are registered; the ids come from getItemId.
        setHasStableIds(true);

        // Needs the activity and its search results, so it comes last.
        buildSectionIndex();
    }

    /**
     * Every other method reads activity, so call this only once the adapter is no longer used.
     */
    public void releaseActivityReference() {
        imageManager.release();
        activity = null;
    }

    public int getPositionForId(long id) {
        // Linear scan over the search results; returns -1 when no item has that id.
        for (int i = 0; i < getItemCount(); i++)
            if (activity.getSearchResults().get(i).getUniqueId() == id)
                return i;
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return activity.getSearchResults().get(position).getUniqueId();
    }

    @Override
    public int getItemCount() {
        return activity.getSearchResults().size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp3_card_item, parent, false);
        return new MyViewHolder(view);
    }

    public void buildSectionIndex() {
        String numberInChinese[] = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
        int index = 0;
        // A sentinel below any real key, so the first item always opens a section.
        int lastSectionKey = -9999;
        for (int i = 0; i < getItemCount(); i++) {
            MP3ListItem mp3 = activity.getSearchResults().get(i);
            // Key is the id divided by 100, floored: id 345 gives 3.45, so key 3; id 12345 gives
            // 123, which the next line caps at 99. A negative id such as -50 gives floor(-0.5) =
            // -1 and takes the last branch.
            int curSectionKey = (int) Math.floor(mp3.getId() / 100.0);
            if (curSectionKey > 99) curSectionKey = 99;
            // A section starts at each change of key between consecutive items, so the titles
            // follow the order of the search results.
            if (curSectionKey != lastSectionKey) {
                lastSectionKey = curSectionKey;
                String title;
                // Keys above 20, including the capped 99, share one title; keys 11 to 19 index the
                // numeral table at key minus 10 and keys 1 to 9 at the key itself.
                if (curSectionKey > 20) {
                    title = "特別";
                } else if (curSectionKey == 20) {
                    title = "二千";
                } else if (curSectionKey > 10) {
                    title = "千" + numberInChinese[curSectionKey - 10];
                } else if (curSectionKey == 10) {
                    title = "一千";
                } else if (curSectionKey > 0) {
                    title = numberInChinese[curSectionKey] + "百";
                } else if (curSectionKey == 0) {
                    title = "十位";
                } else {
                    title = "舊歌";
                }
                // Section index and key are recorded in both directions so getPositionForSection
                // and getSectionForPosition are map lookups.
                positionForSection.put(index, i);
                sectionIndexForKey.put(curSectionKey, index);
                sectionTitle.add(index, title);
                index++;
            }
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MP3ListItem mp3 = activity.getSearchResults().get(position);
        holder.title.setText(mp3.getId() + ". " + mp3.getTitle());
        holder.subtitle.setText(mp3.getAlbumTitle());

        if (mp3.getVersionId() > 0) {
            // The drawable is looked up by name, so version 3 needs a drawable named
            // icon_version_3.
            int id = activity.getResources().getIdentifier("icon_version_" + mp3.getVersionId(), "drawable", activity.getPackageName());
            holder.icon.setImageDrawable(activity.getResources().getDrawable(id));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        // Settled items hide the progress button; any other state shows the current download
        // progress.
        if (activity.getDownloadState(mp3) == MainActivity.STATE_SETTLED) {
            holder.progressView.setVisibility(View.GONE);
        } else {
            // Tags carry the item to the activity, which is the click listener for these buttons.
            holder.progressView.setTag(mp3);
            holder.progressView.setProgress(activity.getDownloadProgress(mp3));
            holder.progressView.setVisibility(View.VISIBLE);
        }

        holder.overflowButton.setTag(mp3);

        String albumIconURI = mp3.getBlurredAlbumIcon(serverURL);
        holder.icon.setTag(albumIconURI);
        imageManager.displayImage(albumIconURI, holder.icon, null);

        holder.songNumber.setVisibility(View.VISIBLE);
        holder.songNumber.setText(mp3.getIdStr());

        /* display track id with narrow typeface when it is longer than 4 characters */
        holder.songNumber.setTypeface(mp3.getIdStr().length() > 4 ? narrowTypeface : normalTypeface);

        holder.versionCode.setText(mp3.getVersionCode());
        // Only the code "M" gets the music colour; every other code gets the sing colour.
        holder.versionCodeSquareBox.setBackgroundColor(mp3.getVersionCode().equals("M") ? versionCodeColorMusic : versionCodeColorSing);

        // Both branches set background and elevation because recycled holders keep the previous
        // item's look.
        if (selectedId.contains(getItemId(position))) {
            holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
            ViewCompat.setElevation(holder.itemView, 10);
        } else {
            holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_default_color));
            ViewCompat.setElevation(holder.itemView, 3);
        }
    }

    public void enableMultiSelection(boolean state) {
        enableMultiSelection = state;
    }

    public boolean isEnabledMultiSelection() {
        return enableMultiSelection;
    }

    public void clearSelections() {
        selectedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds without duplicates and removes only a present id; both paths refresh all cards.
     */
    public void setSelected(long uid, boolean selected) {
        if (selected) {
            if (!selectedId.contains(uid))
                selectedId.add(uid);
        } else {
            if (selectedId.contains(uid))
                selectedId.remove(uid);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return sectionTitle.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return positionForSection.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int pos) {
        // Positions past the end are clamped to the last item; on an empty list that yields -1,
        // which the next check turns into section 0.
        if (pos >= getItemCount()) pos = getItemCount() - 1;
        if (pos < 0) return 0;

        MP3ListItem mp3 = activity.getSearchResults().get(pos);
        // Same key rule as buildSectionIndex, so the key matches one recorded there for the same
        // results.
        int curSectionKey = (int) Math.floor(mp3.getId() / 100.0);
        if (curSectionKey > 99) curSectionKey = 99;

        return sectionIndexForKey.get(curSectionKey);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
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
            // Progress and overflow clicks go straight to the activity; the tags set while binding
            // carry the item.
            progressView.setOnClickListener(activity);
            overflowButton = (ImageView) v.findViewById(R.id.OverflowButton);
            overflowButton.setOnClickListener(activity);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // Relies on onCreateActionMode setting activeActionMode while the mode starts, since
            // the next line uses it.
            activity.startSupportActionMode(mMultiSelectMode);
            // The placeholder "num" in the title becomes the count, here 1 for the long-pressed
            // card.
            activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "1"));
            setSelected(getItemId(), true);
            return true;
        }

        @Override
        public void onClick(View view) {
            if (enableMultiSelection) {
                long id = getItemId();
                // Toggles by value; as in setSelected, the long id boxes to Long so remove(Object)
                // is chosen.
                if (selectedId.contains(id))
                    selectedId.remove(id);
                else
                    selectedId.add(id);
                activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "" + selectedId.size()));
                notifyDataSetChanged();
            } else {
                // Outside selection mode a plain tap behaves like a long press and starts
                // selection with this card.
                onLongClick(view);
            }
        }
    }
}
