/*
 * Static fields shared between syronorBillingService, which fills them from its connection and
 * broadcasts, and syronorBillingAct.onTick, which reads and empties them each tick. clear resets
 * them when a billing screen starts.
 */
package syronor.hitpoint.seven.inapp;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Market への要求と通知の結果。syronorBillingAct.onTick が毎回読む。
 */
final class BillingState {
	/**
	 * Null until the support check answers, then true or false; onTick waits while it is null.
	 */
	static Boolean supported;
	static boolean notified;
	/**
	 * Any non-null response ends the billing screen on the next tick.
	 */
	static ResponseCode response;
	/**
	 * Set by startPurchase, and cleared by onTick once it has tried to launch it.
	 */
	static PendingIntent purchaseIntent;
	static Intent purchaseFillIn;
	/** Market から通知された notification_id */
	static final ArrayList<String> notifyIds = new ArrayList<String>();
	/** 購入済みの注文 {notificationId, productId} */
	static final ArrayList<String[]> orders = new ArrayList<String[]>();

	static void clear() {
		supported = null;
		notified = false;
		response = null;
		purchaseIntent = null;
		notifyIds.clear();
		orders.clear();
	}

	static void setSupported(boolean value) {
		supported = value;
	}

	static boolean isSupported() {
		// A null answer counts as not supported.
		return supported != null && supported;
	}

	static void setNotified(boolean value) {
		notified = value;
	}

	static void reportMissingIntent() {
		response = ResponseCode.RESULT_ERROR;
	}

	static void startPurchase(PendingIntent intent, Intent fillIn) {
		purchaseIntent = intent;
		purchaseFillIn = fillIn;
	}

	static void reportResponse(ResponseCode code) {
		response = code;
	}
}
