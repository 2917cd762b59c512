/*
 * Drives MainActivity's RecyclerView by taps and long-presses and checks what each action-bar item
 * does to a selection. start builds the screen and keeps its list, and row lays that list out and
 * finds a row view by its shown name. act long-presses to begin a selection, taps to extend it,
 * then fires a menu item on the adapter's action mode. Results are read from the redrawn list,
 * from started intents, dialogs and toasts, or from the bookmark store.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.seldarex.arcfilemanager.bookmark.BookmarkHelper;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The second browser: taps, and the action bar of a long-press selection. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private MainActivity activity;
    private RecyclerView list;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        settle();
    }

    private View row(String name) {
        // Laying out first creates the row views; before that pass getChildCount can be zero.
        LaunchTest.recyclerNames(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_picker_text)).getText().toString().equals(name))
                return row;
        }
        throw new AssertionError(name + " not shown in " + LaunchTest.recyclerNames(list));
    }

    /** Long-presses the first name, taps the others, then picks an item of the action bar. */
    private void act(int itemId, String... names) throws Exception {
        row(names[0]).performLongClick();
        for (int i = 1; i < names.length; i++)
            row(names[i]).performClick();
        // The adapter keeps the selection's action mode in its private field mActionMode, read
        // here by reflection, so the menu item runs exactly as the action bar would run it.
        Field field = FileListRecyclerAdapter.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list.getAdapter());
        mode.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    @Test
    public void tapEntersFolderAndUpReturns() throws Exception {
        write(new File(home, "d/e.txt"), "e");
        start();
        row("d").performClick();
        settle();
        // Inside d the list holds only the up entry and e.txt; going up shows d again.
        assertEquals("..,e.txt", LaunchTest.recyclerNames(list));
        row("..").performClick();
        settle();
        assertEquals("..,d", LaunchTest.recyclerNames(list));
    }

    @Test
    public void tapOnFileHandsItToMainScreen() throws Exception {
        write(new File(home, "a.txt"), "a");
        start();
        row("a.txt").performClick();
        settle();
        // A tap on a file starts an intent with action OPEN_FOLDER carrying the file path as data,
        // and the list itself stays in the home folder.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.seldarex.arcfilemanager.OPEN_FOLDER", open.getAction());
        assertEquals(new File(home, "a.txt").getAbsolutePath(), open.getData().getPath());
        assertEquals("..,a.txt", LaunchTest.recyclerNames(list));
    }

    @Test
    public void upEntryNeverJoinsSelection() throws Exception {
        write(new File(home, "a.txt"), "a");
        start();
        // A long-press on ".." is not consumed, so it starts no selection.
        assertFalse(row("..").performLongClick());
        // The ".." tap comes after a.txt began the selection; the send is still the single-item
        // ACTION_SEND, so ".." was not added.
        act(R.id.menu_send, "a.txt", "..");
        // The started intent is a chooser wrapping the send intent under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void renameFromSelection() throws Exception {
        write(new File(home, "old.txt"), "o");
        start();
        act(R.id.menu_rename, "old.txt");
        Dialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.rename_text)).setText("new.txt");
        rename.findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals("..,new.txt", LaunchTest.recyclerNames(list));
    }

    @Test
    public void detailsFromSelection() throws Exception {
        write(new File(home, "d/x.txt"), "1234");
        start();
        act(R.id.menu_details, "d");
        TextView size = latestDialog().findViewById(R.id.file_detail_size);
        // Folder d holds one four-byte file, so its details show 4 B; the size is filled in later,
        // hence waitFor rather than a single check.
        waitFor("size", () -> size.getText().toString().equals("4 B"));
    }

    @Test
    public void bookmarkFromSelection() throws Exception {
        new File(home, "fav").mkdir();
        start();
        act(R.id.menu_bookmark, "fav");
        // Success is reported by a toast, and then the bookmark store is asked directly.
        waitFor("toast", () -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new BookmarkHelper(activity).isBookmark(new FileInfoEx(new File(home, "fav"))));
    }

    @Test
    public void sendSeveralFromSelection() throws Exception {
        write(new File(home, "a.txt"), "a");
        write(new File(home, "b.txt"), "b");
        start();
        act(R.id.menu_send, "a.txt", "b.txt");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Two selected files give ACTION_SEND_MULTIPLE; the second stream URI, read back through
        // the app's provider, holds b.txt's content, following the selection order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("b", new String(FileManagerTest.readAll(activity, uris.get(1))));
    }

    @Test
    public void openFromSelectionEntersFolderOrHandsFileToMainScreen() throws Exception {
        // The file's content is no archive; only the intent handed onward is checked.
        write(new File(home, "d/e.7z"), "not really");
        start();
        // menu_open on a folder enters it in place, as a tap would.
        act(R.id.menu_open, "d");
        assertEquals("..,e.7z", LaunchTest.recyclerNames(list));
        act(R.id.menu_open_archive, "e.7z");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.seldarex.arcfilemanager.OPEN_FOLDER", open.getAction());
        // menu_open_archive on a file targets FileManagerActivity explicitly, with the OPEN_FOLDER
        // action and the file path as data.
        assertEquals(FileManagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(home, "d/e.7z").getAbsolutePath(), open.getData().getPath());
    }
}
