/*
 * Test base that runs the whole app under Robolectric against a fresh temporary home folder, set
 * as the home_path preference before any activity starts. Helpers start the browser, run the main
 * looper until work settles or a condition holds, and reach views the way a user would: list rows,
 * breadcrumbs, context menus, spinners and dialogs. File helpers write and read UTF-8 text, and
 * the archive helpers find the progress dialog, wait for its OK button and check its closing text.
 * Subclasses call setUpHome's result through home, and startWithArchive for a ready docs.7z.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the app on a home folder of its own and drives it as a user would. */
public abstract class AppTestBase {

    /**
     * A new temporary folder per test, removed after it, so tests share no files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File home;

    @Before
    public void setUpHome() throws IOException {
        // Set before any activity starts, because SettingsActivity.getHomePath reads home_path
        // when the browser opens.
        home = tmp.newFolder("home");
        setPref("home_path", home.getAbsolutePath());
        // Granted as a user would at the first start, so no permission screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.android.launcher.permission.INSTALL_SHORTCUT");
    }

    /**
     * Keys are the same strings SettingsActivity reads, such as "home_path" or "compress_level".
     */
    protected static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and anything else as its toString text, because the app
        // reads the other settings with getString.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, value.toString());
        // commit writes at once, so the next activity created already sees the value.
        editor.commit();
    }

    protected FileManagerActivity startBrowser() {
        // A user's first touch puts the screen in touch mode, where no view holds the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The launcher intent, as when the app icon is tapped.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the activity through create, start and resume before the looper is idled.
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, with the app's background threads, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 seconds, idling the looper about every 20 ms in between.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            sleep(20);
        }
        // Fails the test with the waited-for description.
        assertTrue("timed out waiting for " + what, false);
    }

    /** Lets posted work finish. */
    protected static void settle() {
        // Ten rounds of idle and a 20 ms sleep give background threads about 200 ms to post their
        // results; the final idle runs what they posted last.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates missing parent folders first, so nested paths like "docs/a/x.txt" work in one call.
     */
    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The browser has a list and a grid; whichever is visible is the one in use.
     */
    protected static AbsListView shownList(Activity activity) {
        View list = activity.findViewById(R.id.list_file_list);
        return list.getVisibility() == View.VISIBLE ? (AbsListView) list
                : (AbsListView) activity.findViewById(R.id.grid_file_list);
    }

    /** The names the list shows, "|^" for the way up. */
    protected static String names(AbsListView list) {
        StringBuilder sb = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            sb.append(i == 0 ? "" : ",").append(((FileInfoEx) adapter.getItem(i)).fileName);
        return sb.toString();
    }

    /**
     * Throws with the whole listing when the name is absent, so a failure shows what was listed.
     */
    protected static int position(AbsListView list, String name) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FileInfoEx) adapter.getItem(i)).fileName.equals(name))
                return i;
        }
        throw new AssertionError(name + " not listed in " + names(list));
    }

    /**
     * Lays the list out 480 by 8000 pixels so every row of a small test listing gets a view; child
     * indexes count from the first visible position.
     */
    protected static View row(AbsListView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /**
     * Clicks through the list's item click listener with the row view, as a touch does.
     */
    protected static void tap(AbsListView list, String name) {
        int pos = position(list, name);
        View shown = row(list, pos);
        assertTrue(name + " is not shown", shown != null);
        list.performItemClick(shown, pos, pos);
        settle();
    }

    /** Taps the breadcrumb button that stands for the path. */
    protected static void tapCrumb(Activity activity, String path) {
        // Buttons are matched by their tag, which holds the path they stand for.
        android.view.ViewGroup crumbs = activity.findViewById(R.id.directory_buttons);
        for (int i = 0; i < crumbs.getChildCount(); i++) {
            if (path.equals(crumbs.getChildAt(i).getTag())) {
                crumbs.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(path + " has no button");
    }

    /** Long-presses the named row and picks an item of the context menu that opens. */
    protected static void contextAction(AbsListView list, String name, int itemId) {
        // Opens the menu from the row view, as a long press does, so the menu knows which item it
        // is for.
        int pos = position(list, name);
        list.showContextMenuForChild(row(list, pos));
        pickMenuItem(itemId);
    }

    /** Picks an item of the context menu now showing. */
    protected static void pickMenuItem(int itemId) {
        // Idles first so the menu dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches by menu item id rather than position, so menu order does not matter.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    /**
     * Answers the FilePickerActivity the activity started for a result: taps the named folders,
     * checks the named files, presses OK and hands the result back.
     */
    protected static void pick(Activity activity, String[] folders, String... files) {
        // Takes the intent the activity last started for a result and builds the picker from it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        settle();
        AbsListView list = picker.findViewById(R.id.list_view);
        for (String folder : folders)
            tap(list, folder);
        for (String file : files)
            ((android.widget.CheckBox) row(list, position(list, file)).findViewById(R.id.browser_file_selected)).setChecked(true);
        picker.findViewById(R.id.dialogButtonOK).performClick();
        // Hands the picker's result code and intent back to the waiting activity, as the system
        // would.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /** Waits until the running archive operation ends; returns its closing text. */
    protected static String awaitOperation(Dialog progress) {
        // The OK button shows only once the operation has ended, successfully or not.
        waitFor("archive operation", () -> progress.findViewById(R.id.dialogButtonOK).getVisibility() == View.VISIBLE);
        return ((TextView) progress.findViewById(R.id.common_progress_file)).getText().toString();
    }

    /** The progress dialog of the latest archive operation. */
    protected static Dialog progressDialog() {
        Dialog progress = null;
        // The last shown dialog with the progress text wins; null when none is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.common_progress_file) != null)
                progress = dialog;
        }
        return progress;
    }

    /** Waits for the operation, checks it succeeded and presses OK. */
    protected static void finishOperation() {
        Dialog progress = progressDialog();
        // Fails unless the closing text starts with the success message.
        assertTrue(awaitOperation(progress).startsWith("Operation completed successfully in"));
        progress.findViewById(R.id.dialogButtonOK).performClick();
        settle();
    }

    /** Taps an archive and picks from the menu that opens. */
    protected static void archiveAction(AbsListView list, String name, int itemId) {
        // A tap on an archive opens a menu of actions instead of entering it.
        tap(list, name);
        pickMenuItem(itemId);
    }

    protected static void awaitListing(AbsListView list, String expected) {
        try {
            waitFor("listing " + expected, () -> names(list).equals(expected));
        } catch (AssertionError e) {
            // Adds the listing seen last to the timeout message.
            throw new AssertionError(e.getMessage() + ", listed " + names(list));
        }
    }

    /**
     * Two files in a nested layout: docs/a/x.txt ("hello") and docs/y.txt ("world").
     */
    protected void docs() throws Exception {
        write(new File(home, "docs/a/x.txt"), "hello");
        write(new File(home, "docs/y.txt"), "world");
    }

    /** docs.7z in home, made by the app, with the folder it came from removed. */
    protected FileManagerActivity startWithArchive() throws Exception {
        // Compresses docs through its context menu and waits for success before deleting the
        // folder.
        docs();
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "docs", R.id.menu_compress_to_7z);
        finishOperation();
        FileUtils.deleteQuietly(new File(home, "docs"));
        // Refreshes so the deleted folder leaves the listing, leaving only the way up and docs.7z.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        awaitListing(list, "|^,docs.7z");
        return activity;
    }

    /**
     * Sends both halves of the press, since handlers may act on either.
     */
    protected static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Picks a spinner item the way a touch does, with the layout pass that reports it. */
    protected static void select(Dialog dialog, int spinnerId, int position) {
        // setSelection alone does not report the change until a layout pass runs.
        Spinner spinner = dialog.findViewById(spinnerId);
        spinner.setSelection(position);
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());
        settle();
    }

    /** Opens "Compress to..." on an item and returns its dialog. */
    protected static Dialog createArchiveDialog(AbsListView list, String name) {
        // The dialog opened by the menu item is the latest one shown.
        contextAction(list, name, R.id.menu_compress_to);
        return latestDialog();
    }

    protected static void typePassword(String password) {
        // The password prompt is expected to be the latest dialog.
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.password_text)).setText(password);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
