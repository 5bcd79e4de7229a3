/*
 * Shows the chosen song's title and artist, fills a grid with the lyric languages available for
 * it, and opens the written test for the language the user taps. onCreate reads the song details
 * from the launching intent, binds the adapter to the shared mLanguages list and starts
 * GetLanguageTask. The task fills that list and sets enLyrics, and the click handler reads both
 * when it builds the next intent. The English entry is held apart in enLyrics instead of being
 * offered as a choice.
 */
package com.brinolin.app.plus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.MultiLanguageAdapter;
import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class QuizSongLanguageActivity extends BaseActivity
{
	/**
	 * Backing list shared with the adapter; it is changed only on the UI thread (cleared in
	 * onPreExecute, filled in onPostExecute) and followed by notifyDataSetChanged so the grid
	 * redraws.
	 */
	private ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();
	private GridView listLanguages;
	private MultiLanguageAdapter mAdapter;
	private Integer songId;
	/**
	 * Stays null until the task finds an entry whose lang is "en", and stays null if there is
	 * none.
	 */
	private MultiLanguageSongLyrics enLyrics;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.song_quiz_languages);
		TextView txtSongInfo = (TextView)findViewById(R.id.txtSongInfo);
		
		songId = getIntent().getIntExtra("songId",-1);
		final Integer artistid = getIntent().getIntExtra("artistid",-1);
		final Integer genreid = getIntent().getIntExtra("genreid",-1);
		final String songTitle = getIntent().getStringExtra("songtitle");
		final String artistTitle = getIntent().getStringExtra("atitle");
		final String songData = getIntent().getStringExtra("songData");
		final String xmlData = getIntent().getStringExtra("xmlData");
		final float price = getIntent().getFloatExtra("songPrice",0);
		final String imageData = getIntent().getStringExtra("imageData");
		final String songWithoutVioce = getIntent().getStringExtra("songWithoutVioce");
		final boolean isPurchased = getIntent().getBooleanExtra("isPurchased", false);
		final Integer iQuizCategory = getIntent().getIntExtra("iQuizCategory",-1);
		
		// The artist is appended only when it is non-empty and not the text "null", e.g. "Song"
		// with artist "Artist" gives "Song - Artist", while artist "null" leaves just "Song".
		String songinfo = songTitle;
		if(artistTitle!=null && !artistTitle.equals("") && !artistTitle.equalsIgnoreCase("null"))
			songinfo += " - "+artistTitle;
		txtSongInfo.setText(songinfo);
		
		listLanguages = (GridView)findViewById(R.id.listLanguages);
		mAdapter = new MultiLanguageAdapter(this, mLanguages);
		listLanguages.setAdapter(mAdapter);
		
		new GetLanguageTask().execute();
		
		listLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) 
			{
				Intent intent = new Intent(QuizSongLanguageActivity.this, QuizWrittenTestActivity.class);
				intent.putExtra("songId", songId);
				intent.putExtra("songData", songData);
				intent.putExtra("songPrice", price);
				intent.putExtra("isPurchased", isPurchased);
				intent.putExtra("songtitle", songTitle);
				intent.putExtra("xmlData", xmlData);
				intent.putExtra("artistid", artistid);
				intent.putExtra("genreid", genreid);
				intent.putExtra("iQuizCategory", iQuizCategory);
				intent.putExtra("imageData", imageData);
				intent.putExtra("songWithoutVioce", songWithoutVioce);
				intent.putExtra("atitle", artistTitle);
				// position indexes mLanguages directly because the adapter shows that same list;
				// "lang" and "langCode" both carry the language code.
				intent.putExtra("id", mLanguages.get(position).id);
				intent.putExtra("songid", mLanguages.get(position).songid);
				intent.putExtra("unicodeText", mLanguages.get(position).unicodeText);
				intent.putExtra("lang", mLanguages.get(position).lang);
				intent.putExtra("langTitle", mLanguages.get(position).langTitle);
				intent.putExtra("langCode", mLanguages.get(position).lang);
				// A null extra is sent when no English entry was found or the task has not
				// finished yet.
				intent.putExtra("enUnicodeText", enLyrics != null ? enLyrics.unicodeText : null);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// selectedResourceId is static, so it is set again on resume to re-mark this tab after
		// other screens changed it.
		Footer_New.selectedResourceId = R.id.tabS2lTest;
	}
	
	public void Back(View v)
	{
		finish();
	}
	public void viewHighScores(View v)
	{
		Intent intent = new Intent(this, QuizHighscoresActivity.class);
		startActivity(intent);
	}
	public void viewMyScores(View v)
	{
		Intent intent = new Intent(this, QuizMyScoresActivity.class);
		startActivity(intent);
	}
	private class GetLanguageTask extends AsyncTask<Void , Void, Void>
	{
		ParsedResponse p ;
		ArrayList<MultiLanguageSongLyrics> langs = new ArrayList<MultiLanguageSongLyrics>();
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
	
			progressDialog.show();
			// Cleared before loading so a repeated run does not append duplicates; the grid is
			// only refreshed in onPostExecute.
			mLanguages.clear();
			
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				String result = new MySongsHandler(QuizSongLanguageActivity.this).getOtherLanguageLyrics(songId);
				
				// Stored lyrics are used only when offline and the stored text is longer than five
				// characters; otherwise, even offline with nothing stored, the web API is called.
				if (!General.isOnline(QuizSongLanguageActivity.this) && result!=null && result.length()>5) 
				{
					p = Soap.parseMultiLangLyricsresponse(result);	
				}
				else
				{
					p = Soap.apigetMultiLanguageLyrics(getIntent().getIntExtra("songId",-1));
				}
				if(!p.error)
				{
					langs.addAll((ArrayList<MultiLanguageSongLyrics>)p.o);
					// Removes the first English entry and stops, keeping English for enUnicodeText
					// rather than as a grid choice; the break also stops the loop right after
					// remove shifts the indexes.
					for(int i=0;i<langs.size();i++)
					{
						if(langs.get(i).lang.equals("en"))
						{
							enLyrics = langs.get(i);
							langs.remove(i);
							break;
						}
					}
				}
				
			} 
			catch (Exception e) 
			{
				HandleException.catchException(e, true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
		
			// p stays null when an exception was thrown before it was set; that case takes this
			// branch with langs still empty, so the grid stays empty and no toast appears.
			if(p == null || !p.error)
			{ 
				mLanguages.addAll(langs);
				mAdapter.notifyDataSetChanged();		
			}
			else
			{
				// On an error response p.o holds an ErrorMgmt instead of the language list.
				ErrorMgmt e = (ErrorMgmt)p.o;
				Toast.makeText(QuizSongLanguageActivity.this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
		}
	}
}
