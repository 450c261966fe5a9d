/*
 * Exposes one shared Time instance; time() returns its lap().
 */
package utils.progtools.time;

import utils.progtools.time.Time;

public class SingleTimeInstance {
	static final Time INSTANCE = new Time();

	public static long time() {
		return INSTANCE.lap();
	}
}
