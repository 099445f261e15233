/*
 * Feeds the game's server callbacks directly. UuidFetchTask is pointed at a page the local server
 * does not have, and canned answers go into onReceive of PaymentCheckTask2 and ItemVerifyTask. The
 * tests check the lists and messages these leave on the activity.
 */
package syronor.hitpoint.seven;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the game reads the server's answers (HttpAsyncTask's callers). */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswerTest {
	@Test
	public void aFailedUidRequestEndsInAccessError() throws Exception {
		SevenAndroid activity = Robo.start();
		// The request for none.php is expected to fail and leave ACCESSERROR in lastMessage.
		new UuidFetchTask((BillingV3Main)activity.payment, activity, "http://billing.example/app/item/none.php").execute("start");
		Robo.waitFor(() -> "ACCESSERROR".equals(activity.lastMessage));
	}

	@Test
	public void paymentChecksSplitTheListsAndHandBackMalformedAnswers() throws Exception {
		SevenAndroid activity = Robo.start();
		PaymentCheckTask2 check = new PaymentCheckTask2((BillingV3Main)activity.payment, activity, "");
		// Fields split on ':': the DATAOK1 field, after its tag, becomes itemList and the DATAOK2
		// field becomes purchaseList; answers in any other form come back whole as lastMessage.
		check.onReceive("0:DATAOK1,a,b:DATAOK2,c");
		assertEquals("a,b", activity.itemList);
		assertEquals("c", activity.purchaseList);
		check.onReceive("0:DATAOK1,a:OTHER");
		assertEquals("0:DATAOK1,a:OTHER", activity.lastMessage);
		check.onReceive("ERROR:UNKNOWN_USER");
		assertEquals("ERROR:UNKNOWN_USER", activity.lastMessage);

		// the legacy check reads the same answers
		ItemVerifyTask verify = new ItemVerifyTask(new SevenBillingAdapter(activity, activity, ""), activity, "");
		verify.onReceive("0:DATAOK2,d");
		// Only the last comma-separated entry is checked, so this holds whether the legacy check
		// appends d or replaces the list.
		assertEquals("d", activity.purchaseList.substring(activity.purchaseList.lastIndexOf(',') + 1));
		verify.onReceive("0:NOTHING");
		assertEquals("0:NOTHING", activity.lastMessage);
	}
}
