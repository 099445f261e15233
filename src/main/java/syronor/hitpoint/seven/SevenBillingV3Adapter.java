/*
 * Connects the BillingV3Main flow to SevenAndroid: completion calls onNoUpdate, the split lists
 * and raw item string go to onDataLoaded, and each error reaches onResultText.
 */
package syronor.hitpoint.seven;

import android.app.Activity;

final class SevenBillingV3Adapter extends BillingV3Main {

	final SevenAndroid owner;

    SevenBillingV3Adapter(SevenAndroid sevenAndroid, Activity activity, String itemstr) {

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
	public final void onError(String code){

        owner.onResultText(code);
	}
}
