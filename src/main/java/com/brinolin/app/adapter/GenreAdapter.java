/*
 * Lists genres as single text rows. Each row gets a yellow or green text style depending on flags
 * on the genre. The count is cached and resynced in notifyDataSetChanged, and every call inflates
 * a new row.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.Genre;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class GenreAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Cached size returned by getCount, refreshed only by notifyDataSetChanged.
	 */
	private int totalGenre;
	private ArrayList<Genre> genres = new ArrayList<Genre>();
	
	public GenreAdapter(Context cont,ArrayList<Genre> items){
		this.mContext = cont;
		this.genres = items;
		this.totalGenre = items.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		this.totalGenre = this.genres.size();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return totalGenre;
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
	public View getView(final int position, View view, ViewGroup parent) {
		final Genre genre = genres.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating a fresh row each time means a style set on an earlier row cannot leak into
		// this one.
		View rowView = inflater.inflate(R.layout.category_generes_list_row, parent, false);
		if(genre!=null){
			final TextView txtCatGenre = (TextView) rowView.findViewById(R.id.txtCatGenre);
			txtCatGenre.setText(genre.title);
			// Yellow wins when both flags are set; with neither, the layout's own text style
			// stays.
			if(genre.isYellowBg){
				txtCatGenre.setTextAppearance(mContext, R.style.textYellowBXS);
			}else if (genre.isGreenBg) {
				txtCatGenre.setTextAppearance(mContext, R.style.textGreenBXS);
			}
		}
		return rowView;
	}
	
}
