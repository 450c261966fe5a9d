/*
 * Splits full registry paths such as "ROOT\sub\...\leaf" into root, subkey, parent and leaf parts,
 * and hands them to the native helper from NativeUtils.getInstance(), which does the actual reads,
 * writes, creations and deletions. Each public method checks that instance for null first; without
 * it, reads give null or "", key operations give false, deleteValue does nothing, and set reports
 * true. set writes, then reads the value back through get and compares it with checkEquality.
 * getChildren splits the native child list at a "------" separator into keys and the entries after
 * it.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.NativeUtils;

/*
 * A wrapper around the windows registry changer
 */
public class WReg {
	
	/*
	 * REGISTRY VALUE STRINGS
	 */
	public static final String REG_SZ          = "REG_SZ";
	public static final String REG_EXPAND_SZ   = "REG_EXPAND_SZ";
	public static final String REG_DWORD       = "REG_DWORD";
	public static final String REG_QWORD       = "REG_QWORD";
	
	/*
	 * Debugs a registry traversal
	 */
	private static void debug_traverse(String parent, int indent){
		// Indents one space per level, then recurses into each subkey name in getChildren's first
		// row, printing the subtree depth-first.
		for(int q = 0; q < indent; q++){
			System.out.print(" ");
		}
		System.out.println(" -> " + parent);
		System.out.flush();
		String[][] children = getChildren(parent);
		// getChildren gives an empty outer array for an unreadable key or no native helper, so
		// this check keeps the recursion from indexing row 0.
		if(children != null && children.length > 0){
			for(int s = 0; s < children[0].length; s++){
				debug_traverse(parent + "\\" + children[0][s], indent + 1);
			}
		}
	}
	
	/*
	 * Parses a registry key full path into its root, sub, and last key name
	 */
	private static String getRootKeyName(String keyName){
		// For "HKLM\A\B" the root is "HKLM"; a path with no backslash is all root.
		int firstSlash = keyName.indexOf('\\');
		if(firstSlash == -1){
			return keyName;
		}else{
			return keyName.substring(0, firstSlash);
		}
	}
	private static String getSubKeyName(String keyName){
		int firstSlash = keyName.indexOf('\\');
		if(firstSlash == -1){
			return "";
		}else{
			// For "HKLM\A\B" the subkey is "A\B".
			return keyName.substring(firstSlash+1);
		}
	}
	private static String getParentOfLastKey(String keyName){
		int firstSlash = keyName.indexOf('\\');
		int lastSlash  = keyName.lastIndexOf('\\');
		// The indices are equal when the path has one backslash or none, so "HKLM\A" has an empty
		// parent.
		if(firstSlash == lastSlash){
			return "";
		}else{
			// "HKLM\A\B\C" is cut at the last slash to "HKLM\A\B", then the root is dropped,
			// giving "A\B".
			return keyName.substring(0,lastSlash).substring(firstSlash+1);
		}
	}
	private static String getLastKeyName(String keyName){
		int lastSlash  = keyName.lastIndexOf('\\');
		if(lastSlash == -1){
			return "";
		}else{
			return keyName.substring(lastSlash+1);
		}
	}
	
	/*
	 * delete a value
	 */
	public static void deleteValue(String keyName, String valueName){
		if(CentralDebugging.DEBUG_WREG){
			System.out.println("[WReg] Deleting value " + keyName + "!"  + valueName);
		}
		if(NativeUtils.getInstance() != null){
			NativeUtils.getInstance().regDeleteValue(getRootKeyName(keyName), getSubKeyName(keyName), valueName);
		}
	}
	
	/*
	 * delete a full key
	 */
	public static boolean deleteKey(String keyName){
		if(CentralDebugging.DEBUG_WREG){
			System.out.println("[WReg] Deleting key " + keyName);
		}
		if(NativeUtils.getInstance() != null){
			String rootKey = getRootKeyName(keyName);
			String keyNameToDelete = getLastKeyName(keyName);
			String parentKey =  getParentOfLastKey(keyName);
			// Unlike the other calls, deleteKey passes the parent path and the leaf name
			// separately, not the full subkey.
			return NativeUtils.getInstance().regDeleteKey(rootKey, parentKey, keyNameToDelete);
		}else{
			return false;
		}
	}
	
	/*
	 * Set a registry value
	 */
	public static boolean set(String keyName, String valueName, String valueValue, String type){
		if(NativeUtils.getInstance() != null){
			if(CentralDebugging.DEBUG_WREG){
				System.out.println("[WReg] Setting " + keyName + "!" + valueName + " to " + valueValue);
			}
			NativeUtils.getInstance().regSet(getRootKeyName(keyName), getSubKeyName(keyName), valueName, valueValue, type);
			// Reads the value back to confirm the write; get maps a missing value to "", so
			// checkEquality never receives null here.
			String queried = WReg.get(keyName, valueName);
			if(CentralDebugging.DEBUG_WREG){
				System.out.println("[WReg] Verifying. Read " + queried);
			}
			if(!checkEquality(queried, valueValue)){
				System.out.println("[WReg] Setting " + keyName + "!" + valueName + " to " + valueValue + " failed. Returned " + queried + " instead.");
				return false;
			}else{
				if(CentralDebugging.DEBUG_WREG){
					System.out.println("[WReg] Set was successful.");
				}
				return true;
			}
		}else{
			// With no native helper nothing is written, yet success is reported.
			return true;
		}
	}
	
