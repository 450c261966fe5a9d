package dortanix.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import dortanix.jwutils.JWLogging;

/**
 * Stand-in for the launcher's process log writer: messages, errors and traces go to the log file,
 * and the result is also written as a process result of the named process.
 */
public class ProcessOutputUtil {

	private final String name;
	private final PrintStream out;

	public ProcessOutputUtil(String name, File logFile) throws FileNotFoundException {
		this.name = name;
		this.out = new PrintStream(new FileOutputStream(logFile, true), true);
	}

	public PrintStream getPrintStream() {
		return out;
	}

	/** Marks the start of output written straight to the print stream */
	public void startLogMessage() {
		out.println("[" + name + "] >>>");
	}

	public void endLogMessage() {
		out.println("[" + name + "] <<<");
	}

	public void logMessage(String msg) {
		out.println("[" + name + "] " + msg);
	}

	public void logError(String err) {
		out.println("[" + name + "] ERROR " + err);
	}

	public void logStackTrace(Throwable t) {
		t.printStackTrace(out);
	}

	public void writeResult(int code) {
		out.println("[" + name + "] Result " + code);
		JWLogging.writeProcessResult(name, code, "");
	}

	public void close() {
		out.close();
	}
}
