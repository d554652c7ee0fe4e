/*
 * True for null or zero-length strings; whitespace alone counts as content.
 */
package scanclient.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean nullOrEmpty(final String s) {
		return s == null || s.isEmpty();
	}
}
