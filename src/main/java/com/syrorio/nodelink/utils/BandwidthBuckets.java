package com.syrorio.nodelink.utils;

import java.text.DecimalFormat;

/**
 * Counter class for showing measurements in the form of size buckets, and
 * displaying that nicely.
 */
public class BandwidthBuckets {

	/**
	 * Number of milliseconds after setup during which measurements are
	 * ignored. This prevents early sporadic readings upsetting the numbers.
	 * The default is 20 seconds.
	 */
	public static long IGNORE_FIRST_MS = 20000;

	/**
	 * The upper limit of each bucket, in bytes. There are 30 buckets, each
	 * roughly 35% bigger than the one before, starting at 1500. The last one
	 * catches everything.
	 */
	public static int[] byteLimits = new int[30];
	static {
		// Limits grow by a factor of 1.35, truncated to int: 1500, 2025, 2733, 3690, and so on.
		double cout = 1500;
		for (int x = 0; x < byteLimits.length; x++) {
			byteLimits[x] = (int) cout;
			// The last slot is reset to Integer.MAX_VALUE on every pass, so after the loop it
			// holds that value and every int-sized measurement fits some bucket.
			cout *= 1.35;
			// Set the max block size to max int, just so we catch everything,
			// even impossibly big numbers
			byteLimits[byteLimits.length - 1] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Number of measurements that fell into each bucket.
	 */
	public long[] bytes = new long[byteLimits.length];

	/**
	 * Time() when we setup this instance
	 */
	long setupAt = SafeClock.currentTimeMillis();

	/**
	 * Clone the contents of ourselves and return a duplicate with all the data.
	 * 
	 * @return A new instance holding a copy of the bucket counts
	 */
	public BandwidthBuckets cloneSelf() {
		// The copy gets its own setupAt, taken now. Only the counts are copied.
		BandwidthBuckets b = new BandwidthBuckets();
		// Clone our numbers
		b.bytes = bytes.clone();
		return b;
	}

	/**
	 * Clears out all the stats and sets them to zero
	 */
	public void clear() {
		for (int r = 0; r < bytes.length; r++)
			bytes[r] = 0;
	}

	public boolean hasData() {
		for (int r = 0; r < bytes.length; r++)
			if (bytes[r] != 0)
				return true;
		return false;
	}

	public String getReadout(String source, boolean headers, boolean data) {
		return getRttLines(source, headers, data);
	}

	/**
	 * Returns some rated output that describes our numbers
	 * 
	 * @param source
	 *            Prefix for each line
	 * @param headers
	 *            Whether to include the line with the bucket limits
	 * @param data
	 *            Whether to include the line with the bucket percentages
	 * @return The formatted lines
	 */
	public String getRttLines(String source, boolean headers, boolean data) {
		StringBuffer a = new StringBuffer();
		if (headers) {
			a.append(source + " Bands:");
			DecimalFormat d15 = new DecimalFormat("000");
			DecimalFormat d15M = new DecimalFormat("#.0");
			for (int x = 0; x < byteLimits.length; x++) {
				double bl = byteLimits[x];
				// Make it K, M or G
				bl /= 1024;
				// The catch-all last limit is shown as ">>>" instead of a number.
				if (x == byteLimits.length - 1) {
					a.append(">>>");
				} else {
					if (bl < 10)
						a.append(d15M.format(bl) + "|");
					else if (bl > 99999)
						a.append((int) (bl / 1000) + "|");
					else if (bl > 999) {
						// From 999 K up to 9999 K, the value is divided by 1000, shown with one
						// decimal and padded to 4 characters.
						if (bl < 9999) {
							String bb = "" + d15M.format(bl / 1000);
							bb = bb + "|";
							while (bb.length() < 4)
								bb = " " + bb;
							a.append(bb);
						} else {
							String bb = "" + (int) (bl / 1000);
							bb = bb + "M|";
							while (bb.length() < 4)
								bb = " " + bb;
							a.append(bb);
						}
					} else {
						// Below 1000 K it shows whole K. "K" is added only to one- or two-digit
						// values, for example 13 K gives "13K|" and 150 K gives "150|".
						String ii = (int) bl + "";
						if (ii.length() < 3)
							ii = ii + "K";
						while (ii.length() < 3)
							ii = " " + ii;
						a.append(ii + "|");
					}
				}
			}
			a.append("\n");
		}
		if (data) {
			// Get the total number of data-pointers
			double destNum = 0;
			for (int x = 0; x < bytes.length; x++) {
				destNum += bytes[x];
			}
			// Percent per measurement. With no measurements the total is 0, mult is infinite, and
			// the data line holds only its prefix.
			double mult = 100.0 / destNum;
			// Show the data
			DecimalFormat d0 = new DecimalFormat("0");
			a.append(source + " KBs  :");
			if (!Double.isNaN(mult) && !Double.isInfinite(mult)) {
				for (int x = 0; x < bytes.length; x++) {
					double bb = mult * bytes[x];
					if (bb == 0)
						a.append("    ");
					else {
						// Capped at 99 so every cell is 4 characters wide, the same as the blank
						// cell "    ".
						String settings = d0.format(Math.min(99, bb));
						if (settings.length() == 1) {
							a.append(" " + settings + "% ");
						} else {
							a.append(settings + "% ");
						}
					}
				}
			}
			a.append("\n");
		}
		return a.toString();

	}

	/**
	 * Records one measurement in the first bucket whose limit it does not
	 * exceed.
	 * 
	 * @param rtt_ms
	 *            The measured value
	 */
	public void bytesMeasured(long rtt_ms) {
		// If we have still got to wait, do nothing
		if (SafeClock.currentTimeMillis() < (setupAt + IGNORE_FIRST_MS))
			return;
		// Work out where to place it
		for (int x = 0; x < byteLimits.length; x++) {
			// Goes into the first bucket whose limit is at least the value. For example, 1400 goes
			// to bucket 0, and 2500 to bucket 2 (2025 < 2500 <= 2733). Values above
			// Integer.MAX_VALUE are not counted.
			if (rtt_ms <= byteLimits[x]) {
				bytes[x]++;
				return;
			}
		}
		// If it doesn't fit, it is pretty big, so whatever, we don't need to
		// know any further
	}

	/**
	 * Test routine that prints the bucket limits and the output for some
	 * sample measurements.
	 * 
	 * @param args
	 *            No args needed
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// This is static, so it turns the warm-up off for every instance and the samples below are
		// counted.
		IGNORE_FIRST_MS = 0;
		for (int x = 0; x < byteLimits.length; x++) {
			System.out.println(byteLimits[x]);
		}
		BandwidthBuckets buckets = new BandwidthBuckets();
		for (int x = 0; x < 1000; x++) {
			buckets.bytesMeasured(1400);
			buckets.bytesMeasured(2800);
			buckets.bytesMeasured(2500);
			buckets.bytesMeasured(45000);
			buckets.bytesMeasured(450000);
			buckets.bytesMeasured(900000);
		}
		System.out.println(buckets.getRttLines("Network", true, true));
	}
}
