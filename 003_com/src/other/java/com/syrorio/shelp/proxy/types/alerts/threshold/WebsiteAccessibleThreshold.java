/*
 * Polls a configured URL at most once every 20 seconds and sets the alert's triggered state from
 * whether the page opened and, when validation text is set, whether the body contains that text.
 * setTriggerOn or fromMessage supplies the site, the direction and the text. timePassed runs the
 * check, stores the connect and read durations in milliseconds for getContext, and stores a
 * language-key reason for getReason. createCorollary builds the opposite alert by cloning and
 * flipping the direction flag, and toMessage and fromMessage must keep the same field order after
 * the base class data.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.TypedMap;
import utils.stream.StreamUtils;

/**
 * Trigger which fires when a website resource IS or IS NOT available.
 */
public class WebsiteAccessibleThreshold extends Alert
{
    // -------------------------------------------------------------------------
    public static final Object ID = "WebsiteAccessibleTrigger";

    // -------------------------------------------------------------------------
    @Override public boolean canCreateCorollary()
    {
        return true;
    }
    @Override public String getTypeNameKey()
    {
        return "ALERT_NET_WEB_NAME";
    }
    @Override public String getTypeDescKey()
    {
        return "ALERT_NET_WEB_DESC";
    }
    @Override public String getTypeIconKey()
    {
        return "images/svg/computing/network.svg,48";
    }
    @Override public String getTypeOverlayKey()
    {
        return "images/svg/general/ok.svg,24";
    }
    /**
     * Chooses the name key from the direction flag and passes the site as the argument of the
     * localized text.
     */
    @Override public String getDefaultName()
    {
        if (accessible)
        {
            return Language.get("ALERT_WEB_ACCESSIBLE", site);
        }
        else
        {
            return Language.get("ALERT_WEB_NOTACCESSIBLE", site);
        }
    }
    @Override public Alert createCorollary()
    {
    	// Flipping accessible turns an alert that fires when the site is reachable into one that
    	// fires when it is not, and the reverse.
    	WebsiteAccessibleThreshold clone = (WebsiteAccessibleThreshold)cloneWithNewID();
    	clone.accessible = !clone.accessible;
    	return clone;
    }
        
    // -------------------------------------------------------------------------
    // -------------------------------------------------------------------------
    // FIELDS
    // -------------------------------------------------------------------------
    class ValidationFailedException extends Exception
    {
    	/**
    	 * Marks a page that loaded but lacked the validation text, so the catch blocks in
    	 * timePassed can tell it apart from connection and read errors.
    	 */
    	public ValidationFailedException(String message)
    	{
    		super(message);
    	}
    }

    // -------------------------------------------------------------------------
    // Configuration
    // -------------------------------------------------------------------------
    String site = "";
    /**
     * True fires when the site opens and passes validation; false fires when opening or validation
     * fails.
     */
    boolean accessible = true;
    /**
     * Null or empty skips reading the body, so the read duration keeps its last value in that
     * case.
     */
    String validateText = "";
    /**
     * Elapsed milliseconds as text, filled by timePassed and exposed by getContext; both stay null
     * until a check sets them.
     */
    String connect;
    String read;
    /**
     * Language-key text describing the last check's outcome, returned by getReason; null before
     * the first check.
     */
    String reason;
    
    // -------------------------------------------------------------------------
    public final static String KEY_CONNECT_MS  = "${CONTEXT_KEY_WEB_CONNECT_MS}"; 
    public final static String KEY_READ_MS     = "${CONTEXT_KEY_WEB_READ_MS}";    

    // -------------------------------------------------------------------------
    /**
     * Configures the web access check.
     * 
     * @param site The address to check.
     * @param isAccessible Whether to trigger when the site is accessible (true)
     *                or when it is not accessible (false).
     * @param validateText Optional text to search for in the resulting web site.
     */
	public void setTriggerOn(
        String site, 
        boolean isAccessible, 
        String validateText)
    {
        this.site = site;
        this.accessible = isAccessible;
        this.validateText = validateText;
    }
    
    // -------------------------------------------------------------------------
    public String getSite()
    {
        return this.site;
    }
    
    // -------------------------------------------------------------------------
    public String getValidationText()
    {
        return this.validateText;
    }
    
    // -------------------------------------------------------------------------
    public boolean getTriggerIfAccessible()
    {
        return this.accessible;
    }

    // -------------------------------------------------------------------------
    @Override public boolean isServerSideOnly()
    {
        return false;
    }

    // -------------------------------------------------------------------------
    @Override public void toMessage(Message m)
    {
        super.toMessage(m);
        // Appended in the same order that fromMessage reads them back: site, accessible,
        // validateText.
        m.append(this.site);
        m.append(this.accessible);
        m.append(this.validateText);
    }

    // -------------------------------------------------------------------------
    @Override public void fromMessage(Message m)
    {
        super.fromMessage(m);
        this.site = m.getNextString();
        this.accessible = m.getNextBoolean();
        this.validateText = m.getNextString();
    }
    
    // -------------------------------------------------------------------------
    @Override public String getReason()
    {
        return this.reason;
    }
    
