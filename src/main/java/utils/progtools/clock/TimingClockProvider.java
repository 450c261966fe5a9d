package utils.progtools.clock;

/**
 * Gives TimingClock time to users of a ClockProvider.
 */
public class TimingClockProvider implements ClockProvider {
	@Override
	public long getTime() {
		return TimingClock.currentTimeMillis();
	}
}
