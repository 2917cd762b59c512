/*
 * Tracks a browsing position that is either a real folder or a path inside an opened archive, and
 * lists what is there. openArchive switches to archive mode. After that, cd and up change
 * currentArcPath instead of mDirectory, until up at the archive root closes the archive and
 * returns to the folder. ls builds the same sorted rows with an up entry first, taking them from
 * the file system or from the archive, depending on insideArchive.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;

import com.seldarex.arcfilemanager.entity.FileInfoEx;
import com.seldarex.unarchiver.P7Zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListProvider {

    private Context mContext;
    private P7Zip archive;
    /**
     * A path inside the archive; the empty string means the archive root.
     */
    private String currentArcPath;
    /**
     * Chooses whether cd, up and ls use mDirectory or archive and currentArcPath.
     */
    private boolean insideArchive;
    private File mDirectory;

    FileListProvider(Context context) {
        mContext = context;
        archive = null;
        currentArcPath = "";
        insideArchive = false;
        mDirectory = new File(SettingsActivity.getHomePath(context));
    }

    /**
     * Folders are ignored; only a file can be opened as an archive.
     */
    public void openArchive(FileInfoEx fileInfo) {
        if(!fileInfo.dir) {
            // Set only once the archive is open, so a failed open leaves the position as it was.
            try {
                archive = new P7Zip(mContext, fileInfo.file);
                insideArchive = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void cd(FileInfoEx fileInfo) {
        // Files are ignored; only folders change the position.
        if(!fileInfo.dir) return;

        if(!insideArchive)
            mDirectory = fileInfo.file;
        else {
            // The separator is added only after the first segment. For example, "" then "a" gives
            // "a", and then "b" gives "a/b".
            if(currentArcPath.length() != 0)
                currentArcPath += File.separator + fileInfo.fileName;
            else
                currentArcPath += fileInfo.fileName;
        }
    }

    public void up() {

        if(!insideArchive) {
            // At the file system root there is no parent, and the position stays put.
            if(mDirectory.getParent() != null)
                mDirectory = mDirectory.getParentFile();
        }
        else if(currentArcPath.length() != 0) {
            // Drops the last segment: "a/b" becomes "a", and "a" becomes "" because it has no '/'.
            int index = currentArcPath.lastIndexOf('/');
            if(index != -1)
                currentArcPath = currentArcPath.substring(0, index);
            else
                currentArcPath = "";
        }
        else {
            // Up from the archive root leaves archive mode, so the next ls lists the folder that
            // holds the archive.
            insideArchive = false;
            archive.close();
        }

    }

    /**
     * Looks only at mDirectory, and returns false at the file system root.
     */
    public boolean canUp() {
        if(mDirectory.getParent() != null)
            return true;
        return false;
    }

    public List<FileInfoEx> ls() {
        ArrayList<FileInfoEx> tempList = new ArrayList<>();
        if(!insideArchive) {
            File[] files = mDirectory.listFiles();
            // A null result, for a folder that cannot be read, leaves only the up entry.
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isHidden() && !SettingsActivity.isShowHiddenFiles(mContext))
                        continue;
                    FileInfoEx file = new FileInfoEx();
                    file.fileName = f.getName();
                    file.dir = f.isDirectory();
                    file.lastModified = f.lastModified();
                    file.size = f.length();
                    file.checked = false;
                    file.file = f;
                    tempList.add(file);
                }

                Collections.sort(tempList, new FileComparator(mContext));
            }
            // Added after sorting, so it stays first.
            if(mDirectory.getParent() != null) {
                FileInfoEx up = new FileInfoEx();
                up.fileName = "|^";
                up.file = null;
                tempList.add(0, up);
            }
        }
        else {
            // Entries come from the archive at the current inner path.
            tempList = archive.entries(currentArcPath);
            Collections.sort(tempList, new FileComparator(mContext));
            // Always present inside an archive, since up from its root leads back to the folder.
            FileInfoEx up = new FileInfoEx();
            up.fileName = "|^";
            up.file = null;
            tempList.add(0, up);
        }
        return tempList;
    }
}
