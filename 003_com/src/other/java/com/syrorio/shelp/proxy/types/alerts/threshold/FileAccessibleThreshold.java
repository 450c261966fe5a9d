/*
 * Checks on each timePassed call whether a file is there and sets the alert's state from the
 * result. A name with * or ? starts a recursive search of the folder, run at most once every two
 * minutes. Any other name is tested as one path, and an empty name tests the folder itself. The
 * exists flag picks the wanted outcome, and createCorollary flips it, so the pair fires when a
 * file appears and when it disappears. The matched path and reason are kept as context for the
 * alert.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import utils.message.Message;
import utils.message.TypedMap;
import utils.string.SimpleRegex;

/**
 * Trigger that checks if a file can still be found. If it cannot, then you may want to have a corollary that fires
 * when it can again.
 */
public class FileAccessibleThreshold extends Alert {
    /**
     * Time of the last wildcard search in SafeClock milliseconds; 0 until the first search.
     */
    private long lastSearched = 0;
    private String searchFolder = "";
    private String nameMatch = null;
    /**
     * When true the alert fires if the file is found, and when false it fires if the file is
     * missing.
     */
    private boolean exists = true;

    public static final Object ID = "FileAccessibleTrigger";
    /**
     * matched holds the found file's path, or null when a wildcard search found nothing; reason
     * holds the text behind the current state.
     */
    String matched,reason;
    
    @Override
    public String getReason() {
    	return reason;
    }


    public static final String KEY_MATCHED = "${CONTEXT_KEY_MATCHED_FILE}";
            
    @Override
    public ArrayList<String> getContextKeys() {
    	ArrayList<String> keys = new ArrayList<String>();
    	keys.add(KEY_MATCHED);
        return keys;    	
    }

    @Override
    public TypedMap getContext() {
    	TypedMap map = new TypedMap();
    	map.setString(KEY_MATCHED, matched);
         return map;    	
    }

    
    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    @Override
    public String getTypeNameKey() {
        return "ALERT_FILE_ACCESS_NAME";
    }

    @Override
    public String getTypeDescKey() {
        return "ALERT_FILE_ACCESS_DESC";
    }

    @Override
    public String getTypeIconKey() {
        return "images/svg/files-folders/files.svg,48";
    }

    @Override
    public String getTypeOverlayKey() {
        return "images/svg/general/ok.svg,24";
    }

    @Override
    public String getDefaultName() {
        if (exists) {
            return Language.get("ALERT_FILE_EXISTS", nameMatch, searchFolder);
        }

        return Language.get("ALERT_FILE_NOTEXISTS", nameMatch, searchFolder);
    }

    @Override
    public Alert createCorollary() {
        FileAccessibleThreshold clone = (FileAccessibleThreshold) cloneWithNewID();
        clone.exists = !clone.exists;
        return clone;
    }

    public void setTriggerOnFileExists(String searchFolder, String nameMatch, boolean exists) {
        this.searchFolder = searchFolder;
        this.nameMatch = nameMatch;
        this.exists = exists;

        // A null name is kept as null; any other name is trimmed, so " *.log " becomes "*.log".
        if (this.nameMatch != null) {
            this.nameMatch = this.nameMatch.trim();
        }
    }

    public boolean getTriggerIfExists() {
        return exists;
    }

    public String getSearchFolder() {
        return searchFolder;
    }

    public String getNameMatch() {
        return nameMatch;
    }

    @Override
    public boolean isServerSideOnly() {
        return false;
    }

