/*
 * Shows a list of songs for the quiz and, on a button tap, fetches that song's lyrics from the
 * server before opening a test or lyrics screen. getView binds each row and attaches two click
 * listeners. The quiz button starts GetLyricsTask only when the saved preferences say the user is
 * both logged in and subscribed; otherwise it asks the hosting activity to show a login or
 * subscription dialog. The lyrics button starts GetEnglishLyricsTask. Each task shows a blocking
 * progress dialog, calls Soap.apigetMultiLanguageLyrics off the main thread, then either shows a
 * toast or starts an activity with the song and lyric data as extras. The static
 * QuizSongsActivityNew.isNormalQuiz flag decides which screens are opened and whether the lyrics
 * button is shown.
 */
package com.brinolin.app.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.classes.MultiLanguageSongLyrics;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.plus.BaseActivityWithSubscription;
import com.brinolin.app.plus.QuizLyricsActivity;
import com.brinolin.app.plus.QuizNormalLyricsActivity;
import com.brinolin.app.plus.QuizOralTestActivity;
import com.brinolin.app.plus.QuizSongsActivityNew;
import com.brinolin.app.plus.QuizWrittenTestActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.ImageLoader;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;

/**
 * Row adapter over a caller-owned song list; the context must be a BaseActivityWithSubscription,
 * because the quiz button's click handler casts it to that type.
 */
public class QuizSongAdapterNew extends BaseAdapter{
	private Context mContext;
	private ArrayList<Song> Songs = new ArrayList<Song>();
	/**
	 * Cached size that getCount returns; it changes only in the constructor and in
	 * notifyDataSetChanged, so callers must call notifyDataSetChanged after changing the list.
	 */
	private int totalSong;
	private ImageLoader imageLoader;
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so later changes to that list
	 * appear here once notifyDataSetChanged is called.
	 */
	public QuizSongAdapterNew(Context c, ArrayList<Song> Songs){
		mContext = c;
		this.Songs = Songs;
		this.totalSong = Songs.size();
		imageLoader=new ImageLoader(mContext);
	}
	/**
	 * Refreshes the cached count before asking the list to redraw, so getCount matches the list's
	 * new size during that layout pass.
	 */
	@Override
	public void notifyDataSetChanged() {
		this.totalSong = this.Songs.size();
		super.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return totalSong;
	}

	/**
	 * Returns null for every item and 0 for every id, so the list gets neither an item object nor
	 * a stable id from this adapter.
	 */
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
		Song song = Songs.get(position);

		ViewHolder holder = null;
        // inflate the layout
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // A new row is inflated only when there is no recycled view; otherwise the holder
	        // stored in the view's tag is reused.
	        convertView = inflater.inflate(R.layout.skills_test_song_row, parent,false);
	        
	        // well set up the ViewHolder
			holder = new ViewHolder();
	        holder.txtSongName = (TextView) convertView.findViewById(R.id.txtSongName);
	        holder.txtSongArtist = (TextView) convertView.findViewById(R.id.txtSongArtist);
	        holder.btnQuiz = (Button) convertView.findViewById(R.id.btnQuiz);
	        holder.btnLyrics = (Button) convertView.findViewById(R.id.btnLyrics);
	        holder.imgSong = (ImageView) convertView.findViewById(R.id.imgSong);
	        
	        
	        // The lyrics button's visibility is set only when a row is first inflated, so a
	        // recycled row keeps whatever visibility it was given at that time.
	        if(QuizSongsActivityNew.isNormalQuiz){
	        	holder.btnLyrics.setVisibility(View.VISIBLE);
	        }else{
	        	holder.btnLyrics.setVisibility(View.INVISIBLE);
	        }
	        
