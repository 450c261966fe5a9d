/*
 * InputStream that pulls chunks of the inner stream into a fixed buffer and returns them byte by
 * byte; clearBuffer drops unread buffered bytes, so the next read fetches fresh data.
 */
package utils.progtools.streams;

import java.io.IOException;
import java.io.InputStream;

public class ClearableBufferedInputStream extends InputStream {

    int n=0;
    int pos=0;
    byte[] buf;
    InputStream in;

    public ClearableBufferedInputStream(InputStream in, int size) {
        this.in = in;
        buf = new byte[size];
    }

    public void clearBuffer() {
        pos=0;
        n=0;
    }

    public int read() throws IOException {
        //refill until the inner stream returns data or end of stream
        while(pos==n) {
            n = in.read(buf);
            pos=0;
        }
        if(n==-1) return -1;
        else {
            // Masking maps bytes to 0–255, so -1 always means end of stream.
            return buf[pos++]&0xFF;
        }
    }

    public InputStream getInnerStream() {
        return in;
    }

    public void close() throws IOException {
        in.close();
    }
}
