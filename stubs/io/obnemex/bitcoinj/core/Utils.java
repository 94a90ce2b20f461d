/*
 * Stand-in for the repackaged bitcoinj Utils that the client SDK ships (no registry serves that
 * package); bitcoinj-core does the work.
 */
package io.obnemex.bitcoinj.core;

public class Utils {
	/**
	 * RIPEMD-160 of the SHA-256 of the input.
	 */
	public static byte[] sha256hash160(byte[] input) {
		return org.bitcoinj.core.Utils.sha256hash160(input);
	}
}
