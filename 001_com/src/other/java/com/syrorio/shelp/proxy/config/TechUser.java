/*
 * Holds one technician account: name, login and email as lazily encrypted values, a hashed
 * password, the groups the user belongs to, the groups whose members it may administer, customer
 * and machine filters, and some runtime-only values. Equality, ordering and hashing all use the
 * integer user ID alone, so two instances with the same ID count as the same user. addGroup,
 * removeGroup and the administer methods build a new array rather than editing the stored one, and
 * every membership test matches by group ID. An anonymous user may also carry a transient login
 * group that getGroups adds only on request, and the avatar is cached in memory and, on the server
 * JVM, also kept as an encrypted file.
 */
package com.syrorio.shelp.proxy.config;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.CommonEncryptors;
import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import utils.progtools.arrays.ArrayUtils;

public class TechUser implements Comparable<TechUser>
{
    private int uniqueID;
    /**
     * May be null; getDisplayName then falls back to the decrypted login.
     */
    private LazyEncryptedPassword displayName;

    private LazyEncryptedPassword login;
    private LazyHashPassword techHashedPassword;
    private LazyEncryptedPassword emailAddress;

    private CustomerFilter[] customerFilters = new CustomerFilter[0];
    /**
     * Final and returned by reference, so callers change these filters in place rather than
     * replacing them.
     */
    private final CombinedMachineFilter machineFilters = new CombinedMachineFilter();

    //Groups this user is in.
    private TechGroup[] groups = new TechGroup[0];

    //Groups this user can admin members of.
    private TechGroup[] groupsUserCanAdminMembers = new TechGroup[0];

    /**
     * Meant to be set through setTransientLoggedInTechGroup, which also drops the previous group
     * from the administer list; getGroups(true) adds it only for anonymous users.
     */
    public TechGroup transientLoggedInTechGroup = null;
    public transient boolean transient_isOnline = false;
    public transient byte[] avatarImageBytes = null;

    private boolean isAnonymous;

    private boolean allowLocallyAuthenticatedLogins = true;
    private boolean accountEnabled = true;

    /**
     * Zero means no expiry date; see setEnabledUntilTimeUTC.
     */
    private long enabledUntilTime = 0;

    private boolean isForAppProfilesOnly = false;

    private String ldapAuthenticatedMemberOf;

    private String ldapNameInNamespace;

    private boolean canAdminGroups_Novartis;

    private String authenticationUserID;

    /**
     * Starts as a random UUID, so every instance has a non-empty ID even before one is set.
     */
    private String sessionPrincipalID = createSessionPrincipalID();

    private boolean remoteWorkOnlyAccount;
    private String remoteWorkMachineID;

    private LazyEncryptedPassword secretKey = null;

    public TechUser(int id, String defaultName, String login, LazyHashPassword hashedPassword, String email, boolean isAnonymous, boolean allowLocalAuthentication, boolean accountEnabled)
    {
        this(id, new LazyEncryptedPassword(defaultName), new LazyEncryptedPassword(login), hashedPassword, new LazyEncryptedPassword(email), isAnonymous, allowLocalAuthentication, accountEnabled);
    }

    public TechUser(int id, LazyEncryptedPassword defaultName, LazyEncryptedPassword login, LazyHashPassword hashedPassword, LazyEncryptedPassword email, boolean isAnonymous, boolean allowLocalAuthentication, boolean accountEnabled)
    {
        this.uniqueID = id;
        this.displayName = defaultName;
        this.login = login;
        this.techHashedPassword = hashedPassword;
        this.accountEnabled = accountEnabled;
        this.emailAddress = email;
        this.isAnonymous = isAnonymous;
        this.allowLocallyAuthenticatedLogins = allowLocalAuthentication;
    }

    public void setTransientLoggedInTechGroup(TechGroup techGroup)
    {
        // removeGroupToAdminister returns at once on null, so the first call, when no group was
        // set yet, needs no check here.
        removeGroupToAdminister(transientLoggedInTechGroup);
        transientLoggedInTechGroup = techGroup;
    }

    public TechGroup getTransientLoggedInTechGroup()
    {
        return transientLoggedInTechGroup;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only the ID is compared, in step with hashCode and compareTo.
        if(o instanceof TechUser && ((TechUser) o).uniqueID == uniqueID)
            return true;
        return false;
    }

    public int getUserID()
    {
        return uniqueID;
    }

    public boolean isAnonymous()
    {
        return isAnonymous;
    }

    public boolean allowLocallyAuthenticatedLogins()
    {
        return allowLocallyAuthenticatedLogins;
    }

    public boolean isForAppProfilesOnly()
    {
        return isForAppProfilesOnly;
    }

