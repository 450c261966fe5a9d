/*
 * Declares a chunked event list that appends raw and aggregate events, fetches an event by index,
 * and answers aggregate queries over an event range. It also covers timestamp lookup, the
 * read-cache policy, and flushing or closing storage; ChunkList implements it.
 */
package utils.dataservice.gziplist;

import java.io.IOException;

import utils.dataservice.DataList;
import utils.dataservice.gziplist.aggregator.AggregateQueryMetadata;
import utils.dataservice.gziplist.policies.CachePolicy;

public interface ChunkListAPI {

	public void writeHeader() throws IOException;

	public abstract void addEvent(double d, byte[] tuple, int length) throws IOException;

	public abstract void addAggregateEvent(double time, Object event, double previousTime, Object previousEvent);

	public abstract byte[] getEvent(long index) throws IOException;

	public abstract void close() throws IOException;

	public abstract long getSize();
	
	public abstract void flush() throws IOException;

	public Object[] getAggregateValue(DataList list, long startEvent,
			long endEvent, byte[] aggTypes, AggregateQueryMetadata metadata) throws IOException;

	public void readLastAggregate(DataList list) throws IOException;

	/**
	 * ChunkList returns -1 when the in-memory chunk holds records and the timestamp is not before
	 * its start.
	 */
	public long getChunkForTimestamp(double timestamp);

	public long getMemoryChunkStart();

	public void setReadCachePolicy(CachePolicy policy);
}
