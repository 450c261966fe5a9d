/*
 * Turns a hex-armoured, Blowfish-encrypted license blob into a License and answers plan, feature
 * and date questions from its contents. read(File) cuts out the hex between the inner "::"
 * markers. The private read checks a magic int, decrypts, checks the magic again, then loads a
 * counted list of key/value strings into Properties. A "typed_properties_map" entry is split off
 * into the typed map and the rest is kept as the older property set. Most getters try the typed
 * map first, then the old properties, then a default, and loading ends with revocation and expiry
 * checks that throw.
 */
package com.syrorio.shelp.licence;

import com.syrorio.BuildDate;
import com.syrorio.VersionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import valriza.string.encoding.HexData;

import utils.encryption.Blowfish;
import utils.message.typedmap.TypedMap;
import utils.stream.StreamUtils;
import utils.string.Padder;

public class License {

	/**
	 * Obtained once when the class loads and consulted for every license decoded by the private
	 * read.
	 */
	private static Revoker licenseRevoker = RevokerFactory.getRevoker();

	/**
	 * Shared by the yyyy/MM/dd display getters and by the parsing of old-style "date" and "expiry"
	 * properties.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Decrypted bytes, including the inner magic int, stored by the private read before the
	 * key/value pairs are parsed.
	 */
	private byte[] rawLicenseUnencData;
	/**
	 * The hex-decoded bytes before decryption; only read(File) sets this.
	 */
	private byte[] rawLicenseEncData;

	/**
	 * The array is cloned, so later changes to the caller's array do not reach this license.
	 */
	public void setLicenseRawEncData(byte[] data) {
		rawLicenseEncData = data.clone();
	}

	public void setLicenseRawUnencData(byte[] data) {
		rawLicenseUnencData = data.clone();
	}

	/**
	 * Gives the same placeholder for null and for whitespace-only text, so toString never prints a
	 * blank field.
	 */
	private String strOrEmpty(String str) {
		if (str == null) return "(empty)";
		if (str.trim().length() > 0) return str;
		return "(empty)";
	}

	/**
	 * Flags are tested in a fixed priority, so a license carrying several plan flags reports the
	 * first match. allowsV1Management is also true for Business and Enterprise, but those are
	 * caught earlier. toString repeats this chain and must be kept in step.
	 */
	public String getLicenseTypeString() {
		if (isVersion2RemoteWork()) {
			return "Remote Work";
		} else if (isVersion2Enterprise()) {
			return "Enterprise";
		} else if (isVersion2Business()) {
			return "Business";
		} else if (isVersion2Standard()) {
			return "Standard";
		} else if (allowsV1Management()) {
			return "Remote Management";
		} else {
			return "Classic";
		}

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Valid ");
		if (isVersion2RemoteWork()) {
			sb.append("Remote Work");
		} else if (isVersion2Enterprise()) {
			sb.append("Enterprise");
		} else if (isVersion2Business()) {
			sb.append("Business");
		} else if (isVersion2Standard()) {
			sb.append("Standard");
		} else if (allowsV1Management()) {
			sb.append("Remote Management");
		} else {
			sb.append("Classic");
		}

		sb.append(" License (V").append(getFileVersion()).append(")");
		sb.append("\n");

		// The "Remote Work Machines" line is printed for remote-work plans or any positive machine
		// count, and "Sessions" is left out for remote-work plans.
		sb.append(Padder.pad("\tName: ", 12)).append(strOrEmpty(getName())).append("\n");
		sb.append(Padder.pad("\tCompany: ", 12)).append(strOrEmpty(getCompany())).append("\n");
		sb.append(Padder.pad("\tEmail: ", 12)).append(strOrEmpty(getEmail())).append("\n");

		if (isVersion2RemoteWork() || getRemoteWorkMachines() > 0) {
			sb.append(Padder.pad("\tRemote Work Machines: ", 23)).append(getRemoteWorkMachines()).append("\n");
		}

		if (!isVersion2RemoteWork()) {
			sb.append(Padder.pad("\tSessions: ", 12)).append(getSessions()).append("\n");
		}

		sb.append(Padder.pad("\tCreated: ", 12)).append(getSupportStartFormattedYMD()).append("\n");

		// getExpiryFormattedYMD returns "" when there is no expiry, so the Expires line only
		// appears for expiring licenses.
		if (getExpiryFormattedYMD().length() > 0) {
			sb.append(Padder.pad("\tExpires: ", 12)).append(getExpiryFormattedYMD()).append("\n");
		}

		if (getMinSupportedVersion() != null) {
			sb.append("\tMin Version: ").append(getMinSupportedVersion()).append("\n");
		}
		return sb.toString();
	}

