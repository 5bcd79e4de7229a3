/*
 * Shows the language title of each MultiLanguageSongLyrics entry as a cell inflated from
 * quiz_language_grid_item. The count is cached in total and refreshed only by
 * notifyDataSetChanged. getItem returns null and every id is 0.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class MultiLanguageAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Cached list size; it stays stale after list changes until notifyDataSetChanged runs.
	 */
	private int total;
	private ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();

	public MultiLanguageAdapter(Context mContext2,ArrayList<MultiLanguageSongLyrics> langs) {
		mContext=mContext2;
		mLanguages=langs;
		total=langs.size();
	}

	@Override
	public void notifyDataSetChanged() {
		total=this.mLanguages.size();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return total;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final MultiLanguageSongLyrics languages = mLanguages.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new cell is inflated per call; the recycled view is not reused.
		View rowView = inflater.inflate(R.layout.quiz_language_grid_item, parent, false);
		if(languages!=null){
			TextView txtLanguage=(TextView)rowView.findViewById(R.id.txtLanguage);
			txtLanguage.setText(languages.langTitle);
		}
		return rowView;
	}
}
