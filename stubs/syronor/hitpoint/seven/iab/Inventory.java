// Stand-in for the Play billing helper's inventory (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return this.details.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return this.purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return this.purchases.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(this.purchases.keySet());
	}
}
