/*
 * Lets the user choose between a written and an oral quiz for the song passed in the launching
 * intent. The written choice forwards the song extras, plus download details and isNormalQuiz
 * true, to the language picker. The oral choice first requires a network connection, then runs
 * GetLyricsTask, which fetches the lyrics from the web API and opens the oral test in English only
 * if an English entry exists; otherwise it shows a toast. Song details are read from getIntent()
 * each time an intent is built.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

public class QuizSongSelectTypeActivity extends BaseActivity 
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.song_quiz_select);
		
		((TextView)findViewById(R.id.textView1)).setSelected(true);
		
		// One typeface loaded from the app assets is applied to the heading, the hint and both
		// buttons.
		Typeface font = Typeface.createFromAsset(getAssets(), General.FONT_Boopee);
		final TextView txtExamInPro = (TextView)findViewById(R.id.txtExamInPro1);
		final TextView txtShh = (TextView)findViewById(R.id.txtShh1);
		final TextView btnWtest = (TextView)findViewById(R.id.btnWtest1);
		final TextView btnOtest = (TextView)findViewById(R.id.btnOtest1);
		txtExamInPro.setTypeface(font);
		txtShh.setTypeface(font);
		btnWtest.setTypeface(font);
		btnOtest.setTypeface(font);
		
		
		// Opens the language picker without a network check; that screen can fall back to locally
		// stored lyrics.
		btnWtest.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(QuizSongSelectTypeActivity.this, QuizSongLanguageActivity.class);
				intent.putExtra("songId", getIntent().getIntExtra("songId",-1));
				intent.putExtra("songData", getIntent().getStringExtra("songData"));
				intent.putExtra("songPrice", getIntent().getFloatExtra("songPrice",0));
				intent.putExtra("isPurchased", getIntent().getBooleanExtra("isPurchased", false));
				intent.putExtra("songtitle", getIntent().getStringExtra("songtitle"));
				intent.putExtra("xmlData", getIntent().getStringExtra("xmlData"));
				intent.putExtra("artistid", getIntent().getIntExtra("artistid",-1));
				intent.putExtra("genreid", getIntent().getIntExtra("genreid",-1));
				intent.putExtra("iQuizCategory", getIntent().getIntExtra("iQuizCategory",-1));
				intent.putExtra("imageData", getIntent().getStringExtra("imageData"));
				intent.putExtra("songWithoutVioce", getIntent().getStringExtra("songWithoutVioce"));
				intent.putExtra("atitle", getIntent().getStringExtra("atitle"));
				
				intent.putExtra("isDownload", getIntent().getBooleanExtra("isDownload", false));
				intent.putExtra("downloadPath", getIntent().getStringExtra("downloadPath"));
				// true marks the written path; the oral path sends false.
				intent.putExtra("isNormalQuiz", true);
				startActivity(intent);
			}
		});
		
		btnOtest.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// When offline, a non-cancelable alert with a single OK button appears and no task
				// starts, so the user must press OK to close it.
				if (!General.isOnline(QuizSongSelectTypeActivity.this)) 
				{
					AlertDialog alertDialog = new AlertDialog.Builder(QuizSongSelectTypeActivity.this).create();
					alertDialog.setCancelable(false);
					alertDialog.setTitle(getString(R.string.error_no_internet_connection_title));
					alertDialog.setMessage(getString(R.string.error_no_internet_connection_message));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					alertDialog.show();
				}
				else
				{
					new GetLyricsTask().execute();
				}
			}
		});
		
		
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
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // The back key closes the screen through finish, and the event is still passed on to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        {
           finish();
        }
        return super.onKeyDown(keyCode, event);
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
	}public class GetLyricsTask extends AsyncTask<Void , Void, Void>
	{
		/**
		 * Stays null if the API call threw, which onPostExecute treats as a failure.
		 */
		ParsedResponse p;
		ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();
		/**
		 * Starts as an empty object rather than null, so reading unicodeText later cannot hit
		 * null; success records whether a real English entry was found.
		 */
		private MultiLanguageSongLyrics enLyrics = new MultiLanguageSongLyrics();
		boolean success = false;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				// Always asks the web API, unlike the language picker; the click handler has
				// already checked that the device is online.
				p = Soap.apigetMultiLanguageLyrics(getIntent().getIntExtra("songId",-1));
				if(!p.error)
				{
					mLanguages.addAll((ArrayList<MultiLanguageSongLyrics>)p.o);
					// There is no break, so when several entries have lang "en" the last one wins.
					for(int i=0;i<mLanguages.size();i++)
					{
						if(mLanguages.get(i).lang.equals("en"))
						{
							enLyrics = mLanguages.get(i);
							success = true;
						}
					}
				}
			}
			catch(Exception e)
			{
				HandleException.catchException(e, true);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Dismissed before the outcome is decided, whether the next screen opens or a toast is
			// shown.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		
			
			// All three must hold: p null means the request threw, p.error means the server
			// reported a failure, and success false means no English lyrics exist.
			if(p != null && !p.error && success)
			{ 
				Intent intent = new Intent(QuizSongSelectTypeActivity.this, QuizOralTestActivity.class);
				intent.putExtra("songId", getIntent().getIntExtra("songId",-1));
				intent.putExtra("songData", getIntent().getStringExtra("songData"));
				intent.putExtra("songPrice", getIntent().getFloatExtra("songPrice",0));
				intent.putExtra("isPurchased", getIntent().getBooleanExtra("isPurchased", false));
				intent.putExtra("songtitle", getIntent().getStringExtra("songtitle"));
				intent.putExtra("xmlData", getIntent().getStringExtra("xmlData"));
				intent.putExtra("artistid", getIntent().getIntExtra("artistid",-1));
				intent.putExtra("genreid", getIntent().getIntExtra("genreid",-1));
				intent.putExtra("iQuizCategory", getIntent().getIntExtra("iQuizCategory",-1));
				intent.putExtra("imageData", getIntent().getStringExtra("imageData"));
				intent.putExtra("songWithoutVioce", getIntent().getStringExtra("songWithoutVioce"));
				intent.putExtra("atitle", getIntent().getStringExtra("atitle"));
				intent.putExtra("isDownload", getIntent().getBooleanExtra("isDownload", false));
				intent.putExtra("downloadPath", getIntent().getStringExtra("downloadPath"));
				// The oral test is fixed to English; langCode and langTitle are literals, not
				// taken from the fetched entry.
				intent.putExtra("langCode", "en");
				intent.putExtra("langTitle", "English");
				intent.putExtra("isNormalQuiz", false);
				intent.putExtra("iCategoryName", getString(R.string.oral_test));
				intent.putExtra("enUnicodeText", enLyrics.unicodeText);
				startActivity(intent);
			}
			else
			{
				// The string resource carries a "{ language }" placeholder, replaced here with
				// "English"; this same message covers every failure case, network errors included.
				String message = getResources().getString(R.string.song_no_lyric_language).replace("{ language }", "English");
				Toast.makeText(QuizSongSelectTypeActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
