/*
 * Drives the main file-browsing screen through Robolectric and checks its everyday file jobs
 * against the real disk under the test home folder. The jobs covered are navigation and exit,
 * opening and sharing through the app's content provider, creating, renaming, deleting, copy or
 * cut and paste, details, bookmarks and multi-selection. Each test builds files, starts the
 * browser, acts through menus and dialogs, and then checks toasts, dialog texts, the list's names
 * and the files themselves. Jobs that run in the background are awaited through their progress
 * dialog's OK button turning visible, or through a wait on the expected text.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** The main screen's file jobs, run from its menus. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest extends AppTestBase {

    /**
     * Clicks a view inside a dialog and then settles, so the click's results can be checked at
     * once.
     */
    private static void clickButton(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        settle();
    }

    /**
     * Presses the positive button of the latest alert, which is how the delete questions are
     * confirmed.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void browseEntersGoesUpAndBackClimbsToHomeThenAsksBeforeExit() throws Exception {
        write(new File(home, "a/b/c.txt"), "c");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        tap(list, "a");
        tap(list, "b");
        assertEquals("|^,c.txt", names(list));
        tap(list, "|^");
        assertEquals("|^,b", names(list));
        tap(list, "b");
        // Tapping the crumb for a jumps straight back to it from a/b, which is the same result the
        // "|^" tap gave earlier.
        tapCrumb(activity, new File(home, "a").getAbsolutePath());
        assertEquals("|^,b", names(list));
        // Back climbs to the parent folder, here from a to home.
        back(activity);
        assertEquals(home.getAbsolutePath(), ((TextView) activity.findViewById(R.id.current_dir)).getText().toString());
        // At home, the first back only warns with a toast, and a second back is needed to finish
        // the activity.
        back(activity);
        assertEquals("Press BACK again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeButtonReturnsToHomeFolder() throws Exception {
        write(new File(home, "a/b/c.txt"), "c");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        tap(list, "a");
        tap(list, "b");
        // The action bar's home item jumps straight to the home folder from any depth, here from
        // a/b.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertEquals("|^,a", names(list));
    }

    @Test
    public void refreshShowsFilesMadeMeanwhile() throws Exception {
        FileManagerActivity activity = startBrowser();
        write(new File(home, "new.txt"), "n");
        // The listing isn't updated on its own when files change on disk; refresh reads the folder
        // again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("|^,new.txt", names(shownList(activity)));
    }

    @Test
    public void tappedFileOpensInAnotherAppThroughProvider() throws Exception {
        write(new File(home, "note.txt"), "n");
        FileManagerActivity activity = startBrowser();
        tap(shownList(activity), "note.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The MIME type comes from the file's extension, and the data is a provider URI rather
        // than a file path.
        assertEquals("text/plain", started.getType());
        Uri uri = started.getData();
        assertEquals("com.seldarex.arcfilemanager.provider", uri.getAuthority());
        assertEquals("n", new String(readAll(activity, uri)));
    }

    @Test
    public void fileNoAppTakesGivesToast() throws Exception {
        write(new File(home, "note.txt"), "n");
        FileManagerActivity activity = startBrowser();
        // With activity checking on, Robolectric fails to start an intent that no activity
        // resolves, which triggers the app's toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(shownList(activity), "note.txt");
        assertEquals("No activity found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a content URI through the resolver, so reading the data proves that the provider
     * serves the file's bytes.
     */
    static byte[] readAll(android.content.Context context, Uri uri) throws Exception {
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }

    /** Menu "Create new", the folder or file choice, then the name dialog. */
    private static Dialog createNew(FileManagerActivity activity, int choice, String name) {
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the chooser makes a folder and item 1 makes a file.
        chooser.getListView().performItemClick(null, choice, choice);
        settle();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.new_name_text)).setText(name);
        clickButton(dialog, R.id.dialogButtonOK);
        return dialog;
    }

    @Test
    public void createFolderAndFileAndRefuseExistingName() throws Exception {
        FileManagerActivity activity = startBrowser();
        createNew(activity, 0, "folder");
        createNew(activity, 1, "empty.txt");
        assertTrue(new File(home, "folder").isDirectory());
        assertTrue(new File(home, "empty.txt").isFile());
        // Folders list before files, so folder comes before empty.txt even though "empty.txt"
        // sorts first by name.
        assertEquals("|^,folder,empty.txt", names(shownList(activity)));

        // A name that is taken is refused even when the existing item is a folder and a file is
        // asked for; the name dialog stays open behind the alert.
        Dialog again = createNew(activity, 1, "folder");
        assertTrue(again.isShowing());
        assertEquals("folder already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A name with a separator fails as a whole: no parent folder is made, and only a plain
        // "Error" toast is shown.
        createNew(activity, 0, "none/two");
        assertFalse(new File(home, "none").exists());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    private static Dialog rename(AbsListView list, String from, String to) {
        contextAction(list, from, R.id.menu_rename);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.rename_text)).setText(to);
        clickButton(dialog, R.id.ok_button);
        return dialog;
    }

    @Test
    public void renameRefusesExistingAndIgnoresEmptyName() throws Exception {
        write(new File(home, "a.txt"), "a");
        write(new File(home, "b.txt"), "b");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);

        Dialog taken = rename(list, "a.txt", "b.txt");
        assertTrue(taken.isShowing());
        assertEquals("b.txt already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An empty name is ignored. The rename dialog stays open and nothing is renamed.
        assertTrue(rename(list, "a.txt", "").isShowing());

        rename(list, "a.txt", "c.txt");
        assertEquals("|^,b.txt,c.txt", names(list));
        // The rename moves the file's contents rather than making a new empty file.
        assertEquals("a", read(new File(home, "c.txt")));
    }

    @Test
    public void deleteAfterConfirmReportsCount() throws Exception {
        write(new File(home, "d/x.txt"), "x");
        write(new File(home, "d/y.txt"), "y");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "d", R.id.menu_delete);
        confirm();
        Dialog progress = latestDialog();
        // The job runs in the background, and the progress dialog's OK button turning visible
        // marks that it has ended.
        waitFor("delete", () -> progress.findViewById(R.id.dialogButtonOK).getVisibility() == View.VISIBLE);
        // Only files are counted, so the folder d and its two files give "2 of 2".
        assertEquals("Successfully deleted 2 of 2 file(s).",
                ((TextView) progress.findViewById(R.id.delete_progress_file)).getText().toString());
        assertFalse(new File(home, "d").exists());
        settle();
        assertEquals("|^", names(list));
    }

    @Test
    public void deleteOfLinkToFolderKeepsTheFolder() throws Exception {
        File kept = write(new File(tmp.newFolder("elsewhere"), "x.txt"), "x");
        // The link points at a folder outside home, so a delete that followed it would remove that
        // folder's file.
        Files.createSymbolicLink(new File(home, "link").toPath(), kept.getParentFile().toPath());
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "link", R.id.menu_delete);
        confirm();
        Dialog progress = latestDialog();
        waitFor("delete", () -> progress.findViewById(R.id.dialogButtonOK).getVisibility() == View.VISIBLE);
        // NOFOLLOW_LINKS checks the link itself; following it would look at the target, which must
        // still exist.
        assertFalse(Files.exists(new File(home, "link").toPath(), LinkOption.NOFOLLOW_LINKS));
        assertTrue(kept.exists());
    }

    @Test
    public void deleteStopLeavesTheRestAndCountsWhatWent() throws Exception {
        File many = new File(home, "many");
        many.mkdir();
        // 5000 files make the delete last long enough for the stop below to land before it
        // completes.
        for (int i = 0; i < 5000; i++)
            new File(many, "f" + i).createNewFile();
        FileManagerActivity activity = startBrowser();
        contextAction(shownList(activity), "many", R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs only the Yes listener, which starts the delete; a full idle would let it finish.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = latestDialog();
        // The cancel button stops the delete part way, and the OK button then turns visible just
        // as after a full run.
        progress.findViewById(R.id.dialogButtonCancel).performClick();
        waitFor("stop", () -> progress.findViewById(R.id.dialogButtonOK).getVisibility() == View.VISIBLE);
        int left = many.list().length;
        assertTrue(left > 0);
        // The count reports what was really removed. For example, if 1200 files remain, the text
        // reads "Successfully deleted 3800 of 5000 file(s)."
        assertEquals("Successfully deleted " + (5000 - left) + " of 5000 file(s).",
                ((TextView) progress.findViewById(R.id.delete_progress_file)).getText().toString());
    }

    private static void paste(FileManagerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        Dialog progress = latestDialog();
        // Waits for the paste job to end, then settles so the refreshed listing can be read.
        waitFor("paste", () -> progress.findViewById(R.id.dialogButtonOK).getVisibility() == View.VISIBLE);
        settle();
    }

    @Test
    public void copyThenPasteAndCutThenPaste() throws Exception {
        write(new File(home, "src/tree/x.txt"), "x");
        write(new File(home, "src/f.txt"), "f");
        new File(home, "dst").mkdir();
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        tap(list, "src");
        contextAction(list, "tree", R.id.menu_copy);
        tap(list, "|^");
        tap(list, "dst");
        paste(activity);
        assertEquals("|^,tree", names(list));
        assertEquals("x", read(new File(home, "dst/tree/x.txt")));
        // A copy leaves the source in place, while the cut below removes it after the paste.
        assertTrue(new File(home, "src/tree/x.txt").exists());

        tap(list, "|^");
        tap(list, "src");
        contextAction(list, "f.txt", R.id.menu_cut);
        tap(list, "|^");
        tap(list, "dst");
        paste(activity);
        assertEquals("|^,tree,f.txt", names(list));
        assertFalse(new File(home, "src/f.txt").exists());
    }

    @Test
    public void copyIntoItselfIsRefused() throws Exception {
        write(new File(home, "src/x.txt"), "x");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "src", R.id.menu_copy);
        tap(list, "src");
        // Pasting a folder into itself is refused, so src keeps only x.txt and no nested src
        // appears.
        paste(activity);
        assertEquals("|^,x.txt", names(list));
    }

    @Test
    public void detailsCountFolderSizeInBackground() throws Exception {
        write(new File(home, "d/x.txt"), "12345");
        write(new File(home, "d/e/y.txt"), "123");
        FileManagerActivity activity = startBrowser();
        contextAction(shownList(activity), "d", R.id.menu_details);
        Dialog details = latestDialog();
        TextView size = details.findViewById(R.id.file_detail_size);
        // The size is counted off the main thread and shown when done: 5 bytes in x.txt plus 3 in
        // e/y.txt give "8 B".
        waitFor("size", () -> size.getText().toString().equals("8 B"));
        assertEquals("Directory", ((TextView) details.findViewById(R.id.file_detail_type)).getText().toString());
        assertEquals(new File(home, "d").getAbsolutePath(),
                ((TextView) details.findViewById(R.id.file_detail_path)).getText().toString());
    }

    @Test
    public void shareOneFileThroughChooser() throws Exception {
        write(new File(home, "s.txt"), "s");
        FileManagerActivity activity = startBrowser();
        contextAction(shownList(activity), "s.txt", R.id.menu_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser wrapping an ACTION_SEND whose stream is a provider URI
        // for the file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("s", new String(readAll(activity, send.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test
    public void bookmarkTwiceSaysAlreadyBookmarked() throws Exception {
        new File(home, "fav").mkdir();
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "fav", R.id.menu_bookmark);
        waitFor("toast", () -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        contextAction(list, "fav", R.id.menu_bookmark);
        // A second bookmark of the same folder isn't added again; only the toast differs.
        waitFor("toast", () -> "This folder is already bookmarked".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void multiSelectionChecksAndActsOnAllCheckedItems() throws Exception {
        write(new File(home, "a.txt"), "a");
        write(new File(home, "b.txt"), "b");
        write(new File(home, "c.txt"), "c");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_selection);
        tap(list, "a.txt");
        // In selection mode, a tap checks the file instead of opening it, so no activity starts.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        // Select all then inverse leaves nothing checked, so the taps below check just a.txt and
        // b.txt.
        shadowOf(activity).clickMenuItem(R.id.menu_inverse_selection);
        tap(list, "a.txt");
        tap(list, "b.txt");
        shadowOf(activity).clickMenuItem(R.id.menu_deselect_all);
        tap(list, "a.txt");
        tap(list, "c.txt");
        // After deselect all and the taps on a.txt and c.txt, delete acts on every checked item,
        // so a.txt and c.txt go and b.txt stays.
        contextAction(list, "a.txt", R.id.menu_delete);
        confirm();
        waitFor("delete", () -> !new File(home, "a.txt").exists() && !new File(home, "c.txt").exists());
        assertTrue(new File(home, "b.txt").exists());

        // Back in single selection, a tap opens the file again instead of checking it.
        shadowOf(activity).clickMenuItem(R.id.menu_single_selection);
        tap(list, "b.txt");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
