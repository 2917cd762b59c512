package com.seldarex.arcfilemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Settings screen built from res/xml/preferences.xml. The static getters read the same keys from
 * the default shared preferences, so a change made here applies the next time a caller asks.
 */
public class SettingsActivity extends PreferenceActivity {

    private static final String KEY_HOME_PATH = "home_path";
    private static final String KEY_THEME = "app_theme";
    private static final String KEY_LIST_VIEW = "use_list_view";
    private static final String KEY_FAST_SCROLL = "fast_scroll";
    private static final String KEY_SHOW_HIDDEN = "show_hidden_files";
    private static final String KEY_SORT_BY = "sort_files_by";
    private static final String KEY_THUMBNAIL = "load_thumbnail";
    private static final String KEY_AUTO_CLOSE = "auto_close_dialogs";
    private static final String KEY_COMPRESS_LEVEL = "compress_level";
    private static final String KEY_WORK_DIR = "work_dir";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * "1" picks the dark theme; anything else the light one. Both keep the action bar.
     */
    public static int getAppTheme(Context context) {
        return "1".equals(prefs(context).getString(KEY_THEME, "0")) ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    /**
     * The configured folder, or external storage when none is set, always without a trailing
     * separator so it compares equal to File.getAbsolutePath.
     */
    public static String getHomePath(Context context) {
        String path = prefs(context).getString(KEY_HOME_PATH, "").trim();
        if (path.length() == 0)
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return new File(path).getAbsolutePath();
    }

    public static boolean isShowHiddenFiles(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_HIDDEN, false);
    }

    public static boolean isUsingListAdapter(Context context) {
        return prefs(context).getBoolean(KEY_LIST_VIEW, true);
    }

    public static boolean isUseFastScroll(Context context) {
        return prefs(context).getBoolean(KEY_FAST_SCROLL, true);
    }

    public static boolean isLoadThumbnail(Context context) {
        return prefs(context).getBoolean(KEY_THUMBNAIL, true);
    }

    /**
     * 0 name, 1 size, 2 date, 3 type.
     */
    public static int getSortFilesBy(Context context) {
        return Integer.parseInt(prefs(context).getString(KEY_SORT_BY, "0"));
    }

    public static boolean isAutoCloseDialogs(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_CLOSE, false);
    }

    /**
     * A whole 7-Zip switch such as "-mx5".
     */
    public static String getDefaultCompressLevel(Context context) {
        return prefs(context).getString(KEY_COMPRESS_LEVEL, "-mx5");
    }

    /**
     * The folder 7-Zip writes its temporary archive to; the home folder when none is set.
     */
    public static String getWorkDir(Context context) {
        String path = prefs(context).getString(KEY_WORK_DIR, "").trim();
        return path.length() == 0 ? getHomePath(context) : path;
    }
}
