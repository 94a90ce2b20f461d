/*
 * Stand-in for the client SDK's amount helper (no registry serves the SDK).
 */
package io.obnemex.coinstack;

import java.math.BigDecimal;

public class Math {
	/**
	 * A coin amount as text, such as "0.0001", in satoshi (10,000).
	 */
	public static long convertToSatoshi(String coins) {
		return new BigDecimal(coins).movePointRight(8).longValueExact();
	}
}
