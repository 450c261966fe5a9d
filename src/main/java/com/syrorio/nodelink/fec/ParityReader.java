package com.syrorio.nodelink.fec;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.SafeClock;

/* Receives data and parity shards written by ParityWriter, groups them by parity group id
 * and uses Reed-Solomon decoding to recreate missing data packets.
 */
public class ParityReader
{
	/**
	 * At most this many parity groups are requested from the cache that holds incoming groups.
	 */
	static int PARITY_CACHE_SIZE = 12;
	static boolean VERBOSE_PARITY_GROUPS_INCOMING = false;
	static boolean VERBOSE_PARITY = false;
	static boolean VERBOSE_PARITY_ON_RESTART = false;
	
	/**
	 * Groups are keyed only by the one-byte pgid from the shard header, not by groupStart.
	 */
	private Object getParityGroupKey(int pgid)
	{
		return new Integer(pgid);
	}
	
	/**
	 * Padded layout: logical length (short) at 0, stored data length (short) at 2, data from 4.
	 * Returns null if the stored length is negative or runs past the array.
	 */
	private byte[] unpadShardToData(byte[] padded)
	{
		int path = ByteArrayUtils.readShort(padded, 0);
		int datlen = ByteArrayUtils.readShort(padded, 2);
		if (datlen < 0 || datlen > padded.length - 4)
			return null;
		byte[] tmp = new byte[datlen];
		System.arraycopy(padded, 4, tmp, 0, datlen);
		return tmp;
	}
	
	/**
	 * Reed-Solomon decoding needs equal-length shards, so a shard whose length differs from any
	 * already held is rejected. An empty group matches any length.
	 */
	private boolean matchesShardLength(ParityGroup pg, int len)
	{
		for (byte[] s : pg.shards)
			if (s != null && s.length != len)
				return false;
		return true;
	}
	
	private int getUnpaddedLogicalLen(byte[] padded)
	{
		// the logical content length is stored in the first short; a zeroed shard reads as 0
		int datlen = ByteArrayUtils.readShort(padded, 0);
		return datlen;
	}
	
	
	/**
	 * Returns the packet data only for a valid data shard. Parity shards, skip shards and
	 * malformed input are stored or dropped, and null is returned.
	 */
	public byte[] decodeShard(byte[] shard)
	{
		// header: group start (long), data count, parity count, pgid, shard index (unsigned bytes), shard length (short)
		if (shard == null || shard.length < 14)
			return null;
		long groupStart =ByteArrayUtils.readLong(shard, 0);
		int dataCount =ByteArrayUtils.readUnsignedByte(shard, 8);
		int parityCount =ByteArrayUtils.readUnsignedByte(shard, 9);
		int pgid =ByteArrayUtils.readUnsignedByte(shard, 10);
		int shardIndex = ByteArrayUtils.readUnsignedByte(shard, 11);
		int datlen = ByteArrayUtils.readShort(shard, 12); // negative marks a skip shard of that length
		
		// A header with no data shards cannot form a group.
		if (dataCount == 0)
			return null;
		
		Object pgkey = getParityGroupKey(pgid);
		
		// Only the first shard seen for a pgid sets groupStart and the counts; later shards with
		// that pgid do not change them.
		ParityGroup pg = (ParityGroup)paritys.getFromCache(pgkey);
		if (pg == null)
		{
			pg = new ParityGroup();
			paritys.addToCache(pgkey, pg);
			if (VERBOSE_PARITY_GROUPS_INCOMING)
				System.out.println("[NL Parity] New parity group " + pgkey + " starting at " + groupStart);
			pg.pgid = pgkey;
			pg.groupStart = groupStart;
			pg.dataCount = dataCount;
			pg.parityCount = parityCount;
			// validDataCount stays at dataCount unless a skip shard lowers it.
			pg.validDataCount = pg.dataCount;
			pg.shards = new byte[dataCount + parityCount][];
		}
		
		if (VERBOSE_PARITY)
			System.out.println("[ParityReader] DATLEN " + datlen);
						
		if (datlen < 0)
		{
			// skip shard: the remaining data shards of the group are zero padding
			int SHARDLEN = -datlen;
			// Index equal to dataCount is allowed and fills nothing. The skip length must match
			// shards already held, because the zeroed shards join decoding.
			if (SHARDLEN < 4 || shardIndex > pg.dataCount || !matchesShardLength(pg, SHARDLEN))
				return null;
			if (VERBOSE_PARITY)
				System.out.println("[ParityReader] MUST SKIP " + SHARDLEN + " from " + shardIndex + " to " + pg.dataCount);
			// Zero arrays match the writer's zeroed filler shards, so they count as present for
			// decoding.
			for (int k = shardIndex; k< pg.dataCount; k++)
				pg.shards[k] = new byte[SHARDLEN];
			// getPacketAt then searches only the real data shards before the skip index.
			pg.validDataCount = shardIndex;
			
			return null;
		}
		
		// At least 4 bytes are needed for the two length shorts, and the payload must fit inside
		// the received shard.
		if (datlen < 4 || datlen > shard.length - 14 || shardIndex >= pg.shards.length || !matchesShardLength(pg, datlen))
			return null;
		
		byte[] padded = new byte[datlen];
		System.arraycopy(shard, 14, padded, 0, datlen);
		
		// A repeated index overwrites the earlier copy.
		pg.shards[shardIndex] = padded;
		if (shardIndex >= pg.dataCount)
			return null;
		else
		{
			byte[] data = unpadShardToData(padded);
			return data;
		}
	}
	

