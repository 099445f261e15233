/*
 * PaymentController subclass that forwards its three outcome callbacks to SevenAndroid: payment
 * done to onNoUpdate, item lists to onDataLoaded with the arguments unchanged, and error codes to
 * onResultText.
 */
package syronor.hitpoint.seven;

import android.app.Activity;

final class SevenBillingAdapter extends PaymentController {

    final SevenAndroid owner;

    SevenBillingAdapter(SevenAndroid sevenAndroid, Activity activity, String itemstr) {

        super(activity, itemstr);

        owner = sevenAndroid;
    }


    @Override
    public final void onPaymentDone() {
        owner.onNoUpdate();
    }


    @Override
    public final void onResponseLists( int item_cd, String[] item, String user_id, String[] option ) {
        owner.onDataLoaded(item_cd, item, user_id, option);
    }


    @Override
    public final void onError(String error_code){

        owner.onResultText(error_code);
    }


}
