/*
 * Binds a list of Song objects to rows that show the title, an optional gifter line and artwork,
 * with buttons to play, download or delete, take a quiz, or request a song. getView picks which
 * buttons show from each song's isDownload and Is_Untranslated flags. It also wires click
 * listeners that start other activities or launch DownloadSongTask and DeleteSongTask. Both tasks
 * receive the row position as a string, flip that song's isDownload flag in the shared Songs list
 * on success, and call notifyDataSetChanged so the row redraws with the other button. Files go
 * under General.MediaPath and General.LyricsPath, with fileInFolder keeping server-supplied names
 * inside those folders.
 */
package com.brinolin.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.classes.Song;
import com.brinolin.app.plus.BaseActivityWithSubscription;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.QuizSongSelectTypeActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RequestSongActivity;
import com.brinolin.app.plus.SongDetailsActivity;
import com.brinolin.app.plus.SongDetailsOfflineActivity;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.ImageLoader;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MySongAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Holds the same list object passed to the constructor, so the caller and both tasks read and
	 * change one shared list.
	 */
	private ArrayList<Song> Songs = new ArrayList<Song>();
	private ImageLoader imageLoader; 
	/**
	 * Cached row count returned by getCount; only the constructor and notifyDataSetChanged refresh
	 * it, so any change to Songs must be followed by notifyDataSetChanged or the count and the
	 * list drift apart.
	 */
	private int totalSong;
	
	public MySongAdapter(Context c, ArrayList<Song> songs)
	{
		mContext= c;
		Songs= songs;
		totalSong= songs.size();
		imageLoader=new ImageLoader(mContext);
	}
	
	@Override
	public void notifyDataSetChanged() {
		    totalSong= Songs.size();
		super.notifyDataSetChanged();
		}
	
	
	@Override
	public int getCount() {
		return totalSong;
	}

	/**
	 * getItem returns null and getItemId returns 0, so callers reach rows through Songs by
	 * position instead.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Reuses recycled rows through the ViewHolder tag, then sets each visibility in both branches
	 * and re-registers each listener, because a recycled row still carries the state and listeners
	 * of the song it showed before.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		// position must be below Songs.size(); a null entry skips all binding, so a recycled row
		// would keep the previous song's content.
		final Song song = Songs.get(position);
		ViewHolder viewHolder;
		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = vi.inflate(R.layout.my_song_list_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.txtSongInfo = (TextView) convertView.findViewById(R.id.txtSongInfo);
			viewHolder.txtGiftedBy = (TextView) convertView.findViewById(R.id.txtGiftedBy);
			viewHolder.imgSong= (ImageView) convertView.findViewById(R.id.imgSong);
			viewHolder.btnPlay=(Button)convertView.findViewById(R.id.btnPlay);
			viewHolder.btnDownload=(Button)convertView.findViewById(R.id.btnDownload);
			viewHolder.btnDelete=(Button)convertView.findViewById(R.id.btnDelete);
			viewHolder.btnQuiz=(Button)convertView.findViewById(R.id.btnQuiz);
			viewHolder.btnRequest=(Button)convertView.findViewById(R.id.btnRequest);
			
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (song != null) {
			// songtitle is parsed as HTML, so entities and tags in titles render rather than
			// showing raw.
			viewHolder.txtSongInfo.setText(Html.fromHtml(song.songtitle));
			
			// Whitespace-only gifter names count as absent and hide the line.
			if(song.giftedBy != null && !song.giftedBy.trim().equals("")){
				viewHolder.txtGiftedBy.setText(mContext.getString(R.string.gifted_by) + " " + song.giftedBy); 
				viewHolder.txtGiftedBy.setVisibility(View.VISIBLE);
			}else{
				viewHolder.txtGiftedBy.setVisibility(View.GONE);
			}
			imageLoader.DisplayImage(song.imageData, viewHolder.imgSong);
			// Downloaded songs offer Delete and others offer Download, so exactly one of the two
			// buttons is visible.
			if(song.isDownload)
			{
				viewHolder.btnDownload.setVisibility(View.GONE);
				viewHolder.btnDelete.setVisibility(View.VISIBLE);
			}else{
				viewHolder.btnDownload.setVisibility(View.VISIBLE);
				viewHolder.btnDelete.setVisibility(View.GONE);
			}
			// Is_Untranslated equal to 1 swaps Quiz for Request; any other value shows Quiz.
			if(song.Is_Untranslated == 1)
			{
				viewHolder.btnQuiz.setVisibility(View.GONE);
				viewHolder.btnRequest.setVisibility(View.VISIBLE);
			}else{
				viewHolder.btnQuiz.setVisibility(View.VISIBLE);
				viewHolder.btnRequest.setVisibility(View.GONE);
			}
			viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both branches pass the same extras; only the target activity differs, with
					// the offline screen used for downloaded songs.
					if(song.isDownload)
					{
						Intent intent = new Intent(mContext, SongDetailsOfflineActivity.class);
						intent.putExtra("id", song.id);
						intent.putExtra("price", song.price);
						intent.putExtra("imageData",song.imageData);
						intent.putExtra("songData",song.songData);
						intent.putExtra("songtitle",song.songtitle);
						intent.putExtra("songWithoutVioce",song.songWithoutVioce);
						intent.putExtra("xmlData",song.xmlData);
						intent.putExtra("artistid",song.artistid);
						intent.putExtra("atitle",song.atitle);
						intent.putExtra("genreid",song.genreid);
						intent.putExtra("isPurchased",song.isPurchased);
						intent.putExtra("isDownload",song.isDownload);
						intent.putExtra("Is_Untranslated",song.Is_Untranslated);
						
						mContext.startActivity(intent);
					}else{
						Intent intent = new Intent(mContext, SongDetailsActivity.class);
						intent.putExtra("id", song.id);
						intent.putExtra("price", song.price);
						intent.putExtra("imageData",song.imageData);
						intent.putExtra("songData",song.songData);
						intent.putExtra("songtitle",song.songtitle);
						intent.putExtra("songWithoutVioce",song.songWithoutVioce);
						intent.putExtra("xmlData",song.xmlData);
						intent.putExtra("artistid",song.artistid);
						intent.putExtra("atitle",song.atitle);
						intent.putExtra("genreid",song.genreid);
						intent.putExtra("isPurchased",song.isPurchased);
						intent.putExtra("isDownload",song.isDownload);
						intent.putExtra("Is_Untranslated",song.Is_Untranslated);
						
						mContext.startActivity(intent);
					}
				}
			});
			
			
			viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Connectivity is checked first, so offline taps show the error dialog and
					// start no task.
					if(!Util.isOnline(mContext))
					{
						Util.DisplayConnectionErrorDialog(mContext);
					}else{
						// Argument order is positional and must match doInBackground: 0 local
						// target path, 1 server song name, 2 row position, 3 lyrics XML name, 4
						// voiceless track name, 5 image name.
						new DownloadSongTask().execute(
							song.downloadPath,
							song.songData,
							String.valueOf(position),
							song.xmlData,
							song.songWithoutVioce,
							song.imageData);
					}
				}
			});
			viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Order here differs from the download task: 0 local song path, 1 position, 2
					// lyrics XML name, 3 voiceless track name, 4 image name.
					new DeleteSongTask().execute(
							song.downloadPath,
							String.valueOf(position),
							song.xmlData,
							song.songWithoutVioce,
							song.imageData
						);
				}
			});
			
			viewHolder.btnQuiz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the login flag gates the quiz; logged-in users get
					// QuizSongSelectTypeActivity with the song's fields, including downloadPath.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					if(prefs.getBoolean(General.PREFS_login, false)){
						Intent intent = new Intent(mContext,QuizSongSelectTypeActivity.class);	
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
						intent.putExtra("isDownload",song.isDownload);
						intent.putExtra("downloadPath", song.downloadPath);
						mContext.startActivity(intent);
					}else{
						// Reached only when login is false, so the quiz login dialog is the one
						// shown; the cast requires mContext to be a BaseActivityWithSubscription.
						if(!prefs.getBoolean(General.PREFS_login, false)){
							((BaseActivityWithSubscription)mContext).showQuizLoginDialog();
						}else if(!prefs.getBoolean(General.PREFS_subscribed, false)){
							((BaseActivityWithSubscription)mContext).showSubscriptionDialog();
						}
					}
				}
			});
			viewHolder.btnRequest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Always sends a song request (isSong true), keyed by title and artist.
					RequestSong(song.songtitle, song.atitle, true);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Resolves name under folder and rejects any result outside it, after canonicalization has
	 * resolved ".." segments. The prefix gets a trailing separator so a sibling such as
	 * /data/lyrics2 does not pass as inside /data/lyrics. Example: folder /data/lyrics with name
	 * ../media/a.mp3 resolves to /data/media/a.mp3, which does not start with /data/lyrics/, so an
	 * IOException is thrown.
	 */
	private static File fileInFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File file = new File(folder + File.separator + name).getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!file.getPath().startsWith(prefix)) {
			throw new IOException("File name outside of folder: " + name);
		}
		return file;
	}
	
	/**
	 * Caches a row's child views in the row tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView txtSongInfo;
		public TextView txtGiftedBy;
		public ImageView imgSong;
		public Button btnPlay;
		public Button btnDownload;
		public Button btnDelete; 
		public Button btnQuiz;
		public Button btnRequest;
	}
	
	
	/**
	 * Logged-in users go straight to RequestSongActivity with keyword, artist and isSong. Others
	 * get a dialog whose OK opens LoginSelectActivity and finishes the current activity, which
	 * requires mContext to be an Activity.
	 */
	public void RequestSong(String keyword, String artist, boolean isSong) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(prefs.getBoolean(General.PREFS_login, false))
		{
			Intent intent = new Intent(mContext,RequestSongActivity.class);
			intent.putExtra("KEYWORD", keyword);
			intent.putExtra("ARTIST", artist);
			intent.putExtra("IS_SONG", isSong);
			mContext.startActivity(intent);
		}else{
			AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
			alertDialog.setMessage(mContext.getResources().getString(R.string.request_song_login_error));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(mContext,LoginSelectActivity.class);
					// CLEAR_TOP reuses an existing LoginSelectActivity in the task and drops the
					// activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
					((Activity)mContext).finish();
					dialog.dismiss();
				}
			});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}
	
	//--------start AsyncTask download song-------------
	private class DownloadSongTask extends AsyncTask<String, Integer, String> {
	    /**
	     * Determinate dialog shown for the whole download; its Cancel button cancels both the
	     * dialog and the task.
	     */
	    ProgressDialog  mProgressDialog; 
	    /**
	     * Spinner created in the cancel listener and shown until onCancelled dismisses it,
	     * covering the time the worker needs to notice the cancel and delete its files.
	     */
	    ProgressDialog  progressDialog;  
	    /**
	     * success false with an empty message means an exception and produces the generic error
	     * toast; message is set only when a folder cannot be created.
	     */
	    boolean success = false;
	    String message = "";
	    /**
	     * Row index parsed from params[2]; the background uses it for the song id and
	     * onPostExecute uses it to mark the song.
	     */
	    int position;
	    
	    @Override
	    protected void onPreExecute() {
	         super.onPreExecute();
	         mProgressDialog = new ProgressDialog(mContext);
	         mProgressDialog.setMessage(mContext.getString(R.string.downloading_song));
	         mProgressDialog.setCancelable(false);
	         mProgressDialog.setIndeterminate(false);
	         mProgressDialog.setMax(100);
	         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	         mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        	 public void onClick(DialogInterface dialog, int which) {
	        	    // Cancelling the dialog fires its cancel listener first, so the spinner exists
	        	    // before cancel(true) leads to onCancelled dismissing it.
	        	    mProgressDialog.cancel();
	        	    cancel(true);
				}
			 });
	         mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	         public void onCancel(DialogInterface dialog) {
	          progressDialog = new ProgressDialog(mContext);
	          progressDialog.setCancelable(false);
	          progressDialog.show();
	         }
	         });
	         mProgressDialog.show();
	    }
	    
	    @Override
	    protected String doInBackground(String... params) {
	         InputStream input = null;
	         OutputStream output = null;
	         try {
	        		        	 
	        	
	        	// Both folders must exist before any stream opens; a failed mkdirs ends the task
	        	// with a specific message.
	        	File fmedia = new File(General.MediaPath);         			 
				if (!fmedia.exists()) {
					if(!fmedia.mkdirs()){
						success = false;
						message = mContext.getString(R.string.app_folder_not_created);
						return null;
					}
				}
				
				File fnotes = new File(General.LyricsPath);         			 
				if (!fnotes.exists()) {
					if(!fnotes.mkdirs()){
						success = false;
						message = mContext.getString(R.string.app_folder_not_created);
						return null;
					}
				}
	        	
	            int count;
	            position = Integer.parseInt(params[2]);
	            URL url = new URL(General.ServerUploadDirPath + params[1]);
	            URLConnection conexion = url.openConnection();
	            conexion.connect();
	            // The length comes from this connection and the bytes from a second one opened by
	            // openStream; a length of -1 (none sent) skips progress updates.
	            int lenghtOfFile = conexion.getContentLength();
	            input = new BufferedInputStream(url.openStream());
	            // The song is written to the caller-given path params[0] as is, while later files
	            // go through fileInFolder.
	            output = new FileOutputStream(params[0]);
	            byte data[] = new byte[1024];
	            long total = 0;

	            while ((count = input.read(data)) != -1) {
	             total += count;
	             // The song fills 0 to 50 of the bar: with 2048 bytes total, after 1024 bytes
	             // 50*1024/2048 = 25. total is a long, so 50*total cannot overflow an int.
	             if (lenghtOfFile > 0)
	              publishProgress((int)(50 * total / lenghtOfFile));
	             output.write(data, 0, count);
	             if (isCancelled())
	              {
	               Log.d(mContext.getString(R.string.app_name), "download break");
	               break;
	              }
	            }
	            
	            
	            output.flush();
	            output.close();
	            input.close();
	            // Removes the partial song on cancel so no incomplete file stays behind.
	            if (isCancelled())
	            {
		           File f= new File(params[0]);
		           if(f.exists())
		           {
					   f.delete();	    	                   
		           }
	              Log.d(mContext.getString(R.string.app_name), "download cancelled 1");
	              return null;
	            }
	            
	            url = new URL(General.ServerUploadDirPath + params[3]);
	            conexion = url.openConnection();
	            conexion.connect();
	            input = new BufferedInputStream(url.openStream());
	            // Lyrics XML is saved under LyricsPath; fileInFolder throws for names escaping it,
	            // and the catch turns that into a generic failure.
	            output = new FileOutputStream(fileInFolder(General.LyricsPath, params[3]));
	            data = new byte[1024];

	            while ((count = input.read(data)) != -1) { 
	            	output.write(data, 0, count);
		            if (isCancelled())
		              {
		               Log.d(mContext.getString(R.string.app_name), "download break");
		               break;
		              }
	            }


	            output.flush();
	            output.close();
	            input.close(); 
	            if(isCancelled())
	            {
	              Log.d(mContext.getString(R.string.app_name),"download cancelled 2");
	              File f= new File(params[0]);
		          if(f.exists())
		          {
				   f.delete();	    	                   
		          }
		          
		          // Deletes by plain path concatenation, which matches the file fileInFolder
		          // produced for ordinary names.
		          File f2=new File(General.LyricsPath + File.separator + params[3]);
		          if(f2.exists())
		          {
				   f2.delete();	    	                   
		          }
	              return null; 
	            }
	            
	            //download img
	            url = new URL(General.ServerUploadDirPath + params[5]);
		        conexion = url.openConnection();
		        conexion.connect();
		        input = new BufferedInputStream(url.openStream());
		        output = new FileOutputStream(fileInFolder(General.MediaPath, params[5]));
	            data = new byte[1024];
	            
	            // The image loop has no per-chunk cancel check, so a cancel is seen only after the
	            // whole image is written.
	            while ((count = input.read(data)) != -1) { 
	            	output.write(data, 0, count);
	            }
	            output.flush();
	            output.close();
	            input.close(); 
	            if(isCancelled())
	            {
	              File f= new File(params[0]);
		          if(f.exists())
		          {
				   f.delete();	    	                   
		          }
		          
		          File f2=new File(General.LyricsPath + File.separator + params[3]);
		          if(f2.exists())
		          {
				   f2.delete();	    	                   
		          }
		          
		          File f3= new File(General.MediaPath + File.separator + params[5]);
		          if(f3.exists())
		          {
				   f3.delete();	    	                   
		          }
	              return null; 
	            }
	          
	            //get language from server
	            ArrayList<NameValuePair> alNameValuePairs = new ArrayList<NameValuePair>();
				// Looks up the song by the stored position in the shared list, so the list must
				// keep its order while the task runs; the server reply is saved as that song's
				// other-language lyrics.
				alNameValuePairs.add(new BasicNameValuePair("songId",String.valueOf(Songs.get(position).id)));
				String result = Soap.getSoapResponseByPost("?action=getLanguageById", alNameValuePairs); 
				new MySongsHandler(mContext).updateOtherLanguageLyrics(Songs.get(position).id, result);
	            
				//download non english voice
				url = new URL(General.ServerUploadDirPath + params[4]);
	            conexion = url.openConnection();
	            conexion.connect();
	            lenghtOfFile = conexion.getContentLength();
	
	            // download the file
	            input = new BufferedInputStream(url.openStream());
	            output = new FileOutputStream(fileInFolder(General.MediaPath, params[4]));
	            data = new byte[1024];
	            total = 0;
	
	            while ((count = input.read(data)) != -1) {
	             total += count;
	             if (lenghtOfFile > 0)
	              publishProgress((int)(50 + 50 * total / lenghtOfFile));
	             output.write(data, 0, count);
	             if (isCancelled())
	              {
	               Log.d(mContext.getString(R.string.app_name), "download break");
	               break;
	              }
	            }


	            output.flush();
	            output.close();
	            input.close(); 
	            if(isCancelled())
	            {
	              File f= new File(params[0]);
		          if(f.exists())
		          {
				   f.delete();	    	                   
		          }
		          
		          File f2=new File(General.LyricsPath + File.separator + params[3]);
		          if(f2.exists())
		          {
				   f2.delete();	    	                   
		          }
		          
		          File f3= new File(General.MediaPath + File.separator + params[5]);
		          if(f3.exists())
		          {
				   f3.delete();	    	                   
		          }
		          
		          File f4= new File(General.MediaPath + File.separator + params[4]);
		          if(f4.exists())
		          {
				   f4.delete();	    	                   
		          }
		          
		          // Cancelling at the last stage also clears the lyrics stored a step earlier, so
		          // the database matches the deleted files.
		          new MySongsHandler(mContext).updateOtherLanguageLyrics(Songs.get(position).id, "");
	              return null; 
	            }
	            
	            // Reached only when all four files finished and no cancel was seen.
	            success = true;
	         } catch (Exception e) {
	          e.printStackTrace();
	         } finally {
	          // Closes streams left open when an exception skips the explicit closes; close
	          // failures are ignored.
	          try { if (input != null) input.close(); } catch (IOException e) { }
	          try { if (output != null) output.close(); } catch (IOException e) { }
	         }
	         
	         return null;
	      }


	      @Override
	      protected void onProgressUpdate(Integer... progress) {
	       super.onProgressUpdate(progress);
	       // Runs on the UI thread with values 0 to 100, matching setMax(100).
	       mProgressDialog.setProgress(progress[0]);
	      }
	                                   
	      @Override
	      protected void onCancelled()
	      {
	    	   
	        // After a cancel this runs instead of onPostExecute; mProgressDialog was already
	        // cancelled by its button, so only the spinner is dismissed here.
	        progressDialog.dismiss();
	      }


	      @Override
	      protected void onPostExecute(String result) { 
	    	  
	    	super.onPostExecute(result);
	        mProgressDialog.dismiss();
	        
	        // Success marks the song downloaded, so getView swaps Download for Delete on redraw.
	        if(success)
	        {
	        	Songs.get(position).isDownload=true;
	        	notifyDataSetChanged();
	        	Toast.makeText(mContext, mContext.getString(R.string.download_song_success), Toast.LENGTH_LONG).show();
	        }
	        else
	        {
	        	// An empty message means an exception occurred, so the generic error text is
	        	// shown.
	        	if(message.equals(""))
	        		Toast.makeText(mContext, mContext.getString(R.string.download_song_error), Toast.LENGTH_LONG).show();
	        	else{
	        		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	        	}
	        }         
	      }
	 }
	//--------end AsyncTask download song-------------
	
	//--------start AsyncTask delete song-----------
	private class DeleteSongTask extends AsyncTask<String, Void, Void> {  
	    /**
	     * Starts true; any failed delete or rejected file name sets it false, while missing files
	     * count as already deleted.
	     */
	    boolean success = true;
	    int position;
	    
	    @Override
	    protected Void doInBackground(String... param) {
	    	 // param[1] is the row position; Songs must not be reordered until onPostExecute uses
	    	 // it.
	    	 position = Integer.parseInt(param[1]);
	    	 
	    	 // The local song path is deleted as given, without fileInFolder.
	    	 File f= new File(param[0]);
	    	 if(f.exists())
	    	 {
			   boolean deleted = f.delete();	    	                   
			   if(!deleted)
				   success =false;
	    	 }
	    	 
	    	 try {
	    		 // A name resolving outside LyricsPath throws; that counts as a failure and
	    		 // nothing is deleted there.
	    		 File f2= fileInFolder(General.LyricsPath, param[2]);
	    		 if(f2.exists())
	    		 {
	    			 boolean deleted = f2.delete();
	    			 if(!deleted)
	    				 success =false;
	    		 }
	    	 } catch (IOException e) {
	    		 success = false;
	    	 }
	    	 
	    	 try {
	    		 File f3= fileInFolder(General.MediaPath, param[3]);
	    		 if(f3.exists())
	    		 {
	    			 boolean deleted = f3.delete();
	    			 if(!deleted)
	    				 success =false;
	    		 }
	    	 } catch (IOException e) {
	    		 success = false;
	    	 }
	    	 
	    	 try {
	    		 File f4= fileInFolder(General.MediaPath, param[4]);
	    		 if(f4.exists())
	    		 {
	    			 boolean deleted = f4.delete();
	    			 if(!deleted)
	    				 success =false;
	    		 }
	    	 } catch (IOException e) {
	    		 success = false;
	    	 }
			 
			 // Clears the stored other-language lyrics even when a delete failed.
			 new MySongsHandler(mContext).updateOtherLanguageLyrics(Songs.get(position).id, "");
			 
	      return null;
	      }

	      @Override
	      protected void onPostExecute(Void result) {
	    	 
	        super.onPostExecute(result); 
	        if(success)
	        {
	        	 // Only full success marks the song as not downloaded; after a partial failure
	        	 // Delete stays visible so the user can retry.
	        	 Songs.get(position).isDownload=false;
	        	 notifyDataSetChanged();
	        	 Toast.makeText(mContext, mContext.getString(R.string.my_songs_data_deleted), Toast.LENGTH_SHORT).show();
	        }
	        else
	        {
	        	Toast.makeText(mContext, mContext.getString(R.string.my_songs_data_not_deleted), Toast.LENGTH_SHORT).show();
	        }         
	      }
	 }   
	//--------end AsyncTask delete song--------------
	
	
	
}
