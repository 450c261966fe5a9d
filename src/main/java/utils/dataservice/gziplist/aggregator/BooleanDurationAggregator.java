package utils.dataservice.gziplist.aggregator;

/**
 * Total time a Boolean value was true: each value counts from the time of the one before while
 * that one was true. At the end of a query the time from the last value (or from the query start
 * when there was none and the value before the query, prevValue, was true) to the query end is
 * added if the value is still true.
 */
public class BooleanDurationAggregator extends TotalsAggregator {

	private Object lastValue;
	private double lastTime = Double.NaN;

	protected BooleanDurationAggregator(int chunk_span, boolean subAggregator, Object prevValue) {
		super(BOOLEAN_STATE_DURATION, chunk_span, subAggregator, 1);
		lastValue = prevValue;
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp, Object prevVal) {
		if (curVal instanceof Boolean) {
			add(Boolean.TRUE.equals(prevVal) && !Double.isNaN(prevTimestamp) ? timestamp - prevTimestamp : 0);
			lastValue = curVal;
			lastTime = timestamp;
		} else
			add(0);
	}

	@Override
	public void finished(AggregateQueryMetadata query) {
		if (query != null && Boolean.TRUE.equals(lastValue)) {
			double from = Double.isNaN(lastTime) ? query.startTime : lastTime;
			if (query.endTime > from)
				totals[0] += query.endTime - from;
		}
	}

	@Override
	public Object getValue() {
		return Double.valueOf(totals[0]);
	}

}
