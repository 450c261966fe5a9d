/*
 * Parses, formats and compares version strings such as "SSuite-4.2-YMD-HMS" or "5.1.4". The nested
 * VersionInfo splits a string into major, minor, an optional sub and two build stamps. Its
 * compareTo drives the static isLaterThan and areEqualVersions helpers. SERVER_VERSION is built
 * once from fixed numbers and the BuildDate stamps and feeds getVersion and its short forms.
 */
package com.syrorio;

import java.util.Arrays;

import utils.progtools.DataUtil;

public class VersionUtil {

	// [ Major_Version ]-[ Minor_Version ]-[ Release_Date ]-[ Release_Time ]
	private static final VersionInfo SERVER_VERSION = new VersionInfo(5, 1, 4, BuildDate.YMD, BuildDate.HMS);

	public static class VersionInfo implements Comparable<VersionInfo> {

		/**
		 * Each field stays at -1 or null when the parsed string lacks that part, and compareTo
		 * lets such a missing part match anything.
		 */
		int major = -1;
		int minor = -1;
		int sub = -1;
		String buildYMD = null;
		String buildHMS = null;

		public VersionInfo(int major, int minor, int sub, String buildYMD, String buildHMS) {
			this.major = major;
			this.minor = minor;
			this.sub = sub;
			this.buildYMD = buildYMD;
			this.buildHMS = buildHMS;
		}

		/**
		 * For "SSuite-4.2-YMD-HMS" the prefix is dropped, the leading "4.2" has two dotted parts
		 * so there is no sub, and the bits 4, 2, YMD, HMS fill major, minor and both stamps. For
		 * "5.1.4-YMD-HMS" the sub is 4 and the stamps move to bits 3 and 4. hasSub must be read
		 * before dots become dashes, and a sub written with dashes such as "4-2-3" goes
		 * undetected, putting 3 in buildYMD.
		 */
		public VersionInfo(String versionString) {

			// Remove SSuite-
			if (versionString.startsWith("SSuite-")) {
				versionString = versionString.substring("SSuite-".length());
			}

			// A third dotted part in the leading segment is the sub version
			boolean hasSub = versionString.split("-")[0].split("\\.").length > 2;

			// Accept either - or . as a separator
			versionString = versionString.replace(".", "-");

			String bits[] = versionString.split("\\-");
			if (bits.length > 0) {
				major = Integer.parseInt(bits[0]);
			}
			if (bits.length > 1) {
				minor = Integer.parseInt(bits[1]);
			}
			int buildIdx = 2;
			if (hasSub) {
				sub = Integer.parseInt(bits[2]);
				buildIdx = 3;
			}
			if (bits.length > buildIdx) {
				buildYMD = bits[buildIdx];
			}
			if (bits.length > buildIdx + 1) {
				buildHMS = bits[buildIdx + 1];
			}
		}

		public String getMajorMinorString() {
			return major + "." + minor;
		}
		
		public String getMajorMinorSubString() {
			return major + "." + minor + "." + sub;
		}

		/**
		 * The sub is left out and a missing stamp prints as "null", so a parsed "5.1.4" gives
		 * "SSuite-5-1-null-null".
		 */
		public String getSSuiteString() {
			return "SSuite-" + major + "-" + minor + "-" + buildYMD + "-" + buildHMS;
		}

		@Override
		public String toString() {
			return getSSuiteString();
		}

		/**
		 * Major and minor always decide first; sub and each stamp count only when both sides have
		 * them, so "4.2" compares equal to "4.2-YMD-HMS". Stamps compare as text, which orders
		 * equal-width digit strings by value.
		 */
		@Override
		public int compareTo(VersionInfo o) {

			if (major != o.major) {
				return DataUtil.compare(major, o.major);
			}

			if (minor != o.minor) {
				return DataUtil.compare(minor, o.minor);
			}

			if (this.sub != -1 && o.sub != -1 && this.sub != o.sub) {
				return DataUtil.compare(sub, o.sub);
			}

			if (buildYMD != null && o.buildYMD != null && !buildYMD.equals(o.buildYMD)) {
				return buildYMD.compareTo(o.buildYMD);
			}

			if (buildHMS != null && o.buildHMS != null && !buildHMS.equals(o.buildHMS)) {
				return buildHMS.compareTo(o.buildHMS);
			}
			return 0;
		}

