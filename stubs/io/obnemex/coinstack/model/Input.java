/*
 * Stand-in for the client SDK's transaction input (no registry serves the SDK).
 */
package io.obnemex.coinstack.model;

public class Input {
	/**
	 * Address of the output that this input spends.
	 */
	private String outputAddress;

	public Input() {
	}

	public Input(String outputAddress) {
		this.outputAddress = outputAddress;
	}

	public String getOutputAddress() {
		return outputAddress;
	}
}
