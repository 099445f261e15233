/*
 * Runs the shop row (row 4) against the local server. A uid fetched from the server is saved
 * through PurchaseProvisioner and DLDATA is saved as DATAOK1, so the server's payment check for
 * that uid, with nothing registered, answers 0:DATAOK1. The first tap is expected to open the shop
 * URL with item code, package and uid and to clear canPurchase. A check repeated on resume, or one
 * whose answer no longer matches, only re-arms canPurchase. With no active network a tap starts
 * nothing.
 */
package syronor.hitpoint.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syronor.hitpoint.seven.inapp.PurchaseProvisioner;

/** The web shop row: PaymentManager's check against the saved key, then the shop page. */
@RunWith(RobolectricTestRunner.class)
public class WebShopTest {
	@Test
	public void shopOpensOnceForAMatchingCheckAndIsReArmedOtherwise() throws Exception {
		Robo.server();
		// The server issues a fresh uid, a UUID without its dashes, and gives it an empty item
		// list.
		String uid = Robo.get("http://billing.example/app/item/getuuid.php?pname=x&dev=y");
		Context app = RuntimeEnvironment.getApplication();
		new PurchaseProvisioner(app, app.getPackageName()).setUid(uid);
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("DLDATA", "DATAOK1").commit();
		SevenAndroid activity = Robo.start();
		// The price request started at launch has to be taken first, or the shop check below would
		// read it as the next started activity.
		Robo.nextStarted(activity);	// the prices
		PaymentManager shop = activity.paymentManager;

		// Row 4 is at y = 44 + 104 + 10 = 158 drawing units.
		Robo.tap(activity, 200, Robo.row(4));
		Intent open = Robo.nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://shop.publisher.example/app/item/store.php?item_code=seven.item01&pname=syronor.hitpoint.seven&u_id=" + uid,
			open.getDataString());
		assertFalse(shop.canPurchase);

		// back from the shop page: the check runs again and re-arms without opening
		activity.onPause();
		activity.onResume();
		Robo.frames(activity, 1);
		// The check answers over the network, so canPurchase is polled rather than read after a
		// fixed number of frames.
		Robo.waitFor(() -> shop.canPurchase);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Robo.frames(activity, 5);
		Robo.tap(activity, 200, Robo.row(4));
		// This tap opens the shop again, showing that the check after resume re-armed the row
		// rather than leaving it off.
		Robo.nextStarted(activity);

		// an answer that differs from the saved key re-arms without opening
		HttpURLConnection reg = (HttpURLConnection)new URL("http://billing.example/app/item/paymentreg.php").openConnection();
		reg.setDoOutput(true);
		reg.getOutputStream().write(("u_id=" + uid + "&item_code=seven.item02&time=t&pname=x").getBytes());
		assertEquals(200, reg.getResponseCode());
		Robo.tap(activity, 200, Robo.row(4));
		Robo.waitFor(() -> shop.canPurchase);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// no network: nothing happens
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robo.tap(activity, 200, Robo.row(4));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shop.canPurchase);
	}
}
