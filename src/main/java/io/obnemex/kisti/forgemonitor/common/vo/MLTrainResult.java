/*
 * Pairs a model's bytes with their checksum; a checksum that does not match the bytes makes
 * reading the train result fail.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

public class MLTrainResult {
	/**
	 * Lower-case hex SHA-256 of modelData.
	 */
	private String checksum;
	private byte[] modelData;

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public byte[] getModelData() {
		return modelData;
	}

	public void setModelData(byte[] modelData) {
		this.modelData = modelData;
	}
}
