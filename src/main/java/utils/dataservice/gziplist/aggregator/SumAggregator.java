package utils.dataservice.gziplist.aggregator;

/**
 * Sum of numeric values, skipping NaN.
 */
public class SumAggregator extends TotalsAggregator {

	protected SumAggregator(int chunk_span, boolean subAggregator) {
		super(SUM, chunk_span, subAggregator, 1);
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp, Object prevVal) {
		if (curVal instanceof Number && !Double.isNaN(((Number) curVal).doubleValue()))
			add(((Number) curVal).doubleValue());
		else
			add(0);
	}

	@Override
	public Object getValue() {
		return Double.valueOf(totals[0]);
	}

}
