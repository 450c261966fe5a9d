/*
 * Keeps secure messengers on disk and in memory, and lets callers look them up by client
 * (messenger) ID or by routing ID. Two maps are shared: a HashMap from client ID to routing ID
 * under clients_LOCK, and a size-bounded Cache from routing ID to SecureMessenger under
 * routing_LOCK. When the cache evicts an entry, a listener removes its client mapping and deletes
 * its files. Each messenger is stored as two files: a ".secmsg" header holding a random password,
 * and a ".bcutil" file that BCUtil saves with that password. setDatabaseFolder must be called
 * before anything else, because it sets the folder and creates the cache.
 */
package com.syrorio.shelp.mdupload;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import utils.ddebug.DDLog;
import utils.files.AtomicFileOutputStream;
import utils.progtools.Cache;
import utils.progtools.CacheListener;
import utils.string.Normaliser;
import utils.switches.Switches;

// Handles loading and caching of secure messengers
// ... and allowing lookup by client ID
// ... or by routing mapping ID

public class SecureMessengerDB {

  // CLIENT ID -> ROUTING ID
  private static HashMap<String,Long> clients=new HashMap<String,Long>();
  /**
   * An eviction takes clients_LOCK inside routing_LOCK, so saveAll and
   * replaceBCUtilForRemoteInstance copy the routing IDs under clients_LOCK and release it
   * before they take routing_LOCK.
   */
  private static final Object clients_LOCK = new Object(); // GLOBALLY VISIBLE
  
  /**
   * Created once by setDatabaseFolder; lookups and registrations before then would hit a null
   * cache.
   */
  private static Cache<Long,SecureMessenger> routmap=null; // GLOBALLY VISIBLE
  private static final Object routing_LOCK = new Object(); // GLOBALLY VISIBLE
  
  /**
   * Folder holding every .secmsg and .bcutil file; set by setDatabaseFolder.
   */
  private static File DB;
  /**
   * One shared listener is passed with every cache insertion, so every eviction goes through the
   * same cleanup.
   */
  private static SecMsgDeleteListener deleteListener=new SecMsgDeleteListener();
  
  // Duplicate targets merge unless this is turned off
  private static boolean mergeDuplicateTargets=true;
  /**
   * Turning merging off stops secureMessengerCreated from dropping a replaced route and makes
   * replaceBCUtilForRemoteInstance do nothing.
   */
  public static void noMergeDuplicateTargets() {
    mergeDuplicateTargets=false;
  }
    
  // Must clear global data if the cache has been bumped...
  static class SecMsgDeleteListener implements CacheListener<Long,SecureMessenger> {
    @Override
    public void removedFromCache(Long key, SecureMessenger sm) {
      // ignoreCache is true because the entry is already leaving the cache; only the client
      // mapping and files are removed, and the cache is not asked to remove it again.
      if (sm!=null)
        clearSecureMessenger(sm.myMessengerID,true,"cached maxed, fell off end");
    }
  }
  
  // Clear ALL
  public static void clearAllSecureMessengers() {
    // Deletes every file in the folder, not only secmsg files, and then empties both maps, taking
    // each lock in turn.
    File[] files=DB.listFiles();
    if (files!=null) for (File file : files) {
      file.delete();
    }
    synchronized(clients_LOCK) {
      clients.clear();
    }
    synchronized(routing_LOCK) {
      routmap.clear();
    }
  }
  
  // Clear one
  public static void clearSecureMessenger(String messengerID, String reason) {
    clearSecureMessenger(messengerID, false, reason);
  }
  private static void clearSecureMessenger(String messengerID,boolean ignoreCache, String reason) {
    // The client mapping is removed first; its routing ID, if there was one, picks the cache entry
    // to drop. The files are deleted even when no mapping existed.
    Long routingID;
    synchronized(clients_LOCK) {
      routingID=clients.remove(messengerID);
    }
    if (routingID!=null && !ignoreCache) {
      synchronized(routing_LOCK) {
        routmap.removeFromCache(routingID);
      }
    }
    
    System.out.println("[SecureMessengerDB] Cleared secmsg "+messengerID+" (id "+routingID+") ("+reason+")");
    
    // Delete old files
    getSecureMessengerFile(messengerID,".secmsg").delete();
    getSecureMessengerFile(messengerID,".bcutil").delete();
  }
  
  // ************************** INITIALISE *******************
  
