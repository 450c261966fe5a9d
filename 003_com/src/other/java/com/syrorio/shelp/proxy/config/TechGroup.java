/*
 * Holds the settings that one technician group shares and checks a technician's credentials
 * against that group. Those settings cover login methods, filters, concurrency, file size, speed
 * and timeout limits, two-tier email text and permissions. The group's identity is its integer ID:
 * equals and hashCode use only that ID, while compareTo and toString use the display text, which
 * an associated app profile can replace. authenticate tries each enabled method in turn (LDAP,
 * then the group password, then RADIUS), reads server-wide connection details from
 * ServerConfig.get() and records which method succeeded on the caller's LoginType.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.profiles.ClientSafeProfileResolver;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.LoginType;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.utils.authentication.AuthenticationRequest;
import com.syrorio.utils.authentication.AuthenticationResult;
import com.syrorio.utils.authentication.ChallengeFailedException;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.RadiusAuthenticationRequest;
import com.syrorio.utils.authentication.ServerAuthenticationHandler;

import java.util.ArrayList;

import javax.net.ssl.TrustManager;

import utils.radius.ChallengeHandler;

/**
 * A group represents a means of authenticating multiple technicians. You can assign restrictions and settings to a
 * group, and all technician users who login via the group (password, LDAP or RADIUS) will share those settings.
 * Any number of users can belong to one group: they will all use the same settings and have the same permissions.
 *
 */
public class TechGroup implements Comparable, TechFilterProvider {

	/**
	 * This is the only basis of equals and hashCode, and setGroupID changes it, so a group must
	 * not be re-keyed while it is held in a hash-based set or map, or it will no longer be found
	 * there.
	 */
	private int uniqueID;
	private String name;
	
	private CustomerFilter[] customerFilters;
	/**
	 * This object is final and never replaced, so callers change the filters through the object
	 * that getMachineFilters returns.
	 */
	private final CombinedMachineFilter machineFilters = new CombinedMachineFilter();
	/**
	 * Starts empty rather than null, and the RemoteAccessGroupRestrictions setter and getter store
	 * and hand out this list by reference.
	 */
	private ArrayList<ArrayList<String>> allowedMachineGroups = new ArrayList<ArrayList<String>>();
	private boolean filterByAllowedGroups = false;
	
	// password login properties
	private boolean isPassword = false;
	/**
	 * Never null: it starts as a LazyHashPassword built from a null password, and
	 * setPassword(LazyHashPassword) replaces a null argument in the same way.
	 */
	private LazyHashPassword groupHashPassword = LazyHashPassword.createWithNewPassword(null);
	
	// ldap login properties
	private boolean isLDAP = false;
	private LDAPProperties ldapProperties;
	
	// two tier authentication
	private boolean isMultiTierEmail;
	/**
	 * isValidTwoTierConfiguration requires this length to be above zero.
	 */
	private int twoTierCodeLength = 8;
	private String twoTierSubject, twoTierBody;
	private boolean multiRememberMachine = false;
	
	private boolean allowAnonymousLogins = true;
	private String associatedAppProfileID = null;

	// concurrency settings
	private int maxShGroupConcurrency = -1;
	private int maxShUserConcurrency = -1;
	private int maxSgGroupConcurrency = -1;
	private int maxSgUserConcurrency = -1;
	/**
	 * The value -1 means no file size limit, and any other value, including 0, makes
	 * isMaxFileTransferSizeLimited return true.
	 */
	private long maxFileSize = -1;
	
	/**
	 * This object stores permissions associated with users of this group.
	 */
	private TechGroupPermissions permissions;
	private long requestTimeout = 0;
	private long inactivityTimeout = -10;
	
	// group-level settings
	private String groupSpecificHostname = null;
	private String defaultSGServiceName;
	private String defaultVideoPassword;
	
	// whether this group uses special authentication protocols
	private boolean isRadius;
	private boolean isMultiTierApp;
	
	/**
	 * Read only by toString when running outside the server JVM, where toString does not look the
	 * profile up.
	 */
	private String transient_appProfileName;
	private String transient_appProfileTypeName;
	
