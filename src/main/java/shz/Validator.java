/*
 * Null-safe emptiness and blank checks for strings, arrays and maps.
 */
package shz;

import java.util.Arrays;
import java.util.Map;

public final class Validator {
	private Validator() {
		throw new IllegalStateException();
	}
	public static boolean isBlank(String s) {
		// trim drops leading and trailing characters up to ' ', so "\t " counts as blank.
		return s == null || s.trim().isEmpty();
	}
	public static boolean nonBlank(String s) {
		return !isBlank(s);
	}
	/**
	 * 数组为null, 空或元素均为空白
	 */
	public static boolean isBlank(String[] array) {
		// Example: {" ", null} is blank, while {" ", "a"} is not.
		return isEmpty(array) || Arrays.stream(array).allMatch(Validator::isBlank);
	}
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
	/**
	 * Checks only that the map is non-null and non-empty; its values are not examined.
	 */
	public static boolean nonBlank(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}
}
