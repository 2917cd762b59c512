/*
 * Extends the entry record with a selection flag, an optional backing File and an icon, and sorts
 * entries into categories purely by lowercase file extension. Every is... check calls getExtension
 * and compares the result against a fixed set of names. isArchive combines five common formats
 * with the longer isOtherArchive list. getIconForFile runs these checks in a fixed order to pick a
 * drawable resource id, so the first matching category decides the icon.
 */
package com.seldarex.arcfilemanager.entity;

import android.graphics.drawable.Drawable;

import com.seldarex.arcfilemanager.R;

import java.io.File;

public class FileInfoEx extends FileInfo {
    /**
     * Selection state, reset to false by the File constructor and by the entries(path) listing in
     * P7Zip.
     */
    public boolean checked;
    /**
     * Stays null for entries built from archive listings, which use the no-argument constructor.
     */
    public File    file;
    public Drawable icon;

    public FileInfoEx() {
    }

    /**
     * Copies the name, directory flag, timestamp and length from the File once, so later changes
     * on disk are not reflected. A null file throws at the first call on it.
     */
    public FileInfoEx(File file) {
        this.file         = file;
        checked        = false;
        this.dir          = file.isDirectory();
        this.fileName     = file.getName();
        this.lastModified = file.lastModified();
        this.size         = file.length();
    }
    
    /**
     * Takes the text after the last dot, lowercased: "photo.JPG" gives "jpg", "a.tar.gz" gives
     * "gz", and "README" gives an empty string. Directories are not excluded, so a folder named
     * "v1.2" yields "2".
     */
    public String getExtension() {
        int lastDotIndex = fileName.lastIndexOf('.');
        return (lastDotIndex != -1) ? fileName.substring(lastDotIndex + 1).toLowerCase() : "";
    }
    
    /**
     * Applies the same rule as the instance method to a bare name string; a null name throws.
     */
    public static String getExtension(String filename) {
        int lastDotIndex = filename.lastIndexOf('.');
        return (lastDotIndex != -1) ? filename.substring(lastDotIndex + 1).toLowerCase() : "";
    }

    /**
     * Cuts at the last dot only for files, so "a.tar.gz" becomes "a.tar"; directory names are
     * returned whole.
     */
    public String getNameWithoutExt() {
        if (!this.dir) {
            String f = this.fileName;
            int i = f.lastIndexOf('.');
            if (i != -1) f = f.substring(0, i);
            return f;
        } else
            return this.fileName;
    }

    /**
     * True for 7z, zip, rar, tar and gz directly; otherwise defers to the wider isOtherArchive
     * list.
     */
    public boolean isArchive() {
    	String ext = this.getExtension();
    	return (ext.equals("7z") || ext.equals("zip") || ext.equals("rar") || ext.equals("tar") || ext.equals("gz") || isOtherArchive());
    }
    
    // Check for JPEG, JPG, PNG, BMP, GIF
    public boolean isImage() {
    	String ext = this.getExtension();
    	return (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("bmp") || ext.equals("gif"));
    }
    
    // Check for Xml
    public boolean isXml() {
    	String ext = this.getExtension();
    	if (ext.equals("xml"))
    		return true;
    	else
    		return false;
    }
    
    // Check for Audio 
    public boolean isAudio() {
    	String ext = this.getExtension();
    	if (ext.equals("mp3"))
    		return true;
    	else if (ext.equals("wav"))
    		return true;
    	else if (ext.equals("ogg"))
    		return true;
    	else if (ext.equals("midi"))
    		return true;
    	else
    		return false;
    }
    
    // Check for Video
    public boolean isVideo() {
    	String ext = this.getExtension();
    	if (ext.equals("avi"))
    		return true;
    	else if (ext.equals("mpg"))
    		return true;
    	else if (ext.equals("3gp"))
    		return true;
    	else if (ext.equals("wmv"))
    		return true;
    	else if (ext.equals("mp4"))
    		return true;
    	else if (ext.equals("mkv"))
    		return true;
    	else if (ext.equals("m4v"))
    		return true;
    	else
    		return false;
    }
    
    public boolean isWordDoc() {
    	String ext = this.getExtension();
    	if (ext.equals("doc"))
    		return true;
    	else if (ext.equals("docx"))
    		return true;
    	else if (ext.equals("rtf"))
    		return true;
    	else if (ext.equals("odt"))
    		return true;
    	else
    		return false;
    }
    
