/*
 * Captures everything written to System.out and System.err into a bounded in-memory buffer while
 * still echoing it to the original stdout. injectIntoStdout routes both streams through one
 * MultiPrinter that writes to the saved stdout and to the shared INSTANCE. The static setters
 * apply options to that printer, but only once injection has happened.
 */
package utils.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import valriza.progtools.CheapTimingProvider;
import utils.stream.OpenByteArrayOutputStream;

/**
 * A simple two-chunk byte buffer for keeping the latest output.
 * <p>
 * Once the current chunk grows beyond the minimum size it becomes the stored chunk
 * and the previously stored chunk is reused (or replaced) as the new current one.
 */
public class FixedByteBuffer extends OutputStream
{
    /**
     * Saved on the first injection only, so a later call still echoes to the real console and not
     * to a stream that was already redirected.
     */
    public static PrintStream origOut, origErr;
    public static FixedByteBuffer INSTANCE = null;
    public static boolean includeThreadGroup = false;

    /**
     * The flag is also read at injection time, so setting it before injection takes effect then.
     */
    public static void includeThreadGroup(boolean b)
    {
        includeThreadGroup = b;
        if (isInjected())
        {
            INSTANCE.mp.includeThreadGroup(includeThreadGroup);
        }
    }
    private static String stackTrigger = null;

    MultiPrinter mp;

    public static void setStacktraceTrigger(String trigger)
    {
        stackTrigger = trigger;
    }

    public static boolean isInjected()
    {
        return INSTANCE != null;
    }

    public static boolean isProvidingPrintoutTiming()
    {
        return isInjected();
    }

    public static void setCheapTimingProvider(CheapTimingProvider provider)
    {
        try
        {
            if (INSTANCE == null)
            {
                return;
            }

            if (INSTANCE.mp == null)
            {
                return;
            }

            INSTANCE.mp.setCheapTimingProvider(provider);

        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Each call replaces INSTANCE with a new, empty buffer, so earlier captured output is no
     * longer reachable through INSTANCE.
     */
    public static void injectIntoStdout()
    {
        if (INSTANCE == null)
        {
            origOut = System.out;
            origErr = System.err;
        }

        origOut.println("[StdoutHandling] FixedByteBuffer injection request");

        PrintStream p1 = origOut;

        INSTANCE = new FixedByteBuffer();

        PrintStream p2 = new PrintStream(INSTANCE);

        MultiPrinter mp = new MultiPrinter();
        mp.setShowDiffs(true);
        mp.includeThreadGroup(includeThreadGroup);
        INSTANCE.mp = mp;

        mp.addDateStream(p1);
        mp.addDateStream(p2);

        // Both streams share one MultiPrinter, so stdout and stderr end up interleaved in a single
        // captured log.
        System.setOut(new PrintStream(mp));
        System.setErr(new PrintStream(mp));

        origOut.println("[LogTracking] Log tracking set up");
    }

    final Object LOCK = new Object();
    int minSizeBytes;

    public FixedByteBuffer()
    {
        minSizeBytes = 200_000;
    }

    OpenByteArrayOutputStream stored = new OpenByteArrayOutputStream();
    OpenByteArrayOutputStream cur = new OpenByteArrayOutputStream();

    /**
     * Both chunks are read under LOCK so that a concurrent write cannot swap them mid-read. The
     * stored chunk comes first because it holds the older output.
     */
    public String getContents()
    {
        synchronized (LOCK)
        {
            return new String(stored.getByteArray(), 0, stored.size(), Charset.defaultCharset()) +
                   new String(cur.getByteArray(), 0, cur.size(), Charset.defaultCharset());
        }
    }

    public void writeContentsTo(OutputStream out) throws IOException
    {
        synchronized (LOCK)
        {
            out.write(stored.getByteArray(), 0, stored.size());
            out.write(cur.getByteArray(), 0, cur.size());
        }
    }

    @Override
    public void write(int b)
    {
        synchronized (LOCK)
        {
            cur.write(b);
            switchIfNecessary();
        }
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        synchronized (LOCK)
        {
            cur.write(b);
            switchIfNecessary();
        }
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        synchronized (LOCK)
        {
            cur.write(b, off, len);
            switchIfNecessary();
        }
    }

    /**
     * Runs after every write, under LOCK. With the 200,000-byte minimum, a write that takes cur
     * past 200,000 makes it the stored chunk. Retained output therefore ranges from just the
     * current chunk up to about two full chunks.
     */
    private void switchIfNecessary()
    {
        if (cur.size() > minSizeBytes)
        {
            OpenByteArrayOutputStream tmp = stored;

            // A stored chunk over 1.25 times the minimum (250,000 bytes) is replaced by a new
            // stream rather than reset for reuse.
            if (tmp.size() > minSizeBytes * 1.25)
            {
                tmp = new OpenByteArrayOutputStream();
            }
            else
            {
                tmp.reset();
            }

            stored = cur;

            cur = tmp;
        }
    }
}
