package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.config.ServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import valriza.message.Message;

/*
 * Wraps the loaded licenses so the rest of the server can reason about them as a single license.
 * 
 * If 1 license is loaded: that license is the only active license.
 * If more than 1 license is loaded: only v2 licenses are considered. Enterprise licenses override business and
 * standard licenses, and business licenses override standard licenses.
 */
public class LicenseSet implements Iterable<License> {

    /**
     * allLicenses holds everything loaded and is what gets serialised and iterated; activeLicenses
     * is the subset chosen by updateActiveLicenses and is what the checks below read.
     */
    private ArrayList<License> allLicenses = new ArrayList<License>();
    private ArrayList<License> activeLicenses = new ArrayList<License>();

    public static LicenseSet fromMessage(Message licenseSetMessage) throws IOException{
        LicenseSet set = new LicenseSet();
        set.loadFrom(licenseSetMessage);
        return set;
    }

    /**
     * Must run after every change to allLicenses, or the checks read a stale active set. An empty
     * allLicenses gives an empty active set.
     */
    public void updateActiveLicenses(){
        activeLicenses.clear();
        
        // With exactly one license, it is active whatever its version or tier.
        if (allLicenses.size() == 1){
            //One license? Add it and move on with life
            activeLicenses.add(allLicenses.get(0));
        } else {
            //Multiple licenses? Step through and check what's there.
            boolean hasStandard = false;
            boolean hasBusiness = false;
            boolean hasEnterprise = false;
 
            // This first pass only records which tiers are present, so the second pass can drop
            // lower tiers whatever order the licenses are in.
            for (License lic : allLicenses){
                if (lic.isVersion2Standard()){
                    hasStandard = true;
                } else if (lic.isVersion2Enterprise()){
                    hasEnterprise = true;
                } else if (lic.isVersion2Business()){
                    hasBusiness = true;
                }
            }
            
            //Step through all licenses, and depending on what version licenses are loaded, choose whether to use them or not
            for (License lic : allLicenses){
                // Example: standard and business loaded gives only the business licenses;
                // standard, business and two enterprise gives both enterprise licenses. Licenses
                // of none of the three v2 tiers are dropped here.
                if (lic.isVersion2Standard() && !hasBusiness && !hasEnterprise){
                    //We have standard, but no business or enterprise licenses. Add it.
                    activeLicenses.add(lic);
                } else if (lic.isVersion2Business() && !hasEnterprise) {
                    //Business licenses result in an effective license so long as no Enterprise licenses are loaded.
                    activeLicenses.add(lic);
                } else if (lic.isVersion2Enterprise()){
                    //Enterprise is always an effective license
                    activeLicenses.add(lic);
                }
            }
        }
    }

    @Override
    public String toString(){
        if (this.activeLicenses.size() == 1){
            return getFirstLicense().toString();
        } else {
            StringBuilder builder = new StringBuilder();
            
            for (int i = 0; i < activeLicenses.size(); i++){
                builder.append("-- License " + (i+1) + " --\n");
                builder.append(activeLicenses.get(i));
                builder.append("\n");
            }
            
            return builder.toString();
        }
    }


