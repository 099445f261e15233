/*
 * Hands out random 64-bit nonces and remembers them process-wide. release forgets one and tells
 * whether it was known, so each nonce is accepted once.
 */
package syronor.hitpoint.seven.inapp;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Market への要求に付ける nonce。応答で返ってきたものだけを受け付ける。
 */
final class NonceGenerator {
	private static final SecureRandom random = new SecureRandom();
	private static final HashSet<Long> known = new HashSet<Long>();

	static long generate() {
		long nonce = random.nextLong();
		known.add(nonce);
		return nonce;
	}

	/** 覚えていた nonce なら忘れて true */
	static boolean release(long nonce) {
		return known.remove(nonce);
	}
}
