/*
 * Compares a file's length in bytes with a threshold set in kilobytes on each timePassed call, and
 * records the size and a reason text. The alert fires above the threshold when over is set and at
 * or below it otherwise. createCorollary flips over to give the opposite alert. toMessage and
 * fromMessage carry the path, threshold and direction in a fixed order.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import utils.message.Message;
import utils.message.TypedMap;

/**
 * Event performed when a file reaches a specific length.
 */
public class FileLengthThreshold extends Alert {
    public static final Object ID = "FileLengthTrigger";
    String reason;    

    @Override
    public boolean canCreateCorollary() {
        return true;
    }

    @Override
    public String getTypeNameKey() {
        return "ALERT_FILE_LENGTH_NAME";
    }

    @Override
    public String getTypeDescKey() {
        return "ALERT_FILE_LENGTH_DESC";
    }

    @Override
    public String getTypeIconKey() {
        return "images/svg/files-folders/files.svg,48";
    }

    @Override
    public String getTypeOverlayKey() {
        return "images/svg/general/compass-measure.svg,24";
    }

    @Override
    public String getDefaultName() {
    	if (over) {
    		return Language.get("ALERT_FILE_LARGER", maxKB+"kb");
    	}
    	
		return Language.get("ALERT_FILE_SMALLER", maxKB+"kb");    	
    }
    
    @Override
    public Alert createCorollary() {
        FileLengthThreshold clone = (FileLengthThreshold) cloneWithNewID();
        clone.over = !clone.over;
        return clone;
    }
        
    String path = null;
    /**
     * maxKB is the threshold in units of 1024 bytes, so the default of 1000 means 1,024,000 bytes;
     * over picks the direction that fires.
     */
    long maxKB=1000; boolean over;
    
    @Override
    public String getReason() {
    	return reason;
    }

    public void setTriggerOnFileLength(String path,long maxKB,boolean over) {
    	this.path=path;
    	this.maxKB=maxKB;
    	this.over=over;
    }
    
    public boolean getTriggerIfOver() {
    	return over;
    }
    
    public String getFilePath() {
    	return path;
    }
    
    public long getThresholdKB() {
    	return maxKB;
    }
    
    @Override
    public boolean isServerSideOnly() {
        return false;
    }

    @Override
    public void toMessage(Message m) {
        // The field order here must match fromMessage, which reads by position.
        super.toMessage(m);
        m.append(path);
        m.append(maxKB);
        m.append(over);
    }

    @Override
    public void fromMessage(Message m) {
        super.fromMessage(m);
        path=m.getNextString();
        maxKB=m.getNextLong();
        over=m.getNextBoolean();
    }

    public static final String KEY_LEN = "${CONTEXT_KEY_FILE_LENGTH}";
    
    @Override
    public ArrayList<String> getContextKeys() {
    	ArrayList<String> keys = new ArrayList<String>();
    	keys.add(KEY_LEN);
        return keys;    	
    }
    
    /**
     * Sentinel reported as context until the first timePassed call replaces it with a real length.
     */
    long fileSize=-99;
    
    @Override
    public TypedMap getContext() {
    	TypedMap map = new TypedMap();
    	map.setString(KEY_LEN,""+fileSize);
         return map;    	
    }
        
    DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,##0");

    
    @Override
    public void timePassed() {
    	File f=new File(path);
    	// A missing file counts as length 0, so it reads as not bigger and fires an alert watching
    	// for a small file.
    	long len=0;
    	
    	if (f.exists()) {
        	len = f.length();
    	}
    	
    	this.fileSize = len;
    	// Strictly greater: with maxKB 1000 a file of exactly 1,024,000 bytes is not bigger, and
    	// its reason uses "<".
    	boolean fileBigger= len > (maxKB * 1024);
    	
        if (fileBigger) {
        	reason = "${CFILE} " + f.getName() + " ${SIZE} " + df.format(len) + " > " + df.format(maxKB * 1024);
        } else {
        	reason = "${CFILE} " + f.getName() + " ${SIZE} " + df.format(len) + " < " + df.format(maxKB * 1024);
        }
    	
        boolean state;
        
       // The state is true when the size result agrees with over: bigger with over set, or not
       // bigger with over unset.
       if (fileBigger && over) {
        	state=true;
        } else if (fileBigger==false && over == false) {
        	state=true;
        } else {
        	state=false;
        }

       updateTriggeredState(state);
    }
}