    /**
     * The count slot is written as 0 first and overwritten with the number actually serialised. A
     * license whose toBytes throws is skipped, and the count still matches what loadFrom reads.
     */
    public Message toMessage(){
        int success = 0;
        
        Message m = new Message();
        m.append(0); //First int is the count
        
        for (License k : allLicenses){
            try{
                m.append(k.toBytes());
                success++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        //Write out how many licenses were successfully saved
        m.set(0, success);
        
        return m;
    }

    /**
     * Expects the layout toMessage writes: an int count, then that many byte arrays. Replaces
     * whatever was loaded before.
     */
    public void loadFrom(Message m) throws IOException{
        allLicenses.clear();

        int count = m.getNextInt();
        for (int i = 0; i < count; i++){
            allLicenses.add(License.fromBytes(m.getNextByteArray()));
        }

        updateActiveLicenses();
    }

    
    /**
     * Decides whether an active license takes part in the aggregated checks and limits below.
     */
    private boolean includeLicense(License l){
        if (l.isExpired()){
            //An expired license is never counted.
            return false;
        }
        
        if (ServerConfig.get().feature_multiLicense && l.isOutOfSupport()){
            //With multi-license support enabled, licenses that are out of support are not counted.
            return false;
        }
        
        return true;
    }
    
    /**
     * True only if every counted active license is v2 business. False with no active licenses, but
     * true if every active license is skipped by includeLicense.
     */
    public boolean isVersion2Business(){
        if (activeLicenses.size() == 0){
            return false;
        }
        
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.isVersion2Business()){
                return false;
            }
        }
        
        return true;
    }

