/*
 * Holds one license: it parses a hex-armoured, Blowfish-encrypted license file into two property
 * stores and answers questions about what the license permits. The read methods extract the hex
 * between the second "::" markers, check a magic integer, decrypt, and check the magic again. They
 * then rebuild a Properties object of V1 keys, from which a hex-encoded TypedMap of V2 keys is
 * split out, and optionally reject revoked or expired licenses. Every getter looks in the typed
 * map first and falls back to the V1 properties or a plan-based default. Most setters write both
 * stores, so files stay readable through either path.
 */
package com.syrorio.shelp.licence;

import bcutil.BCUtil;

import com.syrorio.BuildDate;
import utils.stream.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.crc.CRC32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import utils.message.TypedMap;
import utils.progtools.date.DateUtil;
import utils.progtools.time.Times;
import utils.string.HexData;
import utils.string.Padder;
import utils.string.Sanitiser;
import utils.switches.Switches;

public class License {

    /**
     * Default alert cap for V2 Business licenses when no alert-limit exception is stored in the
     * typed map.
     */
    public static final int ALERT_LIMIT_BIZ = 5000;
    public static final int ALERT_LIMIT_ENT = Integer.MAX_VALUE;
    /**
     * Per-session multiplier for the default presentation attendee count of plan 1 licenses
     * without an explicit value, e.g. 10 sessions give 30 attendees.
     */
    public static final int PLAN_1_ATTENDEES_FACTOR = 3;
    /**
     * Attendee allowance for a plan 2 license that has none of the standard, business or
     * enterprise flags set.
     */
    public static final int PLAN_2_ATTENDEES_FACTOR = 5;
    /**
     * Per-session multiplier for the alert limit of V1 management licenses, e.g. 10 sessions give
     * 500 alerts.
     */
    public static final int ALERTS_LICENSE_FACTOR = 50;

    public static final int SESSIONS_REQUIRED_FOR_CONDENSER = 20;

    /**
     * Reserved V1 property key under which the whole typed map is stored as a hex string; the
     * readers remove it from the Properties so it is never treated as an ordinary V1 value.
     */
    public static final String TYPED_PROPERTIES_MAP = "typed_properties_map";

    public static final int LATEST_LICENSE_VER = 2;

    /**
     * Keys in the typed map (V2 data); several of them are also used as V1 property keys by the
     * setters that write both stores.
     */
    private static final String ISTRIAL = "istrial";
    private static final String V2STD = "licV2std";
    private static final String V2BIZ = "licV2biz";
    private static final String V2ENT = "licV2ent";
    private static final String DATEMS = "datems";
    private static final String EXPIRYMS = "expiryms";
    private static final String PURCHASEMS = "purchasems";
    private static final String YEARS_SUPPORT = "yrs";
    private static final String FILEVER = "filever";
    private static final String LICENSEPLANVER = "licenseplanver";
    private static final String RESELLERNAME = "resellername";
    private static final String ID_RESELLER = "id_reseller";
    private static final String ID_ACCOUNT = "id_account";
    private static final String ID_LICENSE = "id_license";
    private static final String EMAILLIST = "emaillist";
    private static final String ALERTLIMIT = "alertlimit";
    private static final String MACHINELIMIT = "machinelimit";
    private static final String MASSNOTIFY = "massnotify";
    private static final String MASSTOOLBOX = "masstoolbox";
    private static final String PROVIDER = "provider";
    private static final String ATTENDEES = "attendees";
    private static final String TUNNELS = "tunnels";
    private static final String RADIUS = "radius";

    /**
     * Keys shared with, or only present in, the V1 Properties store.
     */
    private static final String NAME = "name";
    private static final String COMPANY = "company";
    private static final String DATE = "date";
    private static final String SESSIONS = "sessions";
    private static final String COMMERCIALUSE = "commercial";
    private static final String EMAIL = "email";
    private static final String EXPIRY = "expiry";
    private static final String NOTES = "notes";
    private static final String HIDDEN = "hidden";
    private static final String REBRANDING = "rebranding";
    private static final String REBRANDDIR = "rebranddir";
    private static final String PRODUCT = "product";

    private static final String TYPE = "type";
    private static final String REMOTEMACHINES = "remotemachines";
    private static final String DEMOATTENDEES = "demoattendees";
    private static final String REPORTSTATS = "reportstats";
    private static final String MONITORONLY = "monitoronly";


    /**
     * Key for the hex string of random bytes that setMandatory generates for each new license.
     */
    private static final String SECURE_RANDOM = "secrandom";
    private static final String ALLOWSMANAGEMENT = "allowsmanagement";


    /**
     * Shared year/month/day format used both for the V1 date and expiry strings and for every
     * formatted date this class returns, so V1 date strings are parsed with this same pattern.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");


    /**
     * The decrypted payload and the raw bytes the hex decoded to; getRecoveryHash needs both to be
     * set before it is called.
     */
    private byte[] rawLicenseUnencData;
    private byte[] rawLicenseEncData;

    /**
     * @param raw The encrypted data
     */
    public void setLicenseRawEncData(byte[] raw) {
        // Stores a copy, so later changes to the caller's array cannot alter the recovery hash
        // input.
        this.rawLicenseEncData = raw.clone();
    }

    /**
     * @param raw The unencrypted data
     */
    public void setLicenseRawUnencData(byte[] raw) {
        this.rawLicenseUnencData = raw.clone();
    }

    /**
     * Hash of the unencrypted and encrypted license data, used for recovery.
     * Computed on first request and cached afterwards.
     */
    private byte[] recoveryHash = null;

    /**
     * Hashes the unencrypted bytes followed by the encrypted bytes with BCUtil's SHA-256/SHA-3
     * routine. Both raw arrays must be non-null: read(File) sets both, while readAny and
     * read(String) leave the encrypted data unset. The result is cached, so later changes to the
     * raw data do not change it.
     */
    public byte[] getRecoveryHash() {

        if (recoveryHash != null) {
            return recoveryHash;
        }

        // Concatenation order is unencrypted first, then encrypted; changing it would change every
        // recovery hash.
        byte[] dat = new byte[rawLicenseUnencData.length + rawLicenseEncData.length];

        System.arraycopy(rawLicenseUnencData, 0, dat, 0, rawLicenseUnencData.length);
        System.arraycopy(rawLicenseEncData, 0, dat, rawLicenseUnencData.length, rawLicenseEncData.length);

        System.out.println("[LicenseConfig] Generating recovery hash");

        recoveryHash = BCUtil.getSha256Sha3HashOf(dat);

        return recoveryHash;
    }

