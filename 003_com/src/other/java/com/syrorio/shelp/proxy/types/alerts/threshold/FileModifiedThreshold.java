/*
 * Defines an alert that compares a file's last-modified time against an age limit and reports
 * whether the file is older or newer than that limit. Settings come from setTriggerOn or
 * fromMessage, and toMessage writes the same three fields in the same order. Each timePassed call
 * reads the file, stores its modification time for getContext, builds the reason text and passes
 * the computed state to updateTriggeredState. createCorollary yields a copy that watches the
 * opposite direction.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import utils.message.Message;
import utils.message.TypedMap;

public class FileModifiedThreshold extends Alert {

	public static final Object ID = "FileModifiedTrigger";
	
	public boolean canCreateCorollary() {
		return true;
	}
	
	public String getTypeNameKey() {
		return "ALERT_FILE_MOD_NAME";
	}

	public String getTypeDescKey() {
		return "ALERT_FILE_MOD_DESC";
	}

	public String getTypeIconKey() {
		return "images/svg/files-folders/files.svg,48";
	}
		
	public String getTypeOverlayKey() {
		return "images/svg/general/clock-simple.svg,24";
	}

	/**
	 * The limit is shown in minutes: the default 3600000 ms divided by 60000 gives 60.0.
	 */
	public String getDefaultName() {
		if (older) {
			return Language.get("ALERT_FILE_OLDER", ""+(maxAgeMS/60000d));
		} else {
			return Language.get("ALERT_FILE_NEWER", ""+(maxAgeMS/60000d));
		}
	}

	/**
	 * The copy keeps path and limit but flips older, so for an existing file the two alerts fire
	 * in opposite cases.
	 */
	public Alert createCorollary() {
		FileModifiedThreshold clone = (FileModifiedThreshold) cloneWithNewID();
		clone.older = clone.older ? false : true;
		return clone;
	}

	String reason;
	public String getReason() {
		return reason;
	}



	String path = null;
	/**
	 * Age limit in milliseconds; the default equals one hour.
	 */
	long maxAgeMS = 3600000l;
	/**
	 * True fires when the file is older than the limit; false fires when it is younger than or
	 * exactly at the limit.
	 */
	boolean older = false;

	public static final String KEY_TIME = "${CONTEXT_KEY_FILE_MODTIME}";

 
	

	public void setTriggerOn(String path, long maxAgeMS, boolean older) {
		this.path = path;
		this.maxAgeMS  = maxAgeMS;
		this.older = older;
	}
	

	public String getFilePath() {
		return path;
	}
	public long getThresholdMS() {
		return maxAgeMS;
	}
	public boolean getTriggerIfOlder() {
		return older;
	}
	


	public boolean isServerSideOnly() {
		return false;
	}
	
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(path);
		m.append(maxAgeMS);
		m.append(older);
	}

	/**
	 * Must read the fields in the order toMessage writes them, after the fields handled by the
	 * superclass.
	 */
	public void fromMessage(Message m) {
		super.fromMessage(m);
		this.path = m.getNextString();
		this.maxAgeMS = m.getNextLong();
		this.older = m.getNextBoolean();
	}


	public ArrayList<String> getContextKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(KEY_TIME);
		return keys;
	}

	/**
	 * Last seen modification time in ms: -99 before any check, 0 while the file is missing.
	 */
	long modtime = -99l;

	public TypedMap getContext() {
		TypedMap map = new TypedMap();
		map.setString(KEY_TIME, ""+modtime);
		return map;
	}
	

	

	public void timePassed() {
		
		File f = new File(path);
		if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Checking last modified for "+f.getAbsolutePath());
		
		boolean state;
	
		long lastMod = 0l;
		
		// A missing file never triggers in either direction, and modtime is reset to 0.
		if (f.exists() == false) {
			state = false;
			reason = "${FILE} "+f.getName()+" ${DOES_NOT_EXIST}";
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] File does not exist (reset)");
			modtime = 0l;
		} else {
			lastMod = f.lastModified();
			modtime = lastMod;
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Current last modified is "+lastMod+" fileExists:"+f.exists());
			
			// Age must strictly exceed the limit to count as older. With a 60 min limit, a file
			// modified 90 min ago is older, so it fires only when older is true. A file modified
			// 30 min ago fires only when older is false.
			boolean fileOlder = System.currentTimeMillis() - lastMod > maxAgeMS;
			long secs = System.currentTimeMillis() - lastMod;
			secs /= 1000l;
			reason = "${FILE} " + f.getName()+" ${WAS_MODIFIED} "+new Date(lastMod)+" ${COMPARED_TO} "+new Date();
				
		
			if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] File older than " + maxAgeMS + ": " +fileOlder);
			
			
			if (fileOlder && older) {
				//older than and trigger old
				state = true;
				if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Triggered 1 ("+fileOlder+","+older+")");
			} else if ( !fileOlder && !older) {	
				//not older and trigger new
				state = true;
				if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Triggered 2 ("+fileOlder+","+older+")");
			} else {
				state = false;
				if (CentralDebugging.ALERT_FILE_MODIFIED_DEBUG) System.out.println("[FileModifiedThreshold] Reset ("+fileOlder+","+older+")");
			}
		}
		
		updateTriggeredState(state);
	}


}
