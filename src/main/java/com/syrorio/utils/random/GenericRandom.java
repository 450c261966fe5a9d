/*
 * Provides an abstract base for random generators that stand in for java.util.Random. Subclasses
 * supply seeding, entropy and a raw 32-bit source through nextUniformInt. Every typed value here
 * (long, short, byte, byte arrays, float, double) is built from nextInt, which may normalise each
 * raw draw using a second draw. The inherited Random methods instead take bits straight from
 * nextUniformInt through next. The normalise flag is state read by nextInt and briefly forced on
 * by nextGaussian. A main method loads generator classes by name and runs speed, plotting, seeding
 * and repeatability checks on each.
 */
package com.syrorio.utils.random;

import com.syrorio.utils.BMPFile;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * GenericRandom is a base class for random number generators that can be used in place of
 * java.util.Random. Derived classes supply the raw generator, seeding and entropy handling.
 */

public abstract class GenericRandom extends Random {

    /**
     * Read by nextInt on every call; defaults to on, and nextGaussian changes it temporarily
     * before restoring it.
     */
    private boolean normalise=true;

    /**
     * Holds the magnitude of the second raw draw in nextInt; it is a long so that negating
     * Integer.MIN_VALUE gives 2^31 instead of staying negative.
     */
    private long norm=0;

    /**
     * Init with default seed - a sufficient entropic seed will be utilised.
     */
    public abstract void init();

    public abstract void init(int seed);

    public abstract void init(long seed);

    public abstract void init(int[] seed);

    public void init(byte[] seed)
    {
        // Packs each four bytes big-endian into one int, and trailing seed.length%4 bytes are
        // dropped: {1,2,3,4,5} gives {0x01020304}, and fewer than four bytes give an empty array.
        int c[] = new int[seed.length/4];
        int bi=0;
        for (int i=0;i<c.length;i++)
        {
            // The first byte needs no mask, because shifting by 24 pushes its sign-extended bits
            // out of the int.
            c[i]  = seed[bi++]<<24;
            c[i] |= (seed[bi++]&0xFF)<<16;
            c[i] |= (seed[bi++]&0xFF)<<8;
            c[i] |= (seed[bi++]&0xFF);
        }
        init(c);
    }

    public abstract void addEntropy(int entropy);

    public abstract void addEntropy(long entropy);

    public abstract void addEntropy(int[] entropy);

    /**
     * Get maximum seed complexity of CSPRNG in integers
     */
    public abstract int getMaximumSeedComplexity();

    /**
     * Set the number normalisation (if true, each raw number is moved towards zero by the magnitude
     * of a second raw number from the generator; if false, the raw uniform output is returned).
     */
    public final void setNormalise(boolean b)
    {
        normalise=b;
    }

    /**
     * Return number normalisation or not (default is on, true)
     */
    public final boolean getNormalise()
    {
        return normalise;
    }


    public abstract boolean isCryptographicallySecure();


    protected abstract int nextUniformInt();

    public final int nextInt()
    {
        int i = nextUniformInt();
        // The raw value is moved towards zero by the second draw's magnitude and may cross it:
        // i=-100, norm=30 gives -70, while i=5, norm=10 gives -5. Since norm is at most 2^31, the
        // result always stays within int range.
        if (normalise)
        {
            norm = nextUniformInt();
            if (norm<0)
                norm=-norm;
            if (i<0)
                i+=norm;
            else
                i-=norm;
        }
        return i;
    }

    public final long nextLong()
    {
        // High word comes from one nextInt and low word from the next; the mask stops sign
        // extension of the second value from overwriting the high word.
        long l = nextInt();
        l<<=32;
        l |= ((long)nextInt())&0xFFFFffffL;
        return l;
    }

    public final short nextShort()
    {
        // Keeps only the top 16 bits of one nextInt; nextByte below keeps the top 8 the same way.
        short s = (short)(nextInt()>>>16);
        return s;
    }

    public final byte nextByte()
    {
        byte b = (byte)(nextInt()>>>24);
        return b;
    }


    /**
     * Get some raw bytes in an array of length "n"
     */
    public final byte[] nextBytes(int n)
    {
        byte b[] = new byte[n];
        nextBytes(b);
        return b;
    }

