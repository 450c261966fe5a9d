/*
 * Authenticates users against an LDAP directory through JNDI in two steps. It first binds with the
 * manager account and searches for entries that match the login name, then tries a bind as each
 * found entry with the user's password. The constructor builds one environment table (provider
 * URL, referral handling, timeouts, security mechanism), and connectToServer fills in a principal
 * and credentials before creating each InitialDirContext. Opening and closing contexts both take
 * one static lock, so binds from every instance run one at a time. Static helpers turn naming
 * exceptions into readable text and copy search result attributes into LDAPUser or
 * LDAPSearchResult values.
 */
package com.syrorio.utils.authentication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Provides LDAP authentication functionality.
 */
public class LDAPAuthenticator {

    /**
     * Host after the constructor has stripped any scheme prefix and trailing slash; together with
     * the port it is rebuilt into the provider URL.
     */
    private String ldapHost;
    private int ldapPort;
    /**
     * Manager account used for the search that comes before every user bind; if either value is
     * null, getMatchingLDAPUsernames returns an empty list, so no user can match.
     */
    private String ldapManagerUsername;
    private String ldapManagerPassword;
    /**
     * JNDI environment reused for every connection; connectToServer overwrites its principal and
     * credentials on each call, which is why that call holds LOCK.
     */
    private Hashtable<String, String> env;
    /**
     * Static, so it serialises connects and disconnects across all instances, not only within one.
     */
    private static final Object LOCK = new Object();

    private String groupClass;
    /**
     * Used only in simple filter mode: loginAttribute is compared with the login name and
     * memberAttribute with each required group.
     */
    private String loginAttribute;
    private String memberAttribute;

    /**
     * Constructor, stores the values in the field.
     *
     * @param hostname             a valid host name or IP address, optionally prefixed with <code>ldap://</code> or <code>ldaps://</code>.
     * @param port
     * @param ldapManagerPassword
     * @param ldapManagerUsername
     * @param ldapAuthenticationMechanism
     */
    public LDAPAuthenticator(String hostname, int port,
                             String ldapAuthenticationMechanism,
                             boolean ssl,
                             String ldapManagerUsername,
                             String ldapManagerPassword,
                             String groupClass,
                             String loginAttribute,
                             String memberAttribute,
                             boolean followReferralLinks) {
        this.env = new Hashtable<String, String>();
        // Defaults that the assignments from the parameters further down replace.
        this.ldapHost = "localhost";
        this.ldapPort = 389;

        this.groupClass = groupClass;
        this.loginAttribute = loginAttribute;
        this.memberAttribute = memberAttribute;

        System.out.println("[LDAPAuthenticator] Initialising " + hostname + "," + port + "," + ldapAuthenticationMechanism + "," + ssl);

        // Fix the LDAP host name, if required
        if (hostname != null) {
            if (hostname.startsWith("ldap://")) {
                hostname = hostname.substring("ldap://".length(), hostname.length());
            }
            if (hostname.startsWith("ldaps://")) {
                hostname = hostname.substring("ldaps://".length(), hostname.length());
            }
            if (hostname.endsWith("/")) {
                hostname = hostname.substring(0, hostname.length() - 1);
            }
        }

        this.ldapHost = hostname;
        this.ldapPort = port;
        // Selects the JDK's LDAP provider for InitialDirContext.
        this.env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

        // Fix the LDAP provider if SSL
        if (ssl) {
            this.env.put("java.naming.provider.url", "ldaps://" + this.ldapHost + ":" + ldapPort);
        } else {
            this.env.put("java.naming.provider.url", "ldap://" + this.ldapHost + ":" + ldapPort);
        }

        // Follow referrals if necessary
        if (followReferralLinks) {
            // Controls whether the provider chases referrals returned by the server or leaves them
            // out.
            this.env.put(javax.naming.Context.REFERRAL, "follow");
        } else {
            this.env.put(javax.naming.Context.REFERRAL, "ignore");
        }

        // Set up timeout - default 30 seconds
        this.env.put("com.sun.jndi.ldap.read.timeout", "30000");
        // Both values are milliseconds, so a stalled server fails a bind or search after 30
        // seconds instead of blocking the caller.
        this.env.put("com.sun.jndi.ldap.connect.timeout", "30000");

        this.ldapManagerUsername = ldapManagerUsername;
        this.ldapManagerPassword = ldapManagerPassword;
        System.out.println("[LDAPAuthenticator] Using Security Principal: " + ldapManagerUsername);

        // Set up security
        // Set up the authentication mechanism
        if (ldapAuthenticationMechanism != null) {
            // A mechanism of "none", in any case and with surrounding spaces, is still sent as
            // "simple" so the bind carries the supplied credentials; a null mechanism leaves the
            // key unset and the provider default applies.
            if (ldapAuthenticationMechanism.trim().toLowerCase().equals("none")) {
                // If the base authentication is "none" then use "simple"
                this.env.put("java.naming.security.authentication", "simple");
            } else {
                this.env.put("java.naming.security.authentication", ldapAuthenticationMechanism);
            }
        }

        // Check if secure connection required
        if (ssl) {
            this.env.put("java.naming.security.protocol", "ssl");
        }
    }

