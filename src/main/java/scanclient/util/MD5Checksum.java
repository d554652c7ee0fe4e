/*
 * Computes the SHA-256 digest of a string's UTF-8 bytes and returns it as lower-case hex, 64
 * characters for the 32-byte digest.
 */
package scanclient.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class MD5Checksum {

	private MD5Checksum() {
	}

	/**
	 * @return the lower-case hex SHA-256 of the string's UTF-8 bytes
	 */
	public static String getSHA256ChecksumStringUTF8(final String value) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
