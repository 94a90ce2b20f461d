/*
 * Stand-in for the repackaged commons-codec Hex that the client SDK ships (no registry serves that
 * package); Guava does the encoding.
 */
package io.obnemex.apache.commons.codec.binary;

import com.google.common.io.BaseEncoding;

public class Hex {
	public static String encodeHexString(byte[] data) {
		return BaseEncoding.base16().lowerCase().encode(data);
	}
}
