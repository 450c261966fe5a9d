/*
 * Holds one technician account: an ID, a display name, login and email wrapped in
 * LazyEncryptedPassword, a hashed password, the groups the user belongs to and the groups they may
 * administer, plus per-account customer and machine filters. Authentication checks the enabled
 * flag and expiry first, then the local password, then asks each group in turn. Every visibility
 * check for customers and machines goes through the private static canLoggedInTechUserSee, which
 * combines the account filters with the filters of each group in a MergedTechGroup. Group arrays
 * are never changed in place; add and remove build a new array and swap it in. The avatar is
 * cached in memory and, on the server JVM, stored encrypted under
 * configuration/technicians/<uniqueID>.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.CommonEncryptors;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.proxy.LoginType;
import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.utils.authentication.ChallengeFailedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;

import utils.files.FileUtil;
import utils.radius.ChallengeHandler;
import utils.xml.XML14Util;

/**
 * Equality and ordering use different keys: equals compares uniqueID only, while compareTo
 * compares the toString text, so two equal users can still sort apart.
 */
public class TechUser implements Comparable<TechUser>,TechFilterProvider {

	/**
	 * Reserved IDs; QUANEVIK_ADMIN_ID is the single user ID that isServerAdmin accepts.
	 */
	public static final int ANONYMOUS_ID=-2,
							UNKNOWN_ID=-1,
							QUANEVIK_ADMIN_ID=0,
							QUANEVIK_ADMIN_GROUP_ID=2000001,
							ADMIN_GROUP_ID=2000002;

	//should be unique for a technician.
	private int uniqueID;

	/**
	 * May be null, in which case getDefaultName falls back to the decrypted login.
	 */
	private LazyEncryptedPassword displayName;
	private LazyEncryptedPassword login;
	
	/**
	 * May be null; authenticate then skips the local password check and goes straight to group
	 * authentication.
	 */
	private LazyHashPassword techHashedPassword;
	private LazyEncryptedPassword emailAddress;
	/**
	 * Account-level filters passed to canLoggedInTechUserSee for customers; starts as an empty
	 * array, not null.
	 */
	private CustomerFilter[] customerFilters = new CustomerFilter[]{};
	/**
	 * Final, so callers change it through getMachineFilters; its mode (show all, simple or
	 * advanced) decides which account filter canLoggedInTechUserSeeMachine passes on.
	 */
	private final CombinedMachineFilter machineFilters = new CombinedMachineFilter();
	/**
	 * Public and replaceable through setGroups; several methods guard against a null array here.
	 */
	public TechGroup[] groups = new TechGroup[]{}; 
	public TechGroup[] groupsUserCanAdmin = new TechGroup[]{};
	
	/**
	 * Filled lazily by getAvatar or directly by setAvatar; not serialized.
	 */
	public transient byte[] avatarImageBytes = null;
	private boolean isAnonymous;
	private boolean allowLocallyAuthenticatedLogins = true;
	private boolean accountEnabled = true; //by default this user is enabled
	/**
	 * Expiry in epoch milliseconds; 0 or any negative value means the account never times out.
	 */
	private long enabledUntilTime = 0;


	/*
	 * When true the technician only appears in the list of Multi-tier Apps Client profile.
	 */
	private boolean isForAppProfilesOnly = false;
	
	/**
	 * Each string is wrapped in a fresh LazyEncryptedPassword, so the name, login and email
	 * wrapper fields are all set here even when a string is null.
	 */
	public TechUser(int uniqueID, String defaultName, String login, LazyHashPassword hashedPassword, String emailAddress, boolean isAnonymous, boolean allowLocalAuth, boolean enabled) {
		this(uniqueID, new LazyEncryptedPassword(defaultName), 
				new LazyEncryptedPassword(login), 
				hashedPassword, 
				new LazyEncryptedPassword(emailAddress),
				isAnonymous,
				allowLocalAuth,
				enabled);
	}

	/**
	 * Stores the wrappers as given; a null defaultName makes getDefaultName use the login instead.
	 */
	public TechUser(int uniqueID, LazyEncryptedPassword defaultName, LazyEncryptedPassword login, LazyHashPassword hashedPassword, LazyEncryptedPassword emailAddress, boolean isAnonymous, boolean allowLocalAuth, boolean enabled) {
		super();
		this.uniqueID = uniqueID;

		this.displayName = defaultName;
		this.login = login;
		this.techHashedPassword = hashedPassword;
		this.accountEnabled = enabled;
		this.emailAddress = emailAddress;
		this.isAnonymous = isAnonymous;
		this.allowLocallyAuthenticatedLogins = allowLocalAuth;
	}

