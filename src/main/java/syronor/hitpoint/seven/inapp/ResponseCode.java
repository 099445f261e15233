/*
 * Turns a billing response number into a constant by position: 1 gives RESULT_USER_CANCELED, and
 * negative numbers or 7 and up fall back to RESULT_ERROR. Inserting or reordering constants
 * changes every mapping.
 */
package syronor.hitpoint.seven.inapp;

/**
 * Android Market の応答コード。順序 (ordinal) がコードの値。
 */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	public static ResponseCode fromCode(int code) {
		ResponseCode[] values = values();
		if (code < 0 || code >= values.length) {
			return RESULT_ERROR;
		}
		return values[code];
	}
}
