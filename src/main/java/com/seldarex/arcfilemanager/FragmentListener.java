/*
 * Callback through which something asks its host to show a search for a string.
 */
package com.seldarex.arcfilemanager;

public interface FragmentListener {
	void showSearch(String searchString);
}
