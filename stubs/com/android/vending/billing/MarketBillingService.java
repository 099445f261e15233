// Stand-in for Android Market's in-app billing (V1) service (the Market is not on this machine).
// It answers each request in the Market's form and sends its notices as broadcasts. A purchase is
// unpaid (RESULT_USER_CANCELED) unless a test has set it with setNextPurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
	static boolean supported = true;
	static String nextPurchase;
	static long lastRequestId;
	/** notification_id -> productId of every purchase made */
	static final Map<String, String> purchases = new LinkedHashMap<String, String>();

	/** Only a test calls these. */
	public static void setSupported(boolean value) {
		supported = value;
	}

	public static void setNextPurchase(String itemId) {
		nextPurchase = itemId;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request) {
				return answer(request);
			}
		};
	}

	Bundle answer(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String pname = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		long requestId = ++lastRequestId;
		int code = supported ? 0 : 3;
		if (supported && method.equals("REQUEST_PURCHASE")) {
			String item = request.getString("ITEM_ID");
			if (item.equals(nextPurchase)) {
				nextPurchase = null;
				String notifyId = "notify-" + requestId;
				purchases.put(notifyId, item);
				response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				// IN_APP_NOTIFY goes out as soon as the purchase is requested, whereas the Market
				// sends it only after the user completes checkout.
				sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(pname)
					.putExtra("notification_id", notifyId));
			} else {
				code = 1;
			}
		} else if (supported && method.equals("GET_PURCHASE_INFORMATION")) {
			sendState(pname, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
		} else if (supported && method.equals("RESTORE_TRANSACTIONS")) {
			sendState(pname, request.getLong("NONCE"), purchases.keySet().toArray(new String[0]));
		}
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	private void sendState(String pname, long nonce, String[] notifyIds) {
		try {
			JSONArray orders = new JSONArray();
			for (String id : notifyIds) {
				if (!purchases.containsKey(id)) continue;
				orders.put(new JSONObject().put("notificationId", id).put("productId", purchases.get(id))
					.put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis()));
			}
			String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
			// The signature here is empty, unlike the Market, which sends a Base64 signature of
			// inapp_signed_data that the app checks with its public key.
			sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(pname)
				.putExtra("inapp_signed_data", data).putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
