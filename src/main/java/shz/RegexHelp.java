/*
 * Returns one capture group from the first match of a regex, e.g. find("a12", 0, "(\\d+)", 1)
 * gives "12". The pattern is compiled again on every call.
 */
package shz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexHelp {
	private RegexHelp() {
		throw new IllegalStateException();
	}
	/**
	 * 首个匹配的指定分组, 无匹配时返回null
	 * @param flags Pattern的匹配标志
	 */
	public static String find(String input, int flags, String regex, int group) {
		if(input == null) return null;
		Matcher matcher = Pattern.compile(regex, flags).matcher(input);
		// Group 0 is the whole match; a group number greater than the pattern's group count throws
		// IndexOutOfBoundsException.
		return matcher.find() ? matcher.group(group) : null;
	}
}
