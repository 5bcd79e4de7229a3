/*
 * A bottom tab bar of five image tabs, each opening a different screen. Once inflated, it looks up
 * its tabs, highlights the one whose id is held in the static selectedResourceId, and attaches a
 * click handler to each tab. Each handler stores its own tab id in that shared field, finishes the
 * activity held in General.AppActivity, starts the target activity with clear-top and no-animation
 * flags, and cancels the transition. Any footer inflated afterwards reads the stored id and
 * highlights the chosen tab.
 */
package com.brinolin.app.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinolin.app.plus.CommunityActivity;
import com.brinolin.app.plus.MySongsActivity;
import com.brinolin.app.plus.QuizLaunchActivity;
import com.brinolin.app.plus.R;
import com.brinolin.app.plus.SettingsActivity;
import com.brinolin.app.plus.SongsActivity;
import com.brinolin.app.utils.General;

public class Footer_New extends LinearLayout
{
	/**
	 * Static, so it is shared by every footer and outlives the activity that is finished on a tab
	 * click. It defaults to the category tab, so a footer shown before any click highlights that
	 * tab.
	 */
	public static int selectedResourceId = R.id.tabCategory;
	/**
	 * Gives the tab with this id the selected background. An id with no matching view in this
	 * layout leaves everything unchanged, and the backgrounds of other tabs are never cleared
	 * here.
	 */
	public void setSelected(int resourceId)
	{
		ImageView imgView = (ImageView)findViewById(resourceId);
		if(imgView != null){
			imgView.setBackgroundResource(R.drawable.footer_selected);
			switch (resourceId) {
			default:
				break;
			}
		}
	}
	public Footer_New(Context context) {
		super(context);
	}

	public Footer_New(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ImageView tabCategory, tabCommunity, tabMySong, tabS2lTest, tabMore;
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tabCategory = findViewById(R.id.tabCategory);
		tabCommunity = findViewById(R.id.tabCommunity);
		tabMySong = findViewById(R.id.tabMySong);
		tabS2lTest = findViewById(R.id.tabS2lTest);
		tabMore = findViewById(R.id.tabMore);
		// This runs after super.onFinishInflate, so the child tabs already exist and the stored id
		// can be found.
		setSelected(selectedResourceId);
		invalidate();
		tabCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The id is stored before this activity is finished, so the next screen's footer
				// highlights this tab.
				selectedResourceId = tabCategory.getId();
				Intent intent = new Intent(getContext(), SongsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The songs screen is asked for new songs only, with genre id "17" under the name
				// "Latest".
				intent.putExtra("isFree", false);
				intent.putExtra("isPopular", false);
				intent.putExtra("isNew", true);
				intent.putExtra("is_untranslated", 0);
				intent.putExtra("jargon_buster", false);
				intent.putExtra("GenresId", "17");
				intent.putExtra("GenresName", "Latest");
				// The current activity is finished and then the new one is started. Passing zeros
				// to overridePendingTransition straight after startActivity removes the switch
				// animation.
				General.AppActivity.finish();
				getContext().startActivity(intent);
				General.AppActivity.overridePendingTransition(0, 0);
			}
		});
		tabCommunity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each of the other tabs runs the same store, finish, start sequence, with no
				// extras.
				selectedResourceId = tabCommunity.getId();
				Intent intent = new Intent(getContext(), CommunityActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				General.AppActivity.finish();
				getContext().startActivity(intent);
				General.AppActivity.overridePendingTransition(0, 0);
			}
		});
		tabMySong.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedResourceId = tabMySong.getId();
				Intent intent = new Intent(getContext(), MySongsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				General.AppActivity.finish();
				getContext().startActivity(intent);
				General.AppActivity.overridePendingTransition(0, 0);
			}
		});
		tabS2lTest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedResourceId = tabS2lTest.getId();
				Intent intent = new Intent(getContext(), QuizLaunchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				General.AppActivity.finish();
				getContext().startActivity(intent);
				General.AppActivity.overridePendingTransition(0, 0);
			}
		});
		tabMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedResourceId = tabMore.getId();
				Intent intent = new Intent(getContext(), SettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				General.AppActivity.finish();
				getContext().startActivity(intent);
				General.AppActivity.overridePendingTransition(0, 0);
			}
		});
	}
}
