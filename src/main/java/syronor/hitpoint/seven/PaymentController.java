/*
 * Runs a purchase check that either queries a server or goes straight to the billing screen.
 * checkPayment builds a check URL from the package name and the provisioned uid. If there is no
 * network it reports "NOTACCESS" through onError. If the uid is empty it starts the billing
 * activity directly. Otherwise it starts an ItemVerifyTask, whose replies come back through
 * onResponse. The idle flag tracks whether a billing round is in progress. The hook methods have
 * empty bodies here, so subclasses can override them.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import syronor.hitpoint.seven.net.HttpAsyncTask;
import syronor.hitpoint.seven.inapp.PurchaseProvisioner;
import syronor.hitpoint.seven.inapp.syronorBillingAct;

public class PaymentController
{
	private HttpAsyncTask checkTask;
	private Activity activity;
	private boolean idle;
	private String lastKey;
	private String itemId = "";
	private String packageName;

	public PaymentController(Activity activity, String key)
	{
		this.activity = activity;
		this.idle = true;
		this.lastKey = key;
		this.packageName = activity.getPackageName();
	}

	public void onPaymentDone()
	{
	}

	/**
	 * A status-0 reply that repeats the last key with empty info is a two-step handshake: while
	 * idle it starts billing, and the next identical reply reports completion. Any other reply
	 * stores the new key and splits both strings on commas. Trailing empty fields are dropped, so
	 * "a,b," gives ["a","b"]. It then resets idle and forwards the result to onResponseLists.
	 */
	public void onResponse(int requestStatus, String paramString1, String paramString2) {
		if ((requestStatus == 0) && (paramString1.equals(this.lastKey)) && (paramString2.equals(""))) {
			if (this.idle) {
				this.idle = false;
				this.startBilling();
			}
			else {
				this.idle = true;
				this.onPaymentDone();
			}
		}
		else {
			this.lastKey = paramString1;
			String[] arrayOfString1 = paramString1.split(",", 0);
			String[] arrayOfString2 = paramString2.split(",", 0);
			this.idle = true;
			this.onResponseLists(requestStatus, arrayOfString1, paramString1, arrayOfString2);
		}
	}

	public void onResponseLists(int code, String[] itemList, String item, String[] infoList)
	{
	}

	public void onError(String error)
	{
	}

	public void onItems(String[] items)
	{
	}

	public void checkPayment() {
		// Any earlier check still running is cancelled so only one request is outstanding.
		if (this.checkTask != null) {
			this.checkTask.cancelRequest();
			this.checkTask = null;
		}

		//アプリケーションごとに割り当てられたID取得
		PurchaseProvisioner loader = new PurchaseProvisioner(
				this.activity, this.packageName);
		String id = loader.getUid();

		//支払履歴チェック用URL
		String checkAdr = "https://shop.example/app/item/paymentcheck.php?";
		checkAdr += "pname=";
		checkAdr += packageName;
		checkAdr += "&u_id=";	//idがなければ無し
		checkAdr += id;

		ConnectivityManager cm = (ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni;
		ni = cm.getActiveNetworkInfo();
		if ( ni == null || !ni.isConnected()) {
			//通信できない場合
			this.onBillingResult("NOTACCESS");
		}else{

			// An empty uid skips the server check and goes straight to billing, marking the
			// controller busy.
			if(!id.equals("")){
				this.checkTask = new ItemVerifyTask(this, this.activity, checkAdr);
				this.checkTask.execute(new String[] { "start" });
			}else{
				this.idle = false;
				this.startBilling();
			}
		}
	}

	public void checkPaymentFor(String paramString)
	{
		this.itemId = paramString;
		checkPayment();
	}

	/**
	 * Returns -1 for anything that is not a decimal int: "12" gives 12, while "x" and null give
	 * -1.
	 */
	public int parseCode(String paramString) {
		int i = -1;
		try {
			i = Integer.parseInt(paramString);
	    }
		catch (NumberFormatException localNumberFormatException) {
	    }
		return i;
	}

	public void startBilling() {
		Intent intent = new Intent(activity.getApplicationContext(), syronorBillingAct.class);
		intent.putExtra("SYRONOR_ITEM_ID", this.itemId);
		// Request code 0 is the code SevenAndroid.onActivityResult treats as a payment result.
		this.activity.startActivityForResult(intent, 0);
	}

	public void onBillingResult(String paramString)
	{
		this.idle = true;
		this.onError(paramString);
	}
}
