/*
 * Authenticates technicians against the server configuration and runs the multi-factor step over
 * the client's link. doTechnicianLogin first filters by IP and then tries a session token. After
 * that it tries a password against a named account, then against each group that allows anonymous
 * logins, or else against the server password, and it logs a failure event if every attempt fails.
 * Session tokens live in a SessionIDRepository keyed by getKeyForUser. Registering or
 * deregistering a token also broadcasts it to peer servers, and peers apply what they receive
 * through the peer methods without sending it on. doMultiFactorAuthentication takes the logged-in
 * user and exchanges encrypted messages with the client for a remembered host key, a TOTP code or
 * an emailed code.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.authentication.TOTPAuthenticator;
import com.syrorio.shelp.proxy.authentication.TOTPConfig;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.server.FailedTechLoginEvent;
import com.syrorio.shelp.util.BCUtilMessenger;
import utils.stream.StreamUtils;

import java.io.OutputStream;
import java.util.ArrayList;

import utils.loggingframework.LoggingFramework;
import valriza.message.Message;
import utils.radius.ChallengeHandler;

/**
 * Handles technician log in to check if they can log in and retrieve the groups which they are a part of.
 *
 */
public class ProxyServerAuthentication {
	
	/**
	 * Repository for session IDs.
	 */
	private final SessionIDRepository credentialsToSessionIDs = new SessionIDRepository();
	
	/**
	 * Logs in a technician to the proxy server.
	 * @param technicianIPAddress IP address of the technician.
	 * @param credentials Credentials to log in with.
	 * @param type Type of authentication request.
	 * @param challengeHandler Challenge handler used during authentication.
	 * @return The user if they can log in, or null.
	 */
	public TechUser doTechnicianLogin(String technicianIPAddress, TechCredentials credentials, LoginType type, ChallengeHandler challengeHandler) {

		TechUser loggedInUser = null;
		TechUser existingUser = null;
		// The three local names skip the configured IP restriction; any other address must pass
		// isTechAllowed, or both login routes are skipped and the method falls through to the
		// failure event.
		if ((technicianIPAddress.equals("localhost") == false) && (technicianIPAddress.equals("127.0.0.1") == false) && (technicianIPAddress.equals("local") == false) && (ServerConfig.get().isTechAllowed(technicianIPAddress) == false)) {
			System.out.println("[Proxy Server] Tech restrictions dictate that " + credentials + "'s IP address of " + technicianIPAddress + " is forbidden.");
		} else {
			
			// A valid session token wins over the password. The password branch below runs only
			// when no token matched, so a token login never checks the password.
			loggedInUser = checkSessionTokenLogin(credentials);
			if (loggedInUser != null) {
				type.loginType = 5;
			}
			
			//No valid session token, so fall back to a password login.
			if ((loggedInUser == null) && (credentials.hasPassword())) {
	
				//Actually logging in with their own username or the actual server admin user.
				if ((credentials.hasUsername() == true) && (credentials.isQuaneVikAdminUser() == false)) {
					
					existingUser = ServerConfig.get().getTechUserByUsername(credentials.getUsername());
					if ((existingUser != null) && (existingUser.authenticate(credentials, type, challengeHandler, null) == true)) {
						loggedInUser = existingUser;
					} 
					
					// This covers both a missing account and an account whose authentication
					// failed, so a configured user with a wrong password can still get in through
					// an anonymous group.
					if (loggedInUser == null) {
						TechUser techUser = this.getAnonymousUserInstance(credentials);
						
						TechGroup[] allGroups = ServerConfig.get().getAllTechGroups();
						
						// Groups are tried in the order getAllTechGroups returns them. The same
						// techUser is given each candidate group in turn, and the first group that
						// authenticates is the one registered.
						for(TechGroup group : allGroups) {
							if (group.allowAnonymousLogins() == true) {  
								
								techUser.setGroups(new TechGroup[] {group});
								if (group.authenticate(credentials, type, techUser, challengeHandler) == true) {
									techUser = ServerConfig.get().registerAnonymousTechnician(techUser);
									loggedInUser = techUser;
									
									break;
								} 
							} 
						}
					}
					
				}  else {
		
					// On a match loginType is set to 1 and the shared serverAdmin object is
					// returned rather than a new user.
					if (ServerConfig.get().serverPassword.matches(credentials.getPassword()) == true) {
						type.loginType = 1;
						loggedInUser = ServerConfig.get().serverAdmin;
					}
				}
			}
		}
		
		if (loggedInUser != null) {
			
			return loggedInUser;
		} else {
			
			// Groups are reported only when a configured account with that username exists;
			// otherwise the failure event carries null groups.
			String existingUserGroups = null;
			if (existingUser != null) {
				existingUserGroups = existingUser.getGroupsAsString();
			}
			FailedTechLoginEvent event = FailedTechLoginEvent.createEvent(credentials.getUsername(), existingUserGroups, technicianIPAddress);
			LoggingFramework.INSTANCE.logEvent(event);
			return null;
		}
	}