	Cache paritys = new Cache("NodelinkParityGroups", PARITY_CACHE_SIZE);
	
	/** Retrieves or attempts to recreate a packet.
	 * 
	 * @param start The offset of the packet
	 * @return Byte array if successful, otherwise null
	 */
	public byte[] recreate(long start)
	{
		return recreate(start, false);
	}
	
	/** Retrieves or attempts to recreate a packet.
	 * 
	 * @param start The offset of the packet
	 * @param verbose Enables state output if VERBOSE_PARITY_ON_RESTART is set, and reports when all cached groups are too new
	 * @return Byte array if successful, otherwise null
	 */
	public byte[] recreate(long start, boolean verbose)
	{
		// Stays true only if no cached group starts at or before start, including when the cache
		// is empty.
		boolean allTooOld = true;
		boolean printState = VERBOSE_PARITY || (verbose && VERBOSE_PARITY_ON_RESTART);
		
		if (printState)
			System.out.println("[NL Parity] Request for packet at " + start);
		
		Object[] objects = paritys.getAllCacheObjects();
		if (printState)
			System.out.println("[NL Parity] " + objects.length + " total ParityGroups");
			
		for (Object o : objects)
		{
			ParityGroup pg = (ParityGroup)o;
			// A group that starts after the requested offset cannot contain it.
			if (pg.groupStart <= start)
			{
				allTooOld = false;
				if (pg.canRecreate()) // this routine allocs an array for each null shard
				{
					if (printState)
						System.out.println("[NL Parity] Checking ParityGroup " + pg.pgid + " / " + pg.groupStart + "+ (will search...)");
					
					if (printState)
						System.out.println("[NL Parity] ParityGroup " + pg.pgid + " / " + pg.groupStart + " has enough shards, will search...");
						
					byte[] attempt = pg.getPacketAt(start);
					if (attempt != null)
					{
						if (printState)			
							System.out.println("[NL Parity] ParityGroup " + pg.pgid + " / " + pg.groupStart + "+ was able to recreate packet " + start);
						return attempt;
					}
				}
				else
				{
					if (printState)
						System.out.println("[NL Parity] Checking ParityGroup " + pg.pgid + " / " + pg.groupStart + "+ (does not have enough shards)");
					
					if (printState)
						pg.dumpValidShards();
				}
			}
			else if (printState)
				System.out.println("[NL Parity] Checking ParityGroup " + pg.pgid + " / " + pg.groupStart + "+ (too new)");
		}
		if (verbose && allTooOld)
			System.out.println("***pg cache too short");
		return null;
	}
	
