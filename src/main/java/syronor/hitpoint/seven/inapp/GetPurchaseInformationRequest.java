/*
 * Asks the billing service for purchase details of the given notification IDs. Each send tags the
 * request with a freshly generated nonce so the response can be matched to it. onFailure releases
 * the nonce stored by the latest send, so a request that could not be sent does not keep its nonce
 * reserved.
 */
package syronor.hitpoint.seven.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request to Android Market for updated purchase information.
 */
final class GetPurchaseInformationRequest extends BillingRequest
{
    final syronorBillingService billingService;

    /**
     * A nonce to be included in the request to authenticate the server
     * response.
     */
    long nonce;

    /**
     * Holds the IDs passed to the constructor; they are sent under the NOTIFY_IDS key.
     */
    final String[] itemIds;

    public GetPurchaseInformationRequest(syronorBillingService service,
            String[] notifyIds)
    {
        super(service);
        this.billingService = service;
        this.itemIds = notifyIds;
    }

    @Override
    protected final long sendRequest() throws RemoteException
    {
        this.nonce = NonceGenerator.generate();

        Bundle request = newRequestBundle("GET_PURCHASE_INFORMATION");

        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", itemIds);
        Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
        // Falls back to DEFAULT_REQUEST_ID when the response carries no REQUEST_ID.
        return response.getLong("REQUEST_ID",
                BillingConstants.DEFAULT_REQUEST_ID);
    }

    @Override
    protected final void onFailure()
    {
        NonceGenerator.release(nonce);
    }
}
