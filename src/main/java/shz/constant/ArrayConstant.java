/*
 * Shared zero-length arrays, such as an empty parameter-type or argument list for reflection;
 * empty arrays cannot be changed, so sharing them is harmless.
 */
package shz.constant;

public final class ArrayConstant {
	private ArrayConstant() {
		throw new IllegalStateException();
	}
	public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
