package com.syrorio.nodelink;

/**
 * Made before a loop and called once a pass (LOOP); reports a loop that spins (a million passes
 * within a second) once, with its stack, and sets BROKEN to turn on the extra tracing.
 */
public class InfiniteLoop {

	public static boolean BROKEN = false;

	private static final int PASSES = 1000000;

	private int passes = 0;
	private long since = System.currentTimeMillis();
	private boolean reported = false;

	public void LOOP() {
		if (++passes < PASSES) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - since < 1000L && !reported) {
			reported = true;
			BROKEN = true;
			new Exception("[InfiniteLoop] Loop spinning (" + PASSES + " passes in " + (now - since) + "ms)").printStackTrace();
		}
		passes = 0;
		since = now;
	}
}
