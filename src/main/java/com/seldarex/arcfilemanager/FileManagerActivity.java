/*
 * Runs a file browser screen that shows either a folder on storage or the entries of one open
 * archive, through a single adapter displayed as a list or a grid. Folder and archive listings are
 * built on a background HandlerThread and handed back to the UI through mainHandler. The shared
 * flags insideArchive, archive and currentArcPath decide which listing the back key, item taps,
 * menus and reloadList act on. Taps and long presses fill selectedFileListForContext, and
 * onContextItemSelected turns the chosen item into copy, move, delete, share, compress, extract or
 * bookmark actions; several of these go through a picker and come back through onActivityResult.
 * View intents, launcher shortcuts, and search and bookmark results all pass through
 * processIntent.
 */
package com.seldarex.arcfilemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;
import com.seldarex.arcfilemanager.adapter.FileManagerAdapter;
import com.seldarex.arcfilemanager.adapter.FileManagerGridAdapter;
import com.seldarex.arcfilemanager.adapter.FileManagerListAdapter;
import com.seldarex.arcfilemanager.bookmark.BookmarkHelper;
import com.seldarex.arcfilemanager.bookmark.BookmarksActivity;
import com.seldarex.arcfilemanager.dialog.CopyMoveDialog;
import com.seldarex.arcfilemanager.dialog.CreateArchiveDialog;
import com.seldarex.arcfilemanager.dialog.CreateNewDialog;
import com.seldarex.arcfilemanager.dialog.DeleteDialog;
import com.seldarex.arcfilemanager.dialog.DetailsDialog;
import com.seldarex.arcfilemanager.dialog.RenameDialog;
import com.seldarex.arcfilemanager.entity.FileInfoEx;
import com.seldarex.unarchiver.P7Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the item-click listener for both the list and the grid, so onItemClick works the
 * same whichever view is visible.
 */
