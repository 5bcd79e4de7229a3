/*
 * Shows a list of quiz languages, in a grid or a spinner, with one row per Language giving its
 * title and, as a hint, its code. The adapter shares the caller's list, and getCount reports a
 * size cached at construction and refreshed only in notifyDataSetChanged.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.Language;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class QuizLanguageAdapter extends BaseAdapter implements SpinnerAdapter {
	    //Used for storing the languages in the list
    private ArrayList<Language> Languages = new ArrayList<Language>();  
    /**
     * Cached size of Languages. After changing the list, call notifyDataSetChanged before the view
     * asks for the count, or rows will be missing or indexed past the end.
     */
    private int totalLanguage;
    private Context mContext;
    
    public QuizLanguageAdapter(Context c, ArrayList<Language> languages) {
        mContext = c;
        this.Languages = languages;
        this.totalLanguage = languages.size();
    }
    
    @Override
	public void notifyDataSetChanged() {
		// Refresh the cached count first so the views that super notifies see the new size.
		this.totalLanguage = this.Languages.size();
		super.notifyDataSetChanged();
	}
    
    public int getCount() {
        return totalLanguage;
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }
    
    /**
     * Inflates a fresh row on each call and ignores convertView, so rows are never reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Get data model based on position
    	Language language = Languages.get(position);

    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.quiz_language_grid_item, parent, false);
        
        if (language != null) {  
            TextView txtLanguage = (TextView)rowView.findViewById(R.id.txtLanguage);   
            txtLanguage.setText(language.title);
            // A TextView shows its hint only while its text is empty, so the code appears only
            // when the title is empty.
            txtLanguage.setHint(language.code);
        }
        
    	return rowView;
    }
}
