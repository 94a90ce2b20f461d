/*
 * Stand-in for the client SDK's exception (no registry serves the SDK): a key or an address that
 * can't be read.
 */
package io.obnemex.coinstack.exception;

public class MalformedInputException extends CoinStackException {
	private static final long serialVersionUID = 1L;

	public MalformedInputException(String message) {
		super(message);
	}
}
