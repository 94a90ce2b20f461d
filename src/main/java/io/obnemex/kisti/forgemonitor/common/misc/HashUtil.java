package io.obnemex.kisti.forgemonitor.common.misc;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class HashUtil {
	private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

	public static byte[] getSha256Hash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex of the SHA-256 hash of data.
	 */
	public static String getHexstringSha256(byte[] data) {
		return HEX.encode(getSha256Hash(data));
	}

	public static byte[] hexToBytes(String hex) {
		return HEX.decode(hex.toLowerCase());
	}

	/**
	 * Hex of the hash with its bytes reversed, the form in which transaction ids are shown.
	 */
	public static String littleEndianHashToHex(byte[] hash) {
		byte[] reversed = Arrays.copyOf(hash, hash.length);
		Bytes.reverse(reversed);
		return HEX.encode(reversed);
	}
}
