// Stand-in for Tapjoy's SDK entry point (com.tapjoy.TapjoyConnect): no offer wall exists here, the connect is a no-op.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
	}
}
