/*
 * Builds the Notification objects the server sends for reports, alerts, events, support expiry,
 * new versions, alert limits and memory use. Most methods just fill a title and message with
 * ${KEY,arg,...} placeholder tokens and stamp the current time. getNewVersionNotification keeps
 * the last announced version in a file under the relative "configuration" directory and checks and
 * rewrites it under LOCK, so each version is announced once, even across restarts.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;
import com.syrorio.shelp.tech.reporting.ReportResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.progtools.DataUtil;

public class ServerNotificationUtil {
    /**
     * Guards the read, compare and write of the version file, so two concurrent calls for the same
     * version cannot both see the old value and both return a notification.
     */
    private static final Object LOCK = new Object();
    
    public static Notification getReportCreatedNotification(ReportResult reportResult){
        return new ReportNotification(reportResult);
    }
    
    public static Notification getAlertNotification(String title, String message, String alertID, String guid){
        return new AlertNotification(title, message, alertID, guid);
    }
    
    public static Notification getEventNotification(String title, String message, String eventID){
        return new Notification((byte) 2, (byte) 1, System.currentTimeMillis(), title, message, null);
    }
    
    public static Notification getSupportFinishingNotification(int daysTillFinished, String expiryDate){
        String title;
        String message;
        
        // Zero or negative days counts as already expired and shows expiryDate. For example, 3
        // gives "${QUANEVIK_SUPPORT_EXPIRING_MSG,3} ${QUANEVIK_SUPPORT_ADDENDUM}", while 0 gives
        // the expired title and message.
        if (daysTillFinished <= 0){
            title = "${QUANEVIK_SUPPORT_EXPIRED}";
            message = "${QUANEVIK_SUPPORT_EXPIRED_MSG,"+expiryDate+"} ${QUANEVIK_SUPPORT_ADDENDUM}";
        } else {
            title = "${QUANEVIK_SUPPORT_EXPIRING}";
            message = "${QUANEVIK_SUPPORT_EXPIRING_MSG,"+daysTillFinished+"} ${QUANEVIK_SUPPORT_ADDENDUM}";
        }
        
        return new Notification((byte) 0, (byte) 1, System.currentTimeMillis(), title, message.toString(), null);
    }
    
    public static Notification getNewVersionNotification(boolean isNewVersion, String shortVersion, String fullVersion, boolean inSupportPeriod) {
        
        //This function must only return a notification if the version was not previously notified.
        //Write versions, store to file. Return null if the file read is the same as fullVersion.
        synchronized(LOCK){
            // Relative path, so it resolves against the process working directory.
            File previouslyNotifiedVersionFile = new File("configuration", "latestversion");
            
            try{
                AtomicFileOutputStream.prepareForReading(previouslyNotifiedVersionFile);
                
                String previouslyQueriedVersion = FileUtil.readFileAsStringUTF8(previouslyNotifiedVersionFile);
                // Only an exact match suppresses the notification; any other stored text, such as
                // an older version, falls through and is overwritten below.
                if (previouslyQueriedVersion.equals(fullVersion)){
                    return null;
                }
                
            } catch (FileNotFoundException ex){
                //File does not yet exist - do nothing. Not important since we're going to write it later.
            } catch (IOException ex){
                // A read error other than a missing file is only logged, so the version is treated
                // as new and the file is rewritten.
                System.out.println("[ServerNotificationUtil] Unable to read " + previouslyNotifiedVersionFile);
                ex.printStackTrace();
            }
            
            try{
                // The stream is closed in finally even if the write throws. A failed write is only
                // logged and the notification is still returned, so the same version may be
                // announced again on a later call.
                AtomicFileOutputStream afos = new AtomicFileOutputStream(previouslyNotifiedVersionFile);
                try{
                    afos.write(fullVersion.getBytes(StandardCharsets.UTF_8));
                } finally {
                    afos.close();
                }
                
            } catch (IOException ex){
                System.out.println("[ServerNotificationUtil] Unable to write " + previouslyNotifiedVersionFile);
                ex.printStackTrace();
            }
        }
        
        String title;
        
        // Both titles carry shortVersion; fullVersion is used only for the repeat check against
        // the file.
        if (isNewVersion){
            title = "${QUANEVIK_NEW_VERSION,"+shortVersion+"}";
        } else {
            title = "${QUANEVIK_NEW_BUILD,"+shortVersion+"}";
        }
        
        StringBuilder message = new StringBuilder();
        if (inSupportPeriod){
            message.append("${QUANEVIK_INSTALL_FREE}");
        } else {
            message.append("${QUANEVIK_INSTALL}");
        }
        
        Notification n = new Notification((byte) 0, 
                (byte) 0, 
                System.currentTimeMillis(), 
                title, 
                message.toString(),
                null);
        
        return n;
    }
    
    public static Notification getAlertExceededLimitNotification(int machines, int limit) {
        // For example, 12 machines against a limit of 10 gives the message
        // "${ALERT_LIMIT_EXCEEDED_MSG,12,10}".
        return new Notification((byte) 0, 
                (byte) 3, 
                System.currentTimeMillis(), 
                "${ALERT_LIMIT_EXCEEDED_TITLE}", 
                "${ALERT_LIMIT_EXCEEDED_MSG,"+machines+","+limit+"}",
                null);
    }
    
    public static Notification getMemoryLimitWarning(int percentageUsed, String maxMemory) {
        // The warning and error variants differ only in the second byte, the title key and the
        // closing message key.
        return new Notification((byte) 0, 
                (byte) 4, 
                System.currentTimeMillis(), 
                "${MEMORY_LIMIT_WARNING_TITLE}", 
                "${MEMORY_LIMIT_USED,"+DataUtil.getSensiblePercentage(percentageUsed)+"}. ${MEMORY_LIMIT_WARNING_MSG}",
                null);
    }
    
    public static Notification getMemoryLimitError(int percentageUsed, String maxMemory) {
        return new Notification((byte) 0, 
                (byte) 5, 
                System.currentTimeMillis(), 
                "${MEMORY_LIMIT_ERROR_TITLE}", 
                "${MEMORY_LIMIT_USED,"+DataUtil.getSensiblePercentage(percentageUsed)+"}. ${MEMORY_LIMIT_ERROR_MSG}",
                null);
    }
}
