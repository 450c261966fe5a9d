/*
 * Keeps a growing list of half-open index ranges [min, max) and ends the process with exit status
 * 123, after printing a stack trace, when an added range overlaps a stored one or a checked index
 * lies inside one; both methods lock the instance.
 */
package utils.dataservice.gziplist;

import java.util.ArrayList;

public class IndexCheck {
	ArrayList<Bound> list = new ArrayList<>();

	class Bound {
		long min, max;

		public boolean contains(long index) {
			if (index >= min && index < max) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Minimum isinclusive, Maximum is exclusive.
	 * 
	 * @param min
	 * @param max
	 */
	public synchronized void addBounds(long min, long max) {
		for (int i = 0; i < list.size(); i++) {
			Bound old = list.get(i);
			// Half-open overlap test, so touching ranges such as [0,10) and [10,20) pass.
			if (min < old.max && max > old.min) {
				new Throwable("INDEX BOUND ERROR [" + min + "," + max + "] contained in [" + old.min + ","
						+ old.max + "]").printStackTrace();
				System.exit(123);
			}
		}
		Bound bound = new Bound();
		bound.min = min;
		bound.max = max;
		list.add(bound);
	}

	public synchronized void checkIndex(long min) {
		for (int i = 0; i < list.size(); i++) {
			Bound old = list.get(i);
			if (old.contains(min)) {
				new Throwable("INDEX BOUND ERROR [" + min + "] contained in [" + old.min + "," + old.max
						+ "]").printStackTrace();
				System.exit(123);
			}
		}
	}
}