	/**
	 * Sets only the ID. login stays null, so setLogin must be called before getLogin,
	 * getDefaultName, toString or authenticate, which dereference it.
	 */
	public TechUser(int uniqueID) {
		this.uniqueID = uniqueID;
	}

	/**
	 * Two accounts with the same uniqueID are equal even if their names, logins or groups differ.
	 */
	public boolean equals(Object user){
		if(user instanceof TechUser){
			if(((TechUser)user).uniqueID==this.uniqueID){
				return true;
			}
		}
		return false;
	}

	public int getUserID(){
		return this.uniqueID;
	}

	/*
	 * Super Admin user is allowed to do everything.
	 */
	public boolean isServerAdmin() {
		// Only the account with ID QUANEVIK_ADMIN_ID counts as server admin here. Group
		// permissions are checked separately in canAdministerServer.
		return this.uniqueID==QUANEVIK_ADMIN_ID;
	}
	
	public boolean isAnonymous(){
		return this.isAnonymous;
	}
	
	public boolean allowLocallyAuthenticatedLogins(){
		return allowLocallyAuthenticatedLogins;
	}
	
	public boolean isForAppProfilesOnly() {
		return isForAppProfilesOnly;
	}

	
	public void setIsForAppProfilesOnly(boolean isForAppProfilesOnly) {
		this.isForAppProfilesOnly = isForAppProfilesOnly;
	}
	
	public CombinedMachineFilter getMachineFilters() {
		return this.machineFilters;
	}

	public CustomerFilter[] getCustomerFilters() {
		return customerFilters;
	}

	/**
	 * Returns the display name, or the login if no display name is set
	 */
	public String getDefaultName(){
		if(displayName==null){
			return login.getDecryptedPassword();
		}
		return displayName.getDecryptedPassword();
	}
	
	/**
	 * Grants access when the user has no groups at all; otherwise at least one group must allow
	 * remote support. Example: groups [A without the permission, B with it] gives true.
	 */
	public boolean canUseSH(){
		//a user without groups is allowed
		boolean canDo=true;
		if(groups!=null && groups.length>0){
			canDo=false;
			for(TechGroup group:groups){
				if(group.getPermissions().canRemoteSupport()){
					canDo=true;
					break;
				}
			}
		}
		return canDo;
	}

	/**
	 * Same rule as canUseSH, but checked against the canRemoteAccess permission.
	 */
	public boolean canUseSG(){
		//a user without groups is allowed
		boolean canDo=true;
		if(groups!=null && groups.length>0){
			canDo=false;
			for(TechGroup group:groups){
				if(group.getPermissions().canRemoteAccess()){
					canDo=true;
					break;
				}
			}
		}
		return canDo;
	}

	/**
	 * Reuses the existing wrapper when present, so the object returned by getDefaultNameEncrypted
	 * stays the same instance.
	 */
	public void setDefaultName(String name){
		if(displayName==null){
			displayName = new LazyEncryptedPassword(name);
		}else{
			displayName.setDecryptedPassword(name);
		}
	}

	public String getLogin(){
		return login.getDecryptedPassword();
	}

	public void setLogin(String login){
		if(this.login==null){
			this.login = new LazyEncryptedPassword(login);
		}else{
			this.login.setDecryptedPassword(login);
		}
	}

	/**
	 * @return Returns the hashed password
	 */
	public LazyHashPassword getPassword() {
		return this.techHashedPassword;
	}

	public void setGroups(TechGroup[] groups){
		this.groups = groups;
	}

	public TechGroup[] getGroups(){
		return this.groups;
	}
	
	public void setGroupsToAdmin(TechGroup[] groups){
		this.groupsUserCanAdmin = groups;
	}
	
	public TechGroup[] getGroupsToAdmin(){
		return this.groupsUserCanAdmin;
	}
	
	/**
	 * True when the admin array is non-null and holds at least one group.
	 */
	public boolean canAdministerGroups(){
		return groupsUserCanAdmin!=null && groupsUserCanAdmin.length>0;
	}

	/*
	 * Only returns the first group; use getGroups() when the technician may be in multiple groups.
	 */
	public TechGroup getFirstGroup(){
		if(groups==null || groups.length==0){
			return null;
		}
		return groups[0];
	}
	
