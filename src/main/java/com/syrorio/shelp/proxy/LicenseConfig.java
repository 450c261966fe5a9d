package com.syrorio.shelp.proxy;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.licence.License;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import valriza.message.Message;

/**
 * Utility class to load license files
 */
public class LicenseConfig  {
	/**
	 * Single shared instance. readAllLicenses and dumpLicenseDetails always work on it.
	 */
	private static LicenseConfig CURRENT_INSTANCE = new LicenseConfig();
	
	public static LicenseConfig get(){
		return CURRENT_INSTANCE;
	}
	
	/** License instance if known. Otherwise NULL */
	private transient License QuaneVikLicense = null;
	
	/** Expiry date of any SimpleGuide program (in milliseconds after the epoch, or 0 if non-expiring) */
	private long sgExpiryDate = Long.MAX_VALUE;

	/** Expiry date of any QuaneVik program (in milliseconds after the epoch, or 0 if non-expiring) */
	private long shExpiryDate = Long.MAX_VALUE;
	
	/** Purchase date of QuaneVik license (in milliseconds after the epoch) */
	private long shPurchaseDate = Long.MAX_VALUE;	
	
	/** Purchase date of SimpleGuide license (in milliseconds after the epoch)*/
	private long sgPurchaseDate = Long.MAX_VALUE;
	
	/**
	 * Stays Long.MAX_VALUE until a license supplies its support finish date.
	 */
	private long renewalDate = Long.MAX_VALUE;
	
	/** Whether a valid QuaneVik service license is present */
	private boolean shLicenseValid = false;
	
	/** Whether a valid SimpleGuide service license is present */
	private boolean sgLicenseValid = false;

	/** Max SimpleGuide sessions allowed (invalid if license has expired) */
	private int sgAllowedSessions = 1;
	
	/** Max QuaneVik sessions allowed (invalid if license has expired) */
	private int shAllowedSessions = 1;
		
	/** The number of machines that can be alerted */
	private int alertLimit = 0;
	
	/** The number of machines that can be accessed */
	private int machineLimit = 0;
	
	/** The maximum number of attendees that can join a demonstration. */
	private int sdMaxAttendees = 0; 
	
	/** Whether the session counts of the licensed products are joined */
	private boolean joinSessionCounts = false;
	
	private boolean rebranding = false; 
	
	/** Whether the server build is newer than the license, and whether they need to update their maintenance subscription */
	private boolean outOfDate = false;
	
	
	/** This is set true if a license file is present but has expired */
	private boolean expiredTrial = false;
	
	private boolean monitoringOnly = false;
	
	
	private String licenseErrorMessage;
	
	public byte[] getRecoveryHash() {
		if (QuaneVikLicense != null)
			return QuaneVikLicense.getRecoveryHash();
		return null;
	}
	
	/**
	 * An unsupported server build sets outOfDate and the error message, moves both expiry dates
	 * 86400000 ms (one day) into the past, and throws. No other field changes, so a license loaded
	 * earlier stays in place. Otherwise both products get the same session count and expiry, and
	 * their session counts are joined.
	 */
	public void loadLicense(License lic) throws IOException {
		if (!lic.supportsServerBuild()) {
			outOfDate = true;
			System.out.println("**************************************************************");
			System.out.println("WARNING: Your license is too old to run this build of " + ServerManagement.getServerName() + ".");
			System.out.println();
			System.out.println("         This server version does not fall within your license maintenance period.");
			System.out.println("         Please visit http://www.vendor.example/purchase for additional details, ");
			System.out.println("         or to update your license.");
			System.out.println("**************************************************************\n");
			
			// This string is also the message of the thrown IOException.
			licenseErrorMessage = "VALID_LICENSE_EXPIRED";
			// Mark both products as expired one day ago
			sgExpiryDate = System.currentTimeMillis() - 86400000L;
			shExpiryDate = System.currentTimeMillis() - 86400000L;
			throw new IOException(licenseErrorMessage);
		}
		
		expiredTrial = false;
		outOfDate = false;
		
		System.out.println("[License] SimpleSuite license present");
		

		sgLicenseValid = true;
		sgAllowedSessions = lic.getSessions();
		sgExpiryDate = lic.getExpiryMs();
		
		shLicenseValid = true;
		shAllowedSessions = lic.getSessions();
		shExpiryDate = lic.getExpiryMs();
		
		alertLimit = lic.getAlertLimit();
		machineLimit = lic.getMachineLimit();
		
		joinSessionCounts = true;
		
		this.QuaneVikLicense = lic;
		
		sdMaxAttendees = lic.getDemoAttendees();
		rebranding = lic.allowsRebranding();
		monitoringOnly = lic.isMonitoringOnly();
		renewalDate = lic.getSupportFinishMs();
	}
	

