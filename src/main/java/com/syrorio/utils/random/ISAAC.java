package com.syrorio.utils.random;

/**
 * Bob Jenkins' ISAAC generator (public domain algorithm): 256 words of state, seeded with up to
 * 256 ints. The same seed always gives the same sequence.
 */
public class ISAAC extends GenericRandom {

    private static final int SIZE = 256;

    // No field initialisers: Random's constructor calls setSeed, and so init(long), before they
    // would run, and they would then wipe the state it set up.
    private int[] rsl;
    private int[] mem;
    private int a, b, c, count;

    public ISAAC() {
        super();
    }

    /** Seeds from the clock and memory state. */
    public void init() {
        init(new int[] { (int) System.nanoTime(), (int) (System.nanoTime() >>> 32), (int) System.currentTimeMillis(),
                (int) Runtime.getRuntime().freeMemory(), System.identityHashCode(this) });
    }

    public void init(int seed) {
        init(new int[] { seed });
    }

    public void init(long seed) {
        init(new int[] { (int) (seed >>> 32), (int) seed });
    }

    public void init(int[] seed) {
        rsl = new int[SIZE];
        mem = new int[SIZE];
        a = b = c = 0;
        System.arraycopy(seed, 0, rsl, 0, Math.min(seed.length, SIZE));
        seedState();
    }

    /** Mixes the entropy into the current results and re-seeds from them. */
    public void addEntropy(int entropy) {
        addEntropy(new int[] { entropy });
    }

    public void addEntropy(long entropy) {
        addEntropy(new int[] { (int) (entropy >>> 32), (int) entropy });
    }

    public void addEntropy(int[] entropy) {
        if (rsl == null) {
            init(entropy);
            return;
        }
        for (int i = 0; i < entropy.length; i++) rsl[i % SIZE] ^= entropy[i];
        seedState();
    }

    public int getMaximumSeedComplexity() {
        return SIZE;
    }

    public boolean isCryptographicallySecure() {
        return true;
    }

    protected int nextUniformInt() {
        if (rsl == null) init();
        if (count == 0) {
            generate();
            count = SIZE;
        }
        return rsl[--count];
    }

    private void seedState() {
        int[] x = new int[8];
        for (int i = 0; i < 8; i++) x[i] = 0x9e3779b9;
        for (int i = 0; i < 4; i++) mix(x);
        for (int pass = 0; pass < 2; pass++) {
            int[] src = pass == 0 ? rsl : mem;
            for (int i = 0; i < SIZE; i += 8) {
                for (int j = 0; j < 8; j++) x[j] += src[i + j];
                mix(x);
                System.arraycopy(x, 0, mem, i, 8);
            }
        }
        generate();
        count = SIZE;
    }

    private static void mix(int[] x) {
        x[0] ^= x[1] << 11; x[3] += x[0]; x[1] += x[2];
        x[1] ^= x[2] >>> 2; x[4] += x[1]; x[2] += x[3];
        x[2] ^= x[3] << 8;  x[5] += x[2]; x[3] += x[4];
        x[3] ^= x[4] >>> 16; x[6] += x[3]; x[4] += x[5];
        x[4] ^= x[5] << 10; x[7] += x[4]; x[5] += x[6];
        x[5] ^= x[6] >>> 4; x[0] += x[5]; x[6] += x[7];
        x[6] ^= x[7] << 8;  x[1] += x[6]; x[7] += x[0];
        x[7] ^= x[0] >>> 9; x[2] += x[7]; x[0] += x[1];
    }

    private void generate() {
        b += ++c;
        for (int i = 0; i < SIZE; i++) {
            int x = mem[i];
            switch (i & 3) {
            case 0: a ^= a << 13; break;
            case 1: a ^= a >>> 6; break;
            case 2: a ^= a << 2; break;
            default: a ^= a >>> 16; break;
            }
            a += mem[(i + 128) & 0xFF];
            int y = mem[(x >>> 2) & 0xFF] + a + b;
            mem[i] = y;
            b = mem[(y >>> 10) & 0xFF] + x;
            rsl[i] = b;
        }
    }
}
