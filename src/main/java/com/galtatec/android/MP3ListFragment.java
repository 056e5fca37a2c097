/*
 * Shows the song list in a RecyclerView with a fast scroller and a section-title popup, and
 * refreshes the list from a web API in an AsyncTask. onCreateView wires the adapter, layout
 * manager, scroller and indicator. onActivityCreated shows a progress dialog when the activity has
 * no list yet, then starts the update. The task sends the checksum of the last list. When the
 * server answers with a different checksum, the rows are parsed into MP3ListItem objects, handed
 * to the activity, and the adapter is refreshed with its section index rebuilt; an unchanged
 * checksum leaves the list as it is.
 */
package com.galtatec.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtatec.android.vertical.VerticalRecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MP3ListFragment extends Fragment {
	protected RecyclerView recyclerView = null;
	protected SearchResultListAdapter adapter = null;

	protected boolean killAllThread = false;

	/**
	 * True from onPreExecute until finishIt.
	 */
	protected boolean updatingListFromServer = false;

	/**
	 * Created only for the first load, when the activity has no list yet.
	 */
	protected ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.mp3_list, container, false);

		adapter = new SearchResultListAdapter(getMainActivity());
		recyclerView = (RecyclerView) v.findViewById(R.id.cardList);
		// The RecyclerView's own size does not depend on its content, so layout passes can be
		// skipped on data changes.
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);

		VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) v
				.findViewById(R.id.fast_scroller);
		// Connect the recycler to the scroller (to let the scroller scroll the
		// list)
		fastScroller.setRecyclerView(recyclerView);

		MP3SectionTitleIndicator sectionTitleIndicator = (MP3SectionTitleIndicator) v
				.findViewById(R.id.fast_scroller_section_title_popup);
		// Connect the scroller to the indicator (to let the scroller notify the
		// text view)
		fastScroller.setSectionIndicator(sectionTitleIndicator);

		// Connect the recycler to the indicator (to let the recycler scroll
		// the scroller's handle)
		recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog appears only on the first load, when the activity has no list yet.
		if (getMainActivity().mp3List == null
				|| getMainActivity().mp3List.size() == 0) {
			progressDialog = ProgressDialog.show(getMainActivity(),
					getString(R.string.first_loading_title),
					getString(R.string.first_loading_content));
		}

		updateFromServer();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// With the adapter set to null, refresh does nothing until onCreateView builds a new one.
		if (adapter != null) {
			adapter.releaseActivityReference();
			adapter = null;
		}
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Does nothing when there is no view; the section index is rebuilt only when the data itself
	 * changed.
	 */
	public void refresh(boolean rebuildSectionIndex) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();

			if (rebuildSectionIndex) {
				adapter.buildSectionIndex();
			}
		}
	}

	protected void onActivityDestroy() {
		getMainActivity().helper.debug("[mp3 list fragment] on destroy");

		killAllThread = true;
	}

	public void updateFromServer() {
		UpdateTask task = new UpdateTask();

		// Each call creates its own pool; shutdown lets the submitted task finish before the
		// pool's threads end.
		ExecutorService exe = Executors.newFixedThreadPool(5);
		task.executeOnExecutor(exe);
		exe.shutdown(); // the task still runs, then its thread ends
	}

	/**
	 * A null or empty list is ignored, so a failed or unchanged update keeps the current list.
	 */
	protected void setListData(ArrayList<MP3ListItem> arrayList,
			boolean cacheIt) {
		if (arrayList == null || arrayList.size() == 0) {
			return;
		}

		getMainActivity().setMP3Source(arrayList, true);

		refresh(true);
	}

	private class UpdateTask extends AsyncTask<Void, Integer, ArrayList<MP3ListItem>> {
		// Taken while attached: the activity may be gone once the server answers.
		private final MainActivity activity = getMainActivity();

		@Override
		protected void onPreExecute() {
			updatingListFromServer = true;
		}

		@Override
		protected ArrayList<MP3ListItem> doInBackground(Void... dummy) {
			try {
				String checksum = "";

				// The checksum is sent only when a list is already shown; an empty checksum makes
				// any non-empty server checksum count as new.
				if (activity.mp3List != null
						&& activity.mp3List.size() != 0) {
					checksum = activity.helper.getSession()
							.getString("checksumOfLastMP3List", "");
				}

				// The preference is sent as "0" or "1".
				String enableEnglishSongs = "0";
				if (activity.helper.getSession().getBoolean(
						"enableEnglishSongs", false)) {
					enableEnglishSongs = "1";
				}

				activity.helper.debug("checksum from session: "
						+ activity.helper.getSession().getString(
								"checksumOfLastMP3List", ""));

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("checksum", checksum);
				params.put("enableEnglishSongs", enableEnglishSongs);

				JSONObject jsonData = (JSONObject) activity.helper
						.getJsonFromWebAPI("ajax_song_list_json.php", params);

				// The new checksum is stored in the session so that the next request can skip an
				// unchanged list.
				if (!isCancelled() && jsonData != null
						&& !jsonData.getString("checksum").equals(checksum)) {
					activity.helper.getSession().putString(
							"checksumOfLastMP3List",
							jsonData.getString("checksum"));
					activity.helper.debug("checksum loaded: "
							+ jsonData.getString("checksum"));

					ArrayList<MP3ListItem> list = new ArrayList<MP3ListItem>();

					JSONArray json = jsonData.getJSONArray("data");
					int numItem = json.length();
					// Each row is a positional array: id, album id, version id, title, album
					// title, version title, category, url, file time, file size, lyrics.
					for (int index = 0; index < numItem; index++) {
						JSONArray jsonMP3 = (JSONArray) json.getJSONArray(index);

						int id = jsonMP3.getInt(0);
						int albumId = jsonMP3.getInt(1);
						int versionId = jsonMP3.getInt(2);
						String title = jsonMP3.getString(3);
						String albumTitle = jsonMP3.getString(4);
						String versionTitle = jsonMP3.getString(5);
						String category = jsonMP3.getString(6);

						String url = jsonMP3.getString(7);
						int filemtime = jsonMP3.getInt(8);
						int filesize = jsonMP3.getInt(9);
						String lyrics = jsonMP3.getString(10);

						MP3ListItem item = new MP3ListItem(id, versionId,
								title, albumId, albumTitle, versionTitle,
								category, lyrics, url, filemtime, filesize);
						list.add(item);
					}

					return list;
				} else {
					activity.helper.debug("NO NEW MP3 DATA!");
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * finishIt runs whether or not the list was applied, so the progress dialog is always
		 * closed.
		 */
		protected void onPostExecute(ArrayList<MP3ListItem> list) {
			// A result that arrives after the fragment is detached is dropped.
			if (list != null && isAdded()) {
				setListData(list, true);
			}

			finishIt();
		}

		@Override
		protected void onCancelled() {
			// The cancel path also resets the flag and closes the dialog.
			super.onCancelled();

			finishIt();
		}

		public void finishIt() {
			updatingListFromServer = false;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

}
