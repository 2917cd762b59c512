/*
 * Hosts the file list screen by adding one FileListFragment to the container under its class name
 * as tag.
 */
package com.seldarex.arcfilemanager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends
		AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentManager fm = getSupportFragmentManager();
		FileListFragment fragment = (FileListFragment) fm.findFragmentByTag(FileListFragment.class.getSimpleName());
		// When the activity is recreated the fragment manager restores the tagged fragment, so it
		// is added only when missing to avoid stacking a duplicate.
		if (fragment == null) {
			fragment = FileListFragment.newInstance(1);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.arc_fragment_container, fragment, FileListFragment.class.getSimpleName());
			ft.commit();
		}
	}
}
