package utils.progtools.time;

import java.util.LinkedHashMap;

/**
 * Named timers: stop adds the ms since the matching start to that name's TimeValue.
 */
public class TimeSet {
	private final LinkedHashMap<String, TimeValue> values = new LinkedHashMap<String, TimeValue>();

	public synchronized void start(String name) {
		TimeValue value = values.get(name);
		if (value == null) {
			value = new TimeValue();
			values.put(name, value);
		}
		value.time.reset();
	}

	public synchronized void stop(String name) {
		TimeValue value = values.get(name);
		if (value == null) return;
		value.lastTime = value.time.lap();
		value.totalTime += value.lastTime;
		value.calls++;
	}

	public static String padRight(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}

	public static String padLeft(String s, int width) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() + s.length() < width) sb.append(' ');
		return sb.append(s).toString();
	}
}
