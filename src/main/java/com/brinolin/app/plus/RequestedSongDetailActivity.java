/*
 * Shows the individual requests for one song, parsed from JSON handed over in the launching intent
 * instead of being fetched from a server. onCreate sets the title from the "SongTitle" extra and
 * starts GetSongRequestTask. The task clears SongRequests, turns the "JSONdetail" extra into
 * SongRequest objects off the UI thread, and then either binds them through RequestDetailAdapter
 * or shows a "no request found" toast. The inherited progressDialog stays up while the task runs.
 */
package com.brinolin.app.plus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.RequestDetailAdapter;
import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.view.Footer_New;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestedSongDetailActivity extends BaseActivity{
	/**
	 * Filled only by GetSongRequestTask and passed to the adapter as this same list instance.
	 */
	private ArrayList<SongRequest> SongRequests = new ArrayList<SongRequest>();
    private ListView listRequest;
    private RequestDetailAdapter adapter;
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Static footer selection, set before the layout is inflated and set again in onResume.
	    Footer_New.selectedResourceId=R.id.tabCommunity;
		setContentView(R.layout.requested_song_list);
	    
		((LinearLayout)findViewById(R.id.llTable)).setVisibility(View.VISIBLE);
		 ((TextView)findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("SongTitle"));
		
		listRequest = (ListView)findViewById(R.id.listRequests);
		
     	 // Runs once per creation, so resuming the screen does not parse the extra again.
     	 new GetSongRequestTask().execute();
		
	    }
	 
	    public void Back(View v) {
	    	finish();
	    }
	    
	    @Override
	    protected void onResume() {
	    super.onResume();

	    Footer_New.selectedResourceId=R.id.tabCommunity;

	    }
	    
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			// The back key finishes the activity and still passes the event on to the superclass.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			}
			return super.onKeyDown(keyCode, event);
		}
	    
	
	    // Parses the request details passed in the "JSONdetail" extra
	    private class GetSongRequestTask extends AsyncTask<Void, Void, Void> {
	 	   
	 		  @Override
	 	        protected void onPreExecute() {
	 		  	super.onPreExecute();
	 		  	
	 		  	// Non-cancelable, so the dialog stays up until onPostExecute dismisses it.
	 		  	progressDialog.setCancelable(false);
	 		  	progressDialog.show();
	 		    
			 	 SongRequests.clear();
	 		  }

	 		  
	 		  @Override
	 		  protected Void doInBackground(Void... urls) {

	 			  try {
	 				  String JSONdetail = getIntent().getStringExtra("JSONdetail");

	 				  	// A missing or malformed extra throws here and goes to the catch, leaving
	 				  	// the list empty so onPostExecute shows the toast.
	 				  	JSONArray arrJson = new JSONArray(JSONdetail);
	 					   if (arrJson.length()>0) {
	 						  for (int i=0; i<arrJson.length(); i++) {
	 			 	 			  SongRequest req = new SongRequest();
 	
			 	 				  JSONObject objReq = arrJson.getJSONObject(i);
			 	 				  
			 	 				 // Each field is copied only when the key is present and not JSON
			 	 				 // null, so absent keys keep SongRequest's default values.
			 	 				 if (!objReq.isNull("id"))
			 	 					req.id = objReq.getInt("id");
			 	 				 
			 	 				 if (!objReq.isNull("userId"))
			 	 					req.userId = objReq.getInt("userId");
			 	 				 
			 	 				 if (!objReq.isNull("count"))
			 	 					req.count = objReq.getInt("count");
			 	 				
			 	 				 if (!objReq.isNull("songName"))
			 	 					req.songName = objReq.getString("songName");
			 	 				 
			 	 				 if (!objReq.isNull("artistName"))
			 	 					req.artistName = objReq.getString("artistName");
			 	 				 
			 	 				 if (!objReq.isNull("language"))
			 	 					req.language = objReq.getString("language"); 
			 	 				 
			 	 				 if (!objReq.isNull("Email"))
			 	 					req.Email = objReq.getString("Email"); 
			 	 				 
			 	 				 if (!objReq.isNull("comments"))
			 	 					req.comments = objReq.getString("comments"); 
			 	 				 
			 	 				 // The nested "detail" array is not parsed further; it is kept as
			 	 				 // its JSON text.
			 	 				 if (!objReq.isNull("detail")){
		 	 						 JSONArray arrJsonDetail = objReq.getJSONArray("detail");
		 	 						 req.JSONdetail = arrJsonDetail.toString();
		 	 						 
		 	 						Log.e("SOAP", "JSONdetail: "+req.JSONdetail);
	
			 	 				 }
			 	 				 
			 	 				 SongRequests.add(req);
	 						  }
	 						return null;
	 					  }

	 			  }catch (Exception e) {
	 				// Objects parsed before an exception stay in the list and are still shown.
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
	 			 
	 			// An empty array, or a failure before the first object was added, takes the toast
	 			// branch.
	 			if (SongRequests != null && SongRequests.size()>0) {
	 				 
	 		              adapter = new RequestDetailAdapter(RequestedSongDetailActivity.this, SongRequests);
	 		              listRequest.setAdapter(adapter);
	 		  }else { 
	 	        	   	Toast.makeText(RequestedSongDetailActivity.this, getString(R.string.no_request_found),
	 		                 Toast.LENGTH_LONG).show();    
	 		  }
	 	
	 			 }

	 	 	 }

	 	
}
