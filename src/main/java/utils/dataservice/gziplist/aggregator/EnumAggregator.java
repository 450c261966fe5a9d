/*
 * Counts how often each of 256 codes occurs, the code being the low eight bits of a Number's int
 * value, and getValue hands back the live count array. In sub-aggregator mode count tracks each
 * value's position, and a set of 256 counts is kept for every bucket of every level, so a coarser
 * aggregator can add just one sub-span's counts. Serialized state is the count array, then in sub
 * mode count, the level count, each level's bucket count and every bucket's array.
 */
package utils.dataservice.gziplist.aggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import utils.dataservice.gziplist.AggregateChunk;
import utils.stream.StreamUtils;

public class EnumAggregator extends Aggregator {
	long[] enumCount = new long[256];
	
	long[][][] sub_count;
	long count = 0;
	
	protected EnumAggregator(int chunk_span, boolean subAggregator) {
		super(ENUM_COUNT, chunk_span, subAggregator);
		initSubAggregator();
		// reset walks the sub arrays, so initSubAggregator must allocate them first.
		reset();
	}
	
	private void initSubAggregator() {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			sub_count = new long[subLevels][][];
			for (int i = 0; i < subLevels; i++) {
				int subEventSpan = AggregateChunk.SUB_EVENT_SPAN[i];
				int bucketCount = AggregateChunk.AGGREGATE_EVENT_SPANS[0] / subEventSpan;
				// Each level holds bucketCount times 256 longs.
				sub_count[i] = new long[bucketCount][256];
			}
		}
	}
	
	private void writeSubToStream(OutputStream outStream) throws IOException {
		if (subAggregator) {
			StreamUtils.writeLong(outStream, count);
			short levels = (short) sub_count.length;
			StreamUtils.writeShort(outStream, levels);
			for (int i = 0; i < levels; i++) {
				short subLevels = (short) sub_count[i].length;
				StreamUtils.writeShort(outStream, subLevels);
				for (int j = 0; j < subLevels; j++) {
					StreamUtils.writeLongArray(outStream, sub_count[i][j]);
				}
			}
		}
	}
	
	private void readSubFromStream(InputStream inStream) throws IOException {
		if (subAggregator) {
			count = StreamUtils.readLong(inStream);
			short levels = StreamUtils.readShort(inStream);
			for (int i = 0; i < levels; i++) {
				short subLevels = StreamUtils.readShort(inStream);
				for (int j = 0; j < subLevels; j++) {
					StreamUtils.readLongArray(inStream, sub_count[i][j]);
				}
			}
		}
	}
	
	private void resetSubAggregator() {
		if (subAggregator) {
			count = 0;
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				for (int j = 0; j < sub_count[i].length; j++) {
					Arrays.fill(sub_count[i][j], 0);
				}
			}
		}
	}

	private void addSubAggregatorValue(Number curVal) {
		if (subAggregator) {
			int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
			for (int i = 0; i < subLevels; i++) {
				int bucket = (int)(count / AggregateChunk.SUB_EVENT_SPAN[i]);
				// Masking keeps the index in 0..255: 258 maps to 2 and -1 to 255.
				sub_count[i][bucket][curVal.intValue() & 0xFF]++;
			}
			// Incremented once after all levels, so every level buckets this value by the same
			// position.
			count++;
		}
	}
	
	private void addSubAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		int subLevels = AggregateChunk.SUB_EVENT_SPAN.length;
		for (int i = 0; i < subLevels; i++) {
			if (AggregateChunk.SUB_EVENT_SPAN[i] == eventSpan) {
				long subStartIndex = startIndex % AggregateChunk.AGGREGATE_EVENT_SPANS[0];
				// With an aggregate span of 100 and eventSpan 10, startIndex 230 selects bucket 3,
				// whose 256 counts are added to this aggregator's totals.
				int bucket = (int)(subStartIndex / eventSpan);
				for (int j = 0; j < 256; j++) {
					enumCount[j] += ((EnumAggregator)value).sub_count[i][bucket][j];
				}
			}
		}
	}
	
	@Override
	public Object getValue() {
		// Returns the internal array itself, so later addValue or reset calls change what a caller
		// holds.
		return enumCount;
	}

	@Override
	public void writeToStream(OutputStream outStream) throws IOException {
		StreamUtils.writeLongArray(outStream, enumCount);
		writeSubToStream(outStream);
	}

	@Override
	public void readFromStream(InputStream inStream) throws IOException {
		// enumCount is replaced by the array that is read, while the sub arrays are passed in to
		// be filled.
		enumCount = StreamUtils.readLongArray(inStream);
		readSubFromStream(inStream);
	}

	@Override
	public void reset() {
		Arrays.fill(enumCount, 0);
		resetSubAggregator();
	}

	@Override
	public void addValue(double timestamp, Object curVal, double prevTimestamp,	Object prevVal) {
		if (curVal instanceof Number) {
			// A NaN Double has intValue 0, so it is counted as code 0.
			Number val = (Number)curVal;
			addSubAggregatorValue(val);
			enumCount[val.intValue() & 0xFF]++;
		}
	}

	@Override
	public void addAggregateValue(Aggregator value, long startIndex, long eventSpan) {
		// Sources that are not EnumAggregators are ignored.
		if (value instanceof EnumAggregator) {
			if (eventSpan < AggregateChunk.AGGREGATE_EVENT_SPANS[0]) {
				addSubAggregateValue(value, startIndex, eventSpan);
			} else {
				EnumAggregator maxAgg = (EnumAggregator)value;
				for (int i = 0; i < 256; i++) {
					enumCount[i] += maxAgg.enumCount[i];
				}
			}
		}
	}
}