    /**
     * Returns the error code in a string, else -1.
     *
     * @param msg
     * @return
     */
    private static int getErrorCode(String msg) {
        if (msg == null) {
            return -1;
        }

        // Reads the number between the phrase "error code" and the next hyphen. For "[LDAP: error
        // code 49 - Invalid Credentials]", start moves 10 characters past the phrase, the
        // substring is " 49 ", and trimming gives 49. A missing phrase, missing hyphen or
        // non-numeric text gives -1.
        int start = msg.indexOf("error code");
        if (start == -1) {
            return -1;
        }
        start += 10;

        int end = msg.indexOf('-', start);
        if (end == -1) {
            return -1;
        }

        String subString = msg.substring(start, end);
        try {
            return Integer.parseInt(subString.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Builds a display message. Naming exceptions go through getFriendlyError first, then fall
     * back to the cause's message and then their own. Other throwables use their message, and
     * "Unknown" covers every remaining null.
     */
    public static String getErrorFromException(Throwable tt) {
        String msg = null;

        // If it is a naming exception, then process it for the nicer error message
        if (tt instanceof NamingException) {
            msg = getFriendlyError((NamingException) tt);

            // If there is no friendly error message, then use either cause or the root exception
            if (msg == null) {
                if (tt.getCause() != null) {
                    msg = tt.getCause().getMessage();
                } else {
                    msg = tt.getMessage();
                }
            }
        } else {
            msg = tt.getMessage();
        }

        if (msg == null) {
            msg = "Unknown";
        }

        return msg;
    }

    /**
     * Parses the naming exception and returns a nicely formatted error for the LDAP result code.
     *
     * @param ex
     * @return String containing a description of the error on success, 'null' for unknown errors.
     */
    public static String getFriendlyError(NamingException ex) {
        int errorCode = -1;
        // Looks for a result code in the root cause, then in the exception's own message, then in
        // its cause, and keeps the first one found.
        Throwable t = ex.getRootCause();
        if (t != null) {
            errorCode = getErrorCode(t.getMessage());
        }

        if (errorCode == -1) {
            errorCode = getErrorCode(ex.getMessage());
        }

        if (errorCode == -1) {
            if (ex.getCause() != null) {
                errorCode = getErrorCode(ex.getCause().getMessage());
            }
        }

        // Maps LDAP result codes to text; codes not listed here, and -1 when no code was found,
        // fall through to null.
        switch (errorCode) {
            case 0:
                return "Success";
            case 1:
                return "An operations error occurred";
            case 2:
                return "A communications error has occurred due to a protocol error";
            case 3:
                return "Time limit exceeded.";
            case 4:
                return "Size limit exceeded.";
            case 7:
                return "Authentication method not supported.";
            case 8:
                return "Strong authentication required.";
            case 9:
                return "Partial results being returned.";
            case 11:
                return "Administrative limit exceeded.";
            case 12:
                return "Unavailable critical extension requested.";
            case 13:
                return "Confidentiality required.";
            case 14:
                return "SASL bind in progress.";
            case 16:
                return "No such attribute exists.";
            case 17:
                return "An undefined attribute type.";
            case 18:
                return "Inappropriate matching";
            case 19:
                return "A constraint violation.";
            case 20:
                return "An attribute or value already in use.";
            case 21:
                return "An invalid attribute syntax.";
            case 32:
                return "No such object exists.";
            case 33:
                return "Alias problem";
            case 34:
                return "An invalid DN syntax.";
            case 36:
                return "Alias dereferencing problem";
            case 48:
                return "Inappropriate authentication";
            case 49:
                return "Invalid authentication credentials";
            case 50:
                return "Insufficient access rights";
            case 53:
                return "Operation not supported";
            case 54:
                return "Loop detected.";
            case 64:
                return "Naming violation";
            case 65:
                return "Object class violation";
            case 66:
                return "Not allowed on non-leaf.";
            case 67:
                return "Not allowed on RDN.";
            case 68:
                return "Entry already exists.";
            case 69:
                return "Object class modifications prohibited.";
            case 71:
                return "Affects multiple DSAs.";
        }

        return null;
    }

    /**
     * Parses the exception and if possible returns the error message as friendly as possible.
     * Returns a string contain the error.
     *
     * @param ex
     * @return
     */
    private String processNamingException(NamingException ex) {
        // Get the exception explanation
        Throwable root = ex.getRootCause();
        // Builds a multi-line log message that adds the root cause and the explanation when
        // present; connectToServer only prints it and rethrows the original exception.
        String explanation = ex.getExplanation();

        String friendlyError = getFriendlyError(ex);
        String error;

        // Render error to string in some nice format
        if (friendlyError != null) {
            error = "Unable to establish connection to LDAP directory due to '" + friendlyError;
            error += "\n\tCause: " + ex;
        } else {
            error = "Unable to establish connection to LDAP directory due to " + ex;
        }

        if (root != null) {
            error += "\n\tRoot Cause: " + root;
        }

        if (explanation != null) {
            error += "\n\tExplanation: " + explanation;
        }

        return error;
    }

    /**
     * If testing the connection, this is a quick and dirty way to connect to the server using
     * the <code>ldapManagerUsername</code> and <code>ldapManagerPassword</code>. After testing
     * the connection, it is critical to call <code>closeConnectionToServer</code>.
     *
     * @return
     * @throws Exception
     */
    public DirContext openConnectionToServer()
            throws Exception {
        // Binds as the manager account; the caller owns the returned context and must pass it to
        // closeConnectionToServer.
        return connectToServer(this.ldapManagerUsername, this.ldapManagerPassword);
    }

    public void closeConnectionToServer(DirContext dir) {
        if (dir != null) {
            disconnect(dir);
        }
    }

    /**
     * Tests the connection to the LDAP server. Returns true if successful connection else false.
     * For nicer syntax, please enclose this within a try block.
     *
     * @return
     * @throws Exception when there is problems connecting.
     */
    public boolean testConnectToServer() throws Exception {
        // Either returns true or rethrows the bind failure from connectToServer; the finally block
        // closes the context in both cases and ignores a null one.
        DirContext dir = null;

        try {
            dir = openConnectionToServer();
        } finally {
            this.closeConnectionToServer(dir);
        }

        return true;
    }

    /**
     * Provides authentication for the username against this LDAP repository.
     *
     * @param username
     * @param pwd
     * @param props
     * @return
     */
    public LDAPUser authenticate(String username, String pwd,
                                 LDAPProperties props)
            throws Exception {
        long start = System.currentTimeMillis();
        // Rejected before any search, since an LDAP simple bind with an empty password can be
        // treated as an anonymous bind and succeed for any found DN.
        if (pwd == null || pwd.length() == 0) {
            System.out.println("[LDAPAuthenticator] Cannot authenticate users with an empty password.");
            throw new Exception("Empty passwords not allowed.");
        }

        System.out.println("[LDAPAuthenticator] Performing LDAP authentication for user " + username);
        System.out.println("[LDAPAuthenticator] Identifying all matching LDAP usernames according to searchForUsers filter");

        // Searches as the manager; an empty result, including the case where no manager
        // credentials are set, ends here with an exception.
        ArrayList<LDAPUser> usernames = getMatchingLDAPUsernames(username, props);

        if (usernames == null || usernames.size() == 0) {
            System.out.println("[LDAPAuthenticator] No matching ldap users found.");
            throw new Exception("No matching user found.");
        }

        // Go through each username, and try to authenticate against each one
        for (int i = 0; i < usernames.size(); i++) {
            LDAPUser user = usernames.get(i);

            DirContext dir = null;

            try {
                System.out.println("[LDAPAuthenticator] Attempting login for LDAP user " + (i + 1));
                dir = connectToServer(user.nameInNameSpace, pwd);
                disconnect(dir);
                System.out.println("[LDAPAuthenticator] Login succesful. Total LDAP authentication time was " + (System.currentTimeMillis() - start) + "ms");
                return user;
            } catch (Exception ex) {
                disconnect(dir);

                continue;
            }
        }

        System.out.println("[LDAPAuthenticator] None of the " + usernames.size() + " usernames were authenticated sucessfully.");
        // Null rather than an exception means users were found but the password opened none of
        // them.
        return null;
    }

    /**
     * Searches the directory for all the ldap users and returns them in a list.
     *
     * @param username
     * @param props
     * @return
     * @throws Exception
     */
    private ArrayList<LDAPUser> getMatchingLDAPUsernames(String username,
                                                         LDAPProperties props)
            throws Exception {

        // Works on a clone so that substituting the login name into the filter never changes the
        // caller's properties.
        LDAPProperties ldapProperties = (LDAPProperties) props.clone();
        String filter = ldapProperties.filter;
        // Create the LDAP search filter using the login attribute
        if (ldapProperties.isSimple()) {
            // Simple mode builds the filter from the login attribute. With loginAttribute "uid",
            // user "bob", memberAttribute "memberOf" and one group "cn=staff", the insert and the
            // closing parenthesis give "(&(uid=bob)(memberOf=cn=staff))". Without groups the
            // filter stays "(uid=bob)".
            StringBuilder filterBuilder = new StringBuilder();
            filterBuilder.append("(").append(loginAttribute).append("=").append(escapeFilterValue(username)).append(")");

            if (props.groups != null && props.groups.length > 0) {
                filterBuilder.insert(0, "(&");

                for (String group : props.groups) {
                    filterBuilder.append("(").append(memberAttribute).append("=").append(group).append(")");
                }

                filterBuilder.append(")");
            }

            filter = filterBuilder.toString();
        } else {
            // If using the advanced property, load the raw property line
            // TODO: This must be replaced by some sort of global tag system
            // that works everywhere. This one is quick hack
            if (filter != null && filter.trim().length() != 0) {
                // Advanced mode substitutes every ${Username} in the raw filter. quoteReplacement
                // is needed because the escaped name can contain backslashes, which replaceAll
                // would otherwise read as escapes in the replacement.
                filter = filter.replaceAll("\\$\\{Username\\}", Matcher.quoteReplacement(escapeFilterValue(username)));
            }
        }

        DirContext dir = null;
        try {
            // If there are no credentials stored, then return...
            if (ldapManagerUsername == null || ldapManagerPassword == null) {
                // Returning inside the try still runs the finally, where disconnect accepts the
                // null context.
                return new ArrayList<LDAPUser>();
            }

            dir = connectToServer(ldapManagerUsername, ldapManagerPassword);
            // searchForUsers reads every result into the list before returning, so the finally can
            // close the manager context afterwards.
            return searchForUsers(dir, ldapProperties.baseDN, filter);
        } catch (Exception ex) {
            ex.printStackTrace();

            throw ex;
        } finally {
            disconnect(dir);
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        // Replaces each character that would change the filter's structure with a backslash and
        // its two-digit hex code, so a login name can only match literally; for example "a*("
        // becomes "a\2a\28". Null passes through unchanged.
        if (value == null) {
            return null;
        }

        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }

        return escaped.toString();
    }

    public static String[] getBaseDNs(DirContext dir) {
        try {

            ArrayList<String> children = new ArrayList<String>();

            // Reads namingContexts from the entry with the empty name, the directory's root entry.
            // If that attribute is missing, the null dereference is caught and null is returned,
            // as for any other failure.
            Attributes attributes = dir.getAttributes("", new String[]{"namingContexts"});
            Attribute attribute = attributes.get("namingContexts");

            NamingEnumeration<?> all = attribute.getAll();

            while (all.hasMore()) {
                String next = (String) all.next();
                children.add(next);
            }

            return children.toArray(new String[0]);

        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Attempts to test the connection to the LDAP server whether a query returns any matching
     * users.
     *
     * @return
     */
    public ArrayList<LDAPUser> getAllMatchingLDAPUsernames(LDAPProperties props) {

        LDAPProperties ldapProperties = (LDAPProperties) props.clone();
        if (ldapProperties.filter != null && ldapProperties.filter.trim().length() != 0) {
            // Replacing ${Username} with the wildcard * turns the login filter into one that lists
            // every matching entry. This lets a caller check that the base DN and filter return
            // anything; null signals failure.
            ldapProperties.filter = ldapProperties.filter.replaceAll("\\$\\{Username\\}", "*");
        }

        DirContext dir = null;
        try {
            dir = connectToServer(ldapManagerUsername, ldapManagerPassword);

            ArrayList<LDAPUser> sampleUsernames = searchForUsers(dir, ldapProperties.baseDN, ldapProperties.filter);
            disconnect(dir);

            return sampleUsernames;
        } catch (Exception ex) {
            ex.printStackTrace();

            disconnect(dir);
            return null;
        }
    }

    private static void disconnect(DirContext ctx) {
        // Takes the same static lock as connectToServer so a close never overlaps a bind. Close
        // errors are ignored, and null is allowed so callers can pass a context that was never
        // opened.
        synchronized (LDAPAuthenticator.LOCK) {
            // Disconnect
            if (ctx != null) {
                try {
                    System.out.println("[LDAPAuthenticator] Closing connection to LDAP Directory");
                    ctx.close();
                } catch (Exception ex) {
                    // Do nothing if the connection cannot be destroyed
                }
            }
        }
    }

    private DirContext connectToServer(String username, String password)
            throws Exception {
        synchronized (LDAPAuthenticator.LOCK) {
            DirContext ctx = null;

            try {
                // Include username and password for authentication if required
                env.put("java.naming.security.principal", username);
                env.put("java.naming.security.credentials", password);

                // Create initial directory context
                System.out.println("[LDAPAuthenticator] Opening directory context");
                // Constructing the context performs the bind, so bad credentials surface here as a
                // NamingException, which is logged and rethrown to the caller.
                ctx = new InitialDirContext(env);

                return ctx;
            } catch (Exception t) {
                // Anytime, we're unable to connect it means something is really wrong
                if (t instanceof NamingException) {
                    System.out.println("[LDAPAuthenticator] Connecting to LDAP Directory FAILED: " + processNamingException((NamingException) t));
                } else {
                    t.printStackTrace();
                }

                // Clean up the connection, if there was a partial connection
                if (ctx != null) {
                    disconnect(ctx);
                }

                // Throw the exception back
                throw t;
            }
        }
    }

    public static LDAPSearchResult[] search(DirContext dir,
                                            String baseDN,
                                            String filter) throws NamingException {
        // Subtree scope covers the base entry and every entry below it.
        SearchControls constraints = new SearchControls();
        constraints.setReturningObjFlag(true);
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> answer = dir.search(baseDN, filter, constraints);

        int answerCount = 0;
        ArrayList<LDAPSearchResult> results = new ArrayList<LDAPSearchResult>();

        while (answer.hasMoreElements()) {
            SearchResult result = answer.next();
            ++answerCount;

            LDAPSearchResult searchResult = new LDAPSearchResult();

            // Each result keeps only its cn value, or null when it is absent, and its full DN;
            // toString shows the cn for display lists.
            searchResult.CN = getAttributeAsString(result.getAttributes(), "cn");

            searchResult.DN = result.getNameInNamespace();

            results.add(searchResult);
        }

        System.out.println("[LDAPAuthenticator] LDAP directory search produced " + answerCount + " results.");
        return results.toArray(new LDAPSearchResult[0]);
    }

    /**
     * Define a filter such as : <code>(&(managedBy=CN=Administrator))</code>
     * will bring-up all users with the given condition.
     * <p/>
     * todo: figure out a more practical way to get the user NOT as an array list.
     *
     * @param baseDN
     * @return
     */
    private static ArrayList<LDAPUser> searchForUsers(DirContext dir,
                                                      String baseDN,
                                                      String filter) throws Exception {
        System.out.println("[LDAPAuthenticator] Searching LDAP directory...");
        long start = System.currentTimeMillis();
        // Iterate over all the search results.
        SearchControls constraints = new SearchControls();
        constraints.setReturningObjFlag(true);
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Uses the same subtree search as search, but copies name, contact and photo attributes
        // into LDAPUser objects instead.
        NamingEnumeration<SearchResult> answer = dir.search(baseDN, filter, constraints);

        ArrayList<LDAPUser> returnList = new ArrayList<LDAPUser>();

        while (answer.hasMoreElements()) {
            SearchResult result = answer.next();

            Attributes atts = result.getAttributes();
            LDAPUser user = new LDAPUser();
            user.nameInNameSpace = result.getNameInNamespace();
            user.displayName = getAttributeAsString(atts, "displayName");
            // In each list of alternative names, the first one present with a non-null value wins,
            // so mail is preferred over targetAddress.
            user.emailAddress = getAttributeAsString(atts, new String[]{"mail", "targetAddress"});
            user.avatar = getAttributeAsBlob(atts, new String[]{"jpegPhoto", "thumbnailphoto", "photo"});

            // Email values stored in a form like "Name <addr>" are reduced to the part between the
            // brackets.
            user.emailAddress = removeEmailName(user.emailAddress);
            returnList.add(user);
        }

        long diff = System.currentTimeMillis() - start;
        System.out.println("[LDAPAuthenticator] Found " + returnList.size() + " users (searchForUsers took " + diff + "ms).");
        return returnList;
    }

    private static String removeEmailName(String emailAddress) {
        if (emailAddress == null) {
            return null;
        }

        // Takes the text between the first '<' and the last '>'; without both brackets the value
        // is returned unchanged.
        int start = emailAddress.indexOf('<');
        int end = emailAddress.lastIndexOf('>');
        if (start != -1 && end != -1) {
            return emailAddress.substring(start + 1, end);
        }

        return emailAddress;
    }

    private static String getAttributeAsString(Attributes atts, String attributeName) {
        return getAttributeAsString(atts, new String[]{attributeName});
    }

    private static byte[] getAttributeAsBlob(Attributes atts, String[] names) {
        // The outer loop sets the preference order, so jpegPhoto is tried before thumbnailphoto
        // and photo. For each name, every attribute is scanned with a case-insensitive ID match. A
        // match whose value is not a byte array is skipped by the continue, which moves on to the
        // next attribute.
        for (int i = 0; i < names.length; i++) {
            NamingEnumeration<? extends Attribute> attributes = atts.getAll();
            while (attributes.hasMoreElements()) {
                Attribute nextAttribute = (Attribute) attributes.nextElement();
                if (nextAttribute.getID().toLowerCase().equals(names[i].toLowerCase())) {
                    try {
                        Object object = nextAttribute.get();
                        if (!(object instanceof byte[])) {
                            continue;
                        }
                        return (byte[]) object;
                    } catch (Throwable t) {
                        System.out.println("[Warning] [LDAPAuthentication] Error processing attribute " + nextAttribute);
                    }
                }
            }
        }

        return null;
    }

    private static String getAttributeAsString(Attributes atts, String[] names) {
        for (String name : names) {
            // Uses Attributes.get, unlike the blob lookup, which compares IDs itself; a read error
            // on one name is logged and the next name is tried.
            Attribute attribute = atts.get(name);
            try {
                if (attribute != null) {
                    Object object = attribute.get();
                    if (object != null) {
                        return object.toString();
                    }
                }
            } catch (Throwable t) {
                System.out.println("[Warning] [LDAPAuthentication] Error processing attribute " + attribute);
            }
        }

        return null;
    }

    private static void printAttributes(SearchResult result) {
        Attributes attrs = result.getAttributes();
        NamingEnumeration<? extends Attribute> allAttributes = attrs.getAll();
        while (allAttributes.hasMoreElements()) {
            Attribute attribute = allAttributes.nextElement();
            // Prints only attributes whose text contains memberOf, such as group memberships.
            if (!attribute.toString().contains("memberOf")) {
                continue;
            }

            System.out.println("\t" + attribute);
        }
    }

    public static class LDAPSearchResult {
        public String CN;
        public String DN;

        @Override
        public String toString() {
            return CN;
        }
    }

    /**
     * Filled by searchForUsers. nameInNameSpace holds the full DN that authenticate binds with;
     * the other fields may be null.
     */
    public static class LDAPUser {
        public byte[] avatar;
        public String nameInNameSpace;
        public String displayName;
        public String emailAddress;

        @Override
        public String toString() {
            // Appends [avatar=yes] instead of the photo bytes so log lines stay short.
            if (avatar == null) {
                return nameInNameSpace + " [" + displayName + "][" + emailAddress + "]";
            }

            return nameInNameSpace + " [" + displayName + "][" + emailAddress + "][avatar=yes]";
        }
    }
}
