/*
 * Immutable pair of an HTTP status code and a message, carried by PRException.
 */
package shz.msg;

/**
 * 失败信息, code为http状态码
 */
public class FailureMsg {
	private final int code;
	private final String msg;

	public FailureMsg(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
	public int code() {
		return code;
	}
	public String msg() {
		return msg;
	}
}
