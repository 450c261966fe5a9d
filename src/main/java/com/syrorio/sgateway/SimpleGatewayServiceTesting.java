package com.syrorio.sgateway;

import utils.osstats.LinuxStats;
import utils.osstats.Stats;

/**
 * What a load test that runs many simulated remote access services in one JVM (P_raMultiTenanting)
 * hands the monitoring of each: they all share this machine, so each monitors the fake statistics
 * of a sample machine rather than this one's.
 */
public class SimpleGatewayServiceTesting {

	/**
	 * The statistics the simulated service's monitoring reads.
	 */
	public Stats createStats() {
		return new LinuxStats(true);
	}
}
