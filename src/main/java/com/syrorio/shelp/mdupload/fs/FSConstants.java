/*
 * Shared tuning numbers for transfers and journaling. The download chunk is 400000 when the
 * lossy-transport switch is on and 150000 otherwise, chosen once when the class loads.
 */
package com.syrorio.shelp.mdupload.fs;

import utils.switches.Switches;

/**
 * Collects several constants you can use for consistency.
 */
public class FSConstants {
	public static int FILE_DOWNLOAD_CHUNK	= Switches.SH_allowLossyTransportSwitchingInRa ? 400000 : 150000;
	public static int SYNC_WAIT				= 15000;
	public static int JOURNAL_ACTIVE_MS		= 100;
	public static int JOURNAL_INACTIVE_MS	= 600;
	public static int JOURNAL_SCAN_SLEEP	= 4000;
}
