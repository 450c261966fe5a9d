/*
 * Static helpers that append host facts to a Message: OS details, the hostname plus a nested list
 * of network entries, and the first console user. Each method appends its values in a fixed order,
 * so readers of the message must consume them in that same order.
 */
package com.syrorio.sgateway.mdupload;

import java.util.Arrays;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWWindowsOS;

import valriza.message.Message;
import utils.osstats.ip.IpStats;
import utils.ostools.OS;

public class MonitoringMessages {

  public static void appendOSInfo(Message m)
  {
    OS.isWindows();
    // Appends four values in this order: OS type index, variant, 64-bit flag and full OS name.
    m.append(OS.detect().getType().getIndex());
    m.append(OS.detect().getVariant());
    m.append(JWGenericOS.getInstance().is64Bit());
    m.append(JWGenericOS.getInstance().getOSDescription().getFullName());
  }
  
  public static void appendHostname(Message m)
  {
    m.append(JWGenericOS.getInstance().getHostname());
    
    Message nets = new Message();
    String strs[] = null;
    
    // try to get a better result on Windows
    if (OS.isWindows())
    {
      // physical adapters first, virtual ones after
      try {
        JWWindowsOS.NetworkAdapterInfo nai[] = JWWindowsOS.getWindowsInstance().getNetworkInfo();
        if (nai != null)
        {
          // Two passes over the same adapters: non-virtual ones go first (a null description
          // counts as non-virtual), then those whose description mentions virtual or vmware. Each
          // adapter matches exactly one pass, so every slot is filled.
          strs = new String[nai.length];
          int pos = 0;
          for (int i = 0; i < strs.length; i++) {
            if (nai[i].description == null || (!nai[i].description.toLowerCase().contains("virtual") && !nai[i].description.toLowerCase().contains("vmware"))) {
              strs[pos++] = nai[i].ipAddress + "/" + nai[i].macAddress + "/" + nai[i].description;
            }
          }
          for (int i=0;i<strs.length;i++) {
            if (nai[i].description != null && (nai[i].description.toLowerCase().contains("virtual") || nai[i].description.toLowerCase().contains("vmware"))) {
               strs[pos++] = nai[i].ipAddress + "/" + nai[i].macAddress + "/" + nai[i].description;
            }
          }
        }
      }
      catch (Throwable e)
      {
        // Any failure, including a missing native library, leaves strs null so the IpStats
        // fallback runs.
        System.out.println("[MonitoringMessage] Unable to use native API query for network stats");
        strs = null;
      }
    }
    
    if (strs == null)
    {
      try {
        strs = IpStats.getIpMacPairs();
      }    
      catch (Throwable e)
      {
      }
    }
    
    // Uses an empty list when both sources fail, so the nested message is still appended.
    if (strs == null)
      strs = new String[0];
    
    // Sorting and then reversing gives descending order; for example, ["a","b","c"] becomes
    // ["c","b","a"].
    Arrays.sort(strs);
    
    // hackish way to flip array
    String tmp[] = new String[strs.length];
    for (int i=0;i<tmp.length;i++)
    {
      tmp[i] = strs[tmp.length-1-i];
    } 
    strs = tmp;
    
    for (int i=0;i<strs.length;i++)
      nets.append(strs[i]);
    // The entries are appended as one nested Message after the hostname.
    m.append(nets);
  }
  
  public static void appendUsername(Message m)
  {
    m.append(getUsername());
  }
  
  public static String getUsername()
  {
    // Stays empty when there is no console user or the query throws.
    String u = "";
    try {
    String arr[] = JWGenericOS.getInstance().getAllConsoleUsers();
    if (arr != null && arr.length > 0) {
      // only the first console user is reported
      u = arr[0]; 
    }
    } catch (Throwable e) { }
    return u;
  }
  
  
}
