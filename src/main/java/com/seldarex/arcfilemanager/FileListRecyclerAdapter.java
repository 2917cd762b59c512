/*
 * Binds FileInfoEx rows to list items: the up entry, folder icons, and file icons that are either
 * thumbnails or base icons with the extension drawn on them. It also runs multi-selection through
 * a support action mode. A long press starts the mode and selects the row, later taps toggle rows,
 * and the last row removed ends the mode. A chosen action is handed to the listener with a copy of
 * the selection. selectedItems, multiSelect and mActionMode are shared by the click handlers and
 * the action mode callback.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.util.ArrayList;
import java.util.List;

public class FileListRecyclerAdapter extends RecyclerView.Adapter<FileListRecyclerAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * mValues is the list passed in, changed in place by setItems and clear. selectedItems holds
     * the rows currently selected.
     */
    private final List<FileInfoEx> mValues, selectedItems;
    private final FileListFragmentListener mListener;
    private ThumbnailLoader thumbnailLoader;
    /**
     * True only while the action mode exists; selectItems changes the selection only when it is
     * set.
     */
    private boolean multiSelect;
    private TextPaint textPaint, textPaint2;
    private float multiplier;
    private int selectorColor;
    private float extLeftPadding;
    private ActionMode mActionMode;

    public FileListRecyclerAdapter(Context context, List<FileInfoEx> items, FileListFragmentListener listener) {
        mContext = context;
        mValues = items;
        selectedItems = new ArrayList<>();
        multiSelect = false;
        mListener = listener;
        thumbnailLoader = ThumbnailLoader.getInstance(mContext);
        // Scales sizes given in dp to pixels. For example, at density 2 the labels are 18 and 20
        // px, and the padding is 12 px.
        multiplier = mContext.getResources().getDisplayMetrics().density;
        textPaint = new TextPaint();
        textPaint.setTextSize(9 * multiplier);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint2 = new TextPaint();
        textPaint2.setTextSize(10 * multiplier);
        textPaint2.setAntiAlias(true);
        textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        extLeftPadding = 6 * multiplier;
        selectorColor = mContext.getResources().getColor(android.R.color.holo_blue_dark);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_filelist_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Set on every bind because views are recycled, so a reused row does not keep an earlier
        // highlight.
        if(selectedItems.contains(holder.mItem))
            holder.mView.setBackgroundColor(selectorColor);
        else
            holder.mView.setBackgroundColor(0);
        // The up entry is recognised by its marker name at the top row, and shown as ".." with no
        // size.
        if(position == 0 && holder.mItem.fileName.equals("|^")) {
            holder.mFileSize.setVisibility(View.GONE);
            holder.mFileName.setText("..");
            holder.mFileIcon.setImageResource(R.drawable.up);
        }
        else {
            holder.mFileName.setText(holder.mItem.fileName);
            if(!holder.mItem.dir) {
                // Thumbnails are skipped while FileManagerActivity is showing an archive's
                // contents.
                boolean notInsideArc = true;
                if(mContext instanceof FileManagerActivity)
                    if(((FileManagerActivity)mContext).isInsideArchive())
                        notInsideArc = false;

                if (notInsideArc && SettingsActivity.isLoadThumbnail(mContext))
                    thumbnailLoader.loadImage(holder.mItem, holder.mFileIcon);
                else {
                    int id = holder.mItem.getIconForFile();

                    // For the generic icon, an extension of 1 to 5 characters is drawn onto a
                    // copy. For example, "jpeg" gets a label and "torrent" keeps the plain icon.
                    if(id == R.drawable.icon_empty && holder.mItem.getExtension().length() <= 5 &&
                            holder.mItem.getExtension().length() > 0) {
                        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), id);
                        // The decoded resource is drawn onto a new bitmap, and the text goes on
                        // that bitmap, not on the resource.
                        Bitmap b = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(b);
                        canvas.drawBitmap(icon, 0, 0, null);
                        canvas.drawText(holder.mItem.getExtension(), extLeftPadding, icon.getHeight() - textPaint.getTextSize(),
                                textPaint);
                        holder.mFileIcon.setImageBitmap(b);
                    }
                    else if(id == R.drawable.icon_archive) {
                        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), id);
                        Bitmap b = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(b);
                        canvas.drawBitmap(icon, 0, 0, null);
                        // Archive labels sit one padding higher than generic ones and use the
                        // larger paint.
                        canvas.drawText(holder.mItem.getExtension(), extLeftPadding, icon.getHeight() - textPaint2.getTextSize()
                                - extLeftPadding, textPaint2);
                        holder.mFileIcon.setImageBitmap(b);
                    }
                    else {
                        holder.mFileIcon.setImageResource(id);
                    }
                }
                holder.mFileSize.setVisibility(View.VISIBLE);
                holder.mFileSize.setText(Utils.readableFileSize(holder.mItem.size));
            }
            else {
                holder.mFileIcon.setImageResource(R.drawable.folder);
                holder.mFileSize.setVisibility(View.GONE);
            }
        }

        // Listeners are set on each bind and read holder.mItem when clicked, so they act on the
        // row bound now.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside action mode a tap opens the item; inside it, a tap toggles its
                // selection, which the up entry never joins.
                if(mActionMode == null) {
                    if (null != mListener)
                        mListener.onItemClick(holder.mItem);
                }
                else if(holder.mItem.file != null)
                    selectItems(holder.mItem, view);
            }
        });
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false while in action mode lets a second long press fall through, so
                // it does not restart the mode; the up entry starts no selection.
                if(mActionMode != null || holder.mItem.file == null)
                    return false;
                // startSupportActionMode calls onCreateActionMode before it returns, which sets
                // multiSelect, so the selectItems call below adds this row. The context must be an
                // AppCompatActivity.
                mActionMode = ((AppCompatActivity)view.getContext()).startSupportActionMode(actionModeCallback);
                selectItems(holder.mItem, view);
                return true;
            }
        });
    }

    /**
     * Toggles the item and its highlight when in multi-select, then shows the count as the mode
     * title and invalidates the mode so that onPrepareActionMode updates the menu.
     */
    private void selectItems(FileInfoEx item, View view) {
        if(multiSelect) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                view.setBackgroundColor(0);
                if (selectedItems.size() == 0) {
                    // Removing the last row ends the mode; onDestroyActionMode then clears the
                    // selection state.
                    mActionMode.finish();
                    mActionMode = null;
                }
            } else {
                selectedItems.add(item);
                view.setBackgroundColor(selectorColor);
            }
        }
        if(mActionMode != null) {
            // Skipped when the mode has just ended, since mActionMode is then null.
            mActionMode.setTitle("" + selectedItems.size());
            mActionMode.invalidate();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate contextual menu
            multiSelect = true;
            mode.getMenuInflater().inflate(R.menu.filelist_action_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Everything is shown again first, so items hidden for an earlier count come back.
            menu.findItem(R.id.menu_open_archive).setVisible(true);
            menu.findItem(R.id.menu_open).setVisible(true);
            menu.findItem(R.id.menu_rename).setVisible(true);
            menu.findItem(R.id.menu_bookmark).setVisible(true);
            menu.findItem(R.id.menu_details).setVisible(true);
            menu.findItem(R.id.menu_send).setVisible(true);

            // With one folder selected, open archive and send are hidden. With several rows
            // selected, only send and the items not touched here stay.
            if (selectedItems.size() == 1) {
                // The up entry never joins the selection, so the single item has a file.
                if(selectedItems.get(0).file.isDirectory()) {
                    menu.findItem(R.id.menu_open_archive).setVisible(false);
                    menu.findItem(R.id.menu_send).setVisible(false);
                }
            }
            else if(selectedItems.size() > 1) {
                menu.findItem(R.id.menu_open_archive).setVisible(false);
                menu.findItem(R.id.menu_open).setVisible(false);
                menu.findItem(R.id.menu_rename).setVisible(false);
                menu.findItem(R.id.menu_bookmark).setVisible(false);
                menu.findItem(R.id.menu_details).setVisible(false);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Returning false leaves compress unhandled, and the mode stays open.
                case R.id.menu_compress:
                    return false;
                default:
                    // A copy, because closing the mode clears the selection.
                    if (null != mListener)
                        mListener.onListItemAction(new ArrayList<>(selectedItems), item.getItemId());
                    mode.finish(); // action picked, so close the CAB
                    return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection whichever way the mode ended, then rebinds every row to clear
            // the highlights.
            multiSelect = false;
            mActionMode = null;
            selectedItems.clear();
            notifyDataSetChanged();
        }
    };

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies into the held list, so the caller's list is not kept. The fragment passes a new list
     * each time.
     */
    public void setItems(List<FileInfoEx> items) {
        mValues.clear();
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Caches a row's views; mItem is set on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mFileIcon;
        final TextView mFileName, mFileSize;
        FileInfoEx mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mFileIcon = view.findViewById(R.id.file_picker_image);
            mFileName = view.findViewById(R.id.file_picker_text);
            mFileSize = view.findViewById(R.id.file_picker_size);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mFileName.getText() + "'";
        }
    }
}
