// Stand-in for the Play billing helper's listener (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

public interface PurchaseFinishedListener {
	void onPurchaseFinished(IabResult result, Purchase purchase);
}
