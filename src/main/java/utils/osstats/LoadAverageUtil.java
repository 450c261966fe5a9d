/*
 * Keeps a rolling window of max time buckets, each bucketSize wide, averages the samples inside
 * each bucket, and reports averages over the newest 1, 5 and 15 buckets. addSample first drops
 * buckets that fall outside the window, then appends contiguous buckets until there are max of
 * them, and finally adds the value to the newest bucket covering the time. A sample older than
 * every bucket is dropped silently. The defaults are 15 buckets of 60000 units each.
 */
package utils.osstats;

import java.util.Iterator;

import utils.progtools.collections.FixedSizeLinkedList;
import utils.progtools.collections.ListReverser;

public class LoadAverageUtil {
    private FixedSizeLinkedList<AverageBucket> buckets;
    private long bucketSize;
    private int max;

    public LoadAverageUtil() {
        this(1 * 60 * 1000, 15);
    }

    public LoadAverageUtil(int bucketSize, int max) {
        this.bucketSize = bucketSize;
        this.max = max;
        buckets = new FixedSizeLinkedList<>(max);
    }

    /**
     * A time before the newest bucket goes to the bucket that covers it. A gap longer than the
     * window empties the list and rebuilds it around time.
     */
    public void addSample(long time, double value) {
        removeOldBuckets(time);
        addNewBuckets(time);

        // Searches newest first, because most samples fall into the latest bucket.
        for (Iterator<AverageBucket> it = new ListReverser<AverageBucket>(buckets.getList()).iterator(); it.hasNext();) {
            AverageBucket bucket = it.next();
            if (bucket.timeInBucket(time)) {
                bucket.add(time, value);
                break;
            }
        }
    }

    /**
     * The byte casts go through int, so 2.7 gives 2, -1.0 gives -1 and NaN gives 0.
     */
    public byte getAverage1Byte() {
        return (byte) getAverage1();
    }


    public byte getAverage5Byte() {
        return (byte) getAverage5();
    }


    public byte getAverage15Byte() {
        return (byte) getAverage15();
    }

    public double getAverage1() {
        if (buckets.isEmpty()) {
            // -1 marks an empty list, which only happens before the first sample.
            return -1.0f;
        }

        return getAverageN(1);
    }

    public double getAverage5() {
        if (buckets.isEmpty()) {
            return -1.0f;
        }

        return getAverageN(5);
    }

    public double getAverage15() {
        if (buckets.isEmpty()) {
            return -1.0f;
        }

        return getAverageN(15);
    }

    /**
     * Averages the per-bucket averages, not the samples, over the newest N buckets and skips empty
     * ones. Buckets averaging 2.0 with 10 samples and 4.0 with 1 sample give 3.0. If all N buckets
     * are empty, count is 0 and the result is NaN.
     */
    private double getAverageN(int N) {
        if (buckets.isEmpty()) {
            return -1.0f;
        }

        double total = 0;
        int count = 0;

        // Walk the buckets from newest to oldest
        for (Iterator<AverageBucket> it = new ListReverser<AverageBucket>(buckets.getList()).iterator(); it.hasNext() && N > 0; N--) {
            AverageBucket bucket = it.next();

            if (bucket.count > 0) {
                total += bucket.getAverage();
                count++;
            }
        }

        return total / count;
    }

    @Override
    public String toString() {
        return getAverage1() + " " + getAverage5() + " " + getAverage15();
    }

    private void addNewBuckets(long time) {
        // Rounds down to a bucket boundary: time 125000 with size 60000 gives 120000.
        long bucketTime = time - time % bucketSize;

        while (buckets.size() < max) {
            if (buckets.size() == 0) {
                AverageBucket bucket = new AverageBucket();
                // The first bucket starts max-1 buckets earlier, so the last of the max buckets
                // covers time: 120000 - 60000 * 14 = -720000.
                bucket.startTime = bucketTime - (this.bucketSize * (this.max - 1));
                buckets.put(bucket);
            } else {
                AverageBucket bucket = buckets.peekLast();
                AverageBucket newBucket = new AverageBucket();
                newBucket.startTime = bucket.startTime + this.bucketSize;
                buckets.put(newBucket);
            }
        }
    }

    private void removeOldBuckets(long time) {
        // Drops buckets that started the whole window or more before time.
        while (buckets.size() > 0 && (time - buckets.peek().startTime) >= max * bucketSize) {
            buckets.pop();
        }
    }

    /**
     * Non-static, so it reads the enclosing bucketSize; a bucket covers the range from startTime
     * up to startTime + bucketSize, with the end excluded.
     */
    private class AverageBucket {
        double total;
        int count;
        long startTime;

        public boolean timeInBucket(long time) {
            return time >= startTime && time < startTime + bucketSize;
        }

        public void add(long time, double value) {
            // Callers must first check timeInBucket; a time outside the range throws.
            if (!timeInBucket(time)) {
                throw new RuntimeException();
            }

            total += value;
            count++;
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
                return 0.0f;
            }

            return total / count;
        }
    }
}
