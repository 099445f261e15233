/*
 * Handles the server's item-list reply after an inventory query. The reply is parsed into a
 * ServerResponse kept on the activity. Its consumable SKUs that the inventory owns are consumed in
 * one batch. If there is nothing to consume, or the reply has an error, the activity advances its
 * state instead. If the activity is then in state 2, owned SKUs missing from the provisioner's
 * unlocked list are granted, and the stored item code and data are posted to the server.
 */
package syronor.hitpoint.seven.inapp;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import syronor.hitpoint.seven.net.HttpAsyncTask;
import syronor.hitpoint.seven.iab.Purchase;

final class ItemListTask extends HttpAsyncTask
{
    final InventoryListener listener;

    ItemListTask(InventoryListener listener, Context context, String url)
    {
        super(context, url, false);
        this.listener = listener;
    }

    @Override
    public void onReceive(String res)
    {
        Log.i("httpres", "https res: " + res);

        syronorBillingV3Act activity = listener.activity;
        activity.responseParser = new ServerResponse(res);
        if (!activity.responseParser.hasError())
        {
            List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
            // Only SKUs the inventory holds a purchase for are collected. For example, a server
            // list of a and b with only b owned yields one purchase.
            ArrayList<String> consumeList = activity.responseParser.getConsumableSkus();
            for (String SKU : consumeList)
            {
                Log.i("V3Act", "Consumable SKUs: " + SKU);
                if (activity.inventory.hasPurchase(SKU))
                {
                    Log.i("V3Act", "purchasesToConsume: +\uff11");
                    purchasesToConsume.add(activity.inventory.getPurchase(SKU));
                }
            }
            Log.i("V3Act", "purchasesToConsume size: " + purchasesToConsume.size());
            if (purchasesToConsume.size() > 0)
            {
                Log.i("V3Act", "consuming!" );
                // Consumption runs asynchronously, so the state-2 block below runs right after it
                // starts, not after it finishes.
                activity.iabHelper.consumeAsync(purchasesToConsume, activity.consumeMultiListener);
            }
            else
            {
                // Runs the step for the current state, for example fetching a uid in state 0 or
                // launching the purchase in state 1.
                activity.advanceState();
            }

            // Check unlocked items
            if (activity.state == 2)
            {
                Log.i("V3Act", "Entered checkUnlockedItems");

                // Get list of unlocked items
                ArrayList<String> unlockedList = new ArrayList<String>(Arrays.asList(activity.provisioner.getUnlockedData().split(",")));

                // Grant items that haven't been unlocked
                for (String SKU : activity.inventory.getAllOwnedSkus())
                {
                    if (!unlockedList.contains(SKU))
                    {
                        Log.i("V3Act", "checkUnlockedItems - sending item " + SKU);
                        // Each owned SKU not yet unlocked is granted with the formatted time of
                        // its purchase.
                        activity.provisioner.grantItem(SKU, activity.formatLongDate(activity.inventory.getPurchase(SKU).getPurchaseTime()),"");
                    }
                }

                // Send info to server
                String item_code = activity.provisioner.getItemCode();
                String data_str = activity.provisioner.getItemData();

                Log.d("checkUnlockedItems", "item_code="+item_code);
                Log.d("checkUnlockedItems", "data_str="+data_str);

                if (!item_code.equals("") && item_code != null)
                {
                    // Posts the stored item code and data for this uid through sendAccessRequest,
                    // which replaces any running HTTP task.
                    activity.sendAccessRequest("https://app-server.example/app/item/paymentreg.php", activity.uid, item_code, data_str);
                }
            }

        }
        else
        {
            // An error in the reply skips both consumption and granting and advances the state
            // machine directly.
            activity.advanceState();
        }
    }
}
