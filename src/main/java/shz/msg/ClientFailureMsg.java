/*
 * Failure message fixed to status 400, with a guard that throws it as a PRException with no cause.
 */
package shz.msg;

import shz.Help;
import shz.PRException;

/**
 * 客户端失败(400)
 */
public class ClientFailureMsg extends FailureMsg {
	public ClientFailureMsg(String msg) {
		super(400, msg);
	}
	public static void requireNon(boolean fail, String format, Object... args) {
		// The message is formatted only when fail is true, e.g. ("缺少%s", "id") gives "缺少id".
		if(fail) throw new PRException(new ClientFailureMsg(Help.format(format, args)), null);
	}
}
