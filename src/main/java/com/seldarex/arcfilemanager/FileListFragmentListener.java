/*
 * Callbacks the list adapter makes to its host: a tap on one row, and an action chosen for the
 * rows currently selected.
 */
package com.seldarex.arcfilemanager;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.util.List;

public interface FileListFragmentListener {
    void onItemClick(FileInfoEx fileInfo);

    void onListItemAction(List<FileInfoEx> selectedItems, int actionItemId);
}
