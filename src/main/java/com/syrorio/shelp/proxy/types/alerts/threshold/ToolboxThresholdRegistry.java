/*
 * A static store shared by all callers: it keeps next-run and last-run values for each toolbox
 * item in a TypedMapRegistry backed by a file, and the latest result per item in memory. Every
 * access goes through one lock, which is exposed so that callers can hold it across several calls.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;

import java.io.File;
import java.util.HashMap;

import dortanix.jwutils.JWSystem;

import utils.message.typedmap.TypedMapRegistry;

public class ToolboxThresholdRegistry
{
  private static final TypedMapRegistry runreg;
  private static HashMap<String,ToolBoxResult> results = new HashMap<String,ToolBoxResult>();
  private static final Object LOCK = new Object();
  
  static
  {
    // A scheduledruns.tmr file at the top level of the shared folder is moved into the alerts
    // folder before the registry opens it, so its entries are kept.
    File oldFile = new File(JWSystem.getAllAppVersionsSharedFolder(),"scheduledruns.tmr");
    File alerts = new File(JWSystem.getAllAppVersionsSharedFolder(), "alerts");
    alerts.mkdirs();
    File newFile = new File(alerts, "scheduledruns.tmr");
    if (oldFile.exists()) oldFile.renameTo(newFile);
    runreg = new TypedMapRegistry("Scheduled Runs",newFile,15000L);
  }

  /**
   * Callers can synchronise on this object to make a sequence of gets and puts atomic with respect
   * to the other methods here.
   */
  public static Object getRegistryLock()
  {
    return LOCK;
  }

  /**
   * Keys are a prefix plus the id, so the next-run and last-run entries for one id never collide.
   */
  static void putNextRun(String id, String ymd) 
  { 
    synchronized (LOCK)  { runreg.map().setString("nextrun_ymd_"+id, ymd); }
  }
  
  static String getNextRun(String id)
  {
    synchronized (LOCK)  { return runreg.map().getString("nextrun_ymd_"+id); }
  }
  
  static void removeNextRun(String id)
  {
    synchronized (LOCK) { runreg.map().remove("nextrun_ymd_"+id); }
  }

  
  static void putLastRun(String id, String ymd) 
  { 
    synchronized (LOCK){  runreg.map().setString("lastrun_ymd_"+id, ymd); }
  }
  
  static String getLastRun(String id)
  { 
    synchronized (LOCK){  return runreg.map().getString("lastrun_ymd_"+id); }
  }
  
  static void removeLastRun(String id)
  {
    synchronized (LOCK){  runreg.map().remove("lastrun_ymd_"+id); }
  }
  
  /**
   * Results are keyed by item ID and held only in memory; a new result for the same ID replaces
   * the earlier one.
   */
  public static void setResult(ToolBoxItem item, ToolBoxResult result)
  {
    synchronized (LOCK) { results.put(item.getID(),result); }
  }
  
  public static ToolBoxResult getResult(ToolBoxItem item)
  {
    synchronized(LOCK) { return results.get(item.getID()); }
  }
}
