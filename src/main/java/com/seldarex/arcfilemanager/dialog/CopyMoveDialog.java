/*
 * Copies or moves a list of files and folders into one target folder on an AsyncTask while the
 * delete layout shows progress. The constructor turns the items into Files, builds the dialog and
 * starts the task; the task first counts every file to set the total, then handles each top-level
 * item by rename or recursive copy. Each copied file publishes its name and then its percent. The
 * counters success and total are written on the background thread and read in onPostExecute, which
 * shows the summary and refreshes the activity's list.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.arcfilemanager.FileManagerActivity;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.SettingsActivity;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies or moves files and folders into a target folder with a progress dialog, in the manner of
 * DeleteDialog. It starts itself: the caller neither shows it nor keeps the list it passed.
 */
public class CopyMoveDialog extends Dialog implements View.OnClickListener {

    /**
     * Holds only the File of each item, so later changes to the caller's list have no effect here.
     */
    private final List<File> fileList = new ArrayList<>();
    private final File targetDir;
    private final boolean move;
    private FileManagerActivity activity;
    private TextView progressText;
    private TextView totalProgressTV;
    private ProgressBar totalProgress;
    private Button stopButton, doneButton;
    /**
     * success counts files that arrived; total counts every file found at the start, folders
     * excluded, so an empty folder adds 0.
     */
    private int success, total;
    /**
     * Written on the UI thread and read on the background thread between files.
     */
    private boolean cancelTask;

    public CopyMoveDialog(Context context, List<FileInfoEx> items, File targetDir, boolean move) {
        super(context);
        // The context must be a FileManagerActivity; any other context fails this cast.
        this.activity = (FileManagerActivity) context;
        for (FileInfoEx fex : items) {
            fileList.add(fex.file);
        }
        this.targetDir = targetDir;
        this.move = move;
        setTitle(move ? "Move" : "Copy");
        setCancelable(false);
        // Reuses the delete layout, so the same ids carry copy progress.
        setContentView(R.layout.dialog_file_delete);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressText = findViewById(R.id.delete_progress_file);
        totalProgressTV = findViewById(R.id.total_progress_text);
        totalProgress = findViewById(R.id.total_progress);
        doneButton = findViewById(R.id.dialogButtonOK);
        doneButton.setOnClickListener(this);
        stopButton = findViewById(R.id.dialogButtonCancel);
        stopButton.setOnClickListener(this);
        new CopyTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialogButtonOK) {
            dismiss();
        } else if (v.getId() == R.id.dialogButtonCancel) {
            // Checked before each file, so the file being copied is finished first.
            cancelTask = true;
        }
    }

    /**
     * Counts the files first, then copies them one by one; progress goes through publishProgress
     * as {message, percent}, either of which may be null.
     */
    private class CopyTask extends AsyncTask<Void, String, Void> {

        /**
         * Files handled so far, by copy or rename, the numerator of the percent.
         */
        private int done;

        @Override
        protected void onPreExecute() {
            doneButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            show();
        }

        @Override
        protected void onProgressUpdate(String... obj) {
            // A null slot leaves that view as it is, so a file name and a percent can be sent in
            // separate updates.
            if (obj[0] != null)
                progressText.setText(obj[0]);
            if (obj[1] != null) {
                totalProgress.setProgress(Integer.parseInt(obj[1]));
                totalProgressTV.setText(obj[1] + "%");
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            publishProgress("Preparing...", null);
            for (File f : fileList) {
                // Example: docs holding a/x.txt and y.txt adds 2, and one plain file adds 1,
                // giving total 3.
                total += f.isDirectory() ? FileUtils.listFiles(f, null, true).size() : 1;
            }
            for (File f : fileList) {
                // Example: with f /home/docs and targetDir /home/docs/a, dest /home/docs/a/docs
                // starts with "/home/docs/" and is skipped; the separator keeps /home/docs2 from
                // matching.
                File dest = new File(targetDir, f.getName());
                // A folder cannot go into itself, and a file moved onto itself stays as it is.
                if (dest.getAbsolutePath().startsWith(f.getAbsolutePath() + File.separator)
                        || dest.equals(f)) {
                    publishProgress("Cannot " + (move ? "move " : "copy ") + f.getName() + " into itself", null);
                    continue;
                }
                // A move within one file system is a rename; otherwise it is a copy and a delete.
                if (move && f.renameTo(dest)) {
                    // A renamed folder counts all the files inside it at their new place, with no
                    // progress sent for them.
                    int n = dest.isDirectory() ? FileUtils.listFiles(dest, null, true).size() : 1;
                    success += n;
                    done += n;
                    continue;
                }
                // The source is deleted only when every file under it copied, so a failure or a
                // stop keeps the original.
                if (copy(f, dest) && move)
                    FileUtils.deleteQuietly(f);
            }
            return null;
        }

        /**
         * Copies a file, or a folder with everything inside it; true when nothing failed.
         */
        private boolean copy(File src, File dest) {
            // A stop returns false here, which also keeps the source of a move.
            if (cancelTask)
                return false;
            if (src.isDirectory()) {
                // An existing target folder is reused; files of the same name are overwritten by
                // copyFile.
                boolean ok = dest.isDirectory() || dest.mkdirs();
                File[] children = src.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Keeps copying the other children after a failure, but the folder then
                        // reports false.
                        ok &= copy(child, new File(dest, child.getName()));
                    }
                }
                return ok;
            }
            publishProgress((move ? "Moving " : "Copying ") + src.getName() + "\nTo " + dest.getParent(), null);
            boolean ok = false;
            try {
                FileUtils.copyFile(src, dest);
                success++;
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            done++;
            // Example: done 3 of total 8 gives (int)(0.375 * 100) = 37.
            publishProgress(null, "" + (int) ((double) done / total * 100));
            return ok;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopButton.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            totalProgress.setProgress(100);
            totalProgressTV.setText("100%");
            // Example: "Successfully copied 2 of 3 file(s)." when one of three files failed.
            String message = String.format("Successfully %s %d of %d file(s).", move ? "moved" : "copied", success, total);
            progressText.setText(message);
            if (SettingsActivity.isAutoCloseDialogs(activity)) {
                dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            // Runs whether or not the dialog closed, so the list shows what changed.
            activity.refreshFilesList();
        }
    }
}
