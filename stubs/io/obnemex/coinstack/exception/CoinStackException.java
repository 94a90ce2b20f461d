/*
 * Stand-in for the client SDK's exception (no registry serves the SDK): a node call or a
 * transaction that failed, with the reason.
 */
package io.obnemex.coinstack.exception;

public class CoinStackException extends Exception {
	private static final long serialVersionUID = 1L;

	public CoinStackException(String message) {
		super(message);
	}

	public String getDetailedMessage() {
		return getMessage();
	}
}
