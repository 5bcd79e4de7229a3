/*
 * Shows English lyrics from the launching intent in a selectable text view and lets the user hear
 * or translate a selected span. A touch listener records where the finger went down. A long press
 * then places a five-character selection there and shows the button bar, and a plain tap hides
 * them. Listening passes the selection to a TextToSpeech engine that is created in onCreate,
 * stopped in onPause, and shut down in onDestroy or Back. Translating needs one word: a background
 * task loads the language list over SOAP, drops English, shows a picker and opens a translation
 * web page for the chosen target code.
 */
package com.brinolin.app.plus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.classes.Language;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.brinolin.app.view.SelectableTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class QuizLyricsActivity extends BaseActivity implements TextToSpeech.OnInitListener {
	/**
	 * The last touch point, kept because the long-click callback receives no coordinates.
	 */
	private int mTouchX, mTouchY;
	private static final int DEFAULT_SELECTION_LEN = 5;	
	private SelectableTextView mTextView;
	LinearLayout llButtons;
	private String songTitle,artistTitle;
	private TextToSpeech tts;
	String text = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabS2lTest;
		setContentView(R.layout.skills_test_lyrics);
		songTitle = getIntent().getStringExtra("songtitle");
        artistTitle = getIntent().getStringExtra("atitle");
		
		TextView txtSongInfo = (TextView)findViewById(R.id.txtSongInfo);			
		
		mTextView = (SelectableTextView)findViewById(R.id.main_text);			
		mTextView.setDefaultSelectionColor(getResources().getColor(R.color.blue_grid));
		llButtons = (LinearLayout)findViewById(R.id.llButtons);
		
		String songinfo = songTitle;
		
		// The artist is appended unless it is null, empty or the literal text "null" in any case,
		// e.g. "Song" and "Artist" give "Song - Artist".
		if(artistTitle != null && !artistTitle.equals("") && !artistTitle.equalsIgnoreCase("null"))
			songinfo += " - " + artistTitle;
		
		txtSongInfo.setText(songinfo);
		setEnglishLyrics();
		// The activity is its own init listener; the engine is usable only after onInit runs
		// asynchronously.
		tts = new TextToSpeech(this, this);	
		
		mTextView.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) 
			{				
				// Clears any earlier cursor and selection and stops current speech before placing
				// a new selection at the point recorded by onTouch.
				mTextView.hideCursor();
				mTextView.removeSelection();
				tts.stop();
				showSelectionCursors(mTouchX, mTouchY);
				return true;
			}
		});
		
		mTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{								
				mTextView.hideCursor();
				llButtons.setVisibility(View.GONE);
				mTextView.removeSelection();
			}
		});
		
		mTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) 
			{					
				// Returning false leaves the event to the view, so the click and long-click
				// listeners still fire.
				mTouchX = (int)e.getX();
				mTouchY = (int)e.getY();
				return false;
			}
		});
		
	}
	
	@Override
	public void onContentChanged() 
	{
		super.onContentChanged();		
		Log.e(TAG, "onContentChanged");
		
	}
	
	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();		
		Log.e(TAG, "onAttachedToWindow");
		
	}
	
	public void listenText(View v) {
		// speakOut ignores an empty string, so with nothing selected nothing is spoken.
		String sel = mTextView.getSelection().getSelectedText().toString();
		speakOut(sel);
	}

	public void translateText(View v) {

		String sel = mTextView.getSelection().getSelectedText().toString();
		// Splitting on runs of whitespace counts words, e.g. "hello world" gives 2, which shows
		// the one-word message and stops.
		String[] selectedWords = sel.split("\\s+");
		if(selectedWords.length > 1){
			Toast.makeText(QuizLyricsActivity.this,getString(R.string.select_one_word) , Toast.LENGTH_LONG).show();
			return;
		}
		// The selection is read again when a language is picked, not captured here.
		GetLanguageTask getLanugageTask = new GetLanguageTask();
		getLanugageTask.execute();
	}
	
	
	private void showSelectionCursors(int x, int y)
	{
		// An offset of -1 means no character lies under the touch, in which case no selection or
		// buttons appear.
		final int start = mTextView.getPreciseOffset(x, y);
		
		if (start > -1)
		{
			llButtons.setVisibility(View.VISIBLE);
			// Selects DEFAULT_SELECTION_LEN characters from the press. For example, start 10 gives
			// end 15, but on a 12-character text end is clamped to 12.
			int end = start + DEFAULT_SELECTION_LEN;						
			
			if (end > mTextView.getText().length())
				end = mTextView.getText().length();									
			
			mTextView.showSelectionControls(start, end);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabS2lTest;			
	}
	
	private void setEnglishLyrics()
	{
		// Lyrics are trimmed first, so text of only whitespace counts as empty and the dialog's OK
		// button closes the screen.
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
			// Splits on \n or \r\n; the first line is preselected, e.g. "Hello there\r\nSecond"
			// selects offsets 0 to 11. lines[0] always exists because the text is non-empty here.
			String []lines = enUnicodeText.split("\\r?\\n");
			mTextView.setSelection(0,lines[0].length());
			llButtons.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() 
	{
		Log.e(TAG, "onPause");
		// Speech stops when the screen leaves the foreground, but the engine is kept for onResume.
		if (tts != null) {
			tts.stop();
		}
		super.onPause();		
	}
	
	@Override
	public void onDestroy() 
	{
		Log.e(TAG, "onDestroy");			
		// Shutdown releases the engine; stop comes first to end any utterance still playing.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();		
	}
	
	@Override
	public void onInit(int status) {
		// Uses US English; if its data is missing or unsupported only a message is shown. Passing
		// an empty string to speakOut returns without speaking.
		if (status == TextToSpeech.SUCCESS) {
			
			int result = tts.setLanguage(Locale.US);
			
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(QuizLyricsActivity.this,getString(R.string.text_to_speech_lang_not_supported) ,Toast.LENGTH_LONG).show();
			} else {
				speakOut("");
			}
		} else {
			Toast.makeText(QuizLyricsActivity.this,getString(R.string.text_to_speech_not_initialize) ,Toast.LENGTH_LONG).show();

			Log.e("TTS", "Initilization Failed");
		}
	}
	

	
	/**
	 * QUEUE_FLUSH drops any current or queued utterance, so a new selection replaces speech
	 * already playing.
	 */
	private void speakOut(String speech)
	{
		if(!speech.equals("")){
			tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
			text="";
		}
	}
	
	/**
	 * Releases the engine right away instead of waiting for onDestroy.
	 */
	public void Back(View v)
	{
		finish();
		if (tts != null) {
			tts.stop();
			tts.shutdown();			
		}
	}
	
	/**
	 * Shows the base activity's progress dialog before loading; onPostExecute dismisses it on both
	 * outcomes.
	 */
	private class GetLanguageTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Language> Languages;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				 Languages = new ArrayList<Language>();
				    // On a response error the list stays empty, and an exception goes to
				    // HandleException; onPostExecute reports either case as a load error.
				    ParsedResponse pr= Soap.apigetLanguages();
					if(!pr.error){
						Languages.addAll((ArrayList<Language>)pr.o);
						// English is the source language, so it is not offered as a target
						for(Language l : Languages){
							// Only the first English entry is removed, and the loop breaks right
							// after so the for-each iterator never advances over the changed list.
							if(l.code.equalsIgnoreCase("en")){
								Languages.remove(l);
								break;
							}
						}
					}
							
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}

			return null;
		}	

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (Languages==null || Languages.size()<=0) {

				Toast.makeText(QuizLyricsActivity.this,getString(R.string.error_language_load) , Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			} else {
				
				progressDialog.dismiss();
				
				final Dialog dialog = new Dialog(QuizLyricsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.language_list);				
				
				ListView languageList = (ListView) dialog .findViewById(R.id.my_language_list);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						QuizLyricsActivity.this, R.layout.simple_list_row);

				// Rows are added in list order, so a clicked position indexes Languages directly
				// to get the target code.
				for (Language language : Languages) {
					adapter.add(language.title.toString());
				}
				languageList.setAdapter(adapter);	
				
				languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long arg3) {

						try {
							// The selection is URL-encoded as UTF-8 for the query, e.g. "two
							// words" becomes "two+words"; with target "fr" the query is
							// sl=en&tl=fr&q=two+words.
							String q =  URLEncoder.encode(mTextView.getSelection().getSelectedText().toString(),"UTF-8");
							q.replace(" ", "%20");
							String url = "http://translate.google.co.uk/m/translate?sl=en&tl="+Languages.get(position).code+"&q="+q;

							// ACTION_VIEW hands the address to whichever app handles web links.
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
							dialog.dismiss();
						} catch (UnsupportedEncodingException e) {
							
							Toast.makeText(QuizLyricsActivity.this,getString(R.string.error_translation_problem) , Toast.LENGTH_LONG).show();
							dialog.dismiss();
							e.printStackTrace();
						}					

					}
				});

				dialog.show();

			}			
		}		

	}
	
}
