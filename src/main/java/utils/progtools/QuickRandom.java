package utils.progtools;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for non-security uses.
 */
public class QuickRandom {
	/** From 0 up to but not including bound. */
	public static int nextPosInt(int bound) {
		return ThreadLocalRandom.current().nextInt(bound);
	}
}
