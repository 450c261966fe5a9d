package utils.swing.utils;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Calls listeners on the event dispatch thread at a fixed interval, one shared timer per
 * interval, for things that repaint periodically (clocks, durations).
 */
public class SwingRepaintTimer {

	private static final Map<Integer, Timer> timers = new HashMap<>();

	public static synchronized void register(ActionListener listener, int intervalMillis) {
		Timer timer = timers.get(intervalMillis);
		if (timer == null) {
			timer = new Timer(intervalMillis, null);
			timers.put(intervalMillis, timer);
			timer.start();
		}
		timer.addActionListener(listener);
	}
}
