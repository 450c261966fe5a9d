package com.syrorio.shelp.common.properties;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.progtools.DirtyProperties;
import utils.progtools.time.Time;
import utils.switches.Switches;

/**
 * A set of common utilities for working with prefixed properties. <br><br>
 * 
 * Optionally loads from and saves to a local file, and pushes property changes 
 * up to a remote store when one is set. <br><br>
 * 
 * Call save (or one of the saving setters) after any modifications. <br><br>
 */
public abstract class AbstractProperties {

    /**
     * All reads and writes of props and server take this one lock. The delayed-save task takes it
     * too, so a scheduled save cannot interleave with setters.
     */
    private final Object LOCK = new Object(); // The lock used for all reads/writes of the properties
    
    /**
     * Static, so every subclass instance shares one timer thread for delayed saves.
     */
    private static Timer propertiesSaveTimer = new Timer(); // A timer that is used for all properties

    private final File localFile;
    private PropertiesSaver server;

    /**
     * Created lazily by init() or reinitFrom; null until the first read, write or reload.
     */
    private DirtyProperties props;
    
    /** use overriding classes for common interface */
    protected abstract String getPrefix(); 
    
    /**  NO Local File Used */
    public AbstractProperties() {
        this(null);
    }

    public AbstractProperties(File localFile) {
        this.localFile = localFile;
    }

