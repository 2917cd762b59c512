/*
 * Themes the activity before super.onCreate so its views are built with the dark or light style,
 * then adds the fragment.
 */
package com.seldarex.arcfilemanager.bookmark;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldarex.arcfilemanager.SettingsActivity;

/**
 * Hosts BookmarksFragment, which sets this activity's OPEN_FOLDER result and finishes it.
 */
public class BookmarksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SettingsActivity.getAppTheme(this));
        super.onCreate(savedInstanceState);
        // Only when none is there yet, so a recreated activity keeps its restored fragment instead
        // of stacking a second.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BookmarksFragment()).commit();
        }
    }
}
