/*
 * Lists all song requests fetched from the server and shows a TapIt banner ad. Every onResume
 * starts a new GetSongRequestTask. Its onPreExecute empties the displayed list, its doInBackground
 * calls Soap.apiallSongRequest into a task-local buffer, and its onPostExecute copies that buffer
 * into SongRequests. The task then binds a fresh SongRequestAdapter, or shows a toast when nothing
 * came back. Banner requests start in onCreate, stop in onStop and start again in onRestart.
 */
package com.brinolin.app.plus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.SongRequestAdapter;
import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

import java.util.ArrayList;

public class RequestedSongListActivity extends BaseActivity{
	/**
	 * Changed only on the UI thread: it is cleared in onPreExecute and filled in onPostExecute.
	 */
	private ArrayList<SongRequest> SongRequests = new ArrayList<SongRequest>();
    private ListView listRequest;
    private SongRequestAdapter adapter;
    /**
     * Looked up in onCreate; onStop and onRestart use it without a null check.
     */
    private TapItBannerAdView bannerAdView;  
    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Footer_New.selectedResourceId=R.id.tabCommunity;
		setContentView(R.layout.requested_song_list);     
	    
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setFocusable(true);
		((TextView)findViewById(R.id.textInfo)).setVisibility(View.VISIBLE);
		
		// Enable TapIt logging
		TapItLog.setShowLog(true);
		
		// Initialize the banner view
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		
		// Ad requests begin at creation; onRestart starts them again after onStop has halted them.
		startBannerAds();
		
	    }
	 
	    public void Back(View v) {
	    	finish();
	    }
	    
	    @Override
	    protected void onResume() {
	    super.onResume();
	    Footer_New.selectedResourceId=R.id.tabCommunity;
	    
	   // The list view is looked up only on the first resume. Both branches then start a task, so
	   // each return to this screen reloads the list from the server.
	   if(listRequest == null){
		   listRequest = (ListView)findViewById(R.id.listRequests);
		   new GetSongRequestTask().execute();
	   }else{
    	 new GetSongRequestTask().execute();
	   }

	    }
	    
	    @Override
		protected void onStop() {
			super.onStop();
			bannerAdView.stopRequestingAds();
		}

	    @Override
		protected void onRestart() {
			super.onRestart();
			startBannerAds();
		}
		
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			}
			return super.onKeyDown(keyCode, event);
		}
	    
	    private class GetSongRequestTask extends AsyncTask<Void, Void, Void> {
		 	    private ParsedResponse p = null;
		 	    /**
		 	     * Results are gathered here off the UI thread and merged into SongRequests only in
		 	     * onPostExecute, so the background thread does not touch the list the adapter
		 	     * shows.
		 	     */
		 	    private ArrayList<SongRequest> fetched = new ArrayList<SongRequest>();
		 			  
		 			  @Override
		 		        protected void onPreExecute() {
		 			  	super.onPreExecute();
		 			  	
		 			  	progressDialog.setCancelable(false);
			 		  	// The guard avoids calling show on a dialog that is already visible.
			 		  	if (!progressDialog.isShowing()){
			 		  		progressDialog.show();
			 		  	}
		 			    SongRequests.clear();
		 			    // Notifying the old adapter right after the clear makes the list appear
		 			    // empty while the new fetch runs.
		 			    if (adapter != null) {
		 			    	adapter.notifyDataSetChanged();
		 			    }
		 			  }

		 			  
		 			  @Override
		 			  protected Void doInBackground(Void... urls) {

		 				  try {
		 					p = new ParsedResponse();

		 					p = Soap.apiallSongRequest();
		 				
		 					// A response flagged as an error leaves fetched empty, which ends in
		 					// the toast.
		 					if (!p.error) {
		 						fetched.addAll((ArrayList<SongRequest>) p.o);
		 					}
		 				
		 			  }catch (Exception e) {
		 				e.printStackTrace();
		 			  }
		 			  
		 			 return null;
		 		  }

		 		  @Override
		 		  protected void onPostExecute(Void result) {
		 			 super.onPostExecute(result);
		 			 
		 			if (progressDialog.isShowing()) {
		 	     		progressDialog.dismiss();
		 	    	   }
		 			// The merge happens on the UI thread, after the dialog is dismissed.
		 			SongRequests.addAll(fetched);
		 			 
		 			if (SongRequests != null && SongRequests.size()>0) {
		 		              // A new adapter is created for each load instead of notifying the
		 		              // previous one.
		 		              adapter = new SongRequestAdapter(RequestedSongListActivity.this, SongRequests);
		 		              listRequest.setAdapter(adapter);
		 				}else {
		 	        	   	Toast.makeText(RequestedSongListActivity.this, getString(R.string.no_request_found),
		 		                 Toast.LENGTH_LONG).show();    
		 				}
		 	  }
			  
		}
	    
	    
		public void startBannerAds() {	 

			Log.d(TAG,"startBannerAds");
			// Sets the banner's update interval to 60.
			bannerAdView.setAdUpdateInterval(60);

			// The zone id comes from a string resource, and test mode is switched on for every
			// request built here.
			String zoneId = getResources().getString(R.string.banner_zone_id);

			// Build a new ad request.
			TapItAdRequest theAdRequest = TapItAdvertising.get().getAdRequestBuilder(zoneId).setTestMode(true)
					.getTapItAdRequest();

			 // Listener that forwards banner events to the log.
			bannerAdView.setListener(new TapItBannerAdView.BannerAdListener(){
            	  
                  // Each callback only logs; none of them changes the view or the ad request.
                  @Override
                  public void onReceiveBannerAd(TapItBannerAdView ad) {
                       Log.d(TAG, "Banner onReceiveBannerAd");

                  }
                  
                  @Override
                  public void onBannerAdError(TapItBannerAdView ad, String errorMsg) {
                       Log.d(TAG, "Banner onBannerAdError: " + errorMsg);
                  }
                  
                  
                  @Override
                  public void onBannerAdFullscreen(TapItBannerAdView ad) {
                       Log.d(TAG, "Banner onBannerAdFullscreen");

                  }

                  @Override
                  public void onBannerAdDismissFullscreen(TapItBannerAdView ad) {
                       Log.d(TAG, "Banner onBannerAdDismissFullscreen");

                  }

                  @Override
                  public void onBannerAdLeaveApplication(TapItBannerAdView ad) {
                       Log.d(TAG, "Banner onBannerAdLeaveApplication");         
                  }            
			});
			// Start requesting ads
			bannerAdView.startRequestingAds(theAdRequest);

		}
	
}
