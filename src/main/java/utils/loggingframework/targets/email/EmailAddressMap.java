/*
 * Maps keys to email addresses and keeps them in insertion order, so getAllEmailKeys lists keys in
 * the order they were first added. Re-adding a key replaces its address but keeps its position.
 */
package utils.loggingframework.targets.email;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class EmailAddressMap {
	private LinkedHashMap map = new LinkedHashMap(4);
	public String[] getAllEmailKeys() {
		String[] result = new String[map.keySet().size()];
		Iterator it = map.keySet().iterator();
		int count = 0;
		while (it.hasNext()) {
			result[count++] = it.next()+"";
		}
		return result;
	}
	public void addEntry(String key, String value) {
		map.put(key, value);
	}
	public String getEmailAddressForKey(String key) {
		return (String)map.get(key);
	}
}
