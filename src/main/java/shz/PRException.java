/*
 * Unchecked exception that carries a FailureMsg, whose code and message become the HTTP status and
 * text of an error Response.
 */
package shz;

import java.util.function.Consumer;

import shz.msg.FailureMsg;

public class PRException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final FailureMsg msg;

	public PRException(FailureMsg msg, Throwable cause) {
		// The FailureMsg must not be null, because its message is read for the exception message.
		super(msg.msg(), cause);
		this.msg = msg;
	}
	/**
	 * 本身为PRException时返回自身, 否则包装为服务端失败(500)
	 */
	public static PRException of(Throwable t) {
		// Wrapping is idempotent, so nested calls never stack PRExceptions; the message of a
		// wrapped exception may be null.
		return t instanceof PRException ? (PRException) t : new PRException(new FailureMsg(500, t.getMessage()), t);
	}
	public FailureMsg msg() {
		return msg;
	}
	/**
	 * The consumer runs first, for example to log the error, and must not be null; the Response
	 * that is returned has no data.
	 */
	public Response<Void> exceptionCaught(Consumer<PRException> consumer) {
		consumer.accept(this);
		return new Response<>(msg.code(), msg.msg(), null);
	}
}
