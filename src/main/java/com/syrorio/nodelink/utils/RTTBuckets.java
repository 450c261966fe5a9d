/*
 * Builds a histogram of round-trip times in 30 bands whose upper limits grow by a factor of 1.3
 * from 20, with the last band catching everything larger. rttMeasured counts a sample in the first
 * band whose limit is at least the value, dropping samples taken within IGNORE_FIRST_MS of
 * construction. getRttLines prints band labels and each band's share of all samples.
 */
package com.syrorio.nodelink.utils;

public class RTTBuckets {
	public static long IGNORE_FIRST_MS = 20*1000;
	public static int[] rttLimits = new int[30];
	static {
		// Limits run 20, 26, 33, 43 and so on, each truncated from the running double; the last is
		// forced to Integer.MAX_VALUE so that every value fits some band.
		double L = 20;
		for(int i=0; i<rttLimits.length; i++) {
			rttLimits[i] = (int)L;
			L *= 1.3;
		}
		rttLimits[rttLimits.length-1] = Integer.MAX_VALUE;
	}
	public long[] rtts = new long[rttLimits.length];

	long setupAt = SafeClock.currentTimeMillis();

	/**
	 * The copy gets a fresh setupAt, so it drops new samples for IGNORE_FIRST_MS.
	 */
	public RTTBuckets cloneSelf(){
		RTTBuckets buckets=new RTTBuckets();
		buckets.rtts=rtts.clone();
		return buckets;
	}

	public void clear() {
		for(int i=0; i<rtts.length; i++) rtts[i]=0L;
	}

	public boolean hasData() {
		for(int i=0; i<rtts.length; i++) if (rtts[i] != 0L) return true;
		return false;
	}

	public String getReadout(String prefix, boolean header, boolean data) {
		return getRttLines(prefix, header, data);
	}
	
	public String getRttLines(String prefix, boolean header, boolean data) {
		StringBuffer sb = new StringBuffer();

		if (header) {
			sb.append(prefix + " Bands:");
			java.text.DecimalFormat dfMs = new java.text.DecimalFormat("000");
			java.text.DecimalFormat df = new java.text.DecimalFormat("#.0");
			for(int i=0; i<rttLimits.length; i++) {
				int num = rttLimits[i];

				// The last band prints as >>> because it is unbounded; below 1000 labels are
				// zero-padded ms, below 10000 seconds with one decimal, and above that whole
				// seconds.
				if (i == rttLimits.length-1) {
					sb.append(">>>");
				} else {
					if (num < 1000) {
						sb.append(dfMs.format(num) + "|");
					} else if (num < 10000) {
						sb.append(df.format(num/1000.0) + "|");
					} else {
						sb.append((num/1000) + "s|");
					}
				}
			}
			sb.append("\n");
		}

		if (data) {
			// Calculate %
			double total = 0.0;
			for(int i=0; i<rtts.length; i++) total += rtts[i];
			// With no samples total is 0 and frac is infinite, so only the label is printed.
			double frac = 100.0 / total;
			java.text.DecimalFormat df = new java.text.DecimalFormat("0");

			sb.append(prefix + " RTTs :");
			if (!Double.isNaN(frac) && !Double.isInfinite(frac)) {
				for(int i=0; i<rtts.length; i++) {
					double pc = frac * rtts[i];
					if (pc == 0.0) {
						sb.append("    ");
					} else {
						// Capped at 99 so each cell stays at most two digits plus %; 1000 samples
						// all in one band shows 99%.
						String str = df.format(Math.min(99.0, pc));
						if (str.length() == 1) {
							sb.append(" " + str + "% ");
						} else {
							sb.append(str + "% ");
						}
					}
				}
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	public void rttMeasured(long rtt) {
		if (SafeClock.currentTimeMillis() < setupAt + IGNORE_FIRST_MS) return; // ignore data from the first IGNORE_FIRST_MS after setup
		// Find band
		for(int i=0; i<rttLimits.length; i++) {
			// The break makes sure each sample is counted in exactly one band, the lowest that
			// fits.
			if (rtt <= rttLimits[i]) {
				rtts[i]++;
				break;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		for(int i=0; i<rttLimits.length; i++) {
			System.out.println(rttLimits[i]);
		}

		RTTBuckets stats = new RTTBuckets();
		for(int i=0; i<1000; i++) {
			stats.rttMeasured(1400);
		}
		System.out.println(stats.getRttLines("Network", true, true));

	}
}
