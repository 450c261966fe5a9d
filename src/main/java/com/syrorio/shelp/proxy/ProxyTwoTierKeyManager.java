/*
 * Keeps, for each technician ID, a list of host-name and key pairs used as second-tier keys, with
 * ID 0 standing for the entry that applies to all technicians. Every read and change locks on the
 * map, and every change calls queueSave on a SaverUtil built with this object as listener. The
 * performSave callback writes the whole map to configuration/twotierdb/twotierdb through a
 * Rijndael encryption stream over an atomic file stream. loadAllFromDisk rebuilds the map from
 * that file, and summaryToMessage reports entries whose technician still exists while dropping the
 * others.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import valriza.message.Message;
import utils.progtools.SaverUtil;
import utils.stream.StreamUtils;

public class ProxyTwoTierKeyManager implements SaverUtil.SaveListener
{
    /**
     * The single shared instance, whose SaverUtil is created along with it when the class
     * initialises.
     */
    private static final ProxyTwoTierKeyManager INSTANCE = new ProxyTwoTierKeyManager();

    public static ProxyTwoTierKeyManager getInstance() { return INSTANCE; }

    private final File DB = new File("configuration", "twotierdb");
    private final File TWOTIERDB = new File(DB, "twotierdb");

    /**
     * This object is passed as the listener, so saves queued by the methods below end in
     * performSave.
     */
    private final SaverUtil util = new SaverUtil("TwoTierDB", 5000, this, true);

    /**
     * A stored record; save and load handle the ID, host name and key in the same order, which is
     * the on-disk record layout.
     */
    private static class TechKey {
        int techUser;
        String hostname;
        String key;

        public void save(OutputStream fout) throws IOException
        {
            DataUtils.writeInt(fout, techUser);
            DataUtils.writeStringUTF8(fout, hostname);
            DataUtils.writeStringUTF8(fout, key);
        }

        public void load(InputStream fin) throws IOException
        {
            techUser = DataUtils.readInt(fin);
            hostname = DataUtils.readStringUTF8(fin);
            key = DataUtils.readStringUTF8(fin);
        }
    }

    /**
     * Keyed by technician ID, with 0 for the all-technicians entry, and also the lock object for
     * every access, including during saves.
     */
    private final HashMap<Integer, ArrayList<TechKey>> userToKeysMap = new HashMap<Integer, ArrayList<TechKey>>();

    /**
     * Check if this key is valid for the specified technician
     * */
    public boolean isValidKey(TechUser user, String key)
    {
        // A null key is never valid. A null user checks only the ID 0 list, so a technician's own
        // keys and the all-technicians key are looked up separately.
        if (key == null) {
            return false;
        }
        int techID = 0;
        if (user != null) { //null represents all technicians key here. It is a unique entry
            techID = user.getUserID();
        }
        synchronized(userToKeysMap) {
            ArrayList<TechKey> keys = userToKeysMap.get(techID);
            if (keys == null) {
                return false;
            }
            // Matches on the key text alone, whichever host name the entry has.
            for (TechKey techKey : keys) {
                if (techKey.key != null && (key!=null) && key.equals(techKey.key)) {
                   return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes this technician's entries whose host name equals hostname and queues a save for each
     * removal; if the technician has no list, nothing changes.
     */
    public void deleteKey(TechUser user, String hostname)
    {
        int techID = 0;
        if (user != null) { //null represents all technicians key here. It is a unique entry
            techID = user.getUserID();
        }
        synchronized(userToKeysMap) {
            ArrayList<TechKey> keys = userToKeysMap.get(techID);
            if (keys == null) {
                return;
            }
            for (int i=0; i<keys.size(); i++) {
                TechKey techKey = keys.get(i);
                if (techKey.hostname.equals(hostname)) {
                    keys.remove(i);
                    util.queueSave();
                }
            }
        }
    }

    /**
     * Joins the decimal forms of three SecureRandom longs, so 12, -5 and 300 would give "12-5300".
     * The length depends on each value's sign and size, up to 60 characters.
     */
    private String generateKey()
    {
        long part1 = BCUtil.getSecureRandom().nextLong();
        long part2 = BCUtil.getSecureRandom().nextLong();
        long part3 = BCUtil.getSecureRandom().nextLong();

        return Long.toString(part1) + Long.toString(part2) + Long.toString(part3);
    }

    /**
     * Generate a new key for this tech on this hostname, and replace any old key that is already present.
     * If null is passed in then this is set for "All technicians", so allow all technicians to connect
     * client who uses this key as their 2nd-tier key.
     * */
    String generateNewKey(TechUser user, String hostname)
    {
        int techID = 0;
        if (user != null) { //null represents all technicians key here. It is a unique entry
            techID = user.getUserID();
        }
        // The key is generated before taking the lock. The list is searched from its end, and the
        // last entry with this host name gets the new key and returns; otherwise a new entry is
        // appended.
        String newKey = generateKey();
        synchronized(userToKeysMap) {
            ArrayList<TechKey> keys = userToKeysMap.get(techID);
            if (keys != null) {
                for (int i = keys.size()-1; i>=0; i--) {
                    TechKey key = keys.get(i);
                    if (key.hostname.equals(hostname)) {
                        key.key = newKey;
                        util.queueSave();
                        return newKey;
                    }
                }
            } else {
                keys = new ArrayList<TechKey>();
                userToKeysMap.put(techID, keys);
            }
            TechKey key = new TechKey();
            key.hostname = hostname;
            // techUser mirrors the map key, 0 for a null user, and loadAllFromDisk relies on this
            // field to rebuild the map.
            if (user == null) {
                key.techUser = 0;
            } else {
                key.techUser = user.getUserID();
            }
            key.key = newKey;
            keys.add(key);
        }

        util.queueSave();
        return newKey;
    }

    /**
     * Copies the ID set under the lock, then writes each list under the lock again, so an ID
     * removed in between is written with a count of 0. The file holds the number of IDs, then for
     * each ID a record count followed by its records.
     */
    private void saveAllToDisk()
    {
        ArrayList<Integer> keys;
        synchronized(userToKeysMap) {
            keys = new ArrayList<Integer>(userToKeysMap.keySet());
        }
        try {
            // mkdirs also creates a missing configuration folder.
            if (!DB.exists()) {
                DB.mkdirs();
            }
            // The file is written through AtomicFileOutputStream, and loadAllFromDisk calls that
            // class's prepareForReading before opening it.
            RijndaelEncryptionStream fout = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(TWOTIERDB)), "TWO_TIER_DB_PASSPHRASE_PLACEHOLDER");
            try {
                StreamUtils.writeInt(fout, keys.size());
                for (Integer id : keys) {
                    synchronized(userToKeysMap) {
                        ArrayList<TechKey> infos = userToKeysMap.get(id);
                        if (infos!=null) {
                            StreamUtils.writeInt(fout, infos.size());
                            for (TechKey key : infos) {
                                key.save(fout);
                            }
                        } else {
                            StreamUtils.writeInt(fout, 0);
                        }
                    }
                }
            }finally{
                // Close errors are ignored, and an IOException while writing is only printed,
                // leaving the map in memory unchanged.
                try { fout.close(); }catch(Throwable e){}
            }
        }catch(IOException ex) {
            System.out.println("[ProxyTwoTierKeyManager] WARNING: Unable to save database to file.");
            ex.printStackTrace();
        }
    }

    /**
     * Clears the map first, so a missing directory or file leaves it empty. Records are grouped by
     * their stored techUser rather than by which list they came from.
     */
    public void loadAllFromDisk()
    {
        synchronized(userToKeysMap) {
            userToKeysMap.clear();
            if (!DB.exists() || !TWOTIERDB.exists()) {
                return;
            }

            try {
                AtomicFileOutputStream.prepareForReading(TWOTIERDB);
                RijndaelDecryptionStream fin = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(TWOTIERDB)), "TWO_TIER_DB_PASSPHRASE_PLACEHOLDER");
                try
                {
                    int size = StreamUtils.readInt(fin);
                    TechKey key;
                    ArrayList<TechKey> keyList;

                    for (int i = 0; i < size; i++) {
                        int subSize = StreamUtils.readInt(fin);
                        for (int j=0; j<subSize; j++) {
                            key = new TechKey();
                            key.load(fin);
                            keyList = userToKeysMap.get(key.techUser);
                            if (keyList == null) {
                                keyList = new ArrayList<TechKey>();
                                userToKeysMap.put(key.techUser, keyList);
                            }
                            keyList.add(key);
                        }
                    }
                    // size is the number of lists read, not the number of keys.
                    System.out.println("[ProxyTwoTierKeyManager] Loaded "+size+" key lists.");
                }finally{
                    try { fin.close(); }catch(Throwable t){}
                }
            }catch(IOException x) {
                System.out.println("[ProxyTwoTierKeyManager] WARNING: Unable to process database file, even though it exists ("
                        +TWOTIERDB.getAbsolutePath()+")");
                x.printStackTrace();
            }
        }
    }

    @Override
    public void performSave() {
        saveAllToDisk();
    }

    /**
     * Appends a count of 0 first, then the ID, default name and host name of each entry belonging
     * to a known technician, and finally set(0, total) replaces that first value. For example,
     * known technicians with one and two entries give 3 followed by three triples.
     */
    void summaryToMessage(Message m)
    {
        int total = 0;
        m.append(total);
        ArrayList<TechKey> keys;
        synchronized (userToKeysMap)
        {
            Set<Integer> techIDs = userToKeysMap.keySet();
            Iterator<Integer> techIterator = techIDs.iterator();
            while (techIterator.hasNext())
            {
                // IDs with no matching technician are dropped through the iterator, the only
                // removal allowed while iterating the key set, and a save is queued.
                Integer techID = techIterator.next();
                TechUser user = ServerConfig.get().getTechnicianByID(techID);
                if (user != null)
                {
                    keys = userToKeysMap.get(techID);
                    for (TechKey key : keys) {
                        m.append(key.techUser);
                        m.append(user.getDefaultName());
                        m.append(key.hostname);
                        total++;
                    }
                } else {
                    //Delete the artifact of a user that no longer exists. This isn't a big deal either way, they are just
                    //not used.
                    techIterator.remove();
                    util.queueSave();
                }
            }
        }
        m.set(0, total);
    }

    /**
     * Removes only the first entry with this hostname and queues a save. deleteKey also queues
     * a save.
     */
    public void remove(int techID, String hostname) {
        synchronized (userToKeysMap) {
            ArrayList<TechKey> keys = userToKeysMap.get(techID);
            if (keys == null) {
                return;
            }
            // Unlike deleteKey, this takes a raw ID, so 0 reaches the all-technicians list
            // directly, and it stops after the first match.
            for (int i=0; i<keys.size(); i++) {
                TechKey key = keys.get(i);
                if (key.hostname.equals(hostname)) {
                    keys.remove(i);
                    util.queueSave();
                    return;
                }
            }
        }
    }

}
