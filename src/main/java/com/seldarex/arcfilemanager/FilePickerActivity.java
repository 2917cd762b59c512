/*
 * Lets the user browse the device's folders and either pick one file for a content request, pick a
 * folder, or mark several files, then returns the choice to the caller as a result. onCreate reads
 * the intent to set the mode, the start folder and the extension filter, and onResume builds the
 * adapter and fills the list. refreshFilesList rebuilds the shared mFiles list from mDirectory
 * through the filter and the sort order. Clicks, the back key and the menu change mDirectory and
 * refresh again, and the OK button packs the current folder or the selected paths into the result
 * intent.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldarex.arcfilemanager.adapter.FileManagerAdapter;
import com.seldarex.arcfilemanager.adapter.FileManagerGridAdapter;
import com.seldarex.arcfilemanager.adapter.FileManagerListAdapter;
import com.seldarex.arcfilemanager.adapter.FilePickerAdapter;
import com.seldarex.arcfilemanager.dialog.CreateNewDialog;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Intent extra keys for the start folder, the hidden-file flag and the accepted extensions;
	 * EXTRA_FILE_PATH is also the key under which a picked folder is returned.
	 */
	public final static String EXTRA_FILE_PATH = "file_path";
	public final static String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	public final static String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

	/**
	 * Keys read from the starting intent; PICK_DIRECTORY is tested only for presence, never for
	 * its value.
	 */
	public static final String PICK_DIRECTORY = "pick_directory";
	public static final String PICK_TYPE = "pick_type";
	public static final String ACTIVITY_TITLE = "activity_title";

	/**
	 * With this PICK_TYPE the OK button reads "Extract here" and the result echoes the archive
	 * path and selected path back.
	 */
	public static final int PICK_TYPE_EXTRACT_FOLDER = 1;

	public static final String SELECTED_FILE_PATH = "selected_file_path";
	public static final String EXTRA_ARC_PATH = "arc_src_path";

	/** The directory to display when opened **/
	private static final String DEFAULT_INITIAL_DIRECTORY = File.separator;
	/**
	 * Folder being shown; every navigation step replaces it and then calls refreshFilesList.
	 */
	protected File mDirectory;
	/**
	 * Cleared and refilled in place on each refresh, so the list object handed to the adapter
	 * through setFileList stays the same.
	 */
	protected ArrayList<FileInfoEx> mFiles;
	protected FileManagerAdapter mAdapter;
	protected boolean mShowHiddenFiles = false;
	protected String[] acceptedFileExtensions;

	private ExtensionFilenameFilter filter;
	/**
	 * True when the caller asked for a folder; with no extensions set, the filter then shows
	 * folders only.
	 */
	private boolean pickingDir;
	/**
	 * True only for ACTION_GET_CONTENT, where a file tap returns a content URI right away.
	 */
	private boolean intentTypeGetContent;

	private ListView listView;
	private GridView gridView;
	private Button okButton;
	private Button cancelButton;
	private TextView currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme handling
		setTheme(SettingsActivity.getAppTheme(FilePickerActivity.this));
		super.onCreate(savedInstanceState);

		// Set content view
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rootView = layoutInflater.inflate(
				R.layout.file_picker_empty_view, null);
		setContentView(rootView);
		currentDir = findViewById(R.id.current_dir);
		listView = findViewById(R.id.list_view);

		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(R.id.empty_list_view));
		gridView = findViewById(R.id.grid_file_list);
		gridView.setEmptyView(findViewById(R.id.empty_list_view));
		gridView.setOnItemClickListener(this);

		mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
		mFiles = new ArrayList<FileInfoEx>();
		// Both mode flags are still false here, so this first call always installs
		// FilePickerAdapter; onResume calls it again once the flags are set.
		setAppropriateAdapter();
		acceptedFileExtensions = new String[]{};

		okButton = findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(this);

		// A content request ignores the extras and starts in the home folder from settings, with
		// no extension limit.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
			this.setTitle("Select a file");
			mDirectory = new File(SettingsActivity.getHomePath(FilePickerActivity.this));
			mShowHiddenFiles = SettingsActivity.isShowHiddenFiles(FilePickerActivity.this);
			filter = new ExtensionFilenameFilter(acceptedFileExtensions);
			pickingDir = false;
			intentTypeGetContent = true;
			this.findViewById(R.id.file_picker_directory).setVisibility(View.GONE);

		} else {
			// get passed in directory if any
			if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
				mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
			}

			// get hidden files flag
			if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
				mShowHiddenFiles = getIntent().getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
			}

			if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
				ArrayList<String> collection = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
				// An empty extension array means that every file passes the filter.
				acceptedFileExtensions = collection.toArray(new String[collection.size()]);
			}
			filter = new ExtensionFilenameFilter(acceptedFileExtensions);

			// Only the presence of the extra is checked, so any value, even false, turns on folder
			// picking.
			pickingDir = getIntent().hasExtra(PICK_DIRECTORY);

			// getIntExtra defaults to -1, which never equals PICK_TYPE_EXTRACT_FOLDER, so a
			// missing or other type keeps the default label.
			if (getIntent().hasExtra(PICK_TYPE)
					&& getIntent().getIntExtra(PICK_TYPE, -1) == PICK_TYPE_EXTRACT_FOLDER) {
				okButton.setText("Extract here");
			}

			if (getIntent().hasExtra(ACTIVITY_TITLE)) {
				this.setTitle(getIntent().getStringExtra(ACTIVITY_TITLE));
			}

			intentTypeGetContent = false;
		}
	}

	/**
	 * Folder picking and content requests use the list or grid adapter chosen in settings, and
	 * plain file picking always uses FilePickerAdapter in the list; the unused view is hidden and
	 * detached.
	 */
	private void setAppropriateAdapter() {
		if (pickingDir || intentTypeGetContent) {
			if (SettingsActivity.isUsingListAdapter(FilePickerActivity.this)) {
				mAdapter = new FileManagerListAdapter(this);
				listView.setAdapter(mAdapter);
				gridView.setAdapter(null);
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				mAdapter = new FileManagerGridAdapter(this);
				gridView.setAdapter(mAdapter);
				listView.setAdapter(null);
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		} else {
			mAdapter = new FilePickerAdapter(this, null);
			listView.setAdapter(mAdapter);
			gridView.setAdapter(null);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		mAdapter.setFileList(mFiles);
	}

	@Override
	protected void onResume() {
		// The adapter is rebuilt on every resume so that a list/grid change made in settings takes
		// effect.
		setAppropriateAdapter();
		 refreshFilesList();
		super.onResume();
	}

	/**
	 * Updates the list view to the current directory
	 */
	public synchronized void refreshFilesList() {
		// Scroll position is saved only for the list adapter, because the grid is not restored
		// afterwards.
		int position = 0;
		int top = 0;
		if (mAdapter instanceof FileManagerListAdapter){
			position = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(0);
			if (view != null) {
				top = view.getTop();
			}
		}
		mFiles.clear();
		// Tells the adapter the list is empty before the folder is read, so it never draws rows
		// for entries that were just removed.
		mAdapter.notifyDataSetChanged();
		// listFiles returns null when the folder can't be read, and this leaves only the up entry
		// or an empty list.
		File[] files = mDirectory.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File file : files) {
				// Hidden files show when the EXTRA_SHOW_HIDDEN_FILES value kept in mShowHiddenFiles
				// or the live setting allows them.
				if (!file.isHidden() || mShowHiddenFiles || SettingsActivity.isShowHiddenFiles(FilePickerActivity.this)) {
					FileInfoEx newFile = new FileInfoEx();
					newFile.fileName = file.getName();
					newFile.dir = file.isDirectory();
					newFile.lastModified = file.lastModified();
					newFile.size = file.length();
					newFile.checked = false;
					newFile.file = file;
					mFiles.add(newFile);
				}
			}
			// Sorting happens before the up entry is added, so that entry always stays at index 0.
			Collections.sort(mFiles, new FileComparator());
		}
		// The up entry's file is null; onItemClick handles position 0 before it ever reads the
		// file.
		if(mDirectory.getParent() != null) {
			// entry for moving one level up
			FileInfoEx newFile = new FileInfoEx();
			newFile.fileName = "|^";
			newFile.file = null;
			mFiles.add(0, newFile);
		}
		mAdapter.notifyDataSetChanged();
		if (mAdapter instanceof FileManagerListAdapter){
			listView.setSelectionFromTop(position, top);
		}
		// Makes the menu be prepared again so that onPrepareOptionsMenu runs.
		invalidateOptionsMenu();
	}

	@Override
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();
	}

	/**
	 * Folders always come first, sorted by name; files use the order read from settings once, when
	 * the comparator is built.
	 */
	private class FileComparator implements Comparator<FileInfoEx> {
		private int sortBy;

		public FileComparator() {
			sortBy = SettingsActivity.getSortFilesBy(FilePickerActivity.this);
		}

		public int compare(FileInfoEx f1, FileInfoEx f2) {
			if (f1 == f2) {
				return 0;
			}
			// For example, a folder and a file give -1, so the folder sorts ahead of the file.
			if (f1.dir && !f2.dir) {
				return -1;
			} else if (!f1.dir && f2.dir) {
				return 1;
			} else if (f1.dir && f2.dir) {
				return f1.fileName.compareToIgnoreCase(f2.fileName);
			} else {
				switch(sortBy)
				{
					case 0 :
						return f1.fileName.compareToIgnoreCase(f2.fileName);
					case 1 :
						// Equal sizes or times fall back to the name.
						if (f1.size == f2.size)
							return f1.fileName.compareToIgnoreCase(f2.fileName);
						// Ascending size: 10 bytes against 20 bytes gives -1, so the smaller file
						// comes first.
						return f1.size > f2.size ? 1 : -1;
					case 2:
						if (f1.lastModified == f2.lastModified)
							return f1.fileName.compareToIgnoreCase(f2.fileName);
						// Ascending time, so older files come first.
						return f1.lastModified > f2.lastModified ? 1 : -1;
					case 3 :
						// Files are grouped by extension, and files with the same extension are
						// sorted by name.
						int res = f1.getExtension().compareToIgnoreCase(f2.getExtension());
						if (res == 0) {
							return f1.fileName.compareToIgnoreCase(f2.fileName);
						}
						return res;
					// An unknown sort value treats all files as equal, leaving them in the order
					// that sort keeps.
					default : return 0;
				}
			}
		}
	}

	/**
	 * This will take care of the back press event
	 * We will go up one directory every time we press back until
	 * such time that we can no longer go higher
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At the root getParentFile is null, so the key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mDirectory.getParentFile() != null) {
			mDirectory = mDirectory.getParentFile();
			refreshFilesList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the up entry only when a parent exists; at the root it is a real entry.
		if (position == 0 && mDirectory.getParent() != null) {
			// handle moving to the higher directory and abort further tests
			mDirectory = mDirectory.getParentFile();
			refreshFilesList();
			return;
		}
		FileInfoEx fileInfoEx = (FileInfoEx) mAdapter.getItem(position);
		if (!fileInfoEx.dir) {
			// return the file directly for GET_CONTENT, otherwise toggle its selection
			if (intentTypeGetContent) {
				Intent intent = new Intent();
				// The file is shared as a content URI through ArcFileProvider with the authority
				// "<package>.provider", and read permission is granted to the receiver.
				intent.setData(ArcFileProvider.getUriForFile(this, getPackageName() + ".provider", fileInfoEx.file));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				mAdapter.togglePosition(position);
			}
			return;
		}
		// Tapping a folder opens it.
		mDirectory = fileInfoEx.file;
		refreshFilesList();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.dialogButtonOK) {
			if (pickingDir) {
				// Get current directory, it is a returned extra
				Intent intent = new Intent();
				// For extraction, the archive path and optional selected path from the starting
				// intent are copied into the result, so the caller gets them back along with the
				// chosen folder.
				if (getIntent().hasExtra(PICK_TYPE)
						&& getIntent().getIntExtra(PICK_TYPE, -1) == PICK_TYPE_EXTRACT_FOLDER) {
					intent.putExtra(EXTRA_ARC_PATH, getIntent().getStringExtra(EXTRA_ARC_PATH));
					if (getIntent().hasExtra(SELECTED_FILE_PATH)) {
						intent.putExtra(SELECTED_FILE_PATH,
								getIntent().getStringExtra(SELECTED_FILE_PATH));
					}
				}
				intent.putExtra(EXTRA_FILE_PATH, mDirectory.getAbsolutePath());
				setResult(RESULT_OK, intent);
			} else {
				// Returns the absolute paths of the rows marked through togglePosition, under the
				// key "selected_files".
				List<FileInfoEx> selectedFiles = mAdapter.getSelectedItemsInfo();
				ArrayList<String> list = new ArrayList<>();
				for (int i=0;i< selectedFiles.size();i++){
					list.add(selectedFiles.get(i).file.getAbsolutePath());
				}
				Intent intent = new Intent();
				intent.putStringArrayListExtra("selected_files", list);
				setResult(RESULT_OK, intent);
			}
			finish();
		} else if (v.getId() == R.id.dialogButtonCancel) {
			// If Canceled
			finish();
		}
	}

	/**
	 * This will accept only files that are listed in the call
	 * or directories if and only if we are picking directories
	 */
	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] mExtensions;

		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}

		/**
		 * Folders always pass, so the user can still move through folders; a file passes if its
		 * name ends with any listed extension, and the check is case-sensitive, so ".zip" accepts
		 * "a.zip" but not "a.ZIP" or "a.rar".
		 */
		public boolean accept(File dir, String filename) {
			if (new File(dir, filename).isDirectory()) {
				// Accept all directory names
				return true;
			}
			if (mExtensions != null && mExtensions.length > 0) {
				for(int i = 0; i < mExtensions.length; i++) {
					if (filename.endsWith(mExtensions[i])) {
						// The filename ends with the extension
						return true;
					}
				}
				// The filename did not match any of the extensions
				return false;
			}
			// No extensions has been set. Accept all file extensions.
			return !pickingDir;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_picker_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The create-folder item is shown only when the caller asked for folder picking.
		if (!getIntent().hasExtra(PICK_DIRECTORY)) {
			// hide create folder menu item
			menu.findItem(R.id.menu_create_folder).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_create_folder) {
			CreateNewDialog cnd = new CreateNewDialog(FilePickerActivity.this, mDirectory, 0);
			cnd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Refreshes after the dialog closes, so a new folder shows up in the list.
					refreshFilesList();
				}
			});
			cnd.show();
		}

		return super.onOptionsItemSelected(item);
	}
}
