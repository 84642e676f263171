/*
 * Sentinel object, compared by identity, that ToObject.parse returns for unsupported types.
 */
package shz.constant;

public final class NullConstant {
	private NullConstant() {
		throw new IllegalStateException();
	}
	// 表示无法按简单类型解析
	public static final Object OBJECT = new Object();
}
