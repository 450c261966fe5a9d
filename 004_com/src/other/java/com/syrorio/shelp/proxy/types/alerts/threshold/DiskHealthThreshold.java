/*
 * Raises an alert from the operating system's own disk health reports, checked at most once every
 * three minutes as timePassed is called. On macOS it lists the physical disks with diskutil and
 * reads each disk's SMART status line. On Windows it asks WMI for the Status of every
 * Win32_DiskDrive, and on any other system nothing counts as broken. The triggerIfBroken flag
 * decides whether a broken disk or a set of healthy disks sets the triggered state.
 * createCorollary, getDefaultName and the message methods all follow that flag.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.util.ArrayList;
import java.util.Properties;

import utils.message.Message;
import utils.osstats.winutils.WMIRegistry;
import utils.osstats.winutils.WMIResults;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class DiskHealthThreshold extends Alert {

    //--------------------------------------------------------------------------------------------------
    public static final Object ID = "DiskHealthTrigger";

    //--------------------------------------------------------------------------------------------------
    @Override
    public Alert createCorollary() {
        // The corollary is a copy with a new ID and the opposite flag, so a disk-bad alert yields
        // its matching disk-OK alert, and the reverse.
        DiskHealthThreshold clone = (DiskHealthThreshold) cloneWithNewID();
        clone.triggerIfBroken = !clone.triggerIfBroken;

        return clone;
    }

    //--------------------------------------------------------------------------------------------------
    boolean triggerIfBroken = true;

    //--------------------------------------------------------------------------------------------------
    @Override
    public String getTypeNameKey() {
        return "ALERT_DISK_HEALTH_NAME";
    }

    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public String getTypeDescKey() {
        return "ALERT_DISK_HEALTH_DESC";
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public String getTypeIconKey() {
        return "images/svg/computing/database.svg,48";
    }

    @Override
    public String getTypeOverlayKey() {
        return "images/svg/general/heartbeat.svg,24";
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public String getDefaultName() {
        // The name follows the flag: true gives the disk-bad text and false gives the disk-OK
        // text.
        if (triggerIfBroken) {
            return Language.get("ALERT_DISK_BAD");
        }
        return Language.get("ALERT_DISK_OK");
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        // The flag is written after the base class fields, so fromMessage must read it back at
        // exactly this position.
        m.append(triggerIfBroken);
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        // Reads the flag after the base fields, mirroring toMessage, so the message must carry
        // that boolean at this position.
        triggerIfBroken = m.getNextBoolean();
    }

    //--------------------------------------------------------------------------------------------------
    public void setTriggerIfBroken(boolean b) {
        triggerIfBroken = b;
    }

    //--------------------------------------------------------------------------------------------------
    public boolean getTriggerIfBroken() {
        return triggerIfBroken;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean isServerSideOnly() {
        return false;
    }
    //--------------------------------------------------------------------------------------------------
    long lastCheck = 0;

    //--------------------------------------------------------------------------------------------------
    private static String[] getOSXDiskList(boolean justPhysicalDrives) {

        // Runs diskutil list and keeps the device path from each line that starts with a slash
        // once trimmed. For example, "/dev/disk0 (internal, physical):" gives "/dev/disk0". Only
        // the first element of the command output array is read.
        ArrayList<String> disks = new ArrayList();
        String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil", "list"})[0];

        String[] lines = output.split("\n");
        for (String line : lines) {
            // Checked on the untrimmed line, before it is cut down to the device path, because the
            // path alone never holds the word.
            boolean isphysical = line != null && line.indexOf("physical") != -1;

            line = line.trim();
            if (line.startsWith("/")) {
                // Cuts at the first space so only the device path remains; a line with no space is
                // kept whole.
                int space = line.indexOf(' ');
                if (space != -1) {
                    line = line.substring(0, space);
                }

                if (justPhysicalDrives) {
                    if (isphysical) {
                        disks.add(line);
                    }
                } else {
                    disks.add(line);
                }
            }
        }

        return disks.toArray(new String[0]);
    }

    //--------------------------------------------------------------------------------------------------
    public static void main(String[] args) {
        // Console run of the macOS check that prints each physical disk's SMART status and changes
        // no alert state.
        String[] drives = getOSXDiskList(true);

        for (String d : drives) {
            String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil", "info", d})[0];
            if (output.indexOf("Device") != -1 || output.indexOf("/dev") != -1) {
                String[] lines = output.split("\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("SMART")) {
                        // Keeps the text after the last colon, so "SMART Status: Verified" becomes
                        // "Verified".
                        line = line.substring(line.lastIndexOf(':') + 1);
                        line = line.trim();

                        if (line.equalsIgnoreCase("verified") || line.equalsIgnoreCase("not supported")) {
                            //fine
                            System.out.println("[DiskHealth] Disk " + d + " reported as verified");
                        } else {
                            //trip an alarm
                            System.out.println("[DiskHealth] Disk " + d + " reported as " + line);
                        }
                    }
                }

            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void timePassed() {

        // lastCheck starts at 0, so the first call checks at once. After a check at time t, later
        // calls do nothing until the clock passes t + 180000 ms.
        if (SafeClock.currentTimeMillis() > (lastCheck + 3 * 60 * 1000)) { //3 minute check
            // The interval is measured from the start of this check, not from its end.
            lastCheck = SafeClock.currentTimeMillis();

            // Starts as healthy. Any disk report below may set it, and nothing clears it again
            // within one check.
            boolean somethingBroken = false;

            if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                System.out.println("[DiskHealthThreshold] Checking disk health...");
            }

            if (OS.isMacOS()) {
                String[] drives = getOSXDiskList(true);
                for (String d : drives) {
                    String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil", "info", d})[0];
                    // Only output that mentions a device is parsed; any other output leaves that
                    // disk counted as healthy.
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

                                // The comparison ignores case, so "Verified" and "Not Supported"
                                // both count as healthy. Any other status, including an empty one
                                // after the colon, marks the disk broken.
                                if (line.equalsIgnoreCase("verified") || line.equalsIgnoreCase("not supported")) {
                                    //fine
                                } else {
                                    //trip an alarm
                                    System.out.println("[DiskHealth] Disk " + d + " reported as " + line);
                                    somethingBroken = true;

                                    if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                                        System.out.println("[DiskHealthThreshold] [Issue] OS X reports a disk (" + d + ") with status: " + line);
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (OS.isWindows()) {

                WMIResults wmiResults = WMIRegistry.getProvider().queryWMI("SELECT Status from Win32_DiskDrive");
                // When no rows come back, nothing is marked broken, so the check reads as healthy.
                if (wmiResults.hasProperties()) {
                    Properties[] rows = wmiResults.getProperties();

                    if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                        System.out.println("[DiskHealthThreshold] " + rows.length + " disk drive metrics returned.");
                    }
                    for (Properties row : rows) {
                        String rowStatus = row.getProperty("Status");
                        // A missing or empty Status is ignored. Any other value that is not "ok"
                        // after trimming, in any case, marks a disk broken: "OK " is healthy,
                        // while "Pred Fail" is broken.
                        if (rowStatus != null && rowStatus.length() > 0 && !rowStatus.trim().equalsIgnoreCase("ok")) {
                            somethingBroken = true;

                            if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                                System.out.println("[DiskHealthThreshold] Windows reported a disk issue");
                            }
                        }
                    }
                } else {
                    if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                        System.out.println("[DiskHealthThreshold] No disk drive metrics returned");
                    }
                }
            }

            if (CentralDebugging.ALERT_DISK_HEALTH_DEBUG) {
                System.out.println("[DiskHealthThreshold] Final state is somethingBroken:" + somethingBroken + " triggerIfBroken:" + triggerIfBroken);
            }

            // Sets triggered exactly when somethingBroken equals triggerIfBroken. For example,
            // with triggerIfBroken false and no broken disk, the state becomes true. The state is
            // written on every check, even when it is unchanged.
            if (triggerIfBroken) {
                if (somethingBroken) {
                    updateTriggeredState(true);
                } else {
                    updateTriggeredState(false);
                }
            } else {
                if (somethingBroken) {
                    updateTriggeredState(false);
                } else {
                    updateTriggeredState(true);
                }
            }
        }
    }
}
