package utils.dataservice.gziplist.aggregator;

/**
 * How many Boolean values are false, as a Long.
 */
public class BooleanFalseCountAggregator extends TotalsAggregator {

	protected BooleanFalseCountAggregator(int chunk_span, boolean subAggregator) {
		super(FALSE_COUNT, chunk_span, subAggregator, 1);
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp, Object prevVal) {
		if (curVal instanceof Boolean)
			add(((Boolean) curVal) ? 0 : 1);
		else
			add(0);
	}

	@Override
	public Object getValue() {
		return Long.valueOf((long) totals[0]);
	}

}
