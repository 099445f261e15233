/*
 * Connects to the billing service and listens for its two broadcasts. Requests made before the
 * binding is up wait in pendingRequest and run once onServiceConnected supplies marketService.
 * Notification ids and purchased orders from the broadcasts go into BillingState, where
 * syronorBillingAct acts on them.
 */
package syronor.hitpoint.seven.inapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.IMarketBillingService;

/**
 * Android Market の課金サービス (V1) との接続。要求は BillingRequest が送り、
 * Market からの通知 (ブロードキャスト) は BillingState に渡す。
 */
public final class syronorBillingService extends BroadcastReceiver implements ServiceConnection {
	/**
	 * Static so the request classes can reach the connection; null until bound, and again after
	 * unbind.
	 */
	static IMarketBillingService marketService;
	static BillingRequest pendingRequest;
	private final Context context;

	syronorBillingService(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter("com.android.vending.billing.IN_APP_NOTIFY");
		filter.addAction("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		context.registerReceiver(this, filter);
	}

	final String getPackageName() {
		return this.context.getPackageName();
	}

	/**
	 * A SecurityException while binding is logged and reported as false.
	 */
	final boolean bindService() {
		try {
			return this.context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND")
				.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("syronorBillingService", "" + e);
			return false;
		}
	}

	static void resetBilling() {
		marketService = null;
		pendingRequest = null;
	}

	final void unbind() {
		// The receiver is unregistered before unbinding, and the statics are reset, so the next
		// session starts with no service and no waiting request.
		this.context.unregisterReceiver(this);
		this.context.unbindService(this);
		resetBilling();
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		marketService = IMarketBillingService.Stub.asInterface(binder);
		if (pendingRequest != null) {
			// The slot is emptied before the request runs, so a waiting request executes only
			// once.
			BillingRequest request = pendingRequest;
			pendingRequest = null;
			request.executeRequest();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		marketService = null;
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals("com.android.vending.billing.IN_APP_NOTIFY")) {
			// A notification carries only an id; onTick later asks for its purchase information.
			BillingState.notifyIds.add(intent.getStringExtra("notification_id"));
			return;
		}
		try {
			JSONObject data = new JSONObject(intent.getStringExtra("inapp_signed_data"));
			// 送った nonce の応答だけを受け付ける
			if (!NonceGenerator.release(data.getLong("nonce"))) return;
			JSONArray orders = data.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// 0: 購入済み
				if (order.getInt("purchaseState") == 0) {
					// Stored as {notificationId, productId}, the layout onTick reads.
					BillingState.orders.add(new String[] { order.getString("notificationId"), order.getString("productId") });
				}
			}
		} catch (JSONException e) {
			Log.e("syronorBillingService", "" + e);
		}
	}
}
