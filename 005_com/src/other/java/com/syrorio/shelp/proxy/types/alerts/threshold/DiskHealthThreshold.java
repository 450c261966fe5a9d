/*
 * Checks disk health at most once every three minutes and turns the result into an alert state. On
 * macOS it lists physical disks with diskutil and reads each disk's SMART line. On Windows it
 * queries Win32_DiskDrive through WMI and treats a row whose non-empty Status does not start with
 * "ok" as failing. A failing disk sets matched and reason, and a clean pass clears matched.
 * triggerIfBroken decides whether a broken or a healthy result fires the alert. Only
 * triggerIfBroken is serialised, written and read right after the base class data.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import valriza.message.Message;
import valriza.winutils.WmiOp;

import utils.message.typedmap.TypedMap;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.clock.TimingClock;

public class DiskHealthThreshold extends Alert
{
    /* Data: */
    @SuppressWarnings("hiding")
    public static final Object ID = "DiskHealthTrigger";

    /**
     * When true the alert fires if a disk is found failing; when false it fires when none is.
     */
    boolean triggerIfBroken = true;
    
    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata)
    {
        super.toMessage(m, serialisationMetadata);
        
        m.append(this.triggerIfBroken);
    }
    
    @Override
    public void fromMessage(Message m)
    {
        super.fromMessage(m);
        
        this.triggerIfBroken = m.getNextBoolean();
    }

    /* Check every 3 minutes */
    long lastCheck = 0;

    /* "/dev/disk11" */
    String matched;
    String reason;

    /**
     * Splits the first string returned for "diskutil list" into lines and keeps the device path
     * from each line starting with "/". With justPhysicalDrives set, only those header lines that
     * also contain "physical" are kept.
     */
    public static String[] getOSXDiskList(boolean justPhysicalDrives)
    {
        ArrayList<String> disks = new ArrayList<>();

        /* 
            $ diskutil list
            /dev/disk0 (internal, physical):
               #:                       TYPE NAME                    SIZE       IDENTIFIER
               0:      GUID_partition_scheme                        *1.0 TB     disk0
               1:                        EFI EFI                     209.7 MB   disk0s1
               2:          Apple_CoreStorage Macintosh HD            999.0 GB   disk0s2
               3:                 Apple_Boot Recovery HD             650.0 MB   disk0s3
            */

        String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil", "list"})[0];
        
        String[] lines = output.split("\n");
        
        for(String line: lines)
        {
            // The physical test runs on the untrimmed line, so the word anywhere in a header line
            // passes it.
            boolean isphysical = line!=null && line.contains("physical");
            line = line.trim();
            
            if(line.startsWith("/"))
            {
                int space = line.indexOf(' ');
                
                if(space!=-1)
                {
                    // Keeps only the path before the first space, so "/dev/disk0 (internal,
                    // physical):" becomes "/dev/disk0".
                    line = line.substring(0, space);
                }
                
                if(!justPhysicalDrives || isphysical)
                {
                    disks.add(line);
                }
            }
        }
        
        return disks.toArray(new String[0]);
    }

    @Override
    public String getReason()
    {
        return this.reason;
    }

    @Override
    public TypedMap getContext()
    {
        TypedMap map = new TypedMap();
        
        map.setString("${CONTEXT_KEY_MATCHED_DISK}", this.matched);

        return map;
    }
    
    @Override
    public void timePassed()
    {
        // lastCheck starts at 0, so the first call checks at once; later calls within 180000 ms of
        // the previous check return without doing anything.
        if(TimingClock.currentTimeMillis() > (this.lastCheck + (1000 * 60 * 3)))
        {
            // The time is stamped before the checks run, so a slow check still waits the full
            // interval from its start before the next one.
            this.lastCheck = TimingClock.currentTimeMillis();
         
            boolean somethingBroken = false;

            if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
            {
                System.out.println("[DiskHealthThreshold] Checking disk health...");
            }
            
            // On macOS, a failing disk sets matched and reason. When all disks pass they are
            // cleared, as on Windows.
            if(OS.isMacOS())
            {
                String[] drives = getOSXDiskList(true);
                for(String d: drives)
                {
                    /*
                        Device: disk0s2
            
                        Partition Type: CoreStorage
                        File System Personality: Boot Helper
                        
                        Volume UUID: 5597E8E4-54F7-40F5-BEBC-EC4A72EDF00D
                        Logical Volume on: disk0s2

                        Mounted: No

                        Booted from a LVG: Yes (Boot Helper Partition)

                        Total Size: 209.7 MB (209715200 Bytes)
                        
                        Removable Media: Yes

                        Media OS use only: No
                        Read-Only: Yes

                        Volume Owners: No

                        Booter Disk: Yes
                        Protective MBR Disk: No
                        GPT Partition Map: Yes
                    
                        OS Can Be Installed: Yes
                        Media Type: Generic
                        Protocol: Internal
                        SMART Status: Verified
                        Internal: Yes
                        */
                    
                    String output = RunCommandGetOutput.runCommandGetOutput(new String[]{"diskutil", "info", d})[0];
                    // Output with neither "Device" nor "/dev" is not parsed, so that disk counts
                    // as healthy.
                    if(output.contains("Device") || output.contains("/dev"))
                    {
                        String[] lines = output.split("\n");
                        
                        for(String line: lines)
                        {
                            line = line.trim();
                            if(line.startsWith("SMART"))
                            {
                                // Takes the text after the last colon, so "SMART Status: Verified"
                                // yields "Verified".
                                line = line.substring(line.lastIndexOf(':')+1);
                                line = line.trim();

                                if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
                                {
                                    System.out.println("[DiskHealthThreshold] [Fine] OS X reports a disk (" + d + ") with status: " + line);
                                }
                            
                                // Only "verified" and "not supported", in any case, count as
                                // healthy; any other status, such as "Failing", marks the disk
                                // broken. Each broken disk overwrites matched and reason, so they
                                // name the last one found.
                                if(!line.equalsIgnoreCase("verified") && !line.equalsIgnoreCase("not supported"))
                                {
                                    System.out.println("[DiskHealth] Disk " + d + " reported as " + line);
                                    if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
                                    {
                                        System.out.println("[DiskHealthThreshold] [Issue] OS X reports a disk (" + d + ") with status: " + line);
                                    }
                                
                                    somethingBroken = true;

                                    this.matched = d;
                                    this.reason = "${UNHEALTHY_DISK_FOUND} " + this.matched;
                                }
                            }
                        }
                    }
                }
                // Clearing here, after all drives are read, stops a disk that failed an earlier
                // check from still showing once every disk passes.
                if(!somethingBroken)
                {
                    this.matched = null;
                    this.reason = "${NO_UNHEALTHY_DISK_FOUND}";
                }
            }
            else if(OS.isWindows())
            {
                // Each disk row is mapped through winDiskMonitor and only the true results are
                // counted. winDiskMonitor itself sets matched and reason for failing rows, so a
                // later failing row overwrites an earlier one.
                long failingCount = WmiOp.queryAndMapWMI("SELECT Status,Name,Description,Caption,DeviceID,Model,Manufacturer,SerialNumber,InterfaceType,ErrorDescription from Win32_DiskDrive", this::winDiskMonitor).filter(Boolean::booleanValue).count();
                
                if(failingCount ==0)
                {
                    this.matched = null;
                    this.reason = "${NO_UNHEALTHY_DISK_FOUND}";
                }
                else
                {
                    somethingBroken = true;
                }
            }

            if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
            {
                System.out.println("[DiskHealthThreshold] Final state is somethingBroken:" + somethingBroken + " triggerIfBroken:" + this.triggerIfBroken);
            }

            // The triggered state equals somethingBroken when triggerIfBroken is true and its
            // inverse when false. On systems other than macOS and Windows nothing is checked, so
            // somethingBroken is false and matched and reason keep their previous values.
            if(this.triggerIfBroken)
            {
                if(somethingBroken)
                {
                    this.updateTriggeredState(true);
                }
                else
                {
                    this.updateTriggeredState(false);
                }
            }
            else
            {
                if(somethingBroken)
                {
                    this.updateTriggeredState(false);
                }
                else
                {
                    this.updateTriggeredState(true);
                }
            }
        }
    }
    
    /* Returns true when the row reports a disk issue */
    private boolean winDiskMonitor(Properties row)
    {
        if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
        {
            System.out.println("[DiskHealthThreshold] Row: " + row);
        }
        
        // Debug output only: prints each property of the row as key=value lines sorted by key.
        if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
        {
            Object[] keys = row.keySet().toArray();
            Arrays.sort(keys);

            StringBuilder sb = new StringBuilder();
            for(Object key: keys)
            {
                String value = row.getProperty((String)key);            

                sb.append(key).append('=').append(value).append("\n");
            }        
            System.out.println("[DiskHealthThreshold] " + sb);
        }
                
        // A missing or empty Status counts as healthy, as does any status whose trimmed,
        // lower-cased text starts with "ok"; for example "OK" passes and "Pred Fail" fails.
        String rowStatus = row.getProperty("Status");
        if(rowStatus!=null && rowStatus.length()>0 && !rowStatus.trim().toLowerCase().startsWith("ok"))
        {
            Object[] keys = row.keySet().toArray();
            Arrays.sort(keys);

            // For a failing row, matched holds the whole row as sorted key=value lines rather than
            // a device path, and reason repeats it.
            StringBuilder sb = new StringBuilder();
            for(Object key: keys)
            {
                String value = row.getProperty((String)key);            

                sb.append(key).append('=').append(value).append("\n");
            }        
            this.matched = sb.toString();
            this.reason = "${UNHEALTHY_DISK_FOUND} " + this.matched;

            if(CentralDebugging.ALERT_DISK_HEALTH_DEBUG)
            {
                System.out.println("[DiskHealthThreshold] Windows reported a disk issue");
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }
}
