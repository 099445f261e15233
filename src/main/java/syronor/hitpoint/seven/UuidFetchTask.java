/*
 * Handles the uid server reply: a 32-byte body is saved as the uid and billing starts. Any other
 * non-empty body is reported as the error itself, and an empty one as ACCESSERROR.
 */
package syronor.hitpoint.seven;

import android.content.Context;

import syronor.hitpoint.seven.net.HttpAsyncTask;
import syronor.hitpoint.seven.inapp.PurchaseProvisioner;

final class UuidFetchTask extends HttpAsyncTask {

	final BillingV3Main owner;
	
	UuidFetchTask(BillingV3Main billingV3Main, Context context, String url) {
		super(context, url, false);
		owner = billingV3Main;
	}

	@Override
	public final void onReceive(String responce){
        int length = 32;

        // Counts encoded bytes in the default charset, not characters.
        if (responce.getBytes().length == length) {
			PurchaseProvisioner prov = new PurchaseProvisioner(owner.activity, owner.packageName);
			prov.setUid(responce.toString());
	
			owner.startBilling();
		} else if (!responce.equals("") && responce != null) {
			owner.onBillingResult(responce);
		} else {

            owner.onBillingResult("ACCESSERROR");
		}
	}
}
