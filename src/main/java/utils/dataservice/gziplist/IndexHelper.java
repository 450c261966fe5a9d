package utils.dataservice.gziplist;

/**
 * The layout of a chunk list's index. Index 0 is unused; from 1 on, every
 * AGGREGATE_CHUNK_SPANS[0]th index holds an aggregate chunk and the others hold event chunks of
 * Chunk.EVENT_COUNT events, in event order. With a span of 10: indexes 1 to 9 hold events 0 to
 * 3599, 10 is an aggregate chunk, 11 to 19 hold events 3600 to 7199.
 */
public class IndexHelper {

	private static long span() {
		return AggregateChunk.AGGREGATE_CHUNK_SPANS[0];
	}

	public static boolean isAggregateChunk(long chunkIndex) {
		return chunkIndex > 0 && chunkIndex % span() == 0;
	}

	/**
	 * The first event of the event chunk at chunkIndex, which is also the number of events in the
	 * event chunks before it.
	 */
	public static long getChunkStartIndex(long chunkIndex) {
		long before = chunkIndex - 1;
		return (before - before / span()) * Chunk.EVENT_COUNT;
	}

	/**
	 * One past the last event of the event chunk at chunkIndex.
	 */
	public static long getChunkEndIndex(long chunkIndex) {
		return getChunkStartIndex(chunkIndex) + Chunk.EVENT_COUNT;
	}

	/**
	 * The first index from chunkIndex on that holds the aggregates of the given span.
	 */
	public static long getNextAggregateChunk(long chunkIndex, long aggregateSpan) {
		return (chunkIndex + aggregateSpan - 1) / aggregateSpan * aggregateSpan;
	}

	/**
	 * The last index before chunkCount that holds the aggregates of the given span, or 0 when
	 * there is none.
	 */
	public static long getPreviousAggregateChunk(long chunkCount, long aggregateSpan) {
		return (chunkCount - 1) / aggregateSpan * aggregateSpan;
	}

	/**
	 * One past the last event the aggregate chunk at aggregateChunkIndex covers.
	 */
	public static long getAggregateEndIndex(long aggregateChunkIndex) {
		return getChunkStartIndex(aggregateChunkIndex);
	}

	/**
	 * The first event covered by the aggregates of eventSpan events held at aggregateChunkIndex.
	 */
	public static long getAggregateStartIndex(long aggregateChunkIndex, long eventSpan) {
		return getAggregateEndIndex(aggregateChunkIndex) - eventSpan;
	}

}
