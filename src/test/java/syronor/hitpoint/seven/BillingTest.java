/*
 * Drives purchases through the engine's rows under Robolectric, tapping a row and following the
 * billing screens to their answer. purchase builds a purchase signed with the private key in
 * test_key.txt, and IabHelper.setNextPurchase feeds it to the next purchase. Rows 0 to 2 are the
 * three items, and row 3 is the purchase history check.
 */
package syronor.hitpoint.seven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.hitpoint.seven.iab.IabHelper;
import syronor.hitpoint.seven.iab.Purchase;
import syronor.hitpoint.seven.inapp.PurchaseProvisioner;

/** In-app purchase (SDK > 7) from the engine's rows, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/** A purchase of sku as the billing service gives it, signed with the test key (or not). */
	static Purchase purchase(String sku, boolean signed) throws Exception {
		String json = "{\"productId\":\"" + sku + "\",\"purchaseTime\":1418000000000}";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
			Base64.decode(Files.readString(Paths.get("src/test/resources/test_key.txt")), Base64.DEFAULT))));
		// An unsigned purchase is signed over json plus a trailing space, so its signature is well
		// formed but does not match the json it carries.
		sig.update((signed ? json : json + " ").getBytes("UTF-8"));
		return new Purchase(json, Base64.encodeToString(sig.sign(), Base64.NO_WRAP));
	}

	static SevenAndroid startAndBuy(int row) throws Exception {
		SevenAndroid activity = Robo.start();
		Robo.runStarted(activity);	// the prices
		Robo.tap(activity, 200, Robo.row(row));
		return activity;
	}

	@Test
	public void newUserGetsAUidAndAnUnpaidPurchaseReportsIt() throws Exception {
		// With no purchase set up the purchase ends as canceled, yet a 32-character uid is already
		// stored.
		SevenAndroid activity = startAndBuy(0);
		assertEquals("User canceled. (response: 1)", Robo.runStarted(activity));
		assertEquals("User canceled. (response: 1)", activity.lastMessage);
		assertEquals(32, new PurchaseProvisioner(activity, activity.getPackageName()).getUid().length());
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedRegisteredAndListed() throws Exception {
		// The signed purchase is verified, unlocked and reported: ITEM_CODE is empty again once
		// the report has gone through, and the item shows in itemList.
		IabHelper.setNextPurchase(purchase("seven.item01", true));
		SevenAndroid activity = startAndBuy(0);
		assertEquals("RESULT", Robo.runStarted(activity));
		Robo.waitFor(() -> !activity.busy);
		assertEquals("seven.item01", activity.itemList);
		PurchaseProvisioner provisioner = new PurchaseProvisioner(activity, activity.getPackageName());
		assertEquals("seven.item01", provisioner.getUnlockedData());
		assertEquals("", provisioner.getItemCode());
		// the server keeps it for the uid
		assertEquals("0:DATAOK1,seven.item01", Robo.get("http://billing.example/app/item/paymentcheck.php?pname=x&u_id=" + provisioner.getUid()));
	}

	@Test
	public void aPurchaseWithABadSignatureIsRefused() throws Exception {
		IabHelper.setNextPurchase(purchase("seven.item03", false));
		// Row 2 buys seven.item03, and the failed check leaves UNLOCKED empty.
		SevenAndroid activity = startAndBuy(2);
		assertEquals("SYRONOR_SERVER_VERIFICATION_FAILED", Robo.runStarted(activity));
		assertEquals("", new PurchaseProvisioner(activity, activity.getPackageName()).getUnlockedData());
	}

	@Test
	public void checkingEarlierPurchasesReportsAPendingItem() throws Exception {
		SevenAndroid activity = Robo.start();
		Robo.runStarted(activity);
		// Granting directly leaves seven.item02 unreported in ITEM_CODE; after the history check
		// on row 3 it shows in itemList.
		new PurchaseProvisioner(activity, activity.getPackageName()).grantItem("seven.item02", "2014-12-01 10:00:00", "");
		Robo.tap(activity, 200, Robo.row(3));
		assertEquals("RESULT", Robo.runStarted(activity));
		Robo.waitFor(() -> "seven.item02".equals(activity.itemList));
	}

	@Test
	public void checkingWithNothingToReportEndsWhenTheSessionRunsOut() throws Exception {
		SevenAndroid activity = Robo.start();
		Robo.runStarted(activity);
		Robo.tap(activity, 200, Robo.row(3));
		// 31 is one more than the 30 seconds SessionTimer counts before it calls handleTimeout.
		assertEquals("NOTPAY", Robo.runStarted(activity, 31));
		assertEquals("NOTPAY", activity.lastMessage);
	}

	@Test
	public void withoutNetworkTheGameSaysNotAccess() throws Exception {
		SevenAndroid activity = Robo.start();
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the tap on row 0 fails at once with NOTACCESS; no price request
		// has to run first.
		Robo.tap(activity, 200, Robo.row(0));
		assertEquals("NOTACCESS", activity.lastMessage);
	}
}
