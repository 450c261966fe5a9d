/*
 * Raises an alert from disk health, checked at most once every three minutes when timePassed is
 * called. On macOS it lists physical disks with diskutil list, runs diskutil info on each, and
 * counts any SMART status other than "verified" or "not supported" as broken. On Windows it
 * queries Win32_DiskDrive through WMI and counts any non-empty Status not starting with "ok" as
 * broken. Each check sets matched and reason, which getContext and getReason expose, then calls
 * updateTriggeredState, inverting the result when triggerIfBroken is false. On any other platform
 * no disk is examined, so the pass counts as healthy and matched and reason keep their previous
 * values.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;
import java.util.Properties;

import valriza.message.Message;
import utils.message.TypedMap;
import utils.osstats.winutils.WMIRegistry;
import utils.osstats.winutils.WMIResults;
import utils.ostools.OS;

/*
 * Disk Health
 */
public class DiskHealthThreshold extends Alert
{  
    /** Constant alarm ID: */
    public static final Object ID = "DiskHealthTrigger";
    
    /**
     * Return corollary alert:
     */
    @Override
    public Alert createCorollary() {
        // The corollary is a copy with a new ID and triggerIfBroken flipped, so one alert fires
        // when a disk is broken and the other fires when all disks are healthy.
        DiskHealthThreshold clone = (DiskHealthThreshold)this.cloneWithNewID();
        clone.triggerIfBroken = !clone.triggerIfBroken;
        return clone;
    }
    
    /** Trigger when a disk is broken (false = trigger when all disks are healthy) */
    boolean triggerIfBroken = true;
    
    /**
     * Returns type name key:
     */
    @Override
    public String getTypeNameKey()
    {  return "ALERT_DISK_HEALTH_NAME";  }
    
    /**
     * Supports corollary alerts:
     */
    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    /**
     * Returns type description key:
     */
    @Override
    public String getTypeDescKey()
    {  return "ALERT_DISK_HEALTH_DESC";  }

    /**
     * Returns type icon:
     */
    @Override
    public String getTypeIconKey()
    {  return "images/svg/computing/database.svg,48";  }
    
    /**
     * Returns overlay icon key:
     */
    @Override
    public String getTypeOverlayKey() {
        return "images/svg/general/heartbeat.svg,24";
    }
    
    /**
     * Gets default name:
     */
    @Override
    public String getDefaultName()
    {   
        // The default name follows the trigger direction, so it changes when setTriggerIfBroken or
        // fromMessage changes triggerIfBroken.
        if (this.triggerIfBroken) { 
            return Language.get("ALERT_DISK_BAD");  
        } else { 
            return Language.get("ALERT_DISK_OK"); 
        }
    }
    
    /** Function: Messaging */
    @Override
    public void toMessage(Message m) {
        // Base class fields are written first, and fromMessage reads this one boolean right after
        // super.fromMessage, so both methods must keep the same order.
        super.toMessage(m);
        
        /** Trigger if broken: */
        m.append(triggerIfBroken);
    }
    
