package syronor.hitpoint.seven.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request to restore previously purchased items.
 */
final class RestoreTransactionsRequest extends BillingRequest {
    final syronorBillingService billingService;

    /**
     * A nonce to be included in the request to authenticate the server
     * response.
     */
    long nonce;

    public RestoreTransactionsRequest(syronorBillingService service)
    {
        super(service);
        this.billingService = service;
    }

    @Override
    protected final long sendRequest() throws RemoteException
    {
        // Cache the generated nonce.
        this.nonce = NonceGenerator.generate();

        // Request that all previously purchased items be restored.
        Bundle request = newRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", nonce);
        Bundle response = syronorBillingService.marketService.sendBillingRequest(request);

        ResponseCode responseCode = getResponseCode(response);
        if (!isResultOk(response))
        {
            BillingState.reportResponse(responseCode);
        }
        return response.getLong("REQUEST_ID",
                BillingConstants.DEFAULT_REQUEST_ID);
    }

    @Override
    protected final void onFailure() {
        // Release the nonce since the request could not be sent.
        NonceGenerator.release(nonce);
    }
}