    public final void nextBytes(byte[] b)
    {
        // Whole groups of four are written big-endian. One more nextInt is always drawn, even when
        // the length is a multiple of four, and its bytes fill the remainder from the end
        // backwards: for length 6, b[5] gets its top byte and b[4] the next.
        int len = b.length/4;
        for (int i=0;i<len;i++)
        {
            int n = nextInt();
            b[4*i]=  (byte)(n>>24&0xFF);
            b[4*i+1]=(byte)(n>>16&0xFF);
            b[4*i+2]=(byte)(n>>8&0xFF);
            b[4*i+3]=(byte)(n&0xFF);
        }
        int n = nextInt();
        len = b.length%4;
        if (len>0)
            b[b.length-1]=(byte)(n>>24&0xFF);
        if (len>1)
            b[b.length-2]=(byte)(n>>16&0xFF);
        if (len>2)
            b[b.length-3]=(byte)(n>>8&0xFF);
    }

    public final float nextFloat()
    {
        // The top 24 bits over 2^24 give a float in [0,1) whose steps are all exactly
        // representable.
        return (nextInt()>>>8) / ((float)(1<<24));
    }

    public final double nextDouble()
    {
        // The top 53 bits of nextLong over 2^53 give a double in [0,1).
        return (nextLong()>>>11) / ((double)(1L<<53));
    }

    /**
     * Set the seed - this uses the init(long) method of the derived class.
     * @param seed
     */
    public void setSeed(long seed) {
        init(seed);
    }

    /**
     * Supplies the bits used by the inherited java.util.Random methods from the real generator.
     */
    protected int next(int bits)
    {
        // Uses the raw source, so inherited methods such as nextInt(int) and nextBoolean ignore
        // normalisation; with bits=8 the top 8 raw bits are returned.
        return nextUniformInt()>>>(32-bits);
    }

    /**
     * Get a single sample
     * NOTE: This is NOT a Gaussian digit
     */
    public double nextGaussian()
    {
        // Saves the flag, forces normalisation for one nextDouble, then restores it, so the result
        // is a value in [0,1) built from normalised ints.
        boolean b = getNormalise();

        setNormalise(true);

        double d = nextDouble();

        setNormalise(b);

        return d;
    }


    public final int numbersPerSec()
    {
        // One untimed call comes first. The batch size then doubles (100, 200, ...) until a batch
        // takes at least MINTIME ms, and the rate is MAX over elapsed seconds: 3,276,800 numbers
        // in 1600 ms gives 2,048,000.
        nextInt();
        long MINTIME=1000L;
        int MAX=50;

        long t=0;
        while (t<MINTIME)
        {
            MAX*=2;
            t = System.currentTimeMillis();
            for (int i=0;i<MAX;i++)
                nextInt();
            t = System.currentTimeMillis()-t;
        }
        System.out.println("Numbers = " + MAX + ", t = " + t + "ms");
        double d = (double)t;
        d/=1000.0;
        d = ((double)MAX/d);
        return (int)d;
    }

