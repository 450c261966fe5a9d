/*
 * Rebuilds the SMTP emailer from ServerConfig under LOCK and hands the result to
 * QuaneVikEventRepository.INSTANCE, so resetMasterLog must run again after email settings change.
 * setDateFormat checks a date pattern before storing it.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;

/**
 * Holds the server's emailer and log date format.
 */
public class MasterLog {
    public static MasterLog INSTANCE = new MasterLog();

    private static Object LOCK = new Object();
    private static CommonEmailer emailer;

    /**
     * Rebuild the emailer from the server configuration and pass it to the event repository.
     */
    public static void resetMasterLog(){
        // Serializes rebuilds so the emailer field and the repository's copy change together.
        synchronized(LOCK){
            ServerConfig config = ServerConfig.get();
            
            if (config.emailSettingsEnabled){
                try{
                    emailer = new HtmlEmailer(new CommonEmailer.Settings(config.smtpHost, "" + config.smtpPort, config.smtpAuthentication, config.smtpTLS, config.smtpSSL, config.emailProperties),
                                                    config.smtpUser,
                                                    config.smtpPassword.getDecryptedPassword(),
                                                    "\"" + config.smtpFromName + "\" <" + config.smtpFromEmail + ">",
                                                    "UTF-8");
                } catch (Throwable t){
                    System.out.println("[Master Log] Initing common email utility failed.");
                    t.printStackTrace();
                }
            } else {
                emailer = null;
            }
            
            // Runs on every path, so disabling email also clears the repository's emailer.
            QuaneVikEventRepository.INSTANCE.setEmailUtil(emailer);
        }
    }
    
    private static String DATE_FORMAT = null;
    
    /**
     * Formats the current date with the pattern first, so an invalid pattern throws from the
     * SimpleDateFormat constructor before DATE_FORMAT changes. For example, "yyyy-MM-dd" returns
     * today's date in that form.
     */
    public static String setDateFormat(String format) throws Exception{
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String ret = sdf.format(new Date());        
        
        DATE_FORMAT = format;
        
        return ret;
    }
    
    static Object sdf_LOCK = new Object();
    static SimpleDateFormat sdf = null;
}
