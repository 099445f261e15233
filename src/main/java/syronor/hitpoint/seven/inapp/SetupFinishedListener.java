package syronor.hitpoint.seven.inapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import syronor.hitpoint.seven.iab.IabResult;

	// Listener that's called when in-app billing setup has finished
final class SetupFinishedListener implements syronor.hitpoint.seven.iab.SetupFinishedListener
{
	final syronorBillingV3Act activity;

	SetupFinishedListener(syronorBillingV3Act act) { activity = act; }
	
	@Override
	public void onSetupFinished(IabResult result)
	{
		Log.d("V3Act", "Setup finished.");
		
		if(result.isSuccess())
		{
			// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
			//First, extract specified Item IDs.
			if(activity.itemId.indexOf("GET_ITEM_LIST") != -1)
			{
				//Insert SKUs (if any) into the queryItemIds list.
				List<String> queryItemIds = new ArrayList<String>();
				// Limit 0 drops trailing empty tokens, so "GET_ITEM_LIST,a,b," gives three tokens
				// and a query for a and b.
				String[] items = activity.itemId.split(",", 0);
				for(int i = 0; i < items.length; i++)
				{
					// Token 0 is always skipped, whatever it holds; with nothing after it, the
					// query list stays empty rather than null.
					if(i != 0)
					{
						queryItemIds.add(items[i]);
						Log.d("V3Act", items[i]);
					}
				}
				activity.iabHelper.queryInventory(queryItemIds, activity.inventoryListener);
			}
			else
			{
				activity.iabHelper.queryInventory(null, activity.inventoryListener);
			}
		}
		else
		{
			// Oh noes, there was a problem
			activity.reportError(result.getMessage());
		}
	}
}
