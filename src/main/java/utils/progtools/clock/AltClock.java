package utils.progtools.clock;

/**
 * Another source of the current time in ms, for code that must not read the system clock
 * directly.
 */
public interface AltClock {
	long getTime();
}
