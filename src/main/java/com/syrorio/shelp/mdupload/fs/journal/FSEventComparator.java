package com.syrorio.shelp.mdupload.fs.journal;

import java.util.Comparator;

/**
 * Orders events by their clock, oldest first; events with the same clock keep the order of their
 * event numbers.
 */
public class FSEventComparator implements Comparator<FSEvent>
{
	@Override
	public int compare(FSEvent e1, FSEvent e2)
	{
		int c = Long.compare(e1.clock, e2.clock);
		if (c!=0) return c;
		return Long.compare(e1.eventNum, e2.eventNum);
	}
}
