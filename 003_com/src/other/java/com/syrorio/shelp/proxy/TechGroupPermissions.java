/*
 * Holds a technician's permission flags as plain booleans, plus per-machine-group overrides in a
 * map, and converts them to and from positional Message lists and a yes/no XML form. Several paths
 * use reflection over the declared fields: merging ORs every "can" flag and ANDs every "must"
 * flag, XML writing emits only flags that differ from a default instance, and XML reading sets
 * flags by tag name. The transient modifier marks the members these reflective XML walks must
 * skip. cloneForMachineGroup copies the whole object through toMessage and fromMessage, then
 * overlays the matching group's flags onto the copy.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.MachineName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.message.Message;
import utils.xml.XML14Util;

public class TechGroupPermissions
{
   /**
    * Reference values for parseXML and toXML when the target is a TechGroupPermissions: an empty
    * XML element restores the value held here, and toXML writes only flags that differ from it. It
    * is transient so those reflective walks skip it.
    */
   private final static transient TechGroupPermissions DEFAULTS_INSTANCE = new TechGroupPermissions();
   
   /**
    * Same role as DEFAULTS_INSTANCE, used when the XML target is a GroupPermission.
    */
   private final static transient GroupPermission DEFAULTS_GROUP_INSTANCE = new GroupPermission();
   
   /**
    * Per-machine-group subset of the outer flags. It uses the same field names, which lets
    * mergePermissions handle it and lets applyTo copy values across. Its initial field values act
    * as the group's XML defaults through DEFAULTS_GROUP_INSTANCE.
    */
   public static class GroupPermission
   {
      public boolean canControlSessions = true;
      public boolean canStartWithControlEnabled = true;
      
      public boolean mustRequestControl = false;
      public boolean mustRequestScreen = false;
      public boolean mustRequestConnection = false;
      public boolean mustLockMachineOnLogout = false;
      
      /**
       * canRecord is not written by toMessage, not read by the Message constructor and not copied
       * by applyTo. It therefore only travels through XML and merging.
       */
      public boolean canRecord = true;
      
      public boolean mustAlwaysRecord = false;
      public boolean mustAlwaysUploadRecordings = false;
      
      public GroupPermission()
      {
      }
      
      /**
       * Consumes eight booleans in exactly the order toMessage appends them. A decoded instance
       * keeps canRecord at its initial true.
       */
      public GroupPermission(Message m)
      {
         canControlSessions = m.getNextBoolean();
         canStartWithControlEnabled = m.getNextBoolean();
         
         mustRequestControl = m.getNextBoolean();
         mustRequestScreen = m.getNextBoolean();
         mustRequestConnection = m.getNextBoolean();
         mustLockMachineOnLogout = m.getNextBoolean();
         
         mustAlwaysRecord = m.getNextBoolean();
         mustAlwaysUploadRecordings = m.getNextBoolean();
      }

      /**
       * Returns a new instance built by mergePermissions, leaving both inputs unchanged. For
       * example, mustAlwaysRecord true here and false in alt gives false, while canRecord false
       * here and true in alt gives true.
       */
      public GroupPermission mergeWithAndCopy(GroupPermission alt)
      {
         GroupPermission tmp = new GroupPermission();
         TechGroupPermissions.mergePermissions(this, alt, tmp);
         return tmp;
      }
      
      /**
       * The append order is the wire layout; the Message constructor reads it back positionally,
       * so both must change together.
       */
      public Message toMessage()
      {
         Message m = new Message();
         m.append(canControlSessions);
         m.append(canStartWithControlEnabled);
         
         m.append(mustRequestControl);
         m.append(mustRequestScreen);
         m.append(mustRequestConnection);
         m.append(mustLockMachineOnLogout);
         
         m.append(mustAlwaysRecord);
         m.append(mustAlwaysUploadRecordings);
         
         return m;
      }

      /**
       * Overwrites the matching outer flags with this group's values and leaves every other outer
       * flag, canRecord included, as it was. cloneForMachineGroup calls it on a fresh copy.
       */
      public void applyTo(TechGroupPermissions clonedPermissions)
      {
         clonedPermissions.canControlSessions = canControlSessions;
         clonedPermissions.canStartWithControlEnabled = canStartWithControlEnabled;
         
         clonedPermissions.mustRequestControl = mustRequestControl;
         clonedPermissions.mustRequestScreen = mustRequestScreen;
         clonedPermissions.mustRequestConnection = mustRequestConnection;
         clonedPermissions.mustLockMachineOnLogout = mustLockMachineOnLogout;
         
         clonedPermissions.mustAlwaysRecord = mustAlwaysRecord;
         clonedPermissions.mustAlwaysUploadRecordings = mustAlwaysUploadRecordings;
      }
   }
   
   public TechGroupPermissions()
   {
   }
   
   /**
    * Builds a new object whose top-level flags come from mergePermissions and whose group map is
    * the union of both maps.
    */
   public TechGroupPermissions mergeWithAndCopy(TechGroupPermissions alt)
   {
      TechGroupPermissions tmp = new TechGroupPermissions();
      mergePermissions(this, alt, tmp);
      
      // The sorted set holds each group name once, even when both maps contain it.
      TreeSet<String> allGroups = new TreeSet<String>();
      allGroups.addAll(groupsToPermissionMap.keySet());
      allGroups.addAll(alt.groupsToPermissionMap.keySet());
      
      for(String group: allGroups)
      {
         GroupPermission gp1 = groupsToPermissionMap.get(group);
         GroupPermission gp2 = alt.groupsToPermissionMap.get(group);
         
         if(gp1 != null)
         {
            if(gp2 != null)
            {
               // Only a group present on both sides gets a newly merged object.
               tmp.groupsToPermissionMap.put(group, gp1.mergeWithAndCopy(gp2)); 
            }
            else
            {
               // A group found on one side only is stored as the same GroupPermission instance.
               // Later changes to it show both in its source map and in the result.
               tmp.groupsToPermissionMap.put(group, gp1); 
            }
         }
         else
         {
            if(gp2 != null)
            {
               tmp.groupsToPermissionMap.put(group, gp2); 
            }
         }
      }
      
      return tmp;
   }
   
   /**
    * "can" fields are combined with OR, "must" fields with AND.
    */
   private static void mergePermissions(Object tmp1, Object tmp2, Object target)
   {
      // The fields come from tmp1's class and are then read from tmp2 and written to target. This
      // works when all three share that class; otherwise the reflective call throws, and that
      // field is only logged.
      Field[] fields = tmp1.getClass().getDeclaredFields();
      for(Field field: fields)
      {
         // Non-boolean members, such as the group map and the static default instances, take no
         // part in the merge.
         if(field.getType() == boolean.class)
         {
            if(field.getName().startsWith("can"))
            {
               // setAccessible lets the private must-flags of the outer class be read and written.
               // A failure is printed, the loop moves on, and that target field keeps its initial
               // value.
               field.setAccessible(true);
               try 
               {
                  field.set(target, field.getBoolean(tmp1) || field.getBoolean(tmp2));
               } 
               catch (Exception x)
               {
                  x.printStackTrace();
               } 
            }
            else if(field.getName().startsWith("must"))
            {
               field.setAccessible(true);
               try 
               {
                  field.set(target, field.getBoolean(tmp1) && field.getBoolean(tmp2));
               } 
               catch (Exception x)
               {
                  x.printStackTrace();
               }
            }
         }
      }
   }
   
   /**
    * Forces three flags in place: sessions cannot be controlled, no control request is needed, and
    * a screen request is required.
    */
   public void debug()
   {
      canControlSessions = false;
      mustRequestControl = false;
      mustRequestScreen = true;
   }

   /**
    * Package-visible flag fields. The XML tag names and the merge rule derive from these names,
    * and the XML defaults derive from these initial values. Renaming a field changes its XML tag,
    * and changing its can/must prefix changes how it merges.
    */
   boolean canInstallPersistentConnection = true;
   boolean canManagePersistentConnections = true;
   
   boolean canRemoteSupport = true;
   boolean canRemoteAccess = true;
   boolean canPresent = true;
   boolean canViewOtherConnectedSessions = true;
   boolean canTerminateOtherUsersSessions = true;
   boolean canRemoveCustomersFromQueue = true;
   
   
   boolean canUsePortForwarding = true;
   boolean canUseFileTransfer = true;
   boolean canUseDiagnostics = true;
   boolean canUseChat = true;
   boolean canUseAppTunnels = true;
   boolean canCaptureAudio = true;
   boolean canEchoText = true;
   
   boolean canControlSessions = true;
   boolean mustRequestControl = false;
   boolean canStartWithControlEnabled = true;
   
   boolean mustRequestScreen = false;
   boolean mustRequestConnection = false;
   
   boolean canManageRecordings = true;
   boolean canUploadRecordings = true;
   boolean mustAlwaysRecord = false;
   boolean mustAlwaysUploadRecordings = false;
   
   boolean canRecord = true;
   
   boolean canViewOwnHistory = true;
   boolean canViewGroupHistory = true;
   boolean canViewAllHistory = true;
   
   boolean canManageMonitoring = true;
   boolean canViewMonitoring = true;
   boolean canViewScreenshots = true;
   boolean canViewMetrics = true;
   
   boolean canCopyFiles = true;
   boolean canRunTools = true;
   boolean canRunToolsInSessions = true;
   
   boolean canManageAlerts = true;
   boolean canViewAllAlerts = true;
 
   boolean canManageServerEvents = true;
   
   boolean canUseUDP = true;
   boolean canUseAnyNetworkConnection = true;
   
   /**
    * The network-mode flags are private; the setters below keep exactly one mode set.
    */
   private boolean mustUseTCP = false;
   private boolean mustUseUDP = false;
   private boolean mustUseUDPDirect = false;
   
   boolean mustLockMachineOnLogout = false;
   
   /**
    * Starts false, unlike the other can-flags, so toXML writes it only when it is true.
    */
   boolean canAdminServer;
   
   /**
    * Reads flags by absolute position, in an order that differs from declaration order and must
    * match toMessage entry for entry. Adding a field to one method but not the other shifts every
    * later value. After the 45 flags come a group count and that many pairs of key and nested
    * Message.
    */
   static public TechGroupPermissions fromMessage(Message m)
   {
      int index = 0;
      
      TechGroupPermissions permissions = new TechGroupPermissions();
      permissions.canInstallPersistentConnection = m.getAsBoolean(index++);
      permissions.canManagePersistentConnections = m.getAsBoolean(index++);
      
      permissions.canViewOtherConnectedSessions = m.getAsBoolean(index++);
      permissions.canTerminateOtherUsersSessions = m.getAsBoolean(index++);
      permissions.canRemoveCustomersFromQueue = m.getAsBoolean(index++);
      
      permissions.canUsePortForwarding = m.getAsBoolean(index++);
      permissions.canUseFileTransfer = m.getAsBoolean(index++);
      permissions.canUseDiagnostics = m.getAsBoolean(index++);
      permissions.canUseChat = m.getAsBoolean(index++);
      permissions.canUseAppTunnels = m.getAsBoolean(index++);
      permissions.canEchoText = m.getAsBoolean(index++);
      permissions.canCaptureAudio = m.getAsBoolean(index++);
      permissions.canRemoteSupport = m.getAsBoolean(index++);
      permissions.canControlSessions = m.getAsBoolean(index++);
      permissions.canStartWithControlEnabled = m.getAsBoolean(index++);
      permissions.canRemoteAccess = m.getAsBoolean(index++);
      permissions.canPresent = m.getAsBoolean(index++);
      permissions.mustRequestControl = m.getAsBoolean(index++);
      permissions.mustRequestScreen = m.getAsBoolean(index++);
      permissions.mustRequestConnection = m.getAsBoolean(index++);
      
      permissions.canManageRecordings = m.getAsBoolean(index++);
      permissions.canUploadRecordings = m.getAsBoolean(index++);
      permissions.mustAlwaysUploadRecordings = m.getAsBoolean(index++);
      permissions.mustAlwaysRecord = m.getAsBoolean(index++);
      
      permissions.canManageAlerts = m.getAsBoolean(index++);
      permissions.canRecord = m.getAsBoolean(index++);
      
      permissions.canViewOwnHistory = m.getAsBoolean(index++);
      permissions.canViewGroupHistory = m.getAsBoolean(index++);
      permissions.canViewAllHistory = m.getAsBoolean(index++);
      
      permissions.canManageMonitoring = m.getAsBoolean(index++);
      permissions.canViewMonitoring = m.getAsBoolean(index++);
      permissions.canViewScreenshots = m.getAsBoolean(index++);
      permissions.canViewMetrics = m.getAsBoolean(index++);
      permissions.canCopyFiles = m.getAsBoolean(index++);
      permissions.canRunTools = m.getAsBoolean(index++);
      permissions.canRunToolsInSessions = m.getAsBoolean(index++);
      permissions.canManageServerEvents = m.getAsBoolean(index++);
      permissions.canViewAllAlerts = m.getAsBoolean(index++);
      
      permissions.canUseUDP = m.getAsBoolean(index++);
      permissions.canUseAnyNetworkConnection = m.getAsBoolean(index++);
      permissions.mustUseTCP = m.getAsBoolean(index++);
      permissions.mustUseUDP = m.getAsBoolean(index++);
      permissions.mustUseUDPDirect = m.getAsBoolean(index++);
      permissions.mustLockMachineOnLogout = m.getAsBoolean(index++);

      permissions.canAdminServer = m.getAsBoolean(index++);

      // The count sits at position 45, counting from zero. The first group key is therefore at 46,
      // and each group advances index by two.
      int count = m.getAsInt(index++);
      for(int i = 0; i < count; i++)
      {
         String key = m.getAsString(index++);
         Message value = m.getAsMessage(index++);
         // Each nested message becomes a new GroupPermission through its Message constructor; a
         // repeated key replaces the earlier entry.
         permissions.groupsToPermissionMap.put(key, new GroupPermission(value));
      }
      
      return permissions;
   }
   
   /**
    * Writes the same 45 flags in fromMessage's order, then the group count and the key/message
    * pairs. Groups follow HashMap iteration order; fromMessage stores them by name, so that order
    * does not matter when reading.
    */
   public Message toMessage()
   {
      Message m = new Message();
      
      m.append(canInstallPersistentConnection);
      m.append(canManagePersistentConnections);
      
      m.append(canViewOtherConnectedSessions);
      m.append(canTerminateOtherUsersSessions);
      m.append(canRemoveCustomersFromQueue);
      
      m.append(canUsePortForwarding);
      m.append(canUseFileTransfer);
      m.append(canUseDiagnostics);
      m.append(canUseChat);
      m.append(canUseAppTunnels);
      m.append(canEchoText);
      m.append(canCaptureAudio);
      m.append(canRemoteSupport);
      m.append(canControlSessions);
      m.append(canStartWithControlEnabled);
      m.append(canRemoteAccess);
      m.append(canPresent);
      m.append(mustRequestControl);
      m.append(mustRequestScreen);
      m.append(mustRequestConnection);
      
      m.append(canManageRecordings);
      m.append(canUploadRecordings);
      m.append(mustAlwaysUploadRecordings);
      m.append(mustAlwaysRecord);

      m.append(canManageAlerts);
      m.append(canRecord);
      
      m.append(canViewOwnHistory);
      m.append(canViewGroupHistory);
      m.append(canViewAllHistory);
      
      m.append(canManageMonitoring);
      m.append(canViewMonitoring);
      m.append(canViewScreenshots);
      m.append(canViewMetrics);
      m.append(canCopyFiles);
      m.append(canRunTools);
      m.append(canRunToolsInSessions);
      m.append(canManageServerEvents);
      m.append(canViewAllAlerts);

      m.append(canUseUDP);
      m.append(canUseAnyNetworkConnection);
      m.append(mustUseTCP);
      m.append(mustUseUDP);
      m.append(mustUseUDPDirect);
      m.append(mustLockMachineOnLogout);

      m.append(canAdminServer);
      
      Set<String> groupKeys = groupsToPermissionMap.keySet();
      m.append(groupKeys.size());
      for(String group: groupKeys)
      {
         m.append(group);
         m.append(groupsToPermissionMap.get(group).toMessage());
      }
      
      return m;
   }
   
   /**
    * Sets boolean fields of permissionsObject from child elements whose tag, with its first letter
    * lowercased, names a declared field. Fields without an element keep their current values, so
    * parsing into a fresh instance is what yields defaults for omitted flags. Text "yes" gives
    * true, empty or missing text gives the class default, and any other text gives false.
    */
   public static void parseXML(Object permissionsObject, Element techGroupPermissionsElement)
   {
      NodeList list = techGroupPermissionsElement.getChildNodes();
      for(int i = 0; i < list.getLength(); i++)
      {
         Object o = list.item(i);
         if(o instanceof Element)
         {
            Element childElement = (Element)o;
            String value = XML14Util.getTextContent(childElement);
            
            String fieldName = childElement.getTagName();
            // For example, <CanRecord>no</CanRecord> maps to the field canRecord and sets it
            // false.
            fieldName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1); // lower case the first character            
            
            // The group container is not a field. This case-insensitive test also keeps a tag
            // spelled machineGroupPermissions out of field lookup, while the exact test below
            // parses groups only for MachineGroupPermissions.
            if(!fieldName.equalsIgnoreCase("MachineGroupPermissions"))
            {
               try
               {
                  // An unknown tag throws NoSuchFieldException here; it is printed, and the loop
                  // continues with the next element.
                  Field field = permissionsObject.getClass().getDeclaredField(fieldName);
                  // Transient members, such as the group map, are never set from a tag of the same
                  // name.
                  if(Modifier.isTransient(field.getModifiers())) continue;
                  boolean defaultValue;
                  // Defaults come from the static instance of the target's own class, so the same
                  // Field can be read from it.
                  if(permissionsObject.getClass() == TechGroupPermissions.class)
                  {
                     defaultValue = field.getBoolean(DEFAULTS_INSTANCE);
                  }
                  else
                  {
                     defaultValue = field.getBoolean(DEFAULTS_GROUP_INSTANCE);
                  }
                  
                  boolean newValue;
                  if(value == null || value.length() == 0)
                  {
                     newValue = defaultValue;
                  }
                  else
                  {
                     newValue = value.equals("yes");
                  }
                  
                  field.setBoolean(permissionsObject, newValue);
               }
               catch(Exception e)
               {
                  e.printStackTrace();
               }
            }
            
            if(childElement.getTagName().equals("MachineGroupPermissions"))
            {
               // Each Group element's group attribute becomes the map key, and its children are
               // parsed recursively into a new GroupPermission. The cast below requires the outer
               // object to be a TechGroupPermissions.
               ArrayList<Element> groups = XML14Util.getChildrenByName(childElement, "Group");
               for(Element groupElement: groups)
               {
                  String groupKey = groupElement.getAttribute("group");
                  GroupPermission gp = new GroupPermission();
                  
                  parseXML(gp, groupElement);
                  
                  ((TechGroupPermissions)permissionsObject).groupsToPermissionMap.put(groupKey, gp);
               }
            }
         }
      }

   }
   
   /**
    * Appends one line for each non-transient field whose value differs from the default instance
    * of the same class. The tag is the field name with its first letter uppercased, and the text
    * is yes or no. For example, canRecord false gives <CanRecord>no</CanRecord>, while canRecord
    * true writes nothing.
    */
   private static void toXML(StringBuilder result, Object permissionsObject, int indent)
   {
      String indentString = XML14Util.getIndent(indent);
      
      Field[] fields = permissionsObject.getClass().getDeclaredFields();
      for(Field field: fields)
      {
         // Both start true, so if either reflective read fails the field counts as unchanged and
         // is omitted.
         boolean value = true;
         boolean defaultValue = true;
         // Skipping transient members keeps out the static defaults and the group map, for which
         // getBoolean would throw.
         if(Modifier.isTransient(field.getModifiers())) continue;
         
         try
         {
            value = field.getBoolean(permissionsObject); 
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
         
         try
         {
            if(permissionsObject.getClass() == TechGroupPermissions.class)
            {
               defaultValue = field.getBoolean(DEFAULTS_INSTANCE);
            }
            else
            {
               defaultValue = field.getBoolean(DEFAULTS_GROUP_INSTANCE);
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
         
         String fieldName = field.getName();
         fieldName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1); // Upper case the first character
         
         if(value != defaultValue)
         {
            String setValue = "yes";
            if(value == false) setValue = "no";
            
            result.append(indentString).append("\t<").append(fieldName).append(">").append(setValue).append("</").append(fieldName).append(">" + "\n");
         }
      }  
   }
   
   
   /**
    * Wraps the changed top-level flags and a MachineGroupPermissions block inside a
    * TechGroupPermissions element; the block is written even when the map is empty. Each group
    * becomes a Group element with its escaped key as the group attribute, and its fields are
    * written at indent + 2.
    */
   public String toXML(int indent)
   {
      String indentString = XML14Util.getIndent(indent);
      StringBuilder result = new StringBuilder();
      
      //
      // Serialize the toplevel permissions
      result.append(indentString).append("<TechGroupPermissions>" + "\n");
         
         // Serialize the automatic elements
         toXML(result, this, indent);
         
         // serialize any group permissions
         result.append(indentString).append("\t<MachineGroupPermissions>" + "\n");
         
         // Groups come out in HashMap iteration order; parseXML keys them by attribute, so the
         // order does not affect reading them back.
         for(String groupKey: groupsToPermissionMap.keySet())
         {
            GroupPermission groupPermission = groupsToPermissionMap.get(groupKey);
            
            result.append(indentString).append("\t\t<Group group=\"").append(XML14Util.escape(groupKey)).append("\">" + "\n");
            
            toXML(result, groupPermission, indent + 2);
            
            result.append(indentString).append("\t\t</Group>" + "\n");
         }
         
         result.append(indentString).append("\t</MachineGroupPermissions>" + "\n");
         
      result.append(indentString).append("</TechGroupPermissions>" + "\n");
      
      return result.toString();
   }


   public boolean canViewOtherConnectedSessions()
   {
      return canViewOtherConnectedSessions;
   }

   public void setCanViewOtherConnectedSessions(boolean canViewOtherConnectedSessions)
   {
      this.canViewOtherConnectedSessions = canViewOtherConnectedSessions;
   }

   public boolean canRemoveCustomersFromQueue()
   {
      return canRemoveCustomersFromQueue;
   }

   public void setCanRemoveCustomersFromQueue(boolean canRemoveCustomersFromQueue)
   {
      this.canRemoveCustomersFromQueue = canRemoveCustomersFromQueue;
   }

   public boolean canRemoteSupport()
   {
      return canRemoteSupport;
   }

   public void setCanRemoteSupport(boolean canRemote)
   {
      canRemoteSupport = canRemote;
   }

   /**
    * The accessor names differ from the field canStartWithControlEnabled. The field name is what
    * XML tags and merging use.
    */
   public boolean canStartSessionsWithControl()
   {
      return canStartWithControlEnabled;
   }

   public void setCanStartSessionsWithControl(boolean canControlSessionAtStart)
   {
      canStartWithControlEnabled = canControlSessionAtStart;
   }

   public boolean canControlSessions()
   {
      return canControlSessions;
   }

   public void setCanControlSessions(boolean canControlSessions)
   {
      this.canControlSessions = canControlSessions;
   }

   public boolean canRemoteAccess()
   {
      return canRemoteAccess;
   }

   public void setCanRemoteAccess(boolean canRemoteAccess)
   {
      this.canRemoteAccess = canRemoteAccess;
   }

   public boolean canPresent()
   {
      return canPresent;
   }

   public void setCanPresent(boolean canPresent)
   {
      this.canPresent = canPresent;
   }

   public boolean canTerminateOtherUsersSessions()
   {
      return canTerminateOtherUsersSessions;
   }

   public void setCanTerminateOtherUsersSessions(boolean canTerminateOtherUsersSessions)
   {
      this.canTerminateOtherUsersSessions = canTerminateOtherUsersSessions;
   }

   public boolean canUsePortForwarding()
   {
      return canUsePortForwarding;
   }

   public void setCanUsePortForwarding(boolean canUsePortForwarding)
   {
      this.canUsePortForwarding = canUsePortForwarding;
   }

   public boolean canUseFileTransfer()
   {
      return canUseFileTransfer;
   }

   public void setCanUseFileTransfer(boolean canUseFileTransfer)
   {
      this.canUseFileTransfer = canUseFileTransfer;
   }

   public boolean canCaptureAudio()
   {
      return canCaptureAudio;
   }

   public void setCanCaptureAudio(boolean canCaptureAudio)
   {
      this.canCaptureAudio = canCaptureAudio;
   }

   public boolean canEchoText()
   {
      return canEchoText;
   }

   public void setCanEchoText(boolean canEchoText)
   {
      this.canEchoText = canEchoText;
   }

   public boolean canUseAppTunnels()
   {
      return canUseAppTunnels;
   }

   public void setCanUseAppTunnels(boolean canUseAppTunnels)
   {
      this.canUseAppTunnels = canUseAppTunnels;
   }

   public boolean canUseDiagnostics()
   {
      return canUseDiagnostics;
   }

   public void setCanUseDiagnostics(boolean canUseDiagnostics)
   {
      this.canUseDiagnostics = canUseDiagnostics;
   }

   public boolean canUseChat()
   {
      return canUseChat;
   }

   public void setCanUseChat(boolean canUseChat)
   {
      this.canUseChat = canUseChat;
   }

   public boolean canInstallPersistentConnection()
   {
      return canInstallPersistentConnection;
   }

   public boolean canManagePersistentConnections()
   {
      return canManagePersistentConnections;
   }

   public void setCanInstallPersistentConnection(boolean canInstallPersistentConnection)
   {
      this.canInstallPersistentConnection = canInstallPersistentConnection;
   }
   
   public boolean canManageRecordings()
   {
      return canManageRecordings;
   }

   public void setCanManageRecordings(boolean canManageRecordings)
   {
      this.canManageRecordings = canManageRecordings;
   }

   public void setCanManagePersistentConnections(boolean canManage)
   {
      canManagePersistentConnections = canManage;
   }

   public boolean mustRequestControl()
   {
      return mustRequestControl;
   }

   public void setMustRequestControl(boolean canRequest)
   {
      mustRequestControl = canRequest;
   }

   public boolean mustRequestScreen()
   {
      return mustRequestScreen;
   }

   public void setMustRequestScreen(boolean mustRequest)
   {
      mustRequestScreen = mustRequest;
   }

   public boolean mustRequestConnection()
   {
      return mustRequestConnection;
   }

   public void setMustRequestConnection(boolean mustRequest)
   {
      mustRequestConnection = mustRequest;
   }

   public boolean mustAlwaysRecord()
   {
      return mustAlwaysRecord;
   }

   /**
    * Backed by mustAlwaysUploadRecordings, whose XML tag is MustAlwaysUploadRecordings.
    */
   public boolean mustAlwaysUpload()
   {
      return mustAlwaysUploadRecordings;
   }

   /**
    * Backed by canUploadRecordings, whose XML tag is CanUploadRecordings.
    */
   public boolean canUpload()
   {
      return canUploadRecordings;
   }

   public void setCanUpload(boolean canUpload)
   {
      canUploadRecordings = canUpload;
   }

   public void setMustAlwaysRecord(boolean alwaysRecord)
   {
      mustAlwaysRecord = alwaysRecord;
   }
   
   public void setMustAlwaysUploadRecordings(boolean alwaysUpload)
   {
      mustAlwaysUploadRecordings = alwaysUpload;
   }
   
   /**
    * Not backed by a field; returns true for every object, whatever the other flags are.
    */
   public boolean canUseVNC()
   {
      return true;
   }
   
   public boolean canManageAlerts()
   {
      return canManageAlerts;
   }
   
   public void setCanManageAlerts(boolean canManageAlerts)
   {
      this.canManageAlerts = canManageAlerts;
   }

   public boolean canRecord()
   {
      return canRecord;
   }
   
   public void setCanRecord(boolean canRecord)
   {
      this.canRecord = canRecord;
   }
   
   public boolean canViewOwnHistory()
   {
      return canViewOwnHistory;
   }

   public void setCanViewOwnHistory(boolean canViewOwnHistory)
   {
      this.canViewOwnHistory = canViewOwnHistory;
   }

   public boolean canViewGroupHistory()
   {
      return canViewGroupHistory;
   }

   public void setCanViewGroupHistory(boolean canViewGroupHistory)
   {
      this.canViewGroupHistory = canViewGroupHistory;
   }

   public boolean canViewAllHistory()
   {
      return canViewAllHistory;
   }

   public void setCanViewAllHistory(boolean canViewAllHistory)
   {
      this.canViewAllHistory = canViewAllHistory;
   }

   public boolean canViewMonitoring()
   {
      return canViewMonitoring;
   }
   public void setCanViewMonitoring(boolean canViewMonitoring)
   {
      this.canViewMonitoring = canViewMonitoring;
   }

   public boolean canViewScreenshots()
   {
      return canViewScreenshots;
   }
   public void setCanViewScreenshots(boolean canViewScreenshots)
   {
      this.canViewScreenshots = canViewScreenshots;
   }

   public boolean canViewMetrics()
   {
      return canViewMetrics;
   }
   public void setCanViewMetrics(boolean canViewMetrics)
   {
      this.canViewMetrics = canViewMetrics;
   }

   public boolean canCopyFiles()
   {
      return canCopyFiles;
   }

   public void setCanCopyFiles(boolean canCopyFiles)
   {
      this.canCopyFiles = canCopyFiles;
   }

   public boolean canRunTools()
   {
      return canRunTools;
   }

   public void setCanRunTools(boolean canRunTools)
   {
      this.canRunTools = canRunTools;
   }

   public boolean canRunToolsInSessions()
   {
      return canRunToolsInSessions;
   }

   public void setCanRunToolsInSessions(boolean canRunToolsInSessions)
   {
      this.canRunToolsInSessions = canRunToolsInSessions;
   }

   public boolean canManageServerEvents()
   {
      return canManageServerEvents;
   }

   public void setCanManageServerEvents(boolean canManageServerEvents)
   {
      this.canManageServerEvents = canManageServerEvents;
   }

   /**
    * Managing alerts implies viewing them. With canViewAllAlerts false and canManageAlerts true,
    * the result is true.
    */
   public boolean canViewAllAlerts()
   {
      return canViewAllAlerts || canManageAlerts;
   }

   public void setCanViewAllAlerts(boolean canViewAllAlerts)
   {
      this.canViewAllAlerts = canViewAllAlerts;
   }

   public boolean canManageMonitoring() 
   {
      return canManageMonitoring;
   }

   public void setCanManageMonitoring(boolean canManageMonitoring)
   {
      this.canManageMonitoring = canManageMonitoring;
   }

   /**
    * True when any of the three history flags is set.
    */
   public boolean showHistoryTab()
   {
      return (canViewAllHistory || canViewGroupHistory || canViewOwnHistory);
   }

   public boolean canUseUDP()
   {
      return canUseUDP;
   }
   
   public boolean canUseAnyNetworkConnection() 
   {
      return canUseAnyNetworkConnection;
   }

   public boolean mustUseTCP()
   {
      return mustUseTCP;
   }

   /**
    * A stored mustUseUDP is ignored while canUseUDP is false. With mustUseUDP true and canUseUDP
    * false, this returns false.
    */
   public boolean mustUseUDP()
   {
      return canUseUDP() && mustUseUDP;
   }

   /**
    * Gated by canUseUDP in the same way as mustUseUDP.
    */
   public boolean mustUseUDPDirect()
   {
      return canUseUDP() && mustUseUDPDirect;
   }
   
   public void setCanUseUDP(boolean canUseUDP)
   {
      this.canUseUDP = canUseUDP;
   }

   /**
    * Each of the four network-mode setters sets one of canUseAnyNetworkConnection, mustUseTCP,
    * mustUseUDP and mustUseUDPDirect and clears the other three. fromMessage and parseXML assign
    * these flags independently instead.
    */
   public void setCanUseAnyNetworkConnection()
   {
      this.canUseAnyNetworkConnection = true;
      this.mustUseTCP = false;
      this.mustUseUDP = false;
      this.mustUseUDPDirect = false;
   }

   public void setMustUseTCP()
   {
      this.canUseAnyNetworkConnection = false;
      this.mustUseTCP = true;
      this.mustUseUDP = false;
      this.mustUseUDPDirect = false;
   }

   public void setMustUseUDP()
   {
      this.canUseAnyNetworkConnection = false;
      this.mustUseTCP = false;
      this.mustUseUDP = true;
      this.mustUseUDPDirect = false;
   }
   
   public void setMustUseUDPDirect()
   {
      this.canUseAnyNetworkConnection = false;
      this.mustUseTCP = false;
      this.mustUseUDP = false;
      this.mustUseUDPDirect = true;
   }
   
   public boolean mustLockMachineOnLogout()
   {
      return mustLockMachineOnLogout;
   }
   
   public void setMustLockMachineOnLogout(boolean mustLock)
   {
      this.mustLockMachineOnLogout = mustLock;
   }
   
   /**
    * Lists, separated by spaces as name:value, every declared field whose value differs from a
    * freshly built instance, for example "canRecord:false mustUseTCP:true". The static defaults
    * are the same objects on both sides and are skipped. The group map is listed only when it
    * holds entries, because a new instance's map is empty.
    */
   public String dumpPermissionsToString()
   {
      TechGroupPermissions defs = new TechGroupPermissions();
      
      StringBuilder builder = new StringBuilder();
      Field[] fields = TechGroupPermissions.class.getDeclaredFields();
      for(Field field: fields)
      {
         // Needed for the private network flags and the private group map.
         field.setAccessible(true);
         try
         {
            Object ours = field.get(this);
            Object def = field.get(defs);
            
            if(ours == null && def == null) continue;
            if(ours != null && def != null)
            {
               if(ours.equals(def)) continue;
            }
            
            if(builder.length() > 0) builder.append(" ");
            builder.append(field.getName()).append(":").append(ours);
         }
         catch(Throwable t)
         {
            t.printStackTrace();
         }
      }
      return builder.toString();
   }

   public void setCanAdminServer(boolean canAdminServer)
   {
      this.canAdminServer = canAdminServer;
   }
   
   public boolean canAdminServer() 
   {
      return canAdminServer;
   }

   /**
    * Returns an independent copy with the overrides of the best-matching machine group applied;
    * this object and its map stay unchanged. A null array, or one with no matching entry, returns
    * the plain copy.
    */
   public TechGroupPermissions cloneForMachineGroup(String[] group)
   {
      //
      // create a deep copy
      TechGroupPermissions clonedPermissions = TechGroupPermissions.fromMessage(this.toMessage());
      
      // The message round trip rebuilds every flag and every GroupPermission as new objects, so
      // applyTo below cannot change this object. Group canRecord values are not carried by the
      // round trip.
      GroupPermission groupPermission = null;
      if(group != null)
      {
         // Tries counts 1 through group.length and keeps the last lookup that finds an entry. With
         // three names and entries for counts 1 and 2, the count-2 entry wins; 0 is never passed
         // as a count.
         for(int i = 1; i <= group.length; i++)
         {
            GroupPermission groupPermissionTmp;
            
            groupPermissionTmp = clonedPermissions.getGroupPermission(group, i);
            if(groupPermissionTmp != null)
            {
               groupPermission = groupPermissionTmp;
            }
         }
      }
      
      if(groupPermission != null)
      {
         groupPermission.applyTo(clonedPermissions);
         return clonedPermissions;
      }
      else
      {
         return clonedPermissions;
      }
   }
   
   /**
    * Group overrides keyed by the string MachineName.toGroupString builds. Transient keeps it out
    * of the field handling in toXML and parseXML; it is filled from Group elements, from messages,
    * or through putGroupPermission.
    */
   private final transient HashMap<String, GroupPermission> groupsToPermissionMap = new HashMap<String, GroupPermission>();

   /**
    * Stores the permission under the key built from the whole name array; a later put with the
    * same key replaces the entry.
    */
   public void putGroupPermission(String[] group, GroupPermission permission)
   {
      groupsToPermissionMap.put(MachineName.toGroupString(group), permission);
   }

   /**
    * Looks up the key built with the given count and returns null when no entry exists.
    */
   public GroupPermission getGroupPermission(String[] group, int numberOfGroupsToUse)
   {
      return groupsToPermissionMap.get(MachineName.toGroupString(group, numberOfGroupsToUse));
   }
   
   /**
    * Returns the live map, not a copy. Changes made through it affect this object and its
    * serialized forms.
    */
   public HashMap<String, GroupPermission> getGroupPermissionMap()
   {
      return groupsToPermissionMap;
   }


}
