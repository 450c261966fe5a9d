package utils.stream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valriza.progtools.CheapTimingProvider;

/**
 * An OutputStream that copies each line written to it to several PrintStreams, each line
 * headed by the time (from the CheapTimingProvider when one is set), optionally the ms since
 * the previous line and the writing thread's group.
 */
public class MultiPrinter extends OutputStream {
	private final ArrayList<PrintStream> dateStreams = new ArrayList<PrintStream>();
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private boolean showDiffs = false;
	private boolean includeThreadGroup = false;
	private CheapTimingProvider provider;
	private long last = System.currentTimeMillis();

	public synchronized void addDateStream(PrintStream p) {
		dateStreams.add(p);
	}

	public void setShowDiffs(boolean b) {
		showDiffs = b;
	}

	public void includeThreadGroup(boolean b) {
		includeThreadGroup = b;
	}

	public void setCheapTimingProvider(CheapTimingProvider provider) {
		this.provider = provider;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			printLine();
		} else if (b != '\r') {
			line.write(b);
		}
	}

	@Override
	public synchronized void flush() {
		for (PrintStream p : dateStreams) p.flush();
	}

	private void printLine() {
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		CheapTimingProvider p = provider;
		sb.append(p != null ? p.getCheapTime() : format.format(new Date(now)));
		if (showDiffs) sb.append(" (+").append(now - last).append(')');
		if (includeThreadGroup) {
			ThreadGroup tg = Thread.currentThread().getThreadGroup();
			sb.append(" [").append(tg == null ? "" : tg.getName()).append(']');
		}
		sb.append(' ').append(line.toString());
		line.reset();
		last = now;
		for (PrintStream ps : dateStreams) ps.println(sb);
	}
}
