/*
 * Drives the game's purchase path when it runs as SDK 7, against MarketBillingService bound in
 * place of the Market. market() hands that service's binder to the billing bind intent.
 * startAndBuy starts the game with SDK_INT forced to 7 and taps the first menu row. Each test then
 * runs the activity the game started for result through Robo.runStarted and checks the RESPONS
 * text handed back. The service keeps its settings in static fields, so restore() resets them
 * after every test.
 */
package syronor.hitpoint.seven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.android.vending.billing.MarketBillingService;

/** In-app purchase on SDK 7 and below, through Android Market's billing service (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LegacyBillingTest {
	/**
	 * Puts the service back to supported with no paid purchase pending, so a test that turned
	 * support off or left a purchase unused does not change the next one.
	 */
	@After
	public void restore() {
		MarketBillingService.setSupported(true);
		MarketBillingService.setNextPurchase(null);
	}

	/** The Market is installed: its billing service answers the bind. */
	private static void market() {
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		// The game's bind gets this component and binder only when its intent matches this one;
		// without the call no binder answers, which is the last test's case.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", "MarketBillingService"),
			Robolectric.setupService(MarketBillingService.class).onBind(bind));
	}

	/** Starts the game on SDK 7, so that it picks the legacy billing, and taps the first item. */
	private static SevenAndroid startAndBuy() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is 7 only while the activity is created; the finally block restores it even when
		// the start throws, so later code and tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
		SevenAndroid activity;
		try {
			activity = Robo.start();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Row 0 is at y = 44 + 0 * 26 + 10 = 54 drawing units, the first menu item.
		Robo.tap(activity, 200, Robo.row(0));
		return activity;
	}

	@Test
	public void unpaidPurchaseReportsTheMarketsAnswer() throws Exception {
		market();
		SevenAndroid activity = startAndBuy();
		assertEquals("RESULT_USER_CANCELED", Robo.runStarted(activity, 3));
		assertEquals("RESULT_USER_CANCELED", activity.lastMessage);
	}

	@Test
	public void paidPurchasesAreKeptShiftedIntoTheHistoryAndRestoredOnce() throws Exception {
		market();
		// The service pays only for this product id, and only once, because answer() clears it on
		// use.
		MarketBillingService.setNextPurchase("seven.item01");
		SevenAndroid activity = startAndBuy();
		assertEquals("RESULT", Robo.runStarted(activity, 5));
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "KEY", 0);
		String first = prefs.getString("OLD_NOTIFY_LIST0", "");
		// The game's preferences file is the package name followed by KEY; after a kept purchase
		// its ITEMCNT reads 0.
		assertEquals(0, prefs.getInt("ITEMCNT", -1));
		// the game checks again after RESULT and starts the next purchase
		MarketBillingService.setNextPurchase("seven.item01");
		assertEquals("RESULT", Robo.runStarted(activity, 5));
		prefs = activity.getSharedPreferences(activity.getPackageName() + "KEY", 0);
		// The second purchase moves the first entry from slot 0 to slot 1, and slot 0 gets a new
		// entry: each notification id carries the service's request id, so no two purchases share
		// one.
		assertEquals(first, prefs.getString("OLD_NOTIFY_LIST1", ""));
		assertEquals(false, prefs.getString("OLD_NOTIFY_LIST0", "").equals(first));

		// the next check is unpaid; a purchase check then restores the purchases, once
		assertEquals("RESULT_USER_CANCELED", Robo.runStarted(activity, 3));
		Robo.tap(activity, 200, Robo.row(3));
		assertEquals("RESULT", Robo.runStarted(activity, 5));
		assertEquals("NOTPAY", Robo.runStarted(activity, 3));
	}

	@Test
	public void billingNotSupportedEndsWithItsText() throws Exception {
		market();
		MarketBillingService.setSupported(false);
		SevenAndroid activity = startAndBuy();
		// With support off the service answers every request with code 3, and the game shows that
		// code's name.
		assertEquals("BILLING_NOT_SUPPORTED", Robo.runStarted(activity, 3));
		assertEquals("BILLING_NOT_SUPPORTED", activity.lastMessage);
	}

	@Test
	public void withoutTheMarketTheTicksRunOut() throws Exception {
		SevenAndroid activity = startAndBuy();
		// Nothing answers the bind, so only the clock moves; 32 seconds let the game's ticks run
		// out to TIMEOUT.
		assertEquals("TIMEOUT", Robo.runStarted(activity, 32));
	}
}
