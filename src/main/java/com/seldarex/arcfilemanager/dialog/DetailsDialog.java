/*
 * Shows a file's or folder's path, type, last-modified time, permissions, hidden flag and size.
 * The constructor fills every field at once except size, which SizeInDetailsTask computes off the
 * UI thread while the field reads "Calculating...". When a file uses the generic or the archive
 * icon, the title icon is a copy of that bitmap with the extension drawn on it.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.seldarex.arcfilemanager.FileUtils;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.Utils;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;

public class DetailsDialog extends Dialog implements View.OnClickListener {
    private int sdk = Build.VERSION.SDK_INT;

    private TextPaint textPaint, textPaint2;
    private File f;
    private TextView fileSizeInDetails;
    private String permissonString;
    private float extLeftPadding, multiplier;

    public DetailsDialog(Context context, FileInfoEx file) {
        super(context);
        f = file.file;
        setTitle(f.getName());
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_file_details);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pixel sizes scale with screen density: at density 2.0 the two text sizes are 18 and 20
        // px and the extension inset is 12 px.
        multiplier = context.getResources().getDisplayMetrics().density;
        textPaint = new TextPaint();
        textPaint.setTextSize(9 * multiplier);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint2 = new TextPaint();
        textPaint2.setTextSize(10 * multiplier);
        textPaint2.setAntiAlias(true);
        textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        extLeftPadding = multiplier * 6;
        if (f.isDirectory()) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.folder);
        } else {
            int id = file.getIconForFile();
            // The extension is the text after the last dot: "backup.tar.gz" gives "gz", and a name
            // with no dot gives an empty string.
            int i = f.getName().lastIndexOf(".");
            String ext = "";
            if (i != -1) {
                ext = f.getName().substring(i + 1);
            }
            // Only extensions of 1 to 5 characters are drawn on the generic icon. ".bashrc" gives
            // "bashrc", six characters, so the plain icon is used.
            if (id == R.drawable.icon_empty && ext.length() <= 5 && ext.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_empty);
                Bitmap.Config bmpConfig = Bitmap.Config.ARGB_8888;
                Bitmap newbtmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmpConfig);
                Canvas canvas = new Canvas(newbtmp);
                canvas.drawBitmap(bmp, 0, 0, null);
                // drawText takes a baseline, so the text sits one text size above the bottom edge,
                // inset from the left.
                canvas.drawText(ext, extLeftPadding, bmp.getHeight() - textPaint.getTextSize(), textPaint);
                getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(newbtmp));
            } else if (id == R.drawable.icon_archive) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_archive);
                Bitmap.Config bmpConfig = Bitmap.Config.ARGB_8888;
                Bitmap newbtmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmpConfig);
                Canvas canvas = new Canvas(newbtmp);
                canvas.drawBitmap(bmp, 0, 0, null);
                canvas.drawText(ext, extLeftPadding, bmp.getHeight()
                        - textPaint2.getTextSize() - extLeftPadding, textPaint2);
                getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(newbtmp));
            } else
                getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, id);
        }

        ((TextView) findViewById(R.id.file_detail_path)).setText(f.getAbsolutePath());

        // The type falls back to "File" when no MIME type is found; directories show "Directory"
        // regardless.
        String type = Utils.getMimeTypeForFile(file);
        if (type == null)
            type = "File";
        ((TextView) findViewById(R.id.file_detail_type)).setText(f.isDirectory() ? "Directory" : type);

        fileSizeInDetails = findViewById(R.id.file_detail_size);

        ((TextView) findViewById(R.id.file_detail_modified)).setText(Utils.longToDateString(f.lastModified()));

        // Builds "rw-"-style flags for this process's access. The execute flag is added only on
        // API 9 and up, so older devices show two characters.
        permissonString = (f.canRead() == true ? "r" : "-") + (f.canWrite() == true ? "w" : "-");
        if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
            permissonString += f.canExecute() == true ? "x" : "-";
        }
        ((TextView) findViewById(R.id.file_detail_permession)).setText(permissonString);

        ((TextView) findViewById(R.id.file_detail_hidden)).setText(f.isHidden() ? "Yes" : "No");

        findViewById(R.id.ok_button).setOnClickListener(this);

        // The size is computed in the background, so the dialog appears before the size is known.
        new SizeInDetailsTask().execute(f);
    }

    class SizeInDetailsTask extends AsyncTask<File, String, Long> {

        protected void onPreExecute() {
            fileSizeInDetails.setText("Calculating...");
        }

        @Override
        protected Long doInBackground(File... args) {
            return FileUtils.sizeOf(args[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            // A null result leaves "Calculating..." in place.
            if (fileSizeInDetails != null && result != null) {
                fileSizeInDetails.setText(Utils.readableFileSize(result));
            }
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.ok_button) {
            dismiss();
        }
    }
}
