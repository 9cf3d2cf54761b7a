// Stand-in for the billing library's Security helper: only the nonce that a restore request
// carries is needed here.
package com.evlador.War;

import java.security.SecureRandom;

public class Security {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static long generateNonce() {
		return RANDOM.nextLong();
	}
}
