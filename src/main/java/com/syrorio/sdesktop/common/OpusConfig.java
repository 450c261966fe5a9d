/*
 * Fixed Opus audio parameters plus a bit rate that can be changed.
 */
package com.syrorio.sdesktop.common;

public class OpusConfig {


    public final static int sampleRate = 48000;
    public static int bitRate = 32 * 1024;
    public final static int channels = 2;
    public static final int packetSamples = 960;


    /**
     * Computes bytes*1000 over bytes per second, a duration in milliseconds: at 32768 bits/s that
     * is 4096 bytes per second, so 32768 bytes gives 8000, as main prints.
     */
    public static long getOpusEncodedSampleLength(long numberOFBytes) {

        int bytesPerSecond = bitRate/8;
        long totalSeconds = numberOFBytes*1000/bytesPerSecond;
        return totalSeconds;

    }

    public static void main(String... args) {
        System.out.println(getOpusEncodedSampleLength(bitRate));
    }



}
