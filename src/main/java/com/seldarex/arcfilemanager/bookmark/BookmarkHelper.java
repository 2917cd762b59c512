/*
 * Keeps file bookmarks in one SQLite table keyed by absolute path, with a name column beside it.
 * Each public method opens the database through the helper, runs one statement, and maps between
 * table rows and FileInfoEx values built from java.io.File. The path is the only identity a
 * bookmark has: adding, checking, renaming and deleting all match on the absolute path string. A
 * version change drops the table and recreates it empty, discarding every stored bookmark.
 */
package com.seldarex.arcfilemanager.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; raising it triggers onUpgrade, which deletes all bookmarks and
     * rebuilds the table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "arc_db";
    private static final String TABLE_BOOKMARKS = "arc_bookmarks";

    private static final String KEY_PATH = "path";
    private static final String KEY_NAME = "name";

    public BookmarkHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The path is the primary key, so an absolute path can hold at most one row; the name is
        // plain text and may be null.
        String CREATE_BOOKMARKS_TABLE = "CREATE TABLE " + TABLE_BOOKMARKS
                + "(" + KEY_PATH + " TEXT PRIMARY KEY,"
                + KEY_NAME + " TEXT" + ")";
        db.execSQL(CREATE_BOOKMARKS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);

        // Create tables again
        onCreate(db);
    }
    // Adding new bookmark
    public void addBookmark(FileInfoEx fileInfo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The stored name starts as the last path segment, e.g. /sdcard/Docs/a.zip gives a.zip.
        values.put(KEY_NAME, fileInfo.file.getName());
        // Adding the same path a second time breaks the primary key; SQLiteDatabase.insert then
        // returns -1 instead of throwing, so the first row and its name stay as they were.
        values.put(KEY_PATH, fileInfo.file.getAbsolutePath());

        // Inserting Row
        db.insert(TABLE_BOOKMARKS, null, values);

        db.close(); // Closing database connection
    }

    public boolean isBookmark(FileInfoEx fileInfo){
        SQLiteDatabase db = this.getReadableDatabase();

        String[] COLUMNS = {KEY_PATH, KEY_NAME};

        Cursor cursor =
                db.query(TABLE_BOOKMARKS, // a. table
                        COLUMNS, // b. column names
                        KEY_PATH+"=?", // c. selections
                        new String[] { fileInfo.file.getAbsolutePath() }, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        if (cursor != null) {
           // Any matching row means bookmarked; since path is the key, the count here is 0 or 1.
           boolean found = cursor.getCount() > 0;
           cursor.close();
           return found;
        }

        return false;
    }

    // Getting All Bookmarks
    public List<FileInfoEx> getAllBookmarks() {
        List<FileInfoEx> bookmarkList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKMARKS;
        SQLiteDatabase db = this.getWritableDatabase();
        // On an empty table moveToFirst returns false and an empty list is returned.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is path, because SELECT * returns columns in creation order; the name
                // column is never read, so each entry is built from the path alone.
                String path = cursor.getString(0);


                File mFile = new File(path);
                FileInfoEx file = new FileInfoEx(mFile);

                bookmarkList.add(file);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return bookmark list
        return bookmarkList;
    }

    // Getting bookmarks Count
    public int getBookmarksCount() {
        String countQuery = "SELECT  * FROM " + TABLE_BOOKMARKS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count comes from loading every row into the cursor and reading its size.
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    // Updating single bookmark
    public int updateBookmark(FileInfoEx fileInfo, String name) {
        // Only the name changes and the path key stays; the result is the number of rows changed,
        // 1 when the path is bookmarked and 0 otherwise.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);

        // It's a good practice to use parameter ?, instead of concatenate string
        return db.update(TABLE_BOOKMARKS, values, "path = ?",
                new String[]{String.valueOf(fileInfo.file.getAbsolutePath())});
    }

    // Deleting single bookmark
    public void deleteBookmark(FileInfoEx fileInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting a path that has no row removes nothing and raises no error.
        db.delete(TABLE_BOOKMARKS, KEY_PATH + " = ?",
                new String[] { String.valueOf(fileInfo.file.getAbsolutePath()) });
        db.close();
    }


}