	/**
	 * Checks for a session token login.
	 * @param credentials Credentials provided by the technician.
	 * @return The technician, or null if they could not be verified.
	 */
	private TechUser checkSessionTokenLogin(TechCredentials credentials) {
		// Session token check. Returns null when there is no token, or when a named account exists
		// but its token does not match; in that second case anonymous groups are never tried.
		if (credentials.hasSessionToken() == true) { 
			
			 byte[] token = credentials.getSessionToken();
			 System.out.println("[ProxyServer] Session token provided (" + token.length +  ") by user " + credentials.getUsername() + ".");
			 TechUser matchedUser = ServerConfig.get().getTechUserByUsername(credentials.getUsername());
			 
			 if (matchedUser != null) {
				 System.out.println("[ProxyServer] Local technician account found.");
				 if (validateSessionToken(matchedUser, token) == true) {
					 
					 System.out.println("[ProxyServer] Verfied user " + matchedUser.getLogin() + " with existing session token.");
					 return matchedUser;
				 } else {
					 System.out.println("[ProxyServer] Account user " + matchedUser.getLogin() + " not verified with existing session token.");
				 }
			 } else {
				 TechUser techUser = this.getAnonymousUserInstance(credentials);
					
				TechGroup[] allGroups = ServerConfig.get().getAllTechGroups();
				
				for(TechGroup group : allGroups) {
					if (group.allowAnonymousLogins() == true) {  
						
						// Setting the group before validating is required because an anonymous key
						// is built from the login and the first group's ID, so each group gives a
						// different key to look up.
						techUser.setGroups(new TechGroup[] {group});
						
						if (validateSessionToken(techUser, credentials.getSessionToken()) == true) {
							techUser = ServerConfig.get().registerAnonymousTechnician(techUser);
							
							System.out.println("[ProxyServer] Verfied anonymous user " + techUser.getLogin() + " with existing session token in group " + group + ".");
							return techUser;
						} 
					}
				}
			 }
				 
		} else {
			System.out.println("[ProxyServer] No session token passed in.");
		}

		return null;
	}


	/**
	 * Gets an instance of an anonymous user when we cannot find a matching one.
	 * @param credentials Credentials provided to validate anonymous access.
	 * @return An instance of the anonymous user.
	 */
	private TechUser getAnonymousUserInstance(TechCredentials credentials) {
		// The user ID is -1, and the password is hashed from the supplied credentials; the
		// remaining constructor flags are passed as fixed values.
		TechUser techUser = new TechUser(-1, credentials.getUsername(), credentials.getUsername(), LazyHashPassword.createWithNewPassword(credentials.getPassword()), null, true, false, true);
		return techUser;
	}
	
	
	/**
	 * Determines if a logged in user has access to a node via Dedicated App configuration.
	 * @param loggedInUser Logged in user.
	 * @param appProfileID App profile ID of the node. 
	 * @return True if the user does not have permission to access the node, false if they do.
	 */		
	public boolean isLoggedInUserBlockedByAppProfiles(TechUser loggedInUser, final String appProfileID) {
		
		// Server admins are never blocked, whatever their profile settings.
		if (loggedInUser.isServerAdmin()) {
			return false;
		} 
		
		System.out.println("[ProxyServerAuthentication] Checking app profile [" + appProfileID + "]");
		
		boolean blockedByAppProfiles;
		// A non-empty profile ID blocks the user unless at least one of their groups has exactly
		// that profile ID; groups with no profile ID never match.
		if (appProfileID.length() != 0) {
			blockedByAppProfiles = true;
			
			TechGroup[] groups = loggedInUser.getGroups();
			
			for (TechGroup check : groups){
				String groupProfileID = check.getAssociatedAppProfileID();
				if ((groupProfileID != null) && (groupProfileID.equals(appProfileID))) {
					blockedByAppProfiles = false;
					break;
				}
			}
		
			if (blockedByAppProfiles) {
				System.out.println("[ProxyServerAuthentication] Tech is not a member of specified dedicated app profile"); 
			}
			
			
		} else {
		
			// An empty profile ID means the node has no dedicated app profile, so only accounts
			// limited to app profiles are blocked.
			blockedByAppProfiles = false;
			if (loggedInUser.isForAppProfilesOnly()) {
				blockedByAppProfiles = true;
				System.out.println("[ProxyServerAuthentication] Tech account is allowed dedicated app access only"); 
			}
		
		}
		
		return blockedByAppProfiles;
	}
	
