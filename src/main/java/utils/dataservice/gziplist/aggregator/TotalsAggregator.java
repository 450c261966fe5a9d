package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

/**
 * Base of the aggregators whose state is a few running totals, which add up across spans. As a
 * sub aggregator it also keeps the totals per bucket of each SUB_EVENT_SPAN, the bucket chosen by
 * how many events were added before; a skipped value adds zeros, so later events keep their
 * positions.
 */
abstract class TotalsAggregator extends Aggregator {

	final double[] totals;
	double[][][] sub_totals;
	long count = 0;

	TotalsAggregator(byte type, int chunk_span, boolean subAggregator, int totalCount) {
		super(type, chunk_span, subAggregator);
		totals = new double[totalCount];
		if (subAggregator) {
			sub_totals = new double[AggregateChunk.SUB_EVENT_SPAN.length][][];
			for (int i = 0; i < sub_totals.length; i++)
				sub_totals[i] = new double[AggregateChunk.AGGREGATE_EVENT_SPANS[0] / AggregateChunk.SUB_EVENT_SPAN[i]][totalCount];
		}
	}

	/**
	 * Adds one event's share to each total.
	 */
	void add(double... amounts) {
		for (int j = 0; j < totals.length; j++)
			totals[j] += amounts[j];
		if (subAggregator) {
			for (int i = 0; i < sub_totals.length; i++) {
				int bucket = (int) (count / AggregateChunk.SUB_EVENT_SPAN[i]);
				if (bucket < sub_totals[i].length)
					for (int j = 0; j < totals.length; j++)
						sub_totals[i][bucket][j] += amounts[j];
			}
			count++;
		}
	}

	@Override
	public void addAggregateValue(Aggregator agg, long startIndex, long eventSpan) {
		if (agg == null || agg.getClass() != getClass())
			return;
		TotalsAggregator other = (TotalsAggregator) agg;
		double[] from = other.totals;
		if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0]) {
			int level = Arrays.binarySearch(AggregateChunk.SUB_EVENT_SPAN, (int) eventSpan);
			if (level < 0 || other.sub_totals == null)
				return;
			from = other.sub_totals[level][(int) (startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0] / eventSpan)];
		}
		for (int j = 0; j < totals.length; j++)
			totals[j] += from[j];
	}

	@Override
	public void writeToStream(OutputStream out) throws IOException {
		StreamUtils.writeDoubleArray(out, totals);
		if (subAggregator) {
			StreamUtils.writeLong(out, count);
			for (double[][] level : sub_totals)
				for (double[] bucket : level)
					StreamUtils.writeDoubleArray(out, bucket);
		}
	}

	@Override
	public void readFromStream(InputStream in) throws IOException {
		StreamUtils.readDoubleArray(in, totals);
		if (subAggregator) {
			count = StreamUtils.readLong(in);
			for (double[][] level : sub_totals)
				for (double[] bucket : level)
					StreamUtils.readDoubleArray(in, bucket);
		}
	}

	@Override
	public void reset() {
		Arrays.fill(totals, 0);
		count = 0;
		if (subAggregator)
			for (double[][] level : sub_totals)
				for (double[] bucket : level)
					Arrays.fill(bucket, 0);
	}

}
