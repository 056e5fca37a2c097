/*
 * Shows a grid of albums, first from a list serialized in app-private storage and then from a web
 * API that is asked only for changes. A worker thread reads the cached list and posts it to the UI
 * thread through setListData, which then starts UpdateTask; its result goes back through
 * setListData with caching turned on. The last server checksum is kept in the session and sent
 * with the next request. The albums field is shared by the grid, the cache writer and
 * coverImageUrl.
 */
package com.galtatec.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListFragment extends Fragment {

	public static final String ALBUM_CACHE_FILENAME = "album_list.dat";

	protected int selectedAlbumId;
	protected String selectedAlbumTitle;

	/**
	 * Null until a list has been shown or coverImageUrl has read the cache; setListData replaces
	 * it only with a non-null list.
	 */
	protected ArrayList<AlbumItem> albums = null;
	protected GridView gridview;
	protected AlbumListGridAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.album_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gridview = (GridView) getView().findViewById(R.id.gridview);
		// Three columns in portrait, five in any other orientation.
		gridview.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);

		loadFromCacheThenUpdateFromNetwork();
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The grid is gone with the view, so the adapter's image loader and activity reference are
		// dropped.
		if (adapter != null)
			adapter.releaseActivityReference();
	}

	public void loadFromCacheThenUpdateFromNetwork() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<AlbumItem> albums = null;
				// Any failure, such as a missing file on first run, leaves albums null, which
				// setListData ignores, so the grid stays empty until the network answers.
				try (FileInputStream fis = getActivity().openFileInput(ALBUM_CACHE_FILENAME);
					 ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
					albums = (ArrayList<AlbumItem>) is.readObject();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ArrayList<AlbumItem> finalAlbum = albums;
				// Posting through the grid moves setListData onto the UI thread, which owns the
				// view.
				gridview.post(new Runnable() {
					@Override
					public void run() {
						// false because this data just came from the cache, so writing it back
						// would only repeat it.
						setListData(finalAlbum, false);

						ExecutorService pool = Executors.newFixedThreadPool(5);
						// Started after the cached list is in place, so onPreExecute sees its item
						// count.
						new UpdateTask().executeOnExecutor(pool);
						pool.shutdown(); // the task still runs, then its thread ends
					}
				});
			}
		});
		t.start();
	}

	public void writeToCache(ArrayList<AlbumItem> arrayList) {
		try (FileOutputStream fos = getActivity().openFileOutput(ALBUM_CACHE_FILENAME, Context.MODE_PRIVATE);
			 ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos))) {
			os.writeObject(arrayList);
		} catch (Exception e) {
			getMainActivity().helper.debug("ERROR WRITE ALBUM CACHE: " + e.getLocalizedMessage());
		}
	}

	/**
	 * A null list, as from a failed cache read or an unchanged server list, leaves the current
	 * grid as it is. Otherwise the old adapter releases its activity reference before a fresh one
	 * replaces it.
	 */
	public void setListData(ArrayList<AlbumItem> albums, boolean writeCache) {
		if (albums != null) {
			if (adapter != null)
				adapter.releaseActivityReference();
			this.albums = albums;
			adapter = new AlbumListGridAdapter(getActivity(),
					R.layout.album_list_item, albums);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(new ItemClickListener());
			if (writeCache)
				writeToCache(albums);
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			AlbumItem album = (AlbumItem) adapterView.getItemAtPosition(position);
			selectedAlbumId = album.getId();
			selectedAlbumTitle = album.getTitle();

			Bundle bundle = new Bundle();
			bundle.putString("title", selectedAlbumTitle);
			bundle.putInt("position", position);
			Intent intent = new Intent(getMainActivity(), AlbumDetailsListActivity.class);
			intent.putExtras(bundle);
			// Started through MainActivity so the result is delivered there under
			// REQUEST_ALBUM_DETAILS.
			getMainActivity().startActivityForResult(intent, MainActivity.REQUEST_ALBUM_DETAILS);
		}
	}

	/**
	 * Reads the cache with the given context when no list is loaded yet, keeping it in albums,
	 * then scans for the first item with that id; a failed read or unknown id falls back to an
	 * empty string.
	 */
	public String coverImageUrl(int albumId, Context context) {
		if (albums == null) {
			try (FileInputStream fis = context.openFileInput(ALBUM_CACHE_FILENAME);
				 ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
				albums = (ArrayList<AlbumItem>) is.readObject();
			} catch (Exception e) {}
		}
		if (albums != null) {
			for (int i=0; i<albums.size(); i++) {
				AlbumItem item = albums.get(i);
				if (item.id == albumId)
					return item.coverImg;
			}
		}
		return "";
	}

	/** Private Class For AsyncTask To Get JSON Album List */
	private class UpdateTask extends AsyncTask<Void, Integer, ArrayList<AlbumItem>> {
		protected int itemCount;
		private String checksumFromServer = "";

		protected void onPreExecute() {
			itemCount = gridview.getCount();
		}
		protected ArrayList<AlbumItem> doInBackground(Void... dummy) {
			ArrayList<AlbumItem> albumArray = null;
			try {
				if (!isAdded()) return null;
				// Taken while attached: the activity may be gone once the server answers.
				Helper helper = getMainActivity().helper;

				String checksum = "";
				// With an empty grid the stored checksum is not sent, so a cached checksum cannot
				// suppress the download of a list the grid lacks.
				if (itemCount > 0)
					checksum = helper.getSession().getString("checksumOfLastAlbumList", "");

				String enableEnglishSongs = "0";
				if (helper.getSession().getBoolean("enableEnglishSongs", false))
					enableEnglishSongs = "1";

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("checksum", checksum);
				params.put("enableEnglishSongs", enableEnglishSongs);

				JSONObject jObj = (JSONObject) helper.getJsonFromWebAPI("ajax_album_list_json.php", params);

				if (isCancelled() || jObj == null) return null;

				// A matching checksum means the server list is unchanged; returning null leaves
				// the grid and cache as they are.
				if (jObj.getString("checksum").equals(checksum)) return null;
				checksumFromServer = jObj.getString("checksum");

				albumArray = new ArrayList<AlbumItem>();
				JSONArray json = jObj.getJSONArray("data");
				int numItem = json.length();
				for (int index=0; index<numItem; index++) {
					// Each row is an array read by position: id, title, description, details,
					// cover image and mtime.
					JSONArray jsonItem = json.getJSONArray(index);
					int id = jsonItem.getInt(0);
					String title = jsonItem.getString(1);
					String desc = jsonItem.getString(2);
					String details = jsonItem.getString(3);
					String coverImg = jsonItem.getString(4);
					int mtime = jsonItem.getInt(5);

					albumArray.add(new AlbumItem(id, title, desc, details, coverImg, mtime));
					helper.debug("UPDATE FROM SERVER: " + title);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("debug", "PARSE ALBUM JSON ERROR: " + e.getLocalizedMessage());
				// A malformed response drops the whole update rather than showing a partial list.
				return null;
			}
			return albumArray;
		}
		protected void onPostExecute(ArrayList<AlbumItem> arrayList) {
			// Results that arrive after the fragment is detached are dropped. The checksum is
			// stored only with a list that was shown and cached.
			if (isAdded() && arrayList != null) {
				setListData(arrayList, true);
				getMainActivity().helper.getSession().putString("checksumOfLastAlbumList", checksumFromServer);
			}
			finishIt();
		}
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation skips onPostExecute, so finishIt is called here as well.
			finishIt();
		}
		public void finishIt() { }
	}

}
