package com.seldarex.arcfilemanager;

import java.io.File;

/**
 * The file helpers the app calls, handed on to Apache Commons IO.
 */
public class FileUtils {

    /**
     * Size of a file, or of a folder with everything inside it.
     */
    public static long sizeOf(File file) {
        return org.apache.commons.io.FileUtils.sizeOf(file);
    }

    public static boolean isSymlink(File file) {
        return org.apache.commons.io.FileUtils.isSymlink(file);
    }

    /**
     * Deletes a file or a whole folder, never throwing.
     */
    public static boolean deleteQuietly(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }
}