	/**
	 * Registers a session ID for persistent login.
	 * @param loggedInUser Logged in user.
	 * @param sessionID Session ID for persistent login.
	 */
	public void registerSessionID(TechUser loggedInUser, byte[] sessionID) {
		
		// A null session ID is ignored silently, so nothing is stored or broadcast.
		if (sessionID == null) {
			return;
		}
		
		String key = getKeyForUser(loggedInUser);
		System.out.println("[ProxyServer] Registering session token for " + loggedInUser + " (" + key  + ")");
		// The token is stored locally before the broadcast, so this server accepts it even if a
		// peer never receives the message.
		credentialsToSessionIDs.add(key, sessionID);

			
		Message message = new Message(4003000);
		message.append(key);
		message.append(sessionID);  
		PeerPipe.sendMessageToAll(message, PeerPipe.SESSIONS_PICKER);
	}
	
	/**
	 * Adds a session token registered by a peer server.
	 * @param key Key identifying the user.
	 * @param token Session token to add.
	 */
	public void peerRegisterSessionID(String key, byte[] token) {
		System.out.println("[ProxyServer] [Peer] Adding session token for " + key);
		// The token is stored without a broadcast, so tokens received from peers are not sent on
		// again.
		credentialsToSessionIDs.add(key, token);
	}
	
	/**
	 * Removes a session token deregistered by a peer server.
	 * @param key Key identifying the user.
	 * @param token Session token to remove.
	 */
	public void peerRemoveSessionID(String key, byte[] token) {
		System.out.println("[ProxyServer] [Peer] Removing session token for " + key);
		credentialsToSessionIDs.remove(key, token);
	}
	
	/**
	 * Removes a session ID registration.
	 * @param techUser User to deregister a session for.
	 * @param sessionID ID of the session to deregister.
	 */	
	public void deregisterSessionID(final TechUser techUser, final byte[] sessionID) {
		System.out.println("[ProxyServer] Removing session token for " + techUser.getLogin() );
		if (sessionID != null) {
			String key = getKeyForUser(techUser);
			// Removal uses the same key as registration, so an anonymous user must still carry the
			// same first group for the token to be found.
			credentialsToSessionIDs.remove(key, sessionID);
			
			Message message = new Message(4004000);
			message.append(key);
			message.append(sessionID);  
			PeerPipe.sendMessageToAll(message, PeerPipe.SESSIONS_PICKER);
		} else {
			System.out.println("[ProxyServer] Cannot remove a session ID as it is null");
		}
	}
	
	/**
	 * Gets the key that would be used to identify this user.
	 * @param techUser Technician user to get a key for.
	 * @return The login and first group ID for anonymous users, otherwise the user ID.
	 */
	private static String getKeyForUser(TechUser techUser) {
		// For anonymous users the key is their login plus the first group's ID. For example, login
		// tech in group 7 gives "tech-7", and with no groups it gives "tech-0"; a configured user
		// with ID 42 gives "42".
		if (techUser.isAnonymous()) {
			int groupID = 0;
			
			if ((techUser.getGroups() != null) && (techUser.getGroups().length > 0)) {
				groupID = techUser.getGroups()[0].getGroupID();
			}
			
			return techUser.getLogin() + "-" + groupID;
		}
		return Integer.toString(techUser.getUserID());
	}
	
