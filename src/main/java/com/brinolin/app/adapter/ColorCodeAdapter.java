/*
 * Shows HTML-formatted strings in a spinner, inflating simple_dropdown_row2 for both the closed
 * view and each dropdown entry. getCount reads the list passed in, not ArrayAdapter's own storage,
 * which the two-argument super constructor leaves empty. getItem returns null and every id is 0.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class ColorCodeAdapter extends ArrayAdapter {
	private Context mContext;
	/**
	 * Held by reference with no cached count, so size changes show up on the next getCount.
	 */
	private ArrayList<String>strings=new ArrayList<String>();
	
	public ColorCodeAdapter(Context mContext2, int textViewResourceId, ArrayList<String> itemList) {
		// The resource id reaches only the superclass; both view methods below inflate their own
		// layout instead.
		super(mContext2, textViewResourceId);
		mContext=mContext2;
		this.strings=itemList;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return strings.size();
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
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.simple_dropdown_row2, parent, false);
		TextView autolist=(TextView)rowView.findViewById(R.id.autolist);
		// Padding is cleared only for the closed view; dropdown rows keep the layout's padding and
		// get the skill_field background instead.
		autolist.setPadding(0, 0, 0, 0);
		autolist.setText(Html.fromHtml(strings.get(position)));
		return rowView;
		
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.simple_dropdown_row2, parent, false);
		TextView autolist=(TextView)rowView.findViewById(R.id.autolist);
		autolist.setBackgroundResource(R.drawable.skill_field);
		autolist.setText(Html.fromHtml(strings.get(position)));
		return rowView;
	}


}
