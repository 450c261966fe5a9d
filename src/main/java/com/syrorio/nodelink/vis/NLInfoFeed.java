package com.syrorio.nodelink.vis;

/**
 * Takes the inner figures of links as they change, to plot them; NaN means no new value.
 */
public interface NLInfoFeed {

	public void updateBytesWrittenButUnacked(double bytes);

	public void updateBytesWrittenButNotContinuouslyValid(double bytes);

	public void updateRTT(double ms);

	public void updateHoleyBufferSize(double bytes);

	public void updateFlowRate(double kbPerSec);

	public void addMarker(double value);

	public void updateLatencyIncreases(double count);

	public void updateLatencyDecreases(double count);

}
