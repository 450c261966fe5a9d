package utils.progtools.clock;

/**
 * Source of the current time in ms, so a user such as TimeoutMap can run on another clock.
 */
public interface ClockProvider {
	long getTime();
}
