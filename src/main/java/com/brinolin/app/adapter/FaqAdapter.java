/*
 * Shows FAQ entries as numbered questions whose answers expand and collapse on tap. Row views are
 * recycled, with a ViewHolder stored in the view tag. Each bind collapses the answer and resets
 * the arrow, so expanded state is not kept per item: scrolling a row away and back closes it. The
 * row count is cached and resynced in notifyDataSetChanged.
 */
package com.brinolin.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinolin.app.classes.FAQ;
import com.brinolin.app.plus.R;

import java.util.ArrayList;

public class FaqAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Cached size returned by getCount, updated only in notifyDataSetChanged.
	 */
	private int totalFAQ;
	private ArrayList<FAQ> FAQs = new ArrayList<FAQ>();
	
	public FaqAdapter(Context cont,ArrayList<FAQ> item){
		this.mContext = cont;
		this.FAQs = item;
		this.totalFAQ = item.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		this.totalFAQ = this.FAQs.size();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return totalFAQ;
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
		final FAQ faq = FAQs.get(position);
		final ViewHolder viewHolder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A view is inflated only when there is nothing to recycle; otherwise the holder is read
		// back from its tag.
		if (view == null) {
			view = inflater.inflate(R.layout.faq_item_row, parent, false);
			viewHolder=new ViewHolder();
			viewHolder.txtQuestion=(TextView)view.findViewById(R.id.txtQuetion);
			viewHolder.txtAnswer=(TextView)view.findViewById(R.id.txtAnswer);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if(faq!=null){
			// Numbering is 1-based from the list position; position 0 shows "Q. 1", two spaces,
			// then the question text.
			viewHolder.txtQuestion.setText("Q. "+(position+1)+"  "+faq.tQuestion);
			viewHolder.txtAnswer.setText(Html.fromHtml("<b>Ans.</b>  "+faq.tAnswer));
			// Collapses the answer on every bind, because a recycled view may still be expanded
			// from the item it showed before.
			viewHolder.txtAnswer.setVisibility(View.GONE);
			viewHolder.txtQuestion.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.faq_disclosure), null);
			// Tapping the question toggles the answer and the disclosure arrow
			viewHolder.txtQuestion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the VISIBLE and GONE states are handled; an INVISIBLE answer would make
					// the tap do nothing.
					if(viewHolder.txtAnswer.getVisibility()==View.VISIBLE){
						viewHolder.txtQuestion.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.faq_disclosure), null);
						viewHolder.txtAnswer.setVisibility(View.GONE);
					}else if(viewHolder.txtAnswer.getVisibility()==View.GONE){
						viewHolder.txtQuestion.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.faq_disclosure_down), null);
						viewHolder.txtAnswer.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		return view;
	}
	/**
	 * Caches the two TextViews so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView txtQuestion, txtAnswer;
	}
}
