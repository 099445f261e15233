/*
 * Drives one billing session from a one-second tick. onCreate clears BillingState, sends the
 * support check and starts ticking. Each onTick reads BillingState to take the next step, sending
 * requests through syronorBillingService. The session ends in finishWithResponse, which hands a
 * RESPONS string back as the result.
 */
package syronor.hitpoint.seven.inapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import syronor.hitpoint.seven.PreferenceStore;
import syronor.hitpoint.seven.R;
import syronor.hitpoint.seven.SevenAndroid;

/**
 * Android Market (V1) での課金画面 (SDK 7 以下)。
 * 課金可否の確認 → 購入要求 (アイテムなしなら購入履歴の復元) → 通知された購入の情報取得 →
 * 保存して確認 → 履歴へ移して RESULT を返す。TickHandler が毎秒 onTick を呼ぶ。
 */
public class syronorBillingAct extends Activity {
	String itemId;
	syronorBillingService service;
	TickHandler tickHandler;
	PreferenceStore store;
	/**
	 * Makes sure the purchase or restore request goes out only once, on the first tick after
	 * support is confirmed.
	 */
	boolean requested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing);
		this.itemId = getIntent().getStringExtra("SYRONOR_ITEM_ID");
		this.store = new PreferenceStore(this, getPackageName());

		BillingState.clear();
		this.service = new syronorBillingService(this);
		new CheckBillingSupportedRequest(this.service).runOrQueue();

		this.tickHandler = new TickHandler(this);
		this.tickHandler.scheduleTick(1000L);
	}

	@Override
	protected void onDestroy() {
		this.tickHandler.cancelTicks();
		this.service.unbind();
		super.onDestroy();
	}

	public final void onTick() {
		// A response recorded by any request ends the session before anything else is checked.
		if (BillingState.response != null) {
			finishWithResponse(BillingState.response.toString());
			return;
		}
		// 課金可否の応答待ち
		if (BillingState.supported == null) return;
		if (!BillingState.isSupported()) {
			finishWithResponse("BILLING_NOT_SUPPORTED");
			return;
		}
		if (!this.requested) {
			this.requested = true;
			// Without an item, the session restores only when the store's requestCheck flag is
			// set. It clears the flag, so the next session without an item answers NOTPAY.
			if (!this.itemId.equals("")) {
				new RequestPurchaseRequest(this.service, this.itemId).runOrQueue();
			} else if (this.store.requestCheck) {
				new RestoreTransactionsRequest(this.service).runOrQueue();
				this.store.setRequestCheck(false);
			} else {
				finishWithResponse("NOTPAY");
			}
			return;
		}
		if (BillingState.purchaseIntent != null) {
			try {
				startIntentSender(BillingState.purchaseIntent.getIntentSender(), BillingState.purchaseFillIn, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.e("syronorBillingAct", "" + e);
			}
			// Cleared even when the launch fails, so the purchase screen is tried once.
			BillingState.purchaseIntent = null;
		}
		if (!BillingState.notifyIds.isEmpty()) {
			new GetPurchaseInformationRequest(this.service, BillingState.notifyIds.toArray(new String[0])).runOrQueue();
			BillingState.notifyIds.clear();
		}
		if (!BillingState.orders.isEmpty()) {
			String[] ids = new String[BillingState.orders.size()];
			for (int i = 0; i < ids.length; i++) {
				// Each order is saved under its product id and notification id before the confirm
				// request goes out, and the ids are gathered in the same order.
				this.store.addItem(BillingState.orders.get(i)[1], BillingState.orders.get(i)[0]);
				ids[i] = BillingState.orders.get(i)[0];
			}
			BillingState.orders.clear();
			new ConfirmNotificationsRequest(this.service, ids).runOrQueue();
		}
		if (BillingState.notified) {
			// 確認済みの購入を履歴へ移す
			while (this.store.itemCount > 0) {
				// The store is built again after each shift, so the loop reads itemCount anew.
				this.store.shiftHistory();
				this.store = new PreferenceStore(this, getPackageName());
			}
			finishWithResponse("RESULT");
		}
	}

	public final void onTimeout() {
		// Without an item a timeout means nothing to pay, NOTPAY; with an item it reports TIMEOUT.
		finishWithResponse(this.itemId.equals("") ? "NOTPAY" : "TIMEOUT");
	}

	final void finishWithResponse(String res) {
		this.tickHandler.cancelTicks();
		Intent intent = new Intent(getApplicationContext(), SevenAndroid.class);
		intent.putExtra("RESPONS", res);
		// The result code is always RESULT_OK; the outcome is carried only in the RESPONS extra.
		setResult(RESULT_OK, intent);
		finish();
	}
}
