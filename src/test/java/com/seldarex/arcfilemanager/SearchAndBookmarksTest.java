/*
 * Tests the search and bookmark screens as reached from FileManagerActivity's options menu,
 * following each request through to its answer. startRequested picks up the intent the browser
 * passed to startActivityForResult and builds that screen from it. It stores the intent in a
 * one-element array so returnResult can later deliver the finished screen's result code and data
 * back to the browser. Files a screen hands to other apps are checked through viewed, which reads
 * the content URI back via the app's provider. Searches finish asynchronously, so results waits
 * for the progress view to vanish before the list is read.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.seldarex.arcfilemanager.bookmark.BookmarksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The search and bookmark screens, started from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndBookmarksTest extends AppTestBase {

    /** Starts the screen the main screen asked for with startActivityForResult. */
    private static <T extends Activity> T startRequested(Activity from, Class<T> type, Intent[] request) {
        // The request array acts as an out parameter: callers need this same intent later to match
        // the result to its request.
        request[0] = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, request[0]).setup().get();
        settle();
        return activity;
    }

    /** Hands a screen's result back to the main screen. */
    private static void returnResult(FileManagerActivity to, Activity from, Intent request) {
        // The screen must have finished itself before its result is delivered; the assertion fails
        // otherwise.
        assertTrue(from.isFinishing());
        // receiveResult feeds the request, result code and result intent to the browser's
        // onActivityResult, as the system would on return.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** What the screen handed to another app, read through the app's provider. */
    private static String viewed(Activity screen) throws Exception {
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file must reach the other app as a content URI with a read grant, not as a file
        // path; readAll then opens it as that app would.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return new String(FileManagerTest.readAll(screen, view.getData()));
    }

    private SearchActivity startSearch(FileManagerActivity browser, String text, Intent[] request) {
        shadowOf(browser).clickMenuItem(R.id.menu_search);
        SearchActivity search = startRequested(browser, SearchActivity.class, request);
        ((EditText) search.findViewById(R.id.search_txt)).setText(text);
        return search;
    }

    private static AbsListView results(SearchActivity search) {
        search.findViewById(R.id.search_button).performClick();
        AbsListView list = search.findViewById(R.id.list_file_list);
        // The list is read only after the progress view is GONE, which marks the end of the
        // search.
        waitFor("results", () -> search.findViewById(R.id.listing_progress).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void searchFindsNamesInSubfoldersAndOpensPickedFolderInMainScreen() throws Exception {
        write(new File(home, "one/Notes.txt"), "n");
        write(new File(home, "one/two/notes/x.txt"), "x");
        write(new File(home, "other.txt"), "o");
        FileManagerActivity browser = startBrowser();
        Intent[] request = new Intent[1];
        SearchActivity search = startSearch(browser, "note", request);
        ((CheckBox) search.findViewById(R.id.include_subdir)).setChecked(true);
        AbsListView list = results(search);
        // With subfolders included, "note" matches folder notes two levels down and Notes.txt
        // despite its capital N; other.txt and x.txt do not match.
        assertEquals("notes,Notes.txt", names(list));

        tap(list, "notes");
        // Tapping the folder ends the search with a result; once that result is delivered, the
        // browser lists the folder's contents.
        returnResult(browser, search, request[0]);
        assertEquals("|^,x.txt", names(shownList(browser)));
    }

    @Test
    public void searchHonoursCaseSubfoldersAndSizeBounds() throws Exception {
        // The three logs differ only in size: 3000, 1 and 2000 characters.
        write(new File(home, "a/Big.log"), new String(new char[3000]));
        write(new File(home, "a/small.log"), "s");
        write(new File(home, "top.log"), new String(new char[2000]));
        FileManagerActivity browser = startBrowser();
        SearchActivity search = startSearch(browser, "log", new Intent[1]);
        ((EditText) search.findViewById(R.id.size_greater)).setText("1");
        ((Spinner) search.findViewById(R.id.size_greater_spinner)).setSelection(1);
        // With a lower bound of 1 in the unit picked at spinner position 1, the one-character
        // small.log drops out and both larger files stay.
        assertEquals("Big.log,top.log", names(results(search)));

        // back returns the screen to its form, so the next search is started from there.
        back(search);
        ((EditText) search.findViewById(R.id.size_greater)).setText("");
        ((EditText) search.findViewById(R.id.size_smaller)).setText("2000");
        ((CheckBox) search.findViewById(R.id.search_subdir)).setChecked(false);
        // With subfolder search off, only the top-level top.log remains.
        assertEquals("top.log", names(results(search)));

        back(search);
        ((EditText) search.findViewById(R.id.search_txt)).setText("BIG");
        ((EditText) search.findViewById(R.id.size_smaller)).setText("");
        ((CheckBox) search.findViewById(R.id.search_subdir)).setChecked(true);
        ((CheckBox) search.findViewById(R.id.case_insensitive)).setChecked(false);
        // With case-insensitive matching off, "BIG" finds nothing though Big.log exists.
        assertEquals("", names(results(search)));
    }

    @Test
    public void searchBackReturnsToFormThenCloses() throws Exception {
        write(new File(home, "a.txt"), "a");
        FileManagerActivity browser = startBrowser();
        SearchActivity search = startSearch(browser, "a", new Intent[1]);
        AbsListView list = results(search);
        tap(list, "a.txt");
        // A tapped file result is viewed in another app rather than returned to the browser.
        assertEquals("a", viewed(search));
        // The first back shows the form again, hides the result list and empties its adapter; the
        // second closes the screen.
        back(search);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_scroll).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        back(search);
        assertTrue(search.isFinishing());
    }

    /** Bookmarks a folder from the main screen's context menu and opens the bookmarks screen. */
    private BookmarksActivity bookmarkAndOpenList(FileManagerActivity browser, String name, Intent[] request) {
        // The bookmark is added from the browser's context menu, and the toast confirms it before
        // the bookmarks screen is opened.
        contextAction(shownList(browser), name, R.id.menu_bookmark);
        waitFor("bookmark", () -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(browser).clickMenuItem(R.id.menu_bookmarks);
        BookmarksActivity bookmarks = startRequested(browser, BookmarksActivity.class, request);
        // The bookmark list fills in later, so the helper waits until it has a row.
        waitFor("bookmarks", () -> ((AbsListView) bookmarks.findViewById(R.id.list_bookmark_list)).getAdapter().getCount() > 0);
        return bookmarks;
    }

    @Test
    public void bookmarkListedAndOpensInMainScreen() throws Exception {
        write(new File(home, "fav/inside.txt"), "i");
        FileManagerActivity browser = startBrowser();
        Intent[] request = new Intent[1];
        BookmarksActivity bookmarks = bookmarkAndOpenList(browser, "fav", request);
        AbsListView list = bookmarks.findViewById(R.id.list_bookmark_list);
        assertEquals("fav", names(list));
        // The cursors that checked and listed the bookmark are closed.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(open.getMessage(), open.getMessage().contains("AbstractCursor"));
        // Tapping a folder bookmark ends the screen with a result that the browser then opens.
        tap(list, "fav");
        returnResult(browser, bookmarks, request[0]);
        assertEquals("|^,inside.txt", names(shownList(browser)));
    }

    @Test
    public void bookmarkedFileOpensInAnotherApp() throws Exception {
        write(new File(home, "note.txt"), "n");
        FileManagerActivity browser = startBrowser();
        BookmarksActivity bookmarks = bookmarkAndOpenList(browser, "note.txt", new Intent[1]);
        tap(bookmarks.findViewById(R.id.list_bookmark_list), "note.txt");
        // A bookmarked file is instead handed to another app, where its content can be read.
        assertEquals("n", viewed(bookmarks));
    }

    @Test
    public void bookmarkDeletedFromContextMenu() throws Exception {
        new File(home, "fav").mkdir();
        FileManagerActivity browser = startBrowser();
        BookmarksActivity bookmarks = bookmarkAndOpenList(browser, "fav", new Intent[1]);
        AbsListView list = bookmarks.findViewById(R.id.list_bookmark_list);
        contextAction(list, "fav", R.id.menu_delete);
        waitFor("deleted", () -> "Bookmark deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", names(list));
    }

    @Test
    public void bookmarkDeleteKeepsListConsistentAndSurvivesLeavingScreen() throws Exception {
        new File(home, "fav").mkdir();
        FileManagerActivity browser = startBrowser();
        contextAction(shownList(browser), "fav", R.id.menu_bookmark);
        waitFor("bookmark", () -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        // This screen is built directly, not requested by the browser, so no result goes back, and
        // the controller is kept to drive its lifecycle.
        ActivityController<BookmarksActivity> screen = Robolectric.buildActivity(BookmarksActivity.class).setup();
        AbsListView list = screen.get().findViewById(R.id.list_bookmark_list);
        waitFor("bookmarks", () -> list.getAdapter().getCount() == 1);
        list.showContextMenuForChild(row(list, 0));
        // Idling the main looper lets the context-menu dialog appear before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, 1, 1); // Delete
        // The delete ends on the worker; until its answer reaches the main thread the row is
        // still shown, and a tap on it opens the folder.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        }
        list.performItemClick(null, 0, 0);
        assertTrue(screen.get().isFinishing());
        // Destroying the screen before settling leaves the worker's answer to arrive after the
        // screen is gone; the test passes if settle completes without failure.
        screen.pause().stop().destroy();
        settle();
    }

    @Test
    public void bookmarkOfGoneTargetOffersRemoval() throws Exception {
        new File(home, "gone").mkdir();
        FileManagerActivity browser = startBrowser();
        BookmarksActivity bookmarks = bookmarkAndOpenList(browser, "gone", new Intent[1]);
        // Removing the folder after bookmarking leaves a bookmark whose target is gone; tapping it
        // brings up an alert whose positive button removes the bookmark.
        new File(home, "gone").delete();
        AbsListView list = bookmarks.findViewById(R.id.list_bookmark_list);
        tap(list, "gone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> "Bookmark deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", names(list));
    }
}
