// Stand-in for the Play billing helper's listener (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

import java.util.List;

public interface ConsumeMultiFinishedListener {
	void onConsumeFinished(List<Purchase> purchases, List<IabResult> results);
}
