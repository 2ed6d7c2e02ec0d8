/*
 * Null-tolerant string comparison, and extraction of the src URL from iframe embed markup.
 */
package com.dorvoto.toolbox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern IFRAME_SRC_REGEX = Pattern.compile("(<iframe .*?src=(['\"]?))([^>\\s'\"]+)['\"]?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public static boolean equals(final String a, final String b) {
		if (a == null && b == null) {
			return true;
		} else if (a != null) {
			return a.equals(b);
		} else {
			return false;
		}
	}

	public static String parseIFrameSrc(final String embedIFrame) {
		String url = null;

		try {
			final Matcher matcher = IFRAME_SRC_REGEX.matcher(embedIFrame);
			matcher.find();
			// Group 3 is the src value without its quotes, so <iframe width=1 src='/embed/42'>
			// yields /embed/42. When nothing matches, group() throws, and null is returned.
			url = matcher.group(3);
		} catch (final Exception ignore) {
		}

		return url;
	}

}