	/**
	 * With exactly one group, that group is returned whatever the context. With several groups,
	 * the context is returned if the user is in it (matched by group ID), otherwise the first
	 * group. With none, the result is null. Example: groups [A, B] with context B gives B; with
	 * context C it gives A. groups must not be null here.
	 */
	public TechGroup resolveChosenGroupToNamedGroup(TechGroup loggedInContext) {
		if(groups.length == 1){
			return groups[0];
		}else if(loggedInContext != null && this.isInGroup(loggedInContext)){
			return loggedInContext;
		}else if(groups.length > 0){
			return groups[0];
		}
		
		return null;
	}

	public void setPassword(LazyHashPassword password) {
		this.techHashedPassword = password;
	}


	/**
	 * Produces text such as Ann - ann01  [ G1, G2 ]. The group part is left out when the user has
	 * no groups.
	 */
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append(getDefaultName());
		if(login!=null){
			buffer.append(" - ").append(getLogin());
		}
		if(groups==null || groups.length==0){
			return buffer.toString();
		}
		buffer.append("  [ ");
		for(int i=0;i<groups.length;i++){
			if(i>0){
				buffer.append(", ");
			}
			buffer.append(groups[i].toString());
		}
		buffer.append(" ]");
		return buffer.toString();
	}

	/**
	 * Sorting is therefore by display name, then login, then group list, all compared as one
	 * string.
	 */
	@Override
	public int compareTo(TechUser o) {
		return this.toString().compareTo(o.toString());
	}


	/**
	 * Simple email address
	 */
	public String getEmail() {
		// Null only when no email wrapper exists; otherwise whatever the wrapper decrypts to.
		if(emailAddress!=null){
			return emailAddress.getDecryptedPassword();
		}
		return null;
	}


	public void setEmail(String emailAddress) {
		if(this.emailAddress==null){
			this.emailAddress = new LazyEncryptedPassword(emailAddress);
		}else{
			this.emailAddress.setDecryptedPassword(emailAddress);
		}
	}

	/*
	 *  "Display Name" <user@example.com>
	 *  
	 *  For getting addresses for Sending emails.
	 */
	public String getFullEmailAddress() {		
		if(emailAddress!=null){
			String emailAddressStr=emailAddress.getDecryptedPassword();
			if(emailAddressStr!=null && emailAddressStr.length()>0){
				if(emailAddressStr.indexOf('<')==-1){
					return "\"" + getDefaultName() + "\" <" + getEmail() + ">";
				}else{
					return emailAddressStr;
				}
			}
		}
		
		//The user doesn't have an email address, use the sender from the main config.
		return "\"" + ServerConfig.get().smtpFromName + "\" <" + ServerConfig.get().smtpFromEmail + ">";
	}

	/**
	 * For technician changing groups
	 * @param group
	 */
	public void removeGroup(TechGroup group) {
		if(groups==null){
			return;
		}
		// Admin rights for the group are removed first, so a user never administers a group they
		// have left.
		if(isInGroup(group)){
			removeGroupToAdminister(group);
			// Sizing by length-1 relies on addGroup never storing the same group twice, so exactly
			// one entry is dropped.
			TechGroup[] newTechGroups = new TechGroup[groups.length-1];
			int count=0;
			for(TechGroup g:groups){
				if(!group.equals(g)){
					newTechGroups[count++] = g;
				}
			}
			groups = newTechGroups;
		}
	}

	/**
	 * For technician changing groups
	 * @param group
	 */
	public void addGroup(TechGroup group) {
		// A null array is turned into an empty one so the copy below works; a group whose ID is
		// already present is not added again.
		if(groups== null){
			groups = new TechGroup[0];
		}
		if(isInGroup(group)==false){
			TechGroup[] newTechGroups = new TechGroup[groups.length+1];
			System.arraycopy(groups, 0, newTechGroups, 0, groups.length);
			newTechGroups[groups.length] = group;
			groups = newTechGroups;
		}
	}

	/**
	 * Checks if the technician is a member of a supplied group.
	 * @param group
	 * @return
	 */
	public boolean isInGroup(TechGroup group) {
		// Matches on group ID, so a separate TechGroup instance with the same ID still counts as
		// membership.
		return isInGroup(group.getGroupID());
	}
	
	/**
	 * Checks if the technician is a member of any of the groups in the merged group instance.
	 * @param group
	 * @return
	 */

	public boolean isInGroup(MergedTechGroup group){
		// True if any of the user's own groups has an ID contained in the merged group.
		if(groups==null){
			return false;
		}
		for(TechGroup thisGroup:groups){
			if(group.containsGroupByIntID(thisGroup.getGroupID())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the technician is a member of the group by a supplied groupID.
	 * @param techGroupID
	 * @return
	 */
	public boolean isInGroup(int techGroupID){
		if(groups==null){
			return false;
		}		
		for(TechGroup group:groups){
			if(group.getGroupID()==techGroupID){
				return true;
			}
		}
		return false;
	}

	/**
	 * Authenticates the account, or the group it is in.
	 * @param credentials
	 * @return
	 * @throws ChallengeFailedException 
	 */
	public boolean authenticate(TechCredentials credentials, LoginType type, ChallengeHandler challengeHandler, TrustManager[] sessionTrustManagers) {
		// Checks run in a fixed order: account enabled and not expired, then exact login match,
		// then the local hash if local logins are allowed, then each group in array order. The
		// first success wins. A local success sets type.loginType to 1.
		if(isAccountEnabledAndNotTimedOut()==false){
			System.out.println("[Authentication] Technician '" + credentials + "' account disabled or timed out.");
			return false;
		}

		// String.equals, so the login comparison is case-sensitive.
		if(credentials.getUsername().equals(getLogin())==false){
			return false;
		}
		System.out.println("[Authentication] Technician '" + credentials + "' found.");
		if(allowLocallyAuthenticatedLogins()){
			if(getPassword()!=null && getPassword().matches(credentials.getPassword())){
				//logged in using local authentication
				type.loginType = 1;
				return true;
			}else{
				System.out.println("[Authentication] Password mismatch - checking group level authentication.");
			}
		}else{
			System.out.println("[Authentication] Tech user " + credentials + " is not allowed to log in with QuaneVik credentials - checking group level authentication.");
		}

		// Reached when there is no local hash, the password did not match, or local logins are
		// turned off for this account.
		TechGroup[] techgroups = getGroups();
		for (TechGroup techgroup : techgroups) {
			if (techgroup.authenticate(credentials, type, challengeHandler)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks against all of the user's groups merged together, not against the group used at
	 * login.
	 */
	public boolean canTechUserSeeCustomerFromAnyGroup(Customer customer){
		MergedTechGroup group = getMergedTechGroupInstance();
		return canLoggedInTechUserSeeCustomer(customer, group);
	}
	
	public boolean canTechUserSeeMachineFromAnyGroup(Machine m){
		MergedTechGroup group = getMergedTechGroupInstance();
		return canLoggedInTechUserSeeMachine(m, group);
	}

	/**
	 * When viewing the customers machines
	 * @param customer
	 * @return
	 */
	public boolean canLoggedInTechUserSeeCustomer(Customer customer, MergedTechGroup loggedInContext) {
		// One-time technician filters on the customer take priority. If they exist and leave out
		// this user, the customer is hidden whatever the account or group filters say.
		if(customer.hasOneTimeTechFilters() && customer.includesTechnicianInFilter(this, loggedInContext) == false){
			return false; //skip the customer, not meant for us.
		}
		
		//not one time filter, use account filters
		return canLoggedInTechUserSee(customer, customerFilters, null, loggedInContext);
	}

	/**
	 * Decides in three stages. First the account filters: the first one that matches settles the
	 * result. Next, for machines only, the simple filter. Then tallies over each group in the
	 * merged group. If any group filter was counted, group results decide and the account default
	 * is ignored. If there are only account filters, their default decides. If there are no
	 * filters at all, the item is shown.
	 */
	private static boolean canLoggedInTechUserSee(AbstractMachine customerOrMachine, Filter[] accountFilters, SimpleMachineFilter accountSimpleFilter, MergedTechGroup group){
		boolean defaultIsShow = true;
		int totalFilters = 0;
		if(accountFilters!=null){
			for(Filter filter:accountFilters){
				totalFilters++;
				// First match wins; filter order therefore matters.
				if(filter.include(customerOrMachine)){
					return filter.isShow();
				}
				// A show filter that did not match means the account works as an allow list, so
				// anything left unmatched defaults to hidden. Example: account filters [show X]
				// and item Y, with no group filters, give false.
				if(filter.isShow()){
					defaultIsShow = false;
				}
			}
		}
		//Only machines can have simple filters
		if(accountSimpleFilter!=null && customerOrMachine instanceof Machine){
			if(accountSimpleFilter.isEmpty()==false){
				totalFilters++;
				Machine machine = (Machine)customerOrMachine;
				// Null means no rule in the simple filter matched this machine.
				Boolean result = accountSimpleFilter.getStateFor(machine, true);
				if(result!=null){
					return result;
				}
				// Any include rule turns the simple filter into an allow list, so unmatched
				// machines default to hidden.
				if(accountSimpleFilter.containsAnyIncludes()){
					defaultIsShow = false;
				}
			}
		}

		int numGroups = 0;
		int totalGroupFilters = 0;
		int groupFiltersDefaultShow=0;
		int countGroupFiltersThatShow = 0;
		int countGroupFiltersThatHide = 0;
		
		if(group!=null){
			// numGroups counts every group, including those skipped by continue below.
			for(TechGroup aGroup:group){
				numGroups++;
				//stays true while the group's filters are all hide filters
				boolean isDefaultFiltersShow = true;
				Filter[] filters = null;
				SimpleMachineFilter simpleFilter = null;
				if(customerOrMachine instanceof Customer){
					filters = aGroup.getCustomerFilters();
				}else if (customerOrMachine instanceof Machine){
					Machine machine = (Machine)customerOrMachine;
					// Groups keep a list of advanced filters; none means every machine is shown.
					CombinedMachineFilter machineFilters = new CombinedMachineFilter();
					if(aGroup.getMachineFilters()!=null && aGroup.getMachineFilters().length>0){
						machineFilters.setType(CombinedMachineFilter.TYPE_ADVANCED);
						machineFilters.setAdvancedFilters(aGroup.getMachineFilters());
					}
					if(machineFilters.showAllMachines()){
						filters = null;
						simpleFilter = null;
					}else if(machineFilters.useSimpleFilter()){
						filters = null;
						simpleFilter = machineFilters.getSimpleMachineFilter();
					}else if(machineFilters.useAdvancedFilter()){
						simpleFilter = null; 
						filters = machineFilters.getAdvancedFilters();
					}
					// When a group filters by allowed groups, the machine is shown at once if its
					// group path equals any restriction list element by element at the same
					// length. Otherwise the whole group is skipped and adds nothing to the
					// tallies. Example: restriction [Sales, EU] matches the machine path [Sales,
					// EU] but not [Sales].
					if(aGroup.getFilterByAllowedGroups()){
						ArrayList<ArrayList<String>> groupRestrictions = aGroup.getRemoteAccessGroupRestrictions();
						String[] machineGroup = machine.getMachineName().getGroup();
						if(machineGroup!=null){
							for(ArrayList<String> group2:groupRestrictions){
								if(group2.size()==machineGroup.length){
									boolean match = true;
									for(int i=0;i<group2.size();i++){
										if(group2.get(i).equals(machineGroup[i])==false){
											match=false;
											break;
										}
									}
									if(match){
										// Returns straight away, before other groups are looked at
										// and regardless of any account hide result.
										return true;
									}
								}
							}
						}
						continue;
					}
					
					if(simpleFilter!=null){
						// An empty simple filter counts as a default show and does not add to
						// totalGroupFilters.
						if(simpleFilter.isEmpty()){
							groupFiltersDefaultShow++;
						}else{
							totalGroupFilters++;
							Boolean result = simpleFilter.getStateFor(machine, true);

							if(result!=null){
								if(result){
									countGroupFiltersThatShow++;
								}else{
									countGroupFiltersThatHide++;
								}
							}else{
								// With no include rules, an unmatched machine falls back to being
								// shown for this group.
								if(simpleFilter.containsAnyIncludes()==false){
									groupFiltersDefaultShow++;
								}
							}
	
						}
					}
				}				
				// Within one group, the first matching filter decides and stops the loop, so each
				// group adds at most one show or hide.
				if(filters!=null && filters.length>0){
					for(Filter filter:filters){
						totalGroupFilters++;
						if(filter.include(customerOrMachine)){
							if(filter.isShow()){
								countGroupFiltersThatShow++;
								isDefaultFiltersShow=false;
							}else{
								countGroupFiltersThatHide++;
							}
							break; //stop now we've found one
						}
						if(filter.isShow()){
							isDefaultFiltersShow = false;
						}
					}
					// Still true when no show filter was passed up to and including a match, so a
					// group with only hide filters also counts as a default show.
					if(isDefaultFiltersShow){
						groupFiltersDefaultShow++;
					}
				}
				// A group with no filters of either kind also counts as a default show.
				if(filters==null && simpleFilter==null){
					groupFiltersDefaultShow++;
				}
			}
		}

		// Any explicit show beats any explicit hide, and an explicit hide beats a default show.
		// Example: group 1 has a matching hide filter (hide=1, defaultShow=1) and group 2 has no
		// filters (defaultShow=2), with total=1; hide is greater than 0, so the result is false.
		if(totalFilters > 0 || totalGroupFilters > 0){
			if(totalGroupFilters > 0){
				//if there are any groups which explicitly say show - show
				if(countGroupFiltersThatShow>0){
					return true;
				}
				//if there are any groups which explicitly say hide - hide
				if(countGroupFiltersThatHide>0){
					return false;
				}
				//if there are any groups which default to show - show
				if(groupFiltersDefaultShow>0){
					return true;
				}
				//otherwise hide
				return false;
			}else{
				//just use the account defaults
				return defaultIsShow;
			}
		}

		// No account filters and no counted group filters: the item is visible.
		return true;
	}

	/**
	 * When viewing machines
	 * @param machine
	 * @return
	 */
	public boolean canLoggedInTechUserSeeMachine(Machine machine, MergedTechGroup loggedInContext) {
		// The machine filter mode picks which account filters are passed on; group filters are
		// applied in every mode.
		if(machineFilters.showAllMachines()){
			return canLoggedInTechUserSee(machine, null, null, loggedInContext);
		}
		if(machineFilters.useSimpleFilter()){
			return canLoggedInTechUserSee(machine, null, machineFilters.getSimpleMachineFilter(), loggedInContext); 
		}
		return canLoggedInTechUserSee(machine, machineFilters.getAdvancedFilters(), null, loggedInContext); 
	}







	/**
	 * @return Returns userGroups as a comma separated String.
	 */
	public String getGroupsAsString() {
		// Returns an empty string, never null, when there are no groups.
		if(groups==null || groups.length==0){
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		for(int i=0;i<groups.length;i++){
			TechGroup group = groups[i];
			if(i>0){
				buffer.append(",");
			}
			buffer.append(group.getName());
		}
		return buffer.toString();
	}




	/**
	 * Builds the session view of this user. Settings tied to the login context are copied only
	 * when loggedInGroup is non-null, and the speed and FPS limits only when their flags are set;
	 * otherwise TransientTechUser keeps its own defaults.
	 */
	public TransientTechUser getTransientProperties(MergedTechGroup loggedInGroup, LoginType loginType) {
		TransientTechUser user = new TransientTechUser();
		user.username = this.getLogin();
		user.uniqueID=this.uniqueID;
		if(loggedInGroup != null){
			user.loggedInGroupIDs=loggedInGroup.getGroupIDs();
			user.loggedInGroupNames=loggedInGroup.getGroupNames();
			user.permissions=loggedInGroup.getPermissions();
			user.defaultSGMachineName=loggedInGroup.getDefaultSGServiceName();
			user.maxFileTransferSize=loggedInGroup.getMaxFileTransferSize();
			if(loggedInGroup.isSessionLimited()){
				user.sessionSpeedLimitKbps=loggedInGroup.getSessionLimitKbps();
			}
			if(loggedInGroup.isFPSLimited()){
				user.fpsDelay = loggedInGroup.getFPSDelay();
			}
			user.inactivityTimeout=loggedInGroup.getInactivityTimeout();
			user.requestConnectionTimeout = loggedInGroup.getRequestAccessTimeout();
		}
		if(this.getEmail()!=null){
			user.emailAddress = this.getEmail();
		}
		if(this.getGroupsAsString()!=null){
			user.groupList=this.getGroupsAsString();
		}
		if(this.getDefaultName()!=null){
			user.displayName=this.getDefaultName();
		}
		user.isAnonymousLogin=this.isAnonymous;
		user.loginType= loginType.loginType;
		// Both admin flags come from the user's own arrays: any administrable group, and any
		// member group whose permissions allow server administration.
		user.canAdministerGroup = this.groupsUserCanAdmin.length>0;
		for(TechGroup group:this.groups){
			if(group.getPermissions().canAdminServer()){
				user.canAdministerServer = true;
				break;
			}
		}
		return user;
	}

	/**
	 * Produces tabCount tabs followed by login (name)(g1,g2) and a newline.
	 */
	public String getLogString(int tabCount) {
		StringBuilder buffer = new StringBuilder();
		for(int i=0;i<tabCount;i++){
			buffer.append("\t");
		}
		buffer.append(getLogin()).append(" (").append(getDefaultName()).append(")(").append(getGroupsAsString()).append(")").append("\n");
		return buffer.toString(); 
	}

	/**
	 * On the server JVM, writes the bytes encrypted to
	 * configuration/technicians/<uniqueID>/avatar. An IOException is printed and not rethrown, so
	 * the in-memory cache is still updated. Null data deletes the file first.
	 */
	public void setAvatar(byte[] data) {
		if(ServerManagement.isServerJVM()){
			try {
				File techDirectory = new File("configuration/technicians/" + uniqueID);
				techDirectory.mkdirs();
				File avatar = new File(techDirectory, "avatar");
				if(data==null){
					avatar.delete();
				}
				CommonEncryptors.generalEncryptor.writeFile(avatar.getAbsolutePath(), avatar, data);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.avatarImageBytes = data;
	}

	/**
	 * Moves an avatar from the directory keyed by login to the one keyed by uniqueID by calling
	 * setAvatar. The login directory is then deleted even when the read or the write failed.
	 */
	public void migrateTechnicianDirectory() {
		File techDirectory = new File("configuration/technicians/" + getLogin());
		if(techDirectory.exists()){
			File oldAvatar = new File(techDirectory, "avatar");
			if(oldAvatar.exists()){
				try {
					byte[] data = FileUtil.readFile(oldAvatar);
					this.setAvatar(data);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		FileUtil.deleteDir(techDirectory);
	}
	
	/**
	 * A cached value is returned without touching the disk. Outside the server JVM the result
	 * stays null until setAvatar is called. A missing file leaves the cache null, so the next call
	 * tries again.
	 */
	public byte[] getAvatar(){
		if(avatarImageBytes!=null){
			return avatarImageBytes;
		}
		if(ServerManagement.isServerJVM()){
			try {
				File avatarDirectory = new File("configuration/technicians/" + uniqueID);
				if(avatarDirectory.exists()){
					File avatar = new File(avatarDirectory,"avatar");
					if(avatar.exists()){
						avatarImageBytes = CommonEncryptors.generalEncryptor.readFile(avatar.getAbsolutePath(), avatar);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return avatarImageBytes;
	}

	/**
	 * Delete the technicians directory if it exists
	 */
	public void cleanupUsedResources() {
		// Removes both directory layouts, the one keyed by login and the one keyed by ID.
		File techDirectory = new File("configuration/technicians/" + getLogin());
		FileUtil.deleteDir(techDirectory);
		techDirectory = new File("configuration/technicians/" + uniqueID);
		FileUtil.deleteDir(techDirectory);
	}

	public void setAllowLocallyAuthenicatedLogins(boolean allowLocalLogins) {
		this.allowLocallyAuthenticatedLogins = allowLocalLogins;
	}
	
	public void setAccountEnabled(boolean enabled){
		this.accountEnabled = enabled;
	}
	
	/**
	 * The enabled flag is checked first. After that, an expiry of 0 or less means no limit;
	 * otherwise the account is valid up to and including that millisecond. Example: with expiry
	 * 1000, it is still valid at time 1000 and expired at 1001.
	 */
	public boolean isAccountEnabledAndNotTimedOut(){
		if(isAccountEnabled()==false){
			return false;
		}
		if(enabledUntilTime<=0){
			return true;
		}
		return System.currentTimeMillis()<=enabledUntilTime;
	}
	
	public boolean isAccountEnabled(){
		return accountEnabled;
	}

	public void setCustomerFilters(CustomerFilter[] customerFilters) {
		this.customerFilters = customerFilters;
	}

	public void appendToXML(StringBuffer buffer, int itemCount) {
		XML14Util.appendTextNode(buffer, itemCount, "techUser", this.toString());
	}

	/**
	 * The owner never gets access through sharing. Mode 0 means no sharing, mode 2 means everyone,
	 * and mode 1 means users who share at least one group ID with the owner. Any other mode gives
	 * false. In mode 1 the owner is looked up through ServerConfig by ID.
	 */
	public boolean canUseSharedToolbox(ToolBoxGroup sharedToolBox) {
		if(sharedToolBox==null){
			return false;
		}
		if(CentralDebugging.PX_TOOLBOX){
			System.out.println("[TechUser] canUseSharedToolbox(" + sharedToolBox + ") - sharedOwnerID:" + sharedToolBox.getSharedOwnerID() + " userID:" + this.getUserID() + " sharingMode:" +  sharedToolBox.getSharingMode());
		}
		if(sharedToolBox.getSharedOwnerID() == this.getUserID()){
			return false;
		}
		//not shared
		if(sharedToolBox.getSharingMode() == 0){
			return false;
		}

		//shared with all users
		if(sharedToolBox.getSharingMode() == 2){
			return true;
		}

		//shared with users in a common group
		if(sharedToolBox.getSharingMode() == 1){
			TechUser toolBoxOwner = ServerConfig.get().getTechnicianByID(sharedToolBox.getSharedOwnerID());
			for(TechGroup group:groups){
				if(toolBoxOwner.isInGroup(group)){
					return true;
				}
			}
			return false;
		}		
		return false;
	}
	
	public LazyEncryptedPassword getTOTPKey(){
		return this.secretKey;
	}
	
	private LazyEncryptedPassword secretKey = null;
	
	public void setTOTPKey(LazyEncryptedPassword key){
		this.secretKey = key;
	}
	
	
	/**
	 * True as soon as any member group reports isMultiTierApp.
	 */
	public boolean inGroupWithTOTPAuthentication(){
		for(TechGroup group:groups){
			if(group.isMultiTierApp()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Always returns a new instance, an empty one when there are no groups, so callers never
	 * receive null.
	 */
	public MergedTechGroup getMergedTechGroupInstance() {
		if(groups==null || groups.length==0){
			return new MergedTechGroup(new TechGroup[]{});
		}
		return new MergedTechGroup(groups);
	}

	/**
	 * Matches on group ID, unlike canAdministerGroup, which uses TechGroup.equals.
	 */
	public boolean isGroupAdminFor(TechGroup group) {
		if(this.groupsUserCanAdmin==null){
			return false;
		}
		for(TechGroup aGroup:this.groupsUserCanAdmin){
			if(aGroup.getGroupID()==group.getGroupID()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True for the account with ID QUANEVIK_ADMIN_ID, or when any member group grants server
	 * administration.
	 */
	public boolean canAdministerServer(){
		if(isServerAdmin()){
			return true;
		}
		for(TechGroup group:groups){
			if(group.getPermissions().canAdminServer()){
				return true;
			}
		}
		return false;
	}
	
	public boolean canAdministerGroup(TechGroup groupToCheck) {
		for(TechGroup group:groupsUserCanAdmin){
			if(group.equals(groupToCheck)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null array is replaced by an empty one; a group that is already present is not added
	 * twice.
	 */
	public void addGroupToAdminister(TechGroup group){
		if(this.groupsUserCanAdmin==null){
			this.groupsUserCanAdmin = new TechGroup[]{};
		}
		if(canAdministerGroup(group)==false){
			TechGroup[] newGroupsUserCanAdmin = new TechGroup[groupsUserCanAdmin.length + 1];
			System.arraycopy(groupsUserCanAdmin, 0, newGroupsUserCanAdmin, 0, groupsUserCanAdmin.length);
			newGroupsUserCanAdmin[groupsUserCanAdmin.length] = group;
			this.groupsUserCanAdmin = newGroupsUserCanAdmin;
		}
	}
	
	public void removeGroupToAdminister(TechGroup group){
		if(this.groupsUserCanAdmin==null){
			return;
		}
		if(canAdministerGroup(group)){
			// Sizing by length-1 relies on the group appearing only once, which
			// addGroupToAdminister makes sure of.
			TechGroup[] newGroupsUserCanAdmin = new TechGroup[groupsUserCanAdmin.length -1];
			int count = 0;
			for(TechGroup aGroup:groupsUserCanAdmin){
				if(!group.equals(aGroup)){
					newGroupsUserCanAdmin[count++] = aGroup;
				}
			}
			this.groupsUserCanAdmin = newGroupsUserCanAdmin;
		}
	}

	public void setUserID(int uniqueID) {
		this.uniqueID = uniqueID;
	}
	
	
	public LazyEncryptedPassword getDefaultNameEncrypted(){
		return displayName;
	}
	
	public LazyEncryptedPassword getLoginEncrypted(){
		return login;
	}
	
	public LazyEncryptedPassword getEmailEncrypted(){
		return emailAddress;
	}
	
	public long getEnabledUntilTime() {
		return enabledUntilTime;
	}

	/** The same time: epoch milliseconds are UTC. */
	public long getEnabledUntilTimeUTC() {
		return enabledUntilTime;
	}

	/**
	 * A positive time that is already in the past disables the account at once. Setting a later
	 * time or 0 afterwards does not turn the flag back on. Example: setting 500 when the clock
	 * reads 1000 makes accountEnabled false.
	 */
	public void setEnabledUntilTime(long enabledUntil) {
		this.enabledUntilTime = enabledUntil;
		if(this.enabledUntilTime>0 && enabledUntil<System.currentTimeMillis()){
			setAccountEnabled(false);
		}
	}
}
