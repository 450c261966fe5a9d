/*
 * Reads a licence from properties-format bytes and answers questions about its edition, holder,
 * sessions, dates and version. fromBytes splits the input into a typed map, decoded from hex out
 * of one property, and the remaining plain properties. Most getters try the typed map first, then
 * the plain properties, then a default. toString combines these getters into a multi-line summary
 * whose lines depend on the edition flags.
 */
package com.syrorio.shelp.licence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import utils.message.typedmap.TypedMap;
import utils.string.Padder;

public class License {
	private static Revoker licenseRevoker = RevokerFactory.getRevoker();
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Null or whitespace-only values print as the placeholder "(empty)", so the summary never
	 * shows a bare label.
	 */
	private String strOrEmpty(String str) {
		if (str == null)
			return "(empty)";
		if (str.trim().length() > 0)
			return str;
		return "(empty)";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The edition is the first match in this order: Remote Work, Enterprise, Business,
		// Standard, then Remote Management or Classic from allowsV1Management. For example, a map
		// with both licV2biz and licV2ent true prints "Enterprise".
		sb.append("Valid ");
		if (this.isVersion2RemoteWork())
		{
			sb.append("Remote Work");
		}
		else if (this.isVersion2Enterprise())
		{
			sb.append("Enterprise");
		}
		else if (this.isVersion2Business())
		{
			sb.append("Business");
		}
		else if (this.isVersion2Standard())
		{
			sb.append("Standard");
		}
		else
		{
			if (this.allowsV1Management())
			{
				sb.append("Remote Management");
			}
			else
			{
				sb.append("Classic");
			}
		}
		sb.append(" License (V").append(this.getFileVersion()).append(")");
		sb.append("\n");
		sb.append(Padder.pad("\tName: ", 12)).append(strOrEmpty(getName())).append("\n");
		sb.append(Padder.pad("\tCompany: ", 12)).append(strOrEmpty(getCompany())).append("\n");
		sb.append(Padder.pad("\tEmail: ", 12)).append(strOrEmpty(getEmail())).append("\n");
		// Remote Work editions omit the Sessions line, and the machine count also shows on any
		// licence with a positive rw_machines value.
		if (this.isVersion2RemoteWork() || this.getRemoteWorkMachines() > 0)
		{
			sb.append(Padder.pad("\tRemote Work Machines: ", 23)).append(this.getRemoteWorkMachines()).append("\n");
		}
		if (!this.isVersion2RemoteWork())
		{
			sb.append(Padder.pad("\tSessions: ", 12)).append(getSessions()).append("\n");
		}
		sb.append(Padder.pad("\tCreated: ", 12)).append(getSupportStartFormattedYMD()).append("\n");
		// An empty expiry string means there is no usable expiry, so the Expires line is left out.
		if (getExpiryFormattedYMD().length() > 0)
		{
			sb.append(Padder.pad("\tExpires: ", 12)).append(getExpiryFormattedYMD()).append("\n");
		}
		if (getMinSupportedVersion() != null)
		{
			sb.append("\tMin Version: ").append(this.getMinSupportedVersion()).append("\n");
		}
		return sb.toString();
	}

	public boolean isVersion2Standard() {
		// Each edition flag reads false when the map lacks it or getBoolean throws.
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

	public long getSupportStartMS() {
		// The typed "datems" value wins. Otherwise the plain "date" string is parsed as
		// yyyy/MM/dd, and a missing or unparsable value yields 0, which formats as the epoch.
		if (map().contains("datems"))
			return map().getLong("datems");
		try {
			return sdf.parse(getOldDateString().trim()).getTime();
		} catch (Exception x) {
			return 0;
		}
	}

	public String getExpiryFormattedYMD() {
		// Long.MAX_VALUE is the no-expiry sentinel from getExpiryMs, and it is turned into ""
		// here.
		if (getExpiryMs() == Long.MAX_VALUE)
			return "";
		return sdf.format(new Date(getExpiryMs()));
	}

	public long getExpiryMs() {
		if (map().contains("expiryms"))
			return map().getLong("expiryms");
		// A missing or unparsable plain "expiry" falls back to Long.MAX_VALUE, so the licence
		// reports no expiry.
		try {
			return sdf.parse(getOldExpiryString().trim()).getTime();
		} catch (Exception x) {
			return Long.MAX_VALUE;
		}
	}

	public int getFileVersion() {
		if (map().contains("filever"))
			return map().getInt("filever");
		// Licences without "filever" count as version 1.
		return 1;
	}

	public String getName() {
		if (map().contains("name"))
			return map().getString("name");
		if (old().containsKey("name"))
			return old().getProperty("name");
		return "";
	}

	private String getMinSupportedVersion() {
		return map().getString("minver");
	}

	public String getEmail() {
		if (map().contains("email"))
			return map().getString("email");
		if (old().containsKey("email"))
			return old().getProperty("email");
		return "";
	}

	public String getCompany() {
		if (map().contains("company"))
			return map().getString("company");
		if (old().containsKey("company"))
			return old().getProperty("company");
		return "";
	}

	private String getOldDateString() {
		return old().getProperty("date");
	}

	private String getOldExpiryString() {
		return old().getProperty("expiry");
	}

	public boolean allowsV1Management() {
		if (isVersion2Business() || isVersion2Enterprise())
			return true;
		try {
			// Only the text "true", in any letter case, gives true; an absent or empty value gives
			// false.
			if ((old().get("allowsmanagement") != null && old().get("allowsmanagement").toString().length() > 0))
				return Boolean.parseBoolean(old().get("allowsmanagement").toString());
			else
				return false;
		} catch (Throwable e) {
			return false;
		}
	}

	public int getSessions() {
		if (map().contains("sessions"))
			return map().getInt("sessions");
		// A missing property makes parseInt(null) throw NumberFormatException, so sessions default
		// to 0, as for any non-numeric text.
		String property = old().getProperty("sessions");
		try {
			return Integer.parseInt(property);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public int getRemoteWorkMachines()
	{
		if (map().contains("rw_machines"))
			return map().getInt("rw_machines");
		return 0;
	}

	public static License fromBytes(byte[] dat) throws IOException {
		InputStream bin = new ByteArrayInputStream(dat);
		Properties merged = new Properties();
		// Properties.load reads the bytes as ISO 8859-1 text lines.
		merged.load(bin);
		License lic = new License();
		// Removing the typed entry leaves oprops with only the plain keys. Without this property,
		// tprops stays empty and every getter with a fallback uses the plain properties.
		if (merged.getProperty("typed_properties_map") != null)
			lic.tprops = TypedMap.fromHex((String) merged.remove("typed_properties_map"));
		lic.oprops = merged;
		return lic;
	}

	Properties oprops = new Properties();
	TypedMap tprops = new TypedMap();

	TypedMap map() {
		return tprops;
	}

	private Properties old() {
		return oprops;
	}
}
