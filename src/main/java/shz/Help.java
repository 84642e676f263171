/*
 * Thin wrapper over String.format, used to build failure messages.
 */
package shz;

public final class Help {
	private Help() {
		throw new IllegalStateException();
	}
	public static String format(String format, Object... args) {
		return String.format(format, args);
	}
}
