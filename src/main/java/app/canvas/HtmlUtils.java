package app.canvas;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	/**
	 * Group 3 is the src value, ending at whitespace, '>' or a quote. The reluctant .*? makes the
	 * first src= after the first "<iframe " win.
	 */
	private static final Pattern IFRAME_SRC_PATTERN = Pattern.compile("(<iframe .*?src=(['\"]?))([^>\\s'\"]+)['\"]?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static boolean equalsNullSafe(String first, String second) {
		if (first == null && second == null) {
			return true;
		} else if (first != null) {
			return first.equals(second);
		}
		return false;
	}

	/**
	 * Returns null when nothing matches or html is null.
	 */
	public static String extractIframeSrc(String html) {
		try {
			Matcher matcher = IFRAME_SRC_PATTERN.matcher(html);
			matcher.find();
			return matcher.group(3);
		} catch (Exception e) {
			return null;
		}
	}
}
