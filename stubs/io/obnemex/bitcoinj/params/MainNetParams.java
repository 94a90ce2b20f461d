/*
 * Stand-in for the repackaged bitcoinj MainNetParams that the client SDK ships (no registry serves
 * that package); bitcoinj-core's main network parameters.
 */
package io.obnemex.bitcoinj.params;

import org.bitcoinj.core.NetworkParameters;

public class MainNetParams {
	public static NetworkParameters get() {
		return org.bitcoinj.params.MainNetParams.get();
	}
}
