/*
 * Stand-in for the repackaged bitcoinj Address that the client SDK ships (no registry serves that
 * package); bitcoinj-core does the work.
 */
package io.obnemex.bitcoinj.core;

import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.NetworkParameters;

public class Address {
	private final LegacyAddress address;

	/**
	 * The P2PKH address of a public key hash.
	 */
	public Address(NetworkParameters params, byte[] hash160) {
		this.address = LegacyAddress.fromPubKeyHash(params, hash160);
	}

	@Override
	public String toString() {
		return address.toBase58();
	}
}
