/*
 * Parses the payment-check reply, colon-separated as code[:DATAOK1 segment][:DATAOK2 segment]. It
 * passes the code and segments to BillingV3Main.onResponse, or the whole reply to onBillingResult
 * when the reply doesn't fit that form.
 */
package syronor.hitpoint.seven;

import android.content.Context;
import android.util.Log;

import syronor.hitpoint.seven.net.HttpAsyncTask;

final class PaymentCheckTask2 extends HttpAsyncTask {
	final BillingV3Main owner;
	
	PaymentCheckTask2(BillingV3Main billingV3Main, Context context, String url) {
		super(context, url, false);
		owner = billingV3Main;
	}

	@Override
	public final void onReceive(String str){

        Log.i("httpres", "http res: "+str);
        String itemsData = "";
        String infoData = "";
        int retcode = -1;
        boolean error = false;

        // A colon inside a segment would split it further; "0:DATAOK1,a:DATAOK2,x" gives items
        // "DATAOK1,a" and info "DATAOK2,x", markers included.
        String[] data = str.split(":", 0);
        int length = data.length;

        retcode = owner.parseCode(data[0]);

        // A bare code such as "0" passes with both segments empty.
        if (retcode != -1) {

           if (length > 1) {
				if (data[1].indexOf("DATAOK1") != -1) {
	
					itemsData = data[1];

					if (length > 2) {

						if (data[2].indexOf("DATAOK2") != -1) {
							infoData = data[2];
						} 

						else {
							owner.onBillingResult(str);
							error = true;
						}
					} 
				}

				else if (data[1].indexOf("DATAOK2") != -1) {
					infoData = data[1];
				} 

				else {
					owner.onBillingResult(str);
					error = true;
				}
			} 
		} 

        else {
			owner.onBillingResult(str);
			error = true;
		}
        
		if(error != true) {
			owner.onResponse(retcode, itemsData, infoData);
		}
	}
}
