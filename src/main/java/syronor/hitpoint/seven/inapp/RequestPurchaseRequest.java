/*
 * Asks the market to purchase one item and routes the answer to BillingState. An OK response with
 * a pending intent starts the purchase screen. An OK response without one is reported as a missing
 * intent. Any other code is reported as that response.
 */
package syronor.hitpoint.seven.inapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request to Android Market to purchase an item.
 */
final class RequestPurchaseRequest extends BillingRequest
{
    final syronorBillingService billingService;

    public final String itemId;

    public RequestPurchaseRequest(syronorBillingService service, String itemId)
    {
        super(service);
        this.billingService = service;
        this.itemId = itemId;
    }

    @Override
    protected final long sendRequest() throws RemoteException
    {
        Bundle request = newRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", itemId);
        Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
        // Decoded before the check so that the non-OK branch can report the specific code.
        ResponseCode responseCode = getResponseCode(response);
        if (isResultOk(response))
        {
            PendingIntent intent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
            if (intent == null)
            {
                BillingState.reportMissingIntent();
                // Returns the default id here instead of reading REQUEST_ID from the response.
                return BillingConstants.DEFAULT_REQUEST_ID;
            }
            else
            {
                BillingState.startPurchase(intent, new Intent());
            }
        }
        else
        {
            BillingState.reportResponse(responseCode);
        }
        // Used for both the started purchase and the reported error, falling back to
        // DEFAULT_REQUEST_ID when the key is absent.
        return response.getLong("REQUEST_ID",
                BillingConstants.DEFAULT_REQUEST_ID);
    }
}
