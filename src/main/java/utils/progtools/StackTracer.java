package utils.progtools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text.
 */
public class StackTracer {
	public static String getStacktrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The stack of the calling thread. */
	public static String getStacktrace() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Skips getStackTrace and this method.
		for (int i = 2; i < stack.length; i++) sb.append("\tat ").append(stack[i]).append("\n");
		return sb.toString();
	}
}
