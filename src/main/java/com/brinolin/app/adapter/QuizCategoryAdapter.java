/*
 * Shows each QuizCategory's iCategoryName in its own category_type_list_row row. The count is
 * cached and refreshed only through notifyDataSetChanged, and getItem and getItemId return null
 * and 0, so callers index the list themselves.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.QuizCategory;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class QuizCategoryAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<QuizCategory> CategoryTypes = new ArrayList<QuizCategory>();
	/**
	 * Cached row count; must be refreshed through notifyDataSetChanged after the list changes.
	 */
	private int totalCategoryType;
	
	public QuizCategoryAdapter(Context c, ArrayList<QuizCategory> CatTypes)
	{
		mContext= c;
		CategoryTypes= CatTypes;
		totalCategoryType= CatTypes.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		totalCategoryType= CategoryTypes.size();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return totalCategoryType;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Inflates a new row on every call and ignores convertView; a null category leaves the text at
	 * its layout default.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final QuizCategory CategoryType = CategoryTypes.get(position);
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = mInflater.inflate(R.layout.category_type_list_row, parent, false);
		if (CategoryType != null) {
			TextView txtCatType = (TextView)rowView.findViewById(R.id.txtCatType);
			txtCatType.setText(CategoryType.iCategoryName);
		}
		return rowView;
	}
}
