package dortanix.logging;

/**
 * Stand-in for the launcher's record of a result that a process reported (see LogPoller).
 */
public class ProcessResult {

	public static final int SUCCESS = 1;
	public static final int ERROR = 2;
	public static final int AUTOUPDATE_FAILED = 3;
	public static final int LAUNCHED_OK = 4;

	public StringBuffer logMessages = new StringBuffer();
	public StringBuffer logErrors = new StringBuffer();
	public String stacktrace;
	/** The app that reported it */
	public String source;
	public int code;
	public long time;

	public boolean isLaunchedOK() {
		return code == LAUNCHED_OK;
	}

	public boolean isOK() {
		return code == SUCCESS || code == LAUNCHED_OK;
	}

	public boolean isError() {
		return code == ERROR || code == AUTOUPDATE_FAILED;
	}

	public String getErrors() {
		return logErrors + (stacktrace != null ? stacktrace : "");
	}

	public String toString() {
		return "ProcessResult[" + source + " code " + code + " at " + time + "] " + getErrors();
	}
}
