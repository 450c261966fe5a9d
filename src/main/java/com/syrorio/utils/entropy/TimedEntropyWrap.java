/*
 * Supplies random bytes from one shared SecureRandom that is created and seeded when the class
 * loads. A background thread then draws 56 more seed bytes from that generator, writes them into
 * the rest of the shared seed array, and reseeds after every eighth byte. The EntropyGatherer
 * tuning methods ignore their arguments, and both getBytes forms end in getBytes(int).
 */
package com.syrorio.utils.entropy;

import java.security.SecureRandom;

public class TimedEntropyWrap implements EntropyGatherer {
    private static SecureRandom sr;
    private static Object LOCK = new Object();
    private static byte[] seed;
    /**
     * Next free slot in seed: the first 16 bytes hold the start time and free memory, so the
     * background thread fills slots 16 through 71.
     */
    private static int ptr = 16;

    static class SeedThread extends Thread{
        /**
         * The constructor runs on the thread that loads the class, so sr and seed exist before the
         * static block returns and before any getBytes call.
         */
        public SeedThread() {
            super("SeedThread");
            long startTime = System.currentTimeMillis();
            Runtime r = Runtime.getRuntime();
            long freeMemory = r.freeMemory();
            sr = new SecureRandom();
            seed = new byte[72];
            seed[0] = (byte) (startTime >>> 0);
            seed[1] = (byte) (startTime >>> 8);
            seed[2] = (byte) (startTime >>> 16);
            seed[3] = (byte) (startTime >>> 24);
            seed[4] = (byte) (startTime >>> 32);
            seed[5] = (byte) (startTime >>> 40);
            seed[6] = (byte) (startTime >>> 48);
            seed[7] = (byte) (startTime >>> 56);
            seed[8] = (byte) (freeMemory >>> 0);
            seed[9] = (byte) (freeMemory >>> 8);
            seed[10] = (byte) (freeMemory >>> 16);
            seed[11] = (byte) (freeMemory >>> 24);
            seed[12] = (byte) (freeMemory >>> 32);
            seed[13] = (byte) (freeMemory >>> 40);
            seed[14] = (byte) (freeMemory >>> 48);
            seed[15] = (byte) (freeMemory >>> 56);

            sr.setSeed(seed);
        }

        public void run() {
            // 56 passes exactly fill the 72-byte seed from slot 16, and at i = 8, 16 and so on up
            // to 56 the whole array is fed back into sr.
            for (int i = 1; i <= 56; i++) {
                byte[] ndat = sr.generateSeed(1);
                if (seed[ptr] == ndat[0])
                    seed[ptr++] = ndat[0]++;
                else
                    seed[ptr++] = ndat[0];
                if (i % 8 == 0)
                    sr.setSeed(seed);
            }
        }
    }

    static {
        new SeedThread().start();
    }

    public static void startup() {
    }

    public void setGatherInBackground(boolean b) {
    }

    public int getCpuUsage() {
        return 100;
    }

    public void setCpuUsage(int percent) {
    }

    public byte[] getBytes(int n, int percent) {
        return getBytes(n);
    }

    public byte[] getBytes(int n) {
        byte[] tmp = new byte[n];
        synchronized (LOCK) {
            sr.nextBytes(tmp);
        }
        return tmp;
    }

    public int getAvailable() {
        return 0;
    }

    public static void main(String args[]) {
        System.out.println("Yo");
        TimedEntropyWrap wrap = new TimedEntropyWrap();
        wrap.getBytes(1000);
        System.out.println("Got it");
    }

}