    @Override
    public void toMessage(Message m) {
        super.toMessage(m);
        // The field order here must match fromMessage, which reads by position.
        m.append(searchFolder);
        m.append(nameMatch);
        m.append(exists);
    }

    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        searchFolder = m.getNextString();
        nameMatch = m.getNextString();
        exists = m.getNextBoolean();
    }

    @Override
    public void timePassed() {
        long now = SafeClock.currentTimeMillis();
        boolean found, RT;
        // Only * and ? select the search path; any other name is treated as a literal file name.
        boolean doSearch = nameMatch.contains("*") || nameMatch.contains("?");

        if (doSearch) {
            // A call within 120000 ms of the last search returns early without calling
            // updateTriggeredState, so the previous state and reason stay in force.
            if ((now - lastSearched) < (60 * 1000 * 2)) {
                if (CentralDebugging.ALERT_FILE_ACCESSIBLE_DEBUG) {
                    System.out.println("[FileAccessibleThreshold] Skipping search as we did one recently.");
                }

                return;
            }

            // The time is stored before the search runs, so a long or failing search still counts
            // toward the two-minute wait.
            lastSearched = now;

            if (CentralDebugging.ALERT_FILE_ACCESSIBLE_DEBUG) {
                System.out.println("[FileAccessibleThreshold] Searching for match in " + searchFolder);
            }
            
            StringBuffer path=new StringBuffer();
            found = search(new File(searchFolder),path);

            if (CentralDebugging.ALERT_FILE_ACCESSIBLE_DEBUG) {
                System.out.println("[FileAccessibleThreshold] found: " + found + " exists:" + exists);
            }

            // matched is set only when a file was found; the other two branches mirror the
            // outcome, with RT true only when found agrees with exists.
            if (found && exists) {
            	matched=path.toString();
            	reason = "${FILE} " + path.toString() + " ${EXISTS}";
                RT = true;
            } else if (!found && !exists) {
            	matched=null;
            	reason = "${FILE} ${DOES_NOT_EXIST}"; 
                RT = true;
            } else {
               	if (exists) {
                	matched=null;
                	reason = "${FILE} ${DOES_NOT_EXIST}"; 
                } else {
                	matched=path.toString();
                	reason = "${FILE} " + path.toString() + " ${EXISTS}";
                }
            	
                RT = false;
            }
        } else {
            File fileToCheck;

            // An empty name makes the folder itself the thing that must exist.
            if (nameMatch.length() == 0) {
                fileToCheck = new File(searchFolder);

                if (CentralDebugging.ALERT_FILE_ACCESSIBLE_DEBUG) {
                    System.out.println("[FileAccessibleThreshold] Searching folder " + fileToCheck);
                }
            } else {
                fileToCheck = new File(searchFolder, nameMatch);

                if (CentralDebugging.ALERT_FILE_ACCESSIBLE_DEBUG) {
                    System.out.println("[FileAccessibleThreshold] Searching file " + fileToCheck);
                }
            }

            if (CentralDebugging.ALERT_FILE_ACCESSIBLE_DEBUG) {
                System.out.println("[FileAccessibleThreshold] found: " + fileToCheck.exists() + " exists:" + exists);
            }
            
        	// In this branch matched is the absolute path whether or not the file exists.
        	this.matched=fileToCheck.getAbsolutePath();
            
            // The state is true only when the existence of the file agrees with exists; the reason
            // text depends only on whether the file exists.
            if (fileToCheck.exists()) {
                if (exists) {
                	reason = "${FILE} " + fileToCheck.getAbsolutePath() + " ${EXISTS}"; 
                    RT = true;
                } else {
                	reason = "${FILE} " + fileToCheck.getAbsolutePath() + " ${EXISTS}";
                	RT = false;
                }
            } else {
                if (!exists) {
                	reason = "${FILE} " + fileToCheck.getAbsolutePath() + " ${DOES_NOT_EXIST}";
                    RT = true;
                } else {
                	reason = "${FILE} " + fileToCheck.getAbsolutePath() + " ${DOES_NOT_EXIST}";
                	RT = false;
                }
            }
        }

        updateTriggeredState(RT);
    }

    /**
     * Walks the tree depth first in listFiles order, descending into each folder as it comes up,
     * and stops at the first file whose name matches nameMatch in full. It writes the absolute
     * path into path.
     */
    private boolean search(File folder,StringBuffer path) {
        File files[] = folder.listFiles();

        // listFiles gives null for a path that is not a readable folder, and such a branch just
        // yields no match.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    boolean res = search(f,path);

                    if (res) {
                        return true;
                    }
                } else {
                    Pattern pattern = SimpleRegex.simpleToPattern(nameMatch, false);

                    if (pattern.matcher(f.getName()).matches()) {
                    	path.setLength(0);
                    	path.append(f.getAbsolutePath());
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
