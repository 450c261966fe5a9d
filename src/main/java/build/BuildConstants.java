package build;

import com.syrorio.shelp.licence.OemBranding;

public class BuildConstants 
{
	/**
	 * The suffix attached to the update URL for this instance.
	 * @see #UPDATE_URL_ALL
	 */
	public static final String UPDATE_URL_SUFFIX_SG = "access";
	/**
	 * The suffix attached to the update URL for this instance.
	 * @see #UPDATE_URL_ALL
	 */
	public static final String UPDATE_URL_SUFFIX_CUST = "customer";
	/**
	 * The suffix attached to the update URL for this instance.
	 * @see #UPDATE_URL_ALL
	 */
	public static final String UPDATE_URL_SUFFIX_TECH = "technician";
	/**
	 * The suffix attached to the update URL for this instance.
	 * @see #UPDATE_URL_ALL
	 */
	public static final String UPDATE_URL_SUFFIX_PRESENT = "present";
	/**
	 * The suffix attached to the update URL for this instance.
	 * @see #UPDATE_URL_ALL
	 */
	public static final String UPDATE_URL_SUFFIX_GROUPACCESS = "groupaccess";
	
	/**
	 * A list of all the update suffixes included in this instance.
	 */
	public static final String[] UPDATE_URL_ALL = {
		UPDATE_URL_SUFFIX_SG,
		UPDATE_URL_SUFFIX_CUST,
		UPDATE_URL_SUFFIX_TECH,
		UPDATE_URL_SUFFIX_PRESENT,
		UPDATE_URL_SUFFIX_GROUPACCESS,
	};
	
	/**
	 * The name of auxillary bundle.
	 */
	public static final String BUNDLE_SG_SERVICE = OemBranding.OEM_ACCESS_APP_NAME;
	/**
	 * The name of auxillary bundle.
	 */
	public static final String BUNDLE_CUSTOMER = OemBranding.OEM_SUPPORT_APP_NAME;
	/**
	 * The name of auxillary bundle.
	 */
	public static final String BUNDLE_TECHNICIAN = OemBranding.OEM_TECHNICIAN_APP_NAME;
	public static final String BUNDLE_TECHNICIAN_VAPP_SESSIONUI
	    = "SessionUI";
	public static final String BUNDLE_TECHNICIAN_VAPP_HEADLESSSESSIONUI
	    = "HeadlessSessionUI";
	
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SERVICE
	    = "Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MONITORING
	    = "Remote Access Monitoring";
	public static final String BUNDLE_SG_SERVICE_VAPP_STOP_REMOTE_ACCESS_SERVICE
	    = "Stop Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE
	    = "Remote Access Configure";
	public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SESSION
	    = "Remote Access Session";
    public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MANAGEMENT
        = "Manage Remote Access Service";
	public static final String BUNDLE_SG_SERVICE_VAPP_UNINSTALLER 
	    = "DortaNixPostUninstallApp"; 
	public static final String OSX_BUNDLE_TECHNICIAN
	    = "dortanix.osx.QuaneVikTechnician";
	/**
	 * Taken from OemBranding like the bundle names, so the service name follows the branding.
	 */
	public static final String REMOTE_ACCESS_SERVICE_NAME = OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME;

	
	
	
	
}
