/*
 * Stand-in for the client SDK's transaction output (no registry serves the SDK).
 */
package io.obnemex.coinstack.model;

public class Output {
	private String transactionId;
	private long index;
	/**
	 * Null on the OP_RETURN output.
	 */
	private String address;
	private long value;
	/**
	 * The OP_RETURN payload; null on the other outputs.
	 */
	private byte[] data;

	public Output() {
	}

	public Output(String transactionId, long index, String address, long value, byte[] data) {
		this.transactionId = transactionId;
		this.index = index;
		this.address = address;
		this.value = value;
		this.data = data;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public long getIndex() {
		return index;
	}

	public String getAddress() {
		return address;
	}

	public long getValue() {
		return value;
	}

	public byte[] getData() {
		return data;
	}
}
