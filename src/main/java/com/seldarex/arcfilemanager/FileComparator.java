/*
 * Orders file list rows so that folders always come before files, and folders are always sorted by
 * name, ignoring case. Files follow the sort setting read from SettingsActivity: name, size,
 * modification time or extension. Every non-name key falls back to the name when two entries tie.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfoEx> {
    private int sortBy;

    public FileComparator(Context context) {
        // The setting is read once here, so a changed preference takes effect only with a new
        // comparator.
        sortBy = SettingsActivity.getSortFilesBy(context);
    }

    @Override
    public int compare(FileInfoEx fileInfoEx, FileInfoEx t1) {
        if (fileInfoEx == t1) {
            return 0;
        }

        // Folders sort ahead of files, whatever the sort key is.
        if (fileInfoEx.dir && !t1.dir) return -1;

        if (!fileInfoEx.dir && t1.dir) return 1;

        if (fileInfoEx.dir && t1.dir) return fileInfoEx.fileName.compareToIgnoreCase(t1.fileName);

        // 0: name, 1: size, 2: date, 3: type
        switch (sortBy) {
            case 0:
                return fileInfoEx.fileName.compareToIgnoreCase(t1.fileName);
            case 1:
                // Ascending. For example, sizes 10 and 20 give -1, so the smaller file comes
                // first; equal sizes fall back to the name.
                if (fileInfoEx.size == t1.size)
                    return fileInfoEx.fileName.compareToIgnoreCase(t1.fileName);
                else
                    return fileInfoEx.size > t1.size ? 1 : -1;
            case 2:
                if (fileInfoEx.lastModified == t1.lastModified)
                    return fileInfoEx.fileName.compareToIgnoreCase(t1.fileName);
                else
                    return fileInfoEx.lastModified > t1.lastModified ? 1 : -1;
            case 3:
                // Extensions compare case-insensitively, so "JPG" and "jpg" group together and are
                // then ordered by name.
                int cmp = fileInfoEx.getExtension().compareToIgnoreCase(t1.getExtension());
                if (cmp == 0) return fileInfoEx.fileName.compareToIgnoreCase(t1.fileName);
                else return cmp;
            default:
        }

        // An unknown sort value treats all files as equal, so they keep the order they had before
        // the sort.
        return 0;
    }
}
