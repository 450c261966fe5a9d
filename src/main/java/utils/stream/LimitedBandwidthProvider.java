package utils.stream;

/**
 * Tells a LimitedBandwidthOutputStream how much of the bandwidth it may use now.
 */
public interface LimitedBandwidthProvider {
	/** Percent, 100 meaning no limit. */
	int getPercentBwUsage();
}
