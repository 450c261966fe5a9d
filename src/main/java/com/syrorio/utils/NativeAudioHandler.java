/*
 * Receives a sample rate and two more values through SetFormat, then byte buffers with lengths
 * through SetData.
 */
package com.syrorio.utils;

public interface NativeAudioHandler {
	void SetFormat(int sampleRate, int b, int c);
	void SetData(byte[] data, int len);
}
