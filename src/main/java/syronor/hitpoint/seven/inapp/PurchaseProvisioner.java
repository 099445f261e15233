/*
 * Keeps the device uid and bought items in one private preferences file, named after the package
 * plus PROVISION. Each change is written synchronously with commit. UNLOCKED keeps every granted
 * SKU, while ITEM_CODE and ITEM_DATA hold only those still to report.
 */
package syronor.hitpoint.seven.inapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 端末の uid と購入済みアイテムを SharedPreferences に保存する。
 * ITEM_CODE / ITEM_DATA は paymentreg.php へまだ報告していないアイテムと日時（カンマ区切り）。
 */
public final class PurchaseProvisioner {
	private final SharedPreferences prefs;

	public PurchaseProvisioner(Context context, String packageName) {
		this.prefs = context.getSharedPreferences(packageName + "PROVISION", Context.MODE_PRIVATE);
	}

	public final String getUid() {
		// Empty when no uid has been saved.
		return this.prefs.getString("UID", "");
	}

	public final void setUid(String uid) {
		this.prefs.edit().putString("UID", uid).commit();
	}

	public final void setProcessing(boolean processing) {
		this.prefs.edit().putBoolean("PROCESSING", processing).commit();
	}

	/**
	 * Writes all three lists in one commit, so ITEM_CODE and ITEM_DATA stay matched by position.
	 * Granting a on d1 and then b on d2 gives "a,b" and "d1,d2".
	 */
	public final void grantItem(String sku, String date, String extra) {
		this.prefs.edit()
			.putString("UNLOCKED", append(getUnlockedData(), sku))
			.putString("ITEM_CODE", append(getItemCode(), sku))
			.putString("ITEM_DATA", append(getItemData(), date))
			.commit();
	}

	private static String append(String list, String value) {
		return list.equals("") ? value : list + "," + value;
	}

	public final String getUnlockedData() {
		return this.prefs.getString("UNLOCKED", "");
	}

	public final String getItemCode() {
		return this.prefs.getString("ITEM_CODE", "");
	}

	public final String getItemData() {
		return this.prefs.getString("ITEM_DATA", "");
	}

	/**
	 * Drops only the unreported lists; UNLOCKED keeps its SKUs.
	 */
	public final void clearItemCode() {
		this.prefs.edit().remove("ITEM_CODE").remove("ITEM_DATA").commit();
	}
}
