/*
 * Robolectric tests of behaviour common to all archive operations, driven through AppTestBase
 * against real 7-Zip runs. A large random folder makes compression last long enough to press
 * Cancel or Pause, with /proc showing whether the 7z process is held. An encrypted archive checks
 * the password prompt and the error dialog after a wrong password. Other tests check what follows
 * an operation's end, opening archives from VIEW and OPEN_FOLDER intents, returning to an
 * archive's root and direct P7Zip update calls.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.seldarex.unarchiver.P7Zip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.stream.Stream;

/** What every archive operation shares: its dialog, questions, errors and what follows its end. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveOperationTest extends AppTestBase {

    /** A folder slow enough to compress that the user can act meanwhile. */
    private FileManagerActivity startSlowCompress() throws Exception {
        // 30 MiB of seeded random bytes, which barely compress, so the run is long and the archive
        // stays larger than the data.
        byte[] data = new byte[30 * 1024 * 1024];
        new Random(7).nextBytes(data);
        new File(home, "big").mkdir();
        Files.write(new File(home, "big/data.bin").toPath(), data);
        // Stored before the browser starts, so the compression started below uses this level.
        setPref("compress_level", "-mx9");
        FileManagerActivity activity = startBrowser();
        contextAction(shownList(activity), "big", R.id.menu_compress_to_7z);
        return activity;
    }

    @Test
    public void cancelStopsTheOperation() throws Exception {
        startSlowCompress();
        Dialog progress = progressDialog();
        Button cancel = progress.findViewById(R.id.dialogButtonCancel);
        // Pressing Cancel shows "Stopping..." at once while the operation winds down.
        cancel.performClick();
        assertEquals("Stopping...", cancel.getText().toString());
        assertEquals("Operation cancelled", awaitOperation(progress));
        // A cancelled compression leaves no archive behind.
        assertTrue(!new File(home, "big.7z").exists());
    }

    /** The states of the running 7-Zip processes, read from /proc. */
    private static String sevenZipStates() throws Exception {
        StringBuilder states = new StringBuilder();
        // Each numeric /proc entry has a stat line "pid (name) state ...", so the state letter
        // sits two characters after the closing bracket.
        try (Stream<Path> procs = Files.list(new File("/proc").toPath())) {
            for (Path proc : (Iterable<Path>) procs::iterator) {
                try {
                    String stat = new String(Files.readAllBytes(proc.resolve("stat")));
                    // Only processes named 7z are kept; other entries or ones that vanish are
                    // skipped by the catch.
                    if (stat.contains("(7z)"))
                        states.append(stat.substring(stat.indexOf(')') + 2, stat.indexOf(')') + 3));
                } catch (Exception e) {
                    // not a process, or gone
                }
            }
        }
        return states.toString();
    }

    @Test
    public void pauseHoldsTheOperationAndContinueFinishesIt() throws Exception {
        startSlowCompress();
        Dialog progress = progressDialog();
        Button pause = progress.findViewById(R.id.dialogButtonPause);
        pause.performClick();
        assertEquals("Continue", pause.getText().toString());
        waitFor("7z held", () -> {
            try {
                // Equals "T" only when exactly one 7z process exists and it is stopped.
                return sevenZipStates().equals("T");
            } catch (Exception e) {
                return false;
            }
        });
        // The second press resumes the held process.
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        finishOperation();
        // The whole 30 MiB of random data is in the archive, so its size exceeds the input.
        assertTrue(new File(home, "big.7z").length() > 30 * 1024 * 1024);
    }

    /** Makes data.7z, whose files (not names) are encrypted with "pw". */
    private FileManagerActivity startWithEncryptedData() throws Exception {
        write(new File(home, "data/x.txt"), "hello");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        Dialog dialog = createArchiveDialog(list, "data");
        ((CheckBox) dialog.findViewById(R.id.enable_password)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.arc_password)).setText("pw");
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        FileUtils.deleteQuietly(new File(home, "data"));
        return activity;
    }

    @Test
    public void passwordAskedDuringExtraction() throws Exception {
        FileManagerActivity activity = startWithEncryptedData();
        archiveAction(shownList(activity), "data.7z", R.id.menu_extract_here);
        // The prompt opens on its own during extraction, so the test waits for it.
        waitFor("password dialog", () -> latestDialog().findViewById(R.id.password_text) != null);
        typePassword("pw");
        finishOperation();
        assertEquals("hello", read(new File(home, "data/x.txt")));
    }

    @Test
    public void wrongPasswordListsErrorsAndEndsInError() throws Exception {
        FileManagerActivity activity = startWithEncryptedData();
        archiveAction(shownList(activity), "data.7z", R.id.menu_extract_here);
        Dialog progress = progressDialog();
        waitFor("password dialog", () -> latestDialog().findViewById(R.id.password_text) != null);
        // A wrong password lets the operation end in error instead of success.
        typePassword("bad");
        String status = awaitOperation(progress);
        assertTrue(status, status.contains("Wrong password"));
        Dialog errors = null;
        // The error dialog is found by its total_error view among all shown dialogs.
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.total_error) != null) errors = dialog;
        String total = ((TextView) errors.findViewById(R.id.total_error)).getText().toString();
        // The error list holds at least one entry for the failed files.
        assertTrue(total, total.startsWith("Total Error : "));
        assertTrue(((android.widget.ListView) errors.findViewById(R.id.current_error)).getAdapter().getCount() > 0);
    }

    @Test
    public void firstEndOffersSettingsThenAnalyticsAndOneInterstitialAMinute() throws Exception {
        write(new File(home, "a.txt"), "a");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "a.txt", R.id.menu_compress_to_7z);
        finishOperation();
        // The first completion offers an alert whose positive button is expected to open the
        // settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        contextAction(list, "a.txt", R.id.menu_compress_to_zip);
        finishOperation();
        // The second completion stores the time of an ad load, so the value is no longer 0.
        long loaded = prefs.getLong("last_ad_loaded", 0);
        assertNotEquals(0, loaded);
        // The first log under the FirebaseAnalytics tag is expected to begin with "ext_event".
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("ext_event"));
        // Only 5 ms pass, far less than a minute, before the third operation.
        sleep(5);
        contextAction(list, "a.txt", R.id.menu_compress_to_zip);
        finishOperation();
        // No new load within a minute, so the stored time is unchanged.
        assertEquals(loaded, prefs.getLong("last_ad_loaded", 0));
    }

    @Test
    public void viewIntentOfFileUriOpensArchive() throws Exception {
        FileManagerActivity started = startWithArchive();
        // A file URI of the archive opens the browser straight inside it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(home, "docs.7z")));
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, view).setup().get();
        awaitListing(shownList(activity), "|^,docs");
    }

    @Test
    public void viewIntentOfContentUriCopiesAndOpensArchive() throws Exception {
        FileManagerActivity started = startWithArchive();
        // The content URI is made by the app's provider for docs.7z; the archive is expected to be
        // copied and opened.
        Uri content = ArcFileProvider.getUriForFile(started, "com.seldarex.arcfilemanager.provider", new File(home, "docs.7z"));
        Intent view = new Intent(Intent.ACTION_VIEW, content);
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, view).setup().get();
        awaitListing(shownList(activity), "|^,docs");
        // The listing alone would match a folder, so the test also checks it is inside an archive.
        assertTrue(activity.isInsideArchive());
    }

    @Test
    public void openFolderActionBrowsesFolderOpensArchiveAndHandsOnFiles() throws Exception {
        FileManagerActivity activity = startWithArchive();
        write(new File(home, "f/n.txt"), "n");
        org.robolectric.android.controller.ActivityController<FileManagerActivity> controller =
                Robolectric.buildActivity(FileManagerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        AbsListView list = shownList(activity);
        // newIntent delivers each OPEN_FOLDER intent to the running activity; a folder is browsed.
        controller.newIntent(new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER", Uri.fromFile(new File(home, "f"))));
        awaitListing(list, "|^,n.txt");
        controller.newIntent(new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER", Uri.fromFile(new File(home, "docs.7z"))));
        awaitListing(list, "|^,docs");
        // A plain file is handed on with a VIEW intent to another app.
        controller.newIntent(new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER", Uri.fromFile(new File(home, "f/n.txt"))));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void archiveOpenedAfterLeavingAnotherByHomeStartsAtItsRoot() throws Exception {
        FileManagerActivity activity = startWithArchive();
        AbsListView list = shownList(activity);
        write(new File(home, "other/z.txt"), "z");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        contextAction(list, "other", R.id.menu_compress_to_zip);
        finishOperation();
        // Opened from home after other.zip was made, then entered one level down.
        archiveAction(list, "docs.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
        tap(list, "docs");
        awaitListing(list, "|^,a,y.txt");
        // The home button leaves docs.7z from inside its docs folder.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        archiveAction(list, "other.zip", R.id.menu_open_archive);
        // other.zip shows its root, not the docs level reached in the previous archive.
        awaitListing(list, "|^,other");
    }

    @Test
    public void updateCallsAddToTheArchive() throws Exception {
        FileManagerActivity activity = startWithArchive();
        File extra = write(new File(home, "extra.txt"), "e");
        P7Zip archive = new P7Zip(activity, new File(home, "docs.7z"));
        // Each P7Zip call shows the progress dialog, so finishOperation waits for it to succeed.
        archive.updateArchive(new String[]{extra.getAbsolutePath()});
        finishOperation();
        // "changed" is 7 bytes, replacing the 1-byte "e" so the update can be seen in the size.
        write(extra, "changed");
        archive.updateSelected(new String[]{extra.getAbsolutePath()});
        finishOperation();
        archive.clearEntries();
        assertEquals(3, archive.entries().size());
        // The second root entry is expected to be extra.txt at 7 bytes, showing updateSelected
        // stored the new content.
        assertEquals(7, archive.entries("").get(1).size);
    }
}
