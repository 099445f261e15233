/*
 * Finishes the server-side signature check of a new purchase. A result of 1 counts as verified. In
 * that case, if the activity's stored ServerResponse has no error, lists the SKU and allows it,
 * the purchase is consumed through the activity's consumeListener; otherwise the item is granted
 * right away and access info is requested. Any other result ends the activity with a
 * verification-failure response.
 */
package syronor.hitpoint.seven.inapp;

import android.content.Context;
import android.util.Log;

import syronor.hitpoint.seven.iab.Purchase;
import syronor.hitpoint.seven.iab.ServerVerifierTask;

final class ServerVerifyTask extends ServerVerifierTask
{
    final PurchaseListener purchaseListener;
    private final Purchase purchase;

    ServerVerifyTask(PurchaseListener purchaseListener, Context context, String publicKey, String json, String signature, Purchase purchase)
    {
        super(context, publicKey, json, signature);
        this.purchaseListener = purchaseListener;
        this.purchase = purchase;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // The background result is unboxed as a Long, so the task's work must produce one.
        long value = ((Long)result).longValue();
        if (value == 1)
        {
            Log.i("SyronorServerVerifier", "OK");

            syronorBillingV3Act activity = purchaseListener.activity;
            // This is the parse stored on the activity by ItemListTask; the field starts out null.
            ServerResponse response = activity.responseParser;
            if (!response.hasError() && response.hasSku(purchase.getSku()) && response.isAllowed(purchase.getSku()))
            {
                Log.i("SyronorServerVerifier", "consuming");
                activity.iabHelper.consumeAsync(purchase, activity.consumeListener);
            }
            else
            {
                // Report result
                activity.provisioner.setProcessing(false);

                // Without a consume, the SKU is granted here with its formatted purchase time, the
                // same way ConsumeListener grants it after a consume.
                activity.provisioner.grantItem(purchase.getSku(), activity.formatLongDate(purchase.getPurchaseTime()),"");

                // Start next state
                Log.d("V3Act", "Purchase successful.");
                activity.requestAccessInfo();
            }
        }
        else
        {
            Log.i("SyronorServerVerifier", "NOT OK");
            purchaseListener.activity.reportError("SYRONOR_SERVER_VERIFICATION_FAILED");
        }
    }
}
