/*
 * Lists a user's saved test scores: each S2lTest row shows song name, artist, date, a score line
 * and, for submitted tests only, a submitted label. As in the other adapters, the list is shared
 * with the caller and the row count is cached until notifyDataSetChanged runs.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.S2lTest;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class QuizScoreAdapter extends BaseAdapter {
    private ArrayList<S2lTest> Tests = new ArrayList<S2lTest>();  //Used for storing the test scores in the list
    /**
     * Cached size of Tests, set in the constructor and in notifyDataSetChanged. Mutating Tests
     * without calling notifyDataSetChanged leaves getCount stale.
     */
    private int totalTests;
    private Context mContext;
    
    public QuizScoreAdapter(Context c, ArrayList<S2lTest> tests) {
        mContext = c;
        Tests = tests;
        totalTests = tests.size();
    }
    
    public void notifyDataSetChanged() {
		totalTests = Tests.size();
		super.notifyDataSetChanged();
	}
    
    public int getCount() {
        return totalTests;
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
    	// Get data model based on position
    	S2lTest S2lScore = Tests.get(position);

    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the GONE set below never carries over to another
        // row.
        View rowView = inflater.inflate(R.layout.skills_test_myscores_row, parent, false);
        
        if (S2lScore != null) {  
            TextView txtSongName = (TextView)rowView.findViewById(R.id.txtSongName);   
            TextView txtSongArtist = (TextView)rowView.findViewById(R.id.txtSongArtist);   
            TextView txtScoreTime = (TextView)rowView.findViewById(R.id.txtScoreTime);   
            TextView txtIsSubmit = (TextView)rowView.findViewById(R.id.txtIsSubmit);  
            TextView txtScore = (TextView)rowView.findViewById(R.id.txtScore);   
            
            txtSongName.setText(S2lScore.song_name);
            txtSongArtist.setText(S2lScore.artist_name);
            txtScoreTime.setText(S2lScore.created_date);
            // Builds the label from the localized score string. For a score of 85 this gives the
            // label text, then " : 85%".
            txtScore.setText(mContext.getString(R.string.score) + " : " + S2lScore.score + "%");
            
            // Only the value 1 counts as submitted; any other value hides the label and removes
            // its space from the row layout.
            if(S2lScore.is_submit == 1){
            	txtIsSubmit.setText(mContext.getResources().getString(R.string.is_submit));
            }
            else{
            	txtIsSubmit.setVisibility(android.view.View.GONE);
            }
        }
        
    	return rowView;
    }
}
