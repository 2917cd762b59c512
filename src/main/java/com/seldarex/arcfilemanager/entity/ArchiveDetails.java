/*
 * Holds an archive's summary figures (unpacked and packed sizes, file and folder counts) plus
 * free-form extra text, and formats them as one labelled multi-line block.
 */
package com.seldarex.arcfilemanager.entity;

public class ArchiveDetails {
    public long unpackSize;
    public long packSize;
    public int fileCount;
    public int folderCount;
    public String otherInfo;

    public ArchiveDetails(long unpackSize, long packSize, int fileCount, int folderCount, String otherInfo){
        this.unpackSize= unpackSize;
        this.packSize= packSize;
        this.fileCount= fileCount;
        this.folderCount= folderCount;
        this.otherInfo = otherInfo;

    }

    /**
     * Four labelled lines, a blank line and a dashed separator, then otherInfo appended unchanged.
     */
    @Override
    public String toString() {
        return "Unpack Size : " + unpackSize + "\n" +
                "Pack Size  : " + packSize + "\n" +
                "File Count : " + fileCount + "\n" +
                "Folder Count : " + folderCount + "\n\n----------\n" +
                otherInfo;
    }
}
