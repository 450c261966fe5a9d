/*
 * Averages numeric values by keeping a running sum and count of each non-NaN Number given to
 * addValue. With the subAggregator flag set it also keeps an array of bucket sums for each
 * AggregateChunk.SUB_EVENT_SPAN level, and a coarser aggregator reads one of those buckets through
 * addAggregateValue to take a single sub-span. Serialized state is sum and count, then the bucket
 * arrays in sub mode only.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class AverageAggregator extends Aggregator {
	double sum = 0;
	long count = 0;
	double[][] sub_sum;
	
	protected AverageAggregator(int chunk_span, boolean subAggregator) {
		super(AVERAGE, chunk_span, subAggregator);
		initSubAggregator();
		// reset zeroes the bucket arrays, so initSubAggregator must allocate them first.
		reset();
	}
	
	private void initSubAggregator() {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			sub_sum = new double[subLevels][];
			for (int i = 0; i < subLevels; i++) {
				int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
				// Integer division, e.g. an aggregate event span of 100 and a sub span of 10 give
				// 10 buckets.
				int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
				sub_sum[i] = new double[bucketCount];
			}
		}
	}
	
	private void writeSubToStream(OutputStream outStream) throws IOException {
		if (subAggregator) {
			short levels = (short) sub_sum.length;
			StreamUtils.writeShort(outStream, levels);
			for (int i = 0; i < levels; i++) {
				StreamUtils.writeDoubleArray(outStream, sub_sum[i]);
			}
		}
	}
	
	private void readSubFromStream(InputStream inStream) throws IOException {
		if (subAggregator) {
			short levels = StreamUtils.readShort(inStream);
			for (int i = 0; i < levels; i++) {
				StreamUtils.readDoubleArray(inStream, sub_sum[i]);
			}
		}
	}
	
	private void resetSubAggregator() {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				Arrays.fill(sub_sum[i], 0);
			}
		}
	}
	
	private void addSubAggregatorValue(Number curVal) {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				// count is read before addValue increments it, so it is this value's zero-based
				// position; with a span of 10 the 25th value lands in bucket 2.
				int bucket = (int)(count / AggregateChunk.SUB_EVENT_SPAN[i]);
				sub_sum[i][bucket] += curVal.doubleValue();
			}
		}
	}
	
	private void addSubAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
		for (int i = 0; i < subLevels; i++) {
			if (AggregateChunk.SUB_EVENT_SPAN[i] == eventSpan) {
				// With an aggregate span of 100 and eventSpan 10, startIndex 230 gives offset 30
				// and bucket 3.
				long subStartIndex = startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0];
				int bucket = (int)(subStartIndex / eventSpan);
				sum += ((AverageAggregator)value).sub_sum[i][bucket];
				// Counts only values the source actually recorded there: a source count of 35 adds
				// 5 for bucket 3 and, clamped, 0 for bucket 4.
				count += Math.max(0, Math.min(eventSpan, ((AverageAggregator)value).count - bucket * eventSpan));
			}
		}
	}
	
	@Override
	public Object getValue() {
		if (count == 0) return new Double(Double.NaN);
		return new Double(sum / (double)count);
	}

	@Override
	public void writeToStream(OutputStream outStream) throws IOException {
		StreamUtils.writeDouble(outStream, sum);
		StreamUtils.writeLong(outStream, count);
		writeSubToStream(outStream);
	}

	@Override
	public void readFromStream(InputStream inStream) throws IOException {
		sum = StreamUtils.readDouble(inStream);
		count = StreamUtils.readLong(inStream);
		readSubFromStream(inStream);
	}

	@Override
	public void reset() {
		sum = 0;
		count = 0;
		resetSubAggregator();
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp,	Object prevVal) {
		if (curVal instanceof Number) {
			Number val = (Number)curVal;
			// Skipped NaN values add to no bucket and do not advance count.
			if (Double.isNaN(val.doubleValue())) return;
			addSubAggregatorValue(val);  
			sum += ((Number)curVal).doubleValue();
			count++;
		}
	}

	@Override
	public void addAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		// Any source that is not an AverageAggregator throws ClassCastException at the casts.
		if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0]) {
			addSubAggregateValue(value, startIndex, eventSpan);
		} else {
			sum += ((AverageAggregator)value).sum;
			count += ((AverageAggregator)value).count;
		}
	}
}
