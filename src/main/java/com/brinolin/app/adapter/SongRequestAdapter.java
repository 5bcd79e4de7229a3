/*
 * Binds SongRequest entries to request_list_row views, showing each song name with its request
 * count. Each row has a button that opens the entry's stored JSON details and one that starts a
 * new request for that song name. Rows reuse a ViewHolder kept in the view tag. The row count is
 * cached until notifyDataSetChanged re-reads the list size, and RequestSong sends logged-out users
 * to a login prompt instead of the request form.
 */
package com.brinolin.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brinolin.app.classes.SongRequest;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RequestSongActivity;
import com.brinolin.app.plus.RequestedSongDetailActivity;
import com.brinolin.app.utils.General;

import java.util.ArrayList;

public class SongRequestAdapter extends BaseAdapter {
    /**
     * Cached from the list size and changed only through notifyDataSetChanged, so callers that
     * edit the list must call it.
     */
    private int count;

    private Context mContext;
    private ArrayList<SongRequest> SongRequests = new ArrayList<SongRequest>();

    public SongRequestAdapter(Context c, ArrayList<SongRequest> SongRequests) {
        this.mContext = c;
        this.SongRequests = SongRequests;
        this.count = SongRequests.size();
    }



    @Override
    public void notifyDataSetChanged() {
        this.count = this.SongRequests.size();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns null for every position, and getItemId always returns 0, so row data is reached only
     * through the list held here.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final SongRequest songRequest = SongRequests.get(position);

        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row keeps its holder, so the name, the count and both listeners are set again
        // below to follow this position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.request_list_row, parent, false);

            holder = new ViewHolder();

            holder.txtSongName = (TextView)convertView.findViewById(R.id.txtSongName);
            holder.txtCount = (TextView)convertView.findViewById(R.id.txtCount);
            holder.btnRequestSong = (Button) convertView.findViewById(R.id.btnRequest);
            holder.btnViewAll = (Button) convertView.findViewById(R.id.btnView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (songRequest != null) {
            holder.txtSongName.setText(songRequest.songName);
            // A count of 5 gives "<b>[5]</b>". Joining the parsed text into a String keeps only
            // its characters, so the row reads the trimmed label, a space, then [5].
            String countString = "<b>" + "[" + songRequest.count + "]" + "</b>";
            holder.txtCount.setText(mContext.getResources().getString(R.string.request_count).trim() + " " + Html.fromHtml(countString));

            holder.btnViewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent;
                    myIntent = new Intent(mContext, RequestedSongDetailActivity.class);
                    // The detail screen gets the title and the JSONdetail string as given.
                    myIntent.putExtra ("SongTitle", songRequest.songName);
                    myIntent.putExtra("JSONdetail", songRequest.JSONdetail);
                    mContext.startActivity(myIntent);
                }
            });

            holder.btnRequestSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests by song name alone; no artist is sent.
                    RequestSong(songRequest.songName, true);
                }
            });
        }
        return convertView;
    }

    static private class ViewHolder {
        public TextView txtSongName;
        public TextView txtCount;
        public Button btnRequestSong;
        public Button btnViewAll;
    }

    /**
     * Login state comes from the stored PREFS_login flag, false by default, which picks between
     * the request form and a login dialog. The form here gets only KEYWORD and IS_SONG.
     */
    public void RequestSong(String keyword, boolean isSong) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean(General.PREFS_login, false)) {
            Intent myIntent;
            myIntent = new Intent(mContext, RequestSongActivity.class);
            myIntent.putExtra("KEYWORD", keyword);
            myIntent.putExtra("IS_SONG", isSong);

            mContext.startActivity(myIntent);


        } else {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setMessage(mContext.getResources().getString(R.string.request_song_login_error));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK clears screens above any login screen in the task and finishes the
                    // current one, which needs mContext to be an Activity.
                    Intent intent = new Intent(mContext, LoginSelectActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }
}
