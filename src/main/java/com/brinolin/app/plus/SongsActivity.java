/*
 * Lists songs page by page, fetching each page of up to limit items on a background GetSongTask
 * and appending it to the list behind SongAdapter. A positive GenresId fetches by genre; otherwise
 * the isFree, isPopular and isNew flags choose the songs. Two flags coordinate fetches: loading
 * blocks a second request while one runs, and isLoadFinished stops requests once a short page, an
 * empty page or a service error arrives. A fetch starts on resume and whenever the list is
 * scrolled until its last row is fully visible. The screen also binds the in-app billing service,
 * handles purchase results and runs TapIt banner ads while visible.
 */
package com.brinolin.app.plus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinolin.app.adapter.SongAdapter;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;
import com.brinolin.app.view.Footer_New;
import com.brinolin.app.view.MarqueeViewSingle;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;
import com.tapit.core.TapItLog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SongsActivity extends BaseActivityWithSubscription {
	private SongAdapter songAdapter;
	private ListView llSongs;
	/**
	 * Page size sent with each request; a returned page smaller than this marks the last one.
	 */
	static int limit = 20;
	boolean loading = false;
	boolean isLoadFinished = false;
	/**
	 * Offset of the next page, advanced by limit after each call returns: after two calls it is
	 * 40, so the third asks for items 40 to 59.
	 */
	int start = 0;
	private Boolean isFree, isPopular, isNew;
	private String GenresId;
	private ArrayList<Song> songs = new ArrayList<Song>();
	/**
	 * Sent to the service and copied onto each returned Song.
	 */
	private int is_untranslated = 0;
	private TapItBannerAdView bannerAdView;
	boolean jargon_buster = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Footer_New.selectedResourceId = R.id.tabCategory;
		setContentView(R.layout.songs);

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// mServiceConn comes from BaseActivityWithSubscription and receives the billing service
		// once bound.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		is_untranslated = getIntent().getIntExtra("is_untranslated", 0);
		jargon_buster = getIntent().getBooleanExtra("jargon_buster", false);
		/*
		 * Find the TapIt Banner Ad View that we declared in the
		 * layout's xml file:
		 */
		bannerAdView = (TapItBannerAdView) findViewById(R.id.bannerAdView);
		llSongs = (ListView) findViewById(R.id.llSongs);
		songAdapter = new SongAdapter(this, songs, jargon_buster);
		llSongs.setAdapter(songAdapter);

		TapItLog.setShowLog(true);
		startBannerAds();
		// load the next page when the list is scrolled to its end
		llSongs.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (!loading && !isLoadFinished) {
					if (load(llSongs, firstVisibleItem, visibleItemCount,
							totalItemCount)) {
						// Set before execute so the many onScroll calls made while the task runs
						// start no further requests.
						loading = true;
						new GetSongTask().execute();
					}
				}
			}
		});
		Button btnViewCart = (Button) findViewById(R.id.btnViewCart);
		btnViewCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SongsActivity.this,
						CartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}

		});
		isFree = getIntent().getBooleanExtra("isFree", false);
		isPopular = getIntent().getBooleanExtra("isPopular", false);
		isNew = getIntent().getBooleanExtra("isNew", false);
		GenresId = getIntent().getStringExtra("GenresId");
		TextView txtNomarq = (TextView) findViewById(R.id.txtGenTitle);
		MarqueeViewSingle marq = (MarqueeViewSingle) findViewById(R.id.txtGenTitleWitmMarquee);
		// Genre "48" shows its name in a scrolling marquee; every other genre uses the plain title
		// view.
		if (GenresId.equals("48")) {
			txtNomarq.setVisibility(View.GONE);
			marq.setVisibility(View.VISIBLE);
			marq.setText1(getIntent().getStringExtra("GenresName"));
			marq.startMarquee();
		} else {
			txtNomarq.setVisibility(View.VISIBLE);
			marq.setVisibility(View.GONE);
			txtNomarq.setText(getIntent().getStringExtra("GenresName"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 20002 are handled; others are ignored.
		if (requestCode == 20002) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data
					.getStringExtra("INAPP_DATA_SIGNATURE");

			Log.e(TAG, "dataSignature:" + dataSignature + "|" + "responseCode"
					+ responseCode);
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.e(TAG, "sku:" + sku);
					// The purchase is saved locally first, then SubscribeTask runs; a productId
					// missing from the purchase JSON skips both and shows the problem alert
					// instead.
					alert(getString(R.string.paypal_transcation_success));
					saveSubscribe();
					new SubscribeTask().execute();
				} catch (JSONException e) {
					alert(getString(R.string.subcribe_problem));
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Footer_New.selectedResourceId = R.id.tabCategory;
		jargon_buster = getIntent().getBooleanExtra("jargon_buster", false);
		if (llSongs != null) {
			// onCreate starts no fetch, so the first page is loaded here on the resume that
			// follows it.
			if (!loading && !isLoadFinished) {
				loading = true;
				new GetSongTask().execute();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ads stop when the screen is hidden; onRestart starts them again, since onCreate only
		// starts them once.
		bannerAdView.stopRequestingAds();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		startBannerAds();
	}

	public void Back(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	protected boolean load(ListView lstMylib, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True only when the last adapter item is among the visible rows and the last visible
		// child's bottom fits within the list's height. Example: first 15, visible 5, total 20
		// gives 20 == 20, then child 4 must end within the list. An empty list gives 0 == 0, but
		// getChildAt(-1) is null, so it returns false.
		return (firstVisibleItem + visibleItemCount) == totalItemCount
				&& lstMylib.getChildAt(visibleItemCount - 1) != null
				&& lstMylib.getChildAt(visibleItemCount - 1).getBottom() <= lstMylib
						.getHeight();
	}

	public void startBannerAds() {

		Log.d(TAG, "startBannerAds");
		bannerAdView.setAdUpdateInterval(60);

		// Get zone ID from strings.xml
		String zoneId = getResources().getString(R.string.banner_zone_id);
		final TapItAdRequest tapitAdRequest = TapItAdvertising.get()
				.getAdRequestBuilder(zoneId).setTestMode(true)
				.getTapItAdRequest();

		TapItBannerAdView.BannerAdListener adListener = new TapItBannerAdView.BannerAdListener() {

			@Override
			public void onReceiveBannerAd(TapItBannerAdView view) {
				Log.d(TAG, "Banner onReceiveBannerAd");
			}

			@Override
			public void onBannerAdError(TapItBannerAdView view, String errorMsg) {
				Log.d(TAG, "Banner onBannerAdError: " + errorMsg);
			}

			@Override
			public void onBannerAdFullscreen(TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdFullscreen");
			}

			@Override
			public void onBannerAdDismissFullscreen(TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdDismissFullscreen");
			}

			@Override
			public void onBannerAdLeaveApplication(TapItBannerAdView view) {
				Log.d(TAG, "Banner onBannerAdLeaveApplication");
			}
		};
		bannerAdView.setListener(adListener);

		// Set the view to start requesting ads using the ad request built
		// above.
		bannerAdView.startRequestingAds(tapitAdRequest);
	}

	private class GetSongTask extends AsyncTask<Void, Void, Void> {

		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			// Not cancelable, so the dialog cannot be dismissed while a page is loading.
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				p = new ParsedResponse();
				// A non-numeric GenresId throws here and ends in the catch block below, so the
				// user sees the "no song found" message.
				if (Integer.parseInt(GenresId) > 0) {
					p = Soap.apigetSongsGenres(GenresId,
							prefs.getInt(General.PREFS_id, -1),
							is_untranslated, start, limit);
					start += limit;
				} else {
					p = Soap.apiGetSongs(isFree, isPopular, isNew,
							prefs.getInt(General.PREFS_id, -1), is_untranslated,
							start, limit);
					start += limit;
				}
				if (!p.error) {
					if (((ArrayList<Song>) p.o).size() > 0) {
						// A short page is still shown but ends paging: 13 songs with a limit of 20
						// means no further requests.
						if (((ArrayList<Song>) p.o).size() < limit) {
							isLoadFinished = true;
						}
						for (Song s : (ArrayList<Song>) p.o) {

							s.Is_Untranslated = is_untranslated;
							// Songs already saved under the media path as Song_<id>.mp3 are marked
							// as downloaded.
							s.downloadPath = General.MediaPath + File.separator
									+ "Song_" + s.id + ".mp3";
							File file = new File(s.downloadPath);
							if (file.exists()) {
								s.isDownload = true;
							} else {
								s.isDownload = false;
							}

							// check item added
							try {
								// A cart lookup that throws is treated as not in the cart, so one
								// failure does not drop the page.
								CartHandler cartHandler = new CartHandler(
										SongsActivity.this);
								if (cartHandler.isItemAdded(s.id, prefs.getInt(
										General.PREFS_id, -1))) {
									s.isInCart = true;
								} else {
									s.isInCart = false;
								}
							} catch (Exception e) {
								s.isInCart = false;
							}
						}
					} else {
						isLoadFinished = true;
					}
				} else
					isLoadFinished = true;

			} catch (Exception e) {
				// The error is packed into an ErrorMgmt so onPostExecute can show its message.
				// isLoadFinished is left unchanged, so a later scroll or resume can try again.
				HandleException.catchException(e, true);
				ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext
						.getResources().getString(R.string.no_song_found));
				errMgmt.SetForsedError(true);
				p = new ParsedResponse();
				p.o = errMgmt;
				p.error = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			if (p != null && !p.error) {
				songs.addAll((ArrayList<Song>) p.o);
				songAdapter.notifyDataSetChanged();
			} else {
				songAdapter.notifyDataSetChanged();
				// Relies on p.o holding an ErrorMgmt whenever error is set, as the catch block
				// above ensures.
				ErrorMgmt e = (ErrorMgmt) p.o;
				Toast.makeText(SongsActivity.this, e.getErrorMessage(),
						Toast.LENGTH_LONG).show();

			}
			// Cleared last, so the next scroll or resume can start a fetch only after this page is
			// applied.
			loading = false;

		}
	}
}