	// network speed limits
	private boolean sessionSpeedLimited = false;
	/**
	 * Set and read separately from the sessionSpeedLimited flag, so the flag does not clear or
	 * reset this value.
	 */
	private int sessionSpeedLimitKbps;
	
	private boolean fpsLimited = false;
	private long fpsDelay;
	
	
	public TechGroup(int id, String name) {
		this.uniqueID = id;
		this.name = name;
		this.ldapProperties = new LDAPProperties();
		this.permissions = new TechGroupPermissions();
	}
	
	public boolean equals(Object o){
		if(o instanceof TechGroup){
			// Compares IDs only, so two instances with different names but the same ID are equal.
			return ((TechGroup)o).uniqueID == uniqueID;
		}
		return false;
	}
	
	public int hashCode(){
		// Consistent with equals because both use only uniqueID.
		return uniqueID;
	}
	
	public boolean isShConcurrencyLimited(){
		// Counts as limited when either the group-wide or the per-user count differs from -1; for
		// example, group -1 and user 3 gives true.
		return maxShGroupConcurrency != -1 || maxShUserConcurrency != -1;
	}
	
	public boolean isSgConcurrencyLimited(){
		return maxSgGroupConcurrency != -1 || maxSgUserConcurrency != -1;
	}
	
	public boolean isMaxFileTransferSizeLimited(){
		return maxFileSize != -1;
	}
	
	public void setMaxFileTransferSize(long maxFileSize){
		this.maxFileSize = maxFileSize;
	}
	
	public long getMaxFileTransferSize(){
		return maxFileSize;
	}
	
	public void setMaxShGroupConcurrency(int maxConcurrency){
		this.maxShGroupConcurrency = maxConcurrency;
	}

	public void setMaxShUserConcurrency(int maxConcurrency){
		this.maxShUserConcurrency = maxConcurrency;
	}
	
	public int getMaxShGroupConcurrency() {
		return maxShGroupConcurrency;
	}
	
	public int getMaxShUserConcurrency() {
		return maxShUserConcurrency;
	}

	public void setMaxSgGroupConcurrency(int maxConcurrency){
		this.maxSgGroupConcurrency = maxConcurrency;
	}

	public void setMaxSgUserConcurrency(int maxConcurrency){
		this.maxSgUserConcurrency = maxConcurrency;
	}
	
	public int getMaxSgGroupConcurrency() {
		return maxSgGroupConcurrency;
	}
	
	public int getMaxSgUserConcurrency() {
		return maxSgUserConcurrency;
	}
	
	public boolean isPassword() {
		return isPassword;
	}
	
	public void setPassword(boolean isPassword) {
		this.isPassword = isPassword;
	}

	/**
	 * Returns the hashed group password.
	 */
	public LazyHashPassword getPassword() {
		return groupHashPassword;
	}

	/**
	 * Sets the hashed group password; null resets it to an empty password.
	 */
	public void setPassword(LazyHashPassword password) {
		if(password == null){
			groupHashPassword = LazyHashPassword.createWithNewPassword(null);
		} else {
			this.groupHashPassword = password;
		}
	}
	
	public String getAssociatedAppProfileID() {
		return associatedAppProfileID;
	}
	
	public void setAssociatedAppProfileID(String profileID) {
		this.associatedAppProfileID = profileID;
	}

	public boolean isLDAP() {
		return isLDAP;
	}

	public void setLDAP(boolean isLDAP) {
		this.isLDAP = isLDAP;
	}

	public LDAPProperties getLDAPProperties() {
		return ldapProperties;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		// A group tied to an app profile shows the profile's name instead of the group's own name.
		if (getAssociatedAppProfileID() != null) {
			// On the server the profile is looked up by ID, and if the lookup returns null, the
			// generic app profile label is shown on its own, without the group name.
			if (ServerManagement.isServerJVM()) {
				AppProfile profile = ClientSafeProfileResolver.resolve(getAssociatedAppProfileID());
				if (profile != null) {
					return profile.getName();
				}
				return Language.get("APP_PROFILE");
			} else {
				// Outside the server JVM, the name set through setTransientAppProfileName is used,
				// with a fallback to the app profile label followed directly by the group name.
				if (transient_appProfileName != null) {
					return transient_appProfileName;
				}
				return Language.get("APP_PROFILE") + name;
			}
		}
		return name;
	}
	
