/*
 * Holds string constants for update URL suffixes, application bundle names, the virtual apps
 * inside those bundles, a macOS technician bundle identifier and the remote access service name.
 * Three bundle names and the service name come from OemBranding, so they change with that class;
 * the rest are fixed literals.
 */
package build;

import com.syrorio.shelp.licence.OemBranding;

public class BuildConstants {

  public static final String UPDATE_URL_SUFFIX_SG = "access";
  public static final String UPDATE_URL_SUFFIX_CUST = "customer";
  public static final String UPDATE_URL_SUFFIX_TECH = "technician";
  public static final String UPDATE_URL_SUFFIX_PRESENT = "present";
  /**
   * UPDATE_URL_ALL lists these five suffixes in this order, so a new suffix must also be added to
   * that array to be included.
   */
  public static final String UPDATE_URL_SUFFIX_GROUPACCESS = "groupaccess";

  /**
   * List of all update URL suffixes
   */
  public static final String[] UPDATE_URL_ALL = new String[]{UPDATE_URL_SUFFIX_SG, UPDATE_URL_SUFFIX_CUST, UPDATE_URL_SUFFIX_TECH, UPDATE_URL_SUFFIX_PRESENT, UPDATE_URL_SUFFIX_GROUPACCESS};

  /**
   * The bundle names and REMOTE_ACCESS_SERVICE_NAME are copied from OemBranding when this class
   * initialises.
   */
  public static final String BUNDLE_SG_SERVICE = OemBranding.OEM_ACCESS_APP_NAME;
  public static final String BUNDLE_CUSTOMER = OemBranding.OEM_SUPPORT_APP_NAME;
  public static final String BUNDLE_TECHNICIAN = OemBranding.OEM_TECHNICIAN_APP_NAME;


  /**
   * Virtual app names, grouped by prefix under the bundle constant they extend.
   */
  public static final String BUNDLE_TECHNICIAN_VAPP_SESSIONUI = "SessionUI";
  public static final String BUNDLE_TECHNICIAN_VAPP_HEADLESSSESSIONUI = "HeadlessSessionUI";

  public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SERVICE = "Remote Access Service";
  public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MONITORING = "Remote Access Monitoring";
  public static final String BUNDLE_SG_SERVICE_VAPP_STOP_REMOTE_ACCESS_SERVICE = "Stop Remote Access Service";
  public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_CONFIGURE = "Remote Access Configure";
  public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_SESSION = "Remote Access Session";
  public static final String BUNDLE_SG_SERVICE_VAPP_REMOTE_ACCESS_MANAGEMENT = "Manage Remote Access Service";
  /**
   * Unlike the other service entries, this name is one identifier without spaces.
   */
  public static final String BUNDLE_SG_SERVICE_VAPP_UNINSTALLER = "DortaNixPostUninstallApp";
  public static final String BUNDLE_SG_SERVICE_VAPP_RESTART_SERVICE = "Remote Access Restart";

  public static final String OSX_BUNDLE_TECHNICIAN = "dortanix.osx.QuaneVikTechnician";

  public static final String REMOTE_ACCESS_SERVICE_NAME = OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME;
}
