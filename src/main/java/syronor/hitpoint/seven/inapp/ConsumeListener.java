/*
 * Handles the end of a single consume. On success it clears the provisioner's processing flag,
 * grants the consumed SKU stamped with its formatted purchase time, and calls requestAccessInfo so
 * the grant is posted to the server. On failure it ends the activity with the result's message as
 * the response.
 */
package syronor.hitpoint.seven.inapp;

import android.util.Log;

import syronor.hitpoint.seven.iab.ConsumeFinishedListener;
import syronor.hitpoint.seven.iab.IabResult;
import syronor.hitpoint.seven.iab.Purchase;

final class ConsumeListener implements ConsumeFinishedListener
{
    final syronorBillingV3Act activity;

    ConsumeListener(syronorBillingV3Act activity)
    {
        this.activity = activity;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result)
    {
        Log.d("V3Act", "Consumption finished. Purchase: " + purchase + ", result: " + result);

        if (result.isSuccess())
        {
            Log.d("V3Act", "Consumption successful. Provisioning.");
            // Report result
            activity.provisioner.setProcessing(false);

            // The last argument is always passed empty here; the date string comes from
            // formatLongDate.
            activity.provisioner.grantItem(purchase.getSku(), activity.formatLongDate(purchase.getPurchaseTime()),"");

            // Start next state
            Log.d("V3Act", "Purchase successful.");
            activity.requestAccessInfo();
        }
        else
        {
            activity.reportError(result.getMessage());
        }

        Log.d("V3Act", "End consumption flow.");
    }
}
