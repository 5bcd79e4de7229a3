/*
 * Turns each received broadcast into a status bar notification: onReceive reads the optional
 * "title" extra, strips backslashes, and passes it with the app name to createNotification. That
 * method builds a notification that opens CategoryActivity carrying the same title. It also sets
 * General.isMessageReceived and General.PUSH_MESSAGE, static state other code can read.
 */
package com.brinolin.app.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brinolin.app.plus.CategoryActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.utils.General;

public class GCMMessageReceiver extends BroadcastReceiver {

	String NotificationType;
	String message="", gameId="", user_id = "", mpi = "", pid = "", uid = "";
	int iUniqueId = 1;
	String FT = "";
	SharedPreferences prefs;
	Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {

            
                Log.d("notification action",intent.getAction());
		mContext = context;		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // request code for the pending intent
           	iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);

		// If the extra is absent, message keeps its current field value, which starts as the empty
		// string.
		if (intent.hasExtra("title")) {
                    // Removes every backslash, e.g. "It\'s" becomes "It's".
                    message = intent.getStringExtra("title").replace("\\", "");                    
		}

              
                Intent intentpool = new Intent(mContext, CategoryActivity.class);
                intentpool.putExtra("title", message);
                                
                createNotification("" + mContext.getResources().getString(R.string.app_name), message, intentpool);
               
	}

        public void createNotification(String Title,String message,Intent NotifyIntent){
             // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code
             // takes the extras of NotifyIntent.
             PendingIntent pIntent = PendingIntent.getActivity(mContext, iUniqueId, NotifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);              
		// Build notification
		General.isMessageReceived = true;
                // PUSH_MESSAGE is taken from the message field, not the parameter; the two match
                // when called from onReceive.
                General.PUSH_MESSAGE = message;
		Notification noti = new NotificationCompat.Builder(mContext)
				.setContentTitle(Title)
				.setContentText(message).setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pIntent).build();

		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Hide the notification after its selected
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		// Adds the default sound to the notification, which already cancels itself once tapped.
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.number += 1;

		// The fixed id 0 means a new push replaces the notification already shown instead of
		// adding another.
		notificationManager.notify(0, noti);
              
        }
        
}
