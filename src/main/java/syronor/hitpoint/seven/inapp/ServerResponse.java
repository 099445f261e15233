/*
 * Parses a reply into three SKU lists: all listed SKUs, the consumable ones, and those allowed for
 * sale. A first line other than OK marks an error, but the item lines are still read. An empty
 * reply is an error.
 */
package syronor.hitpoint.seven.inapp;

import java.util.ArrayList;

/**
 * getitemlist.php の応答。1 行目が "OK"、続く各行が「SKU 消費型(1/0) 販売可(1/0)」。
 */
public final class ServerResponse {
	private final boolean error;
	private final ArrayList<String> skus = new ArrayList<String>();
	private final ArrayList<String> consumable = new ArrayList<String>();
	private final ArrayList<String> allowed = new ArrayList<String>();

	public ServerResponse(String res) {
		String[] lines = res.split("\n");
		this.error = !lines[0].trim().equals("OK");
		for (int i = 1; i < lines.length; i++) {
			// Fields are split on single spaces, and lines with fewer than three fields are
			// skipped. "seven.item01 1 0" is listed and consumable but not allowed.
			String[] p = lines[i].trim().split(" ");
			if (p.length < 3) continue;
			this.skus.add(p[0]);
			if (p[1].equals("1")) this.consumable.add(p[0]);
			if (p[2].equals("1")) this.allowed.add(p[0]);
		}
	}

	public final boolean hasError() {
		return this.error;
	}

	/**
	 * Returns the list held here, so a caller's changes show in this object.
	 */
	public final ArrayList<String> getConsumableSkus() {
		return this.consumable;
	}

	public final boolean hasSku(String sku) {
		return this.skus.contains(sku);
	}

	public final boolean isAllowed(String sku) {
		return this.allowed.contains(sku);
	}
}