    /**
     * Forward finds the second occurrence, backward the second-to-last. With markers at 1, 4, 7
     * and 10 in "A::B::C::D::E", forward gives 4 and backward gives 7. When the marker is absent,
     * both searches end at -1.
     */
    private static int getSecondIndexOf(String main, String subString, boolean backwards) {
        if (backwards==false) {
            int first = main.indexOf(subString);
            return main.indexOf(subString, first+1);
        } else {
            int last = main.lastIndexOf(subString);
            return main.lastIndexOf(subString, last-1);
        }
    }

    /**
     * Uppercasing lets lowercase hex pass the filter, and every other character, such as line
     * breaks or labels, is dropped before decoding. In "A::B::C::D::E" the payload is the text
     * from 6 to 7, "C". The text needs markers both before and after the payload, and an
     * IOException is thrown when none are found.
     */
    public static byte[] getBytesFromHex(String s) throws IOException {
        s = s.toUpperCase();
        int begin = getSecondIndexOf(s, "::", false);
        int end = getSecondIndexOf(s, "::", true);
        if (begin != -1 && end != -1) {
            s = s.substring(begin + "::".length(), end);
            StringBuilder sb = new StringBuilder();
            for (char aChar : s.toCharArray()) {
                if ((aChar >= '0' && aChar <= '9') || (aChar >= 'A' && aChar <= 'F')) {
                    sb.append(aChar);
                }
            }
            return HexData.hexStringToByteArray(sb.toString());
        } else {
            throw new IOException("Not a Nimbodesk license file");
        }
    }

	/**
	 * The stream is closed before decoding. Decoding always throws on revoked or expired licenses,
	 * and only this path records the encrypted bytes.
	 */
	public static License read(File f) throws IOException {
		String hex;
        try (FileInputStream fin = new FileInputStream(f)) {
            hex = StreamUtils.readAllAsStringISO88951(fin);
        }

		byte[] orig = getBytesFromHex(hex);
		License tmp = read(orig);
		tmp.setLicenseRawEncData(orig);
		return tmp;
	}

	/**
	 * This overload always passes true, so revocation and expiry raise exceptions.
	 */
	public static License read(byte[] orig) throws IOException {
		return read(orig, true);
	}

	/**
	 * Both accepted values are checked in the outer header and again in the decrypted data.
	 */
	private static boolean isValidMagic(int magic) {
		return magic == 18672734 || magic == 18672735;
	}

	/**
	 * With no minimum version every build passes. Otherwise the build passes when it is at or
	 * above the minimum, comparing major, then minor, then sub. For a minimum of "3.2.5", build
	 * 3.2.4 ties on major and minor, and 5 <= 4 fails, so it returns false. A minimum without a
	 * third part accepts any sub.
	 */
	public boolean supportsBuild(int major, int minor, int sub) {
		String version = getMinSupportedVersion();
		if (version == null || version.isEmpty()) return true;
		int[] data = VersionUtil.getMajorMinorSubFrom(version);
		if (data[0] < major) return true;
		if (data[0] > major) return false;
		if (data[1] < minor) return true;
		if (data[1] > minor) return false;
		if (data.length == 3) {
			return data[2] <= sub;
		}
		return true;
	}

	/**
	 * The outer magic and decryption checks sit outside the try, so their errors are not given the
	 * "Invalid license: " prefix. Any Throwable during decryption becomes the same "not a license"
	 * IOException.
	 */
	private static License read(byte[] orig, boolean throwErrors) throws IOException {

		ByteArrayInputStream in = new ByteArrayInputStream(orig);
		{
			int magic = StreamUtils.readInt(in);
			if (!isValidMagic(magic)) {
				throw new IOException("Not a Nimbodesk license file");
			}
		}

		byte[] dat = StreamUtils.readAll(in);

		Blowfish bf = new Blowfish();
		try {
			bf.init(
					"LICENSE_BLOWFISH_KEY_PLACEHOLDER"
			);
			dat = bf.decryptSecure(dat, 0, true);
		} catch (Throwable t) {
			throw new IOException("Not a Nimbodesk license file");
		}


		ByteArrayInputStream bin = new ByteArrayInputStream(dat);

		//seems garbage if it's not a valid license file
		{
			int magic = StreamUtils.readInt(bin);
			if (!isValidMagic(magic)) {
				throw new IOException("Not a Nimbodesk license file");
			}
		}

		try {
			License lic = new License();
			lic.setLicenseRawUnencData(dat);

			// The int gives the number of key/value pairs. A repeated key keeps its last value,
			// because setProperty overwrites.
			int len = StreamUtils.readInt(bin);

			Properties merged = new Properties();
			for (int i = 0; i < len; i++) {
				String key = StreamUtils.readNStringISO88591(bin, 1000000);
				String val = StreamUtils.readNStringISO88591(bin, 1000000);
				merged.setProperty(key, val);
			}

			// remove both returns the hex text and drops it, so the typed map's source is not left
			// in the old properties.
			if (merged.getProperty("typed_properties_map") != null) {
					lic.tprops = TypedMap.fromHex((String) merged.remove("typed_properties_map"));
			}
			lic.oprops = merged;

			// Revocation is checked before expiry, so a license that is both reports revoked.
			boolean revoked = licenseRevoker.isRevoked(lic);
			if (revoked && throwErrors) {
				throw new RevokedException("License is revoked.");
			}

			if (lic.isExpired() && throwErrors) {
				throw new ExpiredException("License expired on " + lic.getExpiryFormattedYMD() + ".");
			}

			return lic;

		} catch (ExpiredException e) {
			throw new ExpiredException("Invalid license: " + e.getMessage());
		} catch (IOException e) {
			throw new IOException("Invalid license: " + e.getMessage());
		}

	}


