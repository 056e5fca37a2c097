/*
 * Shows the activity's current playlist as cards in a RecyclerView, reading every row straight
 * from activity.currentPlaylist and highlighting the row at playingPosition. A long press starts a
 * support action mode whose callback turns on multi-selection. While that mode is on, taps toggle
 * item unique ids in selectedId, and the action menu removes those items, adds them to another
 * playlist, or deletes their downloaded files. Most state changes end in notifyDataSetChanged so
 * every visible card re-reads its highlight and selection. The count, id and bind methods all
 * dereference activity, so releaseActivityReference must come last.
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
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.util.ArrayList;

public class CurrentPlayingListAdapter extends RecyclerView.Adapter<CurrentPlayingListAdapter.MyViewHolder> {
    private MainActivity activity;
    protected String serverURL;

    private boolean enableMultiSelection = false;
    /**
     * Holds the unique ids of the checked items rather than their positions, so a selection still
     * points at the same items after they are reordered. The values are boxed Longs, so contains
     * and remove compare by value and remove deletes the matching id, not an index.
     */
    private ArrayList<Long> selectedId = new ArrayList<>();

    /**
     * Adapter position of the playing item; -1 means none, which never equals a real position in
     * onBindViewHolder.
     */
    protected int playingPosition = -1;

    private ImageCacheManager imageManager;

    public CurrentPlayingListAdapter(MainActivity activity) {
        super();
        this.activity = activity;
        this.serverURL = activity.helper.getSession().getServerHost();
        this.imageManager = new ImageCacheManager(activity, 0L);
        normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        versionCodeColorMusic = activity.getResources().getColor(R.color.version_code_square_music);
        versionCodeColorSing = activity.getResources().getColor(R.color.version_code_square_sing);
        // Ids come from getUniqueId, so RecyclerView can match views to items by id across the
        // frequent notifyDataSetChanged calls.
        setHasStableIds(true);
    }

    /**
     * Called from the fragment's onDestroyView; after this any bind, count or id lookup would
     * dereference a null activity.
     */
    public void releaseActivityReference() {
        imageManager.release();
        activity = null;
    }

    /**
     * Rebinds every row because the previous playing position is not kept, so the old highlight
     * could not be targeted alone.
     */
    public void setPlayingPosition(int position) {
        playingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Linear scan of the playlist; returns -1 when no item has that id.
     */
    public int getPositionForId(long id) {
        int i;
        for (i = 0; i < getItemCount(); i++) {
            if (activity.currentPlaylist.get(i).getUniqueId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return activity.currentPlaylist.get(position).getUniqueId();
    }

    @Override
    public int getItemCount() {
        return activity.currentPlaylist.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mp3_card_item, viewGroup, false);

        return new MyViewHolder(itemView);
    }

    private Typeface normalTypeface;
    private Typeface narrowTypeface;

    private int versionCodeColorMusic;
    private int versionCodeColorSing;

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MP3ListItem mp3 = activity.currentPlaylist.getMP3ListItem(position);
        if (mp3 != null) {
            // A settled download: the file is fully downloaded
            if (activity.getDownloadState(mp3) == MainActivity.STATE_SETTLED) {
                holder.progressView.setVisibility(View.GONE);
            } else {
                holder.progressView.setTag(mp3);
                holder.progressView.setProgress(activity.getDownloadProgress(mp3));
                holder.progressView.setVisibility(View.VISIBLE);
            }

            holder.overflowButton.setTag(mp3);

            holder.title.setText(mp3.getTitle());
            holder.subtitle.setText(mp3.getAlbumTitle());
            String url = mp3.getBlurredAlbumIcon(serverURL);
            holder.icon.setTag(url);
            imageManager.displayImage(url, holder.icon, null);

            holder.songNumber.setVisibility(View.VISIBLE);
            holder.songNumber.setText(mp3.getIdStr());
            // Ids longer than four characters switch to the condensed face: "1234" stays bold,
            // "12345" turns narrow.
            holder.songNumber.setTypeface(mp3.getIdStr().length() > 4 ? narrowTypeface : normalTypeface);

            holder.versionCode.setText(mp3.getVersionCode());
            // Only the exact code "M" gets the music color; any other code, including an empty
            // one, gets the sing color.
            holder.versionCodeSquareBox.setBackgroundColor(mp3.getVersionCode().equals("M") ? versionCodeColorMusic : versionCodeColorSing);

            // The playing row is only highlighted outside multi-selection, so during selection the
            // highlight shows only checked rows, which are also raised to elevation 10 to stand
            // out.
            if (!isEnabledMultiSelection() && position == playingPosition) {
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
                ViewCompat.setElevation(holder.itemView, 3.f);
            } else if (selectedId.contains(getItemId(position))) {
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
                ViewCompat.setElevation(holder.itemView, 10.f);
            } else {
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_default_color));
                ViewCompat.setElevation(holder.itemView, 3.f);
            }
        }
    }

    protected ActionMode activeActionMode;

    /**
     * Drives the multi-selection mode: creating it stores the mode for later title updates and
     * disables swiping, and destroying it undoes both and empties the selection.
     */
    protected ActionMode.Callback mActionMode = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; the call is used only
            // to switch selection on.
            enableMultiSelection(true);
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            activeActionMode = mode;
            activity.getMenuInflater().inflate(R.menu.current_playlist_mode_multi, menu);
            activity.setSwipeDisabled(true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way out of the mode, including the menu actions' mode.finish calls, passes
            // through here, which is what clears selectedId.
            enableMultiSelection(false);
            activity.setSwipeDisabled(false);
            clearSelections();
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = true;
            if (item.getItemId() == R.id.action_remove) {
                // Walks from the end so each removal only shifts items already visited: with
                // selections at 1 and 3, removing 3 first leaves 1 still at index 1.
                for (int i = getItemCount() - 1; i >= 0; i--) {
                    if (selectedId.contains(getItemId(i))) {
                        activity.currentPlaylist.remove(i);
                    }
                }
                activity.markCurrentPlaylistEditedInTitle();
                activity.saveCaches();

                // Finishing here triggers onDestroyActionMode, which clears the now stale
                // selection.
                mode.finish();
            } else if (item.getItemId() == R.id.action_add_to_playlist) {
                // The dialog receives the live selectedId list, and the mode is finished only
                // after Done, so the ids are not cleared while the dialog still uses them.
                PlaylistSelectionDialog dialog = new PlaylistSelectionDialog(activity, selectedId);
                dialog.setOnDoneButtonListener(new PlaylistSelectionDialog.OnDoneButtonListener() {
                    @Override
                    public void OnDoneButton() {
                        mode.finish();
                    }
                });
                dialog.show();
            } else if (item.getItemId() == R.id.action_delete_mp3) {
                // Sums sizes only for selected items whose download is complete, to show how much
                // space the deletion would free.
                long totalDeleteBytes = 0;
                for (MP3ListItem mp3 : activity.mp3List) {
                    if (activity.getDownloadProgress(mp3) == MainActivity.DOWNLOAD_PROGRESS_COMPLETE && selectedId.contains(mp3.getUniqueId())) {
                        totalDeleteBytes += mp3.filesize;
                    }
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                // The literal "size" in the string resource is the placeholder replaced by the
                // readable byte total.
                alertDialog.setTitle(
                        activity.getString(R.string.multi_delete_mp3_confirm)
                                .replace("size", Helper.spaceHumanReadable(totalDeleteBytes)));
                alertDialog.setPositiveButton(activity.getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls deleteMp3File for every selected item in mp3List, without
                                // checking its download progress.
                                for (MP3ListItem mp3 : activity.mp3List) {
                                    if (selectedId.contains(mp3.getUniqueId())) {
                                        activity.deleteMp3File(mp3);
                                    }
                                }
                                activity.saveCaches();

                                mode.finish();
                            }
                        });
                alertDialog.setNegativeButton(activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling also ends the mode, so selection always clears after
                                // the dialog.
                                mode.finish();
                            }
                        });
                alertDialog.create().show();
            } else {
                // False lets other handlers process menu items this mode does not know.
                result = false;
            }
            return result;
        }
    };

    /**
     * Caches the card's child views and turns row clicks into playback or selection toggles
     * depending on the mode.
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView songNumber;
        TextView title;
        TextView subtitle;
        TextView versionCode;
        RelativeLayout versionCodeSquareBox;
        CircularProgressButton progressView;
        ImageView overflowButton;

        public MyViewHolder(View mpu) {
            super(mpu);

            icon = (ImageView) mpu.findViewById(R.id.icon);
            songNumber = (TextView) mpu.findViewById(R.id.songNumber);
            title = (TextView) mpu.findViewById(R.id.Title);
            subtitle = (TextView) mpu.findViewById(R.id.SubTitle);
            versionCode = (TextView) mpu.findViewById(R.id.versionCode);
            versionCodeSquareBox = (RelativeLayout) mpu.findViewById(R.id.versionCodeSquareBox);
            progressView = (CircularProgressButton) mpu.findViewById(R.id.DownloadProgress);
            // The activity handles the progress and overflow buttons and reads the item from the
            // view's tag set in onBindViewHolder.
            progressView.setOnClickListener(activity);
            overflowButton = (ImageView) mpu.findViewById(R.id.OverflowButton);
            overflowButton.setOnClickListener(activity);
            mpu.setOnClickListener(this);
            mpu.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Relies on onCreateActionMode having stored activeActionMode during
            // startSupportActionMode, otherwise the title call below would find it null.
            activity.startSupportActionMode(mActionMode);
            activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title)
                    .replace("num", "1"));
            setSelected(getItemId(), true);
            return true;
        }

        @Override
        public void onClick(View v) {
            // In multi-selection a tap toggles the item and refreshes the "num" count in the
            // title; otherwise it asks the listener to play the row, unless that row is already
            // playing.
            if (enableMultiSelection) {
                long id = getItemId();
                if (selectedId.contains(id)) {
                    selectedId.remove(id);
                } else {
                    selectedId.add(id);
                }
                activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title)
                        .replace("num", "" + selectedId.size()));
                notifyDataSetChanged();
            } else {
                if (getPosition() != playingPosition) {
                    if (clickListener != null) {
                        clickListener.onClick(getPosition());
                    }
                }
            }
        }
    }

    // Creating a ClickListener interface
    public interface ClickListener {
        public void onClick(int position);
    }

    protected ClickListener clickListener = null;

    // Setter method to pass item click events to a listener
    public void setClickListener(ClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void enableMultiSelection(boolean state) {
        enableMultiSelection = state;
        notifyDataSetChanged();
    }

    public boolean isEnabledMultiSelection() {
        return enableMultiSelection;
    }

    public void clearSelections() {
        selectedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Idempotent: selecting an id twice keeps one copy, and deselecting an absent id does nothing,
     * so the title counts stay accurate.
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
}
