/*
 * Stand-in for the client SDK's credentials (no registry serves the SDK). The node stand-in checks
 * none: no sign-in service is rebuilt.
 */
package io.obnemex.coinstack.model;

public interface CredentialsProvider {
	String getAccessKey();

	String getSecretKey();
}
