/*
 * Receives the inventory query result and picks the activity's next step from its state, itemId
 * and uid. A failed query ends the activity with the error message, and a successful one stores
 * the inventory on the activity for later steps. An itemId containing GET_ITEM_LIST ends the
 * activity with a price list, and an empty uid in state 0 advances to fetching a uid. Every other
 * case, including an empty itemId with a uid (which first moves to state 2), fetches the server
 * item list through ItemListTask if a network is connected, and otherwise ends with NOTACCESS.
 */
package syronor.hitpoint.seven.inapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import syronor.hitpoint.seven.iab.IabResult;
import syronor.hitpoint.seven.iab.Inventory;
import syronor.hitpoint.seven.iab.QueryInventoryFinishedListener;
import syronor.hitpoint.seven.iab.SkuDetails;

final class InventoryListener implements QueryInventoryFinishedListener
{
    final syronorBillingV3Act activity;

    InventoryListener(syronorBillingV3Act activity)
    {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        Log.d("V3Act", "Query inventory finished.");

        if (result.isFailure())
        {
            activity.reportError(result.getMessage());
            return;
        }

        activity.inventory = inventory;

        Log.d("V3Act", "Query inventory was successful.");
        
        int state = activity.state;
        
        String item_list_url = "https://app-server.example/app/item/getitemlist.php?pname=" + activity.packageName;

        Log.d("V3Act", "Item list at: " + item_list_url);

        Log.d("V3Act", "Unlocked data: " + activity.provisioner.getUnlockedData());

        
        if (activity.itemId.equals("") && !activity.uid.equals(""))
        {
            activity.state = 2;
        }
        else
        {

            if (activity.itemId.indexOf("GET_ITEM_LIST") != -1)
            {
                String res = "GET_ITEM_LIST:";
                // Element 0 is the GET_ITEM_LIST marker and is skipped. For itemId
                // GET_ITEM_LIST,a,b where only a is known, the response is
                // GET_ITEM_LIST:a=<price>, with a trailing comma.
                String[] item_code = activity.itemId.split(",", 0);
                for (int j = 0; j < item_code.length; j++)
                {
                    if (j == 0) continue;

                    SkuDetails details = activity.inventory.getSkuDetails(item_code[j]);
                    // SKUs unknown to the inventory are left out of the list without any error.
                    if (details != null)
                    {
                        res += item_code[j] + "=" + details.getPrice() + ",";
                    }
                }
                activity.finishWithResponse(res);
                return;
            }
            else if (activity.uid.equals("") && state == 0)
            {
                activity.advanceState();
                return;
            }
        }
        
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo == null || ! networkInfo.isConnected())
        {
            activity.reportError("NOTACCESS");
        }
        else
        {
            // The task holds this listener so that its onReceive can reach the activity, its
            // inventory and its state.
            activity.httpTask = new ItemListTask(this, activity.context, item_list_url);
            activity.httpTask.execute("start");
        }
    }
}