    /**
     * Initialises the DirtyProperties instance if it is null and populates it with local data
     * if a local file is used
     */
    private void init() {
        // Only one thread creates and loads props. A failed local load is printed and leaves an
        // empty or partly loaded set rather than null.
        synchronized(LOCK) {
            if (props == null) {
                props = new DirtyProperties();
                // load from local file?
                try {
                    loadFromLocalFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Loads properties from the local file, if one is set and exists
     * 
     * @throws FileNotFoundException
     */
    protected void loadFromLocalFile() throws FileNotFoundException {
        if (localFile == null)
            return;
        if (!localFile.exists())
            return;
        
        AtomicFileOutputStream.prepareForReading(localFile);

        FileInputStream fin = new FileInputStream(localFile);
        BufferedInputStream bin = new BufferedInputStream(fin);
        try {
            // Parse errors are printed and swallowed; keys read before the failure stay in props.
            props.load(bin);
            return;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            FileUtil.robustClose(bin);
        }
    }

    /**
     * Save local properties, if we have a storage location
     * 
     * @throws IOException
     */
    protected void saveToLocalFile() throws IOException {
        if (localFile == null)
            return;

        AtomicFileOutputStream fout = new AtomicFileOutputStream(localFile);
        try {
            props.store(fout, "Local technican properties");
        } finally {
            fout.close();
        }
    }

    /**
     * Replaces the remote store for properties, but only if one is already set.
     * 
     * @param client The new PropertiesSaver interface that we must use
     */
    public void overrideRemoteStoreIfItIsSet(PropertiesSaver client) {
        // don't do this on the server VM
        if (ServerManagement.isServerJVM())
            return;
        
        // Only replaces an existing store. With no store set, client is dropped, so this never
        // turns remote saving on.
        synchronized(LOCK) {
            // if we're not setting it, do nothing
            if (server == null)
                return;

            server = client;
        }
    }
    
    /**
     * Set the remote properties store interface. Ignored on the server JVM
     * 
     * @param client
     */
    public void setRemoteStore(PropertiesSaver client) {
        if (ServerManagement.isServerJVM()) {
            //this should not be called in the server VM
            return;
        }
        synchronized(LOCK) {
            server = client;
        }
    }

    /**
     * Called to completely reload the properties from gzipped, prefixed property data.
     * 
     * @param dat the properties to replace what we have got. (They must have prefixes)
     */
    public void reinitFrom(byte[] dat) {
        // dat must be gzip of Properties text with prefixed keys such as "session_colour", as
        // produced by saveAllPropertiesToBytes. Any failure is printed, and props keeps whatever
        // was loaded before it.
        synchronized(LOCK) {

            try {
                GZIPInputStream gzin =  new GZIPInputStream(new ByteArrayInputStream(dat));
                if (props == null)
                    props = new DirtyProperties();
                props.load(gzin);
                gzin.close();
                postProcess();
                // Freshly loaded values are marked clean so a dirty-only upload does not send them
                // back.
                props.markClean();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }

    /**
     * Keeps only the loaded properties with our prefix and strips the prefix from their keys.
     */
    private void postProcess() {
        synchronized (LOCK) {
            // Works from a copy because props is cleared and then refilled. Keys that do not start
            // with our prefix are dropped.
            Properties newProps = (Properties) props.clone();
            props.clear();
            
            String prefix = getPrefix();

            for (Object key : newProps.keySet()) {
                String keyString = (String) key;
                String value = (String) newProps.get(keyString);
                if (keyString.startsWith(prefix)) {
                    // The +1 skips the separator after the prefix, so "session_colour" with prefix
                    // "session" becomes "colour". The separator character itself is not checked.
                    props.setProperty(keyString.substring(prefix.length() + 1), value);
                }
            }
            
            for (Object key : props.keySet()) {
                Object value = props.get(key);
                System.out.println("[AbstractProperties:" + getPrefix() + "] " + key + " = " + value);
            }
        }
    }

    /**
     * Get only our prefixed properties as a strippped Properties object
     */
    public Properties getMyProperties() {
        init();
        synchronized(LOCK) {
            // Returns a clone so callers can use it without holding LOCK, and changes to it do not
            // reach the stored set.
            return (Properties) props.clone();
        }
    }
    
    /**
     * Set only our prefixed properties, expects a stripped Properties object
     * 
     * @param mine the stripped properties, the values that we want
     */
    @SuppressWarnings("unused")
    private void setMyProperties(String myPrefix, Properties mine) {
        // Adds or overwrites the keys in mine. Existing keys that are absent from mine are kept.
        init();
        synchronized(LOCK) {
            //keys will be stripped already

            Object[] keys = mine.keySet().toArray();
            for (Object keyObject : keys) {
                String key = (String) keyObject; 
                props.setProperty(key, mine.getProperty(key));
            }
        }
    }
    
    /**
     * Set OUR properties manually and save immediately
     */
    public void setMyPropertiesAndSave(Properties myProperties) {
        setMyProperties(getPrefix(), myProperties);
        save();
    }

    /**
     * Get an int property. Ensure minimum and max valid values
     */
    public int getIntProp(String key, int def, int min, int max) {
        // Out-of-range values are clamped, while missing or non-numeric values give def. With min
        // 50 and max 300, "400" gives 300 and "abc" gives def.
        String s = getProp(key);

        if (s == null)
            return def;

        try {
            int n = Integer.parseInt(s);

            if (n < min)
                n = min;
            if (n > max)
                n = max;

            return n;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A utility method to get a boolean setting from the properties. Returns <code>def</code> if no setting
     * is found, or if an exception occurs. 
     *
     * @param key the name of the setting that we want.
     * @param def the default value if it cannot be found.
     * @return The boolean value of the property. <code>def</code> is returned if not found.
     */
    public boolean getBooleanProp(String key,  boolean def) {

        // Only "true", in any case, gives true. Other stored text such as "yes" gives false, not
        // def.
        String s = getProp(key, "" + def);
        try {
            return s.equalsIgnoreCase("true");
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A utility method to get a boolean setting from the properties. Returns false if no
     * such setting is found
     *
     * @param key the name of the setting that we want.
     * @return The boolean value of the property. <code>false</code> is returned if not found.
     */
    public boolean getBooleanProp(String key) {
        // s is null when the key is missing; the resulting NullPointerException is caught and
        // false is returned.
        String s = getProp(key);
        try {
            return s.equalsIgnoreCase("true");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the value of a property.
     *
     * @param key the name of the property that we want.
     * @return the property value will be returned, or <code>null</code> if it is does not exist. Use
     * {@link #getProp(String, String)}	if you want to consistently return a default value.
     */    
    public String getProp(String key) {
        init();
        synchronized(LOCK) {
            String ret = props.getProperty(key);
            return ret;
        }
    }

    /**
     * Returns the value of a property.
     *
     * @param key the name of the property that we want
     * @param def a value that will be returned if there is no setting with the key <code>key</code>
     * @return the property value.
     */
    public String getProp(String key, String def) {
        init();
        synchronized(LOCK) {
        	String ret = props.getProperty(key);
        	if (ret == null)
                return def;
        	return ret;
        }
    }

    /**
     * Sets a property WITHOUT SAVING
     * 
     * Best used when saving a batch of properties
     * 
     * @param key The name of the property
     * @param value The value of the property
     */
    public void setPropNoSave(String key, String value) {
        init();
        
        synchronized(LOCK) {
        	// A null value removes the key, so passing null clears a setting.
        	if (value == null) {
        	    props.remove(key);
        	} else {
        	    props.setProperty(key, value);
        	}
        }
    }
    
    /**
     * Sets a property and automatically saves all properties.
     *
     * @param key the name of the property to set
     * @param value the value that this property will be set to.
     */
    public void setPropAndSave(String key, String value) {
        setPropNoSave(key, value);
        save();
    }

    /**
     * Sets a property and automatically saves all properties after a small delay. Useful
     * if many settings are going to change by a single user action.
     *
     * @param key the name of the property to set
     * @param value the value that this property will be set to.
     */
    public void setPropAndSaveIn(String key, String value, int millisecondsTillSave) {
        // set the property normally
        setPropNoSave(key, value);

        // Only one delayed save may be pending. Later calls within the delay only change values,
        // and the pending save writes them all. The delay of the first call is the one used.
        synchronized(LOCK) {
        
            // if a save was already scheduled, no need to schedule another one.
            if (saveScheduled)
                return;
    
            System.out.println("[AbstractProperties] Scheduling save in " + millisecondsTillSave + "ms");
    
            propertiesSaveTimer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the shared timer thread. The flag is cleared under LOCK after save
                    // finishes, so the next setter schedules a fresh save.
                    synchronized(LOCK) {
                        save();
                        saveScheduled = false;
                    }
                }
            }, millisecondsTillSave);
    
            saveScheduled = true;
        }
    }

    /**
     * Returns all the current dirty values in a new properties instance, with keys prefixed
     * with our prefix, and marks them clean.
     */
    private Properties getChangedPropertiesForMerging() {
        Properties merge;
        synchronized(LOCK) {

            init();
            merge = new Properties();
    
            // Keys go out as prefix + "_" + key, the form postProcess strips on reload.
            Iterator dirty = props.getDirtyKeys();
            while (dirty.hasNext()) {
                String key = (String) dirty.next();
                String value = (String) props.get(key);
    
                merge.put(getPrefix() + "_" + key, value);
            }
    
            // Keys are marked clean here; RemoteUpdate marks them dirty again if the upload fails.
            props.markClean(); //assume that upstream code will get these
        }

        return merge;
    }

    /**
     * Gets all property data prefixed, ready to be cloned directly to
     * the server
     */
    private Properties getAllPropertiesForSaving() {
        Properties result;
    
        //only our own values are included
        synchronized(LOCK) {
            // Includes every key, not only dirty ones, and leaves dirty state unchanged.
            init();
    
            result = new Properties();
    
            for (Object key : props.keySet()) {
                String sKey = (String) key;
                String value = props.getProperty(sKey);
                sKey = getPrefix() + "_" + sKey;
    
                result.setProperty(sKey, value);
            }
        }

        return result;
    }

    /**
     * Gets all property data prefixed and compressed in a byte array, ready
     * for sending
     */
    public byte[] saveAllPropertiesToBytes() {
        // Returns null if compression fails.
        Properties prefixedProperties = getAllPropertiesForSaving();

        synchronized(LOCK) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                GZIPOutputStream gout = new GZIPOutputStream(bout);
                prefixedProperties.store(gout, "SimpleSuite Properties");
                // finish writes the gzip trailer; without it reinitFrom cannot read the bytes
                // back.
                gout.finish();
                gout.close();
                return bout.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    //whether a delayed save is already pending
    private boolean saveScheduled = false; 
    
    /**
     * Once set, this is never cleared.
     */
    private boolean amWritable = false;
    
    /** two-stage process to make writable */
    public void makeWritable() {
        amWritable = true;
    }
    
    /**
     * Saves the property values locally and to the remote store, if one is set.
     */
    public void save() {
        // Saves are skipped on the server JVM, and also when SH_readOnlyPropertyMaps is on and
        // makeWritable has not been called.
        if (ServerManagement.isServerJVM())
            return;
        
        if (!amWritable && Switches.SH_readOnlyPropertyMaps) {
            System.out.println("[StaticProperties] Not allowed to save these properties (have not been made writable)");
            return;
        }
        
        init();

        System.out.println("[StaticProperties] Saving properties locally");

        //try to store in our local files
        try {			
            // A local file failure is printed, and the remote upload still proceeds.
            saveToLocalFile();			
        } catch (IOException e) {
            e.printStackTrace();
        }

        //try to upload to the server
        if (server != null) {
            System.out.println("[StaticProperties] Saving properties to remote server");

            //prepare the properties as a big object to be sent
            Properties prefixedProperties;
            // The switch chooses between a merge of dirty keys only (which marks them clean) and a
            // full replacement.
            if (Switches.SH_uploadDirtyPropertiesOnly) {
                prefixedProperties = getChangedPropertiesForMerging();
            } else {
                prefixedProperties = getAllPropertiesForSaving();
            }

            //perform the update in the background
            synchronized(LOCK) {
                try {
                    if (Switches.SH_uploadDirtyPropertiesOnly) {
                        // Each save starts a new thread, so save returns without waiting for the
                        // remote store.
                        RemoteUpdate ru = new RemoteUpdate(server, true);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        GZIPOutputStream gout = new GZIPOutputStream(bout);
                        prefixedProperties.store(gout, "SimpleSuite Properties for Merging");
                        gout.finish();
                        gout.close();
                        ru.data = bout.toByteArray();
                        ru.merged = prefixedProperties;
                        ru.start();		
                    } else {
                        RemoteUpdate ru = new RemoteUpdate(server, false);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        GZIPOutputStream gout = new GZIPOutputStream(bout);
                        prefixedProperties.store(gout, "SimpleSuite Properties");
                        gout.finish();
                        gout.close();
                        ru.data = bout.toByteArray();
                        ru.start();
                    }			
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * A remote store to which properties can be sent.
     */
    public interface PropertiesSaver {
        /**
         * setTechProperties receives all keys for the prefix and mergeTechProperties only the
         * changed ones. Both get gzipped Properties with prefixed keys.
         */
        public void setTechProperties(String propsPrefix, byte[] propsBytes) throws Exception;
        public void mergeTechProperties(String propsPrefix, byte[] propsBytes) throws Exception;		    
    }
    
    /**
     * A thread that sends a properties update to the remote store in the background
     */
    class RemoteUpdate extends Thread {
        /**
         * Must be set before start(); run sends it as is.
         */
        byte[] data;
        /**
         * The prefixed keys a merge sends; they are marked dirty again if it fails.
         */
        Properties merged;
        PropertiesSaver server;
        boolean isPartial;

        public RemoteUpdate(PropertiesSaver server, boolean isPartial) {
            this.server = server;
            this.isPartial = isPartial;
        }

        public void run() {
            try {
                System.out.println("[StaticProperties] Sending Tech Properties");
                Time t = new Time();

                if (isPartial) {
                    server.mergeTechProperties(getPrefix(), data);
                } else {
                    server.setTechProperties(getPrefix(), data);
                }
                System.out.println("[StaticProperties] Sending Tech Properties took " + t.lap() + "ms");

                // Only session properties are also forwarded over IPC, and only when the handler
                // exists. The same bytes are passed on, which may be a partial merge.
                if (getPrefix().equals(SessionProperties.PROPS_PREFIX_SESSION) && (TechHelpUIIPCHandler.INSTANCE != null)) {
                    System.out.println("[StaticProperties] Sending Tech Properties to TechUI over IPC");
                    TechHelpUIIPCHandler.INSTANCE.sendNewSessionProperties(data);
                    System.out.println("[StaticProperties] Sending Tech Properties to TechUI over IPC took " + t.lap() + "ms");
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // The next save sends the keys of a failed merge again.
                if (isPartial) {
                    synchronized(LOCK) {
                        for (Object key : merged.keySet()) {
                            String unprefixed = ((String) key).substring(getPrefix().length() + 1);
                            if (props != null && props.containsKey(unprefixed))
                                props.put(unprefixed, props.get(unprefixed));
                        }
                    }
                }
            }
        }
    }
    
}
