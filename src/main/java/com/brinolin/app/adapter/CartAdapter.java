/*
 * Backs the cart list: each row shows a song title rendered from HTML and a remove button. A
 * remove tap calls CartHandler.removeCartItem with the song id and the user id saved in default
 * preferences (-1 when none is saved). It then drops the song from the shared list, passes the new
 * size to the hosting CartActivity's countTotal, and refreshes. The context must therefore be a
 * CartActivity, or the remove tap fails on the cast.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brinolin.app.classes.Song;
import com.brinolin.app.plus.CartActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.utils.General;

import java.util.ArrayList;

public class CartAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Cached row count. getCount returns this rather than Carts.size(), so it is stale until
	 * notifyDataSetChanged resyncs it.
	 */
	private int totalCart;
	private ArrayList<Song> Carts = new ArrayList<Song>();
	
	public CartAdapter(Context cont,ArrayList<Song> item){
		this.mContext = cont;
		// The caller's list is kept by reference, so removals here also shrink the caller's list.
		this.Carts = item;
		this.totalCart = item.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		this.totalCart = this.Carts.size();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return totalCart;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final Song cart = Carts.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; the recycled view argument is ignored.
		View rowView = inflater.inflate(R.layout.cart_list_row, parent, false);
		if(cart!=null){
			final TextView txtSongTitle = (TextView) rowView.findViewById(R.id.txtSongTitle);
			final Button btnCartRemove = (Button) rowView.findViewById(R.id.btnCartRemove);
			String songinfo = cart.songtitle;
			txtSongTitle.setText(Html.fromHtml(songinfo));
			btnCartRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CartHandler cartHandler = new CartHandler(mContext);
			        boolean removed = cartHandler.removeCartItem(cart.id,PreferenceManager.getDefaultSharedPreferences(mContext).getInt(General.PREFS_id,-1));
			        Log.d("CartAdaper", "removed:\t"+removed);
			        // Removes by the index captured when this row was bound. The refresh below
			        // rebuilds every row, so later rows get their new, shifted indexes.
			        Carts.remove(position);
					((CartActivity)mContext).countTotal(Carts.size());
					// Resyncs totalCart before the list redraws; without it getCount would still
					// report the old size and getView would read past the shortened list.
					CartAdapter.this.notifyDataSetChanged();
				}
			});
		}
		return rowView;
	}
}
