/*
 * A PrintStream that prefixes each println line with a timestamp and, by default, the milliseconds
 * since the previous line, right-aligned in five characters. The timestamp comes from an optional
 * CheapTimingProvider. If the provider throws, it is dropped for good and later lines use the
 * local clock.
 */
package valriza.progtools;

import java.io.OutputStream;
import java.io.PrintStream;

public class CheapTimingPrintStream extends PrintStream {
	/** Set once a CheapTimingPrintStream has been put in front of stdout. */
	public static boolean usedForStdout = false;
	long previous = getMillis();
	boolean showDelta = true;

	public void setShowDelta(boolean showDelta) {
		this.showDelta = showDelta;
	}

	public CheapTimingPrintStream(OutputStream out) {
		super(out);
	}

	private CheapTimingProvider provider;

	public void setProvider(CheapTimingProvider provider) {
		this.provider = provider;
	}

	public long getMillis() {
		// Keeps only the last 10,000,000 ms of wall time and adds an offset, so values fall
		// between 80,000,000 and 89,999,999 and always print with eight digits.
		return (System.currentTimeMillis() % 10000000) + 80000000;
	}

	@Override
	public void println(Object o) {
		long now = getMillis();
		StringBuilder sb = new StringBuilder();
		if (provider != null) {
			try {
				sb.append(provider.getCheapTime());
			} catch (Exception x) {
				provider = null;
				System.out.println("[TimingPrintStream] Had to abort provider due to exception: " + x);
				x.printStackTrace();
			}
		} else {
			sb.append(now);
		}
		if (showDelta) {
			sb.append(" (+");
			long delta = now - previous;
			String s = delta + "";
			int spaces = 5 - s.length();
			for (int i = 0; i < spaces; i++) {
				sb.append(' ');
			}
			sb.append(s);
			sb.append(") ");
		} else {
			sb.append(' ');
		}
		sb.append(o);
		super.println(sb);
		previous = now;
	}

	@Override
	public void println(String s) {
		println((Object) s);
	}
}
