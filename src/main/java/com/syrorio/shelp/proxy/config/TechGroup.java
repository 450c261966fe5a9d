/*
 * Holds one group's settings and checks sign-in for it: filters, concurrency, speed and file-size
 * limits, permissions and authentication options. In several of these, -1 means no limit, and
 * MergedTechGroup relies on that when it combines groups. The authenticate method tries LDAP, then
 * the group password, then RADIUS, and only for the methods that are turned on. The first one that
 * succeeds writes a code into the LoginType it was given. Equality and hashing use only the
 * numeric ID, while sorting uses the display text from toString.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.ServerManagement;
import com.syrorio.profiles.ClientSafeProfileResolver;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.LoginType;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.group.TechGroupAuthenticationSettings;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.RadiusAuthenticationRequest;
import com.syrorio.utils.authentication.ServerAuthenticationHandler;

import java.util.ArrayList;

import utils.radius.ChallengeHandler;

public class TechGroup implements Comparable, TechGroupAuthenticationSettings
{
	private int uniqueID;
	private String name;
	private CustomerFilter[] customerFilters;
	private MachineFilter[] machineFilters;

	/**
	 * One list of names per entry. MergedTechGroup does not read this.
	 */
	private ArrayList<ArrayList<String>> allowedMachineGroups = new ArrayList<ArrayList<String>>();
	private boolean filterByAllowedGroups = false;

	private boolean isPassword = false;
	/**
	 * Never null: setPassword(LazyPassword) replaces null with this same empty holder.
	 */
	private LazyPassword groupPassword = new LazyPassword((String)null);

	private boolean isLDAP = false;
	private LDAPProperties ldapProperties;

	private boolean isMultiTierEmail;
	/**
	 * isValidTwoTierConfiguration requires this to be above zero.
	 */
	private int twoTierCodeLength = 8;
	private String twoTierSubject, twoTierBody;
	private boolean multiRememberMachine = false;

	private boolean allowAnonymousLogins = true;

	private String associatedAppProfileID = null;

	// Concurrency properties
	private int
		maxShGroupConcurrency = -1,
		maxShUserConcurrency = -1,
		maxSgGroupConcurrency = -1,
		maxSgUserConcurrency = -1;

	/**
	 * -1 means no size limit, as isMaxFileTransferSizeLimited checks.
	 */
	private long maxFileSize = -1;

	/**
	 * Created in the constructor and has no setter, so callers change permissions through the
	 * returned object.
	 */
	private TechGroupPermissions permissions;

	/**
	 * Minutes; MergedTechGroup ignores zero or negative values when it takes the smallest timeout.
	 */
	private long requestTimeout = 0;
	// minutes of no activity before a session is closed; 0 for never
	private long inactivityTimeout = 0;

	private String groupSpecificHostname = null;
	private String defaultSGServiceName;
	private String defaultVideoPassword;

	private boolean isRadius;

	private boolean isMultiTierApp;

	/**
	 * Used by toString only outside the server JVM, where the profile cannot be resolved.
	 */
	private String transient_appProfileName, transient_appProfileTypeName;

	private boolean sessionSpeedLimited = false;
	private int sessionSpeedLimitKbps;

	private boolean fpsLimited = false;
	/** For a group template: whether new groups start from it. */
	private boolean defaultTemplateGroup = false;
	private long fpsDelay;

	@Override
	public boolean equals(Object obj)
	{
		// Only the ID counts, so two copies with different settings but the same ID are equal.
		if(obj instanceof TechGroup)
			return ((TechGroup)obj).uniqueID == uniqueID;
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// Tied to uniqueID, which setGroupID can change; a group should not be re-numbered while
		// stored in a hash-based collection.
		return uniqueID;
	}

	public TechGroup(int uniqueID, String name)
	{
		this.uniqueID = uniqueID;
		this.name = name;
		this.ldapProperties = new LDAPProperties();
		this.permissions = new TechGroupPermissions();
	}

	public boolean isShConcurrencyLimited()
	{
		// True if either the per-group or the per-user limit is set.
		return maxShGroupConcurrency != -1 || maxShUserConcurrency != -1;
	}

	public boolean isSgConcurrencyLimited()
	{
		return maxSgGroupConcurrency != -1 || maxSgUserConcurrency != -1;
	}

	public boolean isMaxFileTransferSizeLimited()
	{
		return maxFileSize != -1;
	}

	public void setMaxFileTransferSize(long size)
	{
		// Logs only when a real limit is set and differs from the current one; the value is stored
		// either way.
		if(size != -1 && this.maxFileSize != size)
			System.out.println("[TechGroup] The maximum file transfer size has been set for " + getName() + " to " + size);

		this.maxFileSize = size;
	}

	public long getMaxFileTransferSize()
	{
		return maxFileSize;
	}

	public void setMaxShGroupConcurrency(int num)
	{
		maxShGroupConcurrency = num;
	}

	public void setMaxShUserConcurrency(int num)
	{
		maxShUserConcurrency = num;
	}

	public int getMaxShGroupConcurrency()
	{
		return maxShGroupConcurrency;
	}

	public int getMaxShUserConcurrency()
	{
		return maxShUserConcurrency;
	}

	public void setMaxSgGroupConcurrency(int num)
	{
		maxSgGroupConcurrency = num;
	}

	public void setMaxSgUserConcurrency(int num)
	{
		maxSgUserConcurrency = num;
	}

	public int getMaxSgGroupConcurrency()
	{
		return maxSgGroupConcurrency;
	}

	public int getMaxSgUserConcurrency()
	{
		return maxSgUserConcurrency;
	}

	public boolean isPassword()
	{
		return isPassword;
	}

	public void setPassword(boolean usePassword)
	{
		this.isPassword = usePassword;
	}

	public LazyPassword getPassword()
	{
		return groupPassword;
	}

	public void setPassword(LazyPassword password)
	{
		if(password == null)
			groupPassword = new LazyPassword((String)null);
		else
			groupPassword = password;
	}

	public String getAssociatedAppProfileID()
	{
		return associatedAppProfileID;
	}

	public void setAssociatedAppProfileID(String profileID)
	{
		associatedAppProfileID = profileID;
	}

	public boolean isLDAP()
	{
		return isLDAP;
	}

	public void setLDAP(boolean isLDAP)
	{
		this.isLDAP = isLDAP;
	}

	public LDAPProperties getLDAPProperties()
	{
		return ldapProperties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// Groups with no app profile show their plain name; otherwise the label depends on whether
		// the code runs in the server JVM.
		if(getAssociatedAppProfileID() != null)
		{
			if(ServerManagement.isServerJVM())
			{
				// Resolved on every call, and compareTo calls toString, so sorting many groups
				// repeats this lookup.
				AppProfile profile = ClientSafeProfileResolver.resolve(getAssociatedAppProfileID());

				if(profile != null)
				{
					if(profile.getType() != null)
						return profile.getType().getName() + " - " + profile.getName();
					else
						return Language.get("APP_PROFILE") + " - " + profile.getName();
				}
				else
				{
					return Language.get("APP_PROFILE");
				}
			}
			else
			{
				if(transient_appProfileName != null)
					return transient_appProfileTypeName + " - " + transient_appProfileName;
				else
					return Language.get("APP_PROFILE") + name;
			}
		}
		else
		{
			return name;
		}
	}

	public CustomerFilter[] getCustomerFilters()
	{
		return customerFilters;
	}

	public void setAllowAnonymousLogins(boolean allow)
	{
		allowAnonymousLogins = allow;
	}

	public boolean allowAnonymousLogins()
	{
		return allowAnonymousLogins;
	}

	/**
	 * Authenticates a user
	 *
	 * @param credentials Credentials of the user to authenticate
	 * @param type Receives the login type that succeeded
	 * @param challengeHandler Challenge handler for RADIUS
	 * @return True if the authentication was successful and false if it was not
	 */
	public boolean authenticate(TechCredentials credentials, LoginType type, ChallengeHandler challengeHandler)
	{
		return authenticate(credentials, type, null, challengeHandler);
	}

	/**
	 * Authenticates a user
	 *
	 * @param credentials Credentials of the user to authenticate
	 * @param type Receives the login type that succeeded
	 * @param tech Anonymous user to fill with LDAP details, may be null
	 * @param challengeHandler Challenge handler for RADIUS
	 * @return True if the authentication was successful and false if it was not
	 */
	public boolean authenticate(TechCredentials credentials, LoginType type, TechUser tech, ChallengeHandler challengeHandler)
	{
		// Check LDAP if enabled
		if(isLDAP)
		{
			ServerConfig config = ServerConfig.get();
			System.out.println("[Authentication] Checking LDAP authentication against group " + getName());

			try
			{
				// Connection settings come from the server-wide config; only ldapProperties is
				// specific to this group.
				LDAPAuthenticator ldap = new LDAPAuthenticator(
					config.ldapHostname,
					config.ldapPort,
					config.ldapAuthentication,
					config.ldapEnableSSL,
					config.ldapUsername,
					config.ldapPassword.getDecryptedPassword(),
					config.getLDAPGroupClass(),
					config.getLDAPLogin(),
					config.getLDAPMemberAttribute(),
					config.ldapFollowLinks
				);


				LDAPAuthenticator.LDAPUser ldapUser = ldap.authenticate(credentials.getUsername(), credentials.getPassword(), ldapProperties);
				if(ldapUser != null)
				{
					// The caller reads the result through this object, which acts as an output
					// parameter.
					type.loginType = 3;

					// Only anonymous users are filled in, and only with the fields LDAP returned
					// as non-null, so existing details are not cleared.
					if(tech != null && tech.isAnonymous())
					{
						if(ldapUser.displayName != null)
							tech.setDefaultName(ldapUser.displayName);

						if(ldapUser.emailAddress != null)
							tech.setEmail(ldapUser.emailAddress);

						if(ldapUser.avatar != null)
							tech.avatarImageBytes = ldapUser.avatar;
					}

					return true;
				}

			} catch (Exception e) {

				System.out.println("[Authentication] Group LDAP Authentication failed.");
				e.printStackTrace();
			}
		}

		// Check password if enabled
		if(isPassword)
		{
			System.out.println("[Authentication] Checking password authentication against group " + getName());
			if(groupPassword != null && groupPassword.getDecryptedPassword() != null)
			{
				// Exact, case-sensitive match; a null supplied password never matches because
				// equals returns false for null.
				if(groupPassword.getDecryptedPassword().equals(credentials.getPassword()))
				{
					type.loginType = 2;
					return true;
				}
			}
		}

		// Check RADIUS if enabled
		if(isRadius)
		{
			System.out.println("[Authentication] Checking RADIUS authentication against group " + getName());

			ServerConfig config = ServerConfig.get();

			try
			{
				// Create authentication parameters for each server
				Object LOCK = new Object();
				// One request per configured server, all sharing the same lock object and retry
				// and timeout settings; the handler's strategy decides how they are combined.
				RadiusAuthenticationRequest[] authenticationRequests = new RadiusAuthenticationRequest[config.radiusConfigs.length];
				for(int i = 0; i < config.radiusConfigs.length; ++i)
				{
					ServerConfig.RadiusConfig rd = config.radiusConfigs[i];
					authenticationRequests[i] = new RadiusAuthenticationRequest(LOCK, config.radiusAttempts, config.radiusTimeout);
					authenticationRequests[i].authenticationProtocol = rd.radiusAuthProtocol;
					authenticationRequests[i].port = rd.radiusPort;
					authenticationRequests[i].secret = rd.radiusSecret;
					authenticationRequests[i].hostname = rd.radiusHostname;
					authenticationRequests[i].username = credentials.getUsername();
					authenticationRequests[i].password = credentials.getPassword();
					authenticationRequests[i].challengeHandler = challengeHandler;
				}

				// Create the authentication handler
				ServerAuthenticationHandler serverAuthenticationHandler = new ServerAuthenticationHandler(ServerConfig.get().radiusStrategy, ServerConfig.get().radiusStaggeredTimeout);

				// Authenticate
				boolean allowed = serverAuthenticationHandler.authenticateUser(authenticationRequests);
				// A RADIUS rejection ends the check with false, since it is the last method tried.
				if(!allowed)
					return false;

				type.loginType = 4;
				return true;
			}
			catch(Throwable t)
			{
				System.out.println("[Authentication] Unable to authenticate using RADIUS server: (" + t.getClass().getName() + ": " + t.getMessage() + ")");
				t.printStackTrace();
				// Any error, including non-Exception throwables, counts as a failed login and is
				// not passed on to the caller.
				return false;
			}
		}

		// No authentication method succeeded
		return false;
	}

	public TechGroupPermissions getPermissions()
	{
		return permissions;
	}

	public String getHostname()
	{
		return groupSpecificHostname;
	}

	public void setHostname(String hostname)
	{
		this.groupSpecificHostname = hostname;
	}

	public void setRadius(boolean useRadius)
	{
		isRadius = useRadius;
	}

	public boolean isRadius()
	{
		return isRadius;
	}

	public boolean isMultiTierApp()
	{
		return isMultiTierApp;
	}

	public void setMultiTierApp(boolean requireTOTP)
	{
		this.isMultiTierApp = requireTOTP;
	}

	public boolean isMultiTierEmail()
	{
		return isMultiTierEmail;
	}

	/**
	 * The group keeps its sign-in settings itself, so there is always a set to return, whatever
	 * createIfMissing says.
	 */
	public TechGroupAuthenticationSettings getAuthenticationSettings(boolean createIfMissing)
	{
		return this;
	}

	public void setMultiTierEmail(boolean isTwoTier)
	{
		this.isMultiTierEmail = isTwoTier;
	}

	public void setTwoTierCodeLength(int length)
	{
		this.twoTierCodeLength = length;
	}

	public void setMultiTierRememberMachine(boolean remember) {
		this.multiRememberMachine = remember;
	}

	public void setTwoTierEmail(String subject, String body)
	{
		this.twoTierSubject = subject;
		this.twoTierBody = body;
	}

	public String getTwoTierSubject()
	{
		return twoTierSubject;
	}

	public String getTwoTierBody()
	{
		return twoTierBody;
	}

	public int getTwoTierCodeLength()
	{
		return twoTierCodeLength;
	}

	@Override
	public int compareTo(Object arg0)
	{
		// Sorts by display label, not ID, so two groups with the same label compare as 0 even when
		// equals is false.
		return toString().compareTo(arg0.toString());
	}

	public void setDefaultSGServiceName(String defaultServiceName)
	{
		defaultSGServiceName = defaultServiceName;
	}

	public String getDefaultSGServiceName()
	{
		return defaultSGServiceName;
	}

	public void setCustomerFilters(CustomerFilter[] filters)
	{
		this.customerFilters = filters;
	}

	public MachineFilter[] getMachineFilters()
	{
		return machineFilters;
	}

	public void setMachineFilters(MachineFilter[] filters)
	{
		machineFilters = filters;
	}

	public void setRemoteAccessGroupRestrictions(ArrayList<ArrayList<String>> allowed) {
		// Stored by reference; later changes to the caller's list show here.
		this.allowedMachineGroups = allowed;
	}

	public ArrayList<ArrayList<String>> getRemoteAccessGroupRestrictions() {
		return allowedMachineGroups;
	}

	public void setFilterByAllowedGroups(boolean b) {
		this.filterByAllowedGroups = b;
	}

	public boolean getFilterByAllowedGroups() {
		return filterByAllowedGroups;
	}

	public void setDefaultTemplateGroup(boolean defaultTemplateGroup)
	{
		this.defaultTemplateGroup = defaultTemplateGroup;
	}

	public boolean isDefaultTemplateGroup()
	{
		return defaultTemplateGroup;
	}

	public void setDefaultVideoPassword(String password)
	{
		defaultVideoPassword = password;
	}

	public String getDefaultVideoPassword()
	{
		return defaultVideoPassword;
	}

	public void setRequestAccessTimeout(long minutes)
	{
		requestTimeout = minutes;
	}

	public long getRequestAccessTimeout()
	{
		return requestTimeout;
	}

	public long getInactivityTimeout()
	{
		return inactivityTimeout;
	}

	public int getGroupID()
	{
		return uniqueID;
	}

	public boolean isValidTwoTierConfiguration()
	{
		// Needs a positive code length and a non-empty body; the subject is not checked. With the
		// default length 8 and no body set, this returns false.
		return twoTierCodeLength > 0 && twoTierBody != null && twoTierBody.length() > 0;
	}

	public boolean getMultiTierRememberMachine() {
		return this.multiRememberMachine;
	}

	public boolean isSessionLimited() {
		return sessionSpeedLimited;
	}

	public void setSessionLimited(boolean limited) {
		sessionSpeedLimited = limited;
	}

	public boolean isFPSLimited() {
		return fpsLimited;
	}

	public void setFPSLimited(boolean limited) {
		fpsLimited = limited;
	}

	public long getFPSDelay() {
		return fpsDelay;
	}

	public void setFPSDelay(long fpsDelay) {
		this.fpsDelay = fpsDelay;
	}

	public int getSessionLimitKbps() {
		return sessionSpeedLimitKbps;
	}

	public void setSessionLimitKbps(int sessionSpeedLimitKbps) {
		this.sessionSpeedLimitKbps = sessionSpeedLimitKbps;
	}

	public void setGroupID(int groupID) {
		// Changes the value used by equals, hashCode and MergedTechGroup's ID lookups.
		this.uniqueID = groupID;
	}

	public void setTransientAppProfileName(String transient_appProfileName) {
		this.transient_appProfileName = transient_appProfileName;
	}
	public void setTransientAppProfileTypeName(String transient_appProfileTypeName) {
		this.transient_appProfileTypeName = transient_appProfileTypeName;
	}

	/**
	 * Replaces the object the constructor created, and the new one is passed to LDAP in
	 * authenticate.
	 */
	public void setLdapProperties(LDAPProperties ldapProperties) {
		this.ldapProperties = ldapProperties;
	}
}
