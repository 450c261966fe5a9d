package utils.multiplex;

import java.io.InputStream;

/**
 * The reading side of a multiplexer: one input stream per stream number.
 */
public interface MultiplexingInput {
  /** returns the input stream for feather n, creating it if needed; the name is given to the stream */
  InputStream getInputStream(short n, String name);
}