	/**
	 * An expired license file only sets expiredTrial. Other IOExceptions, including the
	 * out-of-date one, reach the caller.
	 */
	public void loadLicense(File licenseFile) throws IOException {
		try {
			System.out.println("[License] Trying " + licenseFile);
			
			License lic = License.read(licenseFile);
			loadLicense(lic);
		} catch (License.ExpiredException x) {
			System.out.println("[License] Expired");
			expiredTrial = true;
		}
	}

	public boolean hasLicense() {
		return getLicense() != null;
	}
	
	public License getLicense() {
		return this.QuaneVikLicense;
	}
	
	public boolean isMonitoringOnly() {
		return monitoringOnly;
	}
	/**
	 *  The license error message, if present
	 */
	public String getErrorMessage() {
		return licenseErrorMessage;
	}
	
	/**
	 * Max QuaneVik sessions allowed (invalid if license has expired)
	 */
	public int getMaxSHSessions() {
		return shAllowedSessions;
	}

	public int getAlertedMachinesLimit() {
		return alertLimit;
	}
	
	public int getAccessibleMachinesLimit() {
		return machineLimit;
	}
	


	/**
	 * Max SimpleGuide sessions allowed (invalid if license has expired)
	 */
	public int getMaxSGSessions() {
		return sgAllowedSessions;
	}


	/** Expiry date of any SimpleGuide program (in milliseconds after the epoch, or 0
	 * if non-expiring) */
	public long getSgExpiryDate() {
		return sgExpiryDate;
	}
	
	/**
	 * Whether the server build is newer than the license, and whether they need to update their
	 * maintenance subscription
	 */
	public boolean isOutOfDate() {
		return outOfDate;
	}
	
	/**
	 *  This is set true if a license file is present but has expired
	 */
	public boolean isExpiredTrial() {
		return expiredTrial;
	}

	public void setSgExpiryDate(long sgExpiryDate) {
		this.sgExpiryDate = sgExpiryDate;
	}


	/** Expiry date of any QuaneVik program (in milliseconds after the epoch, or 0
	 *  if non-expiring) */
	public long getShExpiryDate() {
		return shExpiryDate;
	}


	public void setShExpiryDate(long shExpiryDate) {
		this.shExpiryDate = shExpiryDate;
	}


	/** Whether a valid QuaneVik service license is present */
	public boolean isShLicenseValid() {
		return shLicenseValid;
	}
	
	/** Whether the license allows rebranding */
	public boolean allowsRebranding() {
		return rebranding;
	}

	public void setShLicenseValid(boolean shLicenseValid) {
		this.shLicenseValid = shLicenseValid;
	}


	public boolean isSgLicenseValid() {
		return sgLicenseValid;
	}

	public void setSgLicenseValid(boolean sgLicenseValid) {
		this.sgLicenseValid = sgLicenseValid;
	}
	
		
	public int getMaxSDemoAttendees() {
		return sdMaxAttendees;
	}

	public int getSgAllowedSessions() {
		return sgAllowedSessions;
	}

	public void setSgAllowedSessions(int sgAllowedSessions) {
		this.sgAllowedSessions = sgAllowedSessions;
	}

	public int getShAllowedSessions() {
		return shAllowedSessions;
	}

	public void setShAllowedSessions(int shAllowedSessions) {
		this.shAllowedSessions = shAllowedSessions;
	}

	public boolean joinSessionCounts() {
		return this.joinSessionCounts;
	}

