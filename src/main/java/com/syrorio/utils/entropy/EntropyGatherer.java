package com.syrorio.utils.entropy;

/**
 * A source of seed material for random generators.
 */
public interface EntropyGatherer {

    /** Returns n bytes of gathered entropy. */
    byte[] getBytes(int n);
}
