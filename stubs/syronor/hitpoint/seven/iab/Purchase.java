// Stand-in for the Play billing helper's purchase (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses purchase JSON for productId (required) and purchaseTime (0 if absent), keeping the raw
 * JSON and signature.
 */
public class Purchase {
	private final String json;
	private final String signature;
	private final String sku;
	private final long purchaseTime;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		this.signature = signature;
		this.sku = o.getString("productId");
		this.purchaseTime = o.optLong("purchaseTime");
	}

	public String getSku() {
		return this.sku;
	}

	public long getPurchaseTime() {
		return this.purchaseTime;
	}

	public String getOriginalJson() {
		return this.json;
	}

	public String getSignature() {
		return this.signature;
	}

	public String toString() {
		return "Purchase: " + this.json;
	}
}