public class FileManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Adapter behind whichever of listView or gridView is visible; setAppropriateAdapter replaces
     * it on every resume, and every listing is pushed into it through setFileList.
     */
    private FileManagerAdapter mAdapter;
    /**
     * Current directory.
     */
    protected File mDirectory;
    /**
     * Files and directories within the current directory.
     */
    private List<FileInfoEx> mFiles;
    /**
     * This Files and Directory is from an archive file
     * Can be either the file or a directory which exists inside the archive
     */
    private List<FileInfoEx> mArcFiles;
    /**
     * Show hidden files?
     */
    protected boolean mShowHiddenFiles = false;

    /**
     * Only one of listView and gridView is visible and holds an adapter at a time; both are
     * registered for clicks and context menus in onCreate.
     */
    private ListView listView;
    private GridView gridView;

    protected String[] acceptedFileExtensions;

    /**
     * Shown while a folder listing runs on the worker thread and hidden when its result is posted
     * back; archive listings do not toggle it.
     */
    private ProgressBar listingProgress;

    /**
     * True while the adapter shows archive entries. openArchive sets it, and it is cleared
     * whenever the user leaves the archive; the back key, clicks, menus and reloadList all branch
     * on it.
     */
    private boolean insideArchive;

    /**
     * The archive being browsed, or null; it is closed when the user leaves it or when another
     * archive is opened.
     */
    private P7Zip archive;
    /**
     * Path of the shown folder relative to the archive root, with no leading or trailing
     * separator; empty means the root. For example, entering "a" and then "b" gives "a/b", and one
     * step back gives "a".
     */
    private String currentArcPath;

    /**
     * workHandler posts to one background thread that refreshFilesList starts lazily, so listings
     * and bookmark lookups run one after another in post order. mainHandler is built on the UI
     * thread in onCreate and carries results back to the views.
     */
    private Handler workHandler;
    private HandlerThread workThread;
    private Handler mainHandler;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * extras to read from the returned intent.
     */
    public static final int REQUEST_PICK_EXTRACT_DIR = 0x01;
    public static final int REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE = 0x02;
    public static final int REQUEST_PICK_ARCHIVE_ADD = 0x03;
    public static final int REQUEST_SEARCH = 0x0a;
    public static final int REQUEST_BOOKMARK = 0x0b;

    /**
     * currentPath shows the full path as text; mDirectoryButtons holds one breadcrumb button per
     * path segment, rebuilt by setDirectoryButtons.
     */
    private TextView currentPath;
    private LinearLayout mDirectoryButtons;

    HorizontalScrollView scrolltext;

    /**
     * Filled by the cut and copy context items with a snapshot of the selection. A paste uses the
     * copy list first when both hold items, and both lists are cleared after every paste; a
     * non-empty list makes the paste items visible.
     */
    private List<FileInfoEx> moveClipBoard;
    private List<FileInfoEx> copyClipBoard;

    /**
     * Items the current context menu acts on: the pressed item in single mode, or the adapter's
     * checked items in multi mode. It is rebuilt every time a context menu is created.
     */
    private List<FileInfoEx> selectedFileListForContext;

    /**
     * Guards mArcFiles between the worker that builds an archive listing and the UI runnable that
     * hands that listing to the adapter.
     */
    private Object listingLock = new Object();

    /**
     * Scroll state saved just before a folder is listed again: pos is the first visible row and
     * savedListTop is that row's pixel offset. Both are restored after the new list is set, so the
     * list does not jump; they are used only with the list adapter.
     */
    private int savedListTop = 0;
    private int pos = 0;

    /**
     * Banner view created once by loadBanner and placed in mAdContainer; the interstitial is
     * rebuilt by each loadInterstitial; onDestroy destroys both.
     */
    private MoPubView mAdView;
    private InterstitialAd mInterstitial;
    private LinearLayout mAdContainer;

    /**
     * Used only from the worker thread, in bookmarkThisFile.
     */
    private BookmarkHelper bookmarkHelper;

    /**
     * Set by the first BACK at the home folder; a second BACK while it is still true falls through
     * to the default handler. Menu creation, item clicks and context menus reset it, so only two
     * BACK presses in a row exit.
     */
    private boolean confirmExit;

    private boolean contextFromSingleClick = false; //Is context menu opened by single click to an archive

    /**
     * The theme is applied before super.onCreate so the inflated views pick it up. The views and
     * the adapter are set up before processIntent, because opening an archive from the launch
     * intent lists files straight into that adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(SettingsActivity.getAppTheme(this));
        super.onCreate(savedInstanceState);
        // Uses reflection to clear the private flag on the shared ViewConfiguration, so the device
        // reports no hardware menu key and the action bar shows its overflow button. Any failure,
        // such as the field not existing on this platform, is ignored and the default stays.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        setContentView(R.layout.fragment_file_manager);

        // Starts outside any archive, in the home folder taken from settings.
        insideArchive = false;
        archive = null;
        currentArcPath = "";

        bookmarkHelper = new BookmarkHelper(this);

        confirmExit = false;

        copyClipBoard = new ArrayList<>();
        moveClipBoard = new ArrayList<>();

        selectedFileListForContext = new ArrayList<>();

        mFiles = new ArrayList<>();
        mDirectory = new File(SettingsActivity.getHomePath(this));

        mDirectoryButtons = findViewById(R.id.directory_buttons);
        scrolltext = findViewById(R.id.scroll_text);
        mAdContainer = findViewById(R.id.adContainer);

        currentPath = findViewById(R.id.current_dir);

        listView = findViewById(R.id.list_file_list);
        listingProgress = findViewById(R.id.listing_progress);
        listView.setOnItemClickListener(this);

        registerForContextMenu(listView);

        // Built on the UI thread with no looper argument, so it binds to the main looper and its
        // posts run on the UI thread.
        mainHandler = new Handler();

        acceptedFileExtensions = new String[0];

        gridView = findViewById(R.id.grid_file_list);
        gridView.setOnItemClickListener(this);
        registerForContextMenu(gridView);
        // Picks list or grid from settings; onResume calls it again so a change made in settings
        // takes effect.
        setAppropriateAdapter();

        processIntent(getIntent());

        showPermissionDialogs();

        loadAds();

        if(!getPackageName().equals("com.seldarex.arcfilemanager")){
            throw null;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    private void loadAds(){
        loadBanner();
    }

    /**
     * Builds the banner only once; later calls do nothing because mAdView is then non-null. The
     * banner's loadAd is passed as a callback to MopubInit rather than called here.
     */
    private void loadBanner(){
        if(mAdView == null) {
            mAdView = new MoPubView(this);
            mAdView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
            mAdView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID"); // Enter your Ad Unit ID from www.mopub.com

            MopubInit mopubInit = new MopubInit(this, "YOUR_MOPUB_AD_UNIT_ID", () -> mAdView.loadAd());

            // The container is emptied first so only this banner sits in it.
            mAdContainer.removeAllViews();
            mAdContainer.addView(mAdView);
        }
    }

    /**
     * Destroys any previous interstitial before creating a new one, so only one is alive at a
     * time. The listener shows the ad as soon as it finishes loading, provided it is still loaded
     * and not invalidated; the other callbacks only log.
     */
    private void loadInterstitial(){

        if(mInterstitial != null) {
            mInterstitial.destroy();
        }

        mInterstitial = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");

// Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.d("Interstitial", "Interstitial displayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.d("Interstitial", "Interstitial dismissed");

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.d("Interstitial", "Interstitial load error");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("Interstitial", "Ad Loaded");
                // Show the ad
                if (mInterstitial != null) {
                    // Check if interstitialAd has been loaded successfully
                    if(mInterstitial.isAdLoaded() && !mInterstitial.isAdInvalidated()) {
                        mInterstitial.show();
                    } else {
                        Log.d("Interstitial", "Interstitial Not loaded or invalid");
                        return;
                    }
                }else{
                    Log.d("Interstitial", "Interstitial Null");
                }

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("Interstitial", "Interstitial clicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("Interstitial", "Interstitial impression");
            }
        };

        // The listener is attached through the load config, so it receives the result of this load
        // request, including the callback that shows the ad.
        InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig = mInterstitial.buildLoadAdConfig()
                .withAdListener(interstitialAdListener).build();
        mInterstitial.loadAd(interstitialLoadAdConfig);

    }

    /**
     * On API 23 and up, asks for storage read and write when read is not yet granted. Only when
     * storage is already granted, or below API 23, does it ask for the launcher shortcut
     * permission, so a single call makes at most one request.
     */
    private void showPermissionDialogs(){

        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }else if(ActivityCompat.checkSelfPermission(this, "com.android.launcher.permission.INSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"}, 2);
        }
    }

    /**
     * Logs an analytics event carrying the SDK level, then loads an interstitial at most once per
     * minute, using the last load time kept in default shared preferences. With no stored time the
     * default is one hour ago, so the first call always loads. For example, a last load at t
     * followed by a call at t+45000 ms is skipped; a call at t+65000 ms loads and stores the new
     * time.
     */
    public void archiveFinishCallback(){
        Bundle bundle = new Bundle();
        bundle.putInt("os", Build.VERSION.SDK_INT);
        FirebaseAnalytics.getInstance(this).logEvent("ext_event", bundle);

        Log.e("Interstitial", "Interstitial load check");

        long timeMillis = System.currentTimeMillis();
        Long lastLoadTime = PreferenceManager
                .getDefaultSharedPreferences(FileManagerActivity.this)
                .getLong("last_ad_loaded", timeMillis - 1000 * 60 * 60);

        Long currentLoadTime = System.currentTimeMillis();

        if (currentLoadTime - lastLoadTime > 60000){
            Log.e("Interstitial", "Interstitial load call");

            loadInterstitial();

            PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .edit()
                    .putLong("last_ad_loaded", currentLoadTime)
                    .apply();
        }else{

            Log.e("Arc", "Too soon to load Interstitial");

        }
    }

    /**
     * Routes an incoming intent. A view intent with a file URI opens the archive directly; one
     * with a content URI is first turned into a local file by ContentHandlerTask. The open-folder
     * action used by shortcuts either goes to a folder or opens a file. Other schemes and a null
     * URI are ignored.
     */
    public void processIntent(Intent intent){

        String action = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action))
        {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    openContextForArchive(data.getPath(), false);
                }else if(scheme.equals(ContentResolver.SCHEME_CONTENT)){
                    new ContentHandlerTask().execute(data);
                }
            }
        }else if(action.equals("com.seldarex.arcfilemanager.OPEN_FOLDER")){
            //Called by intent shortcut, so that we can directly jump to that folder
            //but if its a file, opens it with external app.
            Uri data = intent.getData();
            if (data != null && data.getScheme().equals(ContentResolver.SCHEME_FILE))
            {
                // Leaves any open archive first, so the folder listing that follows is not handled
                // in archive mode.
                if(insideArchive) {
                    insideArchive = false;
                    if (archive != null)
                        archive.close();
                }

                File f = new File(data.getPath());
                // A folder is browsed and an archive is opened inside the app; any other existing
                // file goes to an external viewer. A path that no longer exists does nothing.
                if(f.exists() && f.isDirectory()) {
                    mDirectory = new File(data.getPath());
                    reloadList();
                }else if(f.exists()){
                    FileInfoEx fci = new FileInfoEx(f);
                    if (fci.isArchive()){
                        openContextForArchive(f.getAbsolutePath(), false);
                    }
                    else {
                        openFileWithExternal(fci);
                    }

                }
            }
        }
    }

    /**
     * Set the appropriate adapter for the grid/list view.
     */
    private void setAppropriateAdapter(){
        // The layout mode is read from settings on each call. The hidden view's adapter is set to
        // null, so only the visible view holds data, and fast scroll follows its own setting for
        // whichever view is used.
        if (SettingsActivity.isUsingListAdapter(this)){
            mAdapter = new FileManagerListAdapter(this);
            listView.setAdapter(mAdapter);
            gridView.setAdapter(null);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (SettingsActivity.isUseFastScroll(this)){
                listView.setFastScrollEnabled(true);
            }else {
                listView.setFastScrollEnabled(false);
            }
        }else {
            mAdapter = new FileManagerGridAdapter(this);
            gridView.setAdapter(mAdapter);
            listView.setAdapter(null);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            if (SettingsActivity.isUseFastScroll(this)){
                gridView.setFastScrollEnabled(true);
            }else {
                gridView.setFastScrollEnabled(false);
            }
        }
        // The new adapter starts with mFiles; the real listing arrives when reloadList runs right
        // after this in onResume.
        mAdapter.setFileList(mFiles);
    }


    /**
     * Lists the parent folder of the given archive and opens the archive.
     * @param path path of the archive file
     * @param openIntent unused
     */
    public void openContextForArchive(String path, boolean openIntent){
        // Closes any archive already open and resets the inner path, so a newly opened archive
        // always starts at its root.
        if(insideArchive) {
            if(archive != null)
                archive.close();
            insideArchive = false;
            currentArcPath = "";
        }
        File arc = new File(path);
        // The parent folder listing and the archive listing are posted to the same worker thread,
        // folder first. Their UI posts therefore arrive in that order, so the archive entries are
        // set last and stay shown. refreshFilesList also creates the worker that openArchive
        // needs.
        mDirectory = arc.getParentFile();  //Shows all files in the parent folder as list
        refreshFilesList();
        List<FileInfoEx> selectedItems = new ArrayList<FileInfoEx>();
        FileInfoEx fci = new FileInfoEx();
        fci.checked = false;
        fci.dir = false;
        fci.file = arc;
        fci.fileName = arc.getName();
        fci.lastModified = arc.lastModified();
        fci.size = arc.length();
        selectedItems.add(fci);
        openArchive(arc);                                   //Opens the archive file

    }

    /**
     * Shows the directory tree buttons.
     *
     * @param insideArchive whether the path lies inside the opened archive
     */
    private void setDirectoryButtons(boolean insideArchive) {
        // Splits the absolute path on the separator and starts at index 1 to skip the empty
        // element before the leading slash. For example, "/storage/emulated/0" gives the buttons
        // "/", "storage", "emulated" and "0", tagged "/storage", "/storage/emulated" and
        // "/storage/emulated/0"; the "/" button has no tag.
        String[] subDirs;
        if(!insideArchive) {
            subDirs = mDirectory.getAbsolutePath().split(File.separator);
        }else{
            // Inside an archive, the archive's name and inner path are appended to the folder path
            // so the breadcrumbs carry on into it. An empty currentArcPath leaves a trailing
            // separator, and split drops the empty string it produces.
            subDirs = (this.mDirectory.getAbsolutePath() + File.separator + this.archive.getOnlyName() + File.separator + this.currentArcPath).split(File.separator);
        }
        mDirectoryButtons.removeAllViews();
        Button b;
        // On API 11 and up the buttons take the borderless button-bar style.
        if(Build.VERSION.SDK_INT >= 11)
            b = new Button(this,null,android.R.attr.buttonBarButtonStyle);
        else
            b = new Button(this);
        b.setText("/");
        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDirectoryButtons.addView(b);
        String s = "";
        Button bb;
        for (int i = 1; i < subDirs.length; ++i) {
            s += "/" + subDirs[i];
            if(Build.VERSION.SDK_INT >= 11)
                bb = new Button(this,null,android.R.attr.buttonBarButtonStyle);
            else
                bb = new Button(this);
            bb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bb.setText(subDirs[i]);
            bb.setTag(s);
            bb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goToPath((String) v.getTag());
                }
            });
            mDirectoryButtons.addView(bb);
            // Delayed so the scroll runs after the new buttons are laid out, keeping the deepest
            // segment in view. One post is made per segment, and each scrolls to the same right
            // end.
            scrolltext.postDelayed(new Runnable() {
                public void run() {
                    ((HorizontalScrollView) findViewById(R.id.scroll_text)).fullScroll(View.FOCUS_RIGHT);
                }
            }, 100L);
        }
    }

    /**
     * Goes where a breadcrumb button's path leads: inside the open archive, to that inner folder;
     * at or above the archive's folder, out of the archive, as the "|^" item leaves it.
     */
    private void goToPath(String path) {
        if (insideArchive) {
            String arcRoot = mDirectory.getAbsolutePath() + File.separator + archive.getOnlyName();
            if ((path + File.separator).startsWith(arcRoot + File.separator)) {
                currentArcPath = path.length() > arcRoot.length() ? path.substring(arcRoot.length() + 1) : "";
                refreshArchiveFileList();
                return;
            }
            insideArchive = false;
            archive.close();
            mAdapter.setFileList(mFiles);
        }
        mDirectory = new File(path);
        refreshFilesList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called by the system when the activity becomes visible.
     */
    @Override
    public void onResume() {
        // Rebuilds the adapter and lists again on every resume, so settings changes and changes
        // made by other apps show up; reloadList keeps the user inside an open archive.
        super.onResume();

        setAppropriateAdapter();

    reloadList();

    }

    /**
     * Reloads the fileList.
     */
    public synchronized void refreshFilesList() {
        // Synchronized and lazily starts the single worker thread: the first caller creates
        // workHandler and later callers reuse it. refreshArchiveFileList and bookmarkThisFile rely
        // on this having run first.
        if(workThread == null) {
            workThread = new HandlerThread("handlerThread");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }

        // A new listing drops multi selection, because the checked positions belong to the old
        // list.
        if(mAdapter.getChoiceMode()== ListView.CHOICE_MODE_MULTIPLE){
            mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            supportInvalidateOptionsMenu();
        }
        // Saves the list's scroll position so the UI runnable below can restore it.
        if (mAdapter instanceof FileManagerListAdapter){
            pos = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedListTop = (v == null) ? 0 : (v.getTop());
        }

        // The path text and breadcrumbs change at once, before the listing finishes.
        currentPath.setText(mDirectory.getAbsolutePath());
        setDirectoryButtons(false);
        listingProgress.setVisibility(View.VISIBLE);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<FileInfoEx> temp = new ArrayList<FileInfoEx>();
                // mDirectory is read when the worker runs, not when the task is posted. listFiles
                // returns null for an unreadable path, which leaves only the parent item.
                File[] contents = mDirectory.listFiles();
                // if the directory is not empty
                if (contents != null && contents.length > 0) {
                    for (File f : contents) {
                        // Hidden entries are skipped unless the setting allows them; the setting
                        // is read again for each hidden entry.
                        if (f.isHidden()
                                && !SettingsActivity.isShowHiddenFiles(FileManagerActivity.this))
                            continue;
                        FileInfoEx fci = new FileInfoEx();
                        fci.fileName = f.getName();
                        fci.dir = f.isDirectory();
                        fci.lastModified = f.lastModified();
                        fci.size = f.length();
                        fci.checked = false;
                        fci.file = f;
                        temp.add(fci);
                    }

                    // Sort the list by File type
                    Collections.sort(temp, new FileComparator(FileManagerActivity.this));


                }

                // A placeholder named "|^" with a null file goes first whenever the folder has a
                // parent. Click and context-menu handlers treat position 0 as this item and never
                // read its file.
                if (mDirectory.getParent() != null) {
                    FileInfoEx fci = new FileInfoEx();
                    fci.fileName = "|^";
                    fci.file = null;
                    temp.add(0, fci);
                }

                // The adapter and the views are touched only on the UI thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setFileList(temp);
                        mAdapter.notifyDataSetChanged();
                        listingProgress.setVisibility(View.GONE);
                        if (mAdapter instanceof FileManagerListAdapter){
                            listView.setSelectionFromTop(pos, savedListTop);
                        }

                        supportInvalidateOptionsMenu();
                    }
                });
            }
        });


    }

    @Override
    public void onDestroy(){
        // Ads are destroyed and the worker's looper is quit. The temp folder, which holds copied
        // content and files opened from archives, is deleted on a new thread, off the UI thread
        // and apart from the worker just stopped.
        if(mInterstitial != null){
            mInterstitial.destroy();
            mInterstitial = null;
        }
        if(mAdView != null)
            mAdView.destroy();
        if(workThread != null)
            workThread.getLooper().quit();
        final File temp = new File(Utils.getTempPath(this));
        if(temp.exists()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteQuietly(temp);
                }
            }).start();
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A fresh options menu cancels a pending exit confirmation.
        confirmExit = false;
        getMenuInflater().inflate(R.menu.activity_file_manager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The paste item shows only while either clipboard holds items, and never inside an
        // archive, as in the context menus.
        MenuItem i = menu.findItem(R.id.menu_paste);


        if (insideArchive || copyClipBoard.size() == 0 && moveClipBoard.size() == 0){
            i.setVisible(false);
        }else{
            i.setVisible(true);
        }
        // The same item means adding files inside an archive and creating new items outside one;
        // onOptionsItemSelected branches on insideArchive the same way.
        i = menu.findItem(R.id.menu_new_folder);
        if(insideArchive) {
            i.setTitle("Add Files");
        }else {
            i.setTitle(R.string.menu_create_new);
        }

        i= menu.findItem(R.id.menu_selection);
        // In single mode its submenu is cleared, so the selection actions appear only after multi
        // selection is switched on and the menu is rebuilt through supportInvalidateOptionsMenu.
        if(mAdapter.getChoiceMode() == android.widget.ListView.CHOICE_MODE_SINGLE){
            i.setIcon(R.drawable.ic_menu_selectall_holo_dark);
            i.getSubMenu().clear();
        }else{
            i.setIcon(R.drawable.ic_menu_selectall_holo);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search and bookmarks return through onActivityResult; the other items act at once.
        switch (item.getItemId()) {
            case R.id.menu_search: {
                Intent intent = new Intent(this,SearchActivity.class);
                intent.putExtra("current_dir", mDirectory.getAbsolutePath());
                startActivityForResult(intent, REQUEST_SEARCH);
            }
            break;
            // Pastes into the current folder and then empties both clipboards.
            case (R.id.menu_paste): {
                copyMoveFiles(mDirectory);
                copyClipBoard.clear();
                moveClipBoard.clear();
                return true;
            }
            case (R.id.menu_deselect_all): {
                mAdapter.clearSelection();
                return true;
            }
            case (R.id.menu_select_all): {
                mAdapter.selectAll();
                return true;
            }
            // Only switches from single to multi selection; leaving multi selection goes through
            // menu_single_selection.
            case (R.id.menu_selection): {
                if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
                    mAdapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    Toast.makeText(this, "Multi selection on", Toast.LENGTH_LONG).show();
                    supportInvalidateOptionsMenu();
                }
                return true;
            }
            case (R.id.menu_inverse_selection): {
                mAdapter.invertSelection();
                return true;
            }
            case (R.id.menu_single_selection): {
                mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mAdapter.clearSelection();
                supportInvalidateOptionsMenu();
                return true;
            }
            case (R.id.menu_new_folder): {
                if (this.insideArchive)
                    addFilesToArchive();
                else
                    showNewFolderDialog();
                return true;
            }
            case (R.id.menu_refresh): {
                reloadList();
                return true;
            }
            case R.id.menu_settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_bookmarks:{
                Intent intent = new Intent(this, BookmarksActivity.class);
                startActivityForResult(intent, REQUEST_BOOKMARK);
            }
            break;
            // Leaves any open archive and restores the folder list before going to the home
            // folder.
            case android.R.id.home:
                if(insideArchive){
                    insideArchive = false;
                    archive.close();
                    archive = null;
                    mAdapter.setFileList(mFiles);
                }
                mDirectory = new File(SettingsActivity.getHomePath(this)); //Goto home folder
                reloadList();
                return true;
        }

        return false;
    }

    /**
     * Opens the picker at the home folder; the chosen paths come back under
     * REQUEST_PICK_ARCHIVE_ADD and are added through compressArchive.
     */
    private void addFilesToArchive(){
        if(insideArchive){
            Intent intent = new Intent(this,FilePickerActivity.class);
            intent.putExtra("file_path", SettingsActivity.getHomePath(this));
            intent.putExtra("activity_title", "Select files");
            startActivityForResult(intent, REQUEST_PICK_ARCHIVE_ADD);
        }
    }

    /**
     * Outside an archive, lists the folder and closes any archive object still held. Inside one,
     * clears the archive's entries and lists the current inner folder again. If the flag is set
     * but no archive object exists, it falls back to the folder listing.
     */
    public void reloadList(){
        if(!insideArchive) {
            refreshFilesList();
            if(archive!= null) {
                archive.close();
                archive = null;
            }
        }else{
            if(archive!= null){
                this.archive.clearEntries();
                refreshArchiveFileList();
            }else {
                this.insideArchive = false;
                refreshFilesList();
            }
        }
    }

    /**
     * The index chosen from the create_new_choice array is passed to CreateNewDialog as its mode.
     * The folder is listed again when that dialog closes, whether or not anything was created.
     */
    private void showNewFolderDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_create_new)
                .setSingleChoiceItems(R.array.create_new_choice, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        CreateNewDialog nd = new CreateNewDialog(FileManagerActivity.this,mDirectory,which);
                        nd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface di) {
                                refreshFilesList();
                            }
                        });
                        nd.show();
                    }
                })
                .show();
    }

    /**
     * Converts the source paths and options into arrays for the archive call and writes the
     * destination archive. An IOException from opening the destination is only printed.
     */
    public void compressFile(String destArchive, List<FileInfoEx> files, List<String> options){
        String[] stringsArray = new String[files.size()];
        for(int i=0; i < files.size(); ++i){
            stringsArray[i] = files.get(i).file.getAbsolutePath();
        }
        String[] optionsArray = new String[options.size()];
        for(int i=0; i < options.size(); ++i){
            optionsArray[i] = options.get(i);
        }
        try {
            new P7Zip(this,destArchive).compressArchive(stringsArray,optionsArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters archive mode at the archive's root and lists its entries. workHandler must already
     * exist.
     */
    private void openArchive(File archiveFile){
        insideArchive = true;
        currentArcPath = "";
        try {
            this.archive = new P7Zip(this,archiveFile);
            refreshArchiveFileList();
        } catch (IOException e) {
            // Not opened, so the folder listing stays.
            insideArchive = false;
            Toast.makeText(this, R.string.error_txt, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }




    /**
     * Opens a separate archive object for the given file, apart from the one being browsed. A null
     * destination falls back to the folder that object reports; the destination is passed after
     * the -o switch. Errors are only printed.
     */
    private void extractFile(File archive,String destination){
        try {
            P7Zip arch = new P7Zip(this,archive);
            if(destination == null)
                destination = arch.getDestFolder();
            arch.extractAll(null, new String[]{"-o"+ destination});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The folder is listed again when the rename dialog closes.
     */
    private void renameFile(File file){
        RenameDialog rd = new RenameDialog(this, file);
        rd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                refreshFilesList();
            }
        });
        rd.show();
    }


    /**
     * Copy takes priority: when both clipboards hold items, only the copy list is passed, with
     * false as the last argument. The move list is used, with true, only when the copy list is
     * empty.
     */
    private void copyMoveFiles(File targetDirectory) {
        if(copyClipBoard.size() > 0){
            CopyMoveDialog cd = new CopyMoveDialog(this, copyClipBoard, targetDirectory, false);
        }else if(moveClipBoard.size() > 0){
            CopyMoveDialog md = new CopyMoveDialog(this, moveClipBoard, targetDirectory, true);
        }

    }

    /**
     * Passes the selection to DeleteDialog as plain File objects.
     */
    private void deleteFile(List<FileInfoEx> fexList){
        List<File> list = new ArrayList<>();
        for( FileInfoEx fex : fexList){
            list.add(fex.file);
        }
        DeleteDialog dd = new DeleteDialog(this, list);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * Shares one file through a content URI from ArcFileProvider, whose authority is the package
     * name plus ".provider", with a read grant and a generic MIME type. A chooser is shown, and a
     * toast appears if no activity can handle it.
     */
    private void sendFile(FileInfoEx sendFile){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri uri = ArcFileProvider.getUriForFile(this, getPackageName()+".provider", sendFile.file);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent receiver = Intent.createChooser(shareIntent,getString(R.string.send_menu));
        try {
            startActivity(receiver);
        }catch (ActivityNotFoundException e){
            Toast.makeText(this,"Sending failed",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as sendFile, but with ACTION_SEND_MULTIPLE and a list of URIs, one per selected item in
     * selection order.
     */
    private void sendMultipleFile(List<FileInfoEx> sendFileList){
        ArrayList<Uri> uris = new ArrayList<>();
        for(FileInfoEx fci: sendFileList)
        {
            Uri uri = ArcFileProvider.getUriForFile(this, getPackageName()+".provider", fci.file);
            uris.add(uri);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent receiver = Intent.createChooser(shareIntent,getString(R.string.send_menu));
        try {
            startActivity(receiver);
        }catch (ActivityNotFoundException e){
            Toast.makeText(this,"Sending failed",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Details are shown only when exactly one item is selected; larger selections do nothing.
     */
    private void showDetailsDialog(List<FileInfoEx> fexList){
        if(fexList.size() == 1){
            DetailsDialog dd = new DetailsDialog(this, fexList.get(0));
            dd.show();
        }
    }



    /**
     * Opens the options menu when the MENU button is released on LG phones.
     */
    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if ((keyCode == android.view.KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(android.os.Build.BRAND)) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Manages the MENU button on LG Phones
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The LG menu key-down is consumed so that onKeyUp alone opens the menu. BACK climbs the
        // inner archive path, then leaves the archive, then climbs folders up to home, and only
        // then asks for confirmation before exiting.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(android.os.Build.BRAND)) {
            return true;
        }

        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(insideArchive){
                // Drops the last inner segment: "a/b/c" becomes "a/b", and "a" becomes the root
                // "".
                if (currentArcPath.length() != 0) {
                    int index = currentArcPath.lastIndexOf('/');
                    if (index != -1) {
                        currentArcPath = currentArcPath.substring(0, index);

                    } else {
                        currentArcPath = "";
                    }
                    refreshArchiveFileList();
                }else{
                    // At the archive root, BACK closes the archive and returns to the folder that
                    // contains it.
                    insideArchive = false;
                    archive.close();
                    mAdapter.setFileList(mFiles);

                    refreshFilesList();
                }

                return true;
            }else{
                // Goes up one folder unless the path string equals the home path exactly or the
                // filesystem root has been reached.
                if(mDirectory.getParentFile() != null && !mDirectory.getAbsolutePath()
                        .equals(SettingsActivity.getHomePath(this))){
                    mDirectory = mDirectory.getParentFile();
                    refreshFilesList();
                    return true;
                }else{
                    // The first BACK at home only warns; the next one, while confirmExit is still
                    // true, reaches super.onKeyDown.
                    if(!confirmExit) {
                        Toast.makeText(this, "Press BACK again to exit.", Toast.LENGTH_SHORT).show();
                        confirmExit = true;
                        return true;
                    }
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refreshes the file list from the opened archive.
     */
    private void refreshArchiveFileList() {
        // Lists the entries at currentArcPath on the worker thread. The path text and breadcrumbs
        // change at once, and the adapter gets the new list on the UI thread.
        if(mAdapter.getChoiceMode()== ListView.CHOICE_MODE_MULTIPLE){
            mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            supportInvalidateOptionsMenu();
        }
        setDirectoryButtons(true);
        currentPath.setText(mDirectory.getAbsolutePath() + File.separator + archive.getOnlyName() +File.separator+currentArcPath);

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is built, sorted and given its placeholder under the lock, so the UI
                // runnable never hands over a half-built list.
                synchronized (listingLock) {
                    mArcFiles = FileManagerActivity.this.archive.entries(currentArcPath);


                // Sort the list by File type
                Collections.sort(mArcFiles, new FileComparator(FileManagerActivity.this));

                FileInfoEx fci = new FileInfoEx();
                fci.fileName = "|^";
                fci.file = null;
                // The parent placeholder is added even at the archive root; tapping it there
                // leaves the archive.
                mArcFiles.add(0, fci);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listingLock) {
                            mAdapter.setFileList(mArcFiles);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        // The menu is rebuilt at once, not after the listing, so archive-only titles show straight
        // away.
        supportInvalidateOptionsMenu();
    }

    /**
     * Entry names in the archive are the inner path joined with the file name. For example, with
     * currentArcPath "docs/img" and "x.png" selected, "docs/img/x.png" is extracted; at the root
     * just "x.png" is. It does nothing outside an archive.
     */
    private void extractSelectedFromArchive(List<FileInfoEx> fileInfoList, List<String> options){
        if (insideArchive) {
            String[] stringsArray = new String[fileInfoList.size()];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix = prefix + File.separator;
            }

            for (int i = 0; i < fileInfoList.size(); ++i) {
                stringsArray[i] = prefix + fileInfoList.get(i).fileName;
            }
            String[] optionsArray = new String[options.size()];
            for (int i = 0; i < options.size(); ++i) {
                optionsArray[i] = options.get(i);
            }
            archive.extractAll(stringsArray, optionsArray);
        }
    }

    /**
     * Single-name form of the method above, used when the picker returned selected_file_path.
     */
    private void extractSelectedFromArchive(String fileInfo, List<String> options){
        if (insideArchive) {
            String[] stringsArray = new String[1];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix = prefix + File.separator;
            }
            stringsArray[0] = prefix + fileInfo;
            String[] optionsArray = new String[options.size()];
            for (int i = 0; i < options.size(); ++i) {
                optionsArray[i] = options.get(i);
            }
            archive.extractAll(stringsArray, optionsArray);
        }
    }

    /**
     * Joins the inner path with the name the same way, but calls extractSingle; used to open one
     * entry from inside the archive.
     */
    private void extractSingleFromArchive(String fileInfo, List<String> options){
        if (insideArchive) {
            String[] stringsArray = new String[1];
            String prefix = currentArcPath;
            if (prefix.length() != 0) {
                prefix = prefix + File.separator;
            }
            stringsArray[0] = prefix + fileInfo;
            String[] optionsArray = new String[options.size()];
            for (int i = 0; i < options.size(); ++i) {
                optionsArray[i] = options.get(i);
            }
            archive.extractSingle(stringsArray, optionsArray);
        }
    }

    /**
     * Builds full inner paths the same way and deletes those entries from the open archive;
     * nothing here lists the archive again.
     */
    private void deleteSelectedFromArchive(List<FileInfoEx> fileInfoList,List<String> options){
        if (insideArchive) {
            String[] stringsArray = new String[fileInfoList.size()];
            String prefix = currentArcPath;
            if(prefix.length() != 0)
                prefix = prefix + File.separator;
            for(int i=0; i < fileInfoList.size(); ++i){
                stringsArray[i] = prefix + fileInfoList.get(i).fileName;
            }
            String[] optionsArray = new String[options.size()];
            for(int i=0; i < options.size(); ++i){
                optionsArray[i] = options.get(i);
            }
            archive.deleteSelected(stringsArray, optionsArray);
        }
    }

    private void openFileWithExternal(FileInfoEx file){
        File opFile = file.file;

        if(file.isArchive()){
            openArchive(opFile);
            return;
        }

        String mimeType = Utils.getMimeTypeForFile(file);
        if(mimeType == null)
            mimeType = "*/*";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // Uses a fixed authority string, while sendFile builds its authority from the package
        // name.
        Uri uri = FileProvider.getUriForFile(this, "com.seldarex.arcfilemanager.provider", opFile);
        Log.d("CURI", uri.toString());
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        }catch(Exception e){
            Toast.makeText(this, "No activity found", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the launcher's install-shortcut intent, using the folder icon for folders and the
     * file's own icon otherwise. The shortcut carries the open-folder action with a file URI and
     * CLEAR_TOP plus SINGLE_TOP, so a running instance gets it through onNewIntent and
     * processIntent.
     */
    private void createShortcut(FileInfoEx file){
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        //To not try creating the same shortcut multiple times
        shortcutIntent.putExtra("duplicate", false);
        //label
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, file.fileName);
        //icon
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), (file.dir)?R.drawable.folder:file.getIconForFile()));


        Intent i = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER");
        i.setData(Uri.fromFile(file.file));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);


        this.sendBroadcast(shortcutIntent);
        Toast.makeText(this,"Shortcut created",Toast.LENGTH_LONG).show();

    }

    /**
     * The bookmark check and insert run on the worker thread, and the resulting toast is posted
     * back to the UI. workHandler must already exist. An item that is already bookmarked is not
     * added again.
     */
    private void bookmarkThisFile(final FileInfoEx fex){
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final String message;
                if(bookmarkHelper.isBookmark(fex)){
                    message = "This "+ ((fex.dir)?"folder":"file")+ " is already bookmarked";
                }else {
                        bookmarkHelper.addBookmark(fex);
                        message = "Bookmark added";
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FileManagerActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the list set when the context menu was built, not on the adapter's current
        // state.
        List<FileInfoEx> fexList = selectedFileListForContext; //This contains list of all objects to be action upon
        final int selectionCount = fexList.size();
        if (fexList != null) {
            switch (item.getItemId()) {
                case (R.id.menu_copy): {
                    // Copy and cut store a snapshot, so later selection changes do not alter the
                    // clipboard. Setting one clipboard leaves the other as it was, and at paste
                    // time copy wins.
                    copyClipBoard = new ArrayList<>(fexList);
                    mAdapter.clearSelection();
                    Toast.makeText(this, getString(R.string.clipboard_message, selectionCount), Toast.LENGTH_LONG).show();
                    break;
                }
                case (R.id.menu_cut): {
                    moveClipBoard = new ArrayList<>(fexList);
                    mAdapter.clearSelection();
                    Toast.makeText(this, getString(R.string.clipboard_message, selectionCount), Toast.LENGTH_LONG).show();
                    break;
                }

                case (R.id.menu_paste): {
                    copyMoveFiles(mDirectory);
                    this.copyClipBoard.clear();
                    this.moveClipBoard.clear();
                    break;
                }
                case (R.id.menu_delete): {
                    deleteFile(fexList);
                    break;
                }
                case (R.id.menu_send): {
                    if (selectionCount == 1) {
                        sendFile(fexList.get(0));
                    }else if (selectionCount > 1) {
                        sendMultipleFile(fexList);
                    }
                    break;
                }
                // Creates the archive in the current folder, named by getDesiredArchiveName, with
                // the type, working-folder and compression-level switches. For example, three
                // items in /sdcard/Docs give /sdcard/Docs/Docs.7z.
                case (R.id.menu_compress_to_7z): {
                    String archiveBaseName = getDesiredArchiveName(fexList);
                    String targetArchive = mDirectory.getAbsolutePath() + File.separator + archiveBaseName +".7z";
                    List<String> options = new ArrayList<>();
                    options.add("-t7z");
                    options.add("-w"+mDirectory.getAbsolutePath());
                    options.add(SettingsActivity.getDefaultCompressLevel(this));
                    compressFile(targetArchive,fexList,options);
                    break;
                }
                // Same as the 7z case, with the zip type switch and extension.
                case (R.id.menu_compress_to_zip):{
                    String archiveBaseName = getDesiredArchiveName(fexList);
                    String targetArchive = mDirectory.getAbsolutePath() + File.separator + archiveBaseName +".zip";
                    List<String> options = new ArrayList<>();
                    options.add("-tzip");
                    options.add("-w"+mDirectory.getAbsolutePath());
                    options.add(SettingsActivity.getDefaultCompressLevel(this));
                    compressFile(targetArchive,fexList,options);
                    break;
                }
                case (R.id.menu_compress_to):{
                    CreateArchiveDialog cad = new CreateArchiveDialog(this,mDirectory,fexList);
                    cad.show();
                    break;
                }
                case (R.id.menu_open_archive): {
                    if (selectionCount == 1) {
                        openArchive(fexList.get(0).file);
                    }
                    break;
                }
                // The destination is left null, so extractFile uses the folder that the archive
                // object reports.
                case (R.id.menu_extract_here):{
                    if(selectionCount == 1)
                        extractFile(fexList.get(0).file,null);
                    break;
                }
                // Sends the archive path through the picker as arc_src_path, and it comes back
                // with the chosen folder under REQUEST_PICK_EXTRACT_DIR.
                case (R.id.menu_extract_to):{
                    if(selectionCount == 1) {
                        String arcPath = fexList.get(0).file.getAbsolutePath();
                        Intent intent = new Intent(this,FilePickerActivity.class);
                        intent.putExtra("file_path", SettingsActivity.getHomePath(this));
                        intent.putExtra("pick_directory", 1);
                        intent.putExtra("pick_type", FilePickerActivity.PICK_TYPE_EXTRACT_FOLDER);
                        intent.putExtra("arc_src_path",arcPath);
                        startActivityForResult(intent,REQUEST_PICK_EXTRACT_DIR);
                    }
                    break;
                }
                // Extracts into a folder inside the current folder, named by getNameWithoutExt of
                // the archive.
                case (R.id.menu_extract_to_folder):{
                    if(selectionCount == 1){
                        FileInfoEx fex = fexList.get(0);
                        extractFile(fex.file, mDirectory + File.separator + fex.getNameWithoutExt());
                    }
                    break;
                }
                case (R.id.menu_details): {
                    showDetailsDialog(fexList);
                    break;
                }
                case (R.id.menu_rename): {
                    if(selectionCount == 1){
                        renameFile(fexList.get(0).file);
                    }
                    break;
                }
                // A file is opened externally and a folder is browsed; multiple selections are
                // ignored.
                case (R.id.menu_open): {
                    if (selectionCount == 1) {
                        FileInfoEx fex = fexList.get(0);
                        if (fex.file.isFile()) {
                            openFileWithExternal(fex);
                        } else {
                            mDirectory = fex.file;
                            refreshFilesList();
                        }
                    }
                    break;
                }


                // Extracts one entry into the temp folder, overwriting any earlier copy; onDestroy
                // removes that folder.
                case (R.id.menu_open_from_archive): {
                    if (insideArchive) {
                        List<String> options = new ArrayList<>();
                        options.add("-o" + Utils.getTempPath(this));
                        options.add("-aoa"); //Overwrite existing
                        String opFileName = fexList.get(0).fileName;
                        if (opFileName != null) {
                            extractSingleFromArchive(opFileName, options);
                        }
                    }
                    break;
                }
                // Deletes only after a Yes in the confirmation dialog; No does nothing.
                case (R.id.menu_delete_from_archive): {
                    new AlertDialog.Builder(this)
                            .setTitle("Confirm action")
                            .setMessage("Do you really want to delete file(s) from archive?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    List<String> options = new ArrayList<>();
                                    options.add("-w" + mDirectory.getAbsolutePath());
                                    deleteSelectedFromArchive(fexList, options);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                    break;
                }
                // Sends the open archive's name, and for a single item its entry name, through the
                // picker; the chosen folder comes back under REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE.
                case (R.id.menu_extract_from_archive): {
                    if(insideArchive){
                        String archivePath = archive.getName();
                        Intent intent = new Intent(this, FilePickerActivity.class);
                        intent.putExtra("file_path", SettingsActivity.getHomePath(this));
                        intent.putExtra("pick_directory", 1);
                        intent.putExtra("arc_src_path", archivePath);
                        intent.putExtra("pick_type", FilePickerActivity.PICK_TYPE_EXTRACT_FOLDER);
                        if(selectionCount == 1){
                            intent.putExtra("selected_file_path", fexList.get(0).fileName);
                        }
                        startActivityForResult(intent, REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE);
                    }

                    break;
                }
                case (R.id.menu_bookmark):{
                    if(selectionCount == 1)
                        bookmarkThisFile(fexList.get(0));
                    break;
                }
            }
        }
        // The menu is rebuilt so the paste item follows the clipboards.
        supportInvalidateOptionsMenu();
        return super.onContextItemSelected(item);
    }

    /**
     * Position 0 is the "|^" placeholder whenever the current folder has a parent. Tapping it goes
     * up a folder, climbs the archive path, or leaves the archive at its root.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        confirmExit = false;
        if (pos == 0 && mDirectory.getParent() != null) {
            if (!insideArchive) {
                mDirectory = mDirectory.getParentFile();
                refreshFilesList();
                return;
            }else{
                if (currentArcPath.length() != 0) {
                    int index = currentArcPath.lastIndexOf('/');
                    if (index != -1) {
                        currentArcPath = currentArcPath.substring(0, index);

                    } else {
                        currentArcPath = "";
                    }
                    refreshArchiveFileList();
                    return;
                }else{
                    insideArchive = false;
                    archive.close();
                    mAdapter.setFileList(mFiles);

                    refreshFilesList();
                    return;
                }
            }

        }

        // In multi mode a tap only toggles the check and opens nothing.
        if(mAdapter.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
            mAdapter.togglePosition(pos);
        else{

            List<FileInfoEx> clickSelectionList = new ArrayList<>();

            FileInfoEx curItem = (FileInfoEx) mAdapter.getItem(pos);
            clickSelectionList.add(curItem);
            if(!insideArchive) {

                if (!curItem.dir) {
                    // A tapped archive outside archive mode opens a context menu, flagged so that
                    // onCreateContextMenu picks the menu meant for a single tap.
                    if (curItem.isArchive()){
                        contextFromSingleClick = true;
                        openContextMenu(view);
                    } else
                        openFileWithExternal(curItem);
                } else {
                    mDirectory = curItem.file;
                    refreshFilesList();
                }
            }else{
                if(curItem.dir){
                    if (currentArcPath.length() != 0) {
                        // Descends into an inner folder: "a" plus "b" gives "a/b", and from the
                        // root just "b".
                        currentArcPath = currentArcPath + File.separator + curItem.fileName;

                    } else {
                        currentArcPath += curItem.fileName;
                    }
                    refreshArchiveFileList();
                }else{
                    // Files inside an archive always open the context menu instead of opening
                    // directly.
                    openContextMenu(view);
                }
            }


        }
    }

    /**
     * One item gives getNameWithoutExt of that item; any other count gives the current folder's
     * name. For example, three items in /sdcard/Docs give "Docs".
     */
    public String getDesiredArchiveName(List<FileInfoEx> fexList){
        if(fexList.size() == 1){
            return fexList.get(0).getNameWithoutExt();
        }else{
            return mDirectory.getName();
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String dirPath;
        if(resultCode == RESULT_OK) {
            List<String> options;
            switch (requestCode) {
                case  REQUEST_PICK_EXTRACT_DIR:
                    dirPath = intent.getStringExtra("file_path");
                    String arcPath = intent.getStringExtra("arc_src_path"); //this is the archive path
                    extractFile(new File(arcPath), dirPath);
                    break;
                // A single entry name sent with the request is extracted by name; otherwise the
                // adapter's checked items are extracted, all into the chosen folder.
                case REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE:
                    dirPath = intent.getStringExtra("file_path");
                    String srcPath = intent.getStringExtra("arc_src_path");
                    String arcOnlyPath = null;
                    if(intent.hasExtra("selected_file_path")){
                        arcOnlyPath = intent.getStringExtra("selected_file_path");
                    }
                    if (insideArchive) {
                        options = new ArrayList<>();
                        options.add("-o" + dirPath);
                        if(arcOnlyPath != null){
                            extractSelectedFromArchive(arcOnlyPath, options);
                        }else {
                            extractSelectedFromArchive(mAdapter.getSelectedItemsInfo(), options);
                        }
                    }
                    break;
                // Adds the picked paths to the open archive, with the current folder as the -w
                // argument.
                case REQUEST_PICK_ARCHIVE_ADD:
                    if(insideArchive){
                        ArrayList<String> selectedFiles = intent.getStringArrayListExtra("selected_files");
                        String[] stringsArray = selectedFiles.toArray(new String[selectedFiles.size()]);
                        String[] options1 = new String[1];
                        options1[0] = "-w"+mDirectory.getAbsolutePath();
                        archive.compressArchive(stringsArray, options1);
                    }
                    break;
                // The returned path is put on the intent as a file URI and passed to
                // processIntent, so the intent's action decides whether it is browsed or opened.
                case REQUEST_SEARCH:
                case REQUEST_BOOKMARK:
                    String path = intent.getStringExtra("FILE_NAME");
                    intent.setData(Uri.fromFile(new File(path)));
                    processIntent(intent);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }



    public boolean isInsideArchive() {
        return insideArchive;
    }

    /**
     * Called when the context menu for one of the items is created.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu and fills selectedFileListForContext for onContextItemSelected. Which
        // menu is used depends on multi or single mode, archive mode, and whether the item is a
        // folder, an archive or a plain file.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        int pos = ((android.widget.AdapterView.AdapterContextMenuInfo) menuInfo).position;
        confirmExit = false;

        // No menu for the "|^" placeholder.
        if (mDirectory.getParent() != null && pos == 0) {    //the "|^" item
            return;
        }

        // The "|^" item is the first item and not a real dir, no need to -1

        if (mAdapter.getChoiceMode()== ListView.CHOICE_MODE_MULTIPLE){
            // The pressed item is checked first so it is part of the selection the menu acts on.
            // An empty selection leaves the menu empty.
            mAdapter.checkPosition(pos);
            selectedFileListForContext.clear();
            selectedFileListForContext = mAdapter.getSelectedItemsInfo();
            // a check, check if selectedItems are not empty
            if (!selectedFileListForContext.isEmpty()) {
                // A multiple items selection
                if (!insideArchive) {
                    inflater.inflate(R.menu.context_new_mnialc_menu, menu); //Muliple item not inside archive Context Menu
                    configureContextMenu(menu, selectedFileListForContext);
                }else{
                    inflater.inflate(R.menu.context_new_iaffilc_menu, menu); //Item exists in archive file list(mulitiple) context menu
                    configureContextMenu(menu, selectedFileListForContext);
                }
            }
        }else {
            selectedFileListForContext.clear();
            FileInfoEx item = (FileInfoEx) mAdapter.getItem(pos);
            selectedFileListForContext.add(item);

            if(!insideArchive) {
                if (item.dir)
                    inflater.inflate(R.menu.context_new_niaflc_menu, menu);  //New item dir context menu
                else {
                    if (item.isArchive()) {
                        // The flag is consumed here, so a later long press on the same archive
                        // gets the normal file menu.
                        if (contextFromSingleClick) { //Archive opened by context menu
                            contextFromSingleClick = false;
                            inflater.inflate(R.menu.context_new_niafiac_menu, menu); //New item file in archive item context menu
                        } else {
                            inflater.inflate(R.menu.context_new_niafilc_menu, menu); //New item arc file context menu
                        }
                    }else{
                        inflater.inflate(R.menu.context_new_niafilc_menu, menu); //New item normal file context menu
                    }
                }
            }else{
                inflater.inflate(R.menu.context_new_iaffilc_menu, menu); //Item exists in archive file list context menu(single),
                                                                        // works for files in archive and inside directories in archive

            }


            configureContextMenu(menu,selectedFileListForContext);
        }

    }

    /**
     * Sets the compress and extract titles to the name an action would produce. It removes
     * open-from-archive unless exactly one file is selected, and removes paste while both
     * clipboards are empty; findItem checks keep this working with menus that lack these items.
     */
    private void configureContextMenu(ContextMenu menu, List<FileInfoEx> selectedItems){
        menu.setHeaderTitle(R.string.select_option);
        final String desiredArchiveName = getDesiredArchiveName(selectedItems);

        MenuItem i7z = menu.findItem(R.id.menu_compress_to_7z);
        if(i7z != null)
            i7z.setTitle(getString(R.string.compress_to_7z_menu,desiredArchiveName));
        MenuItem iZip = menu.findItem(R.id.menu_compress_to_zip);
        if(iZip != null)
            iZip.setTitle(getString(R.string.compress_to_zip_menu,desiredArchiveName));
        MenuItem iExtFolder = menu.findItem(R.id.menu_extract_to_folder);
        if(iExtFolder != null)
            iExtFolder.setTitle(getString(R.string.extract_to_folder_menu,desiredArchiveName));
        if(insideArchive && menu.findItem(R.id.menu_open_from_archive) != null) {
            if (!(selectedItems.size() == 1 && !selectedItems.get(0).dir)) {
                menu.removeItem(R.id.menu_open_from_archive);
                //Remove the option, if its multiple selection or if its a dir.
            }
        }
        if (copyClipBoard.size() == 0 && moveClipBoard.size() == 0 ){
            if(menu.findItem(R.id.menu_paste) != null)
                menu.removeItem(R.id.menu_paste);
        }
    }



    /**
     * Turns a content URI into a local file for openContextForArchive. A progress dialog that
     * cannot be cancelled blocks the screen until the file is ready.
     */
    private class ContentHandlerTask extends AsyncTask<Uri, String, Boolean>{

        File localFileName;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(FileManagerActivity.this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            Uri archiveUri = uris[0];
            // For the downloads provider, first looks in the public Downloads folder for a file of
            // the same size and identical bytes, and uses it in place of a copy. Any exception in
            // this search ends the task with false.
            if(archiveUri.toString().contains("content://downloads/all_downloads")){
                // Look for a file in the Downloads folder with the same size and content
                try {
                    final File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    ParcelFileDescriptor fileDesc = getContentResolver().openFileDescriptor(archiveUri, "r");
                    long size = fileDesc.getStatSize();
                    fileDesc.close();
                    File[] list = downloadFolder.listFiles();
                    if(list != null && list.length > 0){
                        for(File f : list){
                            // The size check is cheap and runs first; only files with an equal
                            // size get the full content comparison.
                            if(f.length() == size){
                                try (InputStream in1 = getContentResolver().openInputStream(archiveUri);
                                     InputStream in2 = new FileInputStream(f)) {
                                    if(Utils.contentEquals(in1, in2)) {
                                        localFileName = f;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            try {
                // Otherwise copies the stream into the temp folder under a name built from the
                // current time in milliseconds, creating the parent folders when missing;
                // onDestroy deletes the folder.
                localFileName = new File(Utils.getTempPath(FileManagerActivity.this)+"temp_"+
                        System.currentTimeMillis());
                if(!localFileName.getParentFile().exists()){
                    localFileName.getParentFile().mkdirs();
                }
                // Both streams are closed on every path, a failed read or write included.
                try (InputStream in = getContentResolver().openInputStream(archiveUri);
                     FileOutputStream out = new FileOutputStream(localFileName)) {
                    // Copies the stream in 4096-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissing can fail once the activity's window is gone; that failure is ignored so
            // the result is still handled.
            try{
                pd.dismiss();
            }catch (Exception e){
            }
            if(result){
                try {
                    final String archivePath = localFileName.getAbsolutePath();
                    // Opens the local copy or the matched download as if it had been picked from
                    // its folder; any failure shows an error toast.
                    FileManagerActivity.this.openContextForArchive(archivePath, false);
                }catch (Exception e){
                    Toast.makeText(FileManagerActivity.this,R.string.error_txt,Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(FileManagerActivity.this,R.string.error_txt,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
