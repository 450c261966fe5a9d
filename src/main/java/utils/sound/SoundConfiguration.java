/*
 * Computes a playback buffer size, for example 44100 Hz × 4-byte frames / 50 = 3528 bytes.
 */
package utils.sound;

import javax.sound.sampled.AudioFormat;

public class SoundConfiguration {
	/**
	 * Buffers of 1/50 second
	 */
	public static int getBufferSize(AudioFormat format) {
		return (int)format.getSampleRate() * format.getFrameSize() / 50;
	}
}
