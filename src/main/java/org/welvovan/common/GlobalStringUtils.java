package org.welvovan.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: emptiness, time lengths, hashes, HTML to text.
 */
public class GlobalStringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * The time from start to end (milliseconds), as "1 h 2 m 3 s" with the given words; hours and
	 * minutes only when there are any.
	 */
	public static String getTimeLength(long start, long end, String hourWord, String minWord, String secWord) {
		long sec = Math.max(0, end - start) / 1000;
		StringBuilder sb = new StringBuilder();
		if (sec >= 3600)
			sb.append(sec / 3600).append(' ').append(hourWord).append(' ');
		if (sec >= 60)
			sb.append(sec / 60 % 60).append(' ').append(minWord).append(' ');
		sb.append(sec % 60).append(' ').append(secWord);
		return sb.toString();
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** MD5 as 32 lower-case hex digits. */
	public static String md5Hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(s))
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	/**
	 * MD5 written byte by byte in hex without leading zeros, so it is shorter than 32 digits
	 * when a byte is below 0x10. The sync server and the stored chapter hashes use this form.
	 */
	public static String getWrongStringToMD5(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(s))
			sb.append(Integer.toHexString(b & 0xFF));
		return sb.toString();
	}

	/** Removes the parts in round brackets: all of them, or only the first. */
	public static String removeBraces(String s, boolean all) {
		return all ? s.replaceAll("\\([^)]*\\)", "") : s.replaceFirst("\\([^)]*\\)", "");
	}

	/** Text of an HTML fragment: line breaks become new lines, other tags are dropped. */
	public static String fromHtmlToString(String html) {
		if (html == null)
			return null;
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
	}
}
