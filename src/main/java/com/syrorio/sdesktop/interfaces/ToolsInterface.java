/*
 * Declares tool identifiers and the on/off switches an implementation must provide. The ids start
 * at 0x00F00001 and count upward, and most have a setter of matching name that takes a boolean to
 * turn the feature on or off. setBlankScreenState also takes a technician name and company.
 * isTechnicianSide returns a boolean that callers can use to check which side they are on.
 */
package com.syrorio.sdesktop.interfaces;

/* flags passed on startup */
public interface ToolsInterface {
	/**
	 * ONOFF_TOOL_TYPE is 1, far below the 0x00F0 id range, so it never equals a tool id.
	 */
	public static final int ONOFF_TOOL_TYPE = 1;
	
    /**
     * The ids count in decimal-style digits, so MONITOR_OFF_ID 0x00F00010 follows DISABLE_AERO_ID
     * 0x00F00009, and its numeric value is 16, not 10.
     */
    public static final int BLANK_WALLPAPER_ID               = 0x00F00001; 	//(max digits 99...)
    public static final int USE_OLD_STYLE_GRABS_ID           = 0x00F00002; 	//(max digits 99...)
    public static final int SEND_ALL_HOTKEYS_ID              = 0x00F00003; 	//(max digits 99...)
    public static final int PREVENT_CONTROL_ID               = 0x00F00004; 	//(max digits 99...)
    public static final int DISABLE_NUMLOCK                  = 0x00F00005; 	//(max digits 99...)
    public static final int DISABLE_GRAPHICS_DRIVER          = 0x00F00006; 	//(max digits 99...)
    public static final int CAPTURE_KEYS_ID                  = 0x00F00007; 	//(max digits 99...)
    public static final int BLANK_DESKTOP_ID                 = 0x00F00008; 	//(max digits 99...)
    public static final int DISABLE_AERO_ID                  = 0x00F00009; 	//(max digits 99...)
    public static final int MONITOR_OFF_ID                   = 0x00F00010; 	//(max digits 99...)
    public static final int RECORD_ID				 		 = 0x00F00011; 	//(max digits 99...)
    
    public static final int CAPTURE_AUDIO_ID 				 = 0x00F00012;  //(max digits 99...)
	public static final int LOCK_DESKTOP_ID 				 = 0x00F00013;  //(max digits 99...)
    
    public void setBackgroundImageState(boolean yes_or_no);
    public void setUseHardwareAcceleration(boolean yes_or_no);
    public void setBlockControlState(boolean yes_or_no);
    public void setAlterNumLock(boolean yes_or_no);
    public void setGraphicsDriverDisabled(boolean yes_or_no);
    public void setBlankScreenState(boolean yes_or_no, String techName, String techCompany);
    public void setAeroEffectsState(boolean yes_or_no);
    public void setMonitorOffState(boolean yes_or_no);
    public void setLockDesktop(boolean yes_or_no);
	public boolean isTechnicianSide();
	public void setCaptureAudio(boolean yes_or_no);
}
