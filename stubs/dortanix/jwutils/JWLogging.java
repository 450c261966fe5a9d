package dortanix.jwutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import dortanix.logging.LogPoller;

/**
 * Stand-in for the launcher's process result log: each result is a line (time, app, code, trace)
 * in process-results.log in the launcher's logs folder, where a LogPoller finds it.
 */
public class JWLogging {

	private static final StringBuilder TRACE = new StringBuilder();

	private static File getResultsFile() {
		return new File(JWSystem.getAllAppLoggingFolder(), "process-results.log");
	}

	public static LogPoller newLogPoller() {
		return new LogPoller(getResultsFile());
	}

	/** Adds the stack trace to the next result this app writes */
	public static synchronized void appendProcessTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		TRACE.append(sw);
	}

	public static synchronized void writeProcessResult(int code) {
		writeProcessResult(JWSystem.getMyAppName(), code, TRACE.toString());
		TRACE.setLength(0);
	}

	public static synchronized void writeProcessResult(String appName, int code, String trace) {
		try (FileWriter out = new FileWriter(getResultsFile(), true)) {
			out.write(System.currentTimeMillis() + "\t" + appName + "\t" + code + "\t"
					+ trace.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", " ") + "\n");
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
}
