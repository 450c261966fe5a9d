package utils.dataservice.gziplist.aggregator;

/**
 * How many Boolean values are true, as a Long.
 */
public class BooleanTrueCountAggregator extends TotalsAggregator {

	protected BooleanTrueCountAggregator(int chunk_span, boolean subAggregator) {
		super(TRUE_COUNT, chunk_span, subAggregator, 1);
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp, Object prevVal) {
		if (curVal instanceof Boolean)
			add(((Boolean) curVal) ? 1 : 0);
		else
			add(0);
	}

	@Override
	public Object getValue() {
		return Long.valueOf((long) totals[0]);
	}

}
