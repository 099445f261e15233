// Stand-in for the Play billing helper's product details (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

public class SkuDetails {
	private final String price;

	public SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return this.price;
	}
}
