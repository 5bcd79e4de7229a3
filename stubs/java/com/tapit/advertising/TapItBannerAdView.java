// Stand-in for TapIt's banner view (com.tapit.advertising.TapItBannerAdView): a plain, empty View that asks for
// no ads. Layouts inflate it, hence the (Context, AttributeSet) constructor.
package com.tapit.advertising;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TapItBannerAdView extends View {

	public interface BannerAdListener {
		void onReceiveBannerAd(TapItBannerAdView view);

		void onBannerAdError(TapItBannerAdView view, String errorMsg);

		void onBannerAdFullscreen(TapItBannerAdView view);

		void onBannerAdDismissFullscreen(TapItBannerAdView view);

		void onBannerAdLeaveApplication(TapItBannerAdView view);
	}

	public TapItBannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUpdateInterval(int seconds) {
	}

	public void setListener(BannerAdListener listener) {
	}

	public void startRequestingAds(TapItAdRequest request) {
	}

	public void stopRequestingAds() {
	}
}
