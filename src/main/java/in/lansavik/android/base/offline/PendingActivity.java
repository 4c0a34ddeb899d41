/*
 * Screen that lists offline submissions saved as JSON files in the cache's pending directory, each
 * row offering submit or delete through PendingAdapter. onCreate loads every readable file into
 * pendingList. It then either finishes at once with RESULT_OK when nothing is pending, or hands
 * the list to the adapter, which handles uploads and deletes from then on. onDestroy cancels any
 * upload still running and detaches the adapter from it.
 */
package in.lansavik.android.base.offline;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.gson.JsonSyntaxException;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.LayoutResources;
import in.lansavik.android.base.model.Pending;
import in.lansavik.android.base.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PendingActivity extends ListActivity {

	private List<Pending> pendingList;
	private PendingAdapter adapter;

	private static String TAG = "PendingActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.pending_activity_fragment);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		pendingList = new ArrayList<Pending>();
		loadPendingFiles();
		// RESULT_OK tells the caller nothing is left to send, the same result the adapter sets
		// after a successful upload.
		if (pendingList.size() == 0) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			// Passing true makes the adapter close this screen once its last row is removed.
			adapter = new PendingAdapter(this, pendingList, true);
			setListAdapter(adapter);
		}
	}

	private void loadPendingFiles() {
		pendingList.clear();
		// The adapter deletes files from this same directory, using the file name stored on each
		// item.
		File dir = new File(getCacheDir(), "pending");
		File[] files = dir.listFiles();
		// The directory may not exist yet
		if (files == null)
			return;
		for (File f : files) {
			String jsonFile = Util.readFile(this, f);
			if (jsonFile == null)
				continue;
			try {
				Pending pending = JsonMapper.getInstance().fromJson(jsonFile, Pending.class);
				// An empty file parses to null and is left on disk too.
				if (pending == null)
					continue;
				// The file name is the only link from a row back to its file on disk, and
				// deletePending needs it.
				pending.setFilename(f.getName());
				pendingList.add(pending);
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "Invalid JSON: " + jsonFile);
      }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is null when onCreate finished early because the list was empty.
		if (adapter != null) {
			adapter.cancelUpload();
		}
	}
}