    /**
     * Function: Read from message:
     */
    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        
        /** Trigger if broken: */
        triggerIfBroken = m.getNextBoolean();
    }
    
    /** Trigger on broken/not broken */
    public void setTriggerIfBroken(boolean b) {
        triggerIfBroken = b;
    }
    
    /** Get trigger if broken: */
    public boolean getTriggerIfBroken() {
        return triggerIfBroken;
    }
    
    @Override
    public boolean isServerSideOnly() {
        return false;
    }
    
    /** Last check: */
    long lastCheck = 0l;

    /** Matched: */
    String matched, reason; @Override public String getReason() {return reason;}

    /** Matched */
    public static final String KEY_MATCHED = "${CONTEXT_KEY_MATCHED_DISK}";

    /** Get OSX disks */
    private static String[] getOSXDiskList(boolean justPhysicalDrives) {
        // Builds disk identifiers from diskutil list output. After trimming, a line starting with
        // "/" is cut at its first space, so "/dev/disk0 (internal, physical):" becomes
        // "/dev/disk0". When justPhysicalDrives is true, only lines containing "physical" are
        // kept. That test runs on the line before it is cut, because cutting drops the "(internal,
        // physical)" part.
        java.util.ArrayList<String> disks = new java.util.ArrayList<>();
        // Only the first element of the returned array is used as the command's output.
        String output = utils.ostools.RunCommandGetOutput.runCommandGetOutput(new String[] {"diskutil","list"})[0];
        String[] lines = output.split("\n");
        for (String line : lines) {
            boolean isphysical = (line != null && line.indexOf("physical") != -1);
            line = line.trim();
            if (line.startsWith("/")) {
                int     space  = line.indexOf(' ');
                if (space != -1) {
                    line = line.substring(0, space);
                }
                if ((!justPhysicalDrives) || isphysical) {
                    disks.add(line);                
                }
            }
        }
        return disks.toArray(new String[]{});
    }
    
    /** Main: */
    public static void main(String args[]) {
        // Runs the same macOS SMART check as timePassed but only prints each disk's status. It
        // changes no alert state.
        String[] drives = getOSXDiskList(true);
        for (String d: drives) {
            String output = utils.ostools.RunCommandGetOutput.runCommandGetOutput(new String[] {"diskutil","info",d})[0];
            if (output.indexOf("Device") != -1 || output.indexOf("/dev") != -1) {
                String[] lines = output.split("\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("SMART")) {
                        line = line.substring(line.lastIndexOf(':') + 1);
                        line = line.trim();
                        // Either of these two SMART values counts as healthy, and the comparison
                        // ignores case.
                        if (line.equalsIgnoreCase("verified") || line.equalsIgnoreCase("not supported")) {
                            System.out.println("[DiskHealth] Disk " + d + " reported as verified");
                        } else {
                            System.out.println("[DiskHealth] Disk " + d + " reported as " + line);
                        }
                    }
                }
            }
        }
    }

    /**
     * Derived fields for context:
     */
    @Override
    public ArrayList<String> getContextKeys() {

        /** Get keys */
        ArrayList<String> keys = new ArrayList<>();
        // The list holds a single key, matched disk, and getContext fills in its value.
        keys.add(KEY_MATCHED);
        return keys;
    }

    @Override
    public TypedMap getContext() {
       
        /** Start: */
        TypedMap map = new TypedMap();
        // matched stays null until a broken disk is recorded, and a clean macOS or Windows pass
        // sets it back to null.
        map.setString(KEY_MATCHED, matched);
        return map;
    }

    /**
     * lastCheck starts at 0, so the first call checks right away. After that a check runs only
     * when more than 1000*60*3 = 180000 ms have passed. lastCheck is set before the check runs, so
     * a slow or failing check is not retried until the next interval.
     */
    @Override
    public void timePassed() {
        
        /** Only check every so often: */
        if (SafeClock.currentTimeMillis() > lastCheck + (1000 * 60 * 3)) {
            
            /** Set last check: */
            lastCheck = SafeClock.currentTimeMillis();
            
            /** Boolean set to TRUE when a disk drive is hosting a potentially broken disk: */
            boolean somethingBroken = false;

            if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                System.out.println("[DiskHealthThreshold] Checking disk health...");
            }
            
            /** Handle OSX: */
            if (OS.isMacOS()) {    
                
                /** Get list of drives to query: */
                String[] drives = getOSXDiskList(true);
                
                /** Query the health of each disk: */
                for (String d : drives) {
                    // A disk is scanned only when its info output mentions "Device" or "/dev". For
                    // a line such as "SMART Status: Verified", the trimmed text after the last
                    // colon is taken, giving "Verified", which is healthy.
                    String output = utils.ostools.RunCommandGetOutput.runCommandGetOutput(new String[] {"diskutil","info",d})[0];
                    if (output.contains("Device") || output.contains("/dev")) {
                        String[] lines = output.split("\n");
                        for (String line : lines) {
                            line = line.trim();
                            if (line.startsWith("SMART")) {
                                line = line.substring(line.lastIndexOf(':') + 1);
                                line = line.trim();
                                if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                                    System.out.println("[DiskHealthThreshold] [Fine] OS X reports a disk (" + d + ") with status: " + line);
                                }
                                if (!(line.equalsIgnoreCase("verified") || line.equalsIgnoreCase("not supported"))) {
                                    System.out.println("[DiskHealth] Disk " + d + " reported as " + line);
                                    if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                                        System.out.println("[DiskHealthThreshold] [Issue] OS X reports a disk (" + d + ") with status: " + line);
                                    }
                                    // Each unhealthy disk overwrites matched, so when several
                                    // disks fail, the last one found is the one reported.
                                    somethingBroken = true;
                                    this.matched = d;
                                    reason = "${UNHEALTHY_DISK_FOUND} " + this.matched;
                                }
                            }
                        }
                    }
                }
                // matched is cleared and the healthy reason is set only when no disk failed on
                // this pass. Otherwise the broken disk found above is kept.
                if (!somethingBroken) {
                    matched = null;
                    reason = "${NO_UNHEALTHY_DISK_FOUND}";
                }
            } else if (OS.isWindows()) { 
                
                /** Use WMI Registry: */
                WMIResults wmiResults = WMIRegistry.getProvider().queryWMI("SELECT Status,Name,Description,Caption,DeviceID,Model,Manufacturer,SerialNumber,InterfaceType,ErrorDescription from Win32_DiskDrive");
                // If WMI returns no properties, nothing is marked broken and the pass counts as
                // healthy.
                if (wmiResults.hasProperties()) {
                    Properties[] rows = wmiResults.getProperties();
                    if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                        System.out.println("[DiskHealthThreshold] " + rows.length + " disk drive metrics returned.");
                    }
                    
                    /** Walk rows: */
                    for (Properties row : rows) {
                        if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                            System.out.println("[DiskHealthThreshold] Row: " + row);
                        }
                        
                        /** Get values: */
                        if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                            // Debug output only: the row's properties are printed as key=value
                            // lines sorted by key.
                            Object[] keys = row.keySet().toArray();
                            java.util.Arrays.sort(keys);
                            StringBuffer sb = new StringBuffer();
                            for (Object key : keys) {
                                String value = row.getProperty((String)key);
                                sb.append(key).append('=').append(value).append("\n");
                            }
                            System.out.println("[DiskHealthThreshold] " + sb.toString());
                        }

                        /** Is status good? */
                        String rowStatus = row.getProperty("Status");
                        // Rows with a null or empty Status are skipped. The status is trimmed and
                        // lowercased first, so "OK" and " ok " pass, while a value such as "Error"
                        // marks the drive broken.
                        if (rowStatus != null && rowStatus.length() > 0) {
                            if (!rowStatus.trim().toLowerCase().startsWith("ok")) {
                                somethingBroken = true;
                                // matched stores every property of the failing row as sorted
                                // key=value lines, and reason embeds that whole text. A later
                                // failing row overwrites an earlier one.
                                Object[] keys = row.keySet().toArray();
                                java.util.Arrays.sort(keys);
                                StringBuffer sb = new StringBuffer();
                                for (Object key : keys) {
                                    String value = row.getProperty((String)key);
                                    sb.append(key).append('=').append(value).append("\n");
                                }
                                this.matched = sb.toString();
                                reason = "${UNHEALTHY_DISK_FOUND} " + matched;
                                if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                                    System.out.println("[DiskHealthThreshold] Windows reported a disk issue");
                                }
                            }
                        }
                    }
                } else {
                    if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                        System.out.println("[DiskHealthThreshold] No disk drive metrics returned");
                    }
                }
                // Same clearing rule as the macOS branch: matched and reason change only when no
                // row reported a bad status.
                if (!somethingBroken) {
                    matched = null;
                    reason = "${NO_UNHEALTHY_DISK_FOUND}";
                }
            }
            
            /** Output: */
            if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                // On platforms other than macOS and Windows, somethingBroken is still false here,
                // so the state below is set as if all disks were healthy.
                System.out.println("[DiskHealthThreshold] Final state is somethingBroken:" + somethingBroken + " triggerIfBroken:" + triggerIfBroken);
            }
            
            /** Set state: */
            if (triggerIfBroken) {
                
                /** Trigger if broken means TRUE when broken: */
                if (somethingBroken) {
                    // With triggerIfBroken true, the triggered state simply equals
                    // somethingBroken.
                    this.updateTriggeredState(true);
                } else {
                    this.updateTriggeredState(false);
                }
            } else {
                
                /** Trigger if not broken means false when broken: */
                if (somethingBroken) {
                    // With triggerIfBroken false, the mapping is inverted: a broken disk clears
                    // the trigger, and a healthy pass, including an empty WMI result or an
                    // unsupported platform, sets it.
                    this.updateTriggeredState(false);
                } else {
                    this.updateTriggeredState(true);
                }
            }
        }
    }
}
