/*
 * Binds FileInfoEx items to archive_picker_layout rows with a checkbox, icon, name and size.
 * Unlike the other adapters, it shows selection through the checkbox rather than a background
 * color. Ticking a box writes checked back to the item and resets choiceMode to multiple or none
 * by scanning the whole list with hasItem. Row views are recycled, so the checkbox's tag is moved
 * to the current item on every bind, and this must happen before the box's state is set. Icons
 * follow the same rules as the browser adapters.
 */
package com.seldarex.arcfilemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldarex.arcfilemanager.FileManagerActivity;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.SettingsActivity;
import com.seldarex.arcfilemanager.Utils;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

public class FilePickerAdapter extends FileManagerAdapter{

	/**
	 * Caches a row's views, including the checkbox whose tag points at the item it currently
	 * shows.
	 */
	private class ViewHolder {
        public ImageView imageView;
        public TextView fileNameText;
        public TextView fileSizeText;
        public CheckBox chkBox;
    }
	
	public FilePickerAdapter(Context context, Fragment parentFragment) {
		super(context);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Final so the checkbox listener created below can reach this row's holder.
		final ViewHolder holderRef;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.archive_picker_layout, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.file_picker_image);
            holder.fileNameText = convertView.findViewById(R.id.file_picker_text);
            holder.fileSizeText = convertView.findViewById(R.id.file_picker_size);
            holder.chkBox = convertView.findViewById(R.id.browser_file_selected);
            holderRef = holder;
            // Installed once per inflated row and kept across recycling, so it must read its item
            // from the tag rather than capture one.
            holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean b) {
                    // The tag is reassigned on every bind, so this is always the item the row
                    // currently shows.
                    FileInfoEx selectedObj = (FileInfoEx) holderRef.chkBox.getTag();
                    selectedObj.checked = cb.isChecked();
                    // hasItem scans the whole list, so unticking the last checked box drops back
                    // to CHOICE_MODE_NONE and any checked item keeps CHOICE_MODE_MULTIPLE.
                    if(hasItem()){
                    	choiceMode = CHOICE_MODE_MULTIPLE;
                    }else{
                    	choiceMode = CHOICE_MODE_NONE;
                    }
                }
            });
            convertView.setTag(holder);

            // The tag must be set before setChecked below, because setChecked can fire the
            // listener, which writes to whatever item the tag holds.
            holder.chkBox.setTag(filteredList.get(position));
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still tags its old item; retagging it here keeps the listener from
            // writing the new state onto that item.
            holder.chkBox.setTag(filteredList.get(position));
        }

        FileInfoEx fileObj = filteredList.get(position);

        // The parent row hides its checkbox, so it cannot be ticked from this row.
        if(position==0 && fileObj.fileName.equals("|^")){
        	holder.chkBox.setVisibility(View.GONE);
        	holder.fileSizeText.setVisibility(View.GONE);
        	holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
        }else{
    		holder.chkBox.setVisibility(View.VISIBLE);
	        // The box shows the item's own flag; if this fires the listener, it writes the same
	        // value back to the same item and refreshes choiceMode.
	        holder.chkBox.setChecked(fileObj.checked);
	        holder.fileNameText.setText(fileObj.fileName);
	
			if(!fileObj.dir){
				boolean isDisplayingInsideArchive = false;
				if(mContext instanceof FileManagerActivity){
					isDisplayingInsideArchive = ((FileManagerActivity)mContext).isInsideArchive();
				}
				// Thumbnails are skipped while browsing an archive or when the setting is off; a
				// context that is not a FileManagerActivity counts as outside an archive.
				if(isDisplayingInsideArchive || !SettingsActivity.isLoadThumbnail(mContext)){
					int icon = fileObj.getIconForFile();
					if(icon == R.drawable.icon_empty && fileObj.getExtension().length() <=5 && fileObj.getExtension().length() >0){
						Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);
						Bitmap  thumb= Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);  
						android.graphics.Canvas  cv = new android.graphics.Canvas(thumb);
						cv.drawBitmap(bm, 0, 0, null);
						// For a 96px icon at density 2 the 18px label starts 12px from the left,
						// with its baseline at y=78.
						cv.drawText(fileObj.getExtension(), extLeftPadding, bm.getHeight()-textPaint.getTextSize(), textPaint);
						
						holder.imageView.setImageBitmap(thumb);
					}else if(icon == R.drawable.icon_archive){
						Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);
						Bitmap  thumb= Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);  
						android.graphics.Canvas  cv = new android.graphics.Canvas(thumb);
						cv.drawBitmap(bm, 0, 0, null);
						cv.drawText(fileObj.getExtension(), extLeftPadding, bm.getHeight()-textPaint2.getTextSize()-extLeftPadding, textPaint2);
						
						holder.imageView.setImageBitmap(thumb);
					}else{
						holder.imageView.setImageResource(icon);
					}
				}else{
					tl.loadImage(fileObj, holder.imageView);
				}
	            // Made visible again for files, since a recycled view may come from a folder or
	            // parent row that hid it.
	            holder.fileSizeText.setVisibility(View.VISIBLE);
	            holder.fileSizeText.setText(Utils.readableFileSize(fileObj.size));
			}else{
				holder.imageView.setImageResource(R.drawable.folder);
				holder.fileSizeText.setVisibility(View.GONE);
			}
        }
        return convertView;
	}

	
	
}
