/*
 * Tracks the largest non-NaN numeric value, with -Double.MAX_VALUE standing for empty, so getValue
 * then reports NaN. In sub-aggregator mode it also keeps an array of bucket maxima for each level,
 * filed by each value's position held in count. A coarser aggregator reads those buckets through
 * addAggregateValue to take one sub-span's maximum. Serialized state is max, then in sub mode
 * count, the level count and each level's array.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class MaxAggregator extends Aggregator {
	/**
	 * A real value equal to this sentinel is indistinguishable from no value at getValue.
	 */
	double max = -Double.MAX_VALUE;
	double[][] sub_max;
	long count = 0;
	
	protected MaxAggregator(int chunk_span, boolean subAggregator) {
		super(MAX, chunk_span, subAggregator);
		initSubAggregator();
		// initSubAggregator leaves buckets at 0; reset must follow to fill them with the sentinel,
		// or a bucket holding only negative values would report 0.
		reset();
	}
	
	private void initSubAggregator() {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			sub_max = new double[subLevels][];
			for (int i = 0; i < subLevels; i++) {
				int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
				int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
				sub_max[i] = new double[bucketCount];
			}
		}
	}
	
	private void writeSubToStream(OutputStream outStream) throws IOException {
		if (subAggregator) {
			// count is written ahead of the arrays, and readSubFromStream reads it back in the
			// same order.
			StreamUtils.writeLong(outStream, count);
			short levels = (short) sub_max.length;
			StreamUtils.writeShort(outStream, levels);
			for (int i = 0; i < levels; i++) {
				StreamUtils.writeDoubleArray(outStream, sub_max[i]);
			}
		}
	}
	
	private void readSubFromStream(InputStream inStream) throws IOException {
		if (subAggregator) {
			count = StreamUtils.readLong(inStream);
			short levels = StreamUtils.readShort(inStream);
			for (int i = 0; i < levels; i++) {
				StreamUtils.readDoubleArray(inStream, sub_max[i]);
			}
		}
	}
	
	private void resetSubAggregator() {
		if (subAggregator) {
			count = 0;
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				Arrays.fill(sub_max[i], -Double.MAX_VALUE);
			}
		}
	}
	
	private void addSubAggregatorValue(Number curVal) {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				int bucket = (int)(count / AggregateChunk.SUB_EVENT_SPAN[i]);
				// Bucket is the value's zero-based position divided by the level span: with a span
				// of 10 the 25th value lands in bucket 2.
				sub_max[i][bucket] = Math.max(curVal.doubleValue(), sub_max[i][bucket]);
			}
			count++;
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
				max = Math.max(((MaxAggregator)value).sub_max[i][bucket], max);
				// Adds the full eventSpan, whatever the source recorded in that bucket.
				count += eventSpan;
			}
		}
	}
	
	@Override
	public Object getValue() {
		if (max == -Double.MAX_VALUE) return new Double(Double.NaN);
		return new Double(max);
	}

	@Override
	public void writeToStream(OutputStream outStream) throws IOException {
		StreamUtils.writeDouble(outStream, max);
		writeSubToStream(outStream);
	}

	@Override
	public void readFromStream(InputStream inStream) throws IOException {
		max = StreamUtils.readDouble(inStream);
		readSubFromStream(inStream);
	}

	@Override
	public void reset() {
		max = -Double.MAX_VALUE;
		resetSubAggregator();
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp,	Object prevVal) {
		if (curVal instanceof Number) {
			Number val = (Number)curVal;
			// Math.max returns NaN if either argument is NaN, so NaN is dropped here to keep max
			// usable; it still takes its place among the sub buckets' positions.
			if (Double.isNaN(val.doubleValue())) { if (subAggregator) count++; return; }
			addSubAggregatorValue(val);  
			max = Math.max(val.doubleValue(), max);
		}
	}

	@Override
	public void addAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		// Sources that are not MaxAggregators are ignored; spans below the first aggregate event
		// span merge one bucket, others the source's overall max.
		if (value instanceof MaxAggregator) {
			if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0]) {
				addSubAggregateValue(value, startIndex, eventSpan);
			} else {
				MaxAggregator maxAgg = (MaxAggregator)value;
				max = Math.max(maxAgg.max, max);
			}
		}
	}
}
