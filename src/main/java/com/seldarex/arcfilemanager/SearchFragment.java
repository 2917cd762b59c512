/*
 * Runs a file-name search under a start directory and lists the matches, switching one screen
 * between a search form (the scroll view) and a results list. A click on the search button reads
 * the form into fields, then starts a background task that walks the tree and fills the shared
 * adapter only when it finishes. The back key and the home button either return from the results
 * to the form, cancelling any running search, or finish the hosting activity. Choosing a directory
 * or archive hands its path back to the caller as a result; any other file opens in an external
 * viewer.
 */
package com.seldarex.arcfilemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldarex.arcfilemanager.adapter.FileManagerAdapter;
import com.seldarex.arcfilemanager.adapter.FileManagerListAdapter;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private EditText searchTxt;
	private ImageButton searchButton;
	private RadioButton searchDir;
	private CheckBox searchSubdir;
	private CheckBox includeSubdir;
	private CheckBox caseInsensetive;
	private EditText sizeGreater;
	private Spinner sizeGreaterSpinner;
	private EditText sizeSmaller;
	private Spinner sizeSmallerSpinner;
	private ProgressBar searchProgress;
	private ScrollView searchScroll;
	private ListView listView;
	private FileManagerAdapter mAdapter;
	
	private String searchText;
	/**
	 * Lower size bound in bytes; -1, or any value of zero or less, means no lower bound.
	 */
	private long sizeGreat;
	/**
	 * Upper size bound in bytes, with the same rule as sizeGreat.
	 */
	private long sizeSmall;
	private long newerDate;
	private long olderDate;
	/**
	 * True when the case-insensitive box is unchecked.
	 */
	private boolean isCaseSensetive;
	private boolean isIncludeSubdir;
	private boolean isSearchSubfolder;
	private String currentDir;
	/**
	 * Kept so processBack can cancel the search that is running.
	 */
	private SearchAsyncTask searchTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets the home button reach onOptionsItemSelected.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View root = inflater.inflate(R.layout.fragment_search_layout, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		searchTxt = getView().findViewById(R.id.search_txt);
		searchButton = getView().findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		searchDir = getView().findViewById(R.id.search_dir);
		// The start directory comes from the hosting activity's intent and is shown as the radio
		// button's label; advancedSearch reads that label back as the search root.
		currentDir = getActivity().getIntent().getStringExtra("current_dir");
		searchDir.setText(currentDir);
		includeSubdir = getView().findViewById(R.id.include_subdir);
		searchSubdir = getView().findViewById(R.id.search_subdir);
		caseInsensetive = getView().findViewById(R.id.case_insensitive);
		sizeGreater = getView().findViewById(R.id.size_greater);
		sizeGreaterSpinner = getView().findViewById(R.id.size_greater_spinner);
		sizeSmaller = getView().findViewById(R.id.size_smaller);
		sizeSmallerSpinner = getView().findViewById(R.id.size_smaller_spinner);
		searchProgress = getView().findViewById(R.id.listing_progress);
		searchScroll = getView().findViewById(R.id.search_scroll);
		listView = getView().findViewById(R.id.list_file_list);
		mAdapter = new FileManagerListAdapter(getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		if (SettingsActivity.isUseFastScroll(getActivity())) {
			listView.setFastScrollEnabled(true);
		}
		// When the adapter already holds items, the results list is shown instead of the form.
		if (mAdapter.getCount() > 0){
			searchScroll.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Consumes only the back key, routing it to processBack; every other key returns false and is
	 * left to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			processBack();
			return true;
		}

		return false;
	}
	
	private void processBack() {
		// A hidden form means the results are on screen, so back returns to the form; otherwise it
		// leaves the activity.
		if (searchScroll.getVisibility() == View.GONE) {
			if (searchTask != null) {
				// With false the background thread is not interrupted; search stops at its next
				// isCancelled check, which comes at the start of each directory, and onPostExecute
				// then does not run.
				searchTask.cancel(false);
			}
			searchScroll.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		} else {
			getActivity().finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			processBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			// The list is shown before advancedSearch, so an empty query still leaves an empty
			// list on screen.
			searchScroll.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			advancedSearch();
			break;
		}

	}
	
	private void advancedSearch() {
		if (searchTxt.getText().toString().length() <= 0)
			return;
		
		File dir = new File(searchDir.getText().toString());
		searchText = searchTxt.getText().toString();
		// For a case-insensitive search the query is lowercased once here, and search lowercases
		// each name to match.
		isCaseSensetive = !caseInsensetive.isChecked();
		if (!isCaseSensetive) {
			searchText = searchText.toLowerCase();
		}
		
		sizeGreat = -1;
		if (sizeGreater.getText().toString().length() > 0) {
			try {
				sizeGreat = Long.parseLong(sizeGreater.getText().toString());
				
				// Spinner positions 1, 2 and 3 scale the value by 1024, 1024² and 1024³; 0 leaves
				// it in bytes. For example "5" at position 2 gives 5 × 1024 × 1024 = 5242880
				// bytes.
				int gIndex = sizeGreaterSpinner.getSelectedItemPosition();
				if (gIndex == 1) {
					sizeGreat = sizeGreat * 1024;
				} else if (gIndex == 2) {
					sizeGreat = sizeGreat * 1024 * 1024;
				} else if (gIndex == 3) {
					sizeGreat = sizeGreat * 1024 * 1024 * 1024;
				}
			} catch (Exception e) {
				// Text that does not parse as a long falls back to no bound rather than stopping
				// the search.
				sizeGreat = -1;
				e.printStackTrace();				
			}
		}
		
		sizeSmall = -1;
		if (sizeSmaller.getText().toString().length() > 0) {
			try {
				sizeSmall = Long.parseLong(sizeSmaller.getText().toString());
				
				int sIndex = sizeSmallerSpinner.getSelectedItemPosition();
				if (sIndex == 1) {
					sizeSmall = sizeSmall * 1024;
				} else if (sIndex == 2) {
					sizeSmall = sizeSmall * 1024 * 1024;
				} else if (sIndex == 3) {
					sizeSmall = sizeSmall * 1024 * 1024 * 1024;
				}
			} catch (Exception e) {
				sizeSmall = -1;
				e.printStackTrace();				
			}
		}
		
		isSearchSubfolder = searchSubdir.isChecked();
		isIncludeSubdir  = includeSubdir.isChecked();
		
		searchTask = new SearchAsyncTask();
		searchTask.execute(dir);
	}
	
	private void openFileWithExternal(FileInfoEx fileInfo) {
		File f = fileInfo.file;
		
		String mimeType = Utils.getMimeTypeForFile(fileInfo);
		if (mimeType == null) {
			mimeType = "*/*";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is shared through the app's provider, whose authority is the package name plus
		// ".provider", and the read-grant flag lets the receiving app open that URI.
		intent.setDataAndType(ArcFileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", f), mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "No activity found", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfoEx fileInfo = (FileInfoEx) mAdapter.getItem(position);

		// Directories and archives are not opened here: their absolute path goes back to the
		// caller under "FILE_NAME" and this activity finishes.
		if (fileInfo.dir || fileInfo.isArchive()) {
			Intent data = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER");
			data.putExtra("FILE_NAME", fileInfo.file.getAbsolutePath());
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			return;
		}

		openFileWithExternal(fileInfo);
	}
	
	
	/**
	 * Collects matches in its own list on the background thread and hands them to the adapter only
	 * in onPostExecute, on the UI thread.
	 */
	private class SearchAsyncTask extends AsyncTask<File, FileInfoEx, Boolean>{
		private List<FileInfoEx> searchResult = new ArrayList<FileInfoEx>();
		
		@Override
		protected void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled search only hides the progress bar; its partial results are never shown.
			searchProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mAdapter.setFileList(searchResult);
			mAdapter.notifyDataSetChanged();
			searchProgress.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(File... params) {
			File searchDir = params[0];
			search(searchDir);
			
	        // Results are sorted once, after the whole walk, using FileComparator.
	        Collections.sort(searchResult, new FileComparator(getActivity()));
			return true;
		}
		
		/**
		 * Walks the tree depth first. listFiles returns null for a directory that cannot be
		 * listed, and that directory is skipped.
		 */
		private void search(File dir) {
			
			if (isCancelled()) {
				return;
			}
			
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				if (f.isDirectory()) {
					// A directory is listed only when its name matches and include-subdir is
					// checked; the size bounds never apply to directories.
					if (isIncludeSubdir) {
						String fileName = f.getName();
						if (caseInsensetive.isChecked()) {
							fileName = fileName.toLowerCase();
						}
						if (fileName.contains(searchText)) {
							searchResult.add(new FileInfoEx(f));
						}				
					}
					if (isSearchSubfolder) {
						search(f);
					}
				} else if (f.isFile()){
					String fileName = f.getName();
					if (caseInsensetive.isChecked()) {
						fileName = fileName.toLowerCase();
					}
					if (fileName.contains(searchText)) {
						// Both bounds are inclusive: with sizeGreat 1024, a file of exactly 1024
						// bytes passes.
						if ((sizeGreat <= 0 || f.length() >= sizeGreat) &&
								(sizeSmall <= 0 || f.length() <= sizeSmall)) {
							searchResult.add(new FileInfoEx(f));
						}
					}
				}
			}
		}
		 
	};
}
