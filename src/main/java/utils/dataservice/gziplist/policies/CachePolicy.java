package utils.dataservice.gziplist.policies;

import utils.dataservice.gziplist.ChunkListAPI;

/**
 * How much of a chunk list's read data may stay cached in memory.
 */
public interface CachePolicy {

	/**
	 * Below 0 the cache is not trimmed.
	 */
	public long getMaximumReadCacheSizeBytes(ChunkListAPI list);

	/**
	 * Whether one chunk stays cached even when it is larger than the maximum.
	 */
	public boolean keepAtLeastOneChunk();

}
