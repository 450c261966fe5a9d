package dortanix.compression.splitcompressor;

/**
 * What the substitution search reads off a lowercase archive name: its architecture (as in
 * "linux64-online.tar"), and whether it is an auxiliary archive (the native utilities of an OS,
 * such as linutils64), which only shares parts with other auxiliary archives.
 */
public class SearchConfig
{
	public static boolean is32Bit(String name)
	{
		return name.contains("32-") || name.contains("32.");
	}

	public static boolean is64Bit(String name)
	{
		return name.contains("64-") || name.contains("64.");
	}

	public static boolean isAUXArchive(String name)
	{
		return name.contains("utils");
	}
}
