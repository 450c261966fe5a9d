/*
 * Maps alert, alert-location and resource-container classes to the string tags written at the head
 * of their serialised messages, and uses those tags to turn messages back into objects. A static
 * block fills two lookup maps from three tables and builds one sample instance of each alert type
 * per category, skipping two alert types when their feature switches are off. Writers put the tag,
 * plus a version byte for containers, before the object's own fields. Readers take the tag, create
 * the class through its no-argument constructor and let the object read the rest, so both sides
 * must keep the same order.
 */
package com.syrorio.shelp.proxy.types.alerts;

import com.syrorio.shelp.proxy.alerts.AlertCategory;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.VersionType;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alertlocs.MachineFilterAloc;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alertlocs.StaticListAloc;
import com.syrorio.shelp.proxy.types.alerts.threshold.AntiVirusThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskHealthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskSpaceThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileLengthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileModifiedThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FirewallThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.MemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcCpuUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcMemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ServiceRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TcpAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TimerEventSource;
import com.syrorio.shelp.proxy.types.alerts.threshold.ToolboxDatapointThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteResponseTimeThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WindowsEventLogThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WindowsRegistryThreshold;

import java.util.ArrayList;
import java.util.HashMap;

import valriza.message.Message;
import utils.switches.Switches;

public class ResourceSerialiser extends VersionType {
   //--------------------------------------------------------------------------------------------------
   private static final Object[] ALERT_MAPPINGS = {
      AlertCategory.NONE                 , "BasicAlert"           , BasicAlert.class,
      AlertCategory.MACHINE_RESOURCES   , "CPUTrigger"              , CPUThreshold.class,
      AlertCategory.MACHINE_RESOURCES    , "DiskSpaceTrigger"         , DiskSpaceThreshold.class,
      AlertCategory.MACHINE_RESOURCES   , MemoryUsageThreshold.ID  , MemoryUsageThreshold.class,
      AlertCategory.MACHINE_RESOURCES    , DiskHealthThreshold.ID           , DiskHealthThreshold.class,
      
      AlertCategory.MACHINE_PROCESSES   , ProcCpuUsageThreshold.ID  , ProcCpuUsageThreshold.class,
      AlertCategory.MACHINE_PROCESSES   , ProcMemoryUsageThreshold.ID  , ProcMemoryUsageThreshold.class,
      AlertCategory.MACHINE_PROCESSES   , ProcRunningThreshold.ID      , ProcRunningThreshold.class,
      AlertCategory.MACHINE_PROCESSES   , AntiVirusThreshold.ID      , AntiVirusThreshold.class,
      AlertCategory.MACHINE_PROCESSES   , FirewallThreshold.ID      , FirewallThreshold.class,
      AlertCategory.MACHINE_PROCESSES   , ServiceRunningThreshold.ID      , ServiceRunningThreshold.class,
                           
      AlertCategory.NETWORK                     , TcpAccessibleThreshold.ID        , TcpAccessibleThreshold.class,
      AlertCategory.NETWORK                     , WebsiteAccessibleThreshold.ID             , WebsiteAccessibleThreshold.class,
      AlertCategory.NETWORK                     , WebsiteResponseTimeThreshold.ID          , WebsiteResponseTimeThreshold.class,
      
      AlertCategory.FILE             , FileAccessibleThreshold.ID     , FileAccessibleThreshold.class,
      AlertCategory.FILE        , FileLengthThreshold.ID            , FileLengthThreshold.class,
      AlertCategory.FILE         , FileModifiedThreshold.ID           , FileModifiedThreshold.class,
    AlertCategory.FILE, WindowsEventLogThreshold.ID, WindowsEventLogThreshold.class,
        AlertCategory.FILE, WindowsRegistryThreshold.ID, WindowsRegistryThreshold.class,
        
      AlertCategory.SCHEDULE             , TimerEventSource.ID         , TimerEventSource.class,
      
      AlertCategory.CUSTOM              , ToolboxDatapointThreshold.ID, ToolboxDatapointThreshold.class,
   };

