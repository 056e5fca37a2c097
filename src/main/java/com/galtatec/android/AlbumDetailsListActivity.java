/*
 * Lists the songs of one album so the user can pick some and send them back to the caller. The
 * album index and title arrive as intent extras. The song and album lists are read from private
 * cache files, and every song whose album id matches is added to a Playlist. An adapter then shows
 * that playlist with checkboxes. The menu changes the selection through the adapter. play returns
 * the chosen ids and the playlist title as the activity result and closes the screen.
 */
package com.galtatec.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class AlbumDetailsListActivity extends ActionBarActivity {

	protected Helper helper;
    protected RecyclerView recyclerView = null;
    protected AlbumDetailsListAdapter adapter = null;
    protected LinearLayoutManager llm = null;
    protected Playlist playlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_details_list);
		
		Bundle b = getIntent().getExtras();
		String title = b.getString("title");
		// The position indexes the cached album list, so it must match the order stored in
		// album_list.dat.
		int position = b.getInt("position");
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
		
		this.helper = new Helper(this);

        ArrayList<MP3ListItem> mp3List = new ArrayList<MP3ListItem>();
        ArrayList<AlbumItem> albumList = new ArrayList<AlbumItem>();
        
        AlbumItem album;
        
        try {
    		
			// Both cached lists are read in order. On any failure, such as a missing file or a
			// position out of range, the error is only printed and the list stays empty.
			try (FileInputStream fis = this.openFileInput("mp3_list.dat");
				 ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
				mp3List = (ArrayList<MP3ListItem>) is.readObject();
			}
    		
			try (FileInputStream fis = this.openFileInput("album_list.dat");
				 ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
				albumList = (ArrayList<AlbumItem>) is.readObject();
			}
    		
			album = albumList.get(position);
    		
			// The playlist gets the whole song list as its source, then is filled only with the
			// ids and version ids of this album's songs.
			this.playlist = new Playlist(mp3List, album.getTitle(), true);
			for (MP3ListItem mp3 : mp3List) {
				// Songs are matched on the numeric album id, not on the title, so albums sharing a
				// title stay separate.
				if (mp3.albumId == album.id) {
					this.playlist.add(mp3.id, mp3.versionId);
				}
			}
			
        } catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading or matching replaces the playlist with a fresh one titled
			// from the intent extra, so the screen still opens.
			this.playlist = new Playlist(mp3List, title, true);
		}
        
		this.adapter = new AlbumDetailsListAdapter(this, playlist);
		this.recyclerView = (RecyclerView) findViewById(R.id.cardList);
		// Item changes never resize the RecyclerView, which lets it skip relayout on updates.
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setAdapter(this.adapter);
		this.llm = new LinearLayoutManager(this);
		this.llm.setOrientation(LinearLayoutManager.VERTICAL);
		this.recyclerView.setLayoutManager(this.llm);
		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is told to let go of this activity once it is destroyed.
        this.helper.releaseActivityReference();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_album_details, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items report true so the event is consumed. Only unknown items fall through to
		// the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.select_all:
				this.adapter.selectAll();
				break;
			case R.id.select_music:
				this.adapter.selectMusic();
				break;
			case R.id.select_sing:
				this.adapter.selectSing();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
	    return result;
	}
	
	public void back(View v) {
		finish();
	}
	
	public void play(View v) {
		Intent intent = new Intent();
		// The ids are the adapter's comma-joined selection, for example "101,205". They are listed
		// in selection order.
		intent.putExtra("ids", this.adapter.getSelectedUniqueIds());
		intent.putExtra("title", this.playlist.getTitle());
		// When this activity is embedded in a parent, the result is set on the parent so that the
		// original caller receives it.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
}