	public CustomerFilter[] getCustomerFilters() {
		return customerFilters;
	}

	public void setAllowAnonymousLogins(boolean anonymousLogins) {
		this.allowAnonymousLogins = anonymousLogins;
	}
	
	public boolean allowAnonymousLogins() {
		return allowAnonymousLogins;
	}
	
	public boolean authenticate(TechCredentials credentials, LoginType type, ChallengeHandler challengeHandler, TrustManager[] trustManagers) throws ChallengeFailedException {
		// Passes a null TechUser, so a successful LDAP login through this overload never copies
		// directory details onto a user.
		return authenticate(credentials, type, null, challengeHandler, trustManagers);
	}
	
	/**
	 * Returns whether the specified credentials are valid. The credentials are checked against each
	 * authentication method enabled for this group, in order: LDAP, password, then RADIUS.
	 */
	public boolean authenticate(TechCredentials credentials, LoginType type, TechUser techUser,
			ChallengeHandler challengeHandler, TrustManager[] trustManagers) throws ChallengeFailedException
	{
		// LDAP Authentication
		if(isLDAP){
			// Connection, bind account and schema settings come from the server-wide config; only
			// the per-group LDAPProperties passed to authenticate below differ between groups.
			ServerConfig config = ServerConfig.get();
			System.out.println("[Authentication] Checking LDAP authentication against group " + this.getName());
			try {
				LDAPAuthenticator ldap = new LDAPAuthenticator(config.ldapHostname, config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL,
						config.ldapUsername, config.ldapPassword.getDecryptedPassword(), 
						config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks, config, trustManagers, false);
	            // Any exception thrown in this block, including one from a null challengeHandler,
	            // is caught below and logged, after which the password and RADIUS checks still
	            // run.
	            challengeHandler.sendStatusMessageKey("AUTHENTICATION_MESSAGE_LDAP");
				// A null result means the credentials were rejected, and control then falls
				// through to the next enabled method instead of returning false.
				LDAPAuthenticator.LDAPUser ldapUser = ldap.authenticate(credentials.getUsername(), credentials.getPassword(), ldapProperties);
				if (ldapUser != null) {
					// The value 3 marks an LDAP login; the password and RADIUS branches record 2
					// and 4.
					type.loginType = 3;
					/*
					 * Populate technician information from LDAP
					 */
					if (techUser != null && techUser.isAnonymous()) {
						if (ldapUser.displayName != null) {
							techUser.setDefaultName(ldapUser.displayName);
						}
						if (ldapUser.emailAddress != null) {
							techUser.setEmail(ldapUser.emailAddress);
						}
						if (ldapUser.avatar != null) {
							techUser.setAvatar(ldapUser.avatar);
						}
					}
					return true;
				}
			} catch (Exception e) {
				System.out.println("[Authentication] Group LDAP Authentication failed.");
				e.printStackTrace();
			}
		}
		
		// Password Authentication
		if(isPassword){
			System.out.println("[Authentication] Checking password authentication against group " + this.getName());
			// A match returns at once, so RADIUS is not tried; a mismatch is not final, and RADIUS
			// is still checked if it is enabled.
			if(groupHashPassword != null && groupHashPassword.matches(credentials.getPassword())){
				type.loginType = 2;
				return true;
			}
		}
		
		// RADIUS Authentication
		if(isRadius){
			System.out.println("[Authentication] Checking RADIUS authentication against group " + this.getName());
			
			ServerConfig config = ServerConfig.get();
			try {
				// Builds one request per configured RADIUS server, indexed by that server's
				// position and sharing one semaphore, so the handler can run all the requests
				// under the configured strategy and staggered timeout.
				AuthenticationRequest.RequestSempahore LOCK = new AuthenticationRequest.RequestSempahore();
				RadiusAuthenticationRequest[] authenticationRequests = new RadiusAuthenticationRequest[config.radiusConfigs.length];
				
				for (int i=0; i<config.radiusConfigs.length ; i++) {
					ServerConfig.RadiusConfig rd = config.radiusConfigs[i];
					authenticationRequests[i] = new RadiusAuthenticationRequest(i, LOCK, config.radiusAttempts,
							config.radiusTimeout, CentralDebugging.PX_SIMULATE_RADIUS);
					authenticationRequests[i].authenticationProtocol = rd.radiusAuthProtocol;
					authenticationRequests[i].port = rd.radiusPort;
					authenticationRequests[i].secret = rd.radiusSecret;
					authenticationRequests[i].hostname = rd.radiusHostname;
					authenticationRequests[i].username = credentials.getUsername();
					authenticationRequests[i].password = credentials.getPassword();
					authenticationRequests[i].challengeHandler = challengeHandler;
				}
				challengeHandler.sendStatusMessageKey("AUTHENTICATION_MESSAGE_RADIUS");
				ServerAuthenticationHandler serverAuthenticationHandler = new ServerAuthenticationHandler(ServerConfig.get().radiusStrategy, ServerConfig.get().radiusStaggeredTimeout);
				// The result is handled in three ways: success returns true with login type 4, a
				// failed challenge throws, and any other outcome returns false with the server's
				// error message stored on the LoginType.
				AuthenticationResult authenticationResult = serverAuthenticationHandler.authenticateUser(authenticationRequests);

				if(authenticationResult.authenticated){
					type.loginType = 4;
					return true;
				}else if (authenticationResult.challengeFailed) {
					throw new ChallengeFailedException(authenticationResult);
				} else {
					type.setErrorMessage(authenticationResult.errorMessage);
					return false;
				}
			} catch(Throwable t){
				// The ChallengeFailedException thrown above lands in this catch, so it is rethrown
				// here to reach the caller; every other Throwable is logged and treated as a
				// failed login.
				if (t instanceof ChallengeFailedException) {
					throw (ChallengeFailedException)t;
				}
				System.out.println("[Authentication] Unable to authenticate using RADIUS server: (" + t.getClass().getName() + ": " + t.getMessage() + ")");
				t.printStackTrace();
				return false;
			}
		}
		
		// Reached only when RADIUS is off and no earlier method succeeded, which includes the case
		// where no method is enabled at all.
		return false;
	}
	