  // Started by default
  private static SecureMessengerTransportProvider stdTprov;
  
  /**
   * Only the first call creates the cache, so a later maximumSize has no effect. Passing a null
   * provider sets the folder without loading any stored messengers.
   */
  public static void setDatabaseFolder(File folder,SecureMessengerTransportProvider tprov,int maximumSize) {
    System.out.println("[SecureMessengerDB] Initialising secure messenger DB with size "+maximumSize);
    
    DB=folder; DB.mkdirs();
    if (routmap==null)
      routmap=new Cache<Long,SecureMessenger>("SecureMessengerDB",maximumSize);
    
    stdTprov=tprov;
    
    if (tprov!=null) loadAll(tprov);
  }
  
  private static File getSecureMessengerFile(String clientID,String ext) {
    // Example: ext ".secmsg" gives "secmsg-" + the made-safe client ID + ".secmsg"; the .bcutil
    // partner uses the same stem.
    File f=new File(DB,"secmsg-"+Normaliser.safeWithoutNormalising(clientID)+ext);
    return f;
  }
  
  // ************************** SAVE *************************
  
  public void saveAll() {
    // The routing IDs are copied under clients_LOCK and the lock is released before routing_LOCK
    // is taken, which keeps to the lock order in the note on clients_LOCK.
    ArrayList<Long> routes;
    synchronized(clients_LOCK) {
      routes=new ArrayList<Long>(clients.values());
    }
    for (Long routingID : routes) {
      SecureMessenger sm;
      synchronized(routing_LOCK) {
        sm=routmap.getFromCache(routingID);
      }
      // Routes that the cache has already evicted return null and are skipped.
      if (sm!=null) {
        saveSecureMessenger(sm);
      }
    }
  }
  
  // Copy the source's BCUtil and routing ID onto other secure messengers for the same remote instance (when merging duplicate targets)
  public static void replaceBCUtilForRemoteInstance(long remoteInstanceID, SecureMessenger source) {
    // Works on a snapshot of the routing IDs, so clients added or removed during the loop are not
    // seen.
    ArrayList<Long> routes;
    synchronized(clients_LOCK) {
      routes=new ArrayList<Long>(clients.values());
    }
    for (Long routingID : routes) {
      SecureMessenger sm;
      synchronized(routing_LOCK) {
        sm=routmap.getFromCache(routingID);
      }
      if (sm!=null) {
        if (mergeDuplicateTargets) {
          System.out.println("[SecureMessengerDB] Checking for duplicate targets: "+sm);
          // Duplicate target needs to update BCUtil?
          if (source==sm) continue; // Don't do anything if it is the original SecureMessenger
          // Only messengers pointing at the same remote instance are changed; the source itself
          // was skipped just above.
          if (sm.serverInstanceID!=remoteInstanceID) continue;
          sm.bcutil=source.bcutil; // Replace BCU
          sm.myRoutingID=source.myRoutingID; // Replace Route ID
          System.out.println("[SecureMessengerDB] Replacing BCU and RouteID for SecureMessenger "+sm);
          saveSecureMessenger(sm);
        }
      }
    }
  }
  
  /**
   * Used only when Switches.SH_syncedSecmsgSaves is on, so that concurrent saves each write their
   * header and BCU file as a matching pair.
   */
  private final static Object secmsgSave_LOCK=new Object();
  
