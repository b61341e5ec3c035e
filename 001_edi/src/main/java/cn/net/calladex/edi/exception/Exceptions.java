package cn.net.calladex.edi.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class Exceptions {

	/**
	 * 异常堆栈转字符串
	 */
	public static String getStackTraceAsString(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
