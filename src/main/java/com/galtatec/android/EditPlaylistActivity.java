/*
 * Lets the user reorder one playlist by dragging and then saves all playlists. onCreate reads the
 * serialized list of playlists from app storage and picks the one at the intent's index extra, 0
 * if absent. Drags move items inside that Playlist object, which is also an element of playlists,
 * so saving the whole list writes the new order. Saving runs on a worker thread behind a progress
 * dialog and returns RESULT_OK; the Up button finishes without writing, leaving the file as it
 * was.
 */
package com.galtatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.galtatec.android.vertical.VerticalRecyclerViewFastScroller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class EditPlaylistActivity extends ActionBarActivity {

    protected RecyclerView recyclerView = null;
    protected EditPlaylistAdapter adapter = null;
    protected LinearLayoutManager llm = null;

    /**
     * Replaced by the file's contents; a failed read resets it to an empty list.
     */
    protected ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    /**
     * The same object as playlists.get(index), so edits through it reach what saveCachesAndFinish
     * writes.
     */
    protected Playlist playlist;

    protected Helper helper;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_playing_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        helper = new Helper(this);
        // Load playlists
        try {
            FileInputStream fis = openFileInput("playlist_list.dat");
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
            playlists = (ArrayList<Playlist>) is.readObject();
            is.close();
            fis.close();
            int index = getIntent().getIntExtra("index", 0);
            // An out-of-range index throws here and is handled by the catch below like a failed
            // read.
            playlist = playlists.get(index);
        } catch (Exception e) {
            helper.debug("[cannot load playlist_list.dat] " + e.getLocalizedMessage());
            playlists = new ArrayList<Playlist>();
        }
        
        adapter = new EditPlaylistAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) findViewById(R.id.fast_scroller);
        //Connect the recycler to the scroller (to let the scroller scroll the list)
		fastScroller.setRecyclerView(recyclerView);
		//Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
		recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

        // We create our DragSortRecycler, and set it as a decorator and touch listener.
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        // Drags start only from the view with id icon in each row.
        dragSortRecycler.setViewHandleId(R.id.icon);

        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                int posMax = Math.max(from, to);
                int posMin = Math.min(from, to);
                // Moves with either end outside the playlist are ignored, leaving data and list
                // untouched.
                if (posMin < 0 || posMax >= playlist.size())
                    return;
                
                // Remove then insert shifts the items between the two positions by one. For
                // example, in a playlist of 5, moving from 1 to 4 removes index 1, leaving 4
                // items, then adds at 4, the end.
                PlaylistItem item = playlist.remove(from);
                playlist.add(to, item);

                // The list is told about the move only after the data changed, so the rows it
                // rebinds match the playlist.
                adapter.notifyItemMoved(from, to);
            }
        });

        recyclerView.addItemDecoration(dragSortRecycler);
        recyclerView.addOnItemTouchListener(dragSortRecycler);

        // The usage hint appears every time onCreate runs.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.getString(R.string.hint_edit_playing_list));
        dialog.setPositiveButton(this.getString(R.string.understand), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's hold on this activity once it is destroyed.
        if (adapter != null)
            adapter.releaseActivityReference();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_playlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves without saving; moves made so far stay only in memory and are lost
                // with the activity.
                finish();
                break;
            case R.id.action_save_playlist:
                saveCachesAndFinish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    protected void saveCachesAndFinish() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, 
                getString(R.string.loading_title), getString(R.string.loading_content));                
        new Thread(new Runnable() {
            public void run() {
                try {
                    // MODE_PRIVATE overwrites the whole file with every playlist, not only the
                    // edited one.
                    FileOutputStream fos = openFileOutput("playlist_list.dat", Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
                    os.writeObject(playlists);
                    os.close();
                    fos.close();
                } catch (Exception e) {
                    // A failed write is only logged; the screen still closes with RESULT_OK.
                    Log.d("debug", "Error writing Playlist List to cache: " + e.getLocalizedMessage());
                }
                // Dismissing the dialog, setting the result and finishing run on the UI thread,
                // hence the hop back.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        // When this activity is embedded in a parent activity, the result is set
                        // on the parent instead.
                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK, new Intent());
                        } else {
                            getParent().setResult(Activity.RESULT_OK, new Intent());
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
