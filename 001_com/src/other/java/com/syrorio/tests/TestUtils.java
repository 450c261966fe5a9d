/*
 * Test helpers: registerAsControllable connects a controllable to the test control host named in
 * TestConfig, and getFrontWeightedRandom draws ints biased toward the low end of a range.
 */
package com.syrorio.tests;

import com.syrorio.tests.control.AbstractControllable;
import com.syrorio.tests.control.ControllableAPI;

import java.io.IOException;

import utils.progtools.threads.ThreadManager;

public class TestUtils {

	public static void registerAsControllable(AbstractControllable controllable) throws IOException {
		// An empty host setting makes registration a no-op, so the controllable gets no control
		// connection.
		if (TestConfig.getString("P_testControlHost").length() == 0) {return;}	// no test control host configured
		String host = TestConfig.getString("P_testControlHost");
		int port = TestConfig.getInt("P_testControlPort");
		ControllableAPI.registerControllable(host, port, controllable);
	}
	
	
	static ThreadManager threadManager = new ThreadManager("Testing", 100);
	
	/** Front-weighted random number generator- with a 50% chance returns an int in [0, firstHalf), otherwise an int in [firstHalf, fullRange) */	
	public static int getFrontWeightedRandom(int firstHalf, int fullRange) {
		// Example: firstHalf 10 and fullRange 100 give 0..9 half the time and 10..99 otherwise.
		if (Math.random() < 0.5) {
			return (int) (Math.random() * firstHalf);
		} else {
			return firstHalf + (int) (Math.random() * (fullRange-firstHalf));
		}
	}
}
