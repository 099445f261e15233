package syronor.hitpoint.seven.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Common code for all Android Market Billing requests.
 */
abstract class BillingRequest
{
    /**
     * The syronorBillingService that initiated the request and receives responses to it.
     */
    final syronorBillingService service;

    /**
     * The request id which can be used to associate an outgoing request with an incoming
     * response. This is only valid after {@link #sendRequest()} has executed.
     */
    protected long requestId;

    /**
     * Creates a new BillingRequest with the given service.
     * @param service the syronorBillingService that initiated the request
     */
    BillingRequest(syronorBillingService service)
    {
        this.service = service;
    }

    /**
     * Gets the response code as {@link ResponseCode} given a bundle containing the response code
     * as an int associated with the key "RESPONSE_CODE".
     * @param bundle a Bundle containing the key "RESPONSE_CODE" that maps to the response code as
     * an int.
     * @return the response code as a {@link ResponseCode}.
     */
    protected static ResponseCode getResponseCode(Bundle bundle)
    {
        return ResponseCode.fromCode(bundle.getInt("RESPONSE_CODE"));
    }

    protected static boolean isResultOk(Bundle bundle)
    {
        return bundle.getInt("RESPONSE_CODE")
                                                    == ResponseCode.RESULT_OK.ordinal();
    }

    /**
     * Sends the request to Android Market.
     *
     * @return the request id associated with the request
     * @throws android.os.RemoteException if the request could not be sent to Android Market.
     */
    protected abstract long sendRequest() throws RemoteException;

    /**
     * Creates a new {@link Bundle} with the default fields populated: the method name,
     * the API version and the package name.
     * @param method the method name for the bundle
     * @return a newly created Bundle with at least three fields: BILLING_REQUEST,
     *     API_VERSION, PACKAGE_NAME
     */
    protected final Bundle newRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", service.getPackageName());
        return request;
    }

    /**
     * Runs this request immediately, or binds the service and keeps this as the pending
     * request if syronorBillingService is not connected to Android Market.
     */
    public final boolean runOrQueue()
    {
        boolean successful = executeRequest();
        if (!successful)
        {
            successful = service.bindService();
            if (successful)
            {
                syronorBillingService.pendingRequest = this;
            }
        }
        return successful;
    }

    /**
     * Runs this request, only if syronorBillingService is able to connect to Android Market.
     */
    public final boolean executeRequest()
    {
        if (syronorBillingService.marketService != null)
        {
            try
            {
                requestId = sendRequest();
                return true;
            }
            catch (RemoteException re)
            {
                onFailure();
            }
        }
        return false;
    }

    /**
     * Called when the request could not be sent.
     */
    protected void onFailure()
    {
        syronorBillingService.resetBilling();
    }
}