	public TechGroupPermissions getPermissions() {
		return permissions;
	}

	public String getHostname() {
		return groupSpecificHostname;
	}

	/**
	 * Sets a group-specific hostname.
	 */
	public void setHostname(String groupSpecificHostname) {
		this.groupSpecificHostname = groupSpecificHostname;
	}

	public void setRadius(boolean useRadius) {
		this.isRadius = useRadius;
	}

	public boolean isRadius() {
		return isRadius;
	}
	
	public boolean isMultiTierApp() {
		return isMultiTierApp;
	}

	public void setMultiTierApp(boolean requireTOTP) {
		this.isMultiTierApp = requireTOTP;
	}

	public boolean isMultiTierEmail() {
		return isMultiTierEmail;
	}

	public void setMultiTierEmail(boolean isTwoTier) {
		this.isMultiTierEmail = isTwoTier;
	}

	public void setTwoTierCodeLength(int twoTierCodeLength) {
		this.twoTierCodeLength = twoTierCodeLength;
	}
	
	public void setMultiTierRememberMachine(boolean multiRememberMachine) {
		this.multiRememberMachine = multiRememberMachine;
	}

	public void setTwoTierEmail(String subject, String email) {
		setTwoTierSubject(subject);
		setTwoTierBody(email);
	}
	
	public void setTwoTierSubject(String subject) {
		this.twoTierSubject = subject;
	}
	
	public void setTwoTierBody(String body) {
		this.twoTierBody = body;
	}

