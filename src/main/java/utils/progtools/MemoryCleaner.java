package utils.progtools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Helps a closed window or session be garbage collected: stops the threads of its group and
 * empties the reference fields of its objects.
 */
public class MemoryCleaner {

	/** Interrupts every live thread of the group except the calling one. */
	public static void cleanThreads(ThreadGroup group) {
		Thread[] threads = new Thread[group.activeCount() * 2 + 1];
		int n = group.enumerate(threads, true);
		for (int i = 0; i < n; i++) {
			if (threads[i] != Thread.currentThread()) threads[i].interrupt();
		}
	}

	/**
	 * Sets every non-static reference field of the object, its own and inherited, to null,
	 * emptying collections and maps first.
	 */
	public static void cleanAndNullifyAll(Object object) {
		if (object == null) return;
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
				try {
					field.setAccessible(true);
					Object value = field.get(object);
					if (value instanceof Collection) ((Collection<?>) value).clear();
					else if (value instanceof Map) ((Map<?, ?>) value).clear();
					field.set(object, null);
				} catch (Throwable t) {
					// Fields that cannot be changed, such as those of JDK classes, are left.
				}
			}
		}
	}
}