	/**
	 * Verifies that a particular session token belongs to a user and is valid for the session.
	 * @param techUser Technician logged in.
	 * @param sessionToken Session token to confirm authentication. 
	 * @return True if the user has a session that is valid.
	 */
	private boolean validateSessionToken(TechUser techUser, byte[] sessionToken) {
		
		// A null or empty token is never valid, and the repository is not consulted for it.
		if ((sessionToken== null) || (sessionToken.length == 0)) {
			return false;
		}
		
		
		String keyForUser = getKeyForUser(techUser);
		return credentialsToSessionIDs.exists(keyForUser, sessionToken);
	}
	
	public void touchSessionID(TechUser tech, byte[] sessionID) {
		// The boolean result is discarded; nothing here acts on whether the token is valid.
		validateSessionToken(tech, sessionID);
	}
	
	
	/**
	 * Outcome of the multi-factor step. sendKey and hostname are copied from the client's reply
	 * and stay at false and empty when no code exchange happened.
	 */
	public class MFAResult{
		
		public boolean mfaRequired;
		public boolean mfaSuccessful;
		public boolean sendKey;
		public String hostname =  "";
		
	}
	
	/**
	 * Handles multi-factor authentication.
	 * @param bcu BC Util to handle crypto messages between the client and server.
	 * @param sock The socket to the client's computer.
	 * @param loggedInUser Logged in technician.
	 * @param loginGroup The Group which the technician is using to log in.
	 * @param multiFactorAuthenticationHostKey The MFA key sent by the client to authenticate if possible.
	 * @throws Exception If anything goes wrong.
	 */
	public MFAResult doMultiFactorAuthentication(BCUtil bcu, NodeLink sock, TechUser loggedInUser, MergedTechGroup loginGroup, String multiFactorAuthenticationHostKey) throws Exception {
		
		MFAResult result = new MFAResult();
		
		//Determine if multi-factor authentication is necessary
		boolean requiresAppAuthentication = loginGroup.requiresAppAuthentication();
		boolean requiresEmailAuthentication = loginGroup.requiresEmailAuthentication();
		
		// Neither app nor email authentication is required, so the method returns at once with
		// mfaRequired false and mfaSuccessful false.
		result.mfaRequired = requiresAppAuthentication || requiresEmailAuthentication;
		
		if (result.mfaRequired == false) {
			return result;
		}
		
		//Try to authenticate with the host key, if allowed.  
		if ((requiresAppAuthentication && loginGroup.allowedToUseMFAKeyForApp()) || (requiresEmailAuthentication && loginGroup.allowedToUseMFAKeyForEmail())) {
			result.mfaRequired = true;
			
			 // A valid host key skips every code exchange and sets sendKey to false, so no new key
			 // is requested for this host.
			 if (ProxyTwoTierKeyManager.getInstance().isValidKey(loggedInUser, multiFactorAuthenticationHostKey)) {
				 System.out.println("[ProxySeverAuthentication] Successfully validated hostname-specific MFA key");
				 result.mfaSuccessful = true;
				 result.sendKey = false;
				return result;
			 }
		 }
		 
		 
		//Deal with attempts to authenticate with TOTP.
		if (requiresAppAuthentication)	{
			boolean allowRemember = loginGroup.allowedToUseMFAKeyForApp();
			LazyEncryptedPassword totpKey = loggedInUser.getTOTPKey();
			// A missing or null stored TOTP key means the user has never set up an authenticator
			// app, so the setup exchange runs instead of a code check.
			boolean requiresSetup = totpKey == null || totpKey.isNull();
			
			TOTPConfig config = ServerConfig.get().getTOTPConfig();
			TOTPAuthenticator authenticator = new TOTPAuthenticator(config);
			
			if (!requiresSetup) {
				System.out.println("[ProxyServer] App authentication code required.");
				
				OutputStream sout = sock.getOutputStream();
				
				Message m = new Message();
				m.append(allowRemember);
			
				// Because retries is decremented before each prompt, only nine prompts are sent;
				// on the tenth pass the loop throws without prompting.
				int retries = 10;
				while (true) {
					if( --retries<=0 )
						throw new Exception("Maximum number of authentication attempts exceeded.");
					
					// Each round writes the int 120 and then the same encrypted message holding
					// allowRemember. The reply must hold, in order, the code string, the sendKey
					// flag and a hostname.
					StreamUtils.writeInt(sout, 120);
					BCUtilMessenger.writeMsg(
						bcu,
						sout,
						m);
					sout.flush();
					
					Message readMessage  = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
					String codeString = readMessage.getNextString();
					result.sendKey = readMessage.getNextBoolean();
					result.hostname = readMessage.getNextString(); 
					
					// A code that is not numeric throws NumberFormatException, which ends the
					// whole method rather than using up one retry.
					long code = Long.parseLong(codeString);
					
					if (authenticator.checkCode(totpKey.getDecryptedPassword(), code, System.currentTimeMillis()) ) {
						break;
					} 
				}
				
				result.mfaSuccessful = true; 
				
				return result;
				
				
			} else if (loggedInUser.isServerAdmin() == false) {
				
				// setupAppAuthentication either stores a working key or throws, so returning
				// normally means the new key was verified.
				setupAppAuthentication(bcu, sock, loggedInUser, loginGroup, config, authenticator);
				
				
				result.mfaSuccessful = true;
	
				return result;
				
			} else {
				// A server admin with no TOTP key skips setup and falls through to the final
				// return, with mfaRequired true and mfaSuccessful false.
				System.out.println("[ProxyServer] Skipping TOTP setup for QuaneVikAdmin user.");
			}

			
			
		} else if (requiresEmailAuthentication) {
			//handle email
			TechGroup groupToUseForAuthentication = loginGroup.getGroupForEmailAuthentication();

			boolean isQuaneVikAdmin = loggedInUser.isServerAdmin();
			boolean validConfiguration = true; 
			
			// Only the server admin's email setup is validated. It needs a non-blank email, a
			// positive code length and a body containing {code} or {authenticationcode}, matched
			// without regard to case.
			if (isQuaneVikAdmin) {
				
				if ((loggedInUser.getEmail() == null) || (loggedInUser.getEmail().trim().length() == 0)) {
					validConfiguration = false;
				}
				
				String emailBody = groupToUseForAuthentication.getTwoTierBody();
				int codeLength =  groupToUseForAuthentication.getTwoTierCodeLength();
				
				if (codeLength <= 0) {
					validConfiguration = false;
				}
				
				if ((emailBody == null) || (emailBody.trim().length() == 0)) {
					validConfiguration = false;
				} else if ((emailBody.toLowerCase().contains("{code}") == false) && (emailBody.toLowerCase().contains("{authenticationcode}") == false)) {
					validConfiguration = false;
				}
				
			}
			
			
			
			System.out.println("[ProxyServer] Email authentication code required.");
			// An incomplete admin configuration marks the step as successful without sending any
			// email.
			if (validConfiguration == false) {
				result.mfaSuccessful = true;
				System.out.println("[ProxyServer] QuaneVikAdmin Two Tier is configured, but the configuration is incomplete. Skipping two tier request.");
				
			} else {
				// All codes sent in this session stay valid until each one expires, so the
				// technician may answer with any code that has not yet expired.
				ArrayList<TwoFactorCode> listOfCodes = new ArrayList<TwoFactorCode>(); 
				String emailAddress = loggedInUser.getEmail();
				boolean allowRemember = loginGroup.allowedToUseMFAKeyForEmail(); 
				
				System.out.println("[ProxyServer] Sending authentication code email to " + loggedInUser.getEmail());
				String newCode = TwoTierAuthentication.sendAuthenticationCode(loggedInUser, groupToUseForAuthentication);
				listOfCodes.add(new TwoFactorCode(newCode));
				
				boolean correctCodeReceived = false;
				int codeAttempts = 0;
				
	
				while (correctCodeReceived == false) {
					
					OutputStream outStream = sock.getOutputStream();
				
					// Each round writes the int 100 and then the email address and allowRemember,
					// even after a resend request.
					StreamUtils.writeInt(outStream, 100);

					Message emailMessage = new Message();
					emailMessage.append(emailAddress);
					emailMessage.append(allowRemember);
					BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), emailMessage);
					
					sock.getOutputStream().flush();
					
					Message readMessage  = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
					
					// A reply of type 110 asks for a new code. The first code plus nine resends
					// are allowed, and the tenth resend brings the list to 11 and throws.
					if (readMessage.getType() == 110) {
						System.out.println("[ProxyServer] " + loggedInUser + " requested another code.");
						
						//This is the retry authentication email request.
						newCode = TwoTierAuthentication.sendAuthenticationCode(loggedInUser, groupToUseForAuthentication);
						listOfCodes.add(new TwoFactorCode(newCode));
						
						if (listOfCodes.size() > 10) {
							throw new Exception("Two tier authentication code retry limit reached. Terminating connection.");
						}
						
					} else {
						System.out.println("[ProxyServer] " + loggedInUser + " responded with an authentication code.");
						
						String responseCode = readMessage.getNextString();
						// Unlike the TOTP reply, a hostname follows only when sendKey is true.
						result.sendKey = readMessage.getNextBoolean();
						if (result.sendKey == true) {
							result.hostname = readMessage.getNextString();
						}
						
						// The count is raised before matching, so ten answers are checked and the
						// eleventh throws even if it is correct.
						if (++codeAttempts > 10) {
							throw new Exception("Maximum number of authentication attempts exceeded.");
						}
						
						// The loop walks backwards so that removing an expired code does not shift
						// the entries still to be visited, and newer codes are checked first.
						for (int i = listOfCodes.size() - 1 ; i >= 0; i--) {
							TwoFactorCode code = listOfCodes.get(i);
							if (code.hasExpired()) {
								listOfCodes.remove(i);
							} else {
								correctCodeReceived = code.matches(responseCode);
								if (correctCodeReceived) {
									result.mfaSuccessful = true;
									return result;
								}
								
							}
						}
					}
				}
			}
		
			
		}
		
		// This return is reached when app authentication is required but the admin has no key, or
		// when an incomplete admin email configuration was skipped.
		return result;
	}


	/**
	 * Initial setup of a new key. 
	 */
	private void setupAppAuthentication(BCUtil bcu, NodeLink sock, TechUser loggedInUser, MergedTechGroup loginGroup, TOTPConfig config, TOTPAuthenticator authenticator) throws Exception {
		
		System.out.println("[ProxyServer] App authentication setup required.");
		
		TOTPAuthenticator.TOTPKey key = authenticator.createCredentials();
		
		OutputStream sout = sock.getOutputStream();
		
		// The first message after the int 140 carries the secret, the login, the configured
		// hostname or the application name if none is set, and the number of code digits.
		StreamUtils.writeInt(sout, 140);
		Message secret = new Message();
		secret.append(key.getSecret());
		secret.append(loggedInUser.getLogin());
		
		if ((ServerConfig.get().hostname != null) && (ServerConfig.get().hostname.length() != 0))  {
			secret.append(ServerConfig.get().hostname);
		} else {
			secret.append(OemBranding.OEM_APPLICATION_NAME);
		}
		secret.append(config.getCodeDigitLength());
			
		BCUtilMessenger.writeMsg(
				bcu,
				sout,
				secret);
			
		sout.flush();
				
		Message readMessage  = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
		long code = readMessage.getNextLong();
		
		
		// The first code is read before the loop. Each failure decrements the count, so twenty
		// codes are checked and the twentieth failure throws.
		int retryCount = 20;
		
		System.out.println("[ProxyServer] Validating app authentication setup...");
		while (authenticator.checkCode(key.getSecret(), code, System.currentTimeMillis()) == false) {
			
			if (--retryCount <= 0) {
				throw new Exception("Too many app authentication setup attempts.");
			}
			sout = sock.getOutputStream();
			
			// A retry prompt sends only the int 140, with no message after it, before waiting for
			// the next code.
			StreamUtils.writeInt(sout, 140);
			sout.flush();
						
			readMessage  = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
			code = readMessage.getNextLong();
				
			System.out.println("[ProxyServer] Validating app authentication setup...");
				
		}
		
		//Now let's save the secret into the technician config file.
		loggedInUser.setTOTPKey(new LazyEncryptedPassword(key.getSecret()));
		// The key is saved only after a code has matched, so a failed or aborted setup leaves the
		// user without a TOTP key.
		ServerConfig.get().saveToDefaultFile();
		System.out.println("[ProxyServer] App authentication setup.");
	}

	static class TwoFactorCode {
		
		final String code;
		final long timeoutTime;
		
		public TwoFactorCode(String code) {
			this.code = code;
			// Each code expires 3 × 60 × 1000 = 180000 ms, which is three minutes, after it is
			// created.
			timeoutTime = System.currentTimeMillis() + (3 * 60 * 1000);
		}
		
		public boolean matches(String responseCode) {
			return code.equals(responseCode);
		}
		
		public boolean hasExpired() {
			return System.currentTimeMillis() > timeoutTime;
		}
		
	}

	
	

}
