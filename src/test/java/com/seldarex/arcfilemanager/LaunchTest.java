/*
 * Launches the two browser screens the way the launcher does and checks that each lists the test
 * home folder, with its up entry first and folders before files. FileManagerActivity shows that
 * entry as "|^", while MainActivity's RecyclerView shows it as "..". recyclerNames forces a layout
 * pass so the RecyclerView has row views to read, and MainActivityTest reuses it.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts each screen from the launcher, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void fileManagerListsHomeFolderSorted() throws Exception {
        write(new File(home, "b.txt"), "b");
        write(new File(home, "A.txt"), "a");
        new File(home, "zdir").mkdir();
        FileManagerActivity activity = startBrowser();
        // zdir comes first though it was made last, and A.txt precedes b.txt though it was written
        // after it.
        assertEquals("|^,zdir,A.txt,b.txt", names(shownList(activity)));
        assertEquals(home.getAbsolutePath(), ((TextView) activity.findViewById(R.id.current_dir)).getText().toString());

        // Laid out at a phone's size, the rows stand on the screen below the path text.
        View screen = activity.getWindow().getDecorView();
        // Without an explicit measure and layout the views keep zero size, so the height and child
        // count checked below would say nothing about what fits on a screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        AbsListView list = shownList(activity);
        assertTrue(list.getHeight() > 0);
        // Four rows: the up entry plus the two files and the one folder.
        assertEquals(4, list.getChildCount());
    }

    @Test
    public void mainActivityListsHomeFolder() throws Exception {
        write(new File(home, "b.txt"), "b");
        new File(home, "adir").mkdir();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        assertEquals("..,adir,b.txt", recyclerNames(activity.findViewById(R.id.list)));
    }

    /** The names the RecyclerView shows, after a layout pass. */
    static String recyclerNames(RecyclerView list) {
        // A RecyclerView only creates child views for rows inside its bounds, so the 4000-pixel
        // height leaves room for every row of these small folders; names are then joined with
        // commas in child order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.file_picker_text)).getText());
        return sb.toString();
    }
}
