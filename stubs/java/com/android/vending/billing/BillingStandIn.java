// Stand-in for the Play Store's billing service (what the app binds with "com.android.vending.billing.InAppBillingService.BIND")
// and its buy screen (BuyActivity, started by the BUY_INTENT PendingIntent). It answers UNPAID: the buy screen returns
// RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled). Only a test's own call to payNext() makes the next buy screen
// pay: RESULT_OK, RESPONSE_CODE 0, INAPP_PURCHASE_DATA (JSON: productId, purchaseToken, ...) and INAPP_DATA_SIGNATURE.
// consumePurchase takes a token it issued and not yet consumed (0), else answers 8 (item not owned).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
	private static boolean payNext;
	private static final Set<String> ownedTokens = new HashSet<String>();
	private final Context context;

	public BillingStandIn(Context context) {
		this.context = context;
	}

	// for tests only: the next buy screen pays
	public static synchronized void payNext() {
		payNext = true;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent(context, BuyActivity.class);
		buy.putExtra("packageName", packageName);
		buy.putExtra("productId", sku);
		buy.putExtra("developerPayload", developerPayload);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (BillingStandIn.class) {
			return ownedTokens.remove(purchaseToken) ? 0 : 8;
		}
	}

	private static synchronized String pay() {
		if (!payNext) {
			return null;
		}
		payNext = false;
		String token = UUID.randomUUID().toString();
		ownedTokens.add(token);
		return token;
	}

	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String token = pay();
			Intent data = new Intent();
			if (token == null) {
				data.putExtra("RESPONSE_CODE", 1);
				setResult(RESULT_CANCELED, data);
			} else {
				Map<String, Object> purchase = new HashMap<String, Object>();
				purchase.put("packageName", getIntent().getStringExtra("packageName"));
				purchase.put("productId", getIntent().getStringExtra("productId"));
				purchase.put("developerPayload", getIntent().getStringExtra("developerPayload"));
				purchase.put("purchaseToken", token);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				data.putExtra("RESPONSE_CODE", 0);
				data.putExtra("INAPP_PURCHASE_DATA", new JSONObject(purchase).toString());
				data.putExtra("INAPP_DATA_SIGNATURE", "");
				setResult(RESULT_OK, data);
			}
			finish();
		}
	}
}
