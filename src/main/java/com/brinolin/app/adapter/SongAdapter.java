/*
 * Binds a list of Song objects to song_list_row views, reusing each row's views through a
 * ViewHolder kept in its tag. Each bind fills the title, artist and cover. It then picks which
 * buttons show from the song's price, purchase, translation and cart fields and the stored
 * subscription flag. Click listeners open song, quiz, cart, my-songs or request screens, passing
 * the song's fields as intent extras. The row count is cached and refreshed only by
 * notifyDataSetChanged, and isJargonBuster picks which player screens the preview button opens.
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
import com.brinolin.app.plus.CartActivity;
import com.brinolin.app.plus.JargonBusterActivity;
import com.brinolin.app.plus.JargonBusterOfflineActivity;
import com.brinolin.app.plus.LoginSelectActivity;
import com.brinolin.app.plus.MySongsActivity;
import com.brinolin.app.plus.QuizSongSelectTypeActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.RequestSongActivity;
import com.brinolin.app.plus.SongDetailsActivity;
import com.brinolin.app.plus.SongDetailsOfflineActivity;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.ImageLoader;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {
    /**
     * Cached row count that follows the list only when notifyDataSetChanged runs, so code that
     * adds or removes songs must call it before the list redraws.
     */
    private int totalSong;

    private Context mContext;
    /**
     * The constructor assigns the caller's list over this empty one, so later changes the caller
     * makes to that list appear here after notifyDataSetChanged.
     */
    private ArrayList<Song> Songs = new ArrayList<Song>();
    private ImageLoader imageLoader;
    /**
     * When true, the preview button opens the jargon buster screens instead of the song detail
     * screens.
     */
    boolean isJargonBuster;

    /**
     * The list must be non-null because its size is read at once. The context starts every screen
     * and is cast to Activity in RequestSong, so it is expected to be an Activity.
     */
    public SongAdapter(Context c, ArrayList<Song> Songs, boolean isJargonBuster) {
        this.mContext = c;
        this.Songs = Songs;
        this.totalSong = Songs.size();
        this.imageLoader = new ImageLoader(mContext);
        this.isJargonBuster = isJargonBuster;
    }



    @Override
    public void notifyDataSetChanged() {
        // The size is re-read before the base class notifies observers, so getCount already gives
        // the new length during the redraw.
        this.totalSong = this.Songs.size();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return totalSong;
    }

    /**
     * Always null, and getItemId always gives 0, so code that needs a row's song must index the
     * list it passed in.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The list's get throws for a position at or past its current size, for example after
        // songs are removed without notifyDataSetChanged.
        final Song song = Songs.get(position);

        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated and its views looked up once, then stored in the tag. A recycled
        // row reuses that holder, so every view below must be set on each bind or it keeps the
        // previous song's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.song_list_row, parent, false);

            holder = new ViewHolder();

            holder.txtSongInfo = (TextView) convertView.findViewById(R.id.txtSongInfo);
            holder.txtArtist = (TextView) convertView.findViewById(R.id.txtArtist);
            holder.imgSong = (ImageView) convertView.findViewById(R.id.imgSong);
            holder.btnQuiz = (Button) convertView.findViewById(R.id.btnQuiz);
            holder.btnRequest = (Button) convertView.findViewById(R.id.btnRequest);

            holder.btnPreview = (Button) convertView.findViewById(R.id.btnPreview);
            holder.btnFree = (Button) convertView.findViewById(R.id.btnFree);
            holder.btnPurchased = (Button) convertView.findViewById(R.id.btnPurchased);
            holder.btnBuyNow = (Button) convertView.findViewById(R.id.btnBuyNow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (song != null) {
            imageLoader.DisplayImage(song.imageData, holder.imgSong);

            // The title is parsed as HTML, so markup or entities in it render as styled text; the
            // raw title is what goes into the intent extras.
            holder.txtSongInfo.setText(Html.fromHtml(song.songtitle));
            // A null or empty artist clears the line so a recycled row does not keep an old
            // artist. Otherwise the row shows the localized "by" string, a space and the name.
            if (song.atitle != null && !song.atitle.equals(""))
                holder.txtArtist.setText(mContext.getString(R.string.by) + " " + song.atitle);
            else
                holder.txtArtist.setText("");

            // The subscription flag is read at bind time, so a change only shows once rows are
            // bound again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // This sets only the label. The price branch below decides whether the buy button
            // shows at all, so a free or purchased song hides it whatever it says.
            if (song.isInCart) {
                holder.btnBuyNow.setText(mContext.getResources().getString(R.string.in_cart));
            } else
                holder.btnBuyNow.setText(mContext.getResources().getString(com.netcompss.ffmpeg4android.R.string.purchase));

            // Only the value 1 counts as untranslated and swaps the quiz button for the request
            // button; any other value shows the quiz.
            if (song.Is_Untranslated == 1) {
                holder.btnQuiz.setVisibility(View.GONE);
                holder.btnRequest.setVisibility(View.VISIBLE);
            } else {
                holder.btnQuiz.setVisibility(View.VISIBLE);
                holder.btnRequest.setVisibility(View.GONE);
            }

            // Each branch sets all four buttons so recycled rows stay right. A price of exactly 0
            // shows only Free. A purchased paid song shows Preview labelled play, plus Purchased.
            // An unpurchased song for a subscriber shows Preview labelled play, plus Buy. Anything
            // else shows Preview labelled preview, plus Buy. For example, price 0.99, not
            // purchased and not subscribed gives Preview(preview) and Buy.
            if (song.price == 0.0f) {
                holder.btnFree.setVisibility(View.VISIBLE);
                holder.btnPreview.setVisibility(View.GONE);
                holder.btnPurchased.setVisibility(View.GONE);
                holder.btnBuyNow.setVisibility(View.GONE);
            } else {
                if (song.isPurchased) {
                    holder.btnPreview.setVisibility(View.VISIBLE);
                    holder.btnPreview.setText(mContext.getResources().getString(R.string.play));
                    holder.btnPurchased.setVisibility(View.VISIBLE);
                    holder.btnBuyNow.setVisibility(View.GONE);
                    holder.btnFree.setVisibility(View.GONE);

                } else {
                    if (prefs.getBoolean(General.PREFS_subscribed, false)) {
                        holder.btnPreview.setVisibility(View.VISIBLE);
                        holder.btnPreview.setText(mContext.getResources().getString(R.string.play));
                        holder.btnPurchased.setVisibility(View.GONE);
                        holder.btnBuyNow.setVisibility(View.VISIBLE);
                        holder.btnFree.setVisibility(View.GONE);
                    } else {
                        holder.btnPreview.setVisibility(View.VISIBLE);
                        holder.btnPreview.setText(mContext.getResources().getString(R.string.preview));
                        holder.btnBuyNow.setVisibility(View.VISIBLE);
                        holder.btnPurchased.setVisibility(View.GONE);
                        holder.btnFree.setVisibility(View.GONE);
                    }
                }
            }


            // Listeners are set again on each bind so each one captures this position's song. The
            // free button always opens the online detail screen with is_preview false, whatever
            // isJargonBuster or isDownload say.
            holder.btnFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent;
                    myIntent = new Intent(mContext, SongDetailsActivity.class);
                    myIntent.putExtra("id", song.id);
                    myIntent.putExtra("price", song.price);
                    myIntent.putExtra("imageData", song.imageData);
                    myIntent.putExtra("songData", song.songData);
                    myIntent.putExtra("songtitle", song.songtitle);
                    myIntent.putExtra("songWithoutVioce", song.songWithoutVioce);
                    myIntent.putExtra("xmlData", song.xmlData);
                    myIntent.putExtra("artistid", song.artistid);
                    myIntent.putExtra("atitle", song.atitle);
                    myIntent.putExtra("genreid", song.genreid);
                    myIntent.putExtra("isPurchased", song.isPurchased);
                    myIntent.putExtra("Is_Untranslated", song.Is_Untranslated);
                    myIntent.putExtra("isDownload", song.isDownload);
                    myIntent.putExtra("downloadPath", song.downloadPath);
                    myIntent.putExtra("is_preview", false);
                    Log.e("SongAdapter", "isPurchased:" + song.isPurchased);
                    mContext.startActivity(myIntent);
                }
            });

            holder.btnPreview.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){

                    // There are four targets. A downloaded song opens an offline screen and any
                    // other song an online one, each the jargon buster variant when isJargonBuster
                    // is set. All four get the same extras.
                    if (song.isDownload){
                        Intent myIntent;
                        if (isJargonBuster){
                            myIntent = new Intent(mContext, JargonBusterOfflineActivity.class);
                        } else {
                            myIntent = new Intent(mContext, SongDetailsOfflineActivity.class);
                        }
                        myIntent.putExtra("id", song.id);
                        myIntent.putExtra("price", song.price);
                        myIntent.putExtra("imageData", song.imageData);
                        myIntent.putExtra("songData", song.songData);
                        myIntent.putExtra("songtitle", song.songtitle);
                        myIntent.putExtra("songWithoutVioce", song.songWithoutVioce);
                        myIntent.putExtra("xmlData", song.xmlData);
                        myIntent.putExtra("artistid", song.artistid);
                        myIntent.putExtra("atitle", song.atitle);
                        myIntent.putExtra("genreid", song.genreid);
                        myIntent.putExtra("isPurchased", song.isPurchased);
                        // This reduces to !isPurchased. If purchased is true the inner test runs
                        // and !true gives false; if purchased is false the result is true.
                        myIntent.putExtra("is_preview", song.isPurchased ? (!song.isPurchased ? true : false) : true);
                        myIntent.putExtra("isDownload", song.isDownload);
                        myIntent.putExtra("downloadPath", song.downloadPath);
                        myIntent.putExtra("Is_Untranslated", song.Is_Untranslated);
                        mContext.startActivity(myIntent);
                    } else {
                        Intent myIntent;
                        if (isJargonBuster){
                            myIntent = new Intent(mContext, JargonBusterActivity.class);
                        } else {
                            myIntent = new Intent(mContext, SongDetailsActivity.class);
                        }
                        myIntent.putExtra("id", song.id);
                        myIntent.putExtra("price", song.price);
                        myIntent.putExtra("imageData", song.imageData);
                        myIntent.putExtra("songData", song.songData);
                        myIntent.putExtra("songtitle", song.songtitle);
                        myIntent.putExtra("songWithoutVioce", song.songWithoutVioce);
                        myIntent.putExtra("xmlData", song.xmlData);
                        myIntent.putExtra("artistid", song.artistid);
                        myIntent.putExtra("atitle", song.atitle);
                        myIntent.putExtra("genreid", song.genreid);
                        myIntent.putExtra("isPurchased", song.isPurchased);
                        // Same expression as in the offline branch, so is_preview is !isPurchased.
                        myIntent.putExtra("is_preview", song.isPurchased ? (!song.isPurchased ? true : false) : true);
                        myIntent.putExtra("isDownload", song.isDownload);
                        myIntent.putExtra("downloadPath", song.downloadPath);
                        myIntent.putExtra("Is_Untranslated", song.Is_Untranslated);
                        mContext.startActivity(myIntent);
                    }

                }
            });

            holder.btnBuyNow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // The cart check uses the song id and the stored user id, which defaults to -1
                    // when none is stored. The add below reads the same key with the same default.
                    CartHandler cartHandler = new CartHandler(mContext);
                    int userId = PreferenceManager.getDefaultSharedPreferences(SongAdapter.this.mContext).
                            getInt(General.PREFS_id, -1);
                    // A song already in the cart only shows a toast; the cart and the row stay as
                    // they are.
                    if (cartHandler.isItemAdded(song.id, userId)) {

                        Toast.makeText(SongAdapter.this.mContext, mContext.getResources().getString(R.string.item_already_in_cart_error), Toast.LENGTH_LONG).show();
                    } else {
                        cartHandler.addItem(song, PreferenceManager.getDefaultSharedPreferences(SongAdapter.this.mContext).
                                getInt(General.PREFS_id, -1));
                        // the row shows "in cart" at once; a list loaded in full is not loaded again on return
                        song.isInCart = true;
                        // Refreshes the cached count and redraws the rows so this row's button
                        // reads "in cart" before the cart screen opens.
                        notifyDataSetChanged();
                        Intent i;
                        i = new Intent(mContext, CartActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        mContext.startActivity(i);
                    }
                }
            });

            // Opens the purchased-songs screen without saying which song was tapped.
            holder.btnPurchased.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent i;
                    i = new Intent(mContext, MySongsActivity.class);
                    mContext.startActivity(i);
                }
            });

            holder.btnQuiz.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PreferenceManager.getDefaultSharedPreferences(mContext);
                    // The quiz screen gets its own key names, songId and songPrice, where the
                    // detail screens use id and price. It also gets the quiz category, but no
                    // is_preview or Is_Untranslated.
                    Intent i = new Intent(mContext, QuizSongSelectTypeActivity.class);

                    i.putExtra("songId", song.id);
                    i.putExtra("songData", song.songData);
                    i.putExtra("songPrice", song.price);
                    i.putExtra("isPurchased", song.isPurchased);
                    i.putExtra("songtitle", song.songtitle);
                    i.putExtra("xmlData", song.xmlData);
                    i.putExtra("artistid", song.artistid);
                    i.putExtra("genreid", song.genreid);
                    i.putExtra("iQuizCategory", song.iQuizCategory);
                    i.putExtra("imageData", song.imageData);
                    i.putExtra("songWithoutVioce", song.songWithoutVioce);
                    i.putExtra("atitle", song.atitle);
                    i.putExtra("isDownload", song.isDownload);
                    i.putExtra("downloadPath", song.downloadPath);
                    mContext.startActivity(i);
                }
            });

            holder.btnRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the title as the keyword and the artist name, always marked as a song
                    // request.
                    RequestSong(song.songtitle, song.atitle, true);
                }
            });


        }


        return convertView;
    }

    /**
     * Holds a row's views in its tag so findViewById runs once per inflated row, not on every
     * bind.
     */
    static private class ViewHolder {
        public TextView txtSongInfo;
        public TextView txtArtist;
        public ImageView imgSong;
        public Button btnQuiz;
        public Button btnRequest;
        public Button btnPreview;
        public Button btnFree;
        public Button btnPurchased;
        public Button btnBuyNow;
    }

    /**
     * Login state is the stored PREFS_login flag, false by default. If it is set, the request form
     * opens with keyword, artist and the song flag; otherwise a dialog offers to go to login.
     */
    public void RequestSong(String keyword, String artist, boolean isSong) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean(General.PREFS_login, false)) {
            Intent myIntent;
            myIntent = new Intent(mContext, RequestSongActivity.class);
            myIntent.putExtra("KEYWORD", keyword);
            myIntent.putExtra("ARTIST", artist);
            myIntent.putExtra("IS_SONG", isSong);


            mContext.startActivity(myIntent);


        } else {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setMessage(mContext.getResources().getString(R.string.request_song_login_error));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // CLEAR_TOP removes any screens above an existing login screen in the task.
                    // The current screen is then finished, which needs mContext to be an Activity
                    // or the cast throws.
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
