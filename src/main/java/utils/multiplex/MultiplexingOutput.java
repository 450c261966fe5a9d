package utils.multiplex;

import java.io.OutputStream;

/**
 * The writing side of a multiplexer: one output stream per stream number.
 */
public interface MultiplexingOutput {
  /** returns the output stream for feather n, creating it if needed */
  OutputStream getOutputStream(short n);
}
