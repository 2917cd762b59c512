/*
 * Binds each FileInfoEx to an archive_browser_item_grid cell holding only an icon and a name, and
 * paints the cell with the selector color when the item is checked. Cells are reused through a
 * ViewHolder stored in the view tag. The icon is the folder or up image, a loaded thumbnail, or a
 * type icon whose extension label is drawn in when thumbnails are off or the activity is showing
 * an archive's contents.
 */
package com.seldarex.arcfilemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldarex.arcfilemanager.FileManagerActivity;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.SettingsActivity;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

public class FileManagerGridAdapter extends FileManagerAdapter{
	
	public FileManagerGridAdapter(Context context) {
		super(context);
	}


	/**
	 * Keeps the cell's two child views so a recycled cell is rebound without looking them up
	 * again.
	 */
	private class ViewHolder{
		public ImageView imageView;
		public TextView fileNameText;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Inflates only when the grid offers no cell to recycle; a recycled cell already carries
		// its holder in the tag.
		if(convertView == null){
			LayoutInflater mInflater = (LayoutInflater)
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.archive_browser_item_grid, parent, false);
			holder =  new ViewHolder();
			holder.imageView = convertView.findViewById(R.id.file_picker_image);
			holder.fileNameText = convertView.findViewById(R.id.file_picker_text);
			convertView.setTag(holder);

		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		FileInfoEx fileObj = filteredList.get(position);

		//set background for selected item
		if(fileObj.checked){
			convertView.setBackgroundColor(selectorColor);
		}else{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The "|^" sentinel is treated as the up entry only at position 0; the grid has no size
		// text to hide here.
		if(position == 0 && fileObj.fileName.equals("|^")){
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		}else{
			holder.fileNameText.setText(fileObj.fileName);

			if(!fileObj.dir){
				// Any other context counts as not inside an archive.
				boolean isDisplayingInsideArchive = false;
				if(mContext instanceof FileManagerActivity){
					isDisplayingInsideArchive = ((FileManagerActivity)mContext).isInsideArchive();
				}
				if(isDisplayingInsideArchive || !SettingsActivity.isLoadThumbnail(mContext)){
					int icon = fileObj.getIconForFile();
					// A one- to five-letter extension is stamped onto the generic icon; an empty
					// or longer one falls through to the plain icon.
					if(icon == R.drawable.icon_empty && fileObj.getExtension().length() <=5 && fileObj.getExtension().length() >0){
						Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);
						Bitmap  thumb= Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);  
						android.graphics.Canvas  cv = new android.graphics.Canvas(thumb);
						cv.drawBitmap(bm, 0, 0, null);
						// For a 96px icon at density 2 this draws 18px text 12px from the left
						// with its baseline at y=78.
						cv.drawText(fileObj.getExtension(), extLeftPadding, bm.getHeight()-textPaint.getTextSize(), textPaint);
						
						holder.imageView.setImageBitmap(thumb);
					}else if(icon == R.drawable.icon_archive){
						Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);
						Bitmap  thumb= Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);  
						android.graphics.Canvas  cv = new android.graphics.Canvas(thumb);
						cv.drawBitmap(bm, 0, 0, null);
						// The extra padding lifts the archive label: 96 - 20 - 12 gives a baseline
						// of y=64.
						cv.drawText(fileObj.getExtension(), extLeftPadding, bm.getHeight()-textPaint2.getTextSize()-extLeftPadding, textPaint2);
						
						holder.imageView.setImageBitmap(thumb);
					}else{
						holder.imageView.setImageResource(icon);
					}
				}else{
					// The loader receives both the item and the target view, since the thumbnail
					// is not ready when the cell is bound.
					tl.loadImage(fileObj, holder.imageView);
				}
			}else{
				holder.imageView.setImageResource(R.drawable.folder);
			}
		}
		return convertView;
	}

	

}
