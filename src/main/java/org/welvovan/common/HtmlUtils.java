/*
 * Turns HTML character references into their characters: numeric ones are parsed, named ones are
 * looked up in a fixed table.
 */
package org.welvovan.common;

import java.util.HashMap;

/**
 * Decodes HTML character references.
 */
public class HtmlUtils {

	/**
	 * Names and characters pair up by index, so the two arrays must stay the same length and
	 * order.
	 */
	private static final HashMap<String, Character> ENTITIES = new HashMap<String, Character>();
	static {
		String[] names = { "amp", "lt", "gt", "quot", "apos", "nbsp", "laquo", "raquo", "copy", "hellip", "mdash", "ndash" };
		char[] chars = { '&', '<', '>', '"', '\'', ' ', '\u00AB', '\u00BB', '\u00A9', '\u2026', '\u2014', '\u2013' };
		for (int i = 0; i < names.length; i++)
			ENTITIES.put(names[i], chars[i]);
	}

	/** "&amp;", "&#39;", "&#x27;" and the like become their characters; unknown ones stay. */
	public static String unescape(String s) {
		// Text without any ampersand is returned as the same object, skipping the copy.
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			int semi = ch == '&' ? s.indexOf(';', i) : -1;
			// A reference needs a non-empty name and its semicolon within ten characters of the
			// ampersand: "&amp;" qualifies, while "&;" is copied as it is.
			if (semi > i + 1 && semi - i <= 10) {
				String ent = s.substring(i + 1, semi);
				Character rep = null;
				try {
					if (ent.startsWith("#x") || ent.startsWith("#X"))
						rep = (char) Integer.parseInt(ent.substring(2), 16);
					else if (ent.startsWith("#"))
						rep = (char) Integer.parseInt(ent.substring(1));
					else
						rep = ENTITIES.get(ent);
				} catch (NumberFormatException e) {
					rep = null;
				}
				if (rep != null) {
					sb.append(rep.charValue());
					i = semi + 1;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}
}
