package utils.progtools.time;

/**
 * Times of one named timer: the running Time, the last and total measured ms and the number of
 * measurements.
 */
public class TimeValue {
	public final Time time = new Time();
	public long lastTime = 0;
	public long totalTime = 0;
	public int calls = 0;
}
