/*
 * Supplies rows for a list of video comments: the constructor keeps the caller's list and caches
 * its size, and notifyDataSetChanged refreshes that count before the list view redraws. getView
 * fills a recycled or newly inflated row with the comment text, an optional author line and the
 * added date, and caches the row's text views in a ViewHolder stored as the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.VideoComment;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class VideoCommentAdapter extends BaseAdapter {

	private Context context;
        private ArrayList<VideoComment> VideoComments = new ArrayList<VideoComment>();
	/**
	 * Row count that getCount reports; it changes only in the constructor and in
	 * notifyDataSetChanged, so code that edits the list must call notifyDataSetChanged for the new
	 * size to be used.
	 */
	private int totalVideoComment;

        public VideoCommentAdapter(Context c, ArrayList<VideoComment> VideoComments) {
		this.context = c;
		this.VideoComments = VideoComments;
		totalVideoComment = VideoComments.size();
	}

        @Override
    	public void notifyDataSetChanged() {
    		totalVideoComment = VideoComments.size();
    		super.notifyDataSetChanged();
    	}
	@Override
	public int getCount() {
		return totalVideoComment;
	}

	/**
	 * Rows are read from the list by position in getView, so getItem and getItemId return fixed
	 * values.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
                final VideoComment video = VideoComments.get(i);
		ViewHolder holder;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = vi.inflate(R.layout.video_comment_row, parent, false);
			holder = new ViewHolder();

			holder.txtComment = (TextView) view.findViewById(R.id.txtComment);
                        holder.txtName = (TextView) view.findViewById(R.id.txtName);
                        holder.txtDate = (TextView) view.findViewById(R.id.txtDate);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (video != null) {

			holder.txtComment.setText(video.description);
                       // A null or whitespace-only name clears the field, so a recycled row never
                       // keeps the previous row's author; otherwise the R.string.by text, a space
                       // and the trimmed name are shown, e.g. " Ann " becomes that text plus "
                       // Ann".
                       if(video.full_name != null && !video.full_name.trim().equals("")) {
                            holder.txtName.setText(context.getString(R.string.by) + " " + video.full_name.trim());
                       } else {
                            holder.txtName.setText("");
                       }
                       holder.txtDate.setText(video.dAddedDate);

		}
		return view;

	}
        private static class ViewHolder {
		public TextView txtComment;
		public TextView txtName;
                public TextView txtDate;
	}
        
}
