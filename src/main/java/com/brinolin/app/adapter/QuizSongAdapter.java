/*
 * Lists quiz songs in rows showing title, artist and cover image, with a quiz button and a lyrics
 * button on each row. The quiz button reads login and subscription flags from the default shared
 * preferences. It then runs GetLyricsTask, or asks the hosting activity to show a login or
 * subscription dialog. Both inner tasks fetch a song's lyrics in several languages through Soap on
 * a background thread, behind a progress dialog that cannot be cancelled. They pick entries by
 * language code and, on success, start the next activity with song and lyric fields as extras;
 * otherwise they show a toast. The static QuizSongsActivity.isNormalQuiz flag decides whether the
 * lyrics button shows and which test activity opens.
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
import com.brinolin.app.plus.QuizOralTestActivity;
import com.brinolin.app.plus.QuizSongsActivity;
import com.brinolin.app.plus.QuizWrittenTestActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.ImageLoader;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;

public class QuizSongAdapter extends BaseAdapter {
	  //Used for storing the songs in the list
    private ArrayList<Song> Songs = new ArrayList<Song>();  
    /**
     * Cached size of Songs, refreshed only by the constructor and notifyDataSetChanged. Call
     * notifyDataSetChanged after changing the shared list.
     */
    private int totalSong;
    private Context mContext;
    /**
     * One loader for the whole adapter, created with the adapter's Context and used by every row.
     */
    private ImageLoader imageLoader;
    
    public QuizSongAdapter(Context c, ArrayList<Song> songs) {
        mContext = c;
        Songs = songs;
        totalSong = songs.size();
        
        imageLoader = new ImageLoader(mContext);
    }
    
    @Override
	public void notifyDataSetChanged() {
		this.totalSong = this.Songs.size();
		super.notifyDataSetChanged();
	}
    
    public int getCount() {
        return totalSong;
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }
    
    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView txtSongName;
        public TextView txtSongArtist;
        public Button btnQuiz;
        public Button btnLyrics;
        public ImageView imgSong;
    }
    
	public View getView(final int position, View convertView, ViewGroup parent) {
    	// Get data model based on position
    	final Song song = Songs.get(position);

    	// When convertView is given, it must be a row inflated here that carries a ViewHolder tag.
    	ViewHolder viewHolder;
    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	// Build the base rowView
        if (convertView == null){
        	convertView = inflater.inflate(R.layout.skills_test_song_row, parent, false);
        	viewHolder = new ViewHolder();
            viewHolder.txtSongName = (TextView)convertView.findViewById(R.id.txtSongName);
            viewHolder.txtSongArtist = (TextView)convertView.findViewById(R.id.txtSongArtist);
            viewHolder.btnQuiz = (Button)convertView.findViewById(R.id.btnQuiz);
            viewHolder.btnLyrics = (Button)convertView.findViewById(R.id.btnLyrics);
            viewHolder.imgSong = (ImageView)convertView.findViewById(R.id.imgSong);              
            
            // Visibility is set only when a row is inflated. A recycled row keeps the value it got
            // then, even if isNormalQuiz has changed since.
            if(QuizSongsActivity.isNormalQuiz){
            	viewHolder.btnLyrics.setVisibility(android.view.View.VISIBLE);
            }
            else{
            	viewHolder.btnLyrics.setVisibility(android.view.View.INVISIBLE);	
            }
            
            //store the holder with the view.
            convertView.setTag(viewHolder);
        }
        else{
        	// in the case where the view is reused, we get the holder
        	//instead of building the view from scratch
        	viewHolder = (ViewHolder)convertView.getTag();
        }
    
        if (song != null) {  
            // Titles may hold HTML markup. Null or empty values set an empty text explicitly, so a
            // recycled row does not keep the previous song's title.
            if(song.songtitle != null && !song.songtitle.equals("")){
            	viewHolder.txtSongName.setText(Html.fromHtml(song.songtitle));
            }
            else{
            	viewHolder.txtSongName.setText("");
            }
            
            if(song.atitle != null && !song.atitle.equals("")){
            	// Concatenating the Spanned from Html.fromHtml turns it into a plain String, so
            	// markup styling is dropped and only its text stays.
            	viewHolder.txtSongArtist.setText(mContext.getString(R.string.by) + " " + Html.fromHtml(song.atitle));
            }
            else{
            	viewHolder.txtSongArtist.setText("");
            }
            
            imageLoader.DisplayImage(song.imageData, viewHolder.imgSong);
            
            // Listeners are replaced on every bind, so the captured final song always matches the
            // row's current position, not the song the recycled view first showed.
            viewHolder.btnQuiz.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);   
            		// The order of checks matters: both flags true fetches lyrics. Without login,
            		// the login dialog shows whatever the subscription flag says. Only a logged-in
            		// user without a subscription sees the subscription dialog. The casts need the
            		// adapter's Context to be a BaseActivityWithSubscription.
            		if(sharedPreferences.getBoolean(General.PREFS_login, false) && sharedPreferences.getBoolean(General.PREFS_subscribed, false)){
            			new GetLyricsTask().execute(song); 
            		}
            		else if(!sharedPreferences.getBoolean(General.PREFS_login, false)){
            			((BaseActivityWithSubscription)mContext).showQuizLoginDialog();
            		}
            		else if(!sharedPreferences.getBoolean(General.PREFS_subscribed, false)){
            			((BaseActivityWithSubscription)mContext).showSubscriptionDialog();
            		}
            		    			
            	}
            });   
            
            viewHolder.btnLyrics.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		new GetEnglishLyricsTask().execute(song);  			
            	}
            });  
        } 
                 
    	return convertView;
    }
    
    /**
     * Fetches a song's lyrics, keeps the English entry and opens QuizLyricsActivity with title,
     * artist and English text.
     */
    public class GetEnglishLyricsTask extends AsyncTask<Song, Void, Void>  {

        ProgressDialog progressDialog;       
		ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();     
		ParsedResponse response;
		private MultiLanguageSongLyrics enLyrics = new MultiLanguageSongLyrics();
        Song song = null;
        boolean success = false;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            // Cannot be cancelled, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(mContext.getString(R.string.loading_dialog));
            progressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Song... songs) {
        	try{        		
            	song = songs[0];

            	// Any exception here, including a NullPointerException from a null response or a
            	// failed cast, is passed to HandleException. The fields then keep whatever values
            	// were set before the failure.
            	response = Soap.apigetMultiLanguageLyrics(song.id);
            	if(!response.error){
            		// response.o is expected to be a list of MultiLanguageSongLyrics; the
            		// unchecked cast fails only inside addAll if it is some other type.
            		mLanguages.addAll((ArrayList<MultiLanguageSongLyrics>)response.o);     
            		
            		for (int j = 0; j < mLanguages.size(); j++) { 
            			// The first "en" entry wins. For entries [fr, en], j = 1 sets enLyrics and
            			// success, then the loop stops.
            			if(mLanguages.get(j).lang.equals("en")){
            				enLyrics = mLanguages.get(j);
            				success = true;
            				break;
            			}
            		}
            	}       		        		
        	}catch (Exception ex) {
				HandleException.catchException(ex, true);
			}
            
            return null;
        }      
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing()){
            	progressDialog.dismiss();
    		}
            
            // On failure, the toast names English by replacing the "{ language }" placeholder in
            // the string resource.
            if(response != null && !response.error && success){
            	Intent intent = new Intent(mContext, QuizLyricsActivity.class);
            	intent.putExtra("songtitle", song.songtitle);
            	intent.putExtra("atitle", song.atitle);
            	intent.putExtra("enUnicodeText",enLyrics.unicodeText);                       		
                mContext.startActivity(intent);
            }
            else{
            	String error = mContext.getResources().getString(R.string.song_no_lyric_language);
				error = error.replace("{ language }", "English");
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            }
        }
        
    }
    
    /**
     * Fetches a song's lyrics and needs an entry in the song's own langCode; English is optional.
     * On success it opens the written or oral test with song and lyric data.
     */
    public class GetLyricsTask extends AsyncTask<Song, Void, Void>  {

        ProgressDialog progressDialog;       
		ArrayList<MultiLanguageSongLyrics> mLanguages = new ArrayList<MultiLanguageSongLyrics>();     
		ParsedResponse response;
		private MultiLanguageSongLyrics enLyrics = new MultiLanguageSongLyrics();
		private MultiLanguageSongLyrics langLyrics = new MultiLanguageSongLyrics();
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

            	response = Soap.apigetMultiLanguageLyrics(song.id);
            	if(!response.error){
            		mLanguages.addAll((ArrayList<MultiLanguageSongLyrics>)response.o);  
            		
            		for (int j = 0; j < mLanguages.size(); j++) { 
            			// There is no break: the whole list is scanned and the last match wins for
            			// each field. If song.langCode is "en", one entry fills both fields.
            			if(mLanguages.get(j).lang.equals("en")){
            				enLyrics = mLanguages.get(j);
            			}
            			
            			// success depends only on the song's language. For entries [en, es] with
            			// langCode "es", enLyrics is entry 0, langLyrics is entry 1, and success
            			// is true. With no "en" entry, enLyrics stays a new empty object.
            			if(mLanguages.get(j).lang.equals(song.langCode)){
            				langLyrics = mLanguages.get(j);
            				success = true;
            			}
            			
            		}
            	}       		        		
        	}catch (Exception ex) {
				HandleException.catchException(ex, true);
			}
            
            return null;
        }      
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing()){
            	progressDialog.dismiss();
    		}
            
            if(response != null && !response.error && success){
            	Intent intent;
            	
            	// true opens the written test, false opens the oral test.
            	if(QuizSongsActivity.isNormalQuiz){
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
        		
        		// The lyric fields come from the entry that matched song.langCode. The langCode
        		// extra comes from the song itself, and enUnicodeText comes from the English
        		// entry.
        		intent.putExtra("id", langLyrics.id);
        		intent.putExtra("songid", langLyrics.songid);
        		intent.putExtra("unicodeText",langLyrics.unicodeText);
        		intent.putExtra("lang", langLyrics.lang);
        		intent.putExtra("langTitle", langLyrics.langTitle);
        		intent.putExtra("langCode", song.langCode);
        		intent.putExtra("enUnicodeText",enLyrics.unicodeText);                      		
                mContext.startActivity(intent);
            	
            }
            else{            	
            	String error = mContext.getResources().getString(R.string.song_no_lyric_language);
				// The toast names song.language rather than the code used for matching.
				error = error.replace("{ language }", song.language);
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            }
        }        
    }
}