	        // store the holder with the view.
	        convertView.setTag(holder);

		}else{
        // we've just avoided calling findViewById() on resource
        // everytime just use the viewHolder
			holder = (ViewHolder) convertView.getTag();
		}

         // assign values if the object is not null
		if(song != null) {
			// Titles can contain HTML markup, which Html.fromHtml renders; a null or empty title
			// clears the text so a recycled row does not keep the previous song's title.
			if(song.songtitle != null && !song.songtitle.equals("")){
				holder.txtSongName.setText(Html.fromHtml(song.songtitle));	
			}else{
				holder.txtSongName.setText("");
			}
			if(song.atitle != null && !song.atitle.equals("")){
				// Builds the artist line from the localized "by" string, a space and the rendered
				// artist name, for example "by" and "Adele" give "by Adele".
				holder.txtSongArtist.setText(new StringBuilder(mContext.getString(R.string.by)).append(" ").append(Html.fromHtml(song.atitle)).toString());
			}else{
				holder.txtSongArtist.setText("");
			}
			// The image loader is created once per adapter, and each row asks it to show the
			// song's imageData in that row's image view.
			imageLoader.DisplayImage(song.imageData, holder.imgSong);
			
			holder.btnQuiz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Checks the login flag first, then the subscription flag; a user who is
					// logged out and unsubscribed sees only the login dialog.
					SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(mContext);
					if(preferences.getBoolean(General.PREFS_login, false) && preferences.getBoolean(General.PREFS_subscribed, false)){
						new GetLyricsTask().execute(song); 
					}
					
					else if(! preferences.getBoolean(General.PREFS_login, false)){
						((BaseActivityWithSubscription) mContext).showQuizLoginDialog();
					}
					else if(!preferences.getBoolean(General.PREFS_subscribed, false)){
						((BaseActivityWithSubscription) mContext).showSubscriptionDialog();
					}
				}
			});
			
			holder.btnLyrics.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opening the lyrics screen has no login or subscription check, unlike the
					// quiz button.
					new GetEnglishLyricsTask().execute(song);		
				}
			});           
        }
 
        // return the view
        return convertView;
		
	}

	// Loads the song's lyrics in its own language and in English, then opens the test screen
	public class GetLyricsTask extends AsyncTask<Song, Void, Void> {
		ProgressDialog progressDialog;
		ParsedResponse p;    
		ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();
		/**
		 * Both lyric holders start as empty objects, so when no matching language is found the
		 * extras read from them still come from a non-null object.
		 */
		private MultiLanguageSongLyrics langLyrics = new MultiLanguageSongLyrics(), enLyrics = new MultiLanguageSongLyrics();
		Song song = null;
		boolean success = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
        	progressDialog.setMessage(mContext.getString(R.string.loading_dialog));
        	// The dialog cannot be cancelled, so the user waits on this screen until onPostExecute
        	// dismisses it.
        	progressDialog.setCancelable(false);
        	progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Song... songs) {
			try{
				song = songs[0];
				// Runs on the background thread; a failing call or a bad response is caught below,
				// and p stays null if the call throws.
				p = Soap.apigetMultiLanguageLyrics(song.id);
				if(!p.error){
					// The response payload is cast to a list of per-language lyrics; this holds
					// only when p.error is false.
					mLanguages.addAll((ArrayList<MultiLanguageSongLyrics>) p.o);
					for (int i=0; i<mLanguages.size();i++){
						// Scans every entry without stopping early, so if several entries share a
						// language code the last one wins; when langCode is "en", the same entry
						// fills both holders.
						if(mLanguages.get(i).lang.equals("en")){
							enLyrics = mLanguages.get(i);
						}
						
						if(mLanguages.get(i).lang.equals(song.langCode)){
							langLyrics = mLanguages.get(i);
							// Success depends only on finding the song's own language; a missing
							// English entry still lets the test open, with enLyrics left empty.
							success = true;
						}
					}
				}	
			}catch(Exception e){
				// Exceptions are handed to HandleException and not rethrown, so onPostExecute
				// still runs and reports the failure through the p and success checks.
				HandleException.catchException(e, true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// Any of three failures gives the same toast: no response, an error response, or no
			// lyrics in the song's language.
			if(p ==null || p.error || !success){
				String message = mContext.getResources()
						.getString(R.string.song_no_lyric_language)
						.replace("{ language }", song.language);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
			else{
				Intent intent = null;
				// A normal quiz opens the written test, and any other quiz opens the oral test,
				// both with the same set of extras.
				if(QuizSongsActivityNew.isNormalQuiz){
					intent = new Intent(mContext, QuizWrittenTestActivity.class);
				}
				else{
					intent = new Intent(mContext, QuizOralTestActivity.class);
				}
				intent.putExtra("songId", song.id);
				intent.putExtra("songData", song.songData);
				intent.putExtra("songPrice", song.price);
				intent.putExtra("isPurchased", song.isPurchased);
				intent.putExtra("songtitle", song.songtitle);
				intent.putExtra("xmlData", song.xmlData);
				intent.putExtra("artistid", song.artistid);
				intent.putExtra("genreid", song.genreid);
				intent.putExtra("iQuizCategory", song.iQuizCategory);
				intent.putExtra("imageData", song.imageData);
				intent.putExtra("songWithoutVioce", song.songWithoutVioce);
				intent.putExtra("atitle", song.atitle);
				// These extras come from the lyrics in the song's own language, while the song
				// fields above come from the row's Song object.
				intent.putExtra("id", langLyrics.id);
				intent.putExtra("songid", langLyrics.songid);
				intent.putExtra("unicodeText", langLyrics.unicodeText);
				intent.putExtra("lang", langLyrics.lang);
				intent.putExtra("langTitle", langLyrics.langTitle);
				intent.putExtra("langCode", song.langCode);
				// English text is passed alongside the song's own-language lyrics; it is the
				// unicodeText of the default empty object when no English entry was returned.
				intent.putExtra("enUnicodeText", enLyrics.unicodeText);
				
				mContext.startActivity(intent);	
			}
	
	
		}
	}
	
	// Loads the song's English lyrics, then opens the lyrics screen
	public class GetEnglishLyricsTask extends AsyncTask<Song, Void, Void> {
		ProgressDialog progressDialog;
		ParsedResponse p;    
		ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();
		private MultiLanguageSongLyrics enLyrics = new MultiLanguageSongLyrics();
		Song song = null;
		boolean success = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
        	progressDialog.setMessage(mContext.getString(R.string.loading_dialog));
        	progressDialog.setCancelable(false);
        	progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Song... songs) {
			try{
				song = songs[0];
				p = Soap.apigetMultiLanguageLyrics(song.id);
				if(!p.error){
					mLanguages.addAll((ArrayList<MultiLanguageSongLyrics>) p.o);
					for (int i=0; i<mLanguages.size();i++){
						// Stops at the first English entry, unlike GetLyricsTask, which keeps
						// scanning to the end of the list.
						if(mLanguages.get(i).lang.equals("en")){
							enLyrics = mLanguages.get(i);
							success = true;
							break;
						}
					}
				}	
			}catch(Exception e){
				HandleException.catchException(e, true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(p ==null || p.error || !success){
				String message = mContext.getResources()
						.getString(R.string.song_no_lyric_language)
						.replace("{ language }", "English");
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
			else{
				Intent intent = null;
				// A normal quiz opens QuizNormalLyricsActivity and any other quiz opens
				// QuizLyricsActivity; both get only the title, artist and English lyrics.
				if(QuizSongsActivityNew.isNormalQuiz){
					intent = new Intent(mContext, QuizNormalLyricsActivity.class);
				}
				else{
					intent = new Intent(mContext, QuizLyricsActivity.class);
				}
				intent.putExtra("songtitle", song.songtitle);
				intent.putExtra("atitle", song.atitle);
				intent.putExtra("enUnicodeText", enLyrics.unicodeText);
				mContext.startActivity(intent);	
			}
	
	
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so that getView looks them up only once per
	 * inflated row.
	 */
	private static class ViewHolder {
        public TextView txtSongName;
        public TextView txtSongArtist;
        public Button btnQuiz;
        public Button btnLyrics;
        public ImageView imgSong;
	}
	
}
