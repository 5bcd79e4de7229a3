/*
 * Lists song requests, showing the artist name and language on each row. It reuses recycled rows
 * through a ViewHolder kept in the view tag. The row count is cached and refreshed in
 * notifyDataSetChanged.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class RequestDetailAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<SongRequest> SongRequests = new ArrayList<SongRequest>();
	/**
	 * Cached size of the request list, set at construction and again in notifyDataSetChanged;
	 * getCount returns it even if the list has changed since.
	 */
	private int count;

	
	public RequestDetailAdapter(Context c, ArrayList<SongRequest> SongRequests){
		mContext = c;
		this.SongRequests = SongRequests;
		this.count = SongRequests.size();

	}
	/**
	 * Updates the cached count first, so the redraw that super triggers sees the new size.
	 */
	@Override
	public void notifyDataSetChanged() {
		this.count = this.SongRequests.size();
		super.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	 	// Assumes position is below the list's current size; this holds only if the list has not
	 	// shrunk without a notifyDataSetChanged call.
	 	SongRequest songRequest = SongRequests.get(position);

		// A new row is inflated only when there is no recycled view; otherwise the holder stored
		// in the view's tag is reused.
		ViewHolder holder = null;
        // inflate the layout
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.request_detail_row, parent,false);
	        
	        // well set up the ViewHolder
			holder = new ViewHolder();
	        holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
	        holder.txtLanguage = (TextView) convertView.findViewById(R.id.txtLanguage);
	        
	        // store the holder with the view.
	        convertView.setTag(holder);

		}else{
        // we've just avoided calling findViewById() on resource
        // everytime just use the viewHolder
			holder = (ViewHolder) convertView.getTag();
		}

         // assign values if the object is not null
		if(songRequest != null) {
			// Both fields are set on every bind, so a recycled row never shows the previous
			// request's text.
			holder.txtArtist.setText(songRequest.artistName);
			holder.txtLanguage.setText(songRequest.language);
        }

        // return the view
        return convertView;
		
	}
	
	private static class ViewHolder {
        public TextView txtArtist;
        public TextView txtLanguage;
	}

}