  public static void saveSecureMessenger(SecureMessenger sm) {
    System.out.println("[SecureMessengerDB] saving secmsg for "+sm.myMessengerID+"/"+sm.myRoutingID);
    
    // Each save makes a fresh 64-byte password, so the .secmsg and .bcutil written by one save
    // only open together.
    sm.lastSaved=System.currentTimeMillis();
    
    // Use a fairly long 64-byte key
    byte[] bcupass=new byte[64];
    BCUtil.getSecureRandom().nextBytes(bcupass); // Random
    
    try {
      // Save basic details first
      File target=getSecureMessengerFile(sm.myMessengerID,".secmsg");
      System.out.println("[SecureMessengerDB] "+sm.myMessengerID+"/"+sm.myRoutingID+" ->> "+target.getPath()); // IMPORTANT to help with debug as the SecMsg is key
      
      // When switched on, serialise saves so the secmsg and BCU files of concurrent saves don't go out of sync
      if (Switches.SH_syncedSecmsgSaves) {
        synchronized(secmsgSave_LOCK) {
          DataOutputStream dout=new DataOutputStream(new BufferedOutputStream( new AtomicFileOutputStream(target) ));
          // File layout, which loadSecureMessenger reads in the same order: int version, UTF
          // messenger ID, long routing ID, UTF name, int password length, password bytes, long
          // lastUsed.
          dout.writeInt(SecureMessenger.VER);
          dout.writeUTF(sm.myMessengerID);
          dout.writeLong(sm.myRoutingID);
          dout.writeUTF(sm.myName);
          dout.writeInt(bcupass.length);
          dout.write(bcupass);
          dout.writeLong(sm.lastUsed);
          dout.close();
          
          // Try to save BCUtil separately
          try {
            File bcufile=getSecureMessengerFile(sm.myMessengerID,".bcutil");
            // The BCU file is written after the header is closed; a failure here is only logged,
            // so the method still returns normally.
            sm.bcutil.saveBCUtil(bcufile,bcupass);
          }
          catch (IOException x) {
            System.out.println("[SecureMessengerDB] unable to store BCU for "+sm.myMessengerID+" : "+x);
          }
        }
      }
      else {
        // Same writes as the synchronized branch, with no serialisation across threads.
        DataOutputStream dout=new DataOutputStream(new BufferedOutputStream( new AtomicFileOutputStream(target) ));
        dout.writeInt(SecureMessenger.VER);
        dout.writeUTF(sm.myMessengerID);
        dout.writeLong(sm.myRoutingID);
        dout.writeUTF(sm.myName);
        dout.writeInt(bcupass.length);
        dout.write(bcupass);
        dout.writeLong(sm.lastUsed);
        dout.close();

        // Try to save BCUtil separately
        try {
          File bcufile=getSecureMessengerFile(sm.myMessengerID,".bcutil");
          sm.bcutil.saveBCUtil(bcufile,bcupass);
        }
        catch (IOException x) {
          System.out.println("[SecureMessengerDB] unable to store BCU for "+sm.myMessengerID+" : "+x);
        }
      }
    }
    catch (IOException x) {
      // Reached when the header itself cannot be written; the BCU save is then not attempted.
      System.out.println("[SecureMessengerDB] unable to store client-routing mapping for "+sm.myMessengerID+" : "+x);
    }
  }
   
  // ******************* LOAD *********************

  
  // Bulk load
  private static void loadAll(SecureMessengerTransportProvider tprov) {
    
    // mostRecent becomes the newest lastUsed among the loaded messengers; it stays 0 if none load.
    long mostRecent=0;
    ArrayList<SecureMessenger> loaded=new ArrayList<SecureMessenger>();
    
    File[] files=DB.listFiles();
    if (files!=null) for (File smfile : files) {
      String name=smfile.getName();
      
      // Load secmsg (which should load bcutil too)
      if (name.endsWith(".secmsg")) {
        // Removes the 7-character ".secmsg" suffix to find the partner file, e.g.
        // "secmsg-x.secmsg" gives "secmsg-x.bcutil".
        File bcufile=new File(DB,name.substring(0,name.length()-7)+".bcutil");
        SecureMessenger sm=loadSecureMessenger(smfile,bcufile,tprov);
        if (sm!=null) {
          loaded.add(sm);
          if (sm.lastUsed>mostRecent) mostRecent=sm.lastUsed;
        }
      }
      
      // Clear orphan bcutil file
      else if (name.endsWith(".bcutil")) {
        File secmsgfile=new File(DB,name.substring(0,name.length()-7)+".secmsg");
        // A .bcutil file with no matching .secmsg can never be loaded, so it is deleted.
        if (!secmsgfile.exists()) {
          System.out.println("[SecureMessengerDB] Deleting orphan bcutil file "+smfile.getName());
          smfile.delete();
        }
      }
    }
    System.out.println("[SecureMessengerDB] Most recent contact was "+new Date(mostRecent));
    
    // Clear SecureMessengers unused for more than 3 days before the most recent contact
    for (SecureMessenger sm : loaded) {
      // Age is measured against the newest contact in the folder, not the current time, so a
      // folder left unused for a long time is not emptied on startup.
      long diff=mostRecent-sm.lastUsed;
      {long oneday=1000*60*60*24;
      // oneday is 86,400,000 ms, so anything more than 259,200,000 ms older than the newest
      // contact is cleared from both maps and disk.
      if (diff>3*oneday) clearSecureMessenger(sm.myMessengerID,"very old SecMsg, unused for days");}
    }
    
  }
  
