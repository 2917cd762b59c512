/*
 * Lists the stored bookmarks, opens them and removes them on request. Database reads and deletes
 * run on a background HandlerThread through workHandler, and their results return through mHandler
 * to the main thread, where the adapter and views are changed. refreshBookmarks must run first,
 * since it creates the worker that deleteBookmark posts to; onViewCreated calls it before the list
 * can be clicked. A folder or archive is handed back to the host activity as a result, other files
 * go to an external app, and a missing target leads to an offer to delete its bookmark.
 */
package com.seldarex.arcfilemanager.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldarex.arcfilemanager.ArcFileProvider;
import com.seldarex.arcfilemanager.FileComparator;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.Utils;
import com.seldarex.arcfilemanager.adapter.FileManagerAdapter;
import com.seldarex.arcfilemanager.adapter.FileManagerListAdapter;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class BookmarksFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Written on the worker thread by each refresh, then given to the adapter from the main
     * thread.
     */
    private List<FileInfoEx> bookmarks;
    private ListView bookmarkList;
    private ProgressBar progressBar;


    private FileManagerAdapter mAdapter;
    private BookmarkHelper bookmarkHelper;


    /**
     * mHandler posts to the main thread; workHandler runs jobs one at a time in posting order on
     * handlerThread, so a delete posted after a refresh runs after it.
     */
    private Handler mHandler;
    private Handler workHandler;
    private HandlerThread handlerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkHelper = new BookmarkHelper(getActivity());
        setHasOptionsMenu(true);
        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bookmarkList = getView().findViewById(R.id.list_bookmark_list);
        // The empty view shows whenever the adapter has no items, such as when the table has no
        // rows or the last bookmark was deleted.
        bookmarkList.setEmptyView(getView().findViewById(R.id.bookmark_empty));
        progressBar = getView().findViewById(R.id.listing_progress);

        mAdapter = new FileManagerListAdapter(getActivity());
        bookmarkList.setAdapter(mAdapter);

        registerForContextMenu(bookmarkList);


        bookmarkList.setOnItemClickListener(this);

        refreshBookmarks();
        return;
    }

    private void refreshBookmarks() {

        // The thread is made once and reused by later refreshes.
        if(handlerThread == null){
            handlerThread = new HandlerThread("handlerThread");
            handlerThread.start();
            workHandler = new Handler(handlerThread.getLooper());
        }

        progressBar.setVisibility(View.VISIBLE);

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached before the job runs; with no activity there is no
                // context for the comparator, so the load is skipped.
                if(getActivity() == null){
                    return;
                }
                bookmarks = bookmarkHelper.getAllBookmarks();

                Collections.sort(bookmarks,new FileComparator(getActivity()));

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null){
                            return;
                        }
                        // The progress bar is hidden only once the new list is set, so it stays
                        // visible if the activity went away.
                        mAdapter.setFileList(bookmarks);
                        mAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the worker thread; jobs still queued are dropped and never run.
        if(handlerThread != null)
            handlerThread.getLooper().quit();
    }

    private void openFileWithExternal(FileInfoEx fileInfo) {

        File fileToBeOpened = fileInfo.file;

        String sMimeType = Utils.getMimeTypeForFile(fileInfo);
        if (sMimeType == null) {
            sMimeType = "*/*";
        }

        Intent openWithExternalIntent = new Intent(Intent.ACTION_VIEW);
        // The file is shared as a content URI from the app's file provider, whose authority is the
        // package name plus .provider; the read grant lets the receiving app open it.
        openWithExternalIntent.setDataAndType(ArcFileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".provider", fileToBeOpened), sMimeType);
        openWithExternalIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // startActivity throws when no app handles the intent; a toast is shown instead.
            startActivity(openWithExternalIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No activity found", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FileInfoEx fileInfo = (FileInfoEx) mAdapter.getItem(position);
        openBookmark(fileInfo);
        return;
    }

    private void openBookmark(final FileInfoEx fileInfo) {
        if(fileInfo.file.exists()){
            // Folders and archives are browsed inside the app: the path goes back in the FILE_NAME
            // extra, and finishing returns it to the caller with RESULT_OK.
            if (fileInfo.dir || fileInfo.isArchive()) {
                Intent result = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER");
                result.putExtra("FILE_NAME", fileInfo.file.getAbsolutePath());
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();

                return;
            } else {
                openFileWithExternal(fileInfo);
            }
        }else {
            // The message says folder or file according to fileInfo.dir; Yes runs the same
            // background delete as the context menu.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error_txt)
                    .setMessage("The "+(fileInfo.dir?"folder":"file")+" does not exists. Do you want to remove the bookmark?")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue with delete operation
                            deleteBookmark(fileInfo);
                        }
                    })

                    // An empty listener lets the button just dismiss the dialog.
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();

            return;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.bookmark_context, menu);
        menu.setHeaderTitle(R.string.select_option);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu was registered on the ListView, so its info is an AdapterContextMenuInfo whose
        // position indexes the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileInfoEx fileInfo = (FileInfoEx) mAdapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.menu_open:
                openBookmark(fileInfo);
                return true;
            case R.id.menu_delete:

                deleteBookmark(fileInfo);

                return true;
            default:
        }
        // Ids other than open and delete fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    private void deleteBookmark(final FileInfoEx fileInfo) {
        // Relies on workHandler, which the first refreshBookmarks call created.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                bookmarkHelper.deleteBookmark(fileInfo);
                // Success is judged by querying the path again after the delete rather than by the
                // delete's result; both run on the worker.
                final boolean success = !bookmarkHelper.isBookmark(fileInfo);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked as in the refresh path, since the screen may have closed
                        // meanwhile.
                        if(getActivity() == null){
                            return;
                        }
                        if (success) {
                            // Changed here on the main thread, with the list's refresh.
                            mAdapter.removeItem(fileInfo);
                            Toast.makeText(getActivity(), "Bookmark deleted", Toast.LENGTH_SHORT)
                                    .show();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), "Operation failed", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        });
    }
}
