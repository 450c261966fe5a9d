// Stand-in for the concentus Opus codec under its old package name (org.concentus): hands on to
// io.github.jaredmdobson:concentus, which serves the same codec under io.github.jaredmdobson.concentus.
package org.concentus;

public class OpusDecoder {

	private final io.github.jaredmdobson.concentus.OpusDecoder decoder;
	private final int channels;

	public OpusDecoder(int sampleRate, int channels) throws OpusException {
		try {
			decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
		} catch (io.github.jaredmdobson.concentus.OpusException x) {
			throw new OpusException(x.getMessage(), x);
		}
		this.channels = channels;
	}

	public int getChannels() {
		return channels;
	}

	public int decode(byte[] in, int inOffset, int len, short[] out, int outOffset, int frameSize, boolean decodeFec) throws OpusException {
		try {
			return decoder.decode(in, inOffset, len, out, outOffset, frameSize, decodeFec);
		} catch (io.github.jaredmdobson.concentus.OpusException x) {
			throw new OpusException(x.getMessage(), x);
		}
	}
}
