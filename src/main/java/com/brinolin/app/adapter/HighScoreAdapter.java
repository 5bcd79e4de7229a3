/*
 * Lists high scores. Each row shows the song title, the score's title field, the user name, the
 * score followed by a percent sign, and the date-time text. Row views are recycled through a
 * ViewHolder kept in the view tag. The row count is cached and resynced only in
 * notifyDataSetChanged.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.HighScore;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class HighScoreAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HighScore> HighScores = new ArrayList<HighScore>();
	/**
	 * Cached size returned by getCount; it lags the list until notifyDataSetChanged runs.
	 */
	private int totalHighScore;
	public HighScoreAdapter(Context mContext, ArrayList<HighScore> HighScores){
		this.mContext=mContext;
		this.HighScores=HighScores;
		this.totalHighScore=HighScores.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		this.totalHighScore=this.HighScores.size();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return totalHighScore;
	}

	@Override
	public Object getItem(int location) {
		return null;
	}

	@Override
	public long getItemId(int location) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		HighScore score = HighScores.get(position);
		ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates and looks up the five TextViews only for a new view; a recycled view supplies
		// them from its tag.
		if (view == null) {
			view = inflater.inflate(R.layout.high_score_row, parent, false);
			viewHolder=new ViewHolder();
			viewHolder.txtSongName=(TextView)view.findViewById(R.id.txtSongName);
			viewHolder.txtLang=(TextView)view.findViewById(R.id.txtLang);
			viewHolder.txtUser=(TextView)view.findViewById(R.id.txtUserName);
			viewHolder.txtTime=(TextView)view.findViewById(R.id.txtScoreTime);
			viewHolder.txtScore=(TextView)view.findViewById(R.id.txtScore);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Nothing is cleared for a null entry, so a recycled row would keep showing the previous
		// score's texts.
		if(score!=null){
			viewHolder.txtSongName.setText(score.songtitle);
			viewHolder.txtLang.setText(score.title);
			viewHolder.txtUser.setText(score.user_name);
			// String concatenation appends the sign; an iScore of 85 shows as "85%".
			viewHolder.txtScore.setText(score.iScore+"%");
			viewHolder.txtTime.setText(score.iDateTime);
		}
		return view;
	}

	/**
	 * Holds the row's five TextViews so reuse skips findViewById.
	 */
	private static class ViewHolder {
		TextView txtSongName,txtLang,txtUser,txtScore,txtTime;
	}
}
