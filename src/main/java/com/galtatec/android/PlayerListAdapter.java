package com.galtatec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.util.ArrayList;

/**
 * Shows MainActivity's currentPlaylist as cards in a RecyclerView without keeping a copy of it,
 * with stable ids taken from each entry's unique id. A tap on a row is sent to the ClickListener.
 * A long press starts a support action mode whose callback switches on multi-selection. In that
 * mode taps toggle ids in selectedId, and the menu removes those entries, adds them to another
 * playlist, or deletes their downloaded files. Ending the mode always turns selection off and
 * clears it. releaseActivityReference drops the activity, after which no count or bind call may
 * run.
 */
public class PlayerListAdapter extends RecyclerView.Adapter<PlayerListAdapter.MyViewHolder> {
    /**
     * Read once at construction from the session; used to build album icon URLs in
     * onBindViewHolder.
     */
    protected String serverURL;
    private boolean enableMultiSelection = false;
    private MainActivity activity;
    private Typeface normalTypeface;
    private Typeface narrowTypeface;
    private ImageCacheManager imageManager;
    /**
     * Background colors for the version code box: "M" gets the music color, any other code gets
     * the sing color.
     */
    private int versionCodeColorMusic, versionCodeColorSing;
    /**
     * Holds unique ids rather than positions, so a selection stays with its songs when rows move;
     * ids are kept without duplicates.
     */
    private ArrayList<Long> selectedId = new ArrayList<>();
    /**
     * Assigned in the callback's onCreateActionMode; the holders update its title with the current
     * selection count.
     */
    protected ActionMode activeActionMode;

