/*
 * Stateless static string helpers: an MD5 hex digest, attribute extraction by regex, a %XX/%uXXXX
 * escape scheme and its inverse, URL, JSON and JavaScript escaping, quoting, and number
 * formatting.
 */
package com.cylara.mobiaudit.util;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringUtil {
	/**
	 * Hex digits are not zero-padded: a byte 0x0a adds "a", not "0a", so the result can be shorter
	 * than 32 characters. s.getBytes() uses the platform charset.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String extractAttribute(String xmlIn, String attrName) {
		// attrName goes into the regex unescaped and can match the end of a longer name, so "id"
		// finds "5" in uid="5". The first match wins and runs up to the next quote.
		String patternKeyString = attrName + "=\"(.*?)\"";
		Pattern pattern = Pattern.compile(patternKeyString);
		Matcher m = pattern.matcher(xmlIn);
		if (m.find()) {
			return m.group(1);
		}
		else {
			return null;
		}
	}

	public static String decodeAndEncode(String in) {
		// Percent escapes are decoded before HTML entities, so "%26amp;" becomes "&amp;" and then
		// "&".
		return StringEscapeUtils.unescapeHtml4(unescape(in));

	}

	/**
	 * Two nulls count as equal.
	 */
	public static boolean equalsNullSafe(String a, String b) {
		if (b != null) {
			return b.equals(a);
		}
		else {
			return (a == null);
		}

	}

	/**
	 * Unescape all escape character in a string.
	 */
	public static String unescape(String s) {
		return unescapeUnicode(s);

	}

	public static String identity(String s) {
		return s;

	}

	public static String identityCopy(String s) {
		return s;
	}

	/**
	 * Decodes HTML entities ("&amp;" gives "&"); null stays null.
	 */
	public static String unescapeHtml(String s) {
		return StringEscapeUtils.unescapeHtml4(s);
	}

	/**
	 * Escapes a text for a JavaScript string literal.
	 */
	public static String escapeForJs(String s) {
		return StringEscapeUtils.escapeEcmaScript(s);
	}

	/**
	 * Null or empty input gives "". "%uXXXX" takes four hex digits and "%XX" takes two, so
	 * "a%20b%u00e9" gives "a bé". A "%" without enough valid hex digits after it throws an
	 * unchecked exception.
	 */
	public static String unescapeUnicode(String s) {
		if (s == null || s.equals("")) {
			return "";
		}
		StringBuffer sbuf = new StringBuffer();
		sbuf.ensureCapacity(s.length());
		int i = 0;
		int len = s.length();
		while (i < len) {
			int beginIndex = s.indexOf("%", i);
			if (beginIndex == i) {
				char c;
				if (s.charAt(beginIndex + 1) == 'u') {
					// unicode
					c = (char) Integer.parseInt(
							s.substring(beginIndex + 2, beginIndex + 6), 16);
					sbuf.append(c);
					i = beginIndex + 6;
				}
				else {
					// normal ASCII char
					c = (char) Integer.parseInt(
							s.substring(beginIndex + 1, beginIndex + 3), 16);
					sbuf.append(c);
					i = beginIndex + 3;
				}
			}
			else if (beginIndex == -1) {
				sbuf.append(s.substring(i));
				i = len;
			}
			else {
				sbuf.append(s.substring(i, beginIndex));
				i = beginIndex;
			}
		}
		return sbuf.toString();
	}

	/**
	 * Escape a string.
	 */
	public static String escapeUnicode(String s) {
		// Digits and upper- or lower-case letters, non-ASCII ones included, pass through. Other
		// chars below 256 become "%" plus two lowercase hex digits (a space is "%20"), and the
		// rest become "%u" plus four. unescapeUnicode reverses this output.
		StringBuffer sbuf = new StringBuffer();
		sbuf.ensureCapacity(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			int ch = s.charAt(i);
			if (Character.isDigit((char) ch)
					|| Character.isLowerCase((char) ch)
					|| Character.isUpperCase((char) ch)) {
				sbuf.append((char) ch);
			}
			else if (ch < 256) {
				sbuf.append("%");
				if (ch < 16) {
					sbuf.append("0");
				}
				sbuf.append(Integer.toString(ch, 16));
			}
			else {
				sbuf.append("%u");
				sbuf.append(String.format(Locale.US, "%04x", (int) ch));
			}
		}
		return sbuf.toString();
	}

	public static String urlEncode(String value) {
		if (value == null) {
			return null;
		}

		String result = null;
		try {
			// URLEncoder writes spaces as "+" and a real plus as "%2B", so swapping every "+" for
			// "%20" changes only spaces.
			result = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String escapeJsonString(final String stringIn) {
		String result = null;
		if (stringIn != null) {
			// Only the double quote, newline, carriage return and tab are escaped; backslashes and
			// other control characters stay as they are.
			result = stringIn
					.replace("\"", "\\\"")
					.replace("\n", "\\n")
					.replace("\r", "\\r")
					.replace("\t", "\\t");
		}
		return result;
	}

	public static String quoteOrNull(final String stringIn) {
		String result = null;
		// Null becomes the bare literal null; other text is wrapped in quotes without escaping.
		if (stringIn == null) {
			result = "null";
		}
		else {
			result = "\"" + stringIn + "\"";
		}
		return result;
	}

	public static String quote(final String s) {
		return ("\"" + s + "\"");
	}

	/**
	 * Whole values lose their fraction: "3.0" gives "3". Other values are cut, not rounded, to two
	 * decimals in the default locale, so "2.468" gives "2.46". Unparseable or null input is
	 * returned unchanged.
	 */
	public static String formatNumber(String in) {
		String result = in;
		try {
			double out = Double.parseDouble(in);
			if ((out % 1) == 0) {
				result = String.format("%.0f", out);
			}
			else {
				NumberFormat fmt = DecimalFormat.getInstance();
				fmt.setMinimumFractionDigits(2);
				fmt.setMaximumFractionDigits(2);
				fmt.setRoundingMode(RoundingMode.DOWN);
				result = fmt.format(out);
			}
		}
		catch (Exception e) {
			// fine, not all numbers.
		}
		return result;
	}

}