	/*
	 * Special method to check the equality of 2 registry values that
	 * may be in hexadecimal instead of decimal
	 */
	private static boolean checkEquality(String queried, String valueValue){
		if(queried.equals(valueValue)){
			return true;
		}else{
			try{
				// A hex read-back can match a decimal input: for queried "0x1f" and valueValue
				// "31", dwordHexToInt gives 31 and the strings match. A read-back without the "0x"
				// prefix, or one too large for an int such as "0xffffffff", throws and yields
				// false.
				if(Integer.toString(WReg.dwordHexToInt(queried)).equals(valueValue)){
					return true;
				}else{
					return false;
				}
			}catch(Throwable t){
				return false;
			}
		}
	}
	
	/*
	 * create a registry key
	 */
	public static boolean createRegistryKey(String keyName){
		if(CentralDebugging.DEBUG_WREG){
			System.out.println("[WReg] Creating key " + keyName);
		}
		if(NativeUtils.getInstance() != null){
			return NativeUtils.getInstance().regCreateKey(getRootKeyName(keyName), getSubKeyName(keyName));
		}else{
			return false;
		}
	}
	
	/*
	 * Does a registry key exist?
	 */
	public static boolean keyExists(String keyName){
		if(CentralDebugging.DEBUG_WREG){
			System.out.println("[WReg] Checking if key exists: " + keyName);
		}
		if(NativeUtils.getInstance() != null){
			String[] result = NativeUtils.getInstance().regGetChildren(getRootKeyName(keyName), getSubKeyName(keyName));
			// Only whether the child list is null counts; an empty list still means the key
			// exists.
			if(result == null){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	
	/*
	 * get the children of a registry key
	 */
	public static String[][] getChildren(String keyName){
		if(CentralDebugging.DEBUG_WREG){
			System.out.println("[WReg] Getting children of " + keyName);
		}
		if(NativeUtils.getInstance() != null){
			String[] result = NativeUtils.getInstance().regGetChildren(getRootKeyName(keyName), getSubKeyName(keyName));
			if(result == null){
				// An empty outer array, not two empty rows, so callers must check the length
				// before using index 0 or 1.
				return new String[0][0];
			}
			// get seperator
			int numberOfKeys=0;
			int numberOfValues=0;
			// Counts the key names that come before the first separator entry.
			for(int d = 0; d < result.length; d++){
				if(!result[d].startsWith("------")){
					numberOfKeys++;
				}else{
					break;
				}
			}
			// For {"A","B","------","x"}, keys is 2 and values is 4-2-1=1, so keys gets "A","B"
			// and values gets "x".
			numberOfValues = (result.length)-numberOfKeys-1;
			String[] keys = new String[numberOfKeys];
			String[] values = new String[numberOfValues];
			System.arraycopy(result, 0, keys, 0, numberOfKeys);
			System.arraycopy(result, (numberOfKeys+1), values, 0, numberOfValues);
			return new String[][]{ keys, values };
		}else{
			return new String[0][0];
		}
	}
	
	
	/*
	 * Get a registry value
	 */
	public static String getOrNull(String keyName, String valueName){
		if(NativeUtils.getInstance() != null){
			if(CentralDebugging.DEBUG_WREG){
				System.out.println("[WReg] Querying " + keyName + "!" + valueName);
			}
			String ret = NativeUtils.getInstance().regGet(getRootKeyName(keyName), getSubKeyName(keyName), valueName);
			if(CentralDebugging.DEBUG_WREG){
				System.out.println("[WReg] Got " + ret);
			}
			if(ret == null){
				System.out.println("[WReg] Key " + keyName + ", value " + valueName + " was empty...\n\n\n\n");
				return null;
			}else{
				return ret;
			}
		}else{
			return null;
		}
	}
	
	/*
	 * get a registry value
	 */
	public static String get(String keyName, String valueName, String typeNotUsed){
		// The third argument is ignored.
		return get(keyName, valueName);
	}
	
	/*
	 * get a registry value
	 */
	public static String get(String keyName, String valueName){
		String result=getOrNull(keyName, valueName);
		if(result == null){
			return "";
		}else{
			return result;
		}
	}
	
	/*
	 * Parses a hexadecimal dword number
	 */
	private static int dwordHexToInt(String dword) throws NumberFormatException{
		// Trimming and lowercasing let " 0X1F" parse to 31; text without the "0x" prefix throws
		// NumberFormatException, which checkEquality catches.
		dword = dword.trim().toLowerCase();
		int out = 0;
		if(dword.startsWith("0x")){
			dword = dword.substring(2);
			out = Integer.parseInt(dword, 16);
			return out;
		}else{
			// Not a hex value
			throw new NumberFormatException("[WReg] unable to parse hex value: " + dword);
		}
	}

}
