package utils.loggingframework.logmapping;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mappings events are checked against. It may change while events are being processed; an
 * iterator goes over the mappings as they were when it was made.
 */
public class LogMappingRepository {

	private final CopyOnWriteArrayList<LogMapping> mappings = new CopyOnWriteArrayList<>();

	public void addMapping(LogMapping mapping) {
		mappings.addIfAbsent(mapping);
	}

	public void removeMapping(LogMapping mapping) {
		mappings.remove(mapping);
	}

	/**
	 * Puts mapping in the place of the equal one held, or adds it.
	 */
	public synchronized void update(LogMapping mapping) {
		int i = mappings.indexOf(mapping);
		if (i >= 0)
			mappings.set(i, mapping);
		else
			mappings.add(mapping);
	}

	public void clear() {
		mappings.clear();
	}

	public Iterator<LogMapping> mappingsIterator() {
		return mappings.iterator();
	}

}
