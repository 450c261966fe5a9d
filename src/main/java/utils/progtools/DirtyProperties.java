package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DirtyProperties extends Properties {
	/**
	 * For now, just set a flag when the properties file is dirty, so we know if we need to re-persist. 
	 */
	private HashMap<Object, Boolean> dirty = new HashMap<>(); 
	/**
	 * This is set only while load runs, so values read from a stream are not marked as changes.
	 */
	boolean tempOff = false; //If we've just loaded, these will set change - but we don't need to mark as dirty. 
	@Override
	public Object put(Object key, Object value) {
		if (!tempOff) dirty.put(key, true); //Mark dirty.
		return super.put(key, value);
	}
	//NB we would have to make this synchronized if we were to do concurrent loading AND modifying. 
	@Override
	public void load(InputStream inStream) throws IOException {
		tempOff = true;
		try {
			super.load(inStream);
		} finally {
			// Reset in finally so a failed load does not leave tracking switched off.
			tempOff = false;
		}
	}
	public Iterator<Object> getDirtyKeys() {
		return dirty.keySet().iterator();
	}
	public void markClean() {
		dirty = new HashMap<>(); //Wipe dirty data. 
	}
}
