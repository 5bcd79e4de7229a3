/*
 * Binds Video entries to community_list_row views showing a title, a thumbnail loaded by a
 * GetImageTask, and play and comment buttons. Play opens the video player screen with the video's
 * id, title, URL, image and date. Comment opens the comment screen with the same extras only when
 * a positive user id is stored, and otherwise shows a login prompt. The row count is cached and
 * refreshed by notifyDataSetChanged.
 */
package com.brinolin.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinolin.app.classes.Video;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.PlayYoutubeVideoActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.VideoCommentActivity;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.GetImageTask;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {
    /**
     * Follows the list size only after notifyDataSetChanged, so callers that change the list must
     * call it.
     */
    private int totalVideo;

    private Context context;
    private ArrayList<Video> Videos = new ArrayList<Video>();
    /**
     * Fetched once in the constructor; the comment button reads the stored user id from it at each
     * click.
     */
    protected SharedPreferences prefs;

    public VideoAdapter(Context c, ArrayList<Video> Videos) {
        this.context = c;
        this.Videos = Videos;
        this.totalVideo = Videos.size();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }



    @Override
    public void notifyDataSetChanged() {
        this.totalVideo = this.Videos.size();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return totalVideo;
    }

    /**
     * Always null, and getItemId always 0, so video data is read only from the list held here.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Video video = Videos.get(position);

        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.community_list_row, parent, false);

            holder = new ViewHolder();

            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.imgCommunity = (ImageView) convertView.findViewById(R.id.imgCommunity);
            holder.btnPlay = (Button) convertView.findViewById(R.id.btnPlay);
            holder.btnComment = (Button) convertView.findViewById(R.id.btnComment);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (video != null) {
            // A new GetImageTask starts on every bind, recycled rows included, with the image
            // address and null as its two arguments.
            new GetImageTask(holder.imgCommunity).execute(new String[]{video.image, null});
            holder.txtTitle.setText(video.title);
        }
        // Both listeners are set on every bind, outside the null check, so each one captures this
        // position's video.
        holder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PlayYoutubeVideoActivity.class);
                i.putExtra("videoId", video.id);
                i.putExtra("videoTitle", video.title);
                i.putExtra("videoUrl", video.URL);
                i.putExtra("videoImage", video.image);
                i.putExtra("videoDate", video.dAddedDate);
                context.startActivity(i);
            }
        });
        holder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored id above 0 counts as logged in; the default -1, or 0, opens the login
                // dialog instead.
                if (prefs.getInt(General.PREFS_id, -1) > 0) {
                    Intent i = new Intent(context, VideoCommentActivity.class);
                    i.putExtra("videoId", video.id);
                    i.putExtra("videoTitle", video.title);
                    i.putExtra("videoUrl", video.URL);
                    i.putExtra("videoImage", video.image);
                    i.putExtra("videoDate", video.dAddedDate);
                    context.startActivity(i);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setMessage(context.getString(R.string.comment_login_error));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the login screen with CLEAR_TOP and closes the dialog, leaving
                            // the current screen open.
                            Intent intent = new Intent(context, LoginSelectActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        return convertView;
    }

    /**
     * Keeps a row's views in its tag so they are looked up once per inflated row.
     */
    static private class ViewHolder {
        public ImageView imgCommunity;
        public TextView txtTitle;
        public Button btnComment;
        public Button btnPlay;
    }
}
