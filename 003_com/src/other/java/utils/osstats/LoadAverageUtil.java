/*
 * Keeps a rolling window of fixed-width time buckets and reports mean sample values over the
 * newest 1, 5 and 15 buckets. addSample first drops buckets that have fallen out of the window,
 * then appends consecutive buckets until there are max of them, and then adds the value to the
 * bucket covering the sample's time. The getters average the per-bucket means of non-empty
 * buckets, so each bucket weighs the same whatever its sample count. All bucket state is guarded
 * by LOCK, and the nested synchronized blocks re-enter the same monitor.
 */
package utils.osstats;

import java.util.Iterator;
import java.util.Random;

import utils.progtools.collections.FixedSizeLinkedList;
import utils.progtools.collections.ListReverser;

public class LoadAverageUtil {

	private FixedSizeLinkedList<AverageBucket> buckets;
	private long bucketSize;
	private int max;

	private final Object LOCK = new Object();

	public LoadAverageUtil() {
		// With 60000 ms buckets and 15 of them, getAverage1, getAverage5 and getAverage15 span
		// one, five and fifteen minutes.
		this(60000, 15);
	}

	public LoadAverageUtil(int bucketSize, int max) {
		this.bucketSize = bucketSize;
		this.max = max;
		buckets = new FixedSizeLinkedList<AverageBucket>(max);
	}

	public void addSample(long time, double value) {
		synchronized (LOCK) {
			removeOldBuckets(time);
			addNewBuckets(time);
			// The removal and refill must run first so the tail bucket covers time; a sample read
			// before a newer one is added to the bucket that covers its time.
			for (Iterator<AverageBucket> it = new ListReverser<AverageBucket>(buckets.getList()).iterator(); it.hasNext();) {
				AverageBucket bucket = it.next();
				if (bucket.timeInBucket(time)) {
					bucket.add(time, value);
					break;
				}
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		// Demo driver: one-second buckets, with two threads feeding samples concurrently.
		LoadAverageUtil util = new LoadAverageUtil(1000, 15);
		Thread.sleep(10000);
		new ThreadTest(util).start();
		new ThreadTest(util).start();
	}

	static class ThreadTest extends Thread {
		private final LoadAverageUtil util;

		public ThreadTest(LoadAverageUtil util) {
			this.util = util;
		}

		@Override
		public void run() {
			Random r = new Random();

			while (true) {
				try {
					Thread.sleep(r.nextInt(100));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The current time serves as both timestamp and value, so the printed averages
				// visibly climb.
				util.addSample(System.currentTimeMillis(), System.currentTimeMillis());
				System.out.println(util);
			}
		}
	}

	public byte getAverage1Byte() {
		// The cast drops the fraction, so 2.7 becomes 2.
		return (byte) getAverage1();
	}

	public byte getAverage5Byte() {
		return (byte) getAverage5();

	}

	public byte getAverage15Byte() {
		return (byte) getAverage15();
	}

	public double getAverage1() {
		synchronized (LOCK) {
			if (buckets.isEmpty()) {
				return -1;
			}
			return getAverageN(1);
		}
	}

	public double getAverage5() {
		synchronized (LOCK) {
			if (buckets.isEmpty()) {
				return -1;
			}
			return getAverageN(5);
		}
	}

	public double getAverage15() {
		synchronized (LOCK) {
			if (buckets.isEmpty()) {
				return -1;
			}
			return getAverageN(15);
		}
	}

	private double getAverageN(int N) {
		synchronized (LOCK) {
			if (buckets.isEmpty()) {
				return -1;
			}
			double total = 0;
			int count = 0;
			// walk the newest N buckets, skipping empty ones
			for (Iterator<AverageBucket> it = new ListReverser<AverageBucket>(buckets.getList()).iterator(); it.hasNext() && N > 0; N--) {
				AverageBucket bucket = it.next();
				if (bucket.count > 0) {
					total += bucket.getAverage();
					count++;
				}
			}
			// An average is taken over buckets rather than samples: buckets with means 2 and 4
			// give 3, however many samples each holds.
			return total / count;
		}
	}

	@Override
	public String toString() {
		synchronized (LOCK) {
			return getAverage1() + " " + getAverage5() + " " + getAverage15();
		}
	}

	private void addNewBuckets(long time) {
		synchronized (LOCK) {
			// Worked example with bucketSize 60000, max 15 and time 125000: bucketTime is 120000,
			// so the first bucket starts at -720000. Each later bucket starts 60000 after the
			// previous one, so the fifteenth starts at 120000 and covers the sample.
			long bucketTime = time - (time % bucketSize);
			while (buckets.size() < max) {
				if (buckets.size() == 0) {
					AverageBucket bucket = new AverageBucket();
					bucket.startTime = bucketTime - (bucketSize * (max - 1));
					buckets.put(bucket);
				} else {
					AverageBucket bucket = buckets.peekLast();
					AverageBucket newBucket = new AverageBucket();
					newBucket.startTime = bucket.startTime + bucketSize;
					buckets.put(newBucket);
				}
			}
		}
	}

	private void removeOldBuckets(long time) {
		synchronized(LOCK) {
			// The window is max*bucketSize wide. At time 185000, a head starting at -720000 is
			// 905000 old, which is at least 900000, so it is popped.
			while(buckets.size()>0 && time-buckets.peek().startTime >= (max * bucketSize)) {
				buckets.pop();
			}
		}
	}

	private class AverageBucket {
		double total;
		int count;
		long startTime;

		public boolean timeInBucket(long time) {
			return startTime <= time && time < startTime + bucketSize;
		}

		public void add(long time, double value) {
			if (!timeInBucket(time)) {
				//XXX implement custom exception
				throw new RuntimeException();
			}
			total += value;
			count += 1;
		}

		@Override
		public String toString() {
			double avg = 0;
			if (count > 0) {
				avg = total / count;
			}
			return "start: " + startTime + " avg:" + avg + " total:" + total + " count:" + count;
		}

		public double getAverage() {
			if (count == 0) {
				return 0;
			}
			return total / count;
		}
	}
}
