/*
 * Reports whether the generic updater's error log changed within the last hour, re-reading the
 * file's modification time at most once every 20 seconds. Separately, it packages that log,
 * gzip-compressed, into a Message while holding a shared lock file.
 */
package com.syrorio.sgateway;

import com.syrorio.shelp.common.ServerError;

import java.io.File;
import java.io.IOException;

import utils.files.FileLockUtil;
import valriza.message.Message;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import com.syrorio.utils.zip.GZIPer;

/**
 * Tracks the timestamp of the last error that occurred in generic updater,
 * based on the modification time of its error log.
 */
public class GUErrorChecker {

    /**
     * Shared instance. Only hasErrorsInLastHour is synchronized, which guards the two cached
     * timestamps.
     */
    public static GUErrorChecker INSTANCE = new GUErrorChecker();
    
    private long lastmod = 0;
    private long lastCheckTime = 0;
    
    private File getLogFile() {
        File logsDir = JWSystem.getMyLogFile().getParentFile();
        return new File(logsDir, "GenericUpdaterErrors.log");
    }
    
    public synchronized boolean hasErrorsInLastHour() {
        
        load();
        
        // Example: a log modified 30 minutes ago gives 1,800,000 < 3,600,000, so true. If the file
        // is missing, lastmod is 0 and the difference is far above an hour, so false.
        return System.currentTimeMillis() - lastmod < (60l * 60l * 1000l);
    }

    private void load() {
        
        // A call within 20,000 ms of the previous check reuses the cached lastmod, so a fresh log
        // write can go unnoticed for up to 20 seconds.
        if (System.currentTimeMillis() - lastCheckTime > 20000) {
            lastCheckTime = System.currentTimeMillis();
            File file = getLogFile();

            if (file.exists()) {
                long newLastMod = file.lastModified();
                if (newLastMod != lastmod) {
                    lastmod = newLastMod;
                }            
            }
            else {
                lastmod = 0;
            }
        }
    }
    
    public Message logsToMessage() {
        
        Message ret = new Message(1);
        
        File lockFile = new File(JWSystem.getAllAppVersionsSharedFolder(), "gu.lock");
        // The log is read whatever lockFileOrTimeout returns; the lock is released only when a
        // non-null result came back.
        FileLockUtil.LockResult lockResult = FileLockUtil.lockFileOrTimeout(lockFile, 5000);

        try {
            byte[] data = FileUtil.readFile(getLogFile());
            data = GZIPer.s_compress(data);
            
            ret.append(data);
            
        } catch (IOException e) {
            e.printStackTrace();
            // On a read or compress IOException, the returned message is replaced entirely by a
            // ServerError message instead of log data.
            ret = (new ServerError(e)).toMessage();
            
        } finally {
            if (lockResult != null) {
                FileLockUtil.releaseLock(lockResult);
            }
        }
        
        return ret;
    }
    
}
