/*
 * Lists saved recordings with title, creation date and an audio or video label. Every call to
 * getView inflates a new row, and the row count is the cached list size, which
 * notifyDataSetChanged refreshes.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.Recording;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class RecordingAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<Recording> Recordings = new ArrayList<Recording>();
	/**
	 * Count returned by getCount; it tracks the list only through the constructor and
	 * notifyDataSetChanged.
	 */
	private int totalRecording;
	
	public RecordingAdapter(Context c, ArrayList<Recording> rec){
		mContext = c;
		this.Recordings = rec;
		this.totalRecording = rec.size();
	}
	@Override
	public void notifyDataSetChanged() {
		this.totalRecording = this.Recordings.size();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return totalRecording;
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
        // get selected entry
		Recording recording = Recordings.get(position);
        // inflate the layout
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view is never used, so every bind inflates and looks up views again.
        View rowView = inflater.inflate(R.layout.recording_list_row, parent,false);
        if(recording != null) {
        	TextView txtSongInfo = (TextView) rowView.findViewById(R.id.txtSongInfo);
        	TextView txtSongDate = (TextView) rowView.findViewById(R.id.txtSongDate);
        	TextView txtSongtype = (TextView) rowView.findViewById(R.id.txtSongtype);
        	// Trims whitespace from the title; songTitle must not be null, or trim throws.
        	txtSongInfo.setText(recording.songTitle.trim());
        	txtSongDate.setText(recording.createdDate);
        	// Only 0 and 1 set a label; any other value leaves the type text as the layout defines
        	// it.
        	if(recording.isVideo == 0){
        		txtSongtype.setText(mContext.getString(R.string.audio));
        	}
        	else if(recording.isVideo == 1){
        		txtSongtype.setText(mContext.getString(R.string.video));
        	}
        }
        // return the view
		return rowView;
	}

}
