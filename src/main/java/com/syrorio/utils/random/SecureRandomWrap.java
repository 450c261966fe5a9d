package com.syrorio.utils.random;

import java.security.SecureRandom;

/**
 * A GenericRandom drawing from the JDK's SecureRandom. Seeds and entropy given to it are mixed
 * into the SecureRandom's own state; they add to it rather than replacing it.
 */
public class SecureRandomWrap extends GenericRandom {

    private SecureRandom sr;

    private SecureRandom sr() {
        // Random's constructor calls setSeed before this class's fields exist.
        if (sr == null) sr = new SecureRandom();
        return sr;
    }

    public void init() {
        sr();
    }

    public void init(int seed) {
        addEntropy(seed);
    }

    public void init(long seed) {
        addEntropy(seed);
    }

    public void init(int[] seed) {
        addEntropy(seed);
    }

    public void addEntropy(int entropy) {
        addEntropy((long) entropy);
    }

    public void addEntropy(long entropy) {
        sr().setSeed(entropy);
    }

    public void addEntropy(int[] entropy) {
        byte[] b = new byte[entropy.length * 4];
        for (int i = 0; i < entropy.length; i++) {
            b[4 * i] = (byte) (entropy[i] >>> 24);
            b[4 * i + 1] = (byte) (entropy[i] >>> 16);
            b[4 * i + 2] = (byte) (entropy[i] >>> 8);
            b[4 * i + 3] = (byte) entropy[i];
        }
        sr().setSeed(b);
    }

    public int getMaximumSeedComplexity() {
        return Integer.MAX_VALUE;
    }

    public boolean isCryptographicallySecure() {
        return true;
    }

    protected int nextUniformInt() {
        return sr().nextInt();
    }
}
