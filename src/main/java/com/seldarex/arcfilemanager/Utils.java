/*
 * Static helpers for readable sizes and durations, date strings, MIME lookup by extension, a
 * temporary path on external storage, byte-by-byte stream comparison and a one-time hint dialog.
 */
package com.seldarex.arcfilemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class Utils {
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0 B";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // The exponent is the whole number of 1024 steps: 1536 bytes gives 1.06, cut to 1, so 1536
	    // / 1024 is shown as "1.5 KB".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Hours wrap at 24, so 25 hours gives "1h". Units that are zero are left out, and a value
	 * under one second gives "0s".
	 */
	public static String millisToString(long millis) {
		int sec = (int)(millis / 1000) % 60;
		int min = (int)((millis / 1000) / 60 % 60);
		int hr = (int)(((millis/ 1000) / 60 / 60) % 24);
		
		String ret = "";
		if (hr > 0) {
			ret += hr + "h ";
		}
		if (min > 0) {
			ret += min + "m ";
		}
		if (sec > 0) {
			ret += sec + "s ";
		}
		
		if (ret.trim().length() == 0) {
			return "0s";
		}
		return ret.trim();
	}
	
	public static String longToDateString(long timeInMillis) {
		return "" + DateFormat.format("dd/MM/yyyy hh:mm a", new Date(timeInMillis));
	}
	
    public static String getMimeTypeForFile (FileInfoEx fileInfo)
    {
        // Looks up the lowercased extension, which comes from the FileInfoEx; the result is null
        // when the extension has no known type.
        return (MimeTypeMap
            .getSingleton () .getMimeTypeFromExtension (fileInfo.getExtension ().toLowerCase ()));
    }
	
    public static String getMimeTypeForFile (String name)
    {
        final MimeTypeMap mimeMap =
            MimeTypeMap.getSingleton ();

        String ext = "";
        int index;

        // The extension is the text after the last dot; a name without a dot looks up an empty
        // extension.
        if ((index = name. lastIndexOf ('.')) != -1)
            ext = name.substring (++ index) .toLowerCase ();

        return (mimeMap .getMimeTypeFromExtension (ext));
    }
    
    public static String getTempPath(Context context) {
    	return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/temp/";
    }
    
    public static boolean contentEquals(InputStream input1, InputStream input2)
            throws IOException {
        // Wrapping in BufferedInputStream keeps the one-byte reads below from hitting the source
        // stream each time.
        if (!(input1 instanceof BufferedInputStream)) {
            input1 = new BufferedInputStream(input1);
        }
        if (!(input2 instanceof BufferedInputStream)) {
            input2 = new BufferedInputStream(input2);
        }

        int ch = input1.read();
        while (-1 != ch) {
            final int ch2 = input2.read();
            if (ch != ch2) {
                return false;
            }
            ch = input1.read();
        }

        // After input1 ends, the streams are equal only when input2 ends too, so a longer input2
        // returns false.
        final int ch2 = input2.read();
        return ch2 == -1;
}
    
    public static void showDialogToUser(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("Info")
		.setMessage(
				"Dialogs can be set to close automatically after operation finished. " +
				"Would you like to configure this in Settings?")
		.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons clear the "auto_close_show_hint" flag, so either answer counts as
				// having seen the hint.
				PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("auto_close_show_hint", false)
				.commit();
			}
		})
		.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("auto_close_show_hint", false)
				.commit();
				
				context.startActivity(new Intent(context, SettingsActivity.class));
			}
		}).show();
		
    }
}
