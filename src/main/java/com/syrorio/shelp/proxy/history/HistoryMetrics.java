package com.syrorio.shelp.proxy.history;

import java.text.DateFormat;
import java.util.ArrayList;

import valriza.message.Message;

public class HistoryMetrics 
{
	// The number of milliseconds each block represents
	private final transient long aggregateBlockMS;
	// The timestamp of the start of the first block
	private final long start;
	// The timestamp of the end of the last block
	private final long end;
	
	////// The list of history metric blocks ///////
	private ArrayList<HistoryMetricBlock> blocks;
	/////////////////////////////////////////////
	
	/**
	 * @param start The timestamp to start the metrics from
	 * @param end The timestamp to end the metrics on - this might not be to the end of the block
	 * @param numBlocks The number of blocks to aggregate the metrics into
	 */
	public HistoryMetrics(long start, long end, int numBlocks) 
	{
		// Arguments may come in either order; the smaller becomes start, so end minus start is
		// never negative.
		if (start < end)
		{
			this.start = start;
			this.end = end;
		}
		else
		{
			this.start = end;
			this.end = start;
		}
		// Integer division drops the remainder: 0 to 1000 over 3 blocks gives 333 ms each, leaving
		// 1 ms uncovered. Zero blocks throws ArithmeticException.
		this.aggregateBlockMS = (this.end-this.start)/numBlocks;
		
		// Populate the list of blocks
		this.blocks = new ArrayList<HistoryMetricBlock>(numBlocks);
		for (int c=0 ; c < numBlocks ; c++)
		{
			// Each slot starts as null so fromMessage can fill blocks by index; set on an empty
			// list would throw.
			this.blocks.add(null);
		}
	}
	
	/**
	 * Reads the metrics and their blocks from a message
	 * @param message
	 */
	public static HistoryMetrics fromMessage(Message message)
	{
		// Fetch the start and end timestamps and the number of blocks
		HistoryMetrics metrics = new HistoryMetrics(message.getNextLong(), message.getNextLong(), message.getNextInt());
		
		// Fetch the blocks, a missing block stays null
		for (int c=0 ; c < metrics.blocks.size() ; c++)
		{
			// Blocks are read one per slot, in order, after the two timestamps and the count.
			Message m = message.getNextMessage();
			if (m != null)
			{
				metrics.blocks.set(c, HistoryMetricBlock.fromMessage(m));
			}
		}
		return metrics;
	}

	public Message toMessage()
	{
		Message m = new Message();
		m.append(start);
		m.append(end);
		m.append(blocks.size());
		for (HistoryMetricBlock block : blocks)
		{
			m.append(block == null ? null : block.toMessage());
		}
		return m;
	}

	/**
	 * The block the given time falls in, created empty on first use. Times outside the range go
	 * to the first or last block.
	 */
	public HistoryMetricBlock getHistoryMetricBlock(long time)
	{
		int index = aggregateBlockMS <= 0 ? 0 : (int) ((time - start) / aggregateBlockMS);
		index = Math.max(0, Math.min(blocks.size() - 1, index));
		if (blocks.get(index) == null)
		{
			long blockStart = start + index * aggregateBlockMS;
			blocks.set(index, new HistoryMetricBlock(blockStart, index == blocks.size() - 1 ? end : blockStart + aggregateBlockMS));
		}
		return blocks.get(index);
	}

	private long[] perBlock(int which)
	{
		long[] result = new long[blocks.size()];
		for (int c=0 ; c < result.length ; c++)
		{
			HistoryMetricBlock b = blocks.get(c);
			if (b != null)
			{
				result[c] = which == 0 ? b.supportSessionCount : which == 1 ? b.accessSessionCount : which == 2 ? b.presentationSessionCount
						: which == 3 ? b.supportSessionDurations : which == 4 ? b.accessSessionDurations : b.presentationSessionDurations;
			}
		}
		return result;
	}

	private long total(int which)
	{
		long sum = 0;
		for (long v : perBlock(which))
		{
			sum += v;
		}
		return sum;
	}

	public long[] getAllSupportSessionCounts()
	{
		return perBlock(0);
	}

	public long[] getAllAccessSessionCounts()
	{
		return perBlock(1);
	}

	public long[] getAllPresentationSessionCounts()
	{
		return perBlock(2);
	}

	public long getTotalSupportDuration()
	{
		return total(3);
	}

	public long getTotalAccessDuration()
	{
		return total(4);
	}

	public long getTotalPresentationDuration()
	{
		return total(5);
	}

	@Override
	public String toString()
	{
		// The short date format shows no time of day.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		StringBuilder sb = new StringBuilder();
		long count=0;
		for (HistoryMetricBlock hmb : this.blocks)
		{
			if (hmb == null)
			{
				sb.append("NULL\n");
			}
			else
			{
				count = count +  hmb.supportSessionCount + hmb.accessSessionCount + hmb.presentationSessionCount;
				sb.append(df.format(hmb.startMS) + " -> " + df.format(hmb.endMS));
				sb.append(" sessions:" + hmb.supportSessionCount + "/" + hmb.accessSessionCount + "/" + hmb.presentationSessionCount + "/" + hmb.remoteWorkSessionCount);
				sb.append(" duration:" + hmb.supportSessionDurations + "/" + hmb.accessSessionDurations + "/" + hmb.presentationSessionDurations + "/" + hmb.remoteWorkSessionDurations);
				sb.append(" machines:" + hmb.getMachineSessionCount());
				sb.append(" customers:" + hmb.getCustomerSessionCount());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