	/**
	 * Public so callers can tell an expired license from other read failures. Its constructor is
	 * package-private, so only this package creates it.
	 */
	public static class ExpiredException extends IOException {
		ExpiredException(String s) {
			super(s);
		}
	}

    /**
     * Private, so code outside this class only ever sees it as an IOException.
     */
    private static class RevokedException extends IOException {
        RevokedException(String s) {
            super(s);
        }
    }


	public boolean supportsServerBuild() {
		return supportsServerBuild(BuildDate.YMD);
	}

	/**
	 * The build is supported when its midnight timestamp is at or before getSupportFinishMs. A
	 * build-date string that does not parse prints the message and returns false.
	 */
	public boolean supportsServerBuild(String yyyyMMddBuildDate) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date buildDate = sdf.parse(yyyyMMddBuildDate);

			long buildDateMS = buildDate.getTime();

			return buildDateMS <= getSupportFinishMs();
		} catch (Throwable t) {
			System.out.println(t.getMessage());
			return false;
		}
	}


	public boolean isSubscription() {
		if (!map().has("subscription")) {
			return false;
		}

		return map().getBoolean("subscription");
	}

	/**
	 * Business and Enterprise always allow this. Other plans depend on an explicit "massnotify"
	 * flag.
	 */
	public boolean allowsMassNotify() {
		if (isVersion2Business()) return true;
		if (isVersion2Enterprise()) return true;

		if (map().contains("massnotify")) {
			return map().getBoolean("massnotify");
		}
		return false;
	}

	/**
	 * Only Enterprise allows this implicitly. Business needs the "condenser" flag.
	 */
	public boolean allowCondenser() {
		if (isVersion2Enterprise()) return true;

		if (map().contains("condenser")) {
			return map().getBoolean("condenser");
		}
		return false;
	}

	public boolean allowsMassDeploy() {
		if (isVersion2Business() || isVersion2Enterprise()) return true;

		if (map().contains("massdeploy")) {
			return map().getBoolean("massdeploy");
		}
		return false;
	}

	/**
	 * A v2 Standard license is refused even when "massnotify" is true, because its check comes
	 * first. Other licenses qualify through "massnotify" or V1 management.
	 */
	public boolean allowsMassToolbox() {
		if (isVersion2Business() || isVersion2Enterprise()) return true;
		if (isVersion2Standard()) return false;

		if (map().contains("massnotify") && map().getBoolean("massnotify")) {
			return true;
		}

		return allowsV1Management();
	}

	/**
	 * Unlike mass notify, an explicit "radius" flag overrides the plan default in either
	 * direction. Without it, Enterprise or any plan-version-1 license qualifies, since the two
	 * plan-1 checks together cover every plan-1 license.
	 */
	public boolean allowsRadius() {
		if (map().contains("radius")) {
			return map().getBoolean("radius");
		}

		return isVersion2Enterprise() || isPlan1Management() || isPlan1Standard();
	}

	/**
	 * An explicit "tunnels" flag overrides the Business/Enterprise default.
	 */
	public boolean allowsTunnels() {
		if (map().contains("tunnels")) {
			return map().getBoolean("tunnels");
		}

		return isVersion2Business() || isVersion2Enterprise();
	}

	public boolean allowsAlerts() {
		return getAlertLimit() > 0;
	}

	/**
	 * An explicit "alertlimit" wins. Otherwise Standard gets 0, Business and Enterprise get
	 * 1000000000, and V1 management gets 50 per session, so 4 sessions give 200.
	 */
	public int getAlertLimit() {
		if (map().contains("alertlimit")) {
			return map().getInt("alertlimit");
		}

		if (isVersion2Standard()) return 0;
		if (isVersion2Business()) return 1000000000;
		if (isVersion2Enterprise()) return 1000000000;

		//some v1 licenses don't have alerts at all.
		if (allowsV1Management()) {
			return getSessions() * 50;
		}

		return 0;
	}

	/**
	 * An explicit "provider" flag overrides the Business/Enterprise default.
	 */
	public boolean allowsProvider() {
		if (map().contains("provider")) {
			return map().getBoolean("provider");
		}

		return isVersion2Business() || isVersion2Enterprise();
	}

	/**
	 * Returns 0 when the typed map has no "id_license".
	 */
	public long getV2LicenseID() {
		if (map().contains("id_license")) {
			return map().getLong("id_license");
		}

		return 0;
	}


	/**
	 * getLicensePlanVersion defaults to 1, so a license without "licenseplanver" counts as plan 1.
	 */
	public boolean isPlan1Standard() {
		return getLicensePlanVersion() == 1 && !allowsV1Management();
	}

	public boolean isPlan1Management() {
		return getLicensePlanVersion() == 1 && allowsV1Management();
	}

	/**
	 * Any exception from the lookup counts as false, so a license without this flag is simply not
	 * this plan. The three sibling checks work the same way.
	 */
	public boolean isVersion2Standard() {
		try {
			return map().getBoolean("licV2std");
		} catch (Exception x) {
			return false;
		}
	}

	public boolean isVersion2Business() {
		try {
			return map().getBoolean("licV2biz");
		} catch (Exception x) {
			return false;
		}
	}

	public boolean isVersion2Enterprise() {
		try {
			return map().getBoolean("licV2ent");
		} catch (Exception x) {
			return false;
		}
	}

	public boolean isVersion2RemoteWork() {
		try {
			return map().getBoolean("licV2rw");
		} catch (Exception x) {
			return false;
		}
	}


	public String getSupportStartFormattedYMD() {
		return sdf.format(new Date(getSupportStartMS()));
	}

	/**
	 * Without "datems", the old "date" property is trimmed and parsed as yyyy/MM/dd. Any failure,
	 * including a missing property, yields 0, the epoch.
	 */
	public long getSupportStartMS() {
		if (map().contains("datems")) {
			return map().getLong("datems");
		}

		try {
			return sdf.parse(getOldDateString().trim()).getTime();
		} catch (Exception x) {
			return 0;
		}
	}

    public long getPurchaseDateMS() {
        if (map().contains("purchasems")) {
            return map().getLong("purchasems");
        }
        return getSupportStartMS();
    }

	/**
	 * "yrs" counts years of 366 days. For yrs=2 that is 2 × 86400000 × 366 = 63244800000 ms,
	 * computed in long because of the L literal. Without it, an expiry gives expiry minus start,
	 * and otherwise one 366-day year.
	 */
	public long getSupportDuration() {
		if (map().contains("yrs")) {
			return map().getInt("yrs") * 86400000L * 366;
		} else if (hasExpiry()) {
			return getExpiryMs() - getSupportStartMS();
		} else {
			return 86400000L * 366; //one year of 366 days
		}
	}

	public String getSupportFinishFormattedYMD() {
		return sdf.format(new Date(getSupportFinishMs()));
	}

	public long getSupportFinishMs() {
		return getSupportStartMS() + getSupportDuration();
	}

	public String getExpiryFormattedYMD() {
		if (getExpiryMs() == Long.MAX_VALUE) {
			return "";
		}

		return sdf.format(new Date(getExpiryMs()));
	}

	/**
	 * Long.MAX_VALUE means no expiry, and hasExpiry and getExpiryFormattedYMD test for it. It is
	 * returned when "expiryms" is absent and the old "expiry" property is missing or does not
	 * parse.
	 */
	public long getExpiryMs() {
		if (map().contains("expiryms")) {
			return map().getLong("expiryms");
		}

		try {
			return sdf.parse(getOldExpiryString().trim()).getTime();
		} catch (Exception x) {
			return Long.MAX_VALUE;
		}
	}

	public int getFileVersion() {
		if (map().contains("filever")) {
			return map().getInt("filever");
		}

		return 1;
	}

	public int getLicensePlanVersion() {
		if (map().contains("licenseplanver")) {
			return map().getInt("licenseplanver");
		}

		return 1;

	}

	/**
	 * Long.MAX_VALUE when the build constants do not parse. isExpired then treats every license
	 * with a finite expiry as expired.
	 */
	public long getBuildDate() {
		try {
			String build = BuildDate.YMD + "-" + BuildDate.HMS;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");

			return sdf.parse(build).getTime();
		} catch (Throwable e) {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Uses the expiry when there is one, and otherwise the start date plus getSupportDuration.
	 */
	public boolean isOutOfSupport() {
		if (hasExpiry()) {
			return System.currentTimeMillis() > getExpiryMs();
		} else {
			return System.currentTimeMillis() > getSupportFinishMs();
		}
	}

	public boolean hasExpiry() {
		return getExpiryMs() < Long.MAX_VALUE;
	}

	/**
	 * A license is expired when the running build is newer than the expiry, even if the clock is
	 * earlier. A license without an expiry never expires, since nothing exceeds Long.MAX_VALUE.
	 */
	public boolean isExpired() {
		long exp = getExpiryMs();

		if (getBuildDate() > exp) {
			return true;
		}

		return System.currentTimeMillis() > exp;
	}

	public boolean isTrial() {
		if (map().contains("istrial")) {
			return map().getBoolean("istrial");
		}

		return false; //licenses without the trial flag are treated as full ones
	}

	/**
	 * The typed map wins, then the old properties, then "". getEmail and getCompany follow the
	 * same order.
	 */
	public String getName() {
		if (map().contains("name")) {
			return map().getString("name");
		}

		if (old().containsKey("name")) {
			return old().getProperty("name");
		}

		return "";
	}

	/**
	 * Only the typed map is consulted, and the result may be null, which toString and
	 * supportsBuild check for.
	 */
	private String getMinSupportedVersion() {
		return map().getString("minver");
	}

	public String getEmail() {
		if (map().contains("email")) {
			return map().getString("email");
		}

		if (old().containsKey("email")) {
			return old().getProperty("email");
		}

		return "";
	}

	public String getCompany() {
		if (map().contains("company")) {
			return map().getString("company");
		}

		if (old().containsKey("company")) {
			return old().getProperty("company");
		}

		return "";
	}

	private String getOldDateString() {
		return old().getProperty("date");
	}

	private String getOldExpiryString() {
		return old().getProperty("expiry");
	}

	/**
	 * Business and Enterprise always qualify. Otherwise the old "allowsmanagement" text is parsed,
	 * and Boolean.parseBoolean is true only for "true" in any case. An empty, missing or
	 * unreadable value gives false.
	 */
	public boolean allowsV1Management() {
		if (isVersion2Business() || isVersion2Enterprise()) {
			return true;
		}

		try {
			if (old().get("allowsmanagement") != null && old().get("allowsmanagement").toString().length() > 0) {
				return Boolean.parseBoolean(old().get("allowsmanagement").toString());
			} else {
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * A missing old "sessions" property makes Integer.parseInt throw NumberFormatException, so the
	 * result is 0.
	 */
	public int getSessions() {
		if (map().contains("sessions")) {
			return map().getInt("sessions");
		}

		String property = old().getProperty("sessions");
		try {
			return Integer.parseInt(property);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public int getRemoteWorkMachines() {
		if (map().contains("rw_machines")) {
			return map().getInt("rw_machines");
		}

		return 0;
	}

	/**
	 * Falls back to the old properties without a default, so this can return null.
	 */
	public String getSecRandom() {
		if (map().contains("secrandom")) {
			return map().getString("secrandom");
		}

		return old().getProperty("secrandom");
	}


	//assumes the message has been unencrypted and decompressed already
	public static License fromBytes(byte[] dat) throws IOException {
		// Reads java.util.Properties text format rather than the binary pair list. It checks no
		// magic, decrypts nothing and runs no revocation or expiry checks, unlike read.
		InputStream bin = new ByteArrayInputStream(dat);

		Properties merged = new Properties();
		merged.load(bin);

		License lic = new License();
		if (merged.getProperty("typed_properties_map") != null) {
			lic.tprops =
					TypedMap.fromHex((String) merged.remove("typed_properties_map"));
		}

		lic.oprops = merged;

		return lic;
	}


	/**
	 * Both start empty, so a License made with new License() answers every getter from defaults.
	 * read and fromBytes assign them directly.
	 */
	Properties oprops = new Properties();
	TypedMap tprops = new TypedMap();

	TypedMap map() {
		return tprops;
	}

	private Properties old() {
		return oprops;
	}

}