  // SINGLE service
  private static class SingleTransportProvider implements SecureMessengerTransportProvider {
    /**
     * Serves the same client, transport and listener whatever client ID is asked for, so a single
     * messenger can be loaded outside the bulk provider.
     */
    LossyClient lclient;
    LossyTransport ltransport;
    SecureMessengerListener listener;
    
    SingleTransportProvider(LossyClient client,LossyTransport transport,SecureMessengerListener listener) {
      lclient=client; ltransport=transport; this.listener=listener;
    }
    
    @Override
    public LossyClient getLossyClient() {
      return lclient;
    }

    @Override
    public LossyTransport getLossyTransportFor(String clientID) {
      return ltransport;
    }

    @Override
    public SecureMessengerListener getListener() {
      return listener;
    }  
  }
  
  // Load one, for a known messenger ID, with given client + transport + listener
  public static SecureMessenger loadSecureMessenger(String messengerID,LossyClient client,LossyTransport transport,SecureMessengerListener listener) {
    File smfile=getSecureMessengerFile(messengerID,".secmsg");
    File bcufile=getSecureMessengerFile(messengerID,".bcutil");
    // Wraps the given services in a SingleTransportProvider and loads from the standard file names
    // for that ID.
    return loadSecureMessenger(smfile,bcufile,new SingleTransportProvider(client,transport,listener));
  }
  public static SecureMessenger loadSecureMessenger(String messengerID,SecureMessengerTransportProvider tprov) {
    // What files to load
    File smfile=getSecureMessengerFile(messengerID,".secmsg");
    File bcufile=getSecureMessengerFile(messengerID,".bcutil");
    return loadSecureMessenger(smfile,bcufile,tprov);
  }
  public static SecureMessenger loadSecureMessenger(File smfile,File bcufile,SecureMessengerTransportProvider tprov) {
    try {
      System.out.println("[SecureMessengerDB] Loading secmsg from "+smfile.getPath());
      
      // A missing file is reported by the FileNotFoundException handler below, which does not
      // delete anything.
      if (!smfile.exists()) throw new FileNotFoundException("[SecureMessengerDB] Secmsg not found for "+smfile.getPath());
      
      // Prepare the atomically written file for reading
      AtomicFileOutputStream.prepareForReading(smfile);
      
      // Load basic messenger file
      DataInputStream din=new DataInputStream(new BufferedInputStream(new FileInputStream(smfile)));
      int MYVER=din.readInt();
      SecureMessenger sm=new SecureMessenger();
      sm.myMessengerID=din.readUTF();
      sm.myRoutingID=din.readLong();
      sm.myName=din.readUTF();
      byte[] bcupass=new byte[din.readInt()];
      din.readFully(bcupass);
      // Files with a version below 2 have no lastUsed field, so it keeps the SecureMessenger
      // default.
      if (MYVER>=2) sm.lastUsed=din.readLong();
      sm.bcutil=new BCUtil();
      // The BCU file is opened with the password read from the header; a mismatch or a missing
      // file raises an error that the Throwable handler catches.
      sm.bcutil.loadBCUtil(bcufile, bcupass);
      din.close();
      
      // Load services
      sm.lossy=tprov.getLossyClient();
      sm.transport=tprov.getLossyTransportFor(sm.myMessengerID);
      sm.listener=tprov.getListener();
      // A messenger with no client or transport is returned as null without being cached or
      // mapped, and its files are kept.
      if (sm.lossy==null) {
        System.out.println("[SecureMessengerDB] no L-Client for secmsg "+smfile.getName()+" (unable to load "+sm+")");
        return null;
      }
      if (sm.transport==null) {
        System.out.println("[SecureMessengerDB] no L-Transport for secmsg "+smfile.getName()+" (unable to load "+sm+")");
        return null;
      }
      
      // Register with cache (will clean all files, if old already needing replacement)
      synchronized(routing_LOCK) {
        // Registered in the cache first and in the client map second, taking each lock separately
        // and never both at once.
        routmap.addToCache(sm.myRoutingID, sm, deleteListener);
      }
      synchronized(clients_LOCK) {
        clients.put(sm.myMessengerID, sm.myRoutingID);
      }
      System.out.println("[SecureMessengerDB] Loaded "+sm+" OK");
      return sm;
    }
    catch (FileNotFoundException x) {
      System.out.println("[SecureMessengerDB] Secmsg file not found for "+smfile.getName());
    }
    catch (Throwable x) {
      System.out.println("[SecureMessengerDB] Unable to load secmsg for "+smfile.getName()+" : "+x);
      x.printStackTrace();
      // Only the .secmsg file is deleted; the leftover .bcutil becomes an orphan that the next
      // loadAll removes.
      smfile.delete(); // Delete failed/corrupt secmsg files!
    }
    return null;
  }
  
