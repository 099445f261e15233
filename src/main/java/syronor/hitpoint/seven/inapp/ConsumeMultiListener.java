/*
 * Processes the results of a batch consumption. It walks the result list by index in step with the
 * purchase list, grants each successfully consumed item through the activity's provisioner and
 * reports each failure. It then either requests access info or advances the activity's state.
 * Results and purchases must be in the same order, and purchases must be at least as long as
 * results.
 */
package syronor.hitpoint.seven.inapp;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import syronor.hitpoint.seven.iab.ConsumeMultiFinishedListener;
import syronor.hitpoint.seven.iab.IabResult;
import syronor.hitpoint.seven.iab.Purchase;

// Called when consumption is complete
final class ConsumeMultiListener implements ConsumeMultiFinishedListener
{
	final syronorBillingV3Act activity;

	ConsumeMultiListener(syronorBillingV3Act act) { activity = act; }
	
	@Override
	public void onConsumeFinished(List<Purchase> purchases, List<IabResult> results)
	{
		Log.d("V3Act", "Multiple consumption finished.");

		int p_id = 0;
		boolean purchased = false;
		Iterator<IabResult> result_it = results.iterator();

        // Provision each purchase whose consumption succeeded.
        while(result_it.hasNext())
        {
            IabResult result = result_it.next();
        	if(result.isSuccess())
        	{
        		Log.d("V3Act", "Consumption successful. Provisioning.");

        		activity.provisioner.setProcessing(false);
        		activity.provisioner.grantItem(purchases.get(p_id).getSku(), syronorBillingV3Act.formatLongDate(purchases.get(p_id).getPurchaseTime()), "");

        		Log.d("V3Act", "Purchase successful.");
        		purchased = true;
			}
			else
			{
				// handle error
				activity.reportError( result.getMessage() );
			}
            // The index advances on failures too, so that each result stays paired with the
            // purchase at the same position.
            ++p_id;
		}
		
		Log.d("V3Act", "End consumption flow.");
		
		// A single success is enough here: with two failures and one success, access info is
		// requested.
		if(purchased)
			activity.requestAccessInfo();
		else
			activity.advanceState();
	}
}
