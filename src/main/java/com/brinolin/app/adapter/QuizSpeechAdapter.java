/*
 * Binds one row for each quiz lyric line, showing the English line and, when present, the user's
 * spoken text. Each row's speak button either calls the hosting QuizOralTestActivity's speakNow
 * for that row or passes the row position to the PositionGet callback. The choice depends on the
 * premium flag and on firsttime, which notifyDataSetChanged sets once any line has user text. The
 * listen button asks the activity to play the English line.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brinolin.app.Interface.PositionGet;
import com.brinolin.app.classes.QuizLyric;
import com.brinolin.app.plus.QuizOralTestActivity;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class QuizSpeechAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<QuizLyric> lyrics = new ArrayList<QuizLyric>();
	private int total;
	/**
	 * Once set to true, this flag is never cleared in this adapter; it is set only in
	 * notifyDataSetChanged, not at construction.
	 */
	private Boolean firsttime = false;
	private PositionGet positionget;
	private boolean mIsPremium;
	
	public QuizSpeechAdapter(Context c, ArrayList<QuizLyric> lyrics, boolean isPremium, PositionGet positionGet){
		mContext = c;
		this.lyrics = lyrics;
		// The count is cached from the caller's list and refreshed only in notifyDataSetChanged.
		this.total = lyrics.size();
		positionget=positionGet;
		mIsPremium = isPremium;
	}
	@Override
	public void notifyDataSetChanged() {
		this.total = this.lyrics.size();
		super.notifyDataSetChanged();
		for(int i = 0; i < lyrics.size(); i++){
			QuizLyric lyric = lyrics.get(i);
			if(lyric.userLyric != null && lyric.userLyric.length() > 0){
				firsttime = true;
			}
		}
	}
	@Override
	public int getCount() {
		return total;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
        // get selected entry
		final QuizLyric lyric = lyrics.get(position);
 
        // inflate the layout
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.quiz_speech_list_row, parent,false);
	        
	        // well set up the ViewHolder
	        holder = new ViewHolder();
	        holder.txtEngLyrics = (TextView) convertView.findViewById(R.id.txtEngLyrics);
	        holder.txtUserLyrics = (TextView) convertView.findViewById(R.id.txtUserLyrics);
	        holder.btnSpeak = (Button) convertView.findViewById(R.id.btnSpeak);
	        holder.btnListen = (Button) convertView.findViewById(R.id.btnListen);
	        // store the holder with the view.
	        convertView.setTag(holder);  
		}else{
        // we've just avoided calling findViewById() on resource
        // everytime just use the viewHolder
			holder = (ViewHolder) convertView.getTag();
		}

         // assign values if the object is not null
		if(lyric != null) {
			holder.txtEngLyrics.setText(lyric.engLyric);
			if(lyric.userLyric != null && !lyric.userLyric.equals("")){
				holder.txtUserLyrics.setText(Html.fromHtml(lyric.userLyric));
				holder.txtUserLyrics.setVisibility(View.VISIBLE);
			}
			else{
				holder.txtUserLyrics.setVisibility(View.GONE);
			}
	
			// A final copy of the holder, so the click listener targets this row's user-text view.
			final ViewHolder rowHolder = holder;
			
			holder.btnSpeak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Premium users always go straight to speech input; the context must be a
					// QuizOralTestActivity for these casts to succeed.
					if(mIsPremium){
					((QuizOralTestActivity)mContext).speakNow(rowHolder.txtUserLyrics, position);
					}
					else{
						// For non-premium users, once any line has user text, a tap sends the
						// position to the callback instead; for example, tapping row 5 calls
						// getPosition(5).
						if(firsttime){
							positionget.getPosition(position);
							
						}
						else{
							((QuizOralTestActivity)mContext).speakNow(rowHolder.txtUserLyrics, position);
							}
					}
				}
			});
			
			holder.btnListen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((QuizOralTestActivity)mContext).listen(lyric.engLyric);
				}
			});
			
        }
        // return the view
        return convertView;
		
	}
	
	/**
	 * Holds a row's two text views and two buttons, stored in the row's tag.
	 */
	private static class ViewHolder {
        TextView txtEngLyrics;
        TextView txtUserLyrics;        
        Button btnSpeak;
        Button btnListen;
	}

}
