// Stand-in for TapIt's ad SDK entry point (com.tapit.advertising.TapItAdvertising): only what the app calls.
// No ad network exists here: it hands out request builders and nothing more.
package com.tapit.advertising;

public class TapItAdvertising {
	private static final TapItAdvertising instance = new TapItAdvertising();

	public static TapItAdvertising get() {
		return instance;
	}

	public TapItAdRequest.Builder getAdRequestBuilder(String zoneId) {
		return new TapItAdRequest.Builder();
	}
}
