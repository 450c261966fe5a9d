package utils.dataservice;

/**
 * A list of values, each with the time it was taken, in the order they were added.
 */
public interface DataList {

	/**
	 * The class of the values held.
	 */
	public Class getDataClass();

	public long size();

	public void add(double timestamp, Object object);

	/**
	 * keepOriginalTime asks that the value keep the given timestamp.
	 */
	public void add(double timestamp, Object object, boolean keepOriginalTime);

	public double getTime(long index);

	public Object getValue(long index);

	/**
	 * The index of the first value at or after timestamp.
	 */
	public long getIndex(double timestamp);

	/**
	 * The index of the value found for timestamp: with after, the first one after it (or at it
	 * when includeMatch); otherwise the last one before it (or at it when includeMatch).
	 */
	public long getIndex(double timestamp, boolean includeMatch, boolean after);

}
