/*
 * Plain mutable record for one listed entry: its name, directory flag, modification time and size,
 * with a compact comma-separated text form.
 */
package com.seldarex.arcfilemanager.entity;

public class FileInfo {

    public String  fileName;
    public boolean dir;
    public long    lastModified;
    public long    size;

    public FileInfo(String fileName, int lastModified, boolean dir, long size) {
        this.fileName    = fileName;
        this.lastModified = lastModified;
        this.size         = size;
        this.dir          = dir;
    }

    /**
     * Defaults to an empty name, zero time and size, and a non-directory.
     */
    public FileInfo() {
        fileName     = "";
        lastModified = 0;
        size         = 0;
        dir          = false;
    }

    @Override
    public String toString() {
        return fileName + ", " + size + ", " + lastModified;
    }
}
