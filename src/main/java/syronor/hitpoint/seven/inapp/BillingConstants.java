package syronor.hitpoint.seven.inapp;

final class BillingConstants {
	/** Market が要求 ID を返さなかったときの値 */
	static final long DEFAULT_REQUEST_ID = -1L;
}
