/*
 * Stand-in for the client SDK's transaction helper (no registry serves the SDK).
 */
package io.obnemex.coinstack;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;

public class TransactionUtil {
	/**
	 * The id of a raw transaction in hex: its double SHA-256, byte-reversed.
	 */
	public static String getTransactionHash(String rawTx) {
		return Sha256Hash.wrapReversed(Sha256Hash.hashTwice(Utils.HEX.decode(rawTx))).toString();
	}
}