    public boolean isVersion2Enterprise(){
        if (activeLicenses.size() == 0){
            return false;
        }
        
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.isVersion2Enterprise()){
                return false;
            }
        }
        
        return true;
    }

    /**
     * No active license counts as a trial, and a single counted trial makes the whole set a trial.
     */
    public boolean isTrial(){
        if (activeLicenses.size() == 0){
            return true;
        }
        
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (l.isTrial()){
                return true;
            }
        }
        
        return false;
    }

    public void addLicense(License newLicense){
        //Licenses without a SecRandom are too old to be loaded.
        if (newLicense.getSecRandom() == null){
            System.out.println("[LicenseSet] Unable to load license, as it is too old.");
            return;
        }
        
        // Clearing first means a trial never sits alongside other licenses in the set.
        if (newLicense.isTrial() || (allLicenses.size() > 0 && isLicensedTrial())){
            //A trial license, or a license replacing a trial, replaces everything loaded.
            allLicenses.clear();
            allLicenses.add(newLicense);
            
            return;
        }

        //Check that other licenses in the set do not have the same ID
        for (License k : allLicenses){
            // A license whose ID is already loaded is rejected, and the set is left unchanged.
            if (k.getV2LicenseID() == newLicense.getV2LicenseID()){
                System.out.println("[LicenseSet] Attempted to add a license that already exists");

                return;
            }
        }

        allLicenses.add(newLicense);
        updateActiveLicenses();
    }


    /**
     * Sessions add up across counted licenses, unlike the limits below, which take the smallest
     * value.
     */
    public int getSessionCount(){
    	int sessionCount = 0;
    	for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
    		sessionCount += l.getSessions();
    	}
    	return sessionCount;
    }

    /**
     * Feature checks like this pass only if every counted active license allows the feature. With
     * no counted license they return true.
     */
    public boolean allowsMassToolbox(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsMassToolbox()){
                return false;
            }
        }

        return true;
    }

    public boolean allowsProvider(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsProvider()){
                return false;
            }
        }

        return true;
    }

    public boolean allowsRADIUS(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsRadius()){
                return false;
            }
        }

        return true;
    }

    public boolean allowsAlerts(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsAlerts()){
                return false;
            }
        }

        return true;
    }

    public boolean allowsTunnels(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsTunnels()){
                return false;
            }
        }

        return true;
    }

    public boolean allowsMassNotify(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsMassNotify()){
                return false;
            }
        }

        return true;
    }
  
    public long getOldestSupportFinishedDate(){
    	long finishDate = 0;
        
    	for (int i = 0; i < activeLicenses.size(); i++){
            if (!includeLicense(activeLicenses.get(i))){
                continue;
            }
            
    		if (i == 0){
    			finishDate = activeLicenses.get(i).getSupportFinishMs();
    		} else {
    			finishDate = Math.max(finishDate, activeLicenses.get(i).getSupportFinishMs());
    		}
    	}
    	
    	return finishDate;
    }

    /**
     * The expiry is taken from the first active license only.
     */
    public long getTrialExpiry(){
        if (this.isTrial() && activeLicenses.size() > 0){
            return activeLicenses.get(0).getExpiryMs();
        } else {
            //Not a trial, or no license.
            return 0;
        }
    }
    
	public boolean isPlan1Management(){
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.isPlan1Management()){
                return false;
            }
        }

        return true;
	}
	
	/**
	 * With no active licenses the finish date is 0, so this is true.
	 */
	public boolean isOutOfSupport(){
		return getOldestSupportFinishedDate() < System.currentTimeMillis();
	}
	
    public int size(){
        return activeLicenses.size();
    }

    /**
     * Throws IndexOutOfBoundsException when no license is active, as does getLicensePlanVersion.
     */
    public License getFirstLicense(){
        return activeLicenses.get(0);
    }

    public void clear(){
        allLicenses.clear();
        activeLicenses.clear();
    }

    public void setLicenses(License lic){
        allLicenses.clear();
        
        if (lic != null){
            allLicenses.add(lic);
        }
        
        updateActiveLicenses();
    }
    
    //Unlike the other checks, this is true if any counted license supports this server build.
    public boolean supportsServerBuild(String yyyyMMddBuildDate) {
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (l.supportsServerBuild(yyyyMMddBuildDate)){
                return true;
            }
        }
        
        return false;
    }

    /**
     * 0 means no value has been taken yet. Example: limits 50 and 20 give 20. A license reporting
     * 0 is treated as no value, so the next license's limit replaces it.
     */
    public int getAlertLimit(){
        int limit = 0;
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (limit == 0){
                limit = l.getAlertLimit();
            } else {
                limit = Math.min(l.getAlertLimit(), limit);
            }
        }
        
        return limit;
    }

    public int getDemoAttendees(){
        int limit = 0;
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (limit == 0){
                limit = l.getDemoAttendees();
            } else {
                limit = Math.min(l.getDemoAttendees(), limit);
            }
        }
        
        return limit;
    }

    public int getLicensePlanVersion(){
        //The plan version is not affected by the presence of multiple licenses, so we simply return values for the first.
        return activeLicenses.get(0).getLicensePlanVersion();
    }

    public int getMachineLimit() {
        int limit = 0;
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (limit == 0){
                limit = l.getMachineLimit();
            } else {
                limit = Math.min(l.getMachineLimit(), limit);
            }
        }
        
        return limit;
    }

    /**
     * Iterates every loaded license, not only the active ones.
     */
    @Override
    public Iterator<License> iterator() {
        return allLicenses.iterator();
    }

    /**
     * isLicensed, isLicensedTrial and isUnlicensedTrial split the states by whether any license is
     * active and whether the set counts as a trial.
     */
    public boolean isLicensed(){
        return activeLicenses.size() > 0 && !isTrial();
    }
    
    public boolean isLicensedTrial(){
        return activeLicenses.size() > 0 && isTrial();
    }
    
    public boolean isUnlicensedTrial(){
        return activeLicenses.size() == 0;
    }

    public boolean allowsRebranding() {
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            if (!l.allowsRebranding()){
                return false;
            }
        }

        return true;
    }

    public boolean isExpiredTrial() {
        return isTrial() && activeLicenses.size() > 0 && getFirstLicense().isExpired();
    }
    
    /**
     * Counts the active licenses that are not expired and, with multi-license support enabled, not out of support.
     */
    public int getValidLicenseCount() {
        int count = 0;
        for (License l : activeLicenses){
            if (!includeLicense(l)){
                continue;
            }
            
            count++;
        }
        
        return count;
    }

    public boolean containsLicenseWithID(long v2LicenseID) {
        for (License l : allLicenses){
            if (l.getV2LicenseID() == v2LicenseID){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Membership is decided by License.equals.
     */
    public boolean isActiveLicense(License lic) {
        return activeLicenses.contains(lic);
    }
}
