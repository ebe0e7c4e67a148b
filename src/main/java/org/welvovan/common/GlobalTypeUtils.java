package org.welvovan.common;

/**
 * Parses text, with a default for what is empty or not a number.
 */
public class GlobalTypeUtils {

	public static long getLongDef(String value, long def) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int getIntDef(String value, int def) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** "true"/"1" and "false"/"0", in any case; anything else gives def. */
	public static boolean getBoolDef(String value, boolean def) {
		if (value == null)
			return def;
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equals("1"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equals("0"))
			return false;
		return def;
	}
}
