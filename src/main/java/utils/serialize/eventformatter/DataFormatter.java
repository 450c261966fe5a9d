/*
 * Callback interface for writing key/value entries nested inside named groups.
 */
package utils.serialize.eventformatter;

public interface DataFormatter {
	boolean supportLegacy();

	void append(String key, String value);
	void append(String key, Number value);
	void openGroup(String groupName);
	void closeGroup();
}
