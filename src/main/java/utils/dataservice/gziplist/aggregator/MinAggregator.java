/*
 * Tracks the smallest non-NaN numeric value, using Double.MAX_VALUE as the empty marker, so
 * getValue returns NaN until a value arrives. With the subAggregator flag set it keeps an array of
 * bucket minima for each AggregateChunk.SUB_EVENT_SPAN level, indexed by the position held in
 * count. A coarser aggregator takes the minimum of one sub-span through addAggregateValue.
 * Serialized state is min, followed in sub mode by count, the level count and the level arrays.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class MinAggregator extends Aggregator {
	/**
	 * A genuine value equal to Double.MAX_VALUE also reads as empty.
	 */
	double min = Double.MAX_VALUE;
	long count = 0;
	double[][] sub_min;
	
	protected MinAggregator(int chunk_span, boolean subAggregator) {
		super(MIN, chunk_span, subAggregator);
		initSubAggregator();
		// The bucket arrays start at 0 and reset refills them with Double.MAX_VALUE; without it a
		// bucket holding only positive values would report 0.
		reset();
	}

	private void initSubAggregator() {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			sub_min = new double[subLevels][];
			for (int i = 0; i < subLevels; i++) {
				int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
				int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
				sub_min[i] = new double[bucketCount];
			}
		}
	}
	
	private void writeSubToStream(OutputStream outStream) throws IOException {
		if (subAggregator) {
			// The read side expects count before the level arrays, in this order.
			StreamUtils.writeLong(outStream, count);
			short levels = (short) sub_min.length;
			StreamUtils.writeShort(outStream, levels);
			for (int i = 0; i < levels; i++) {
				StreamUtils.writeDoubleArray(outStream, sub_min[i]);
			}
		}
	}
	
	private void readSubFromStream(InputStream inStream) throws IOException {
		if (subAggregator) {
			count = StreamUtils.readLong(inStream);
			short levels = StreamUtils.readShort(inStream);
			for (int i = 0; i < levels; i++) {
				StreamUtils.readDoubleArray(inStream, sub_min[i]);
			}
		}
	}
	
	private void resetSubAggregator() {
		if (subAggregator) {
			count = 0;
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				Arrays.fill(sub_min[i], Double.MAX_VALUE);
			}
		}
	}
	
	private void addSubAggregatorValue(Number curVal) {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				int bucket = (int)(count / AggregateChunk.SUB_EVENT_SPAN[i]);
				// E.g. with a span of 10 the value at position 24, the 25th, goes to bucket 2, and
				// count advances only after all levels are updated.
				sub_min[i][bucket] = Math.min(curVal.doubleValue(), sub_min[i][bucket]);
			}
			count++;
		}
	}
	
	private void addSubAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
		for (int i = 0; i < subLevels; i++) {
			if (AggregateChunk.SUB_EVENT_SPAN[i] == eventSpan) {
				// A startIndex of 230 with an aggregate span of 100 and eventSpan 10 yields offset
				// 30 and bucket 3.
				long subStartIndex = startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0];
				int bucket = (int)(subStartIndex / eventSpan);
				min = Math.min(((MinAggregator)value).sub_min[i][bucket], min);
				// count grows by the whole eventSpan rather than by the number of values the
				// source bucket holds.
				count += eventSpan;
			}
		}
	}
	
	@Override
	public Object getValue() {
		if (min == Double.MAX_VALUE) return new Double(Double.NaN);
		return new Double(min);
	}

	@Override
	public void writeToStream(OutputStream outStream) throws IOException {
		StreamUtils.writeDouble(outStream, min);
		writeSubToStream(outStream);
	}

	@Override
	public void readFromStream(InputStream inStream) throws IOException {
		min = StreamUtils.readDouble(inStream);
		readSubFromStream(inStream);
	}

	@Override
	public void reset() {
		min = Double.MAX_VALUE;
		resetSubAggregator();
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp,	Object prevVal) {
		if (curVal instanceof Number) {
			Number val = (Number)curVal;
			// Math.min returns NaN if either argument is NaN, so NaN is dropped before it can
			// reach min; it still takes its place among the sub buckets' positions.
			if (Double.isNaN(val.doubleValue())) { if (subAggregator) count++; return; }
			addSubAggregatorValue(val);  
			min = Math.min(((Number)curVal).doubleValue(), min);
		}
	}

	@Override
	public void addAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		// Any other aggregator type is ignored.
		if (value instanceof MinAggregator) {
			if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0]) {
				addSubAggregateValue(value, startIndex, eventSpan);
			} else {
				MinAggregator minAgg = (MinAggregator)value;
				min = Math.min(minAgg.min, min);
			}
		}
	}
}
