/*
 * Shows one folder's contents as a list or grid and acts on taps and on selection actions. Listing
 * runs on a private HandlerThread: refreshFileList posts work to that thread, which reads
 * mDirectory once and builds sorted FileInfoEx rows with an up entry first. It then posts them to
 * the main thread for the adapter. Navigation writes mDirectory on the main thread while the
 * worker reads it, so the field is volatile. The fragment is the adapter's listener: it enters
 * folders, hands files to FileManagerActivity, and runs the rename, bookmark, details and share
 * actions. onResume reloads the listing each time.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldarex.arcfilemanager.bookmark.BookmarkHelper;
import com.seldarex.arcfilemanager.dialog.DetailsDialog;
import com.seldarex.arcfilemanager.dialog.RenameDialog;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListFragment extends Fragment implements FileListFragmentListener{

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Set from the arguments; a value of 1 or less gives a single-column list, and a larger value
     * gives a grid.
     */
    private int mColumnCount = 1;
    private MainActivity mActivity;
    private FileListRecyclerAdapter mAdapter;
    private Handler workHandler, mainHandler;
    private HandlerThread workThread;
    private volatile File mDirectory;

    public FileListFragment() {
    }

    public static FileListFragment newInstance(int columnCount) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // One worker thread runs every listing and bookmark task in the order posted, and keeps
        // file system access off the main thread.
        workThread = new HandlerThread("handlerThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // Created in onCreate on the main thread, so this handler delivers results there.
        mainHandler = new Handler();
        // onAttach runs before onCreate, so mActivity is already set when the home path is read.
        mDirectory = new File(SettingsActivity.getHomePath(mActivity));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return to the screen, so changes made elsewhere, such as renames or the
        // hidden-files setting, show up.
        refreshFileList();
    }

    @Override
    public void onDestroy() {
        if(workThread != null) {
            // Ends the worker; tasks posted after this are not run.
            workThread.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // If the root is not a FrameLayout, no adapter is created, and updateFileListInMain then
        // ignores results.
        View view = inflater.inflate(R.layout.fragment_filelist_layout, container, false);

        // Set the adapter
        if (view instanceof FrameLayout) {
            Context context = view.getContext();
            RecyclerView recyclerView = view.findViewById(R.id.list);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Starts empty; the first refresh fills it through setItems.
            mAdapter = new FileListRecyclerAdapter(context, new ArrayList<>(), this);
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;

    }

    /**
     * A tap on a row. The up entry moves to the parent folder, a folder is entered and relisted,
     * and a file goes to the open action with no refresh.
     */
    @Override
    public void onItemClick(FileInfoEx fileInfo) {
        // the "up" entry has no file; a file is opened as the selection bar's Open does
        if (fileInfo.file == null)
            mDirectory = mDirectory.getParentFile();
        else if (fileInfo.dir)
            mDirectory = fileInfo.file;
        else {
            // A singleton list, because onListItemAction reads its item from index 0.
            onListItemAction(Collections.singletonList(fileInfo), R.id.menu_open);
            return;
        }
        refreshFileList();
    }

    /**
     * Carries out an item of the selection's action bar; the single-item actions act on the first
     * item, since the bar shows them only for one.
     */
    @Override
    public void onListItemAction(final List<FileInfoEx> selectedList, int actionId) {
        // Needs a non-empty list; the adapter passes its selection only while at least one row is
        // selected.
        final FileInfoEx item = selectedList.get(0);
        switch (actionId) {
            case R.id.menu_open:
            case R.id.menu_open_archive:
                // A folder is entered here; FileManagerActivity opens archives and hands other
                // files on.
                if (item.dir) {
                    onItemClick(item);
                } else {
                    // An explicit intent to FileManagerActivity with the file as a file URI; the
                    // action string tells that activity what was asked.
                    Intent intent = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER", Uri.fromFile(item.file),
                            mActivity, FileManagerActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_rename:
                RenameDialog rd = new RenameDialog(mActivity, item.file);
                rd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refreshFileList();
                    }
                });
                rd.show();
                break;
            case R.id.menu_bookmark:
                // Captured now, so the worker and the toast use the activity that was current when
                // the action was picked.
                final Context context = mActivity;
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BookmarkHelper helper = new BookmarkHelper(context);
                        // The lookup and insert run on the worker; a second bookmark of the same
                        // item is refused, and the user is told so.
                        final boolean added = !helper.isBookmark(item);
                        if (added)
                            helper.addBookmark(item);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, added ? "Bookmark added" : "This " + (item.dir ? "folder" : "file")
                                        + " is already bookmarked", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
            case R.id.menu_details:
                new DetailsDialog(mActivity, item).show();
                break;
            case R.id.menu_send:
                // Each selected file becomes a content URI whose authority must match the one the
                // provider is registered under.
                ArrayList<Uri> uris = new ArrayList<>();
                for (FileInfoEx fex : selectedList)
                    uris.add(ArcFileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", fex.file));
                // One file uses ACTION_SEND with a single stream extra; two or more use
                // ACTION_SEND_MULTIPLE with a list extra.
                Intent shareIntent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("*/*");
                if (uris.size() == 1)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                else
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // Lets the receiving app read the shared content URIs.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_menu)));
                break;
        }
    }

    /**
     * Never lists on the caller's thread; the result arrives later through the main handler.
     */
    private void refreshFileList() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshFileListInThread();
            }
        });
    }

    private void refreshFileListInThread() {
        final ArrayList<FileInfoEx> temp = new ArrayList<>();
        // Read once, so a tap on the main thread meanwhile cannot mix two folders in one listing.
        final File directory = mDirectory;
        // Returns null for a path that is not a readable folder; the listing then holds only the
        // up entry, if there is a parent.
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                // Hidden entries are skipped unless the setting allows them, and the setting is
                // checked per file.
                if (f.isHidden() && !SettingsActivity.isShowHiddenFiles(mActivity))
                    continue;
                FileInfoEx file = new FileInfoEx();
                file.fileName = f.getName();
                file.dir = f.isDirectory();
                file.lastModified = f.lastModified();
                file.size = f.length();
                file.checked = false;
                file.file = f;
                temp.add(file);
            }

            // Sorted before the up entry is inserted, so the up entry stays at index 0.
            Collections.sort(temp, new FileComparator(mActivity));
        }
        // The file system root has no parent, so it gets no up entry. The null file and the "|^"
        // name are what the adapter and onItemClick use to recognise this entry.
        if(directory.getParent() != null) {
            FileInfoEx up = new FileInfoEx();
            up.fileName = "|^";
            up.file = null;
            temp.add(0, up);
        }

        // The adapter is changed only on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFileListInMain(temp);
            }
        });
    }

    /**
     * Skipped when the view was built without an adapter.
     */
    private void updateFileListInMain(List<FileInfoEx> temp) {
        if(mAdapter != null) mAdapter.setItems(temp);
    }
}