    public void setIsForAppProfilesOnly(boolean b)
    {
        isForAppProfilesOnly = b;
    }

    public CombinedMachineFilter getMachineFilters()
    {
        return machineFilters;
    }

    public CustomerFilter[] getCustomerFilters()
    {
        return customerFilters;
    }

    public String getDisplayName()
    {
        if(displayName == null)
            return login.getDecryptedPassword();
        return displayName.getDecryptedPassword();
    }

    public void setDefaultName(String defaultName)
    {
        // The first call creates the wrapper; later calls reuse that same object, so the reference
        // returned by getDefaultNameEncrypted does not change.
        if(displayName == null)
            displayName = new LazyEncryptedPassword(defaultName);
        else
            displayName.setDecryptedPassword(defaultName);
    }

    public String getLogin()
    {
        return login.getDecryptedPassword();
    }

    public void setLogin(String login)
    {
        if(this.login == null)
            this.login = new LazyEncryptedPassword(login);
        else
            this.login.setDecryptedPassword(login.trim());
    }

    public LazyHashPassword getPassword()
    {
        return techHashedPassword;
    }

    public void setGroups(TechGroup[] groups)
    {
        this.groups = groups;
    }

    public TechGroup[] getGroups(boolean includeTransientLoginGroup)
    {
        // All three conditions must hold; the result is then a new array, for example stored {A,B}
        // plus transient T gives {A,B,T}. Otherwise the stored array itself is returned, not a
        // copy.
        if(includeTransientLoginGroup && isAnonymous && transientLoggedInTechGroup != null)
        {
            ArrayList<TechGroup> result = new ArrayList<TechGroup>();
            Collections.addAll(result, groups);
            result.add(transientLoggedInTechGroup);
            return result.toArray(new TechGroup[0]);
        }
        else
            return groups;
    }

    public void setGroupsToAdminMembers(TechGroup[] groupsUserCanAdmin)
    {
        this.groupsUserCanAdminMembers = groupsUserCanAdmin;
    }

    public TechGroup[] getGroupsToAdminMembers()
    {
        return groupsUserCanAdminMembers;
    }

    public void setPassword(LazyHashPassword password)
    {
        this.techHashedPassword = password;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getDisplayName());
        // The login part and its dash are left out when there is no login wrapper.
        if(login != null)
            buffer.append(" - ").append(getLogin());

        // Gives text such as "Name - login [(T),A,B]"; the brackets are always written, even with
        // no groups.
        String groupsString = getGroupsAsString();
        buffer.append(" [");
        if(groupsString != null)
            buffer.append(groupsString);
        buffer.append("]");

