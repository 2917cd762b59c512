/*
 * Exercises single classes the screens depend on, each driven the way its callers drive it rather
 * than through a screen. The tests cover the service's binder and task counter, a size request
 * sent to WorkerThread and answered over handlers, and FileListProvider walking folders and into
 * an archive. The remaining tests cover a dialog, the storage bar's drawing and two list adapters.
 * Most of them use a started FileManagerActivity only as a context.
 */
package com.seldarex.arcfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldarex.arcfilemanager.adapter.FileManagerDetailsListAdapter;
import com.seldarex.arcfilemanager.dialog.ArchiveDetailDialog;
import com.seldarex.arcfilemanager.entity.ArchiveDetails;
import com.seldarex.arcfilemanager.entity.FileInfoEx;
import com.seldarex.arcfilemanager.service.ArcService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Parts that other code calls, used as their callers would. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest extends AppTestBase {

    @Test
    public void arcServiceHandsOutItselfAndCountsFinishedTasks() {
        ArcService service = Robolectric.buildService(ArcService.class).create().get();
        // The binder returned by onBind hands back the same service instance, which is how bound
        // clients reach it.
        assertEquals(service, ((ArcService.ArcBinder) service.onBind(null)).getService());
        service.archiveFinishCallback();
        // The count is read from default shared preferences under total_task_completed: 1 after
        // the first call, 0 after the second.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(service).getInt("total_task_completed", 0));
        service.archiveFinishCallback();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(service).getInt("total_task_completed", 0));
    }

    @Test
    public void workerThreadSendsSizeBackAsLong() throws Exception {
        write(new File(home, "d/a.txt"), "123");
        write(new File(home, "d/b/c.txt"), "45");
        AtomicReference<Object> answer = new AtomicReference<>();
        // The reply handler runs on the main looper and keeps only OPERATION_SIZE answers,
        // whatever else the worker sends.
        WorkerThread worker = new WorkerThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WorkerThread.OPERATION_SIZE)
                    answer.set(msg.obj);
            }
        });
        worker.start();
        // The request is posted only once getWorkHandler returns non-null, since the thread has
        // only just been started.
        waitFor("worker", () -> worker.getWorkHandler() != null);
        worker.getWorkHandler().obtainMessage(WorkerThread.OPERATION_SIZE, new File(home, "d")).sendToTarget();
        waitFor("size", () -> answer.get() != null);
        // The folder holds 3 bytes in a.txt and 2 in b/c.txt, so the recursive total is 5; the
        // expected value is the Long 5L because assertEquals compares boxed objects here and an
        // Integer 5 would not equal it.
        assertEquals(5L, answer.get());
    }

    /**
     * Joins the entries' fileName fields with commas, in list order.
     */
    private static String names(List<FileInfoEx> files) {
        StringBuilder sb = new StringBuilder();
        for (FileInfoEx f : files)
            sb.append(sb.length() == 0 ? "" : ",").append(f.fileName);
        return sb.toString();
    }

    @Test
    public void fileListProviderWalksFoldersAndInsideAnArchive() throws Exception {
        FileManagerActivity activity = startWithArchive();
        new File(home, "sub").mkdir();
        FileListProvider provider = new FileListProvider(activity);
        // The provider's listing starts with the up entry "|^", then sub before docs.7z.
        assertEquals("|^,sub,docs.7z", names(provider.ls()));
        provider.cd(provider.ls().get(1));
        assertEquals("|^", names(provider.ls()));
        provider.up();
        // Going up from sub lands back in home, where canUp still reports true.
        assertTrue(provider.canUp());
        // An entry that opens no archive leaves the provider in the folder.
        provider.openArchive(provider.ls().get(0));
        assertEquals("|^,sub,docs.7z", names(provider.ls()));

        // Index 2 is docs.7z; opening it lists the archive's root, whose only entry is docs.
        provider.openArchive(provider.ls().get(2));
        assertEquals("|^,docs", names(provider.ls()));
        provider.cd(provider.ls().get(1));
        // Inside docs sit folder a and y.txt; inside a sits x.txt.
        assertEquals("|^,a,y.txt", names(provider.ls()));
        provider.cd(provider.ls().get(1));
        assertEquals("|^,x.txt", names(provider.ls()));
        provider.up();
        // Two ups return from a to the archive root; one more leaves the archive for the folder
        // that holds it.
        provider.up();
        assertEquals("|^,docs", names(provider.ls()));
        provider.up();
        assertEquals("|^,sub,docs.7z", names(provider.ls()));
    }

    @Test
    public void archiveDetailDialogShowsFigures() {
        FileManagerActivity activity = startBrowser();
        // The first figure, 10, appears as the opening line "Unpack Size : 10".
        ArchiveDetailDialog dialog = new ArchiveDetailDialog(activity, new ArchiveDetails(10, 5, 2, 1, "Type : 7z"));
        dialog.show();
        assertTrue(((TextView) dialog.findViewById(R.id.archive_datail_tv)).getText().toString().startsWith("Unpack Size : 10\n"));
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storageStatusBarDrawsUsedShareRedAndFreeShareGreen() {
        FileManagerActivity activity = startBrowser();
        StorageStatusBar bar = new StorageStatusBar(activity, null);
        bar.setRatios(100, 40);
        bar.layout(0, 0, 100, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // Across the 100-pixel width the colour changes between column 59 and column 60, so the
        // first 60 columns hold one share and the last 40 the other.
        assertEquals(-32640, bitmap.getPixel(59, 5));
        assertEquals(-8323200, bitmap.getPixel(60, 5));
    }

    @Test
    public void pickerAndDetailsAdaptersShowNameSizeAndUpEntry() throws Exception {
        FileManagerActivity activity = startBrowser();
        File file = write(new File(home, "f.txt"), "12345");
        FrameLayout parent = new FrameLayout(activity);
        // A File named "|^" is the up entry and shows as ".."; a folder's size view is hidden, and
        // a file's shows its byte count.
        FilePickerListAdapter picker = new FilePickerListAdapter(activity, Arrays.asList(new File("|^"), home, file));
        assertEquals("..", ((TextView) picker.getView(0, null, parent).findViewById(R.id.file_picker_text)).getText().toString());
        assertEquals(View.GONE, picker.getView(1, null, parent).findViewById(R.id.file_picker_size).getVisibility());
        assertEquals("5 B", ((TextView) picker.getView(2, null, parent).findViewById(R.id.file_picker_size)).getText().toString());

        FileManagerDetailsListAdapter details = new FileManagerDetailsListAdapter(activity, null);
        details.setFileList(Arrays.asList(new FileInfoEx(file)));
        View row = details.getView(0, null, parent);
        assertEquals("f.txt", ((TextView) row.findViewById(R.id.file_picker_text)).getText().toString());
        assertEquals("5 B", ((TextView) row.findViewById(R.id.file_picker_size)).getText().toString());
    }
}
