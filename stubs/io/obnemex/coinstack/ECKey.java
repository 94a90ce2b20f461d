/*
 * Stand-in for the client SDK's key helper (no registry serves the SDK): WIF mainnet private keys,
 * compressed public keys and P2PKH addresses; bitcoinj-core does the work.
 */
package io.obnemex.coinstack;

import io.obnemex.coinstack.exception.MalformedInputException;

import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.params.MainNetParams;

public class ECKey {

	public static String createNewPrivateKey() {
		return new org.bitcoinj.core.ECKey().getPrivateKeyAsWiF(MainNetParams.get());
	}

	public static byte[] derivePubKey(String privateKeyWIF, boolean compressed) throws MalformedInputException {
		return org.bitcoinj.core.ECKey.fromPrivate(fromWIF(privateKeyWIF).getPrivKey(), compressed).getPubKey();
	}

	/**
	 * The P2PKH address of the compressed public key.
	 */
	public static String deriveAddress(String privateKeyWIF) throws MalformedInputException {
		return LegacyAddress.fromKey(MainNetParams.get(), signingKey(privateKeyWIF)).toBase58();
	}

	/**
	 * The key with its compressed public key, which signs for deriveAddress's address.
	 */
	static org.bitcoinj.core.ECKey signingKey(String privateKeyWIF) throws MalformedInputException {
		return org.bitcoinj.core.ECKey.fromPrivate(fromWIF(privateKeyWIF).getPrivKey(), true);
	}

	private static org.bitcoinj.core.ECKey fromWIF(String privateKeyWIF) throws MalformedInputException {
		try {
			return DumpedPrivateKey.fromBase58(MainNetParams.get(), privateKeyWIF).getKey();
		} catch (RuntimeException e) {
			throw new MalformedInputException("Malformed private key: " + e.getMessage());
		}
	}
}
