package com.syrorio.nodelink.attempt;

/**
 * One way of getting a connection, tried by attemptNow (which blocks until it is done).
 */
public interface Attempt {

	public void attemptNow() throws Exception;

	public boolean isFinished();

	public boolean wasSuccessful();

	public String getName();

	/**
	 * Another attempt won: give up, and close the connection if this one made it too.
	 */
	public void abandon();

}
