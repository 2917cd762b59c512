/*
 * Binds a list of File objects to rows showing an icon, the name and, for files, a readable size.
 * getView reuses recycled rows through a ViewHolder cached in the row's tag. A first entry named
 * "|^" is drawn as ".." with the up icon and no size, folders get the folder icon, and every other
 * file gets the generic icon.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FilePickerListAdapter extends ArrayAdapter<File> {
	/**
	 * The same list handed to the parent; getView reads rows from it by position.
	 */
	private List<File> mObjects;

	public FilePickerListAdapter(Context context, List<File> objects) {
		// The layout and text1 id satisfy ArrayAdapter, but getView binds the row itself.
		super(context, R.layout.file_picker_list_item, android.R.id.text1,
				objects);
		mObjects = objects;
	}

	/**
	 * Holds child views for one row.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public TextView fileNameText;
		public TextView fileSizeText;

		public ViewHolder() {
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflate view if has not been inflated
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.file_picker_list_item,
					parent, false);
			holder = new ViewHolder();
			// Retrieve child views and cache them
			holder.imageView = view
					.findViewById(R.id.file_picker_image);
			holder.fileNameText = view
					.findViewById(R.id.file_picker_text);
			holder.fileSizeText = view
					.findViewById(R.id.file_picker_size);

			// The holder is stored on the view so a recycled row skips the findViewById lookups.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Get selected file
		File file = mObjects.get(position);

		// Set views
		if (position == 0 && file.getName().equals("|^")){
			// trying to set note for directory one level higher
			holder.fileSizeText.setVisibility(View.GONE);
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		}
		else {
			holder.fileNameText.setText(file.getName());
			if (file.isFile()) {
				if (file.getName().endsWith(".rar")) {
					holder.imageView.setImageResource(R.drawable.file_unknown);
				} else{
					holder.imageView.setImageResource(R.drawable.file_unknown);
				}
				// Visibility is set again because a recycled row may come from an up or folder row
				// that hid the size.
				holder.fileSizeText.setVisibility(View.VISIBLE);
				holder.fileSizeText.setText(Utils.readableFileSize(file.length()));
			} else {
				holder.imageView.setImageResource(R.drawable.folder);
				holder.fileSizeText.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