    /**
     * -1 marks no playing row, which matches no valid position.
     */
    protected int playingPosition = -1;
    /**
     * Rebinds every row so that both the old and the new playing row change their styling.
     */
    public void setPlayingPosition(int position){
        playingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Linear scan over the playlist; returns -1 when no entry has the id.
     */
    public int getPositionForId(long id){
        for(int i=0;i<getItemCount();i++){
            if(activity.currentPlaylist.get(i).getUniqueId()==id)return i;
        }
        return -1;
    }

    /**
     * Needed because setHasStableIds(true) is set; the id comes straight from the playlist entry
     * at that position.
     */
    @Override
    public long getItemId(int position) {
        return activity.currentPlaylist.get(position).getUniqueId();
    }

    public PlayerListAdapter(MainActivity activity){
        this.activity = activity;
        this.serverURL = activity.helper.getSession().getServerHost();
        // The image loader is tied to this adapter and is released together with the activity
        // reference.
        imageManager = new ImageCacheManager(activity, 0);
        normalTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        // The condensed face is used for song numbers longer than four characters, so they fit in
        // the number box.
        narrowTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        versionCodeColorMusic = activity.getResources().getColor(R.color.version_code_square_music);
        versionCodeColorSing = activity.getResources().getColor(R.color.version_code_square_sing);
        setHasStableIds(true);
    }

    /**
     * After this call, getItemCount, getItemId and binding would all read a null activity, so it
     * belongs only where the view is gone.
     */
    public void releaseActivityReference(){
        imageManager.release();
        activity = null;
    }

    @Override
    public int getItemCount() {
        // Reads the live playlist size, so any change to currentPlaylist needs a notify call to
        // reach the list.
        return activity.currentPlaylist.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mp3_card_item, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // If no item comes back for the position, the holder keeps whatever it showed before.
        MP3ListItem item = activity.currentPlaylist.getMP3ListItem(position);
        if (item != null) {
            // A settled download hides the progress button; otherwise the item is put in the tag
            // so the activity's click handler can tell which song it belongs to.
            if(activity.getDownloadState(item)==MainActivity.STATE_SETTLED)
                holder.progressView.setVisibility(View.GONE);
            else {
                holder.progressView.setTag(item);
                holder.progressView.setProgress(activity.getDownloadProgress(item));
                holder.progressView.setVisibility(View.VISIBLE);
            }
            // The activity handles overflow clicks for every row, so the tag tells it which item
            // was clicked.
            holder.overflowButton.setTag(item);

            holder.title.setText(item.getTitle());
            holder.subtitle.setText(item.getAlbumTitle());

            String url = item.getBlurredAlbumIcon(serverURL);
            holder.icon.setTag(url);
            imageManager.displayImage(url,holder.icon,null);

            holder.songNumber.setVisibility(View.VISIBLE);
            holder.songNumber.setText(item.getIdStr());
            // Example: "1234" keeps the bold face, while "12345" switches to the condensed one.
            holder.songNumber.setTypeface(item.getIdStr().length()>4?narrowTypeface:normalTypeface);
            holder.versionCode.setText(item.getVersionCode());
            holder.versionCodeSquareBox.setBackgroundColor(item.getVersionCode().equals("M")?versionCodeColorMusic:versionCodeColorSing);

            // The playing highlight applies only outside multi-selection; selected rows take the
            // pressed color at elevation 10, and all other rows use the default color at elevation
            // 3.
            if(!isEnabledMultiSelection() && position==playingPosition)
            {
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
                ViewCompat.setElevation(holder.itemView,3);
            }
            else if(selectedId.contains(getItemId(position))){
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_pressed_color));
                ViewCompat.setElevation(holder.itemView,10);
            }else{
                holder.itemView.findViewById(R.id.content).setBackgroundColor(activity.getResources().getColor(R.color.cardview_default_color));
                ViewCompat.setElevation(holder.itemView,3);
            }
        }
    }

    /**
     * Rebinding all rows is needed because the playing highlight depends on this flag.
     */
    public void enableMultiSelection(boolean state){
        enableMultiSelection = state;
        notifyDataSetChanged();
    }

    public boolean isEnabledMultiSelection(){
        return enableMultiSelection;
    }

    public void clearSelections(){
        selectedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Passing a long boxes it, so removal is by value, not by index; the check keeps the list free
     * of duplicates.
     */
    public void setSelected(long id, boolean selected){
        if(selected){
            if(!selectedId.contains(id))
                selectedId.add(id);
        }else{
            if(selectedId.contains(id))
                selectedId.remove(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the card's views once. Progress and overflow clicks go to the activity, and row
     * clicks and long clicks are handled here.
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView title;
        TextView subtitle;
        TextView songNumber;
        ImageView overflowButton;
        CircularProgressButton progressView;
        TextView versionCode;
        RelativeLayout versionCodeSquareBox;

        public MyViewHolder(View v){
            super(v);
            icon = v.findViewById(R.id.icon);
            songNumber = v.findViewById(R.id.songNumber);
            title = v.findViewById(R.id.Title);
            subtitle = v.findViewById(R.id.SubTitle);
            versionCode = v.findViewById(R.id.versionCode);
            versionCodeSquareBox = v.findViewById(R.id.versionCodeSquareBox);
            progressView = v.findViewById(R.id.DownloadProgress);
            progressView.setOnClickListener(activity);
            overflowButton = v.findViewById(R.id.OverflowButton);
            overflowButton.setOnClickListener(activity);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Starting the action mode runs the callback, which sets activeActionMode and turns on
            // multi-selection; the title then shows "num" replaced by 1, and this row becomes the
            // first selection.
            activity.startSupportActionMode(mActionMode);
            activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", "1"));
            setSelected(getItemId(), true);
            return true;
        }

        @Override
        public void onClick(View v) {
            // In multi-selection a tap toggles this row's id and rewrites the title with the new
            // count, for example three selected rows show "num" as 3.
            if (enableMultiSelection) {
                final long id = getItemId();
                if (selectedId.contains(id))
                    selectedId.remove(id);
                else
                    selectedId.add(id);
                activeActionMode.setTitle(activity.getString(R.string.action_mode_multi_title).replace("num", ""+selectedId.size()));
                notifyDataSetChanged();
            } else if (getPosition() != playingPosition && clickListener!=null) {
                clickListener.onClick(getPosition());
            }
        }

    }

    /**
     * Drives the multi-selection action mode. Every menu path that finishes the mode ends in
     * onDestroyActionMode, which resets the selection state.
     */
    protected ActionMode.Callback mActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            activeActionMode = mode;
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.player_mode_multi, menu);
            activity.setSwipeDisabled(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here.
            enableMultiSelection(true);
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // action menus
            if (item.getItemId() == R.id.action_remove) {
                // Walks backwards so removing index i does not shift the rows still to be checked;
                // with [A, B, C] and A and C selected, C goes at index 2, then A at index 0.
                for (int i = getItemCount()-1; i >=0; i--) {
                    final long uid = getItemId(i);
                    if (selectedId.contains(uid)) {
                        // remove song from the playlist
                        activity.currentPlaylist.remove(i);
                    }
                }
                // The title is marked as edited and the caches are saved before the mode ends;
                // finishing the mode clears the selection and rebinds the list.
                activity.markCurrentPlaylistEditedInTitle();
                activity.saveCaches();
                mode.finish();
                return true;
            } else if(item.getItemId() == R.id.action_add_to_playlist){
                // The mode stays open until the dialog's done button finishes it.
                PlaylistSelectionDialog dialog = new PlaylistSelectionDialog(activity, selectedId);
                dialog.setOnDoneButtonListener(new PlaylistSelectionDialog.OnDoneButtonListener() {
                    @Override
                    public void OnDoneButton() {
                        mode.finish();
                    }
                });
                dialog.show();
                return true;
            } else if (item.getItemId() == R.id.action_delete_mp3) {
                // The total counts only selected songs whose download is complete, and it goes
                // into the title in place of "size" as readable text.
                long totalDeleteSpace = 0;
                for (MP3ListItem mp3 : activity.mp3List) {
                    int progress = activity.getDownloadProgress(mp3);
                    if (progress == MainActivity.DOWNLOAD_PROGRESS_COMPLETE && selectedId.contains(mp3.getUniqueId())) {
                        totalDeleteSpace += mp3.filesize;
                    }
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(activity.getString(R.string.multi_delete_mp3_confirm).replace("size", Helper.spaceHumanReadable(totalDeleteSpace)));

                alertDialog.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Matching runs over the full mp3List, not the current playlist, and
                        // deleteMp3File is called for every selected id found there.
                        for (MP3ListItem mp3 : activity.mp3List) {
                            if (selectedId.contains(mp3.getUniqueId()))
                                activity.deleteMp3File(mp3);
                        }
                        activity.saveCaches();
                        mode.finish();
                    }
                });

                alertDialog.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also ends the mode, so the selection is cleared without
                        // deleting anything.
                        mode.finish(); // Finish action mode
                    }
                });
                alertDialog.create().show();
                return true;
            } else {
                return false;
            }
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            enableMultiSelection(false);
            activity.setSwipeDisabled(false);
            clearSelections();
        }
    };

    /**
     * While this is null, ordinary row taps do nothing.
     */
    protected ClickListener clickListener = null;

    public void setClickListener(ClickListener mClickListener) {
        this.clickListener = mClickListener;
    }

    public interface ClickListener {
        void onClick(int position);
    }
}
