/*
 * Subclass of the library FileProvider with no added behaviour; the share action builds content
 * URIs through it.
 */
package com.seldarex.arcfilemanager;

import androidx.core.content.FileProvider;

public class ArcFileProvider extends FileProvider {
}