    /** Start of main testing code section.
     */
    public static void main(String[] args)
    {
        if (args.length<1)
        {
            System.out.println("Usage: java GenericRandom <-bmp> <class e.g.\"ISAAC\">");
            System.exit(0);
        }

        boolean BMP=false;

        // Removes the first -bmp flag by shifting later arguments left and blanking the last slot,
        // so the remaining entries are taken as class names.
        for (int i=0;i<args.length;i++)
            if (args[i].equalsIgnoreCase("-bmp"))
            {
                BMP=true;
                System.arraycopy(args,i+1,args,i,args.length-i-1);
                args[args.length-1]="";
                break;
            }

        for (int i=0;i<args.length;i++)
        {
            try
            {
                // Each class must extend GenericRandom and have a no-argument constructor; any
                // failure is reported by the catch below and the next name is tried.
                Class c = Class.forName(args[i]);

                GenericRandom gr = (GenericRandom)c.newInstance();

                // use the raw uniform numbers
                gr.setNormalise(false);

                // check raw speed
                System.out.println(c + " can generate " + gr.numbersPerSec() + " numbers per second");

                BufferedImage bmp = new BufferedImage(1000,1000,BufferedImage.TYPE_INT_RGB);
                Graphics g = bmp.getGraphics();

                g.setColor(Color.white);
                g.fillRect(0,0,1000,1000);

                // Translucent black, so pixels hit repeatedly show up darker.
                g.setColor(new Color(0,0,0,40));

                // div is (2^32-1)/1000 = 4294967, so an int shifted into 0..2^32-1 maps to about
                // 0..1000: nextInt()=0 becomes 2^31/4294967 = 500.
                long div=Integer.MAX_VALUE;
                div -= (long)Integer.MIN_VALUE;
                div /= 1000L;

                if (BMP)
                {
                    gr.setNormalise(false);

                    // lots of numbers..
                    for (int h=0;h<1000000;h++)
                    {
                        long x = gr.nextInt();
                        x-=(long)Integer.MIN_VALUE;

                        long y = gr.nextInt();
                        y-=(long)Integer.MIN_VALUE;

                        x/=div;
                        y/=div;

                        g.fillRect((int)x,(int)y,1,1);
                    }

                    BMPFile.saveBitmap(c.getName() + "_uniform.bmp",bmp,1000,1000);
                    System.out.println(c + " wrote uniform distribution BMP ok");

                    // The second plot is drawn over the uniform points, because the image is not
                    // cleared in between.
                    gr.setNormalise(true);

                    // lots of numbers..
                    for (int h=0;h<1000000;h++)
                    {
                        long x = gr.nextInt();
                        x-=(long)Integer.MIN_VALUE;

                        long y = gr.nextInt();
                        y-=(long)Integer.MIN_VALUE;

                        x/=div;
                        y/=div;

                        g.fillRect((int)x,(int)y,1,1);
                    }

                    BMPFile.saveBitmap(c.getName() + "_normal.bmp",bmp,1000,1000);
                    System.out.println(c + " wrote normal distribution BMP ok");
                }


                /////////////////
                // Tests for correllation.
                //

                // check seeding
                int s1 = 0xabcd1234;
                // The same int literal widened to long, so init(int) and init(long) are compared
                // on equal values; s3 and s4 differ only in the order of their first two words.
                long s2 = 0xabcd1234;
                int s3[]={0xabcd1234,0x00000000,0x12345678};
                int s4[]={0x00000000,0xabcd1234,0x12345678};

                int rlen=50;
                // Holds four runs of 50 values, one per seed, and any equal pair across all 200 is
                // reported.
                int rands[] = new int[rlen*4];
                int off=0;

                // fill arrays
                gr.init(s1);
                for (int j=0;j<rlen;j++)
                    rands[off + j] = gr.nextInt();
                off += rlen;
                gr.init(s2);
                for (int j=0;j<rlen;j++)
                    rands[off + j] = gr.nextInt();
                off += rlen;
                gr.init(s3);
                for (int j=0;j<rlen;j++)
                    rands[off + j] = gr.nextInt();
                off += rlen;
                gr.init(s4);
                for (int j=0;j<rlen;j++)
                    rands[off + j] = gr.nextInt();

                // check correllations
                for (int j=0;j<rands.length;j++)
                {
                    for (int k=j+1;k<rands.length;k++)
                    {
                        if (rands[j]==rands[k])
                            System.out.println("Warning - " + j + " = " + k);
                    }
                }

                // Reseeding with the same seed must reproduce the same 50 values in order.
                rands =  new int[50];

                // init method check
                gr.init(s1);
                for (int j=0;j<rands.length;j++)
                    rands[j] = gr.nextInt();

                gr.init(s1);
                for (int j=0;j<rands.length;j++)
                    if (rands[j] != gr.nextInt())
                        System.out.println("s1 init error @ " + j);

                gr.init(s2);
                for (int j=0;j<rands.length;j++)
                    rands[j] = gr.nextInt();

                gr.init(s2);
                for (int j=0;j<rands.length;j++)
                    if (rands[j] != gr.nextInt())
                        System.out.println("s2 init error @ " + j);

                gr.init(s3);
                for (int j=0;j<rands.length;j++)
                    rands[j] = gr.nextInt();

                gr.init(s3);
                for (int j=0;j<rands.length;j++)
                    if (rands[j] != gr.nextInt())
                        System.out.println("s3 init error @ " + j);

                gr.init(s4);
                for (int j=0;j<rands.length;j++)
                    rands[j] = gr.nextInt();

                gr.init(s4);
                for (int j=0;j<rands.length;j++)
                    if (rands[j] != gr.nextInt())
                        System.out.println("s4 init error @ " + j);

                // save a random file to disk
                gr.init();
                // Writes 1,024,000 bytes from a default-seeded generator to a file named after the
                // class, using whatever normalisation setting is left.
                FileOutputStream fout = new FileOutputStream(c.getName() + ".ent");
                fout.write(gr.nextBytes(1024*1000));
                fout.close();
            }
            catch (Exception e)
            {
                System.out.println("Error loading " + args[i] + " " + e);
                e.printStackTrace();
            }
        }
    }
}
