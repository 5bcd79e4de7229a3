// Stand-in for Splunk MINT crash reporting (com.splunk.mint.Mint): no report is sent, the session start is a no-op.
package com.splunk.mint;

import android.content.Context;

public class Mint {
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
