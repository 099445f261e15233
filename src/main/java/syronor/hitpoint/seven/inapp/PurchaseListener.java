/*
 * Handles the result of the purchase flow. A failed purchase ends the activity with the failure
 * message; for response code 7 it first posts a payment record for itemId. A successful purchase
 * is passed to a ServerVerifyTask, together with its original JSON, its signature and the
 * activity's public key; that task checks the purchase and continues the flow. With no connected
 * network the activity ends with NOTACCESS.
 */
package syronor.hitpoint.seven.inapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import syronor.hitpoint.seven.iab.IabResult;
import syronor.hitpoint.seven.iab.Purchase;
import syronor.hitpoint.seven.iab.PurchaseFinishedListener;

final class PurchaseListener implements PurchaseFinishedListener
{
    final syronorBillingV3Act activity;

    PurchaseListener(syronorBillingV3Act activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(IabResult result, Purchase purchase)
    {
        Log.d("V3Act", "Purchase finished: " + result + ", purchase: " + purchase);

        if (result.isFailure())
        {
            Log.d("V3Act", "Purchase failed. Calling errorAct");
            if (result.getResponse() == 7) //already owned
            {
                // The date sent is the purchase time of the purchase that the stored inventory
                // holds for itemId.
                activity.sendAccessRequest("https://app-server.example/app/item/paymentreg.php",
                        activity.uid, activity.itemId, activity.formatLongDate(activity.inventory.getPurchase(activity.itemId).getPurchaseTime()));
            }
            // The activity ends with the failure message whether or not the record was posted.
            activity.reportError(result.getMessage());
            return;
        }

        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo == null || ! networkInfo.isConnected())
        {
            activity.reportError("NOTACCESS");
        }
        else
        {
            activity.verifyTask = new ServerVerifyTask(this, activity.context, activity.publicKey, purchase.getOriginalJson(), purchase.getSignature(), purchase);
            activity.verifyTask.execute("start");
        }
    }
}
