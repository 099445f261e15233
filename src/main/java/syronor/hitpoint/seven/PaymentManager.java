/*
 * Gates an in-app item purchase. checkPayment stores the item code, cancels any earlier check and,
 * when a network is connected, starts PaymentCheckTask with the package name and user id.
 * onCheckResult opens the store page in a browser only for code 0 when the first field equals the
 * key given to the constructor and the second field is empty. canPurchase is cleared when the page
 * opens, so the next success only sets it back to true.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import syronor.hitpoint.seven.net.HttpAsyncTask;
import syronor.hitpoint.seven.inapp.PurchaseProvisioner;

public final class PaymentManager {

	private String userId;
	private String packageName;
	private Activity activity;
	private String itemCode;
	public boolean canPurchase;
	private String successCode;
	private HttpAsyncTask checkTask;

	public PaymentManager(Activity activity, String key) {
		this.activity = activity;
		this.packageName = activity.getPackageName();
		// User id sent in both the check URL and the store URL.
		this.userId = new PurchaseProvisioner(activity, this.packageName).getUid();
		this.successCode = key;
		this.canPurchase = true;
	}

	/**
	 * Any text that is not an int, null included, gives -1, so a server value of "-1" looks the
	 * same as a parse failure.
	 */
	public static int parseIntOrDefault(String value) {
		int res;
		try {
			res = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			res = -1;
		}
		return res;
	}

	/**
	 * コードの判定
	 * 
	 * @param code
	 * @param value
	 * @param value2
	 */
	public final void onCheckResult(final int code, final String value, final String value2) {
		// itemCode is read here, so checkPayment must run before any result arrives; e.g. code 0,
		// value equal to the key and value2 "" opens the store when canPurchase is true.
		if (code == 0 && value.equals(successCode) && value2.equals("")) {
			if (canPurchase && !itemCode.equals("")) {
				canPurchase = false;

				String url = "http://shop.publisher.example/app/item/store.php?item_code="
						+ itemCode + ("&pname=") + packageName + ("&u_id=")
						+ userId;

				Log.i("publisherBrowser", url);
				Uri uri = Uri.parse(url);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				activity.startActivity(intent);
			} else {
				canPurchase = true;
			}

		} else {
			String[] v0 = value.split(",", 0);
			String[] v2 = value2.split(",", 0);
			// Any reply that is not that exact success re-enables purchasing.
			canPurchase = true;
		}
	}

	public final void checkPayment(String itemCode2) {
		itemCode = itemCode2;
		// Cancelling the earlier request leaves only the latest item's check to report back.
		if (checkTask != null) {
			checkTask.cancelRequest();
			this.checkTask = null;
		}

		String adurl = "http://shop.publisher.example/app/item/paymentcheck.php?"
				+ ("pname=") + packageName + ("&u_id=") + userId;
		ConnectivityManager connectManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectManager.getActiveNetworkInfo();
		// 接続状態確認
		if (info != null && info.isConnected() == true) {
			checkTask = new PaymentCheckTask(this, activity, adurl);
			checkTask.execute("start");
		}
	}

}
