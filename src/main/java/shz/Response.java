/*
 * Immutable result with a status code, message and payload; the getter names give the JSON keys
 * code, msg and data that ServletHelpTest reads.
 */
package shz;

public class Response<T> {
	private final int code;
	private final String msg;
	private final T data;

	/**
	 * @param code http状态码, 成功为200
	 */
	public Response(int code, String msg, T data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}
	public int getCode() {
		return code;
	}
	public String getMsg() {
		return msg;
	}
	public T getData() {
		return data;
	}
}