    public static void main(String[] args) throws IOException {
        File f = new File("/Users/someuser/Desktop/shlicense-new.txt");

        License l = read(f);

        System.out.println(l.supportsServerBuild("20200101"));
    }

    /**
     * Returns the string untouched when it has any non-blank character, otherwise the placeholder
     * "(empty)"; a null argument throws.
     */
    private String strOrEmpty(String str) {
        if (str.trim().length() > 0) {
            return str;
        }
        return "(empty)";
    }

    /**
     * Checks the tiers from highest to lowest, so a license carrying several V2 flags is reported
     * as its highest tier, and V1 licenses split on the management flag.
     */
    public String getLicenseTypeString() {
        if (isVersion2Enterprise()) {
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

    /**
     * Combines the session count with the same tier order as getLicenseTypeString.
     */
    public String getLicenseDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("QuaneVik " + this.getSessions());
        if (isVersion2Enterprise()) {
            sb.append(" (Enterprise)");
        } else if (isVersion2Business()) {
            sb.append(" (Business)");
        } else if (isVersion2Standard()) {
            sb.append(" (Standard)");
        } else if (allowsV1Management()) {
            sb.append(" (Remote Management)");
        } else {
            sb.append(" (Classic)");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Valid SH ");
        if (isVersion2Enterprise()) {
            sb.append("Plan 2 Enterprise");
        } else if (isVersion2Business()) {
            sb.append("Plan 2 Business");
        } else if (isVersion2Standard()) {
            sb.append("Plan 2 Standard");
        } else if (allowsV1Management()) {
            sb.append("Plan 1 Management");
        } else {
            sb.append("Plan 1 Standard");
        }

        sb.append(" License (V" + this.getFileVersion() + ")");

        sb.append("\n");

        sb.append(Padder.pad("\tName: ", 12) + strOrEmpty(this.getName()) + "\n");
        sb.append(Padder.pad("\tCompany: ", 12) + strOrEmpty(this.getCompany()) + "\n");
        sb.append(Padder.pad("\tEmail: ", 12) + strOrEmpty(this.getEmail()) + "\n");
        sb.append(Padder.pad("\tSessions: ", 12) + this.getSessions() + "\n");
        sb.append(Padder.pad("\tCreated: ", 12) + this.getSupportStartFormattedYMD() + "\n");
        // An empty string here means getExpiryMs returned Long.MAX_VALUE, the no-expiry marker.
        if (this.getExpiryFormattedYMD().length() > 0) {
            sb.append(Padder.pad("\tExpires: ", 12) + this.getExpiryFormattedYMD() + "\n");
        }

        return sb.toString();
    }

    /**
     * Diagnostic dump of every derived permission, ID, contact, date and limit, followed by every
     * raw V1 property and the typed map's own string form.
     */
    public String toFullString() {
        StringBuilder sb = new StringBuilder();

        sb.append("License File Format: V" + this.getFileVersion());
        sb.append("\nLicense Plan Version: Plan " + this.getLicensePlanVersion());

        sb.append("\n");

        if (isVersion2Enterprise()) {
            sb.append("\nType: Plan 2 Enterprise");
        } else if (isVersion2Business()) {
            sb.append("\nType: Plan 2 Business");
        } else if (isVersion2Standard()) {
            sb.append("\nType: Plan 2 Standard");
        } else if (allowsV1Management()) {
            sb.append("\nType: Plan 1 Management");
        } else {
            sb.append("\nType: Plan 1 Standard");
        }

        sb.append("\n");

        if (allowsAlerts()) {
            sb.append("\nAllows Alerts: yes");
        } else {
            sb.append("\nAllows Alerts: no");
        }

        if (allowsMassToolbox()) {
            sb.append("\nAllows Mass Toolbox: yes");
        } else {
            sb.append("\nAllows Mass Toolbox: no");
        }

        if (allowsMassNotify()) {
            sb.append("\nAllows Mass Notify: yes");
        } else {
            sb.append("\nAllows Mass Notify: no");
        }

        if (allowsRebranding()) {
            sb.append("\nAllows Rebranding: yes");
        } else {
            sb.append("\nAllows Rebranding: no");
        }

        if (allowsRadius()) {
            sb.append("\nAllows RADIUS: yes");
        } else {
            sb.append("\nAllows RADIUS: no");
        }

        sb.append("\n");
        sb.append("\nCustomer ID: " + getV2CustomerAccountID());
        sb.append("\nReseller ID: " + getV2ResellerID());
        sb.append("\nLicense ID: " + getV2LicenseID());

        sb.append("\n");
        sb.append("\nName: " + strOrEmpty(this.getName()));
        sb.append("\nCompany: " + strOrEmpty(this.getCompany()));
        sb.append("\nPrimary Email: " + strOrEmpty(this.getEmail()));

        ArrayList<String> emails = this.getAssociatedEmails();
        sb.append("\nAssociated Emails (n=" + emails.size() + "):");
        for (String email : emails) {
            sb.append("\n-- Email: " + email);
        }

        sb.append("\n");
        if (isTrial()) {
            sb.append("\nTrial: yes");
        } else {
            sb.append("\nTrial: no");
        }
        sb.append("\nSessions: " + this.getSessions());
        sb.append("\nAlert Limit: " + this.getAlertLimit());
        sb.append("\nMachine Limit: " + this.getMachineLimit());
        sb.append("\nMass Notify: " + this.allowsMassNotify());
        sb.append("\nMass Toolbox: " + this.allowsMassToolbox());
        sb.append("\nCreated: " + this.getSupportStartFormattedYMD() + " (" + this.getSupportStartMS() + ")");


        if (this.getExpiryFormattedYMD().length() > 0) {
            sb.append("\nExpires: " + this.getExpiryFormattedYMD() + " (" + this.getExpiryMs() + ")");
        } else {
            sb.append("\nExpires: (never)");
        }

        sb.append("\nPresentation: x" + this.getDemoAttendees());

        sb.append("\n");
        sb.append("\nReseller ref: " + this.getOldReportStatsReference());
        sb.append("\nNotes: " + strOrEmpty(this.getNotes()));

        if (this.getSecRandom() != null) {
            // The value is hex, two characters per byte, so 96 characters from setMandatory's 48
            // bytes report 384 bits.
            sb.append("\nSecRandom: ").append(8 * (getSecRandom().length() / 2)).append(" bits");
        }

        sb.append("\n");
        // Counts of keys in each store, handy for telling whether a file carries V2 data at all.
        sb.append("\nV2 Keys: " + map().getAllKeys().size());
        sb.append("\nV1 Keys: " + old().size());

        sb.append("\n");
        // Lists V1 properties in whatever order the Properties key set yields, not sorted.
        Object[] olds = old().keySet().toArray();
        for (Object old1 : olds) {
            Object val = old().get(old1);
            sb.append("\n(V1 prop) " + old1 + ": " + val);
        }

        sb.append("\n");

        sb.append(map());

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Finds the second occurrence of the substring, counting from the start or from the end. If it
     * occurs only once, the second search returns -1; if it does not occur, the forward search
     * restarts at index 0 and finds nothing, and the backward search also yields -1.
     */
    private static int getSecondIndexOf(String main, String subString, boolean backwards) {
        if (!backwards) {
            int first = main.indexOf(subString);
            return main.indexOf(subString, first + 1);
        } else {
            int last = main.lastIndexOf(subString);
            return main.lastIndexOf(subString, last - 1);
        }
    }

    /**
     * Extracts the armoured payload. The text is uppercased, the span between the second "::" from
     * the start and the second "::" from the end is taken, and only 0-9 and A-F are kept. For
     * example "a::b::0a 1b::c::d" becomes "0A1B", giving bytes 0x0A and 0x1B; fewer than two
     * markers on either side throws IOException.
     */
    public static byte[] getBytesFromHex(String s) throws IOException {

        s = s.toUpperCase();

        // Uppercasing first lets lowercase hex pass the A-F filter.
        int begin = getSecondIndexOf(s, "::", false);
        int end = getSecondIndexOf(s, "::", true);
        if ((begin == -1) || (end == -1)) {
            throw new IOException("Not a QuaneVik license file");
        }

        s = s.substring(begin + "::".length(), end);

        StringBuilder sb = new StringBuilder();
        // Dropping every other character lets line breaks and spaces inside the armoured block be
        // ignored.
        for (char aChar : s.toCharArray()) {
            if (((aChar >= '0') && (aChar <= '9')) || (('A' <= aChar) && ('F' >= aChar))) {
                sb.append(aChar);
            }
        }
        return HexData.hexStringToByteArray(sb.toString());
    }

    /**
     * Parses without the revocation and expiry checks, so a description can be shown even for a
     * license that would be refused.
     */
    public static String readInfoOnly(File f) throws IOException {
        FileInputStream fin = new FileInputStream(f);
        String hex = StreamUtils.readAllAsStringISO88951(fin);
        fin.close();
        byte[] orig = getBytesFromHex(hex);
        License tmp = License.read(orig, false);
        return tmp.toString();
    }


    /**
     * Same lenient parse as readInfoOnly but returns the license; magic and decryption failures
     * still throw. The raw encrypted data is not stored, so getRecoveryHash cannot be used on the
     * result.
     */
    public static License readLicenseWithoutFailure(File f) throws IOException {
        FileInputStream fin = new FileInputStream(f);
        String hex = StreamUtils.readAllAsStringISO88951(fin);
        fin.close();
        byte[] orig = getBytesFromHex(hex);
        License tmp = License.read(orig, false);
        return tmp;
    }

    /**
     * Byte-array variant: the bytes are decoded as ISO-8859-1 so each byte maps to one character
     * before the hex is extracted.
     */
    public static License readLicenseWithoutFailure(byte[] fileData) throws IOException {
        String hex = new String(fileData, "ISO-8859-1");
        byte[] orig = getBytesFromHex(hex);
        License tmp = License.read(orig, false);
        return tmp;
    }

    /**
     * Strict read that also keeps the decoded bytes as the raw encrypted data; together with the
     * decrypted payload stored by read, this makes getRecoveryHash usable.
     */
    public static License read(File f) throws IOException {
        FileInputStream fin = new FileInputStream(f);
        String hex = StreamUtils.readAllAsStringISO88951(fin);
        fin.close();
        byte[] orig = getBytesFromHex(hex);
        License tmp = License.read(orig);

        tmp.setLicenseRawEncData(orig);
        return tmp;
    }

    /**
     * Strict read like read(File), but without recording the raw encrypted data.
     */
    public static License readAny(File f) throws IOException {

        FileInputStream fin = new FileInputStream(f);
        String hex = StreamUtils.readAllAsStringISO88951(fin);
        fin.close();
        byte[] orig = getBytesFromHex(hex);
        return License.read(orig);
    }

    public static License read(String hex) throws IOException {
        byte[] orig = getBytesFromHex(hex);
        return License.read(orig);
    }

    /**
     * Strict parse: revoked or expired licenses throw instead of being returned.
     */
    public static License read(byte[] orig) throws IOException {
        return read(orig, true);
    }

    /**
     * Expected layout: a magic int, then ciphertext whose plaintext is the magic int again, a pair
     * count, and that many ISO-8859-1 key/value strings, each read with a limit of 1000000. When
     * throwErrors is false, only the revocation and expiry checks are skipped; a bad magic or a
     * failed decryption still throws.
     */
    private static License read(byte[] orig, boolean throwErrors) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(orig);
        // The first check rejects data that is not a license before any decryption is attempted.
        int magic = StreamUtils.readInt(in);
        if (magic != MAGIC) {

            throw new IOException("Not a QuaneVik license file");
        }

        byte[] dat = StreamUtils.readAll(in);

        // Decryption is attempted with decryptSecure; any Throwable from it moves to the second
        // branch below.
        Blowfish bf = new Blowfish();
        try {
            bf.init(KEY);
            dat = bf.decryptSecure(dat, 0, true);
        } catch (Throwable t) {
            try {
                // Try the old version of the system
                bf.init(KEY);
                dat = bf.decryptOld(dat, 0);

                CRC32 crc = new CRC32();
                crc.add(dat);
                crc.getVal32();

                boolean allowed = false;

                if (!allowed) {
                    throw new IOException("Not a QuaneVik license file");
                }
            } catch (Throwable tt) {
                throw new IOException("Not a QuaneVik license file");
            }

        }

        // The second magic check confirms the plaintext is well formed, since ciphertext decrypted
        // with the wrong key would rarely start with MAGIC.
        ByteArrayInputStream bin = new ByteArrayInputStream(dat);
        magic = StreamUtils.readInt(bin);
        if (magic != MAGIC) {
            throw new IOException("Not a QuaneVik license file");
        }

        try {

            License lic = new License();
            // Keeps the whole decrypted payload, including its magic prefix, as the unencrypted
            // half of the recovery hash input.
            lic.setLicenseRawUnencData(dat);

            // Number of key/value pairs; a duplicate key keeps only its last value because
            // setProperty overwrites.
            int len = StreamUtils.readInt(bin);
            Properties merged = new Properties();

            for (int i = 0; i < len; i++) {

                String key = StreamUtils.readNStringISO88591(bin, 1000000);

                String val = StreamUtils.readNStringISO88591(bin, 1000000);

                merged.setProperty(key, val);
            }

            // The typed map travels as one hex property; removing it before assigning oprops keeps
            // V1 lookups free of it.
            if (merged.getProperty(TYPED_PROPERTIES_MAP) != null) {
                lic.tprops = TypedMap.fromHex((String) merged.remove(TYPED_PROPERTIES_MAP));
            }

            lic.oprops = merged;

            // Revocation is checked for every license, even when throwErrors is false, but only
            // acts on the result in strict mode.
            boolean revoked = new LicenseRevoker().isRevoked(lic);

            if (revoked && throwErrors) {
                throw new RevokedException("License is revoked.");
            }

            // isExpired also counts the license as expired when this build is newer than the
            // expiry date.
            if (lic.isExpired() && throwErrors) {
                throw new ExpiredException("License expired on " + lic.getExpiryFormattedYMD() + ".");
            }

            return lic;
        } catch (ExpiredException e) {
            // ExpiredException is caught separately so it keeps its subtype and callers can tell
            // expiry from other failures; revocation and stream errors become plain IOExceptions
            // with the same "Invalid license:" prefix.
            System.out.println(e.getMessage());
            throw new ExpiredException("Invalid license: " + e.getMessage());
        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new IOException("Invalid license: " + e.getMessage());
        }
    }

    /**
     * Private subtype, so outside this class a revocation is seen only as an IOException.
     */
    private static class RevokedException extends IOException {
        RevokedException(String message) {
            super(message);
        }
    }

    /**
     * Public so callers can catch an expired license apart from other read failures.
     */
    public static class ExpiredException extends IOException {
        ExpiredException(String message) {
            super(message);
        }
    }

    /**
     * Checks against a fixed build date when the Switches flag is set, otherwise against this
     * build's date from BuildDate.
     */
    public boolean supportsServerBuild() {
        if (Switches.SH_use50LicensingDate) {
            return supportsServerBuild("20170703");
        } else {
            return supportsServerBuild(com.syrorio.BuildDate.YMD);
        }
    }

    /**
     * True when the given yyyyMMdd date is at or before the end of support, e.g. start plus one
     * year of support covers builds dated up to 366 days later. Unparseable input prints the
     * message and returns false.
     */
    public boolean supportsServerBuild(String yyyyMMddBuildDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date buildDate = sdf.parse(yyyyMMddBuildDate);
            long buildDateMS = buildDate.getTime();
            if (buildDateMS <= this.getSupportFinishMs()) {
                return true;
            }
            return false;

        } catch (Throwable t) {
            System.out.println(t.getMessage());
            return false;
        }
    }


    /**
     * Initialises a newly generated license. V2 tier priority is enterprise, then business, then
     * standard, and an explicit plan version 1 ignores all three flags. The V1 defaults written at
     * the end let V1-only readers find the keys they expect.
     */
    public void setMandatory(boolean standard,
                             boolean business,
                             boolean enterprise,
                             int licensePlanVersion,
                             String id_reseller,
                             String id_account) {

        final long datems = System.currentTimeMillis();

        // With plan 1 requested, no tier flag is set even if one was passed.
        if (licensePlanVersion == 1) {
            System.out.println("[LicenseGeneration] License plan V1 specified, ignoring std/biz/ent");
        } else if (enterprise) {
            this.setLicenseV2Enterprise(true);
            System.out.println("[LicenseGeneration] V2 Enterprise");
        } else if (business) {
            this.setLicenseV2Business(true);
            System.out.println("[LicenseGeneration] V2 Business");
        } else if (standard) {
            this.setLicenseV2Standard(true);
            System.out.println("[LicenseGeneration] V2 Standard");
        } else {
            // Falling back to plan 1 when no tier is chosen keeps the plan version consistent with
            // the absence of V2 flags.
            licensePlanVersion = 1;
            System.out.println("[LicenseGeneration] No V2 type specified, assuming license plan V1");
        }

        // Every license written through this path uses the latest file format, whatever its plan
        // version.
        this.setFileVersion(License.LATEST_LICENSE_VER);
        this.setLicensePlanVersion(licensePlanVersion);


        // 48 random bytes become a 96-character hex string.
        byte[] dat = new byte[48];
        BCUtil.getSecureRandom().nextBytes(dat);
        this.setSecRandom(HexData.byteArrayToHexString(dat));

        this.setSupportStartMs(datems);
        this.setPurchaseDateMs(datems);

        // Math.abs keeps the ID non-negative, except for Long.MIN_VALUE, which stays negative.
        this.setLicenseID(Math.abs(BCUtil.getSecureRandom().nextLong()));

        this.setCustomerAccountID(id_account);
        this.setResellerID(id_reseller);

        // Seeds the V1 store with fixed product and commercial-use values plus empty optional
        // fields, so V1 lookups find the keys present.
        this.old().setProperty(PRODUCT, "SimpleSuite");
        this.old().setProperty(COMMERCIALUSE, "true");
        this.old().setProperty(REBRANDDIR, "");
        this.old().setProperty(HIDDEN, "");
        this.old().setProperty(REPORTSTATS, "");
        this.old().setProperty(REBRANDDIR, "");
        this.old().setProperty(NOTES, "");
    }


    /**
     * Builds the contact list from the typed map's email list plus the primary email. Trimming and
     * separator stripping happen after the duplicate check, so " a@x;" and "a@x" can both appear.
     * A list returned by the map may be modified in place here.
     */
    public ArrayList<String> getAssociatedEmails() {

        ArrayList<String> emails = map().getStringList(EMAILLIST);

        if (emails == null) {
            emails = new ArrayList<>();
        }

        String email = this.getEmail();

        // The primary email is added only when non-blank and not already present verbatim.
        if (email.trim().length() > 0 && !emails.contains(email)) {
            emails.add(email);
        }

        // Repeatedly strips leading and trailing semicolons, commas and spaces left from delimited
        // input, e.g. ";a@x, " becomes "a@x".
        for (int i = 0; i < emails.size(); i++) {
            String email1 = emails.get(i);

            email1 = email1.trim();
            while (email1.endsWith(";") || email1.endsWith(",") || email1.endsWith(" ")) {
                email1 = email1.substring(0, email1.length() - 1);
            }
            while (email1.startsWith(";") || email1.startsWith(",") || email1.startsWith(" ")) {
                email1 = email1.substring(1);
            }

            emails.set(i, email1);
        }

        return emails;
    }

    /**
     * Adds the exact string to the stored list and writes it back only when not already present;
     * unlike getAssociatedEmails, no trimming is done.
     */
    public void addAssociatedEmailIfUnique(String email) {
        ArrayList<String> emails = map().getStringList(EMAILLIST);

        if (emails == null) {
            emails = new ArrayList<>();
        }

        // Without the write-back a new list created above would never reach the typed map.
        if (!emails.contains(email)) {
            emails.add(email);
            map().setStringList(EMAILLIST, emails);
        }
    }


    /**
     * These exception checks report only an explicitly stored override and return false when none
     * is stored, whatever the tier.
     */
    public boolean isMassNotifyExceptionSet() {
        if (!map().has(MASSNOTIFY)) {
            return false;
        }
        return map().getBoolean(MASSNOTIFY);
    }

    public boolean isMassToolboxExceptionSet() {
        if (!map().has(MASSTOOLBOX)) {
            return false;
        }
        return map().getBoolean(MASSTOOLBOX);
    }

    public boolean isProviderExceptionSet() {
        if (!map().has(PROVIDER)) {
            return false;
        }
        return map().getBoolean(PROVIDER);
    }

    public boolean isRadiusExceptionSet() {
        if (!map().has(RADIUS)) {
            return false;
        }
        return map().getBoolean(RADIUS);
    }

    public void setMassNotifyException(boolean allowed) {
        map().setBoolean(MASSNOTIFY, allowed);
    }

    public void setMassToolboxException(boolean allowed) {
        map().setBoolean(MASSTOOLBOX, allowed);
    }

    /**
     * Business and enterprise always allow mass notify; other licenses need the stored override
     * set to true.
     */
    public boolean allowsMassNotify() {
        if (this.isVersion2Business()) {
            return true;
        } else if (this.isVersion2Enterprise()) {
            return true;
        }

        if (map().contains(MASSNOTIFY) && map().getBoolean(MASSNOTIFY)) {
            return true;
        }
        return false;
    }

    /**
     * Business and enterprise are always allowed and standard never, so overrides and V1
     * management only matter for plan 1 licenses.
     */
    public boolean allowsMassToolbox() {
        if (this.isVersion2Business()) {
            return true;
        } else if (this.isVersion2Enterprise()) {
            return true;
        } else if (this.isVersion2Standard()) {
            return false;
        }
        if (map().contains(MASSNOTIFY) && map().getBoolean(MASSNOTIFY)) {
            return true;
        } else if (this.allowsV1Management()) {
            return true;
        }
        return false;
    }


    public void setMachineLimitException(int machines) {
        map().setInt(MACHINELIMIT, machines);
    }

    /**
     * A stored machine limit always wins; the defaults are 1000 for standard and one billion for
     * every other license.
     */
    public int getMachineLimit() {

        if (map().contains(MACHINELIMIT)) {
            return map().getInt(MACHINELIMIT);
        }

        if (this.isVersion2Standard()) {
            return 1000;

        } else if (this.isVersion2Business()) {
            return 1000000000; // 1 billion
        } else if (this.isVersion2Enterprise()) {
            return 1000000000; // 1 billion

        }
        return 1000000000; // 1 billion
    }

    public void setRadiusException(boolean allowRadius) {
        map().setBoolean(RADIUS, allowRadius);
    }

    /**
     * An explicit RADIUS override wins. Otherwise enterprise and every plan 1 license allow it,
     * while V2 standard and business do not.
     */
    public boolean allowsRadius() {
        if (map().contains(RADIUS)) {
            return map().getBoolean(RADIUS);
        }

        if (this.isVersion2Enterprise()) {
            return true;
        } else if (this.isPlan1Management()) {
            return true;
        } else if (this.isPlan1Standard()) {
            return true;
        }
        return false;
    }


    public void setTunnelsException(boolean allowTunnels) {
        map().setBoolean(TUNNELS, allowTunnels);
    }

    /**
     * An explicit tunnels override wins; otherwise only business and enterprise allow tunnels.
     */
    public boolean allowsTunnels() {
        if (map().contains(TUNNELS)) {
            return map().getBoolean(TUNNELS);
        }

        if (this.isVersion2Business()) {
            return true;
        } else if (this.isVersion2Enterprise()) {
            return true;
        }
        return false;
    }


    public void setAlertLimitException(int alerts) {
        map().setInt(ALERTLIMIT, alerts);
    }

    /**
     * Alerts are allowed whenever the effective limit is positive, so an override of 0 turns them
     * off even on enterprise.
     */
    public boolean allowsAlerts() {
        return getAlertLimit() > 0;
    }

    /**
     * An override wins. Otherwise standard gets 0, business ALERT_LIMIT_BIZ, enterprise one
     * billion, V1 management sessions times ALERTS_LICENSE_FACTOR, and anything else 0.
     */
    public int getAlertLimit() {
        if (map().contains(ALERTLIMIT)) {
            return map().getInt(ALERTLIMIT);
        }

        if (this.isVersion2Standard()) {
            return 0;
        } else if (this.isVersion2Business()) {
            return ALERT_LIMIT_BIZ;
        } else if (this.isVersion2Enterprise()) {
            return 1000000000;
        } else if (this.allowsV1Management()) {
            // Because allowsV1Management is also true for business and enterprise, this branch is
            // reached only by plan 1 licenses with the management flag.
            return this.getSessions() * License.ALERTS_LICENSE_FACTOR;
        }
        return 0;
    }


    public void setProviderException(boolean b) {
        map().setBoolean(PROVIDER, b);
    }

    /**
     * An explicit provider override wins; otherwise only business and enterprise allow it.
     */
    public boolean allowsProvider() {
        if (map().contains(PROVIDER)) {
            return map().getBoolean(PROVIDER);
        }

        if (this.isVersion2Business()) {
            return true;
        } else if (this.isVersion2Enterprise()) {
            return true;
        }
        return false;
    }


    public void setCustomerAccountID(String id) {
        map().setString(ID_ACCOUNT, id);
    }

    public void setResellerID(String id) {
        map().setString(ID_RESELLER, id);
    }


    public void setLicenseID(long id) {
        map().setLong(ID_LICENSE, id);
    }

    /**
     * 0 means no license ID is stored, as in licenses that predate V2 IDs.
     */
    public long getV2LicenseID() {
        if (map().contains(ID_LICENSE)) {
            return map().getLong(ID_LICENSE);
        }
        return 0;
    }

    /**
     * Returns "0" when the ID is absent or when the stored value is not a string and the map
     * throws ClassCastException.
     */
    public String getV2ResellerID() {
        if (map().contains(ID_RESELLER)) {
            try {
                return map().getString(ID_RESELLER);
            } catch (ClassCastException x) {
                return "0";
            }
        }
        return "0";
    }

    public String getV2CustomerAccountID() {
        if (map().contains(ID_ACCOUNT)) {
            try {
                return map().getString(ID_ACCOUNT);
            } catch (ClassCastException x) {
                return "0";
            }
        }
        return "0";
    }

    /**
     * Sets the trial flag and also writes the expiry to both stores via setExpiryMs.
     */
    public void setTrial(boolean b, long expiryMs) {
        map().setBoolean(ISTRIAL, b);
        setExpiryMs(expiryMs);
    }


    /**
     * Plan 1 split by the V1 management flag. allowsV1Management also returns true for V2 tiers,
     * but the plan-version check keeps those out.
     */
    public boolean isPlan1Standard() {
        return this.getLicensePlanVersion() == 1 && !this.allowsV1Management();
    }

    public boolean isPlan1Management() {
        return this.getLicensePlanVersion() == 1 && this.allowsV1Management();
    }

    /**
     * A missing or unreadable flag is treated as false; the tier getters rely on this for V1 files
     * that have no V2 keys.
     */
    public boolean isVersion2Standard() {
        try {
            return map().getBoolean(V2STD);
        } catch (Exception x) {
            return false;
        }
    }

    public boolean isVersion2Business() {
        try {
            return map().getBoolean(V2BIZ);
        } catch (Exception x) {
            return false;
        }
    }

    public boolean isVersion2Enterprise() {
        try {
            return map().getBoolean(V2ENT);
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * Only ever sets the flag; passing false leaves an existing flag as it is.
     */
    public void setLicenseV2Standard(boolean b) {
        if (b) {
            map().setBoolean(V2STD, true);
        }
    }

    public void setLicenseV2Business(boolean b) {
        if (b) {
            map().setBoolean(V2BIZ, true);
        }
    }

    public void setLicenseV2Enterprise(boolean b) {
        if (b) {
            map().setBoolean(V2ENT, true);
        }
    }


    public String getSupportStartFormattedYMD() {
        return sdf.format(new Date(getSupportStartMS()));
    }

    /**
     * Creation and support start in ms. The typed map value wins; otherwise the V1 date string is
     * parsed with sdf, and a missing or unparseable value gives 0, the epoch.
     */
    public long getSupportStartMS() {

        if (map().contains(DATEMS)) {
            return map().getLong(DATEMS);
        }

        //map key doesn't exist, fallback to old way
        try {
            // getOldDateString returns null when the key is absent, and the resulting exception
            // lands in the catch.
            return sdf.parse(getOldDateString().trim()).getTime();
        } catch (Exception x) {
            return 0L;
        }
    }

    /**
     * Writes both stores so V1 readers also see the day, though the V1 string keeps only the date,
     * not the time.
     */
    public void setSupportStartMs(long ms) {
        map().setLong(DATEMS, ms);
        this.setOldDateString(sdf.format(new Date(ms)));
    }

    public String getPurchaseDateFormattedYMD() {
        return sdf.format(new Date(getPurchaseDateMS()));
    }

    /**
     * Defaults to the support start when no purchase date is stored.
     */
    public long getPurchaseDateMS() {
        if (map().contains(PURCHASEMS)) {
            return map().getLong(PURCHASEMS);
        }
        return getSupportStartMS();
    }

    public void setPurchaseDateMs(long ms) {
        map().setLong(PURCHASEMS, ms);
    }


    public void setYearsSupport(int years) {
        map().setInt(YEARS_SUPPORT, years);
    }

    /**
     * Licenses with no stored value count as one year of support.
     */
    public int getYearsSupport() {
        if (map().contains(YEARS_SUPPORT)) {
            return map().getInt(YEARS_SUPPORT);
        }
        return 1;
    }


    public String getSupportFinishFormattedYMD() {
        return sdf.format(new Date(getSupportFinishMs()));
    }

    /**
     * Support lasts 366 days per support year from the start, e.g. 2 years gives start plus 732
     * days of Times.ONE_DAY.
     */
    public long getSupportFinishMs() {
        return getSupportStartMS() + (getYearsSupport() * Times.ONE_DAY * 366L);
    }

    /**
     * Returns "" for licenses without an expiry; the display methods use this to decide whether to
     * show an expiry line.
     */
    public String getExpiryFormattedYMD() {
        if (getExpiryMs() == Long.MAX_VALUE) {
            return "";
        }
        return sdf.format(new Date(getExpiryMs()));
    }

    /**
     * Expiry in ms, from the typed map or by parsing the V1 expiry string. A missing or
     * unparseable value returns Long.MAX_VALUE, which the rest of the class treats as never
     * expiring.
     */
    public long getExpiryMs() {
        if (map().contains(EXPIRYMS)) {
            return map().getLong(EXPIRYMS);
        }

        //map key doesn't exist, fallback to old way
        try {
            return sdf.parse(getOldExpiryString().trim()).getTime();
        } catch (Exception x) {
            return Long.MAX_VALUE;
        }
    }

    public void setExpiryMs(long ms) {
        map().setLong(EXPIRYMS, ms);
        this.setOldExpiryString(sdf.format(new Date(ms)));
    }

    public int getFileVersion() {

        if (map().contains(FILEVER)) {
            return map().getInt(FILEVER);
        }

        return 1;
    }

    public void setFileVersion(int ver) {
        map().setInt(FILEVER, ver);
    }

    /**
     * Files without the key are treated as plan 1, which routes them to the V1 defaults in the
     * limit getters.
     */
    public int getLicensePlanVersion() {
        if (map().contains(LICENSEPLANVER)) {
            return map().getInt(LICENSEPLANVER);
        }
        return 1;
    }

    public void setLicensePlanVersion(int ver) {
        map().setInt(LICENSEPLANVER, ver);
    }


    /**
     * Sets an exception that overrides the default presentation attendee allowance.
     */
    public void setDemoAttendeesException(int attendees) {
        map().setInt(ATTENDEES, attendees);
    }

    /**
     * Returns the attendee exception if set, otherwise the default allowance for the license plan.
     */
    public int getDemoAttendees() {
        if (map().contains(ATTENDEES)) {
            return map().getInt(ATTENDEES);
        }

        //plan 2
        if (this.getLicensePlanVersion() == 2) {
            if (this.isVersion2Enterprise()) {
                return Integer.MAX_VALUE;
            } else if (this.isVersion2Business()) {
                return Integer.MAX_VALUE;
            } else if (this.isVersion2Standard()) {
                return Integer.MAX_VALUE;
            }
            return License.PLAN_2_ATTENDEES_FACTOR;
        }

        //fallback for V1
        try {
            // V1 licenses use their stored value; a blank or non-numeric value gives sessions
            // times PLAN_1_ATTENDEES_FACTOR.
            String s = old().getProperty(DEMOATTENDEES);
            if (s == null || s.trim().length() == 0) {
                return getSessions() * PLAN_1_ATTENDEES_FACTOR;
            }
            return Integer.parseInt(s);
        } catch (Throwable e) {
            return getSessions() * PLAN_1_ATTENDEES_FACTOR;
        }
    }

    /**
     * This build's timestamp from BuildDate; a parse failure returns Long.MAX_VALUE, which makes
     * isExpired treat any finite expiry as passed.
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
     * Trials go out of support at their expiry; other licenses go out of support when the
     * 366-days-per-year support period ends.
     */
    public boolean isOutOfSupport() {
        if (this.isTrial()) {
            return System.currentTimeMillis() > getExpiryMs();
        }
        return System.currentTimeMillis() > getSupportFinishMs();
    }

    public boolean hasExpiry() {
        return getExpiryMs() < Long.MAX_VALUE;
    }

    /**
     * A license is expired if this build was made after the expiry, even when the system clock
     * reads earlier, or if the current time is past it. With no expiry, exp is Long.MAX_VALUE and
     * neither test can be true.
     */
    public boolean isExpired() {
        long exp = getExpiryMs();

        if (getBuildDate() > exp) {
            return true;
        }

        return System.currentTimeMillis() > exp;
    }

    /**
     * An explicit trial flag wins. A V1 file without an expiry is never a trial, and one with an
     * expiry is a trial when expiry and creation are fewer than 186 days apart.
     */
    public boolean isTrial() {
        if (map().contains(ISTRIAL)) {
            return map().getBoolean(ISTRIAL);
        }

        if (!old().containsKey(EXPIRY)) {
            return false;
        } else {
            long expiryMS = this.getExpiryMs();
            long creationMS = this.getSupportStartMS();
            return DateUtil.getDaysBetween(expiryMS, creationMS) < 186;
        }
    }


    /**
     * Typed map first, then the V1 property, else ""; the other contact getters follow the same
     * order.
     */
    public String getName() {

        if (map().contains(NAME)) {
            return map().getString(NAME);
        }

        if (old().containsKey(NAME)) {
            return old().getProperty(NAME);
        }
        return "";
    }

    /**
     * The V1 copy passes through Sanitiser.sanitiseAscii, so the two stores may differ for
     * non-ASCII names; getName prefers the unsanitised typed-map value.
     */
    public void setName(String name) {
        map().setString(NAME, name);
        old().setProperty(NAME, Sanitiser.sanitiseAscii(name));
    }

    public String getNotes() {
        if (map().contains(NOTES)) {
            return map().getString(NOTES);
        }

        if (old().containsKey(NOTES)) {
            return old().getProperty(NOTES);
        }
        return "";
    }

    public void setNotes(String notes) {
        map().setString(NOTES, notes);
        old().setProperty(NOTES, Sanitiser.sanitiseAscii(notes));
    }

    public String getEmail() {

        if (map().contains(EMAIL)) {
            return map().getString(EMAIL);
        }

        if (old().containsKey(EMAIL)) {
            return old().getProperty(EMAIL);
        }

        return "";

    }

    /**
     * Null becomes "" before storing, so getEmail and getAssociatedEmails' trim never see null
     * from this setter.
     */
    public void setEmail(String name) {
        if (name == null) {
            name = "";
        }
        map().setString(EMAIL, name);
        old().setProperty(EMAIL, Sanitiser.sanitiseAscii(name));
    }

    public String getCompany() {
        if (map().contains(COMPANY)) {
            return map().getString(COMPANY);
        }

        if (old().containsKey(COMPANY)) {
            return old().getProperty(COMPANY);
        }
        return "";

    }

    public void setCompany(String comp) {
        if (comp == null) {
            comp = "";
        }
        map().setString(COMPANY, comp);
        old().setProperty(COMPANY, Sanitiser.sanitiseAscii(comp));
    }


    /**
     * The reseller name goes to the typed map under its own key.
     */
    public void setResellerName(String reseller) {
        map().setString(RESELLERNAME, reseller);

        //Also stores the reseller name in the old-format properties.
        old().setProperty(REPORTSTATS, Sanitiser.sanitiseAscii(reseller));
    }

    /**
     * Falls back to the V1 reportstats value, which may be null when neither store has it.
     */
    public String getResellerName() {

        if (map().contains(RESELLERNAME)) {
            return map().getString(RESELLERNAME);
        }
        //map key doesn't exist, fallback to old way
        return getOldReportStatsReference();
    }


    /**
     * Raw V1 reportstats value, null when absent; setMandatory seeds it with "".
     */
    public String getOldReportStatsReference() {
        return old().getProperty(REPORTSTATS);
    }


    public void setOldDateString(String date) {
        old().setProperty(DATE, date);
    }

    private String getOldDateString() {
        return old().getProperty(DATE);
    }

    public void setOldExpiryString(String date) {
        old().setProperty(EXPIRY, date);
    }

    private String getOldExpiryString() {
        return old().getProperty(EXPIRY);
    }

    /**
     * Like the V2 flag setters, this only sets the value; false is never written.
     */
    public void setLicensePlanV1AllowsManagement(boolean b) {
        if (b) {
            old().setProperty(ALLOWSMANAGEMENT, "true");
        }
    }

    /**
     * Business and enterprise always count as allowing management. Otherwise the V1 value is
     * parsed with Boolean.parseBoolean, so anything but a case-insensitive "true" is false, as is
     * an absent or empty value.
     */
    public boolean allowsV1Management() {

        if (this.isVersion2Business()) {
            return true;
        } else if (this.isVersion2Enterprise()) {
            return true;
        }

        try {
            if (old().get(ALLOWSMANAGEMENT) != null && old().get(ALLOWSMANAGEMENT).toString().length() > 0) {
                return Boolean.parseBoolean(old().get(ALLOWSMANAGEMENT).toString());
            }
            return false;
        } catch (Throwable e) {
            return false;
        }


    }


    /**
     * The typed-map value wins when it can be read; if that lookup throws, the V1 value is used
     * instead.
     */
    public boolean allowsRebranding() {
        try {
            return map().getBoolean(REBRANDING);
        } catch (Exception x) {
            try {
                if (old().get(REBRANDING) == null) {
                    return false;
                } else {
                    String val = old().get(REBRANDING).toString().trim();
                    if (val.length() <= 0) {
                        return false;
                    } else if (val.trim().equalsIgnoreCase("false") || val.trim().equalsIgnoreCase("no")) {
                        return false;
                    }
                    return true;
                }
            } catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * The V1 property is written only when allowing, so a V1-only reader of a license revoked this
     * way still sees any older "true".
     */
    public void setAllowRebranding(boolean b) {
        map().setBoolean(REBRANDING, b);
        if (b) {
            old().setProperty(REBRANDING, "" + b);
        }
    }

    /**
     * When neither store holds a session count, Integer.parseInt(null) throws
     * NumberFormatException; many limit and display methods depend on this value.
     */
    public int getSessions() {
        if (map().contains(SESSIONS)) {
            return map().getInt(SESSIONS);
        }
        return Integer.parseInt(old().getProperty(SESSIONS));
    }

    public void setSessions(int count) {
        map().setInt(SESSIONS, count);
        old().setProperty(SESSIONS, count + "");
    }


    /**
     * Typed map first, then V1; null when neither has it, which toFullString checks before
     * reporting bits.
     */
    public String getSecRandom() {
        if (map().contains(SECURE_RANDOM)) {
            return map().getString(SECURE_RANDOM);
        }
        return old().getProperty(SECURE_RANDOM);
    }

    public void setSecRandom(String secRandom) {
        map().setString(SECURE_RANDOM, secRandom);
        old().setProperty(SECURE_RANDOM, secRandom);
    }


    /**
     * A missing or empty V1 type means own use; otherwise only "own use", ignoring case and
     * surrounding spaces, qualifies.
     */
    public boolean isTypeOwn() {
        try {
            if (old().get(TYPE) == null || old().get(TYPE).toString().length() <= 0) {
                return true;
            }

            return old().get(TYPE).toString().trim().equalsIgnoreCase("own use");
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Any non-empty V1 monitoronly value, even "false", marks the license as monitoring only.
     */
    public boolean isMonitoringOnly() {
        try {
            if (old().get(MONITORONLY) == null || old().get(MONITORONLY).toString().length() <= 0) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reads the text Properties form written by toBytes and splits out the typed map. No magic,
     * decryption, revocation or expiry check is done.
     */
    public static License fromBytes(byte[] dat) throws IOException {
        InputStream bin = new ByteArrayInputStream(dat);
        Properties merged = new Properties();
        merged.load(bin);

        License lic = new License();

        if (merged.getProperty(TYPED_PROPERTIES_MAP) != null) {
            lic.tprops = TypedMap.fromHex((String) merged.remove(TYPED_PROPERTIES_MAP));
        }

        lic.oprops = merged;

        return lic;
    }

    /**
     * Serialises the V1 properties plus the typed map as hex under TYPED_PROPERTIES_MAP. Working
     * on a clone keeps that key out of the live V1 store, so fromBytes can round-trip the result.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        Properties props = (Properties) old().clone();
        props.setProperty(TYPED_PROPERTIES_MAP, map().toHex());

        props.store(bout, "");

        return bout.toByteArray();
    }

    /**
     * MAGIC is the integer both the outer bytes and the decrypted payload must begin with; KEY is
     * passed to Blowfish.init for decryption.
     */
    static int MAGIC = 18672734;
    static String KEY = "LICENSE_KEY_PLACEHOLDER";

    /**
     * The two stores behind every getter and setter: V1 values as string Properties, V2 values in
     * the typed map.
     */
    Properties oprops = new Properties();
    TypedMap tprops = new TypedMap();

    /**
     * Single access points for the two stores, so the rest of the class never touches the fields
     * directly.
     */
    private TypedMap map() {
        return tprops;
    }

    private Properties old() {
        return oprops;
    }

    private String getFromOldMap(String key) {
        return oprops.getProperty(key);
    }

    /**
     * Same merged view as toBytes, returned as Properties for a caller that writes it itself; the
     * live stores are left unchanged.
     */
    public Properties getMergedPropertiesForSave() {
        Properties props = (Properties) old().clone();
        props.setProperty(TYPED_PROPERTIES_MAP, map().toHex());
        return props;
    }


}
