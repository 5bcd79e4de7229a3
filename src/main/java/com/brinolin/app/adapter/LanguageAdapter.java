/*
 * Feeds Language entries to a spinner. Each row is built in code as a LinearLayout holding one
 * TextView, with the title as its text and the code as its hint. Only getView is overridden, so
 * dropdown entries come from BaseAdapter's getDropDownView, which falls back to getView.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.Language;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter implements SpinnerAdapter {
	private ArrayList<Language> Languages = new ArrayList<Language>();
	private Context mContext;
	/**
	 * Cached size returned by getCount, refreshed in notifyDataSetChanged.
	 */
	private int totalLanguage;
	
	public LanguageAdapter(Context cont,ArrayList<Language> item){
		this.mContext = cont;
		this.Languages = item;
		this.totalLanguage = item.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		this.totalLanguage = this.Languages.size();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return totalLanguage;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final Language language = Languages.get(position);
		// No layout file is used, and convertView is ignored; a new row and TextView are built on
		// every call.
		LinearLayout rowView  = new LinearLayout(mContext); 
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rowView.setLayoutParams(params);
		
		TextView txtLanguage = new TextView(mContext);
		txtLanguage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		rowView.addView(txtLanguage);
		if(language!=null){
			// The hint shows only while the text is empty, so the code appears only when the title
			// is empty.
			txtLanguage.setHint(language.code);
			txtLanguage.setText(language.title);
		}
		return rowView;
	}
	
}
