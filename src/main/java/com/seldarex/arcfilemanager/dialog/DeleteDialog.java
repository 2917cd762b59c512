/*
 * Deletes a chosen list of files and folders after a yes/no prompt, showing a label for each file
 * and an overall percentage while it runs. The constructor builds the views and shows only the
 * prompt. "Yes" starts DeleteTask, whose onPreExecute shows this dialog, so "No" means it is never
 * shown. The background pass first counts the regular files under each entry, then deletes each
 * entry recursively, updating the shared success and progress counters per file. Stop sets a
 * volatile flag that the background thread checks before each entry and each file.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.arcfilemanager.FileManagerActivity;
import com.seldarex.arcfilemanager.FileUtils;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.SettingsActivity;
import com.seldarex.arcfilemanager.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class DeleteDialog extends Dialog implements View.OnClickListener {

    /**
     * Entries to delete as handed in; read only by the background task, which returns false at
     * once if the list is null.
     */
    private List<File> fileList;
    private FileManagerActivity activity;
    private TextView deleteProgressText;
    private TextView totalProgressTV;
    private ProgressBar totalProgress;
    private Button stopButton, doneButton;
    /**
     * success counts regular files actually deleted; total is the file count from the counting
     * pass. Both appear in the final "deleted X of Y" text, and directories count toward neither.
     */
    private int success, total;
    /**
     * Written on the UI thread by the stop button and read on the background thread, hence
     * volatile.
     */
    private volatile boolean cancelTask;

    public DeleteDialog(Context context, final List<File> fl) {
        super(context);
        this.activity = (FileManagerActivity) context;
        this.fileList = fl;
        setTitle("Delete");
        setCancelable(false);
        setContentView(R.layout.dialog_file_delete);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        deleteProgressText = findViewById(R.id.delete_progress_file);
        totalProgressTV = findViewById(R.id.total_progress_text);
        doneButton = findViewById(R.id.dialogButtonOK);
        doneButton.setOnClickListener(this);
        stopButton = findViewById(R.id.dialogButtonCancel);
        stopButton.setOnClickListener(this);
        cancelTask = false;
        totalProgress = findViewById(R.id.total_progress);

        // The prompt names the file when the list has one entry; otherwise it gives the entry
        // count.
        new AlertDialog.Builder(context)
                .setTitle("Confirm action")
                .setMessage("Do you really want to delete " + ((fl.size() == 1) ? fl.get(0).getName() : fl.size() + " files.") + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDeleteTask();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    private void startDeleteTask() {
        new DeleteTask().execute();
    }

    @Override
    public void onClick(View v) {
        // Done only becomes visible after the task finishes, so dismissing here cannot cut a
        // delete short.
        if (v.getId() == R.id.dialogButtonOK) {
            dismiss();
            // The hint is shown only when auto-close is off and the "auto_close_show_hint"
            // preference is not set to false; a missing preference counts as true.
            if (!SettingsActivity.isAutoCloseDialogs(this.activity)
                    && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_close_show_hint", true)) {
                Utils.showDialogToUser(activity);
            }
        } else if (v.getId() == R.id.dialogButtonCancel) {
            // Checked before each file, so the delete stops at the next one.
            cancelTask = true;
        }
    }

    /**
     * Runs the count-then-delete pass off the UI thread. publishProgress carries two strings, a
     * label and a percent, and either may be null to leave that view unchanged.
     */
    private class DeleteTask extends AsyncTask<String, String, Boolean> {

        private int currentLength, delLength;

        public DeleteTask() {
            // Runs on the UI thread when the task is created, so each run starts its success count
            // from zero.
            success = 0;
        }

        protected void onPreExecute() {
            doneButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            currentLength = 0;
            delLength = 0;
            // The dialog first appears here, after the user has confirmed, with Stop visible and
            // Done hidden until the end.
            show();
        }

        protected void onProgressUpdate(final String... obj) {
            if (deleteProgressText != null && obj[0] != null)
                deleteProgressText.setText(obj[0]);
            if (totalProgress != null && totalProgressTV != null && obj[1] != null) {
                // The percent arrives as a decimal string such as "25" and is parsed back to set
                // both the bar and its label.
                int prog = Integer.parseInt(obj[1]);
                totalProgress.setProgress(prog);
                totalProgressTV.setText(prog + "%");
            }
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            if (fileList == null) {
                return false;
            }
            boolean delete = true;
            // A null percent keeps the bar where it is while counting.
            publishProgress("Preparing...", null);
            for (File f : fileList) {
                try {
                    // A top-level entry that no longer exists makes countOf throw; the error is
                    // logged and the entry adds nothing, so total can be smaller than the list.
                    delLength += countOf(f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            total = delLength;
            for (File f : fileList) {
                // Every entry is attempted even after one fails, and &= keeps the result false
                // once any entry fails. After Stop, each remaining entry returns false at once.
                delete &= deleteQuietly(f);
            }

            return delete;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            stopButton.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            totalProgress.setProgress(100);
            totalProgressTV.setText("100%");
            if (deleteProgressText != null) {
                deleteProgressText.setText(String.format("Successfully deleted %d of %d file(s).", success, total));
            }
            // With auto-close on, the dialog closes by itself and the same summary goes into a
            // toast instead.
            if (SettingsActivity.isAutoCloseDialogs(activity)) {
                dismiss();
                Toast.makeText(activity,
                        String.format("Successfully deleted %d of %d file(s).", success, total),
                        Toast.LENGTH_LONG).show();
            }
            // The list is refreshed whether or not every delete worked.
            activity.refreshFilesList();
        }

        /**
         * Deletes one top-level entry and never throws; it returns false for null, after Stop, or
         * on any failure. A regular file updates success and progress here. A directory's children
         * update them through forceDelete, and the directory's own delete result is returned
         * without touching the counters.
         */
        public boolean deleteQuietly(final File f) {
            if (f == null || cancelTask) {
                return false;
            }
            try {
                if (f.isDirectory()) {
                    // Errors from cleaning are swallowed; the directory delete below then fails if
                    // anything is left inside. A symlinked directory is not emptied, as in
                    // deleteDirectory, so only the link goes.
                    if (!FileUtils.isSymlink(f))
                        cleanDirectory(f);
                    publishProgress("Deleting Folder - " + f.getAbsolutePath(), null);
                } else {
                    publishProgress("Deleting File - " + f.getName() + "\nFrom" + f.getParent(), null);
                }
            } catch (final Exception ignored) {
            }

            try {
                if (f.isDirectory())
                    return f.delete();
                // A regular file advances progress whether or not its delete worked, so the bar
                // still moves past files that could not be removed.
                boolean del = f.delete();
                if (del) {
                    success++;
                }
                currentLength++;
                // Example: 3 of 12 files gives 25. With no files counted, e.g. a file gone before
                // the count, it is 100.
                int perc = delLength == 0 ? 100 : (int) ((double) currentLength / delLength * 100);
                publishProgress(null, "" + perc);
                return del;
            } catch (final Exception ignored) {
            }

            return false;
        }

        /**
         * Deletes everything inside the directory but not the directory itself. A missing or
         * non-directory argument raises IllegalArgumentException, and a failed listing (null)
         * raises IOException.
         */
        public void cleanDirectory(final File directory) throws IOException {
            if (!directory.exists()) {
                final String message = directory + " does not exist";
                throw new IllegalArgumentException(message);
            }

            if (!directory.isDirectory()) {
                final String message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }

            final File[] files = directory.listFiles();
            if (files == null) {
                throw new IOException("Failed to list contents of " + directory);
            }

            IOException exception = null;
            // Each child is tried even after one fails; only the last IOException is kept and
            // rethrown. After Stop, every remaining child throws immediately, so the loop simply
            // runs out.
            for (final File file : files) {
                try {
                    forceDelete(file);
                } catch (final IOException ioe) {
                    exception = ioe;
                }
            }

            if (null != exception) {
                throw exception;
            }
        }

        /**
         * Deletes a file, or a directory with its contents via deleteDirectory, and throws on
         * failure so cleanDirectory can record it. The stop check here is what halts a recursive
         * delete between files.
         */
        public void forceDelete(final File file) throws IOException {
            if (cancelTask) {
                throw new IOException("Stopped before " + file);
            }
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                // Existence is read before the delete so a failure can be reported as a missing
                // file (FileNotFoundException) rather than a file that is present but could not be
                // removed.
                final boolean filePresent = file.exists();
                // Progress advances before the delete is attempted, but the new percent is
                // published only when the delete succeeds.
                currentLength++;
                publishProgress("Deleting File - " + file.getName() + "\nFrom" + file.getParent(), null);
                if (!file.delete()) {
                    if (!filePresent) {
                        throw new FileNotFoundException("File does not exist: " + file);
                    }
                    final String message = "Unable to delete file: " + file;
                    throw new IOException(message);
                }
                success++;
                // The cast truncates: 1 of 3 files gives 33, and 3 of 3 gives 100.
                int perc = delLength == 0 ? 100 : (int) ((double) currentLength / delLength * 100);
                publishProgress(null, "" + perc);
            }
        }

        /**
         * A directory that is already gone is not an error. Deleting the directory itself
         * publishes a label but changes no counter.
         */
        public void deleteDirectory(final File directory) throws IOException {
            if (!directory.exists()) {
                return;
            }

            if (!FileUtils.isSymlink(directory)) {
                cleanDirectory(directory);
            }
            publishProgress("Deleting Folder - " + directory.getAbsolutePath(), null);
            if (!directory.delete()) {
                final String message =
                        "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }

        /**
         * Counts regular files only: a file is 1 and a directory is the sum of its children, so an
         * empty directory adds 0. A missing path throws IllegalArgumentException.
         */
        public long countOf(final File file) {
            if (!file.exists()) {
                final String message = file + " does not exist";
                throw new IllegalArgumentException(message);
            }
            if (file.isDirectory()) {
                return countOfDirectory(file);
            } else {
                return 1;
            }
        }

        /**
         * Children that vanish or fail to count are skipped, and an unlistable directory gives 0,
         * so the count can be lower than what is later deleted.
         */
        public long countOfDirectory(final File directory) {
            final File[] files = directory.listFiles();
            if (files == null) {
                return 0L;
            }
            long size = 0;

            for (final File file : files) {
                try {
                    size += countOf(file);
                    // Stops summing if the long total has wrapped to negative.
                    if (size < 0) {
                        break;
                    }
                } catch (final Exception ioe) {
                }
            }

            return size;
        }

    }
}