  // ********************* LOOKUP *********************
  
  private static Long getRoutingID(String clientID) {
    // Returns null when the client has no mapping.
    synchronized(clients_LOCK) {
      return clients.get(clientID);
    }
  }
  static void secureMessengerCreated(Long routingID,SecureMessenger sm) {
    synchronized(routing_LOCK) {
      // The log line and the cache key use sm.myRoutingID.
      System.out.println("[SecureMsg] Adding new SecureMessenger "+sm.myMessengerID+" under route "+sm.myRoutingID+" (routes: "+routmap.size()+" +1)");
      routmap.addToCache(sm.myRoutingID,sm,deleteListener);
    }
    
    // Previous mapping?
    Long oldRoute;
    // Reads the old route and installs the new one in a single critical section, so another thread
    // cannot slip a mapping in between.
    synchronized(clients_LOCK) {
      oldRoute=clients.get(sm.myMessengerID);
      clients.put(sm.myMessengerID,sm.myRoutingID);
    }
    
    // Uniqueness?
    if (!mergeDuplicateTargets) return;
    
    // Remove old
    if (oldRoute!=null) {
      synchronized(routing_LOCK) {
        // Drops the messenger that this client ID pointed to before.
        routmap.removeFromCache(oldRoute);
      }
      System.out.println("[SecureMsg] Deleted replaced SecureMessenger (route "+oldRoute+") (routes: "+routmap.size()+")");
    }
  }
  static SecureMessenger fetchSecureMessengerForRoutingID(Long routingID) {
    synchronized(routing_LOCK) {
      // Returns null if the route was never added or has been evicted.
      return routmap.getFromCache(routingID);
    }
  }
  public static SecureMessenger waitForAnyExistingSetup(String messengerID) {
    // Any positive value turns on waiting; the deadline itself always comes from
    // LossyClient.STD_TIMEOUT.
    return fetchSecureMessenger(messengerID,LossyClient.STD_TIMEOUT);
  }
  public static SecureMessenger fetchSecureMessenger(String messengerID) {
    return fetchSecureMessenger(messengerID, 0);
  }
  private static SecureMessenger fetchSecureMessenger(String messengerID,long waitForSetup) {
    Long routingID=getRoutingID(messengerID);
    // With no mapping there is nothing to wait for, so the call returns at once, even when waiting
    // was asked for.
    if (routingID==null) {
      if (CentralDebugging.SECMSG_LOOKUPS) System.out.println("[SecureMessengerDB] secmsg "+messengerID+" has no routing ID...");
      if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) DDLog.log(routingID,"[SecureMessengerDB] No routing ID found for secmsg "+messengerID);
      return null;
    }
    if (CentralDebugging.SECMSG_LOOKUPS) System.out.println("[SecureMessengerDB] Looking up secmsg "+messengerID+" under routing ID "+routingID);
    
    SecureMessenger sm;
    synchronized(routing_LOCK) {
      sm=routmap.getFromCache(routingID);
    }
    if (sm!=null) {
      if (waitForSetup>0) {

        // Wait up to X seconds for setup...
        long T_giveup=System.currentTimeMillis()+LossyClient.STD_TIMEOUT;
        if (!sm.isReady()) {
          System.out.println("[SecureMessengerDB] secmsg "+messengerID+" is not yet ready, will wait...");
        }
        // Polls readiness every 50 ms; once the deadline passes it returns null, not the unready
        // messenger.
        while(!sm.isReady()) {
          if (System.currentTimeMillis()>T_giveup) return null;
          try{Thread.sleep(50);}catch(Exception x){}
        }
        System.out.println("[SecureMessengerDB] secmsg "+messengerID+" is ready now");
      }
      else {
        // No waiting...
        if (!sm.isReady()) {
          System.out.println("[SecureMessengerDB] secmsg "+messengerID+" is not yet ready");
          return null;
        }
      }
    }
    // A null here means the route was in the client map but has dropped out of the cache.
    return sm;
  }
}