		public int compareMajorMinorOnly(VersionInfo o) {
			if (major != o.major) {
				return DataUtil.compare(major, o.major);
			}

			if (minor != o.minor) {
				return DataUtil.compare(minor, o.minor);
			}

			return 0;
		}

		public String getYYYYMMDDBuildString() {
			return buildYMD;
		}
	}

	public static String getVersion() {
		return SERVER_VERSION.getSSuiteString();
	}
	
	public static String getShortVersion() {
		return SERVER_VERSION.getMajorMinorString();
	}
	
	public static String getShortVersionWithSub() {
		return SERVER_VERSION.getMajorMinorSubString();
	}

	/**
	 * True when version1 orders before version2. A null version2 gives false even when version1 is
	 * null too, and a null version1 alone gives true.
	 */
	public static boolean isLaterThan(String version1, String version2) {
		if (version2 == null) {
			return false;
		}

		if (version1 == null) {
			// If no version specified, we match ANYTHING
			return true;
		}

		VersionInfo info1 = new VersionInfo(version1);
		VersionInfo info2 = new VersionInfo(version2);

		return info1.compareTo(info2) < 0;
	}

	
	// eg SSuite-4.7-20191024-162254
	public static boolean isFullVersionLaterThan(String version1, String version2) {
		return isLaterThan(version1, version2);
	}
	

	/**
	 * Only the prefix and a length of at most 34 characters are checked, so the numbers are never
	 * parsed; a null argument throws from trim.
	 */
	public static boolean isVersionValid(String s) {
		// Accepts an "ssuite" prefixed string (case-insensitive, surrounding whitespace ignored)
		// no longer than the longest full version format
		s = s.trim(); 
		s = s.toLowerCase();
		
		if (s.startsWith("ssuite") && s.length() <= "SSuite-AAAAA-BBBBB-YYYYMMDD-HHMMSS".length() ) {
			// we have a valid version.
			return true; 
		}
		return false;
	}
	
	/**
	 * "3.12" gives {3, 12} and "3.12.12" gives {3, 12, 12}. Any failure on the three-part path,
	 * such as a non-numeric third part, falls back to the first two.
	 */
	public static int[] getMajorMinorSubFrom(String version) {
		String[] parts = version.split("\\.");
		if (parts.length == 2) {  // eg 5.0 (no sub version)
			return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
		}
		try {
			return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };		
		} catch (Throwable t) {
			return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
		}
	}

	/**
	 * Apart from two nulls, equality means compareTo returns 0, so parts missing on one side are
	 * ignored: "4-2" equals "SSuite-4-2-YMD-HMS".
	 */
	public static boolean areEqualVersions(String version1, String version2) {
		if (version1 == null && version2 == null) {
			return true;
		}
		
		if (version2 == null) {
			// Only one version specified, so they differ
			return false;
		}		
		
		if (version1 == null) {
			// Only one version specified, so they differ
			return false;
		}

		VersionInfo info1 = new VersionInfo(version1);
		VersionInfo info2 = new VersionInfo(version2);

		return info1.compareTo(info2) == 0;
	}

	public static void main(String[] args) {
		
		System.out.println(Arrays.toString(getMajorMinorSubFrom("5.0")));
		System.out.println(Arrays.toString(getMajorMinorSubFrom("3.12")));
		System.out.println(Arrays.toString(getMajorMinorSubFrom("3.12.12")));
		System.out.println(isLaterThan("3.12", "5.0.12"));
		
		System.out.println(new VersionInfo("SSuite-4.2-20150604-152326").getYYYYMMDDBuildString());
		System.out.println(new VersionInfo("4.2-20150604-152326").getYYYYMMDDBuildString());
		System.out.println(new VersionInfo("4.2"));
		System.out.println(new VersionInfo("4-2"));
		System.out.println(new VersionInfo("SSuite-4-2-20150604-152326").getYYYYMMDDBuildString());
		System.out.println(areEqualVersions("SSuite-4-2-20150604-152326", "SSuite-4-2-20150604-152326"));
		System.out.println(areEqualVersions("4-2-20150604-152326", "SSuite-4-2-20150604-152327"));
	}
	
	
	public static VersionInfo getVersionInfo(String ourVersion) {
		return new VersionInfo(ourVersion);
	}
	
}
