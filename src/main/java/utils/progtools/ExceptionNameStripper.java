package utils.progtools;

/**
 * Text of an exception for a user: its message without the exception class name, or the class's
 * simple name when there is no message.
 */
public class ExceptionNameStripper {
	public static String toFriendly(Throwable t) {
		if (t == null) return "";
		String msg = t.getMessage();
		if (msg == null || msg.trim().length() == 0) return t.getClass().getSimpleName();
		// A wrapped cause's message starts with its class name, for example "java.io.IOException: x".
		int colon = msg.indexOf(": ");
		if (colon > 0 && msg.substring(0, colon).matches("[\\w.$]+(Exception|Error)")) msg = msg.substring(colon + 2);
		return msg;
	}
}
