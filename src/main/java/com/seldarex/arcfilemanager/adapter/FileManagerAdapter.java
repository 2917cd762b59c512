/*
 * Holds the shared state behind the list, grid and picker adapters: the list of FileInfoEx items,
 * the thumbnail loader, paints sized from screen density, the selection color and a choice mode.
 * Selection lives in each item's checked flag, so toggling, select-all and the selected-item
 * queries all walk the same list, and subclasses only read the flag when binding rows. The methods
 * that change checked flags call notifyDataSetChanged, but clear, removeItem, addFile and
 * setFileList do not, so callers must refresh the view after those.
 */
package com.seldarex.arcfilemanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.BaseAdapter;

import com.seldarex.arcfilemanager.ThumbnailLoader;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileManagerAdapter extends BaseAdapter{

	
	/**
	 * Cast from the constructor's Context, so the adapter must be built with an Activity or the
	 * cast throws.
	 */
	protected Activity mContext;
	protected List<FileInfoEx> filteredList;
	protected ThumbnailLoader tl;
	
	protected TextPaint textPaint;
	protected TextPaint textPaint2;
	/**
	 * Pixels per dp. At density 2.0 the 9dp label becomes 18px, the 10dp label 20px and the 6dp
	 * padding 12px.
	 */
	private float multiplier;
	protected float extLeftPadding;
	
	protected int selectorColor;
	
	public static final int CHOICE_MODE_NONE = 1;
	public static final int CHOICE_MODE_MULTIPLE = 2;
	
	protected int choiceMode;
	
	public FileManagerAdapter(Context context) {
		this.mContext = (Activity) context;
		this.filteredList = new ArrayList<FileInfoEx>();
		tl = ThumbnailLoader.getInstance(context);
		multiplier = context.getResources().getDisplayMetrics().density;
		textPaint = new TextPaint();
		textPaint.setTextSize(9*multiplier);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		textPaint2 = new TextPaint();
		textPaint2.setTextSize(10*multiplier);
		textPaint2.setAntiAlias(true);
		textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		this.choiceMode = CHOICE_MODE_NONE;
		this.extLeftPadding = 6*multiplier; //6dp
		
		this.selectorColor = context.getResources().getColor(android.R.color.holo_blue_dark);
	}
	
	/**
	 * Stops at the first checked item; an empty list gives false.
	 */
	public boolean hasItem(){
		for(FileInfoEx f : filteredList){
			if(f.checked){
				return true;
			}
		}
		return false;
	}
	
	public void clear(){
		this.filteredList.clear();
	}
	
	/**
	 * Matches by absolute path rather than object identity, skips items with no File, and returns
	 * -1 when no path matches.
	 */
	public int findPosition(FileInfoEx file){
		int pos = -1;
		for(int i=0; i< filteredList.size();i++){
			if(filteredList.get(i).file == null){
				continue;
			}
			if(filteredList.get(i).file.getAbsolutePath().equals(file.file.getAbsolutePath())){
				pos = i;
				break;
			}
		}
		return pos;
	}
	
	public void removeItem(FileInfoEx file){
		this.filteredList.remove(file);
	}
	
	@Override
	public int getCount() {
		return filteredList.size();
	}


	@Override
	public Object getItem(int position) {
		return filteredList.get(position);
	}


	/**
	 * Positions double as ids, so an id names a different item once the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes through either reference
	 * are shared.
	 */
	public void setFileList(List<FileInfoEx> files){
		this.filteredList = files;
	}
	
	public void addFile(FileInfoEx file){
		this.filteredList.add(file);
	}
	
	public void togglePosition(int position){
		filteredList.get(position).checked= !filteredList.get(position).checked;
		notifyDataSetChanged();
	}
	
	public void checkPosition(int position){
		filteredList.get(position).checked= true;
		notifyDataSetChanged();
	}
	
	public void uncheckPosition(int position){
		filteredList.get(position).checked= false;
		notifyDataSetChanged();
	}
	
	public boolean isPositionChecked(int position){
		return filteredList.get(position).checked;
	}
	
	
	public void clearSelection(){
		for(FileInfoEx f : this.filteredList){
			f.checked = false;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The "|^" entry, drawn by the subclasses as the ".." row, is left out here and in selectAll
	 * so it never becomes selected this way.
	 */
	public void invertSelection(){
		for(FileInfoEx f : this.filteredList){
			if(!f.fileName.equals("|^")){
				f.checked = !f.checked;
			}
		}
		notifyDataSetChanged();
	}
	
	public void selectAll(){
		for(FileInfoEx f : this.filteredList){
			if(!f.fileName.equals("|^")){
				f.checked = true;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns each checked item's File in list order; a checked item with no File adds null.
	 */
	public List<File> getSelectedItems(){
		List<File> results = new ArrayList<File>();
		for(FileInfoEx f : this.filteredList){
			if(f.checked){
				results.add(f.file);
			}
		}
		return results;
	}
	
	public int getSelectedItemsCount(){
		int total = 0;
		for(FileInfoEx f : this.filteredList){
			if(f.checked){
				total++;
			}
		}
		return total;
	}
	
	public List<FileInfoEx> getSelectedItemsInfo(){
		List<FileInfoEx> results = new ArrayList<FileInfoEx>();
		for(FileInfoEx f : this.filteredList){
			if(f.checked){
				results.add(f);
			}
		}
		return results;
	}

	public int getChoiceMode() {
		return choiceMode;
	}

	public void setChoiceMode(int choiceMode) {
		this.choiceMode = choiceMode;
	}
	
	
	
}
