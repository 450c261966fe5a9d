package utils.dataservice.gziplist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import utils.dataservice.gziplist.aggregator.Aggregator;
import utils.stream.StreamUtils;

/**
 * The running aggregates of a chunk list, one set per level, written into the list at the
 * aggregate indexes (see IndexHelper). A level's aggregates cover the events since it was last
 * written and are written, then reset, at every index that is a multiple of its span.
 */
public class AggregateChunk {

	/**
	 * Index spans of the levels; each is a multiple of the one before.
	 */
	public static final int[] AGGREGATE_CHUNK_SPANS = { 10, 100, 1000 };

	/**
	 * Events each level covers: the event chunks among its indexes times Chunk.EVENT_COUNT.
	 */
	public static final int[] AGGREGATE_EVENT_SPANS = new int[AGGREGATE_CHUNK_SPANS.length];

	/**
	 * Spans of the buckets the first level also keeps, each dividing AGGREGATE_EVENT_SPANS[0].
	 */
	public static final int[] SUB_EVENT_SPAN = { 100, 400, 1200 };

	static {
		for (int i = 0; i < AGGREGATE_CHUNK_SPANS.length; i++)
			AGGREGATE_EVENT_SPANS[i] = AGGREGATE_CHUNK_SPANS[i] / AGGREGATE_CHUNK_SPANS[0] * (AGGREGATE_CHUNK_SPANS[0] - 1) * Chunk.EVENT_COUNT;
	}

	@SuppressWarnings("unchecked")
	private final ArrayList<Aggregator>[] levels = new ArrayList[AGGREGATE_CHUNK_SPANS.length];

	private double startTime = Double.NaN;
	private double endTime = Double.NaN;
	private boolean written = true;

	public AggregateChunk() {
		for (int i = 0; i < levels.length; i++)
			levels[i] = new ArrayList<>();
	}

	/**
	 * One aggregator of each type on every level.
	 */
	public void addAggregators(byte[] types) {
		for (int i = 0; i < levels.length; i++)
			for (byte type : types)
				levels[i].add(Aggregator.getAggregator(type, AGGREGATE_CHUNK_SPANS[i], null));
	}

	public void addValue(double timestamp, Object value, double previousTimestamp, Object previousValue) {
		if (written) {
			startTime = timestamp;
			written = false;
		}
		endTime = timestamp;
		for (ArrayList<Aggregator> level : levels)
			for (Aggregator agg : level)
				agg.addValue(timestamp, value, previousTimestamp, previousValue);
	}

	/**
	 * Writes the times and the levels due at chunkIndex, then resets those levels. The times stay
	 * readable until the next value.
	 */
	public void toStream(OutputStream out, long chunkIndex) throws IOException {
		StreamUtils.writeDouble(out, startTime);
		StreamUtils.writeDouble(out, endTime);
		ArrayList<Aggregator> due = new ArrayList<>();
		for (int i = 0; i < levels.length; i++)
			if (chunkIndex % AGGREGATE_CHUNK_SPANS[i] == 0)
				due.addAll(levels[i]);
		StreamUtils.writeInt(out, due.size());
		for (Aggregator agg : due) {
			agg.toStream(out);
			agg.reset();
		}
		written = true;
	}

	public static AggregateChunk fromStream(InputStream in) throws IOException {
		AggregateChunk chunk = new AggregateChunk();
		chunk.startTime = StreamUtils.readDouble(in);
		chunk.endTime = StreamUtils.readDouble(in);
		int n = StreamUtils.readInt(in);
		for (int i = 0; i < n; i++) {
			Aggregator agg = Aggregator.fromStream(in);
			chunk.getAggregators(agg.getChunkSpan()).add(agg);
		}
		return chunk;
	}

	/**
	 * The aggregators of the level with the given index span; empty for another span.
	 */
	public ArrayList<Aggregator> getAggregators(int span) {
		for (int i = 0; i < levels.length; i++)
			if (AGGREGATE_CHUNK_SPANS[i] == span)
				return levels[i];
		return new ArrayList<>();
	}

	/**
	 * null when the level has no aggregator of that type.
	 */
	public Aggregator getAggregator(byte type, int span) {
		for (Aggregator agg : getAggregators(span))
			if (agg.getAggregatorType() == type)
				return agg;
		return null;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getEndTime() {
		return endTime;
	}

}
