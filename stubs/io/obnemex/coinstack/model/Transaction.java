/*
 * Stand-in for the client SDK's transaction (no registry serves the SDK), as the node stand-in
 * reports it.
 */
package io.obnemex.coinstack.model;

public class Transaction {
	private String id;
	/**
	 * Ids of the blocks that hold it; empty while unconfirmed.
	 */
	private String[] blockIds;
	private Input[] inputs;
	private Output[] outputs;

	public Transaction() {
	}

	public Transaction(String id, String[] blockIds, Input[] inputs, Output[] outputs) {
		this.id = id;
		this.blockIds = blockIds;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public String getId() {
		return id;
	}

	public String[] getBlockIds() {
		return blockIds;
	}

	public Input[] getInputs() {
		return inputs;
	}

	public Output[] getOutputs() {
		return outputs;
	}
}
