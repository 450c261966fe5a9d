package utils.sound.encoders.opus;

/**
 * Sample conversion for Opus-decoded audio.
 */
public class OpusTest {

    /**
     * Packs 16-bit samples as little-endian bytes, two per sample, the PCM layout the players
     * use.
     */
    public static byte[] ShortsToBytes(short[] input, int offset, int length) {
        byte[] out = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            short s = input[offset + i];
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }
}
