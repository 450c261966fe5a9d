/*
 * Checks user credentials against an LDAP directory through JNDI. The constructor builds one
 * environment table holding the URL, referral mode, timeouts, authentication mechanism and SSL
 * settings. authenticate binds with the manager account, searches for entries that match the
 * username, then binds as each entry's DN with the given password; the first bind that succeeds
 * returns that user. Every bind goes through connectToServer, which writes the principal and
 * credentials into the shared environment under a static lock, so binds from all instances run one
 * at a time. Static helpers turn NamingException messages into readable text by extracting the
 * LDAP result code.
 */
package com.syrorio.utils.authentication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.TrustManager;

public class LDAPAuthenticator {
	
	/**
	 * May be null; extractLDAPUserDetails then falls back to built-in attribute names for every
	 * key.
	 */
	private final LDAPAttributeMappingProvider mappingProvider;
	private final TrustManager[] trustManagers;
	/**
	 * Returns the LDAP attribute names to try, in order, for an internal key such as "name",
	 * "email" or "photo"; returning null selects the defaults. For string attributes an entry may
	 * end in ":::regex" to cut out part of the value.
	 */
	public interface LDAPAttributeMappingProvider {
		public String[] getLDAPAttributeMappingFor(String shAttribute);
	}
	
	/**
	 * Pairs one internal attribute name with the LDAP attribute names that may supply it.
	 */
	public static class LDAPAttributeMapping {
		public String shAttribute;
		public String[] ldapAttributes;
		public LDAPAttributeMapping(String shProperty, String[] ldapAttributes) {
			this.shAttribute = shProperty;
			this.ldapAttributes = ldapAttributes;
		}
	}

	private String ldapHost = "localhost";
	private int ldapPort = 389;
	
	/**
	 * Shared by every connect on this instance; connectToServer overwrites the principal and
	 * credentials on each call, so it is only touched while LOCK is held.
	 */
	private Hashtable<String,String> env = new Hashtable<String, String>();

	private String ldapManagerPassword;
	private String ldapManagerUsername;
	
	/**
	 * Static, so connects and closes are serialised across all instances; it also guards the
	 * socket factory's static trust managers between being set and the bind.
	 */
	private static final Object LOCK = new Object();
	
	private String groupClass;
	private String loginAttribute;
	private String memberAttribute;

	/**
	 * toString returns the CN, so lists of results show the common name.
	 */
	public static class LDAPSearchResult {
		public String CN;
		public String DN;
		@Override
		public String toString() {
			return CN;
		}

	}

	public LDAPAuthenticator(String hostname, int port, String ldapAuthenticationMechanism, boolean ssl, String ldapManagerUsername, String ldapManagerPassword, 
			String groupClass, 
			String loginAttribute,
			String memberAttribute,
			boolean followReferralLinks,
			LDAPAttributeMappingProvider mappingProvider,
			TrustManager[] trustManagers,
			boolean isTestConnection) {
		this.trustManagers = trustManagers;
		this.groupClass = groupClass;
		this.loginAttribute = loginAttribute;
		this.memberAttribute = memberAttribute;
		this.mappingProvider = mappingProvider;
		System.out.println("[LDAPAuthenticator] Initialising " + hostname + "," + port + ","+ ldapAuthenticationMechanism+"," + ssl);
		if (hostname != null && hostname.startsWith("ldap://")) {
			hostname = hostname.substring("ldap://".length(), hostname.length());
		}
		if (hostname != null && hostname.startsWith("ldaps://")) {
			hostname = hostname.substring("ldaps://".length(), hostname.length());
		}
		if (hostname != null && hostname.endsWith("/")) {
			hostname = hostname.substring(0, hostname.length()-1);
		}
		ldapHost = hostname;
		ldapPort = port;
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		if (ssl) {
			env.put(Context.PROVIDER_URL, "ldaps://" + ldapHost+":"+ldapPort);
		} else {
			env.put(Context.PROVIDER_URL, "ldap://" + ldapHost+":"+ldapPort);
		}
		if (followReferralLinks) {
			env.put(Context.REFERRAL, "follow");
		} else {
			env.put(Context.REFERRAL, "ignore");
		}
		// Timeouts are in milliseconds: 10 seconds for test connections, 30 seconds for all other
		// connections.
		if (isTestConnection) {
			env.put("com.sun.jndi.ldap.read.timeout", "10000");
			env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		} else {
			env.put("com.sun.jndi.ldap.read.timeout", "30000");
			env.put("com.sun.jndi.ldap.connect.timeout", "30000");
		}
		
		// JNDI creates the socket factory from its class name, so the trust managers are handed
		// over through that class's static field, set under LOCK before each bind in
		// connectToServer. The custom factory is only used with ssl and non-null managers.
		if (trustManagers != null && ssl) {
			env.put("java.naming.ldap.factory.socket", "com.syrorio.utils.authentication.LDAPSSlSocketFactory");
		}
		
		this.ldapManagerUsername = ldapManagerUsername;
		this.ldapManagerPassword = ldapManagerPassword;
		System.out.println("[LDAPAuthenticator] Using Security Principal: " + ldapManagerUsername);
		// "none" in any case, with surrounding spaces, still maps to simple authentication; a null
		// mechanism leaves the key unset, so JNDI's default applies.
		if (ldapAuthenticationMechanism != null) {
			if (ldapAuthenticationMechanism.trim().toLowerCase().equals("none")) {
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
			} else {
				env.put(Context.SECURITY_AUTHENTICATION, ldapAuthenticationMechanism);
			}
		}
		
		if (ssl) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
	}
	