	public String getTwoTierSubject() {
		return twoTierSubject;
	}

	public String getTwoTierBody() {
		return twoTierBody;
	}

	public int getTwoTierCodeLength() {
		return twoTierCodeLength;
	}

	public int compareTo(Object o) {
		// Orders groups by the text from toString rather than by ID, so two groups with equal text
		// compare as 0 even when equals is false; an argument that is not a TechGroup is compared
		// by its own toString.
		return toString().compareTo(o.toString());
	}

	public void setDefaultSGServiceName(String defaultSGServiceName) {
		this.defaultSGServiceName = defaultSGServiceName;
	}
	
	public String getDefaultSGServiceName(){
		return this.defaultSGServiceName;
	}

	public void setCustomerFilters(CustomerFilter[] customerFilters) {
		this.customerFilters = customerFilters;
	}

	public CombinedMachineFilter getMachineFilters() {
		return machineFilters;
	}
	
	public void setRemoteAccessGroupRestrictions(ArrayList<ArrayList<String>> allowed){
		allowedMachineGroups = allowed;
	}
	
	public ArrayList<ArrayList<String>> getRemoteAccessGroupRestrictions(){
		return allowedMachineGroups;
	}
	
	public void setFilterByAllowedGroups(boolean filterByAllowed){
		this.filterByAllowedGroups = filterByAllowed;
	}
	
	public boolean getFilterByAllowedGroups(){
		return filterByAllowedGroups;
	}

	public void setDefaultVideoPassword(String videoPassword) {
		this.defaultVideoPassword =  videoPassword;
	}
	
	public String getDefaultVideoPassword(){
		return defaultVideoPassword;
	}

	public void setRequestAccessTimeout(long timeout) {
		this.requestTimeout = timeout;
	}

	public void setInactivityTimeout(long timeout) {
		this.inactivityTimeout  = timeout;
	}

	public long getRequestAccessTimeout() {
		return requestTimeout;
	}
	
	public long getInactivityTimeout() {
		return inactivityTimeout;
	}
	
	public int getGroupID() {
		return uniqueID;
	}

	public boolean isValidTwoTierConfiguration(){
		// With the default length of 8 and a null or empty body this returns false; the subject is
		// not checked at all.
		return twoTierCodeLength > 0 && twoTierBody != null && twoTierBody.length() > 0;
	}

	public boolean getMultiTierRememberMachine(){
		return multiRememberMachine;
	}

	public boolean isSessionLimited(){
		return sessionSpeedLimited;
	}

	public void setSessionLimited(boolean limited){
		this.sessionSpeedLimited = limited;
	}
	
	public boolean isFPSLimited() {
		return fpsLimited;
	}
	
	public void setFPSLimited(boolean limited) {
		this.fpsLimited = limited;
	}
	
	public long getFPSDelay() {
		return fpsDelay;
	}
	
	public void setFPSDelay(long fpsDelay) {
		this.fpsDelay = fpsDelay;
	}
	
	public int getSessionLimitKbps(){
		return sessionSpeedLimitKbps;
	}
	
	public void setSessionLimitKbps(int sessionSpeedLimitKbps){
		this.sessionSpeedLimitKbps = sessionSpeedLimitKbps;
	}

	/**
	 * Changes the unique ID that identifies this group.
	 */
	public void setGroupID(int groupID){
		// Changing the ID also changes hashCode and equality for this group.
		this.uniqueID = groupID;
	}
	public void setTransientAppProfileName(String transient_appProfileName) {
		this.transient_appProfileName = transient_appProfileName;
	}
	
	public void setTransientAppProfileTypeName(String transient_appProfileTypeName) {
		this.transient_appProfileTypeName = transient_appProfileTypeName;
	}
	
	/**
	 * Replaces the LDAP properties used when authenticating against this group.
	 */
	public void setLdapProperties(LDAPProperties ldapProperties){

		// Stored as given, and authenticate passes it to the LDAP authenticator only when LDAP is
		// enabled for the group.
		this.ldapProperties = ldapProperties;
	}
	
}
