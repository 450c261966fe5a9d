package com.syrorio.nodelink.fec;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.SafeClock;

import java.util.ArrayList;

import utils.switches.Switches;

/* Collects outgoing data packets into parity groups of DATA_SHARDS packets and
 * produces PARITY_SHARDS Reed-Solomon parity shards for each completed group.
 */
public class ParityWriter
{
	/**
	 * Every padded data shard and parity shard has exactly this length, which the reader requires
	 * for decoding.
	 */
	static int SHARDLEN = NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE + 20;
	
	int DATA_SHARDS = 55;
	int PARITY_SHARDS = 20;
	
	public int getMinPacketsToRetain()
	{
		return DATA_SHARDS * 2;
	}
	
	static Object cloneable_LOCK = new Object();
	static int cloneableRsData = -1;
	static int cloneableRsParity = -1;
	static ReedSolomon cloneableReedSolomon = null;
	
	/**
	 * With the switch on, one template per data/parity pair is built under the lock and a clone is
	 * returned. The template is rebuilt when the counts change.
	 */
	private static ReedSolomon getReedSolomon(int data, int parity)
	{
		if (Switches.SH_xxxx_nlCloneReedSolomon)
		{
			// clone reedsolomon object
			synchronized(cloneable_LOCK)
			{
				if (data != cloneableRsData || parity != cloneableRsParity)
				{
					cloneableReedSolomon = ReedSolomon.create(data, parity);
					cloneableRsData = data;
					cloneableRsParity = parity;
				}
				ReedSolomon cloned = ReedSolomon.createClone(cloneableReedSolomon);
				return cloned;
			}
		}
		else
			return ReedSolomon.create(data, parity);
	}
	
	ReedSolomon reedSolomon = null;
	
	ArrayList<byte[]> list = new ArrayList();
	long pgstart = 0;
	long pgend = 0;
	long pgStartTime = SafeClock.currentTimeMillis();
	/**
	 * reset() cycles pgid through 1..254, so it fits the one-byte header field and is never 0.
	 */
	short pgid = 1;
	ArrayList<byte[]> parity = new ArrayList();
	
	/**
	 * Queued parity shards are kept and are cleared only by getParityShardsIfAny.
	 */
	private void reset()
	{
		pgStartTime = SafeClock.currentTimeMillis();
		pgstart = 0;
		pgend = 0;
		list.clear();
		pgid++;
		if (pgid == 255)
			pgid = 1;
	}
	
	// Caution, these objects + rs are NOT THREADSAFE WHATSOEVER
	public long getParityGroupStart()
	{
		return pgstart;
	}
	
	public long getParityGroupEnd()
	{
		return pgend;
	}
	
	// data shards reserve 4 bytes at the beginning for the two length fields
	public int getMaxDataLength()
	{
		return SHARDLEN - 4;
	}
	
	/**
	 * Data longer than SHARDLEN - 4 fails the copy and is reported as ShardDataTooLongException.
	 * contentLen is stored separately from the byte count and may differ from it.
	 */
	private byte[] padDataToShardLen(byte[] data, int contentLen) throws ShardDataTooLongException
	{
		byte[] tmp = new byte[SHARDLEN];
		ByteArrayUtils.writeShort(tmp, 0, (short)contentLen);
		ByteArrayUtils.writeShort(tmp, 2, (short)data.length);
		try
		{
			System.arraycopy(data, 0, tmp, 4, data.length);
		}
		catch (ArrayIndexOutOfBoundsException x)
		{
			throw new ShardDataTooLongException();
		}
		return tmp;
	}
	
	private byte[] encodeShard(byte[] shard, int index)
	{
		return encodeShard(shard, index, 0);
	}
	
