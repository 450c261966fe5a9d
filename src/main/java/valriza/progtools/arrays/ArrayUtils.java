package valriza.progtools.arrays;

import java.util.Arrays;

public class ArrayUtils {
	public static <T> T[] copyOf(T[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	public static int[] copyOf(int[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/** a followed by b. */
	public static <T> T[] concat(T[] a, T[] b) {
		T[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
