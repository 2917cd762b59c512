package com.seldarex.arcfilemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture file as a small version of itself and any other file as its type icon. Pictures
 * are decoded on one background thread; the result is set only if the ImageView still shows the
 * same file, because list rows are recycled while a decode runs.
 */
public class ThumbnailLoader {

    private static final int THUMBNAIL_SIZE = 96;
    private static ThumbnailLoader instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ThumbnailLoader getInstance(Context context) {
        if (instance == null)
            instance = new ThumbnailLoader();
        return instance;
    }

    public void loadImage(final FileInfoEx fileInfo, final ImageView imageView) {
        imageView.setImageResource(fileInfo.getIconForFile());
        imageView.setTag(R.id.file_picker_image, fileInfo.file);
        if (!fileInfo.isImage() || fileInfo.file == null)
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = decode(fileInfo.file.getAbsolutePath());
                if (thumb == null)
                    return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fileInfo.file.equals(imageView.getTag(R.id.file_picker_image)))
                            imageView.setImageBitmap(thumb);
                    }
                });
            }
        });
    }

    /**
     * Reads the bounds first and then decodes at the largest power-of-two step that keeps both
     * sides at least THUMBNAIL_SIZE.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
