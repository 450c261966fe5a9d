/*
 * Estimates the milliseconds of encoded audio in a byte count at the static bitRate.
 */
package com.syrorio.sdesktop.common;

public class OpusConfig
{
	public static int bitRate = 32768;

	public OpusConfig()
	{

	}

	public static long getOpusEncodedSampleLength(long numberOFBytes)
	{
		int bytesPerSecond = bitRate / 8;
		// At 32768 bits per second, bytesPerSecond is 4096, so 8192 bytes give 2000 ms.
		return numberOFBytes * 1000L/ bytesPerSecond;
	}
}
