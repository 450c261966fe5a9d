package valriza.progtools;

/**
 * Supplies the time stamp text that CheapTimingPrintStream puts before each line.
 */
public interface CheapTimingProvider {
	String getCheapTime();
}
