package org.welvovan.common;

import java.util.Comparator;

/**
 * Natural order: runs of digits compare by their number, the rest as text ignoring case,
 * so "Chapter 2" comes before "Chapter 10".
 */
public class AlphanumComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		return compareStrings(s1, s2);
	}

	private static boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	/** The run of digits or of other characters that starts at pos. */
	private static String getChunk(String s, int pos) {
		int end = pos;
		boolean digits = isDigit(s.charAt(pos));
		while (end < s.length() && isDigit(s.charAt(end)) == digits)
			end++;
		return s.substring(pos, end);
	}

	/** The digits without their leading zeros, one digit at least ("007" gives "7", "000" gives "0"). */
	private static String withoutLeadingZeros(String digits) {
		int i = 0;
		while (i < digits.length() - 1 && digits.charAt(i) == '0')
			i++;
		return digits.substring(i);
	}

	public static int compareStrings(String s1, String s2) {
		if (s1 == null || s2 == null)
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		int i1 = 0, i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			String c1 = getChunk(s1, i1);
			String c2 = getChunk(s2, i2);
			i1 += c1.length();
			i2 += c2.length();
			int res;
			if (isDigit(c1.charAt(0)) && isDigit(c2.charAt(0))) {
				// leading zeros do not count; a longer number is the bigger one
				String n1 = withoutLeadingZeros(c1);
				String n2 = withoutLeadingZeros(c2);
				res = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
			} else
				res = c1.compareToIgnoreCase(c2);
			if (res != 0)
				return res;
		}
		return (s1.length() - i1) - (s2.length() - i2);
	}
}
