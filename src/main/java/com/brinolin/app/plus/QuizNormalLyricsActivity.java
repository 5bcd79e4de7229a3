/*
 * Shows the lyrics from the launching intent as plain, non-selectable text under a song-and-artist
 * heading, with the test tab marked in the shared footer. When the lyrics are missing or only
 * whitespace, a dialog appears whose OK button closes the screen.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinolin.app.view.Footer_New;

public class QuizNormalLyricsActivity extends BaseActivity {
	
	private String songTitle,artistTitle;
	private TextView mTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.quiz_normal_lyrics);
		songTitle = getIntent().getStringExtra("songtitle");
        artistTitle = getIntent().getStringExtra("atitle");
        TextView txtCategoryTitle = (TextView) findViewById(R.id.txtCategoryTitle);
		// Selecting the title view lets a marquee-style ellipsize scroll, if the layout sets one.
		txtCategoryTitle.setSelected(true);
     		
		TextView txtSongInfo = (TextView)findViewById(R.id.txtSongInfo);			
		
		mTextView = (TextView)findViewById(R.id.main_text);			
		
		String songinfo = songTitle;
		
		// The artist is added only when it is not null, empty or the literal text "null" in any
		// case.
		if(artistTitle != null && !artistTitle.equals("") && !artistTitle.equalsIgnoreCase("null"))
			songinfo += " - " + artistTitle;
		
		txtSongInfo.setText(songinfo);
		setEnglishLyrics();
	}
	
	public void Back(View v)
	{
		finish();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;			
	}
	
	private void setEnglishLyrics()
	{
		// Lyrics are trimmed before the empty check, so whitespace-only text also shows the
		// dialog.
		String enUnicodeText = getIntent().getStringExtra("enUnicodeText");
		if(enUnicodeText != null)
			enUnicodeText = enUnicodeText.trim();
		
		if(enUnicodeText == null || enUnicodeText.equals(""))
		{
			new AlertDialog.Builder(this)
	        .setMessage(getResources().getString(R.string.empty_lyrics_error))
	        .setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() 
	        {							
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();							
				}
			}).show();
		}
		else
		{
			mTextView.setText(enUnicodeText);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();		
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();		
	}
	
}
