package com.syrorio.nodelink.vis;

/**
 * Told how the data of a flow controlled link is arriving, to show it.
 */
public interface NLOptimisationFeed {

	/**
	 * The rate is being found again (as when the feed is attached).
	 */
	public void resetOptimisation();

	public void receivingFreshData();

	/**
	 * Data is held up: a part was lost and has been asked for again.
	 */
	public void waitingForResend();

}