    // -------------------------------------------------------------------------
    @Override public ArrayList<String> getContextKeys()
    {
        ArrayList<String> keys = new ArrayList<>();
        // Lists exactly the keys that getContext fills, so callers can ask for the timing values
        // by name.
        keys.add(KEY_CONNECT_MS);
        keys.add(KEY_READ_MS);
        return keys;
    }
    
    // -------------------------------------------------------------------------
    @Override public TypedMap getContext()
    {
        TypedMap map = new TypedMap();
        // Values are set as they stand, so a key can map to null before a check or after a read
        // failure.
        map.setString(KEY_CONNECT_MS,connect);
        map.setString(KEY_READ_MS,read);
        return map;
    }
    
    // -------------------------------------------------------------------------
    // LOGIC
    // -------------------------------------------------------------------------
    private long lastChecked = 0;
    
    // -------------------------------------------------------------------------
    @Override public void timePassed()
    {
        // With lastChecked starting at 0, the first call checks once the clock reads above 20000
        // ms; after that a check at 0 s is followed by one at 25 s but not at 15 s.
        long  now = SafeClock.currentTimeMillis();
        
        // don't poll too often
        if ((now-lastChecked) > 20000)
        {
        	// Stamped before the check, so a failing or slow check still waits the full interval
        	// before the next attempt.
        	lastChecked = now;
        	if (CentralDebugging.ALERT_WEBSITE)
        		System.out.println("[WebsiteThreshold] Checking now - more than 20s since last check.");
            
            // Becomes true only when the connection opened and any required validation passed.
            boolean   through = false;
            InputStream         in = null;
            
            try
            {
            	if (CentralDebugging.ALERT_WEBSITE)
            		System.out.println("[WebsiteThreshold] Connecting to "+this.site);
            	try
            	{
            		// Connect time runs from URL creation until the input stream is open.
            		long ms = SafeClock.currentTimeMillis();
                    URL url = new URL(this.site);
                    URLConnection conn = url.openConnection();
                    // Bounded by the polling interval so a stalled server cannot block later checks.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    in = conn.getInputStream();
                    connect = ""+(SafeClock.currentTimeMillis()-ms);
            	}
            	catch (Exception x)
            	{
            		// The reason is recorded before rethrowing so getReason explains the failure;
            		// connect keeps its previous value.
            		this.reason = "${ALERT_WEB_CONNECT_FAILED} "+x;
            		throw x;
            	}
            	
            	try
            	{
                	if (CentralDebugging.ALERT_WEBSITE)
                		System.out.println("[WebsiteThreshold] Connection successful");
                    // The body is read only when there is text to look for; otherwise an open
                    // stream alone counts as success.
                    if (validateText != null && validateText.length() > 0)
                    {
                    	if (CentralDebugging.ALERT_WEBSITE)
                    		System.out.println("[WebsiteThreshold] Checking validation text");
                        long ms = SafeClock.currentTimeMillis();
                        // The whole body is read into memory and searched with a case-sensitive
                        // contains.
                        String content = StreamUtils.readAllAsString(in);
                        read = ""+(SafeClock.currentTimeMillis()-ms);
                        if (!content.contains(validateText))
                        {
                        	if (CentralDebugging.ALERT_WEBSITE)
                        		System.out.println("[WebsiteThreshold] Validation text NOT found");
                        	this.reason = "${ALERT_WEB_VERIFY_FAILED}";
                        	throw new ValidationFailedException("Validation content not found");
                        }
                        else
                        {
                            this.reason = "${ALERT_WEB_TEXT_OK}";
                        	if (CentralDebugging.ALERT_WEBSITE)
                        		System.out.println("[WebsiteThreshold] Validation text found");
                        }
                    }
                    else
                    {
                        this.reason = "${ALERT_WEB_NOTEXT_OK}";
                    }
            	} // inner try
            	catch (ValidationFailedException x)
            	{
            		// Caught ahead of the generic handler and rethrown untouched, so the
            		// verify-failed reason is not replaced by the read-failed one.
            		throw x;
            	}
            	catch (Exception x)
            	{
            		// Clears read so the context shows no timing from an earlier, successful
            		// check.
            		read = null;
            		this.reason = "${ALERT_WEB_READ_FAILED} "+x;
            		throw x;
            	}
            	finally
            	{
            		// Closes the stream on every path, including a validation failure.
            		FileUtil.robustClose(in);
            	}
            	
                // Reached only when no exception was thrown above.
                through = true;
            } // try
            catch (ValidationFailedException x)
            {
            }
            catch (Exception x)
            {
                // couldn't find
            	if (CentralDebugging.ALERT_WEBSITE)
            	{
            		System.out.println("[WebsiteThreshold] Connection failed");
            		x.printStackTrace();
            	}
            }
            
            // Fires when the outcome matches the direction: reachable with accessible true, or
            // unreachable with accessible false; a validation miss with accessible true yields
            // false.
            boolean state = false;
            if (through && this.accessible) state = true;
            if (!through && !this.accessible) state = true;
            this.updateTriggeredState(state);
        } 
    }
}
