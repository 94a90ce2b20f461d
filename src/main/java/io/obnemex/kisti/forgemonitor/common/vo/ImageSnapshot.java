/*
 * Holds raw image bytes for a job; toString shows only their count, with null counted as 0 bytes.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

public class ImageSnapshot {
	private byte[] imageData;

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	@Override
	public String toString() {
		return "ImageSnapshot [" + (null == imageData ? 0 : imageData.length) + " bytes]";
	}
}
