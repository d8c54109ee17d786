/*
 * Renders an UnknownException as a single-error XML string built from the innermost cause's
 * message, escaped for XML; handle only prints the stack trace.
 */
package com.ixsatec.platform.model.exception;

public class UnknownExceptionHandler {

	public void handle(UnknownException e) {
		e.printStackTrace();
	}

	public String serialize(UnknownException e) {
		StringBuffer sb = new StringBuffer();
		sb.append("<errors type = \"unhandled\">");
		sb.append("<error>");
		sb.append("<info>");
		Throwable cause = null;
		Throwable t = e;
		// Follows getCause down to the root so that messages from wrapping exceptions are skipped.
		while ((cause = t.getCause()) != null) {
			t = cause;
		}
		String message = t.getMessage();
		// A root message of null gets a fixed fallback text instead.
		if (message == null) {
			sb.append("未知错误 请关闭浏览器重新登录系统后重试该操作");
		} else {
			// For example, "java.io.IOException: disk full" keeps " disk full" with its leading
			// space, since 10 is the marker's length; a match at index 0 keeps the whole message.
			int index = message.lastIndexOf("Exception:");
			if (index > 0) {
				sb.append(escapeXml(message.substring(index + 10)));
			} else {
				sb.append(escapeXml(message));
			}
		}
		sb.append("</info>");
		sb.append("</error>");
		sb.append("</errors>");
		return sb.toString();
	}

	private static String escapeXml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
