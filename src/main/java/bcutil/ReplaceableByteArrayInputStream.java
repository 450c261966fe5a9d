package bcutil;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream whose contents can be replaced, so one stream object can be handed to a
 * reader once and refilled for each message.
 */
public class ReplaceableByteArrayInputStream extends ByteArrayInputStream {

    public ReplaceableByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    /** Replaces the contents with dat and starts reading from its first byte. */
    public synchronized void reset(byte[] dat) {
        this.buf = dat;
        this.pos = 0;
        this.mark = 0;
        this.count = dat.length;
    }
}
