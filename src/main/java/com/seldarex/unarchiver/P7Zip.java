/*
 * Wraps a native archive library in a Java object tied to one archive path and an Activity
 * context. Opening records the path and sets the default destination to the archive's directory.
 * nativeGetEntries returns the full listing, which is loaded once and cached; entries(path)
 * derives one folder level from it at a time. Each modify or extract operation builds a fresh
 * ProgressDialog2 and runs nativeExecute on a new thread, returning at once. arcInfoCallback,
 * listErrorCallback and getPassword store archive details, show errors as toasts, or block a
 * worker thread until the password dialog is answered.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.SettingsActivity;
import com.seldarex.arcfilemanager.entity.ArchiveDetails;
import com.seldarex.arcfilemanager.entity.FileInfo;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class P7Zip {
    /**
     * Polling interval in milliseconds, used by getPassword while it waits for the dialog's
     * answer.
     */
    public static final long     THREAD_SLEEP_TIME    = 200;
    /**
     * Stays false if the native library fails to load; every native-backed method then does
     * nothing or returns a default.
     */
    protected static boolean      sLoaded;
	/**
	 * Operation codes passed to nativeExecute as its option argument.
	 */
	public static final int UPDATE_OPTION_ADD = 0;
	public static final int UPDATE_OPTION_UPDATE = 1;
	public static final int UPDATE_OPTION_DELETE = 2;
	public static final int UPDATE_OPTION_EXTRACT = 3;
	public static final int UPDATE_OPTION_EXTRACT2 = 4;

	private boolean cancelExtract=false;
    private String           mName;
    private String           mDestName;
    /**
     * Cached full listing from nativeGetEntries; null means not yet loaded, or cleared.
     */
    private ArrayList<FileInfo> mEntries;
    /**
     * Set only by arcInfoCallback; getArchiveInfo needs it to be set.
     */
    private ArchiveDetails arcDetails;

    /**
     * Replaced by each archive operation, so getProgressDialog returns the dialog for the latest
     * call.
     */
    private ProgressDialog2 pd2;
    private Context context;
    private ProgressDialog listProgressDialog;

    /**
     * Written on the UI thread by the password dialog buttons and polled by getPassword; null
     * means no answer yet, and empty means cancelled.
     */
    private volatile String archivePassword;

    static {
        // A load failure is printed and swallowed, so the class still initialises.
        try {
        	System.loadLibrary("native-lib");
            sLoaded = true;
        } catch ( UnsatisfiedLinkError e ) {
            e.printStackTrace();
        }
    }


    /**
     * The context must be an Activity, because the listing and dialog code casts it to run work on
     * the UI thread.
     */
    public P7Zip(Context context, String name) throws IOException {
        this.context = context;
        this.listProgressDialog = new ProgressDialog(context);
        this.listProgressDialog.setMessage(context.getString(R.string.file_list_msg));
        this.listProgressDialog.setCancelable(false);
        this.open(name);
    }

    public P7Zip(Context context, File f) throws IOException {
        this.context = context;
        this.listProgressDialog = new ProgressDialog(context);
        this.listProgressDialog.setMessage(context.getString(R.string.file_list_msg));
        this.listProgressDialog.setCancelable(false);
        // A null file is rejected with an IOException before anything is opened.
        if ( f == null || !this.open(f.getAbsolutePath()) )   throw new IOException();
    }

    /**
     * Opens no archive and creates no list progress dialog.
     */
    public P7Zip(Context context) {
        this.context = context;
    }

    /**
     * Defaults the destination to the archive's directory: "/sdcard/a.7z" gives "/sdcard". The
     * name needs at least one '/', because lastIndexOf returning -1 would make substring throw.
     */
    private boolean open(String name) throws IOException
    {
        if ( name == null ) throw new IOException();
        mName     = name;
        mDestName = mName.substring(0, mName.lastIndexOf('/'));
        return true;
    }

    public void setDestFolder(String folder) {
        this.mDestName = folder;
    }

    public String getDestFolder() {
        return this.mDestName;
    }


    public boolean isOpened() {
        return mName != null;
    }

    /**
     * Clears the cached listing and the path; isOpened returns false afterwards.
     */
    public void close()
    {
        mName = null;
        if ( mEntries != null ) mEntries.clear();
        mEntries  = null;
        mDestName = null;
    }

    public String sayHello()
    {
        if ( sLoaded ) return nativeSayHello();
        return "No value";
    }

    /**
     * Lists once and caches the result. A null native result returns a fresh empty list but leaves
     * the cache null, so the next call lists again. The native call runs on the caller's thread,
     * between a show and a dismiss that are posted to the UI thread.
     */
    public ArrayList<FileInfo> entries()
    {
        if ( sLoaded && mEntries == null ) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listProgressDialog.show();
                }
            });
            mEntries = nativeGetEntries(mName);
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listProgressDialog.dismiss();
                }
            });
            if (mEntries == null)
                return new ArrayList<FileInfo>();
        }
        return mEntries;
    }

    public void clearEntries() {
        if (this.mEntries != null){
            this.mEntries.clear();
            this.mEntries = null;
        }
    }

    /**
     * Lists one folder level under path, using the cached full listing and loading it first if
     * needed.
     */
    public ArrayList<FileInfoEx> entries(String path)
    {
        ArrayList<FileInfoEx> list = new ArrayList<>();
        if ( sLoaded ) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listProgressDialog.show();
                }
            });

            if (mEntries == null)
                mEntries = nativeGetEntries(mName);

            if ( mEntries != null ) {
                // Adds a trailing separator so prefix matching stays inside the folder; an empty
                // path lists the archive root.
                if ( path.length() != 0 && !path.endsWith(File.separator) ) path += File.separator;
                int prefixLength = path.length();

                for ( FileInfo fi: mEntries ) {
                    if ( !fi.fileName.startsWith(path) ) continue;
                    FileInfoEx entry = new FileInfoEx();
                    // Finds the next '/' after the prefix: with path "docs/" (prefixLength 5),
                    // "docs/a/b.txt" yields folder "a" and "docs/c.txt" yields file "c.txt".
                    int slashIndex = fi.fileName.indexOf('/', prefixLength);
                    if ( slashIndex == -1 ) {   //An archived file
                        entry.fileName = fi.fileName.substring(prefixLength);
                        entry.dir      = false;
                    }else {                 //An archived folder
                        entry.fileName = fi.fileName.substring(prefixLength, slashIndex);
                        entry.dir      = true;
                    }
                    // A folder row keeps the size and time of whichever entry first produced it.
                    entry.size         = fi.size;
                    entry.lastModified = fi.lastModified;
                    entry.checked      = false;
                    // Many deeper entries share one top folder, so a folder is added only once;
                    // file entries skip this check.
                    boolean exist = false;
                    for ( FileInfoEx listed: list ) {
                        if ( entry.dir && entry.fileName.equals(listed.fileName) ) {
                            exist = true;
                            break;
                        }
                    }
                    if ( !exist ) list.add(entry);
                }
            }
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listProgressDialog.dismiss();
                }
            });
        }
        return list;
    }

    public String getName() {
    	return this.mName;
    }

    public String getArchiveInfo(){
        return this.arcDetails.toString();
    }

    /**
     * Returns the text after the last '/' of the archive path.
     */
    public String getOnlyName() {
    	String name = getName();
    	return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Requires a loaded listing, so entries() or entries(path) must run first.
     */
    public int size()
    {
        return mEntries.size();
    }

    /**
     * Returns immediately; the native work runs on a new thread and receives pd2.
     */
    public void compressArchive(final String incList[], final String[] switches) {
    	if ( sLoaded ) {
    		pd2 = new ProgressDialog2(context, UPDATE_OPTION_ADD, false);

    		new Thread(new Runnable(){public void run() {
	    		nativeExecute(pd2, mName, UPDATE_OPTION_ADD, switches, incList);}

    		}, "Compressing...").start();
    	}
    }

    /**
     * Adds files the same way as compressArchive, but passes no switches.
     */
    public void updateArchive(final String incList[]) {
        if ( sLoaded ) {
            pd2 = new ProgressDialog2(context, UPDATE_OPTION_ADD, false);

            new Thread(new Runnable(){public void run() {
                nativeExecute(pd2, mName, UPDATE_OPTION_ADD, null, incList);}

            }, "Updating...").start();
        }
    }

    public void deleteSelected(final String[] incList, final String[] switches)
    {
        if ( sLoaded ) {
            pd2 = new ProgressDialog2(context, UPDATE_OPTION_DELETE, true);
            this.cancelExtract = false;
            new Thread(new Runnable(){public void run() {
                nativeExecute(pd2, mName, UPDATE_OPTION_DELETE, switches, incList);}

            }, "Deleting...").start();
        }
    }

    /**
     * Passes the configured work directory as a -w switch, built inside the thread.
     */
    public void updateSelected(final String incList[]) {
        if ( sLoaded ) {
            pd2 = new ProgressDialog2(context, UPDATE_OPTION_UPDATE, false);
            this.cancelExtract = false;
            new Thread(new Runnable(){public void run() {
            	String[] switches = { "-w"+SettingsActivity.getWorkDir(context) };
                nativeExecute(pd2, mName, UPDATE_OPTION_UPDATE, switches, incList);}

            }, "Deleting...").start();
        }
    }
    
    public void extractAll(final String[] incList, final String[] switches)
    {
        if ( sLoaded ) {
            pd2 = new ProgressDialog2(context, UPDATE_OPTION_EXTRACT, false);
            this.cancelExtract = false;
            new Thread(new Runnable(){public void run() {
                nativeExecute(pd2, mName, UPDATE_OPTION_EXTRACT, switches, incList);}

            }, "Extracting...").start();
        } 
    }

    /**
     * incList must not be empty: its first name goes to setOpenFileName, and auto-close is enabled
     * before the thread starts.
     */
    public void extractSingle(final String[] incList, final String[] switches) {
        if ( sLoaded ) {
            pd2 = new ProgressDialog2(context, UPDATE_OPTION_EXTRACT, false);
            this.cancelExtract = false;
            this.pd2.setAutoClose(true);
            this.pd2.setOpenFileName(incList[0]);
            new Thread(new Runnable(){public void run() {
                nativeExecute(pd2, mName, UPDATE_OPTION_EXTRACT, switches, incList);}

            }, "Extracting...").start();
        }
    }

    /**
     * Shows the message as a short toast, just as listErrorCallback does.
     */
    public void showErrorDialog(String message) {
    	listErrorCallback(message);
    }
    
    /**
     * Replaces any earlier details with a new ArchiveDetails.
     */
    public void arcInfoCallback(long unpackSize, long packSize, int fcount, int foldercount, String extras) {
        this.arcDetails = new ArchiveDetails(unpackSize, packSize, fcount, foldercount, extras);
    }

    /**
     * Posts the toast to the UI thread, so worker threads can call this.
     */
    public void listErrorCallback(final String errorMessage) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });

    }

    public ProgressDialog2 getProgressDialog() {
        return this.pd2;
    }

    // Shows the password dialog and waits until the user answers; returns null when cancelled or empty
    public synchronized String getPassword() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGetPasswordDialog();
            }
        });
        // Must run on a worker thread, because the loop ends only after a UI-thread button click
        // sets archivePassword. The synchronized modifier stops concurrent callers from sharing
        // one answer.
        do {
            try {
                Thread.sleep(THREAD_SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (this.archivePassword == null);
        String pass = null;
        if (this.archivePassword.length() > 0)
            pass = this.archivePassword;
        // Reset so that the next call waits for a fresh answer.
        this.archivePassword = null;
        return pass;
    }

    public void showGetPasswordDialog() {
        //custom dialog
        final Dialog pd = new Dialog(context);
        pd.setTitle(R.string.enter_password_txt);
        pd.setContentView(R.layout.password_dialog_layout);
        pd.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The dialog is not cancelable, so only OK or Cancel closes it. Either button sets
        // archivePassword and ends the wait in getPassword.
        pd.setCancelable(false);

        final EditText passText = pd.findViewById(R.id.password_text);
        final CheckBox showPass = pd.findViewById(R.id.show_password);
        showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checked shows the text plainly; unchecked masks it as a password.
                if (isChecked){
                    passText.setInputType(InputType.TYPE_CLASS_TEXT);
                }else {
                    passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        Button button = pd.findViewById(R.id.dialogButtonOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                archivePassword = passText.getText().toString();
                pd.dismiss();

            }
        });

        Button cancelButton = pd.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string marks cancellation; getPassword turns it into null.
                archivePassword = "";
                pd.dismiss();
            }
        });

        pd.show();
    }
    
    private static native byte[] nativeGetData(String filename, String entryname);
    private static native String nativeGetVersion();
    private static native String nativeSayHello();
    private static native void nativeExtractFile(String filename, String entryname); 
    private native ArrayList<FileInfo> nativeGetEntries(String filename);
    private native void nativeExtractAll(ProgressDialog2 extractInterface, String fname, String folder, String[] nameMasks);
    /**
     * nativeExecute receives the progress dialog, the archive path, an UPDATE_OPTION_ code,
     * optional switches and name masks; nativeGetEntries is an instance method, unlike the static
     * helpers above.
     */
    private native void nativeExecute(ProgressDialog2 progressInterface, String fname, int option, String[] switches, String[] nameMasks);
}
