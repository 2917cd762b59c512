/*
 * Checks that settings written through SettingsActivity's preferences change later runs of
 * FileManagerActivity and FilePickerActivity, and covers the picker's selection, folder-picking
 * and GET_CONTENT modes. Most settings are written before a fresh browser is started; the
 * thumbnail setting instead takes effect on a refresh. The settings cover ordering, hidden files,
 * grid or list, home path, dialog auto-close, compression level and thumbnails. The picker is
 * started with extras naming its start folder and, for folder picking, its mode and an archive
 * path that it hands back unchanged.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/** The settings screen changing what the other jobs do, and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPickerTest extends AppTestBase {

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void settingsChangeSortHiddenFilesLayoutAndHome() throws Exception {
        File other = tmp.newFolder("otherhome");
        write(new File(other, "big.txt"), "123456");
        write(new File(other, "small.txt"), "1");
        write(new File(other, ".hidden"), "123");
        SettingsActivity settings = openSettings();
        ((EditTextPreference) settings.findPreference("home_path")).setText(other.getAbsolutePath() + "/");
        FileManagerActivity activity = startBrowser();
        // By default the hidden file is left out and big.txt comes before small.txt by name.
        assertEquals("|^,big.txt,small.txt", names(shownList(activity)));

        ((ListPreference) settings.findPreference("sort_files_by")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("show_hidden_files")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("use_list_view")).setChecked(false);
        FileManagerActivity again = startBrowser();
        AbsListView shown = shownList(again);
        assertEquals(R.id.grid_file_list, shown.getId());
        // Under sort value "1" the files run by size, 1, 3 and 6 bytes, .hidden is now shown, and
        // the grid replaces the list.
        assertEquals("|^,small.txt,.hidden,big.txt", names(shown));
        // Tapping the up entry and then the action bar's home item ends on the same listing of the
        // configured home folder.
        tap(shown, "|^");
        shadowOf(again).clickMenuItem(android.R.id.home);
        settle();
        assertEquals("|^,small.txt,.hidden,big.txt", names(shown));
    }

    @Test
    public void settingsAutoCloseEndsDialogsWithToast() throws Exception {
        write(new File(home, "a.txt"), "a");
        SettingsActivity settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("auto_close_dialogs")).setChecked(true);
        ((ListPreference) settings.findPreference("compress_level")).setValue("-mx0");
        FileManagerActivity activity = startBrowser();
        contextAction(shownList(activity), "a.txt", R.id.menu_compress_to_zip);
        Dialog progress = progressDialog();
        // With auto-close on, the progress dialog closes by itself when the job ends, and a toast
        // reports success.
        waitFor("auto close", () -> !progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation completed successfully in"));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(home, "a.zip"))) {
            assertEquals(java.util.zip.ZipEntry.STORED, zip.getEntry("a.txt").getMethod());
        }
    }

    @Test
    public void pictureShowsItsThumbnailAndOtherFilesTheirIcon() throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(home, "photo.png"));
        write(new File(home, "page.html"), "<p>");
        FileManagerActivity activity = startBrowser();
        AbsListView list = shownList(activity);
        ImageView icon = row(list, position(list, "photo.png")).findViewById(R.id.file_picker_image);
        // The thumbnail loads asynchronously; the 400-pixel-wide picture shows as a 200-pixel-wide
        // bitmap.
        waitFor("thumbnail", () -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 200);
        ImageView html = row(list, position(list, "page.html")).findViewById(R.id.file_picker_image);
        // Files without a thumbnail show a type icon, here the HTML drawable.
        assertEquals(R.drawable.icon_html, shadowOf(html.getDrawable()).getCreatedFromResId());

        ((CheckBoxPreference) openSettings().findPreference("load_thumbnail")).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        ImageView plain = row(list, position(list, "photo.png")).findViewById(R.id.file_picker_image);
        assertEquals(48, ((BitmapDrawable) plain.getDrawable()).getBitmap().getWidth());
    }

    /** The picker as Add files starts it, at home. */
    private FilePickerActivity pickFiles() {
        Intent intent = new Intent().putExtra("file_path", home.getAbsolutePath());
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    @Test
    public void pickerSortsBySizeWithEqualSizes() throws Exception {
        for (int i = 0; i < 300; i++)
            write(new File(home, "f" + i), "xx".substring(0, i % 3));
        setPref("sort_files_by", "1");
        AbsListView list = pickFiles().findViewById(R.id.list_view);
        // 301 rows means the up entry plus 300 files; the size check starts after the up entry at
        // position 0.
        assertEquals(301, list.getAdapter().getCount());
        for (int i = 2; i < 301; i++)
            assertTrue(((FileInfoEx) list.getAdapter().getItem(i - 1)).size <= ((FileInfoEx) list.getAdapter().getItem(i)).size);
    }

    @Test
    public void pickFilesSecondTapUnchecks() throws Exception {
        write(new File(home, "a.txt"), "a");
        write(new File(home, "b.txt"), "b");
        FilePickerActivity picker = pickFiles();
        AbsListView list = picker.findViewById(R.id.list_view);
        tap(list, "a.txt");
        tap(list, "b.txt");
        // A second tap on a.txt unchecks it, so only b.txt is returned in selected_files.
        tap(list, "a.txt");
        picker.findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(Collections.singletonList(new File(home, "b.txt").getAbsolutePath()),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("selected_files"));
    }

    @Test
    public void pickFolderOffersExtractHereAndNewFolder() throws Exception {
        new File(home, "dest").mkdir();
        write(new File(home, "file.txt"), "f");
        Intent intent = new Intent().putExtra("file_path", home.getAbsolutePath()).putExtra("pick_directory", 1)
                .putExtra("pick_type", 1).putExtra("arc_src_path", "/x/a.7z");
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        AbsListView list = picker.findViewById(R.id.list_view);
        // In folder-picking mode the list shows folders only, so file.txt is absent, and the OK
        // button reads Extract here.
        assertEquals("|^,dest", names(list));
        assertEquals("Extract here", ((Button) picker.findViewById(R.id.dialogButtonOK)).getText().toString());

        shadowOf(picker).clickMenuItem(R.id.menu_create_folder);
        // The create-folder dialog makes folder made inside the shown folder, and after settling
        // it appears in the list.
        Dialog create = latestDialog();
        ((EditText) create.findViewById(R.id.new_name_text)).setText("made");
        create.findViewById(R.id.dialogButtonOK).performClick();
        settle();
        tap(list, "made");
        picker.findViewById(R.id.dialogButtonOK).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(home, "made").getAbsolutePath(), result.getStringExtra("file_path"));
        // The result carries the chosen folder's path and echoes arc_src_path unchanged.
        assertEquals("/x/a.7z", result.getStringExtra("arc_src_path"));
    }

    @Test
    public void getContentReturnsUriTheCallerCanRead() throws Exception {
        write(new File(home, "doc/shared.txt"), "shared text");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        // A GET_CONTENT request hides the folder-path view.
        assertEquals(View.GONE, picker.findViewById(R.id.file_picker_directory).getVisibility());
        AbsListView list = picker.findViewById(R.id.list_view);
        tap(list, "doc");
        // Tapping a folder enters it; tapping a file ends the picker at once with RESULT_OK.
        tap(list, "shared.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = result.getData();
        // The returned URI carries a read grant and yields the file's text through the app's
        // provider.
        assertEquals("shared text", new String(FileManagerTest.readAll(picker, uri)));
    }
}
