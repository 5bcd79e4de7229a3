/*
 * Lists Community entries, each row showing an image fetched by GetImageTask from the entry's
 * imageUrl, plus its title. The row count is cached and resynced only in notifyDataSetChanged.
 * Rows are inflated fresh on every call, so nothing from a previous row carries over.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinolin.app.classes.Community;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.GetImageTask;

import java.util.ArrayList;

public class CommunityAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Cached size returned by getCount; it changes only when notifyDataSetChanged runs.
	 */
	private int totalCommunity;
	private ArrayList<Community> Communitys = new ArrayList<Community>();
	
	public CommunityAdapter(Context cont,ArrayList<Community> item){
		this.mContext = cont;
		this.Communitys = item;
		this.totalCommunity = item.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		this.totalCommunity = this.Communitys.size();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return totalCommunity;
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
		Community community = Communitys.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The convert view is ignored, so every bind builds a new row.
		View rowView = inflater.inflate(R.layout.community_list_row, parent, false);
		if(community!=null){
			ImageView imgCommunity = (ImageView) rowView.findViewById(R.id.imgCommunity);
			TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
			// A new task starts on every bind, so scrolling back to a row loads its image again.
			// The second array slot is passed as null.
			new GetImageTask(imgCommunity).execute(new String[] {community.imageUrl, null });
			txtTitle.setText(community.title);
			// a channel is played by a tap on its row (btnPlay lets the tap through); it takes no comments
			rowView.findViewById(R.id.btnComment).setVisibility(View.GONE);
		}
		return rowView;
	}
}