	class ParityGroup
	{
		long created = SafeClock.currentTimeMillis();
		Object pgid;
		long groupStart;
		int dataCount;
		int parityCount;
		int validDataCount;
		int validShards; // for debugging only
		byte[][] shards;
		boolean recreated = false;
		
		public void dumpValidShards()
		{
			boolean canRecreate = canRecreate();
			System.out.println("[NL Parity] ParityGroup " + pgid + " canRecreate=" + canRecreate + " validShards=" + validShards + " / " + (dataCount + parityCount));
			for (int i = 0; i<shards.length; i++)
			{
				if (shards[i] != null)
					System.out.println("[NL Parity] -- ParityGroup " + pgid + " checking shard " + i + "=" + shards[i].length);
				else
					System.out.println("[NL Parity] -- ParityGroup " + pgid + " shard " + i + "=empty");
			}
		}
		
		/** Recreates missing shards once enough are present; the result is remembered.
		 * 
		 * @return true if all shards are present or could be recreated
		 */
		public boolean canRecreate()
		{
			if (recreated)
				return true;
			else
			{
				int shardlen = 0;
				int valid = 0;
				for (int i = 0; i<shards.length; i++)
				{
					if (shards[i] != null)
					{
						shardlen = shards[i].length;
						valid++;
						if (VERBOSE_PARITY)
							System.out.println("[NL Parity] ParityGroup " + pgid + " checking shard " + i + "=" + shards[i].length);
					}
					else
					{
						if (VERBOSE_PARITY)
							System.out.println("[NL Parity] ParityGroup " + pgid + " shard " + i + "=empty");
					}
				}
				validShards = valid;
				// Every shard is present, so nothing needs decoding.
				if (valid == shards.length)
				{
					recreated = true;
					return true;
				}
				else if (valid < dataCount)
				{
					return false;
				}
				else
				{
					ReedSolomon reedSolomon = ReedSolomon.create(dataCount, shards.length - dataCount);
					boolean[] shardsPresent = new boolean[shards.length];
					for (int i = 0; i<shards.length; i++)
					{
						if (shards[i] == null)
						{
							// All held shards share one length, so the last one seen sizes the
							// buffers that decodeMissing fills in place.
							shards[i] = new byte[shardlen];
							shardsPresent[i] = false;
						}
						else
						{
							shardsPresent[i] = true;
						}
					}
					reedSolomon.decodeMissing(shards, shardsPresent, 0, shardlen);
					recreated = true;
					return true;
				}
			}
		}
		
		/**
		 * Walks the data shards from groupStart, adding each shard's logical length. Example:
		 * groupStart 1000 with lengths 200 and 300 puts shard 1 at 1200 and shard 2 at 1500. An
		 * offset that falls inside a packet returns null.
		 */
		public byte[] getPacketAt(long start)
		{
			// Used only for the log line.
			long Twaited = SafeClock.currentTimeMillis() - created;
			
			long shardStart = groupStart;
			for (int i = 0; i<validDataCount; i++)
			{
				if (VERBOSE_PARITY)
					System.out.println("[NL Parity] ParityGroup " + pgid + " index " + i + " is packet starting at " + shardStart + " (vs " + start + ")");
				if (start == shardStart)
				{
					if (VERBOSE_PARITY)
						System.out.println("[NL Parity] Packet FOUND in ParityGroup " + pgid + ", returning now");
						
					if (NodeLink.VERBOSE_PG_MANAGEMENT)
						System.out.println("*** PG waited " + Twaited);
						
					return unpadShardToData(shards[i]);
				}
				int len = getUnpaddedLogicalLen(shards[i]);
				shardStart += len;
			}
			return null;
		}
	}
}