   //--------------------------------------------------------------------------------------------------
   private static final Object[] ALERT_LOCATION_MAPPINGS = {
      AllMachinesAloc.ID  , AllMachinesAloc.class,
      ServerSideAloc.ID  , ServerSideAloc.class,
      StaticListAloc.ID   , StaticListAloc.class,
      MachineFilterAloc.ID, MachineFilterAloc.class,
   };

   //--------------------------------------------------------------------------------------------------
   private static final Object[] RESOURCE_MAPPINGS = {
      "LocatedAlert"      , LocatedAlert.class,
      "ServerEvent"         , ServerEvent.class,
   };

   //--------------------------------------------------------------------------------------------------
   static HashMap<String, Class<? extends Alert>> tagsToClasses = new HashMap();
   /**
    * Reverse of tagsToClasses. All three tables share one tag space, so a tag or class that
    * appeared twice would keep only the last pair put.
    */
   static HashMap<Class<? extends Alert>, String> classesToTags = new HashMap();
   /**
    * Sample alert instances grouped by category. The map is filled during static setup, and
    * callers of getCategory can extend it because that method returns the stored list itself.
    */
   static HashMap<AlertCategory, ArrayList<Alert>> alertCategories = new HashMap();
    
   static {
      // Each alert row spans three elements: category, tag and class. The table length must stay a
      // multiple of three, or the casts for the last row fail.
      for(int i=0; i<ALERT_MAPPINGS.length; i+=3){
           AlertCategory cat = (AlertCategory) ALERT_MAPPINGS[i];
         String tag = (String) ALERT_MAPPINGS[i+1];
         Class clazz = (Class) ALERT_MAPPINGS[i+2];
         
         // A switched-off type gets neither a category sample nor a tag, so getTagFor returns null
         // for it and its tag cannot be read back.
         if(!Switches.SH_service_running_alert && clazz == ServiceRunningThreshold.class ) continue;
         if(!Switches.SH_windows_registry_alert && clazz == WindowsRegistryThreshold.class ) continue;
                  
         try{
            // Any failure to create the sample is swallowed. The tag mappings below are still
            // added, so the type still serialises but has no entry in its category list.
            getCategory(cat).add((Alert) clazz.newInstance());
         }catch(Throwable e){
         }
         
         tagsToClasses.put(tag, clazz);
         classesToTags.put(clazz, tag);
      }
      
      // Locations and resources are pairs of tag and class with no category, so these loops step
      // by two.
      for(int i=0; i<ALERT_LOCATION_MAPPINGS.length; i+=2){
         String tag = (String) ALERT_LOCATION_MAPPINGS[i];
         Class clazz = (Class) ALERT_LOCATION_MAPPINGS[i+1];
         
         tagsToClasses.put(tag, clazz);
         classesToTags.put(clazz, tag);
      }
      
      for(int i=0; i<RESOURCE_MAPPINGS.length; i+=2){
         String tag = (String) RESOURCE_MAPPINGS[i];
         Class clazz = (Class) RESOURCE_MAPPINGS[i+1];
          
         tagsToClasses.put(tag, clazz);
         classesToTags.put(clazz, tag);
      }
   }
   
   public static ArrayList<Alert> getCategory(AlertCategory cat){
      // A null category gets a fresh empty list that is not stored, so anything added to it is
      // lost.
      if(cat == null) return new ArrayList<Alert>();
      
      ArrayList<Alert> alerts = alertCategories.get(cat);
      // Lists are created on the first request for each category, so a category with no rows still
      // returns an empty list that is kept.
      if(alerts == null){
         alerts = new ArrayList<>();
         alertCategories.put(cat, alerts);
      }
      
      return alerts;
   }
    
   //--------------------------------------------------------------------------------------------------
   public static Class[] getAlertClasses(){
      // One slot per three-element row, so the 63 elements give 21 classes. Every alert class is
      // returned, including any the switches left out of the tag maps.
      Class[] result = new Class[ALERT_MAPPINGS.length / 3];
      
      int count=0;
      for(int i=0; i<ALERT_MAPPINGS.length; i+=3){
         Class clazz = (Class) ALERT_MAPPINGS[i+2];
         result[count++] = clazz;
      }
      
      return result;
   }

