// Stand-in for the Play billing helper's listener (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

public interface ConsumeFinishedListener {
	void onConsumeFinished(Purchase purchase, IabResult result);
}