	private byte[] encodeShard(byte[] shard, int index, int skippedShardlen)
	{
		// A 14-byte header precedes the shard.
		byte[] tmp = new byte[SHARDLEN + 22];	
		ByteArrayUtils.writeLong(tmp, 0, pgstart);
		ByteArrayUtils.writeUnsignedByte(tmp, 8, DATA_SHARDS);
		ByteArrayUtils.writeUnsignedByte(tmp, 9, PARITY_SHARDS);
		ByteArrayUtils.writeUnsignedByte(tmp, 10, (int)pgid);
		ByteArrayUtils.writeUnsignedByte(tmp, 11, index);

		// a negative length marks a skip shard
		if (skippedShardlen > 0)
			ByteArrayUtils.writeShort(tmp, 12, (short)-skippedShardlen);
		else
		{
			ByteArrayUtils.writeShort(tmp, 12, (short)shard.length);
			System.arraycopy(shard, 0, tmp, 14, shard.length);
		}
		
		return tmp;
	}
	
	/** Adds a data packet to the current parity group and returns its encoded data shard.
	 * 
	 * @param dat packet data
	 * @param start stream offset of the packet
	 * @param contentLen logical length of the packet in the stream
	 * @return the encoded data shard
	 * @throws ShardDataTooLongException if the data does not fit into a shard
	 */
	public byte[] willWriteData(byte[] dat, long start, int contentLen) throws ShardDataTooLongException
	{
		boolean skipAndComplete = false;
		
		long Tnow = SafeClock.currentTimeMillis();
		if (list.size() == 0)
		{
			pgStartTime = Tnow;
			pgstart = start;
			pgend = start;
		}
		
		if (Tnow - pgStartTime > (NodeLink.FYI_WRITE_EVERY + 25))
		{
			// the group has been open too long: complete it early with skip shards
			if (NodeLink.VERBOSE_PG_MANAGEMENT)
				System.out.println("*** PG truncated after " + (Tnow - pgStartTime));
			skipAndComplete = true;
		}
		
		// If this throws, list and pgend are unchanged.
		byte[] padded = padDataToShardLen(dat, contentLen);
		
		// A packet that does not start where the previous one ended begins a new group. The open
		// group is dropped without parity.
		if (pgend == start)
		{
			int myindex = list.size();
			list.add(padded);
			
			byte[] dataShard = encodeShard(padded, myindex);
			// pgend advances by the logical length, which is what the reader sums in getPacketAt.
			pgend += contentLen;
			
			byte[] skipShard = null;
			if (skipAndComplete)
			{
				int skipped = DATA_SHARDS - list.size();
				
				if (skipped != 0 && list.size() != 1)
				{
					// The skip index is the first zeroed slot. Two copies are queued now and two
					// after the parity shards, so losing one copy does not hide the truncation.
					skipShard = encodeShard(new byte[0], list.size(), SHARDLEN);				
					parity.add(skipShard);
					parity.add(skipShard);
					
					// fill the rest of the group with zeroed data shards
					for (int i = 0; i<skipped; i++)
						list.add(new byte[SHARDLEN]);
				}
				else
					skipAndComplete = false;
			}
			
			if (list.size() == DATA_SHARDS)
			{
				int TOT_SHARDS = DATA_SHARDS + PARITY_SHARDS;
				byte[][] shards = new byte[TOT_SHARDS][];
				// Slots past the data shards are zero arrays that encodeParity fills.
				for (int i = 0; i<shards.length; i++)
					if (i<list.size())
						shards[i] = list.get(i);
					else
						shards[i] = new byte[SHARDLEN];
						
				if (reedSolomon == null)
					reedSolomon = getReedSolomon(DATA_SHARDS, PARITY_SHARDS);
								
				reedSolomon.encodeParity(shards, 0, SHARDLEN);
				for (int i = DATA_SHARDS; i< TOT_SHARDS; i++)
				{
					// Parity indices run from DATA_SHARDS upward, which the reader stores without
					// returning data.
					parity.add(encodeShard(shards[i], i));
				}
								
				if (skipAndComplete)
				{
					parity.add(skipShard);
					parity.add(skipShard);
				}
				
				reset();
			}
			
			return dataShard;
		}
		else
		{
			// not contiguous with the current group: start a new one
			reset();
			// After reset the list is empty, so the recursive call always takes the contiguous
			// branch.
			return willWriteData(dat, start, contentLen);
		}
	}
	
	// returns the parity shards produced so far and starts a new list
	public ArrayList<byte[]> getParityShardsIfAny()
	{
		ArrayList<byte[]> ret = parity;
		parity = new ArrayList();
		return ret;
	}
}
