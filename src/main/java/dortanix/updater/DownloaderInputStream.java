package dortanix.updater;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launcher updater's download stream: the download of a URL as a stream, telling
 * its listeners how far it has got.
 */
public class DownloaderInputStream extends FilterInputStream
{
    public interface ProgressListener
    {
        void progressChanged( long bytesDownloaded, long totalBytes );
    }

    private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    private final long total;
    private long done;

    public DownloaderInputStream( URL url ) throws IOException
    {
        this(url.openConnection());
    }

    private DownloaderInputStream( URLConnection conn ) throws IOException
    {
        super(conn.getInputStream());
        total = conn.getContentLengthLong();
    }

    public void addProgressListener( ProgressListener listener )
    {
        listeners.add(listener);
    }

    private void progress( long n )
    {
        if (n <= 0)
            return;
        done += n;
        for (ProgressListener listener : listeners)
            listener.progressChanged(done, total);
    }

    public int read() throws IOException
    {
        int b = super.read();
        progress(b < 0 ? 0 : 1);
        return b;
    }

    public int read( byte[] buf, int off, int len ) throws IOException
    {
        int n = super.read(buf, off, len);
        progress(n);
        return n;
    }
}