    public boolean isExcelDoc() {
    	String ext = this.getExtension();
    	if (ext.equals("xls"))
    		return true;
    	else if (ext.equals("xlsx"))
    		return true;
    	else if (ext.equals("csv"))
    		return true;
    	else if (ext.equals("xmls"))
    		return true;
    	else if (ext.equals("ods"))
    		return true;
    	else
    		return false;
    }
    
    public boolean isHtml() {
    	String ext = this.getExtension();
    	if (ext.equals("htm"))
    		return true;
    	else if (ext.equals("html"))
    		return true;
    	else if (ext.equals("php"))
    		return true;
    	else if (ext.equals("xhtml"))
    		return true;
    	else
    		return false;
    }
    
    public boolean isPresentation() {
    	String ext = this.getExtension();
    	if (ext.equals("pps"))
    		return true;
    	else if (ext.equals("ppsx"))
    		return true;
    	else if (ext.equals("ppt"))
    		return true;
    	else if (ext.equals("odp"))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Only txt, cfg and ini count as plain text; xml and html have their own checks, which run
     * earlier in getIconForFile.
     */
    public boolean isText() {
    	String ext = this.getExtension();
    	if (ext.equals("txt"))
    		return true;
    	else if (ext.equals("cfg"))
    		return true;
    	else if (ext.equals("ini"))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Secondary archive list, checked by both isArchive and getIconForFile; anything matched here
     * gets the generic archive icon, because only the five primary formats have icons of their
     * own.
     */
    public boolean isOtherArchive() {
    	String ext = this.getExtension();
    	if (ext.equals("001"))
    		return true;
    	else if (ext.equals("bz2"))
    		return true;
    	else if (ext.equals("xz"))
    		return true;
    	else if (ext.equals("jar"))
    		return true;
    	else if (ext.equals("cab"))
    		return true;
    	else if (ext.equals("tgz"))
    		return true;
    	else if (ext.equals("tbz"))
    		return true;
    	else if (ext.equals("bz"))
    		return true;
    	else if (ext.equals("arj"))
    		return true;
    	else if (ext.equals("lzma"))
    		return true;
    	else if (ext.equals("xar"))
    		return true;
    	else if (ext.equals("iso"))
    		return true;
    	else if (ext.equals("bzip2"))
    		return true;
    	else if (ext.equals("zipx"))
    		return true;
    	else if (ext.equals("mtb"))
    		return true;
    	else if (ext.equals("deb"))
    		return true;
    	else if (ext.equals("rpm"))
    		return true;
    	else
    		return false;
    	
    	
    }

    /**
     * Returns an R.drawable resource id. An entry named exactly "|^" gets the up icon before any
     * extension test.
     */
    public int getIconForFile() {
        if (this.fileName.equals("|^")) {
            return R.drawable.up;
        } else {
            String ext = getExtension();
            
            // Extension-specific icons come first, then the categories in fixed order: "song.mp3"
            // fails every test above isAudio and gets icon_audio, while an unlisted extension such
            // as "dat" falls through to icon_empty.
            if (ext.equals("7z")) {
            	return R.drawable.icon_7zip;
            } else if (ext.equals("zip")) {
            	return R.drawable.icon_zip;
            } else if (ext.equals("rar")) {
            	return R.drawable.icon_rar;
            } else if (ext.equals("tar")) {
            	return R.drawable.icon_tar;
            } else if (ext.equals("gz")) {
            	return R.drawable.icon_gzip;
            } else if (ext.equals("pdf")) {
            	return R.drawable.icon_pdf;
            } else if (this.isOtherArchive()) {
            	return R.drawable.icon_archive;
            } else if (this.isAudio()) {
            	return R.drawable.icon_audio;
            } else if (this.isVideo()) {
            	return R.drawable.icon_video;
            } else if (this.isHtml()) {
            	return R.drawable.icon_html;
            } else if (this.isXml()) {
            	return R.drawable.icon_xml;
            } else if (this.isText()) {
            	return R.drawable.icon_text;
            } else if (this.isWordDoc()) {
            	return R.drawable.icon_word;
            } else if (this.isExcelDoc()) {
            	return R.drawable.icon_excel;
            } else if (this.isPresentation()) {
            	return R.drawable.icon_presentation;
            } else {
                return R.drawable.icon_empty;
            }
        }
    }
}
