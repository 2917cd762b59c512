package com.seldarex.arcfilemanager;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SearchFragment, which reads the "current_dir" extra of this activity's intent and sets
 * the OPEN_FOLDER result. BACK goes to the fragment, which leaves the results before it closes.
 */
public class SearchActivity extends AppCompatActivity {

	private SearchFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsActivity.getAppTheme(this));
		super.onCreate(savedInstanceState);
		fragment = (SearchFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new SearchFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (fragment.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
