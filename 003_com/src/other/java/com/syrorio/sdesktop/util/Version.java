package com.syrorio.sdesktop.util;

import com.syrorio.BuildDate;
import com.syrorio.sdesktop.interfaces.GC;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import dortanix.updater.VersionUtil;

/**
 * This is the one place to control the version of SupportSuite.
 */
public class Version
implements GC {

		/**
		 * Compared with isBuildNewer as a plain string, so it must keep the same
		 * SSuite-major-minor-date-time layout as the builds it is checked against.
		 */
		public static String BUILD_USES_NEW_ALERTS_HASHING = "SSuite-4-4-20161119-035915";

		/**
		 * Encoded form of the current version, as produced by
		 * {@link #getEncodedVersion(double, double)}.
		 */
		public static int getEncodedCurrentVersion() {
			// Must equal getEncodedVersion(5, 1): 5*100000 + 1*100 = 500100. Keep it in step with
			// get().
			return 500100;
		}

		/**
		 * First number is major
		 * Second number is minor
		 * @param maj major version
		 * @param min minor version
		 */
		public static int getEncodedVersion(double maj, double min) {
			// The cast truncates. For example (5, 1) gives 500100, and (4, 2.5) gives 400250.
			// Minor values of 1000 or more would spill into the major digits.
			return (int)(maj*100000 + min*100);
		}

		public static String get() {
			return "5.1";
		}

		public static String getExtended() {
			return "5.1.4";
		}

		/**
		 * Returns a version suitable and user 'readable'
		 * without confusing numbers
		 */
		public static String getExtendedUserFacing() {
			return "5.1.4";
		}

		/**
		 * Standard format for build date is
		 * 20140409-000000
		 */
		public static String getBuildDate() {
			return BuildDate.YMD + "-" + BuildDate.HMS;
		}

		/**
		 * Returns full version, in a standard way that can be
		 * checked using a known formula
		 */
		public static String getSsuiteFullBuildVersion() {
			// The "5-1" prefix must track get(). The date and time come from BuildDate, e.g.
			// "SSuite-5-1-20140409-000000".
			return "SSuite-5-1-" + BuildDate.YMD + "-" + BuildDate.HMS;
		}

		/**
		 * Whether the server will behave correctly if the client asks it to fsync()
		 * @param serviceBuild The build of the serviceBuild
		 * @return True if should be stable, false if not.
		 */
		public static boolean canProvideFsyncAccess(String serviceBuild) {
			// Feature gates pass only when the service build sorts at or after the given build
			// string.
			return isBuildSameOrNewer("SSuite-4-2-20140409-000000", serviceBuild);
		}

		/**
		 * Whether the server is new enough to provide machine streams
		 * @param serviceBuild The build of the serviceBuild
		 * @return True if supported, false if not.
		 */
		public static boolean canProvideMachineStreams(String serviceBuild) {

			return isBuildSameOrNewer("SSuite-5-0-20170801-235000", serviceBuild);

		}

		/**
		 * Returns true if compareBuild is NEWER than baseBuild.
		 *
		 * The format of a build is SSuite-1-2-20140421-235900
		 */
		public static boolean isBuildNewer(String baseBuild, String compareBuild) {
			// A null build is never counted as newer. A null baseBuild would throw instead.
			if(compareBuild == null)
				return false;

			// This is a lexicographic comparison. It orders builds correctly only while each field
			// keeps the same width: one-digit major and minor, an eight-digit date and a six-digit
			// time. For example, "SSuite-10-..." sorts before "SSuite-5-..." because '1' < '5'.
			return baseBuild.compareTo(compareBuild) < 0;
		}

		/**
		 * Returns true if compareBuild is a NEWER or the same as than baseBuild.
		 *
		 * The format of a build is SSuite-1-2-20140421-235900
		 */
		public static boolean isBuildSameOrNewer(String baseBuild, String compareBuild) {
			if(compareBuild == null)
				return false;

			return baseBuild.compareTo(compareBuild) <= 0;
		}

		private static Object sdf_LOCK = new Object();
		private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");

		public static String jwVersionToSSuiteVersion(String jwVersion) {
			// Leading zeros are accepted. Non-numeric input throws NumberFormatException.
			long lver = Long.parseLong(jwVersion);

			long date = VersionUtil.getTimeForVersion(lver);

			// Formatting in UTC keeps the produced string independent of the local time zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String ymdhms = sdf.format(new Date(date));

			String ssuiteVersion = "SSuite-5-1-" + ymdhms;

			return ssuiteVersion;
		}

		public static void main(String[] args) throws Exception {
			System.out.println("JW version is 00067523016, SSuite is " + jwVersionToSSuiteVersion("00067523016"));
			System.out.println("JW version is 00067523748, SSuite is " + jwVersionToSSuiteVersion("00067523748"));

			String build = Version.getSsuiteFullBuildVersion();

			String compare = "SSuite-4-2-20140407-154211";

			System.out.println(build);
			if(Version.isBuildSameOrNewer(build, compare)) {
				System.out.println("Build is NEWER");
			} else {
				System.out.println("Build is OLDER");
			}

			System.out.println(Version.isBuildNewer(BUILD_USES_NEW_ALERTS_HASHING, "SSuite-4-2-20140407-154211"));
			System.out.println(Version.isBuildNewer(BUILD_USES_NEW_ALERTS_HASHING, "SSuite-4-5-20140407-154211"));
			System.out.println(Version.isBuildNewer(BUILD_USES_NEW_ALERTS_HASHING, "SSuite-4-5-20170407-154211"));

			System.out.println(Version.getBuildDateFromFullVersion("SSuite-4-5-20170407-154211"));
		}

		/**
		 * Returns the part of the full build version after the third dash,
		 * i.e. neither the Server build (SSuite) nor the Product version (1-2).
		 * Returns the input unchanged if it has fewer than three dashes.
		 *
		 * @param ssuiteBuild the full build version
		 */
		public static String getBuildDateFromFullVersion(String ssuiteBuild) {
			if(ssuiteBuild == null)
				return null;

			int dashCount = 0;
			for(int i=0;i<ssuiteBuild.length();i++) {
				if(ssuiteBuild.charAt(i) == '-') {
					dashCount++;
					if(dashCount == 3) {
						// Returns everything after the third dash, e.g.
						// "SSuite-4-5-20170407-154211" gives "20170407-154211".
						return ssuiteBuild.substring(i + 1);
					}
				}
			}

			return ssuiteBuild;
		}
	}