	/**
	 * Reads the number between "error code" and the next '-', so "[LDAP: error code 49 - Invalid
	 * Credentials]" gives " 49 ", trimmed to 49. Returns -1 for a null message, a missing marker
	 * or dash, or non-numeric text.
	 */
	private static int getErrorCode(String msg) {
		if (msg == null) {
			return -1;
		}
		int start = msg.indexOf("error code");
		if (start == -1) {
			return -1;
		}
		// Skips the ten characters of "error code" itself.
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
	 * Prefers the friendly text for the result code, then the cause's message, then the
	 * exception's own message, and returns "Unknown" when all of them are null.
	 */
	public static String getErrorFromException(Throwable tt) {
		String msg = null;
		if (tt instanceof NamingException) {
			msg = getFriendlyError ((NamingException)tt);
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
	 * Looks for a result code in the root cause's message first, then in the exception's own
	 * message, then in its cause's message. Codes are mapped to text by the standard LDAP result
	 * code meanings; an unknown code or no code at all returns null.
	 */
	public static String getFriendlyError(NamingException ex) {
		
		int errorCode = -1;
		Throwable t = ex.getRootCause();
		if (t != null) {
			errorCode = getErrorCode(t.getMessage());
		}
		if (errorCode  == -1) {
			errorCode = getErrorCode(ex.getMessage());
		}
		if (errorCode  == -1) {
			if (ex.getCause() != null) {
				errorCode = getErrorCode(ex.getCause().getMessage());
			}
		}
		switch (errorCode) {
		case 0: return "Success";
		case 1: return "An operations error occurred";
		case 2: return "A communications error has occurred due to a protocol error";
		case 3: return "Time limit exceeded.";
		case 4: return "Size limit exceeded.";
		case 7: return "Authentication method not supported.";
		case 8: return "Strong authentication required.";
		case 9: return "Partial results being returned.";
		case 11: return "Administrative limit exceeded.";
		case 12: return "Unavailable critical extension requested.";
		case 13: return "Confidentiality required.";
		case 14: return "SASL bind in progress.";
		case 16: return "No such attribute exists.";
		case 17: return "An undefined attribute type.";
		case 18: return "Inappropriate matching";
		case 19: return "A constraint violation.";
		case 20: return "An attribute or value already in use.";
		case 21: return "An invalid attribute syntax.";
		case 32: return "No such object exists.";
		case 33: return "Alias problem";
		case 34: return "An invalid DN syntax.";
		case 36: return "Alias dereferencing problem";
		case 48: return "Inappropriate authentication";
		case 49: return "Invalid authentication credentials";
		case 50: return "Insufficient access rights";
		case 53: return "Operation not supported";
		case 54: return "Loop detected.";
		case 64: return "Naming violation";
		case 65: return "Object class violation";
		case 66: return "Not allowed on non-leaf.";
		case 67: return "Not allowed on RDN.";
		case 68: return "Entry already exists.";
		case 69: return "Object class modifications prohibited.";
		case 71: return "Affects multiple DSAs.";
		}
		return null;
	}
	
	/**
	 * Builds a multi-line log message from the friendly error, the exception, its root cause and
	 * its explanation; lines for absent parts are left out.
	 */
	private String processNamingException(NamingException ex) {
		Throwable root = ex.getRootCause();
		String explanation = ex.getExplanation();
		String error = null;
		String friendlyError = getFriendlyError(ex);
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
			error +="\n\tExplanation: " + explanation;
		}
		return error;
	}
	
	/**
	 * Binds as the manager account; the caller owns the returned context and must release it with
	 * closeConnectionToServer.
	 */
	public DirContext openConnectionToServer() throws Exception {
		return connectToServer(ldapManagerUsername, ldapManagerPassword);
	}
	
	public void closeConnectionToServer(DirContext dir) {
		if (dir != null) {
			disconnect(dir);
		}
	}

	/**
	 * Returns true or throws; it never returns false. The finally block closes the context whether
	 * or not the bind succeeded.
	 */
	public boolean testConnectToServer() throws Exception {
		DirContext dir = null;
		try {
			dir = openConnectionToServer();
			return true;
		} finally {
			closeConnectionToServer(dir);
		}
	}
	
	/**
	 * Returns the first matching user whose DN binds with pwd, null when matches exist but every
	 * bind fails, and throws when nothing matches or the manager search fails. An empty password
	 * is refused up front because the bind would then be unauthenticated, and servers may accept
	 * that.
	 */
	public LDAPUser authenticate(String username, String pwd, LDAPProperties props) throws Exception {
		long start = System.currentTimeMillis();
		if (pwd == null || pwd.length() == 0) {
			System.out.println("[LDAPAuthenticator] Cannot authenticate users with an empty password.");
			throw new Exception("Empty passwords not allowed.");
		}
		System.out.println("[LDAPAuthenticator] Performing LDAP authentication for user " + username);
		
		System.out.println("[LDAPAuthenticator] Identifying all matching LDAP usernames according to searchForUsers filter");
		
		ArrayList<LDAPUser> usernames = getMatchingLDAPUsernames(username, props);
		
		if (usernames != null && usernames.size() != 0) {
			// Candidates are tried in search-result order; a failed bind is swallowed so the next
			// candidate gets its turn.
			for (int i=0; i < usernames.size(); i++) {
				LDAPUser user = usernames.get(i);
				DirContext dir = null;
				try {
					System.out.println("[LDAPAuthenticator] Attempting login for LDAP user " + (i+1));
					dir = connectToServer(user.nameInNameSpace, pwd);
					// The bind alone proves the password, so the connection is closed at once.
					disconnect(dir);
					System.out.println("[LDAPAuthenticator] Login succesful. Total LDAP authentication time was " + (System.currentTimeMillis() - start) + "ms");
					return user;
				} catch (Exception e) {
					disconnect(dir);
				}
			}
			System.out.println("[LDAPAuthenticator] None of the " + usernames.size() + " usernames were authenticated sucessfully.");
			return null;
		} else {
			System.out.println("[LDAPAuthenticator] No matching ldap users found.");
			throw new Exception("No matching user found.");
		}
	}

	/**
	 * Works on a clone so the caller's properties stay unchanged. Simple mode builds an equality
	 * filter on loginAttribute, and with groups wraps it in an AND: loginAttribute uid, user bob,
	 * memberAttribute memberOf and group cn=a give "(&(uid=bob)(memberOf=cn=a))". Other modes
	 * substitute the escaped name for every ${Username} in the stored filter.
	 */
	private ArrayList<LDAPUser> getMatchingLDAPUsernames(String username, LDAPProperties props) throws Exception {
		LDAPProperties ldapProperties = (LDAPProperties)props.clone();
		String filter = ldapProperties.filter;
		String escapedUsername = escapeFilterValue(username);
		if (ldapProperties.isSimple()) {
			StringBuilder filterBuilder = new StringBuilder();
			filterBuilder.append("(").append(loginAttribute).append("=").append(escapedUsername).append(")");
			if (props.groups != null && props.groups.length > 0) {
				filterBuilder.insert(0, "(&");
				String[] groups = props.groups;
				for (String group : groups) {
					filterBuilder.append("(").append(memberAttribute).append("=").append(group).append(")");
				}
				filterBuilder.append(")");
			}
			filter = filterBuilder.toString();
		} else {
			if (filter != null && filter.trim().length() != 0) {
				// quoteReplacement is needed because the escaped name contains backslashes, which
				// replaceAll would otherwise read as escape sequences.
				filter = filter.replaceAll("\\$\\{Username\\}", escapedUsername != null ? Matcher.quoteReplacement(escapedUsername) : null);
			}
		}
		DirContext dir = null;
		try {
			// Without manager credentials no search is made; the empty list makes authenticate
			// throw "No matching user found".
			if (ldapManagerUsername == null || ldapManagerPassword == null) {
				return new ArrayList<LDAPUser>();
			}
			dir = connectToServer(ldapManagerUsername, ldapManagerPassword);
			return searchForUsers(dir, ldapProperties.baseDN, filter);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes the manager connection on both success and failure; disconnect ignores a null
			// context.
			disconnect(dir);
		}
	}

	// Escapes the characters that have a special meaning inside an LDAP search filter
	private static String escapeFilterValue(String value) {
		// Null passes through. Each special character becomes a backslash and two hex digits, so
		// "a*(b)" becomes "a\2a\28b\29"; all other characters are kept.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Reads the namingContexts attribute of the root entry (the empty name) to list the
	 * directory's base DNs. Any failure, including a missing attribute, is printed and null is
	 * returned.
	 */
	public static String[] getBaseDNs(DirContext dir) {
		try {
			ArrayList<String> children = new ArrayList<String>();
			Attributes attributes = dir.getAttributes("", new String[]{"namingContexts"});
			Attribute attribute = attributes.get("namingContexts");
			NamingEnumeration<?> all = attribute.getAll();
			while (all.hasMore()) {
				String next = (String)all.next();
				children.add(next);
			}
			return children.toArray(new String[0]);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Replaces ${Username} with "*" so that one search lists every user the stored filter admits.
	 * Unlike the lookup during authenticate, it never builds a simple-mode filter, and it returns
	 * null on failure instead of throwing.
	 */
	public ArrayList<LDAPUser> getAllMatchingLDAPUsernames(LDAPProperties props) {
		
		LDAPProperties ldapProperties = (LDAPProperties)props.clone();
		if (ldapProperties.filter != null && ldapProperties.filter.trim().length() != 0) {
			ldapProperties.filter = ldapProperties.filter.replaceAll("\\$\\{Username\\}", "*");
		}
		DirContext dir = null;
		try {
			dir = connectToServer(ldapManagerUsername, ldapManagerPassword);
			ArrayList<LDAPUser> sampleUsernames = searchForUsers(dir, ldapProperties.baseDN, ldapProperties.filter);
			disconnect(dir);
			return sampleUsernames;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(dir);
			return null;
		} 
	}
	
	/**
	 * A null context is a no-op and close errors are ignored, so callers may pass whatever they
	 * hold, even after a failed connect.
	 */
	private static void disconnect(DirContext ctx) {
		synchronized (LOCK) {
			if (ctx != null) {
				try {
					System.out.println("[LDAPAuthenticator] Closing connection to LDAP Directory");
					ctx.close();
				} catch (Exception e) {
					// failures while closing are ignored
				}
			}
		}
	}

	/**
	 * The whole bind runs under LOCK because the principal, credentials and the factory's static
	 * trust managers are shared; another thread changing them between the puts and the
	 * InitialDirContext call would bind with the wrong values. Failures are logged and rethrown
	 * unchanged.
	 */
	private DirContext connectToServer(String username, String password) throws Exception {
		synchronized (LOCK) {
			DirContext ctx = null;
			try{ 
				env.put(Context.SECURITY_PRINCIPAL, username);
				env.put(Context.SECURITY_CREDENTIALS, password);
				// The key is only present for SSL with trust managers, and the factory reads the
				// static field when JNDI creates it during the bind.
				if (env.containsKey("java.naming.ldap.factory.socket")) {
					LDAPSSlSocketFactory.trustManagers = trustManagers;
				}
				System.out.println("[LDAPAuthenticator] Opening directory context");
				ctx = new InitialDirContext(env); 
			} catch(Exception t) {
				if (t instanceof NamingException) {
					System.out.println("[LDAPAuthenticator] Connecting to LDAP Directory FAILED: " + processNamingException((NamingException)t));
				} else {
					t.printStackTrace();
				}
				if (ctx != null) {
					disconnect(ctx);
				}
				throw t;
			}
			return ctx;
		}
		
	}
	
	/**
	 * Subtree search under baseDN that keeps only each entry's cn and full DN; a missing cn leaves
	 * CN null.
	 */
	public static LDAPSearchResult[] search(DirContext dir, String baseDN, String filter) throws NamingException {
		SearchControls constraints = new SearchControls();
		constraints.setReturningObjFlag(true);
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		NamingEnumeration<SearchResult> answer =
				dir.search(baseDN, filter, constraints);
		int answerCount = 0;
		ArrayList<LDAPSearchResult> results = new ArrayList<LDAPSearchResult>();
		while (answer.hasMoreElements()) {
			SearchResult result = answer.next();
			
			answerCount++;
			LDAPSearchResult searchResult = new LDAPSearchResult();
			searchResult.CN = getAttributeAsString(result.getAttributes(), "cn");
			searchResult.DN = result.getNameInNamespace();
			results.add(searchResult);
		}
		System.out.println("[LDAPAuthenticator] LDAP directory search produced " + answerCount + " results.");
		return (LDAPSearchResult[])results.toArray(new LDAPSearchResult[0]);
	}
	
	/**
	 * Subtree search under baseDN; each hit becomes an LDAPUser, in the order the directory
	 * returns them.
	 */
	private ArrayList<LDAPUser> searchForUsers(DirContext dir, String baseDN, String filter) throws Exception {
		
		System.out.println("[LDAPAuthenticator] Searching LDAP directory...");

		long start = System.currentTimeMillis();
		SearchControls constraints = new SearchControls();
		constraints.setReturningObjFlag(true);
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		

		NamingEnumeration<SearchResult> answer = dir.search(baseDN, filter, constraints);
		ArrayList<LDAPUser> returnList = new ArrayList<LDAPUser>();
		while (answer.hasMoreElements()) {
		    SearchResult result = answer.next();
		    LDAPUser user = extractLDAPUserDetails(result);
		    returnList.add(user);
		}
		long diff = (System.currentTimeMillis() - start);
		System.out.println("[LDAPAuthenticator] Found " + returnList.size() +" users (searchForUsers took " + diff + "ms).");
		return returnList;
	}

	/**
	 * Builds an LDAPUser from the name, email and photo attributes of a LDAP SearchResult,
	 * using the mapping provider's attribute names when available.
	 */
	private LDAPUser extractLDAPUserDetails(SearchResult result) {
		Attributes atts = result.getAttributes();
		LDAPUser user = new LDAPUser();
		user.nameInNameSpace = result.getNameInNamespace();
		// For each of the three keys, the provider's attribute names are used when there is a
		// provider and it returns a non-null list; otherwise the defaults below apply.
		String[] keys = mappingProvider != null ? mappingProvider.getLDAPAttributeMappingFor("name"): null; 
				
		if (keys == null) {
			keys = new String[]{"displayName"};
		}
		user.displayName = getAttributeAsString(atts, keys);
		
		keys = mappingProvider != null ? mappingProvider.getLDAPAttributeMappingFor("email"): null;
		if (keys == null) {
			keys = new String[]{ "mail", "targetAddress" };
		}
		user.emailAddress = getAttributeAsString(atts, keys);
		// A value such as "Name <addr>" is reduced to "addr", so only the address part is stored.
		user.emailAddress = removeEmailName(user.emailAddress);
		
		keys = mappingProvider != null ? mappingProvider.getLDAPAttributeMappingFor("photo"): null;
		if (keys == null) {
			keys = new String[]{ "jpegPhoto","thumbnailPhoto", "photo" };
		}
		user.avatar = getAttributeAsBlob(atts, keys);
		return user;
	}
	
	
	/**
	 * Uses the first '<' and the last '>'; if either is absent the value is returned unchanged.
	 */
	private static String removeEmailName(String emailAddress) {
		if (emailAddress == null) {
			return null;
		}
		
		int start = emailAddress.indexOf('<');
		int end = emailAddress.lastIndexOf('>');
		
		if (start != -1 && end != -1) {
			return emailAddress.substring(start+1, end);
		}
		return emailAddress;
	}
	private static String getAttributeAsString(Attributes atts, String name) {
		return getAttributeAsString(atts, new String[] {name});
	}
	/**
	 * The names are tried in priority order, and each name is matched against every attribute ID
	 * ignoring case. The first value that is a byte array wins; string values are skipped and read
	 * errors are logged, so the scan goes on.
	 */
	private static byte[] getAttributeAsBlob(Attributes atts, String[] names) {
		for (String name : names) {
			NamingEnumeration<? extends Attribute> attributes = atts.getAll();
			while (attributes.hasMoreElements()) {
				Attribute nextAttribute = (Attribute) attributes.nextElement();
				
				if (nextAttribute.getID().toLowerCase().equals(name.toLowerCase())) {
					try {
						Object object = nextAttribute.get();
						if (!(object instanceof byte[])) {
							continue;
						}
						return (byte[])object;
					} catch (Throwable t) {
						System.out.println("[Warning] [LDAPAuthentication] Error processing attribute " + nextAttribute);
					}
				} 
			}
		}
		return null;
	}
	
	
	/**
	 * Each entry may be "attribute:::regex". For "cn:::[A-Z]+" with the value "ABC def", the
	 * result is "ABC". When the regex finds no match or fails to compile, the whole value is kept.
	 * Null entries are skipped, and the first attribute with a non-null value ends the search.
	 */
	private static String getAttributeAsString(Attributes atts, String[] searchStrings) {
		for (String searchString : searchStrings) {
			if (searchString != null) {
				
				String regexPattern  = null;
				int regexIndex = searchString.indexOf(":::");
				if (regexIndex != -1) {
					regexPattern = searchString.substring(regexIndex+3);
					searchString = searchString.substring(0, regexIndex);
				}
				Attribute attribute = atts.get(searchString);
		
				try {
					if (attribute != null) {
						Object object = attribute.get();
						if (object != null) {
							String result = object.toString();
							if (regexPattern != null) {
								try {
									Pattern compiledPattern= Pattern.compile(regexPattern);
								    Matcher matcher = compiledPattern.matcher(result);
								    if (matcher.find()) {
								    	result =matcher.group();
								    }
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							return result;
						}
					}
				} catch (Throwable t) {
					System.out.println("[Warning] [LDAPAuthentication] Error processing attribute " + attribute);
				}
			}
		}
		return null;
	}
	
	private static void printAttributes(SearchResult result) {
		Attributes attrs = result.getAttributes();		    
		NamingEnumeration<? extends Attribute> allAttributes = attrs.getAll();
		while (allAttributes.hasMoreElements()) {
			Attribute attribute = (Attribute) allAttributes.nextElement();
			if (attribute.toString().contains("memberOf"))
			System.out.println("\t" + attribute);
		}
	}

	/**
	 * nameInNameSpace holds the full DN, which authenticate uses as the bind name. toString only
	 * marks whether an avatar exists rather than printing its bytes.
	 */
	public static class LDAPUser {
		public byte[] avatar;
		public String nameInNameSpace;
		public String displayName;
		public String emailAddress;
		
		@Override
		public String toString() {
			if (avatar == null) {
				return nameInNameSpace  + " [" + displayName+ "][" + emailAddress+ "]"; 
			} else {
				return nameInNameSpace  + " [" + displayName+ "][" + emailAddress+ "][avatar=yes]"; 
			}
		}
	}
}