        return buffer.toString();
    }

    @Override
    public int compareTo(TechUser other)
    {
        // Integer.compare orders by ID without the overflow that subtracting two IDs could cause.
        return Integer.compare(uniqueID, other.uniqueID);
    }

    public String getEmailAddress()
    {
        if(emailAddress != null)
            return emailAddress.getDecryptedPassword();
        return null;
    }

    public void setEmail(LazyEncryptedPassword encryptedPassword)
    {
        this.emailAddress = encryptedPassword;
    }

    public void setEmail(String emailAddress)
    {
        if(this.emailAddress == null)
            this.emailAddress = new LazyEncryptedPassword(emailAddress);
        else
            this.emailAddress.setDecryptedPassword(emailAddress);
    }

    public void addGroup(TechGroup group)
    {
        // setGroups can store null, so the array is reset before it is grown.
        if(groups == null)
            groups = new TechGroup[0];

        // Adding a group whose ID is already present does nothing, which keeps one entry per group
        // ID; the transient group is not counted.
        if(!isInGroup(group, false))
        {
            TechGroup[] newGroups = new TechGroup[groups.length + 1];
            System.arraycopy(groups, 0, newGroups, 0, groups.length);
            newGroups[groups.length] = group;
            groups = newGroups;
        }
    }

    public void removeGroup(TechGroup group)
    {
        if(groups == null)
            return;

        // Admin rights over the group are removed along with the membership.
        if(isInGroup(group, false))
        {
            removeGroupToAdminister(group);

            // Sized for exactly one removal, so the equals test below must match the same single
            // entry that the ID check above found.
            TechGroup[] newGroups = new TechGroup[groups.length - 1];
            int count = 0;
            for (TechGroup group1 : groups) {
                if (!group.equals(group1)) {
                    newGroups[count++] = group1;
                }
            }
            groups = newGroups;
        }
    }

    public boolean isInGroup(int techGroupID, boolean includeTransientLoginGroup)
    {
        // This local array hides the field and, when asked, also holds the transient login group.
        TechGroup[] groups = getGroups(includeTransientLoginGroup);
        if(groups == null)
            return false;

        for(TechGroup group:groups)
        {
            // Groups are matched by ID, so a different TechGroup object with the same ID counts as
            // a member.
            if(group.getGroupID() == techGroupID)
                return true;
        }
        return false;
    }

    public boolean isInGroup(TechGroup group, boolean includeTransientLoginGroup)
    {
        return isInGroup(group.getGroupID(), includeTransientLoginGroup);
    }

    //If this is null, presume it has not been overriden
    public String getAuthenticationUserID()
    {
        return authenticationUserID;
    }

    public void setAuthenticationUserID(String authenticationUserID)
    {
        this.authenticationUserID = authenticationUserID;
    }

    public String getSessionPrincipalID()
    {
        // A blank or null ID is replaced lazily, so callers always get a non-empty value.
        if(sessionPrincipalID == null || sessionPrincipalID.trim().length() == 0)
            sessionPrincipalID = createSessionPrincipalID();
        return sessionPrincipalID;
    }

    public void setSessionPrincipalID(String sessionPrincipalID)
    {
        // Blank input yields a new random UUID instead of an empty ID; other input is stored
        // trimmed.
        if(sessionPrincipalID == null || sessionPrincipalID.trim().length() == 0)
            this.sessionPrincipalID = createSessionPrincipalID();
        else
            this.sessionPrincipalID = sessionPrincipalID.trim();
    }

    private static String createSessionPrincipalID()
    {
        return UUID.randomUUID().toString();
    }

    public boolean isRemoteWorkOnlyAccount()
    {
        return remoteWorkOnlyAccount;
    }

    public void setRemoteWorkOnlyAccount(boolean remoteWorkOnlyAccount)
    {
        this.remoteWorkOnlyAccount = remoteWorkOnlyAccount;
    }

    public String getRemoteWorkMachineID()
    {
        return remoteWorkMachineID;
    }

    public void setRemoteWorkMachineID(String remoteWorkMachineID)
    {
        // The value is trimmed but null is kept as null.
        if(remoteWorkMachineID != null)
            remoteWorkMachineID = remoteWorkMachineID.trim();
        this.remoteWorkMachineID = remoteWorkMachineID;
    }

    public String getGroupsAsString()
    {
        StringBuilder buffer = new StringBuilder();
        // For an anonymous user the transient group comes first in parentheses, for example
        // "(T),A,B".
        if(isAnonymous && transientLoggedInTechGroup != null)
            buffer.append("(").append(transientLoggedInTechGroup.getName()).append(")");

        TechGroup[] groups = getGroups(false);
        if(groups != null)
        {
            for(TechGroup group:groups)
            {
                // A comma is written only once something is in the buffer, so the text never
                // starts with a comma.
                if(buffer.length() > 0)
                    buffer.append(",");
                buffer.append(group.getName());
            }
        }
        return buffer.toString();
    }

    public void setAvatar(byte[] imageBytes)
    {
        // Only the server JVM writes the file; elsewhere the bytes are only kept in memory.
        if(ServerManagement.isServerJVM())
        {
            try
            {
                // Each user gets its own directory keyed by ID, created if absent.
                File avatarDirectory = new File("configuration/technicians/" + uniqueID);
                avatarDirectory.mkdirs();
                File avatar = new File(avatarDirectory, "avatar");
                // Passing null deletes the stored file and also clears the cached bytes below.
                if(imageBytes == null)
                    avatar.delete();
                else
                    CommonEncryptors.generalEncryptor.writeFile(avatar.getAbsolutePath(), avatar, imageBytes);
            }
            catch(IOException ex)
            {
                // An IO failure is only printed; the in-memory copy is still updated after it.
                ex.printStackTrace();
            }
        }
        avatarImageBytes = imageBytes;
    }

    public byte[] getAvatar()
    {
        // A cached value is returned without touching disk; a null cache makes each call check the
        // file again.
        if(avatarImageBytes != null)
            return avatarImageBytes;

        if(ServerManagement.isServerJVM())
        {
            try
            {
                File avatarDirectory = new File("configuration/technicians/" + uniqueID);
                if(avatarDirectory.exists())
                {
                    File avatar = new File(avatarDirectory, "avatar");
                    if(avatar.exists())
                    {
                        // The file is decrypted with the shared general encryptor and kept as the
                        // cache.
                        avatarImageBytes = CommonEncryptors.generalEncryptor.readFile(avatar.getAbsolutePath(), avatar);
                    }
                }
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }

        }
        // Null when no avatar exists or when not on the server JVM.
        return avatarImageBytes;
    }

    public void setAllowLocallyAuthenicatedLogins(boolean allowLocalLogins)
    {
        this.allowLocallyAuthenticatedLogins = allowLocalLogins;
    }

    public void setAccountEnabled(boolean enabled)
    {
        this.accountEnabled = enabled;
    }

    public boolean canAdminGroups_Novartis()
    {
        return canAdminGroups_Novartis;
    }

    public void setCanAdminGroups_Novartis(boolean canAdminGroups_Novartis)
    {
        this.canAdminGroups_Novartis = canAdminGroups_Novartis;
    }

    public boolean isAccountEnabled()
    {
        return accountEnabled;
    }

    public void setCustomerFilters(CustomerFilter[] customerFilters)
    {
        this.customerFilters = customerFilters;
    }

    public LazyEncryptedPassword getTOTPKey()
    {
        return secretKey;
    }

    public void setTOTPKey(LazyEncryptedPassword key)
    {
        this.secretKey = key;
    }

    public boolean inGroupWithTOTPAuthentication()
    {
        TechGroup[] groups = getGroups(true);
        // Includes the transient login group; any one group whose settings report isMultiTierApp
        // is enough.
        for(TechGroup group:groups)
            if(group.getAuthenticationSettings(true).isMultiTierApp())
                return true;
        return false;
    }

    public MergedTechGroup getMergedTechGroupInstance()
    {
        TechGroup[] groups = getGroups(true);
        // An empty or null group list becomes an empty array, so MergedTechGroup never receives
        // null.
        if(groups == null || groups.length == 0)
            return new MergedTechGroup(new TechGroup[0]);
        else
            return new MergedTechGroup(groups);
    }

    public boolean canAdministerGroupMembers(TechGroup group)
    {
        if(groupsUserCanAdminMembers == null)
            return false;

        // Matched by group ID, as with membership.
        for(TechGroup admin:groupsUserCanAdminMembers)
            if(admin.getGroupID() == group.getGroupID())
                return true;
        return false;
    }

    public boolean canAdministerGroup(TechGroup groupToCheck)
    {
        // Uses the same rule as the member check, so both answers always agree.
        return canAdministerGroupMembers(groupToCheck);
    }

    public void addGroupToAdminister(TechGroup group)
    {
        if(groupsUserCanAdminMembers == null)
            groupsUserCanAdminMembers = new TechGroup[0];
        // Appends only when no group with the same ID is already listed.
        if(!canAdministerGroup(group))
            groupsUserCanAdminMembers = ArrayUtils.concat(groupsUserCanAdminMembers, new TechGroup[]{group});
    }

    public void removeGroupToAdminister(TechGroup group)
    {
        // The null guard lets setTransientLoggedInTechGroup pass an unset group.
        if(group == null || groupsUserCanAdminMembers == null)
            return;

        if(canAdministerGroup(group))
        {
            // Sized for one removal, relying on addGroupToAdminister keeping one entry per ID.
            TechGroup[] newGroups = new TechGroup[groupsUserCanAdminMembers.length - 1];
            int count = 0;
            for (TechGroup group1 : groupsUserCanAdminMembers) {
                if (!group.equals(group1)) {
                    newGroups[count++] = group1;
                }
            }
            groupsUserCanAdminMembers = newGroups;
        }
    }

    public LazyEncryptedPassword getDefaultNameEncrypted()
    {
        return displayName;
    }

    public LazyEncryptedPassword getLoginEncrypted()
    {
        return login;
    }

    public LazyEncryptedPassword getEmailEncrypted()
    {
        return emailAddress;
    }

    public long getEnabledUntilTimeUTC()
    {
        return enabledUntilTime;
    }

    public void setEnabledUntilTimeUTC(long enabledUntilTime)
    {
        this.enabledUntilTime = enabledUntilTime;
        // A non-zero time already past disables the account at once, for example 1 ms after the
        // epoch; zero or a future time leaves the flag alone, and nothing here re-enables it.
        if(enabledUntilTime > 0 && enabledUntilTime < System.currentTimeMillis())
            setAccountEnabled(false);
    }

    public String getLdapNameInNamespace()
    {
        return ldapNameInNamespace;
    }

    public void setLdapNameInNamespace(String ldapNameInNamespace)
    {
        this.ldapNameInNamespace = ldapNameInNamespace;
    }

    public void setLDAPAuthenticatedMemberOfAttribute(String attribute)
    {
        ldapAuthenticatedMemberOf = attribute;
    }

    public String getLDAPAuthenticatedMemberOfAttribute()
    {
        return ldapAuthenticatedMemberOf;
    }

    @Override
    public int hashCode()
    {
        // Hashes the ID only, matching equals.
        return Integer.hashCode(uniqueID);
    }
}
