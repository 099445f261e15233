package syronor.hitpoint.seven.inapp;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A request to Android Market to confirm the receipt of
 * notifications that were returned in response to
 * a purchase information request.
 */
final class ConfirmNotificationsRequest extends BillingRequest {
    final syronorBillingService billingService;

    /**
     * The notification IDs that this request is confirming to Android Market.
     */
    final String[] notifyIds;

    public ConfirmNotificationsRequest(syronorBillingService service,
            String[] notifyIds)
    {
        super(service);
        this.billingService = service;
        this.notifyIds = notifyIds;
    }

    /** {@inheritDoc} */
    @Override
    protected final long sendRequest() throws RemoteException {
        long requestId = -1L;
        if (BillingState.isSupported())
        {
            Bundle request = newRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds);
            Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
            int responseCode = response.getInt("RESPONSE_CODE");
            BillingState.setNotified(responseCode == ResponseCode.RESULT_OK.ordinal());
            requestId = response.getLong("REQUEST_ID",
                    BillingConstants.DEFAULT_REQUEST_ID);
        }
        return requestId;
    }
}
