/*
 * Stand-in for the client SDK's endpoint type (no registry serves the SDK): where the node is.
 */
package io.obnemex.coinstack;

import java.security.PublicKey;

public interface AbstractEndpoint {
	String endpoint();

	boolean mainnet();

	PublicKey getPublicKey();
}
