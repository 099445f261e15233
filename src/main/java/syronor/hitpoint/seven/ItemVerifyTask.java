/*
 * Parses a colon-separated server reply for PaymentController. The first field becomes a code via
 * owner.parseCode, and the optional second and third fields must carry the markers DATAOK1 and
 * DATAOK2. A code of -1 or an unexpected field sends the raw message to owner.onBillingResult;
 * otherwise owner.onResponse gets the code and the two extracted fields.
 */
package syronor.hitpoint.seven;

import android.content.Context;

import syronor.hitpoint.seven.net.HttpAsyncTask;

final class ItemVerifyTask extends HttpAsyncTask {

	ItemVerifyTask(PaymentController paymentController, Context ctx, String url) {
		super(ctx, url, false);
		
		this.owner = paymentController;
	}
	

	final PaymentController owner;

	@Override
	public void onReceive(String msg) {
		boolean flag = true;
		String downloadUrl = "";
		String actionUrl = "";
		
		// Limit 0 drops trailing empty fields, so "0:" gives one field and onResponse(…, "", "").
		// "x DATAOK1:y DATAOK2" fills both values, a lone DATAOK2 field fills only actionUrl, and
		// any field after the third is ignored.
		String[] s = msg.split(":", 0);
		int noError = s.length;
		int p = owner.parseCode(s[0]);

		if (p == -1) {
			flag = false;
		} else if (noError > 1) {
			if (s[1].indexOf("DATAOK1") != -1) {
				downloadUrl = s[1];
				if (noError > 2) {
					if (s[2].indexOf("DATAOK2") != -1) {
						actionUrl = s[2];
					} else {
						flag = false;
					}
				}
			}
			else if (s[1].indexOf("DATAOK2") != -1) {
				actionUrl = s[1];
				downloadUrl = "";
			} else {
				flag = false;
			}
		}

		if (!flag) {
			owner.onBillingResult(msg);

		} else {
			owner.onResponse(p, downloadUrl, actionUrl);
		}

	}

}
