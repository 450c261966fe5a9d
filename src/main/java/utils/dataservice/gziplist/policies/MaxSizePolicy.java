package utils.dataservice.gziplist.policies;

import utils.dataservice.gziplist.ChunkListAPI;

/**
 * The same maximum for every list.
 */
public class MaxSizePolicy implements CachePolicy {

	private final long maxBytes;
	private final boolean keepAtLeastOneChunk;

	public MaxSizePolicy(long maxBytes, boolean keepAtLeastOneChunk) {
		this.maxBytes = maxBytes;
		this.keepAtLeastOneChunk = keepAtLeastOneChunk;
	}

	public long getMaximumReadCacheSizeBytes(ChunkListAPI list) {
		return maxBytes;
	}

	public boolean keepAtLeastOneChunk() {
		return keepAtLeastOneChunk;
	}

}
