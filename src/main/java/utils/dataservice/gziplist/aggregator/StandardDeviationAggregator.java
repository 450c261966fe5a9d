package utils.dataservice.gziplist.aggregator;

/**
 * Population standard deviation of numeric values, skipping NaN; NaN when there are none.
 */
public class StandardDeviationAggregator extends TotalsAggregator {

	protected StandardDeviationAggregator(int chunk_span, boolean subAggregator) {
		// totals: count, sum, sum of squares
		super(STANDARD_DEVIATION, chunk_span, subAggregator, 3);
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp, Object prevVal) {
		double v = curVal instanceof Number ? ((Number) curVal).doubleValue() : Double.NaN;
		if (!Double.isNaN(v))
			add(1, v, v * v);
		else
			add(0, 0, 0);
	}

	@Override
	public Object getValue() {
		double n = totals[0];
		if (n == 0)
			return Double.valueOf(Double.NaN);
		double mean = totals[1] / n;
		return Double.valueOf(Math.sqrt(Math.max(0, totals[2] / n - mean * mean)));
	}

}