	/** Save the license details into the given licence message */  
	public void saveToMessage(Message licenseMessage) {		
		int success = 0;
		License[] licenses = new License[]{ 
				QuaneVikLicense
		};
		// Slot 0 holds a placeholder and is later overwritten with the number of licenses actually
		// serialised. A license whose toBytes fails is skipped, so the count still matches the
		// byte arrays that follow.
		licenseMessage.append(new Integer(0));
		for (int i = 0; i < licenses.length; i++) {
			if (licenses[i] != null) {
				try {
					licenseMessage.append(licenses[i].toBytes());					
					success++;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		licenseMessage.set(0, new Integer(success));
	}
	
	
	/** Read 0 or more licenses from the given message and add them to the given arraylist */
	public static void fromMessage(Message licenseMessage, ArrayList<License> licenseList) throws IOException {
		licenseList.clear();
		// Expected layout: the count at index 0, then that many byte arrays at indexes 1 to count.
		// If fromBytes throws, the list keeps only the licenses read before the failure.
		int licenseCount = ((Integer)licenseMessage.get(0)).intValue();
		for (int i = 0; i < licenseCount; i++) {
			License lic = License.fromBytes((byte[])(byte[])licenseMessage.get(1+i));
			licenseList.add(lic);
		}
	}
	
	
	public void dumpLicenseDetails() {
		System.out.println();
		// This reads CURRENT_INSTANCE, not this, even when called on another instance.
		if (CURRENT_INSTANCE.getLicense() != null) {
			System.out.println("Found valid SimpleSuite license:\n\n" + CURRENT_INSTANCE.getLicense());
		}
		else if (CURRENT_INSTANCE.getErrorMessage() == null) {
			System.out.println("No SimpleSuite license file ('shlicense.txt') found\n");
			System.out.println("SimpleSuite Evaluation allowed for up to one connected session for 21 days from installation date");
		}
		System.out.println("");		
	}
	
	/** Read all possible license locations in sequence, and then print out a summary */
	public static void readAllLicenses() {
		// Every location is tried in this order and failures are ignored. Each successful load
		// replaces the previous license, so the last loadable file in the list wins.
		File[] possibles = new File[] {new File("license.txt"), new File("License.txt"), new File("sglicense.txt"), new File("shlicense.txt"), new File("configuration/shlicense.txt")};
		// Both flags are reset once before the scan, and any successful load clears them again. A
		// flag set by one file survives only if no later file loads.
		CURRENT_INSTANCE.expiredTrial = false;
		CURRENT_INSTANCE.outOfDate = false;
		for(int i=0; i<possibles.length; i++) {
			File f = possibles[i];
			try {
				CURRENT_INSTANCE.loadLicense(f);
			}catch(Exception e) {
				// ignore
			}
		}
		CURRENT_INSTANCE.dumpLicenseDetails();
	}
	
	/**
	 * True only when neither product has been marked valid.
	 */
	public boolean isUnlicensedTrial() {
		if (sgLicenseValid == false && shLicenseValid == false)
			return true;
		return false;
	}

	/**
	 * A licensed trial is a valid license with a real expiry date, meaning neither 0 nor
	 * Long.MAX_VALUE.
	 */
	public boolean isLicensedTrial() {
		if (shLicenseValid && shExpiryDate > 0 && shExpiryDate < Long.MAX_VALUE)
			return true;
		if (sgLicenseValid && sgExpiryDate > 0 && sgExpiryDate < Long.MAX_VALUE)
			return true;
		return false;
	}

	/**
	 * A permanent license has an expiry of 0 or Long.MAX_VALUE; both values count as non-expiring.
	 */
	public boolean isLicensed() {
		if (shLicenseValid && (shExpiryDate == 0 || shExpiryDate == Long.MAX_VALUE))
			return true;
		if (sgLicenseValid && (sgExpiryDate == 0 || sgExpiryDate == Long.MAX_VALUE))
			return true;
		return false;
	}
	
	/**
	 * 32 hex characters equal 128 bits. Longer values are cut to that length and shorter ones are
	 * returned unchanged.
	 */
	public String getSecRandomFirst128BitsAsHex() {
		if (QuaneVikLicense != null) {
			String secRandom =  QuaneVikLicense.getSecRandom();
			if (secRandom == null) {
				return null;
			} else if(secRandom.length() > 32) {
				return secRandom.substring(0, 32);
			} else {
				return secRandom;
			}
		} else {
			return null;
		}
	}
	
	public long getRenewalDate() {
		return renewalDate;
	}
}
