// Stand-in for the Play billing helper (the billing service is not on this machine). Setup succeeds;
// prices come from products.txt beside this file; a purchase flow answers unpaid unless a test has
// set the purchase it returns with setNextPurchase. Like the real service, it answers later, on the
// main thread.
package syronor.hitpoint.seven.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	static Purchase nextPurchase;
	boolean debug;
	final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Context and public key are ignored, so no purchase signature is checked, unlike Google's
	 * sample helper, which keeps the key to verify each purchase.
	 */
	public IabHelper(Context context, String publicKey) {
	}

	/** Only a test calls this: the next purchase flow is paid with this purchase. */
	public static void setNextPurchase(Purchase purchase) {
		nextPurchase = purchase;
	}

	public void enableDebugLogging() {
		this.debug = true;
	}

	public void startSetup(final SetupFinishedListener listener) {
		this.handler.post(() -> listener.onSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventory(List<String> skus, QueryInventoryFinishedListener listener) {
		this.handler.post(() -> answerInventory(skus, listener));
	}

	void answerInventory(List<String> skus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		inventory.purchases.putAll(owned);
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/syronor/hitpoint/seven/iab/products.txt"), StandardCharsets.UTF_8)) {
				String[] p = line.split(" ");
				if (skus != null && skus.contains(p[0])) inventory.details.put(p[0], new SkuDetails(p[1]));
			}
		} catch (IOException e) {
			listener.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory."), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	/**
	 * Activity and payload are unused: no purchase screen opens.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, PurchaseFinishedListener listener, String payload) {
		this.handler.post(() -> answerPurchase(sku, listener));
	}

	void answerPurchase(String sku, PurchaseFinishedListener listener) {
		Purchase purchase = nextPurchase;
		nextPurchase = null;
		if (purchase == null || !purchase.getSku().equals(sku)) {
			listener.onPurchaseFinished(new IabResult(1, "User canceled. (response: 1)"), null);
			return;
		}
		owned.put(sku, purchase);
		listener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
	}

	public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		this.handler.post(() -> listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku())));
	}

	public void consumeAsync(List<Purchase> purchases, ConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases) {
			owned.remove(p.getSku());
			results.add(new IabResult(0, "Successful consume of sku " + p.getSku()));
		}
		this.handler.post(() -> listener.onConsumeFinished(purchases, results));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false here, while the sample helper returns true and finishes the flow when the
		// request code is its own.
		return false;
	}

	public void dispose() {
		if (this.debug) Log.d("IabHelper", "Disposing.");
	}
}
