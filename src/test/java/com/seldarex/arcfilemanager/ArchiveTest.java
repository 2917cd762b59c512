/*
 * Drives the file manager through Robolectric to check its archive work against real 7-Zip runs.
 * The work covers quick and dialog-driven compression, browsing inside an archive, password
 * handling, splitting into volumes, extraction with overwrite questions, and editing an open
 * archive. Most tests build a small tree or an archive, act through context, archive or options
 * menus, and then wait for the progress dialog or the listing to settle. Every check on results
 * reads files on disk or the list's names. Each names string starts with the "|^" up entry and
 * then lists folders before files.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldarex.unarchiver.P7Zip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/** Archive jobs run from the main screen's menus, with 7-Zip doing the work. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest extends AppTestBase {

    @Test
    public void quickCompressTo7zThenBrowseInsideAndLeave() throws Exception {
        // The tree made here compresses to docs/a/x.txt ("hello") and docs/y.txt ("world"), as the
        // listings below and the extract tests show.
        docs();
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        // The quick 7z action asks nothing and writes docs.7z next to the folder it was run on.
        contextAction(list, "docs", R.id.menu_compress_to_7z);
        finishOperation();
        assertEquals("|^,docs,docs.7z", names(list));

        archiveAction(list, "docs.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
        assertTrue(activity.isInsideArchive());
        tap(list, "docs");
        awaitListing(list, "|^,a,y.txt");
        tap(list, "a");
        awaitListing(list, "|^,x.txt");
        // Inside an archive, the shown path continues through the archive file's name as if it
        // were a folder.
        assertEquals(home + "/docs.7z/docs/a", ((TextView) activity.findViewById(R.id.current_dir)).getText().toString());
        // "|^" climbs one level inside the archive, while the two back presses below first leave
        // docs and then leave the archive itself.
        tap(list, "|^");
        awaitListing(list, "|^,a,y.txt");
        back(activity);
        awaitListing(list, "|^,docs");
        back(activity);
        awaitListing(list, "|^,docs,docs.7z");
        assertFalse(activity.isInsideArchive());
    }

    @Test
    public void breadcrumbsGoToInnerFolderOrLeaveArchive() throws Exception {
        FileManagerActivity activity = startWithArchive();
        AbsListView list = shownList(activity);
        archiveAction(list, "docs.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
        tap(list, "docs");
        awaitListing(list, "|^,a,y.txt");
        tap(list, "a");
        awaitListing(list, "|^,x.txt");
        tapCrumb(activity, home + "/docs.7z/docs");
        awaitListing(list, "|^,a,y.txt");
        // A crumb for a path outside the archive leaves it in one step, without climbing through
        // its folders first.
        tapCrumb(activity, home.getAbsolutePath());
        awaitListing(list, "|^,docs.7z");
        assertFalse(activity.isInsideArchive());
    }

    /**
     * Builds a menu the activity never shows and runs the activity's create and prepare calls on
     * it, so the paste item's visibility reflects the current state, such as a copied file or
     * being inside an archive.
     */
    private static boolean pasteShown(FileManagerActivity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_paste).isVisible();
    }

    @Test
    public void pasteHiddenInsideArchive() throws Exception {
        FileManagerActivity activity = startWithArchive();
        AbsListView list = shownList(activity);
        write(new File(home, "x.txt"), "x");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        awaitListing(list, "|^,docs.7z,x.txt");
        // After the copy, paste is offered in a normal folder; inside the archive it must be
        // hidden even though the copy is still pending.
        contextAction(list, "x.txt", R.id.menu_copy);
        assertTrue(pasteShown(activity));
        archiveAction(list, "docs.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
        assertFalse(pasteShown(activity));
    }

    @Test
    public void quickCompressToZipUsesDefaultLevelFromSettings() throws Exception {
        docs();
        // "-mx0" is 7-Zip's store-only level, so the zip entry should come out with method STORED
        // rather than deflated.
        setPref("compress_level", "-mx0");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        tap(list, "docs");
        // Run on y.txt inside docs, the quick zip action names the archive after the file without
        // its extension and puts it beside it, giving docs/y.zip.
        contextAction(list, "y.txt", R.id.menu_compress_to_zip);
        finishOperation();
        try (ZipFile zip = new ZipFile(new File(home, "docs/y.zip"))) {
            assertEquals(java.util.zip.ZipEntry.STORED, zip.getEntry("y.txt").getMethod());
        }
    }

    @Test
    public void archiveInfoGivesFiguresAfterListing() throws Exception {
        docs();
        FileManagerActivity activity = startBrowser();
        contextAction(shownList(activity), "docs", R.id.menu_compress_to_7z);
        finishOperation();
        // Opens the archive directly through the library, without the activity's screens, to read
        // its figures.
        P7Zip archive = new P7Zip(activity, new File(home, "docs.7z"));
        // entries() lists the archive before the info figures are read, which the figures depend
        // on.
        assertEquals(2, archive.entries().size());
        String info = archive.getArchiveInfo();
        // Unpack Size is 10 because "hello" and "world" are 5 bytes each; the archive holds 2
        // files and 2 folders (docs and docs/a).
        assertTrue(info, info.startsWith("Unpack Size : 10\nPack Size  : " + new File(home, "docs.7z").length()
                + "\nFile Count : 2\nFolder Count : 2\n"));
        assertTrue(info, info.contains("Type : 7z"));
        assertEquals(2, archive.size());
        assertTrue(archive.isOpened());
        archive.close();
        assertFalse(archive.isOpened());
        assertTrue(archive.sayHello(), archive.sayHello().startsWith("7-Zip"));
    }

    @Test
    public void createTarArchive() throws Exception {
        docs();
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        Dialog dialog = createArchiveDialog(list, "docs");
        // Picking the third archive type switches the suggested name's extension, turning docs.7z
        // into docs.tar.
        select(dialog, R.id.archive_type, 2);
        assertEquals("docs.tar", ((EditText) dialog.findViewById(R.id.archive_name)).getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        archiveAction(list, "docs.tar", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
    }

    @Test
    public void createGzipOfOneFile() throws Exception {
        write(new File(home, "big.txt"), "gzip me ");
        FileManagerActivity activity = startBrowser();
        Dialog dialog = createArchiveDialog(shownList(activity), "big.txt");
        // The fourth type gzips a single file, naming the result big.gz after big.txt, and the
        // stream read back must match byte for byte.
        select(dialog, R.id.archive_type, 3);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(
                new java.io.FileInputStream(new File(home, "big.gz")))) {
            assertEquals("gzip me ", new String(org.apache.commons.io.IOUtils.toByteArray(in)));
        }
    }

    /** Makes secret.7z with encrypted names through the dialog, then opens it up to the password question. */
    private FileManagerActivity openEncrypted() throws Exception {
        docs();
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        Dialog dialog = createArchiveDialog(list, "docs");
        ((EditText) dialog.findViewById(R.id.archive_name)).setText("secret.7z");
        ((CheckBox) dialog.findViewById(R.id.enable_password)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.arc_password)).setText("pw");
        // The second encryption method is the one that hides entry names, so opening the archive
        // needs the password before it can list anything.
        select(dialog, R.id.encrypt_method, 1);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        archiveAction(list, "secret.7z", R.id.menu_open_archive);
        // Opening can't list the entries until the password is given, so the test waits for the
        // password dialog before returning.
        waitFor("password dialog", () -> latestDialog().findViewById(R.id.password_text) != null);
        return activity;
    }

    @Test
    public void encryptedNamesAskForPasswordWhenOpened() throws Exception {
        FileManagerActivity activity = openEncrypted();
        typePassword("pw");
        awaitListing(shownList(activity), "|^,docs");
    }

    @Test
    public void wrongOrCancelledPasswordGivesMessage() throws Exception {
        FileManagerActivity activity = openEncrypted();
        AbsListView list = shownList(activity);
        typePassword("wrong");
        // After a wrong password nothing is listed, and only the up entry remains.
        waitFor("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Wrong password"));
        assertEquals("|^", names(list));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // isShowing stops the first, already dismissed password dialog from satisfying this wait
        // before refresh opens a new one.
        waitFor("password dialog", () -> latestDialog().findViewById(R.id.password_text) != null
                && latestDialog().isShowing());
        latestDialog().findViewById(R.id.dialogButtonCancel).performClick();
        // Cancelling the question gives its own message rather than the wrong-password one.
        waitFor("cancel toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Password required"));
    }

    @Test
    public void splitIntoVolumesOfListedAndTypedSize() throws Exception {
        // 1400 KB of seeded random data barely compresses, so the archive size and the number of
        // volumes stay predictable from run to run.
        byte[] data = new byte[1400 * 1024];
        new java.util.Random(1).nextBytes(data);
        new File(home, "v").mkdir();
        java.nio.file.Files.write(new File(home, "v/data.bin").toPath(), data);
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        Dialog dialog = createArchiveDialog(list, "v");
        // The second listed split size is small enough that the archive spills into at least a
        // second volume, v.7z.002.
        select(dialog, R.id.split_size, 1);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        assertTrue(new File(home, "v.7z.002").exists());

        dialog = createArchiveDialog(list, "v");
        ((EditText) dialog.findViewById(R.id.archive_name)).setText("w.7z");
        // The sixth entry of the split list opens a separate dialog for a typed volume size.
        select(dialog, R.id.split_size, 5);
        Dialog volume = latestDialog();
        ((EditText) volume.findViewById(R.id.volume_size)).setText("500");
        // With the unit set to KB, the size becomes 500 KB, which the split list then shows as
        // "500KB".
        select(volume, R.id.volume_met, 1);
        volume.findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals("500KB", ((Spinner) dialog.findViewById(R.id.split_size)).getSelectedItem());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        // 1400 KB cut into 500 KB volumes needs 3 parts (500 + 500 + about 400), so .003 exists
        // and .004 doesn't.
        assertTrue(new File(home, "w.7z.003").exists());
        assertFalse(new File(home, "w.7z.004").exists());
    }

    @Test
    public void extractHereGivesBackTheSameBytes() throws Exception {
        FileManagerActivity activity = startWithArchive();
        archiveAction(shownList(activity), "docs.7z", R.id.menu_extract_here);
        finishOperation();
        // "Extract here" keeps the archive's inner docs folder, so files land in home/docs, and
        // the archive stays listed next to them.
        assertEquals("hello", read(new File(home, "docs/a/x.txt")));
        assertEquals("world", read(new File(home, "docs/y.txt")));
        awaitListing(shownList(activity), "|^,docs,docs.7z");
    }

    @Test
    public void extractToFolderNamedAfterArchive() throws Exception {
        FileManagerActivity activity = startWithArchive();
        archiveAction(shownList(activity), "docs.7z", R.id.menu_extract_to_folder);
        finishOperation();
        // The new folder is named after the archive without .7z, and the archive's own docs folder
        // sits inside it.
        assertEquals("hello", read(new File(home, "docs/docs/a/x.txt")));
    }

    @Test
    public void extractToPickedFolder() throws Exception {
        FileManagerActivity activity = startWithArchive();
        new File(home, "out/in").mkdirs();
        archiveAction(shownList(activity), "docs.7z", R.id.menu_extract_to);
        // The picker is walked down through out and then in; the archive's docs folder is
        // recreated under the chosen folder.
        pick(activity, new String[]{"out", "in"});
        finishOperation();
        assertEquals("world", read(new File(home, "out/in/docs/y.txt")));
    }

    @Test
    public void extractOverExistingFilesAsksAndObeys() throws Exception {
        FileManagerActivity activity = startWithArchive();
        write(new File(home, "docs/y.txt"), "mine");
        write(new File(home, "docs/a/x.txt"), "mine too");
        archiveAction(shownList(activity), "docs.7z", R.id.menu_extract_here);
        waitFor("question", () -> latestDialog().findViewById(R.id.exists_choise) != null);
        Dialog question = latestDialog();
        // Both files exist already, so each one raises its own question.
        assertTrue(((TextView) question.findViewById(R.id.file_exists_text)).getText().toString().endsWith("already exists. Overwrite it?"));
        ((Spinner) question.findViewById(R.id.exists_choise)).setSelection(1);
        question.findViewById(R.id.dialogButtonOK).performClick();
        // Comparing with the first dialog makes sure the wait ends on a new question, not on the
        // one just answered.
        waitFor("second question", () -> latestDialog() != question && latestDialog().findViewById(R.id.exists_choise) != null);
        ((Spinner) latestDialog().findViewById(R.id.exists_choise)).setSelection(0);
        latestDialog().findViewById(R.id.dialogButtonOK).performClick();
        finishOperation();
        String first = read(new File(home, "docs/a/x.txt")) + "|" + read(new File(home, "docs/y.txt"));
        assertTrue(first, first.equals("mine too|world") || first.equals("hello|mine"));

        archiveAction(shownList(activity), "docs.7z", R.id.menu_extract_here);
        waitFor("question", () -> latestDialog().findViewById(R.id.exists_choise) != null);
        // Cancelling an overwrite question stops the whole extraction, and the progress dialog
        // reports the cancel.
        latestDialog().findViewById(R.id.dialogButtonCancel).performClick();
        assertEquals("Operation cancelled", awaitOperation(progressDialog()));
    }

    /** Enters docs.7z and its docs folder. */
    private static AbsListView enterArchive(FileManagerActivity activity) {
        AbsListView list = shownList(activity);
        archiveAction(list, "docs.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
        tap(list, "docs");
        awaitListing(list, "|^,a,y.txt");
        return list;
    }

    @Test
    public void openEntryExtractsToTempAndHandsItOn() throws Exception {
        FileManagerActivity activity = startWithArchive();
        AbsListView list = enterArchive(activity);
        tap(list, "y.txt");
        // Tapping an archive entry offers a menu instead of opening it; the open item extracts the
        // entry and starts a viewer for it.
        pickMenuItem(R.id.menu_open_from_archive);
        waitFor("viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("world", new String(FileManagerTest.readAll(activity, view.getData())));
        // The temporary copy keeps the entry's inner path, docs/y.txt, under the app's temp
        // folder.
        assertTrue(new File(Utils.getTempPath(activity), "docs/y.txt").exists());
    }

    @Test
    public void openEntryThatIsAnArchiveBrowsesIt() throws Exception {
        write(new File(home, "inner/z.txt"), "z");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        contextAction(list, "inner", R.id.menu_compress_to_zip);
        finishOperation();
        // The zip is packed into a 7z so that an archive ends up stored as an entry of another
        // archive.
        contextAction(list, "inner.zip", R.id.menu_compress_to_7z);
        finishOperation();
        archiveAction(list, "inner.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,inner.zip");
        tap(list, "inner.zip");
        // Opening an entry that is itself an archive browses into it in the same list instead of
        // starting a viewer.
        pickMenuItem(R.id.menu_open_from_archive);
        awaitListing(list, "|^,inner");
        tap(list, "inner");
        awaitListing(list, "|^,z.txt");
    }

    @Test
    public void extractChosenEntriesToPickedFolder() throws Exception {
        FileManagerActivity activity = startWithArchive();
        new File(home, "out").mkdir();
        AbsListView list = enterArchive(activity);
        // Selection mode makes taps check entries, so a and y.txt are both chosen and the context
        // action below acts on both.
        shadowOf(activity).clickMenuItem(R.id.menu_selection);
        tap(list, "a");
        tap(list, "y.txt");
        contextAction(list, "y.txt", R.id.menu_extract_from_archive);
        pick(activity, new String[]{"out"});
        finishOperation();
        // Chosen entries keep their path inside the archive, so docs/ appears under out.
        assertEquals("hello", read(new File(home, "out/docs/a/x.txt")));
        assertEquals("world", read(new File(home, "out/docs/y.txt")));
    }

    @Test
    public void deleteEntriesThenListingShowsWhatIsLeft() throws Exception {
        FileManagerActivity activity = startWithArchive();
        AbsListView list = enterArchive(activity);
        tap(list, "y.txt");
        pickMenuItem(R.id.menu_delete_from_archive);
        // Deleting from the archive asks first. The positive button confirms, and the archive is
        // rewritten and listed again without y.txt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        finishOperation();
        awaitListing(list, "|^,a");
    }

    @Test
    public void addPickedFilesToOpenArchive() throws Exception {
        FileManagerActivity activity = startWithArchive();
        write(new File(home, "more.txt"), "more");
        AbsListView list = shownList(activity);
        archiveAction(list, "docs.7z", R.id.menu_open_archive);
        awaitListing(list, "|^,docs");
        // Inside an archive, the new-folder menu item leads to a file picker; more.txt picked
        // there is added at the archive's top level, next to docs.
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        pick(activity, new String[0], "more.txt");
        finishOperation();
        awaitListing(list, "|^,docs,more.txt");
    }
}
