// Stand-in for TapIt's ad request (com.tapit.advertising.TapItAdRequest and its Builder): only what the app calls.
package com.tapit.advertising;

public class TapItAdRequest {

	public static class Builder {
		public Builder setTestMode(boolean testMode) {
			return this;
		}

		public TapItAdRequest getTapItAdRequest() {
			return new TapItAdRequest();
		}
	}
}
