package utils.stream;

/**
 * Adds no members; makes the valriza SSLHelper available under this package.
 */
public class SSLHelper extends valriza.stream.SSLHelper {
}
