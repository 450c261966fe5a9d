/*
 * Runs a blocking StreamPiper.pipe copy as a task on a supplied ThreadManager and returns that
 * task's Future. The shorter overloads fill in defaults (no listener, no flushing, a limit of -1)
 * and delegate to the full form.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

import valriza.stream.StreamPiper;

import utils.progtools.threads.ThreadManager;

public class AsyncStreamPiper
{
    public static Future<?> pipeAsync(InputStream in, OutputStream out, int bufSize, ThreadManager threadManager)
    {
        return pipeAsync(in, out, bufSize, null, false, false, false, -1, threadManager);
    }

    public static Future<?> pipeAsync(InputStream in, OutputStream out, int bufSize, StreamPiper.StreamStatusListener listener, boolean flushAtEndOfData, boolean flushOnEveryWrite, boolean flushOnReadTimeout, ThreadManager threadManager)
    {
        return pipeAsync(in, out, bufSize, listener, flushAtEndOfData, flushOnEveryWrite, flushOnReadTimeout, -1, threadManager);
    }

    /**
     * The work is submitted through threadManager.runImmediately, and its Future is returned
     * unchanged. An IOException from pipe is caught and discarded, so the Future completes
     * normally in that case as well.
     */
    public static Future<?> pipeAsync(InputStream in, OutputStream out, int bufSize, StreamPiper.StreamStatusListener listener, boolean flushAtEndOfData, boolean flushOnEveryWrite, boolean flushOnReadTimeout, long max, ThreadManager threadManager)
    {
        return threadManager.runImmediately(() ->
        {
            try
            {
                StreamPiper.pipe(in, out, bufSize, listener, flushAtEndOfData, flushOnEveryWrite, flushOnReadTimeout, max);
            }
            catch (IOException e)
            {
            }
        });
    }
}
