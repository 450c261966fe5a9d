package utils.progtools.comparators;

import java.util.Comparator;

/**
 * Orders IPv4 address text by number, octet by octet, so 10.0.0.9 comes before 10.0.0.10. Text
 * that is not an address sorts after addresses, alphabetically.
 */
public class IPComparator implements Comparator<Object> {
	public static final IPComparator INSTANCE = new IPComparator();

	public int compare(Object o1, Object o2) {
		String a = String.valueOf(o1).trim();
		String b = String.valueOf(o2).trim();
		long x = toNumber(a);
		long y = toNumber(b);
		if (x >= 0 && y >= 0) return Long.compare(x, y);
		if (x >= 0) return -1;
		if (y >= 0) return 1;
		return a.compareTo(b);
	}

	private static long toNumber(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) return -1;
		long n = 0;
		try {
			for (String part : parts) {
				int v = Integer.parseInt(part);
				if (v < 0 || v > 255) return -1;
				n = n * 256 + v;
			}
		} catch (NumberFormatException x) {
			return -1;
		}
		return n;
	}
}
