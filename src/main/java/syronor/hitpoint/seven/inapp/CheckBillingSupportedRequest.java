package syronor.hitpoint.seven.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request to Android Market to determine if the Market Billing API version
 * 1 is supported.
 */
final class CheckBillingSupportedRequest extends BillingRequest {
    final syronorBillingService billingService;

    CheckBillingSupportedRequest(syronorBillingService service)
    {
        super(service);
        this.billingService = service;
    }

    @Override
    protected final long sendRequest() throws RemoteException {
        Bundle request = newRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
        BillingState.setSupported(isResultOk(response));
        return BillingConstants.DEFAULT_REQUEST_ID;
    }
}
