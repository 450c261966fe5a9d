package utils.string;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Comparisons that accept null. Arrays are compared element by element.
 */
public class SafeCmp {

	public static boolean equal(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	public static boolean nequal(Object a, Object b) {
		return !equal(a, b);
	}

	/** The same elements, in any order. */
	public static boolean containsSameElements(String[] a, String[] b) {
		if (a == null || b == null) return a == b;
		String[] x = a.clone(), y = b.clone();
		Comparator<String> order = Comparator.nullsFirst(Comparator.naturalOrder());
		Arrays.sort(x, order);
		Arrays.sort(y, order);
		return Arrays.equals(x, y);
	}

	public static boolean containsSameElements(int[] a, int[] b) {
		if (a == null || b == null) return a == b;
		int[] x = a.clone(), y = b.clone();
		Arrays.sort(x);
		Arrays.sort(y);
		return Arrays.equals(x, y);
	}
}