   //--------------------------------------------------------------------------------------------------
   public static Class[] getLocationClasses(){
      // Two elements per row, so the 8 elements give 4 location classes.
      Class[] result = new Class[ALERT_LOCATION_MAPPINGS.length / 2];
      
      int count=0;
      for(int i=0; i<ALERT_LOCATION_MAPPINGS.length; i+=2){
         Class clazz = (Class) ALERT_LOCATION_MAPPINGS[i+1];
         result[count++] = clazz;
      }
      
      return result;
   }
   
   //--------------------------------------------------------------------------------------------------
    public static String getTagFor(Class clazz){
      // Returns null for a class with no mapping, including an alert type dropped by a switch.
      return classesToTags.get(clazz);
    }
   
   //--------------------------------------------------------------------------------------------------
   private static Class getClassFor(String tag){
      return tagsToClasses.get(tag);
   }

   //--------------------------------------------------------------------------------------------------
   public static Alert alertFromMessage(Message m){
      try{
         // The first string in the message must be the tag written by alertToMessage. Any
         // exception during lookup, creation or reading, including one caused by an unknown tag,
         // is printed and the method returns null.
         Class clazz = getClassFor(m.getNextString());
         Alert alert = (Alert) clazz.newInstance();
         alert.fromMessage(m);
         
         return alert;
      }catch(Exception x){
         x.printStackTrace();
         return null;
      }
   }
   
   //--------------------------------------------------------------------------------------------------
   public static Message alertToMessage(Alert alert){
      // The tag goes first and then the alert's own fields, matching the read order in
      // alertFromMessage.
      Message m = new Message(14902);
      m.append(getTagFor(alert.getClass()));
      
      alert.toMessage(m);      
      return m;
   }
   
   //--------------------------------------------------------------------------------------------------
   public static AlertLocation alocFromMessage(Message m){
      try{
         // Follows the same protocol as alertFromMessage, for locations written by alocToMessage.
         Class clazz = getClassFor(m.getNextString());
         AlertLocation aloc = (AlertLocation) clazz.newInstance();
         aloc.fromMessage(m);
         
         return aloc;
      }catch(Exception x){
         x.printStackTrace();
         return null;
      }
   }
   
   //--------------------------------------------------------------------------------------------------
   public static Message alocToMessage(AlertLocation aloc){
      Message m = new Message(14903);
      m.append(getTagFor(aloc.getClass()));
      
      aloc.toMessage(m);      
      return m;
   }
   
   //--------------------------------------------------------------------------------------------------
    public static Message toMessage(ResourceContainer resourceContainer) {
        // Layout is one version byte, the class tag, then the container's own fields;
        // resourceContainerFromMessage reads them in that order.
        Message m = new Message();
        //add container version
        m.append((byte) 11);
        //add class tag
        String tag = getTagFor(resourceContainer.getClass());
        if (tag == null) {
            System.out.println("[ResourceSerialiser] No serialisation mapping for tag '" + resourceContainer.getClass() + "'");
        }

        m.append(tag);
        resourceContainer.toMessage(m);

        return m;
    }
   
   //--------------------------------------------------------------------------------------------------
    public static ResourceContainer resourceContainerFromMessage(Message m) {
        // The version byte is not checked here; it is handed to the container's fromMessage along
        // with the rest of the message.
        byte version = m.getNextByte();
        String tag = m.getNextString();
        Class clazz = getClassFor(tag);
        
        if (clazz == null) {
            System.out.println("[ResourceSerialiser] No deserialisation mapping for tag '" + tag + "'");
        }
       
        try {
          // Creation uses the no-argument constructor. Any exception while creating or reading is
          // printed, and the method returns null.
          ResourceContainer rc = (ResourceContainer) clazz.newInstance();
          rc.fromMessage(version, m);
          return rc;
        } catch(Exception x) {
            x.printStackTrace();
        }
       
        return null;
    }
}
