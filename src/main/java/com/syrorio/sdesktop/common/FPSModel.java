/*
 * Converts a frame delay in milliseconds to frames per second: 40 ms gives 25.0.
 */
package com.syrorio.sdesktop.common;

public class FPSModel
{
	public static double getFPSFromDelay(long delayMS)
	{
		double time = delayMS;
		// A delay of zero yields Infinity through double division, not an exception.
		return 1000.0/time;
	}
}
