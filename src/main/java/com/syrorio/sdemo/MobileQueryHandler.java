/*
 * Serves the mobile web pages for technicians. Each request enters handleMobileQuery, which sends
 * plain HTTP to an HTTPS notice, reads the shelp_mobile_access and shelp_radius cookie values,
 * handles logout and pings, and either logs the user in or finds their MobileTech in mobileTechs.
 * A login may pass through a RADIUS challenge, an emailed code and an app code before
 * handleMobileQueryAuthenticated runs. That method renders the customer and machine lists, or
 * hands the request to a MobileHandler thread chosen by the "name" parameter; the thread connects
 * a TechClient and Controller to the target and reports progress through flags. ClearoutThread
 * ages out idle MobileTech entries, and those entries share mobileTechs_LOCK with request threads.
 */
package com.syrorio.sdemo;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdemo.util.MachinesTree;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.LoginType;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ServerBranding;
import com.syrorio.shelp.proxy.ServerLanguageCollection;
import com.syrorio.shelp.proxy.SessionLimitExceededException;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.TwoTierAuthentication;
import com.syrorio.shelp.proxy.authentication.TOTPAuthenticator;
import com.syrorio.shelp.proxy.authentication.TOTPConfig;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import java.net.URLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import valriza.message.Message;
import utils.radius.ChallengeHandler;

public class MobileQueryHandler {

	/**
	 * Idle limit for a MobileTech: 60000*10 = 600000 ms. It is checked both by the periodic sweep
	 * and when a request arrives with a session cookie, so either path can end an idle login.
	 */
	private static final long MOBILE_TIMEOUT = 60000*10; // 10 minutes

	/**
	 * Keeps the username and password from a login attempt while the browser answers a RADIUS
	 * challenge, keyed by the random shelp_radius cookie value. Entries expire five minutes after
	 * insertion, and they are only dropped when they are looked up.
	 */
	private final CredentialsCache credentialsCache = new CredentialsCache();

	/**
	 * Guards every read and write of mobileTechs in this class; request threads and the clearout
	 * thread both take it.
	 */
	private final Object mobileTechs_LOCK = new Object();
	/**
	 * Maps the random login id held in the shelp_mobile_access cookie (a decimal string of
	 * SecurityUtil.nextSecureID()) to the technician logged in with it.
	 */
	private HashMap<String,MobileTech> mobileTechs = new HashMap<String,MobileTech>();
	/**
	 * Set once at construction and never reassigned in this class, so the four-minute gate in
	 * doMobileClearout passes on every call once four minutes have gone by since construction.
	 */
	private long LAST_MOBILE_CLEAROUT = System.currentTimeMillis();
	private ClearoutThread clearout;

	/**
	 * Each construction starts its own sweeping thread, which keeps running for as long as its
	 * loop does.
	 */
	public MobileQueryHandler() {
		clearout = new ClearoutThread();
		clearout.start();
	}
	/**
	 * Loops forever, sleeping 60 s between sweeps. Any exception, including an
	 * InterruptedException from the sleep, leaves the loop after printing, and no further sweeps
	 * happen for this instance.
	 */
	private class ClearoutThread extends Thread {
		public ClearoutThread() {
			super("MobileQueryHandler-ClearoutThread");
		}
		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(60000);
					doMobileClearout();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}


	/**
	 * One browser login of a technician. It is created after the password check, refreshed on
	 * every request and removed by logout or by ageing. It carries the second-factor state and
	 * owns the MobileHandler threads opened from it.
	 */
	private class MobileTech { //represents a technician

		/**
		 * Milliseconds timestamp of the last request carrying this login's cookie; compared with
		 * MOBILE_TIMEOUT by both the sweep and handleMobileQuery.
		 */
		long lastAccess = System.currentTimeMillis();
		TechUser user;
		MergedTechGroup group;
		/**
		 * Set only when ttRequired; generateNewTTCode passes it to TwoTierAuthentication to pick
		 * the settings used to send the code.
		 */
		TechGroup groupToUseForAuthentication;
		/**
		 * The credentials from the successful login. Their session token is replaced with a fresh
		 * random one after each second factor passes, and MobileHandler.run clones them for its
		 * connection.
		 */
		TechCredentials credentials;

		final Object sessions_LOCK = new Object();
		/**
		 * Raw map from the request's "name" parameter to its MobileHandler. It is accessed only
		 * under sessions_LOCK, and MobileHandler.terminate removes its own entry.
		 */
		HashMap sessions = new HashMap();

		/**
		 * A request reaches handleMobileQueryAuthenticated only when each required factor has its
		 * matching Done flag set. Both Done flags start false for a new login.
		 */
		boolean ttRequired; // to require email authentication happen or not
		boolean appRequired; // to require appAuthentication happen or not
		boolean ttAuthenticationDone = false;
		boolean appAuthenticationDone = false;

		/**
		 * Created at login only when appRequired is true; isValidAppCode relies on it, and it is
		 * reached only in that case.
		 */
		TOTPAuthenticator authenticator;


		/** Holds a list of valid codes generated in case the user has
		   back buttoned out of the screen, which means you have to
		   keep check of multiple possibilities */
		ArrayList<String> validCodeList = new ArrayList<>();

		/**
		 * Copied from the merged group at login. canRemoteSupport and canRemoteAccess decide which
		 * blocks the home page shows, and mustRequestConnection decides whether MobileHandler asks
		 * for access.
		 */
		public TechGroupPermissions permissions;

		/**
		 * Exact, case-sensitive match against the codes still held in validCodeList; a null
		 * submission never matches.
		 */
		public boolean isValidTTCode(String code) {
			if (code==null) return false;
			for (String aValidCodeList : validCodeList) {
				if (code.equals(aValidCodeList)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Zero when no group is set; MobileHandler.run uses it only when the permissions require
		 * requesting access.
		 */
		public long getRequestTimeout() {
			if (group == null)
				return 0;
			return group.getRequestAccessTimeout();
		}
		
		/**
		 * Long.parseLong turns the text into a number before the check, so leading zeros are
		 * dropped ("012345" becomes 12345) and non-numeric text throws NumberFormatException. It
		 * returns false without checking when the user has no TOTP key. Otherwise the
		 * authenticator compares the decrypted key against the current time.
		 */
		public boolean isValidAppCode(String submittedCode){
			Long code = Long.parseLong(submittedCode);
			LazyEncryptedPassword totpKey = user.getTOTPKey();
			if (totpKey!=null && !totpKey.isNull()){
				return authenticator.checkCode(totpKey.getDecryptedPassword(),code,System.currentTimeMillis());
			}
			else{
				return false;
			}
		}


		/**
		 * Sends a new code and keeps at most the five newest. After a sixth code is added, the
		 * size is 6 > 5 and index 0 is dropped, so codes 2 to 6 stay valid. If sending throws,
		 * nothing is added and the exception leaves handleMobileQuery.
		 */
		public void generateNewTTCode() throws Exception {
			String newCode = TwoTierAuthentication.sendAuthenticationCode(user, groupToUseForAuthentication);
			validCodeList.add(newCode);
			if (validCodeList.size()>5) {
				validCodeList.remove(0); // remove old
			}
		}

		public void closeAllSessions() {
			synchronized (sessions_LOCK) {
				// The keys are copied first because terminate() removes the handler from this same
				// map while this thread already holds sessions_LOCK (monitors are reentrant).
				// Walking a live key set during that removal would throw
				// ConcurrentModificationException.
				Object[] keys = sessions.keySet().toArray();
				for (Object key : keys) {
					if (CentralDebugging.MOBILE_REQUEST_HANDLING) System.out.println("[Mobile] Removing aged mobile session " + key);
					// Each handler is terminated in its own try, so one failure does not stop the
					// rest from being closed.
					try {
						MobileHandler handler = (MobileHandler) sessions.get(key);
						handler.terminate();
					}
					catch (Exception x) {
						if (CentralDebugging.MOBILE_REQUEST_HANDLING) System.out.println("[Mobile] Unable to remove mobile session " + x);
					}
				}
			}
		}

		@Override
		public String toString() {
			// Age in milliseconds since the last request. If getDefaultName throws, the user's own
			// toString is used instead, so logging never fails here.
			long msOld = System.currentTimeMillis() - lastAccess;
			try {
				return user.getDefaultName() + " (" + msOld + ")";
			}
			catch (Exception x) {
				return user + " (" + msOld + ")";
			}
		}

	}

	/**
	 * Under mobileTechs_LOCK, removes every MobileTech idle longer than MOBILE_TIMEOUT,
	 * deregisters its session token with ProxyServer and terminates its handler threads. The
	 * clearout thread calls it every minute; it is public, so other callers may also trigger a
	 * sweep.
	 */
	public void doMobileClearout() {
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] clearing out expired MobileTechs");
		// 1000*60*4 = 240000 ms since LAST_MOBILE_CLEAROUT.
		if (System.currentTimeMillis() - LAST_MOBILE_CLEAROUT > 1000*60*4) { // handle every 4 minutes
			synchronized (mobileTechs_LOCK) {
				// A copy of the keys lets entries be removed inside the loop without disturbing
				// iteration.
				String[] keys = mobileTechs.keySet().toArray(new String[0]);
				if (CentralDebugging.MOBILE_REQUEST_HANDLING) System.out.println("[Mobile] "+keys.length + " mobile tech sessions");
				for (int i =0; i < keys.length; i++) {
					MobileTech tech = mobileTechs.get(keys[i]);
					if (CentralDebugging.MOBILE_REQUEST_HANDLING) System.out.println("[Mobile] Mobile tech session " + i + " = " + tech );
					// For example, a lastAccess 660000 ms ago exceeds 600000 and is removed, while
					// one exactly 600000 ms old is kept.
					if (System.currentTimeMillis() - tech.lastAccess > MOBILE_TIMEOUT) {
						mobileTechs.remove(keys[i]);
						// The token is deregistered before the handlers close. closeAllSessions
						// runs while mobileTechs_LOCK is held and then takes sessions_LOCK, so
						// code that needs both locks takes them in that order.
						ProxyServer.INSTANCE.deregisterSessionID(tech.user, tech.credentials.getSessionToken());
						if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Removing aged MobileTech session" + tech);
						try {
							tech.closeAllSessions();
						}
						catch (Exception x) {
							if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Unable to remove MobileTech session " + x);
						}
					}
					else {
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Keeping MobileTech session " + tech);
					}
				}
			}
		}
	}

	/**
	 * The creationTime value is stamped by CredentialsCache.putCachedCredentials and drives the
	 * five-minute expiry in getCachedCredentialsFor.
	 */
	private class CachedCredentials {
		public long creationTime;
		public TechCredentials credentials;
	}


	/**
	 * Runs the whole gate in order: HTTPS check, cookie parsing, logout, session lookup and
	 * expiry, ping, password login with an optional RADIUS challenge, the emailed code, the app
	 * code, and then the authenticated pages. Each step that cannot finish returns its own page.
	 * The setCookie value from a fresh login rides on whichever page is returned in that same
	 * request.
	 */
	public HttpResponse handleMobileQuery(String sourceIP, String fullResource,
			String cookie, HashMap paramsMap, boolean isSsl) throws Exception {


		// Nothing else is read from a plain-HTTP request. The page only asks the browser to switch
		// scheme, so no login or session state is touched.
		if (!isSsl) {
			StringBuffer sb = getRedirectToHTTPSResponse(paramsMap);
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] non-SSL request, responding with redirect");
			return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
		}

		// Both values stay null unless the matching name is found in the raw Cookie header.
		String SHSESSION = null; // The current normal login session ID
		String RADIUSSESSION = null; // the current radius login (cookie) if applicable
		try {
			if (cookie != null) {
				int index1, index2;
				// Finds the cookie name, then the next '=' after it, and takes the value up to the
				// next ';' or the end. For example, "a=1; shelp_mobile_access=123; b=2" yields
				// "123".
				index1 = cookie.indexOf("shelp_mobile_access");
				if (index1 != -1) {
					index1 = cookie.indexOf('=',index1+"shelp_mobile_access".length())+1;
					index2 = cookie.indexOf(';',index1);
					if (index2 == -1) {
						index2 = cookie.length();
					}
					if (index1 != -1) {
						SHSESSION = cookie.substring(index1,index2);
					}
				}
				// Same extraction for the RADIUS round-trip id that the challenge page set.
				index1 = cookie.indexOf("shelp_radius");
				if (index1 != -1) {
					index1 = cookie.indexOf('=',index1+"shelp_radius".length())+1;
					index2 = cookie.indexOf(';',index1);
					if (index2 == -1) {
						index2 = cookie.length();
					}
					if (index1 != -1) {
						RADIUSSESSION = cookie.substring(index1,index2);
					}
				}
			}
		} catch (Exception x) {
			if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
				System.out.println("[Mobile] Problem handling cookies " + cookie);
				x.printStackTrace();
			}
		}
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Mobile session "+SHSESSION); // might be null

		// Logout is checked before the session lookup, so the logout page is returned whether or
		// not the cookie still names a live login.
		if (fullResource.contains("logout=1")) {
			StringBuffer sb = getLogoutResponse(paramsMap, "/mobile");
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] logout requested, responding with logout HTML");
			if (SHSESSION != null) {
				MobileTech loggedOut;
				synchronized (mobileTechs_LOCK) {
					// The entry is removed under the lock. Deregistering the token and stopping
					// the handlers happen after the lock is released.
					loggedOut = mobileTechs.remove(SHSESSION);
				}
				if (loggedOut != null) {
					ProxyServer.INSTANCE.deregisterSessionID(loggedOut.user, loggedOut.credentials.getSessionToken());
					loggedOut.closeAllSessions();
				}
			}
			HttpResponse httpResponse = new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			// Overwrites the browser's login id with "-1". No entry has that key, so the next
			// request is sent to the login page.
			httpResponse.cookie = "shelp_mobile_access=-1"; // log out by having the mobile tech invalidate his cookie
			return httpResponse;
		}


		MobileTech mtech = null;

		// There are three outcomes: unknown id, expired login, or live login. The first two clear
		// SHSESSION so the login branch below runs; the third refreshes the idle timer.
		if (SHSESSION != null) {
			synchronized(mobileTechs_LOCK) {
				mtech = mobileTechs.get(SHSESSION);
			}
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] fetched MobileTech for session " + mtech);
			long tnow = System.currentTimeMillis();
			if (mtech==null) {
				if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Session " + SHSESSION + " not found, wiping and asking for authorization");
				SHSESSION=null; //force login presentation
			}
			else if (tnow - mtech.lastAccess > MOBILE_TIMEOUT) {
				if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Session "  + SHSESSION +" too old (" + (tnow - mtech.lastAccess) + " / " + new Date(mtech.lastAccess) +", wiping and asking for authorization");
				// An expired entry is removed from the map here. The user then sees the login page
				// instead of waiting for the sweep.
				synchronized (mobileTechs_LOCK) {
					mobileTechs.remove(SHSESSION);
					SHSESSION=null;
				}
			}
			else {
				// Refreshing here, before the ping check, means the periodic ping from the home
				// page keeps the login alive.
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] refreshing mtech timer");
				//refresh timer
				mtech.lastAccess = System.currentTimeMillis();
			}
		}

		//check to see if this is a ping, rather than a real request, and respond OK
		if (paramsMap.get("ping")!=null) {
			// Pings answer "OK" whether or not a login was found. Their only effect is the
			// lastAccess refresh above.
			return new HttpResponse("OK", "text/html");
		}

		// Non-null only after a failed password check. It triggers the error message and pre-fills
		// the username on the login page.
		String badPasswordButUsername = null;
		// Set only when a login is created in this request. Every response built afterwards in
		// this call carries it, so the browser learns its new login id.
		String setCookie = null;

		// The login branch runs when no valid login id came with the request.
		if (SHSESSION == null) {
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] no valid session");
			//check credentials
			TechCredentials credentials = new TechCredentials((String)paramsMap.get("techuser"),(String)paramsMap.get("techpass"),TechClient.NULL_SESSION_ID);
			// A techchallenge value means the browser is answering the RADIUS form. That form
			// posts only the challenge, so the username and password must come from the cache.
			String challengeCode = (String)paramsMap.get("techchallenge");

			// check for cached RADIUS credentials
			if (challengeCode!=null) {
				// Looked up by the shelp_radius cookie value. If the entry is missing or older
				// than five minutes, the credentials keep only what the form posted, which for the
				// challenge form is nothing.
				CachedCredentials radiusCredentials = credentialsCache.getCachedCredentialsFor(RADIUSSESSION);
				if (radiusCredentials!=null) {
					if (radiusCredentials.credentials.hasUsername()) {
						credentials.setUsername((radiusCredentials.credentials.getUsername()));
					}
					if (radiusCredentials.credentials.hasPassword()) {
						credentials.setPassword((radiusCredentials.credentials.getPassword()));
					}
				}
			}

			// Without a username the request just falls through to a clean login page with no
			// error shown.
			if (credentials.hasUsername()) { // hasn't been denied yet
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] login attempt");
				if (credentials.hasPassword()) { // check it..
					System.out.println("[MobileQueryHandler] Mobile login attempt from "+credentials);
					// The handler carries the challenge answer, if any, into the login. After the
					// call, challengeRequired shows whether the server asked for one.
					RadiusChallengeHandler handler = new RadiusChallengeHandler(challengeCode);
					TechUser loggedInUser = null;
					LoginType type = new LoginType();

					// A null result means the login was not accepted, either because of a bad
					// password or because a challenge is still needed.
					loggedInUser = ProxyServer.INSTANCE.getAuthenticationHelper().doTechnicianLogin(sourceIP, credentials, type, handler);
					if (loggedInUser != null) {
						
						MergedTechGroup loggedInGroup = loggedInUser.getMergedTechGroupInstance();
						
						boolean requiresAppAuthentication = loggedInGroup.requiresAppAuthentication();
						boolean requiresEmailAuthentication = loggedInGroup.requiresEmailAuthentication();

						// From here a new random login id is issued, and a MobileTech is built
						// with both Done flags false so the second-factor steps below gate access.
						System.out.println("[MobileQueryHandler] Mobile login from "+credentials+" accepted");
						//logged in
						SHSESSION = Long.toString(SecurityUtil.nextSecureID()); // generate new login session id
						if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Creating new session " + SHSESSION + " for tech " + credentials.getUsername());
						mtech = new MobileTech();
						mtech.lastAccess = System.currentTimeMillis();
						mtech.user = loggedInUser;
						mtech.group = loggedInGroup;
						mtech.ttRequired = requiresEmailAuthentication;
						mtech.appRequired = requiresAppAuthentication;

						// The TOTP checker is built from the server's TOTP configuration only when
						// the group demands app codes.
						if(mtech.appRequired){
							TOTPConfig config = com.syrorio.shelp.proxy.config.ServerConfig.get().getTOTPConfig();
							mtech.authenticator = new TOTPAuthenticator(config);
						}

						//group whose settings are used to send the email authentication code
						if (mtech.ttRequired) {
							// Resolved at login and kept on the MobileTech so every later code
							// send uses the same group settings.
							mtech.groupToUseForAuthentication = loggedInGroup.getGroupForEmailAuthentication();
							
						}

						mtech.permissions = loggedInGroup.getPermissions();  
						// The same credentials object is stored. The second-factor steps later
						// swap its session token, and MobileHandler clones it.
						mtech.credentials=credentials;
						synchronized(mobileTechs_LOCK) {
							if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] storing MobileTech " + mtech + " for session " + SHSESSION);
							// Stored under the lock, so it is visible to later requests and to the
							// sweep.
							mobileTechs.put(SHSESSION,mtech);
						}
						// The cookie value is the bare id. Later requests look it up in
						// mobileTechs.
						setCookie="shelp_mobile_access="+SHSESSION;
					}
					else {
						// Login failed. Unless a challenge is pending, the login page is shown
						// with an error.
						SHSESSION=null;
						// The server asked a challenge question. A new round-trip id is drawn each
						// time, and any older cache entry is left to expire.
						if (handler.challengeRequired) {
							RADIUSSESSION = Long.toString(SecurityUtil.nextSecureID());
							CachedCredentials radiusCredentials = new CachedCredentials();
							radiusCredentials.credentials = credentials;
							// The cached credentials include the password, so the next post of
							// only techchallenge can log in again with them.
							credentialsCache.putCachedCredentials(RADIUSSESSION,radiusCredentials);
							// serve page with radius form
							StringBuffer sb = new StringBuffer();
							sb.append("<html>");
							sb.append("<head>");
							sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
							sb.append(
									SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
							sb.append("</head>");
							sb.append("<body>");
							SDemoHtml.addSHTitleBranding(sb, false);
							// need a form
							sb.append("<form id='sh_loginform' method='post' action='/mobile'>\n");
							sb.append("<div align=\"center\">");
							sb.append("<table class='sh_fixedWidthTable'\">");
							sb.append("<tr>");
							sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
							SDemoHtml.imageHeader(sb, "h3", "lightweightfiles/padlock.png", ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_TITLE"),true);
							// Shows the challenge text that the server passed to
							// getChallengeResponse during the login call.
							sb.append(handler.message); // radius challenge
							sb.append("<br>");
							sb.append("<br>");

							sb.append("<table class='sh_login_table'>");
							sb.append("<tr>");
							sb.append("<td  class='sh_labelcell'>");
							sb.append(ServerLanguageCollection.getString(paramsMap, "TWO_TIER_CODE_SHORT")).append(":");
							sb.append("</td>");
							sb.append("<td class='sh_fieldcell'>");
							// This form posts only techchallenge. The username and password come
							// back from the cache through the shelp_radius cookie set below.
							sb.append("<input class='sh_login' type='password' size='20' name='techchallenge'/>"); // password field
							sb.append("</td>");
							sb.append("</tr>");
							sb.append("</table>");
							sb.append("</td></tr></table>"); //titled block with login stuff in it

							// hidden submit button to show username or password on "enter"
							sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");

							sb.append("<br>");
							sb.append("<br>");

							//link
							sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_loginform'].submit();\" >\n");
							sb.append(ServerLanguageCollection.getString(paramsMap, "LOG_INTO")).append(" ").append(ServerBranding.get().getApplicationName(false));
							sb.append("</span>");

							sb.append("<br>");
							sb.append("<br>");

							sb.append("</td></tr>");
							sb.append("</table>");
							sb.append("</div>");
							sb.append("</form>");
							sb.append("</body>");
							sb.append("</html>");
							HttpResponse resp=new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
							// Only the RADIUS cookie is set. No login id exists yet, so the next
							// request goes through the login branch again.
							resp.cookie="shelp_radius="+RADIUSSESSION;
							return resp;
						}
						// A plain wrong password: remember the username so the page can show the
						// error and keep the field filled.
						badPasswordButUsername = credentials.getUsername();
						if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] login failed");
					}

				}
				else {
					// don't go on to do the login without a password
					SHSESSION=null;
					// A username without a password gives the login page with no error.
					badPasswordButUsername=null;
				}
			}
		}

		// Reaching here means no login was created in this request, so setCookie is still null for
		// this page.
		if (SHSESSION==null) {
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] mobile user is not logged in, will respond with login page");
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());

			sb.append(
					SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

			sb.append("</head>");
			sb.append("<body>");

			SDemoHtml.addSHTitleBranding(sb, false);


			// The target from a direct link survives the login form by being carried in the form
			// action. mach wins over ftp, and URLEncoder keeps each value a single query
			// parameter.
			final String passthroughMachine = (String) paramsMap.get("mach");
			final String passthroughFtp = (String) paramsMap.get("ftp");
			if (passthroughMachine != null) {
				sb.append(
						"<form id='sh_loginform' method='post' action='/mobile?mach=" +
								URLEncoder.encode(passthroughMachine, "UTF-8") + "'>\n");
			} else if (passthroughFtp != null) {
				sb.append(
						"<form id='sh_loginform' method='post' action='/mobile?ftp=" +
								URLEncoder.encode(passthroughFtp, "UTF-8") +
								"'>\n");
			} else {
				sb.append("<form id='sh_loginform' method='post' action='/mobile'>\n");
			}
			sb.append("<div align=\"center\">");
			sb.append("<table class='sh_fixedWidthTable'\">");
			sb.append("<tr>");
			sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
			//Tech login boxes
			sb.append("<br>");
			// The error text appears only after a failed password check, not on the first visit.
			if (badPasswordButUsername!=null) { //admonish user
				sb.append("<span class='sh_invalidPassword'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_TECH_BAD_PASSWORD"));
				sb.append("</span>");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("<br>");
			}
			sb.append("<table class='sh_login_table'>");
			sb.append("<tr>");
			sb.append("<td class='sh_labelcell'>");
			sb.append(ServerLanguageCollection.getString(paramsMap, "USERNAME"));
			sb.append("</td>");
			sb.append("<td class='sh_fieldcell'>");
			// The username is escaped because it is placed inside a quoted attribute value.
			if (badPasswordButUsername==null) { // username entry box
				sb.append("<input id='sh_loginfield' class='sh_login' type='text' size='20' name='techuser'/>"); //login name
			}
			else {
				sb.append("<input id='sh_loginfield' class='sh_login' type='text' size='20' name='techuser' value='")
				.append(escapeHtml(badPasswordButUsername)).append("'/>"); //entered login name ready again
			}
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("<tr>");
			sb.append("<td  class='sh_labelcell'>");
			sb.append(ServerLanguageCollection.getString(paramsMap, "PASSWORD"));
			sb.append("</td>");
			sb.append("<td class='sh_fieldcell'>");
			sb.append("<input class='sh_login' type='password' size='20' name='techpass'/>"); // password field
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");

			//pass through language, if that has been set
			String lang = (String) paramsMap.get("language");
			// Carries the chosen language into the next post so the following page uses the same
			// strings.
			if (lang != null) {
				sb.append("<input type='hidden' name='language' value='").append(escapeHtml(lang)).append("'/>");
			}


			// hidden submit button to show username or password on "enter"
			sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");

			sb.append("<br>");
			sb.append("<br>");

			//link
			sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_loginform'].submit();\" >\n");
			sb.append(ServerLanguageCollection.getString(paramsMap, "LOG_INTO")).append(" ").append(ServerBranding.get().getApplicationName(false));
			sb.append("</span>");

			sb.append("<br>");
			sb.append("<br>");

			sb.append("</td></tr>");
			sb.append("</table>");
			sb.append("</div>");
			// Puts the cursor in the username field once the page loads.
			sb.append("<script> document.getElementById('sh_loginfield').focus(); </script>");
			sb.append("</form>");
			sb.append("</body>");
			sb.append("</html>");
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with HTML login page");
			HttpResponse resp=new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			resp.cookie=setCookie;
			return resp;
		}

		// Emailed-code step. A visit without a code sends a fresh code. A submitted code is
		// checked against the last five sent, so an older page still works after the back button.
		if (mtech.ttRequired && ! mtech.ttAuthenticationDone) {

			String submittedCode = (String) paramsMap.get("ttcode");
			boolean incorrectCode = false;//this will be used if we want display error message

			if (submittedCode!=null) {
				// On success, a new 16-byte random token replaces the credentials' session token
				// and is registered with ProxyServer. MobileHandler connections then carry a token
				// issued after this factor.
				if (mtech.isValidTTCode(submittedCode)) {
					//success
					mtech.ttAuthenticationDone = true;
					byte[] newToken = new byte[16];
					BCUtil.getSecureRandom().nextBytes(newToken);
					mtech.credentials.setSessionToken(newToken);
					ProxyServer.INSTANCE.registerSessionID(mtech.user, mtech.credentials.getSessionToken());
				}
				else {
					// A wrong code sends no new email. Only a request without ttcode triggers a
					// send.
					incorrectCode = true;
				}
			}
			else {
				// Sending happens on every display without a submitted code, including the display
				// right after the password login.
				mtech.generateNewTTCode();  // refresh the accepted codes each time when page is displayed
			}


			// When the code was accepted, control falls through to the app-code step in the same
			// request.
			if (!mtech.ttAuthenticationDone) {
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());

				sb.append(
				SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

				sb.append("</head>");
				sb.append("<body>");

				SDemoHtml.addSHTitleBranding(sb, false);


				// need a form
				sb.append("<form id='sh_loginform' method='post' action='/mobile'>\n");
				sb.append("<div align=\"center\">");
				sb.append("<table class='sh_fixedWidthTable'\">");
				sb.append("<tr>");
				sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
				SDemoHtml.imageHeader(sb, "h3", "lightweightfiles/padlock.png", ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_TITLE"),true);
				// The page names the address the code was sent to, so the user knows where to
				// look.
				String email = mtech.user.getEmail();

				String message = ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_TITLE_MSG1")+":    <BR><BR><span class='sh_two_tier_email'>"+email+"</span> <BR><BR>"+ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_TITLE_MSG2");
				sb.append(message);
				sb.append("<br>");
				sb.append("<br>");
				if (incorrectCode) {// INCORRECT-AUTHENTICATION-CODE put appropriate error
					sb.append("<br>");
					sb.append("<span class='sh_invalidPassword'>");
					sb.append(ServerLanguageCollection.getString(paramsMap,"TWO_TIER_INVALID_CODE"));
					sb.append("</span>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
				}

				sb.append("<table class='sh_login_table'>");
				sb.append("<tr>");
				sb.append("<td  class='sh_labelcell'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_SHORT")).append(":");
				sb.append("</td>");
				sb.append("<td class='sh_fieldcell'>");
				sb.append("<input class='sh_login' type='password' size='20' name='ttcode'/>"); // password field
				sb.append("</td>");
				sb.append("</tr>");
				sb.append("</table>");
				sb.append("</td></tr></table>");

				// hidden submit button to show username or password on "enter"
				sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");

				sb.append("<br>");
				sb.append("<br>");

				//link
				sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_loginform'].submit();\" >\n");
				sb.append(ServerLanguageCollection.getString(paramsMap,"LOG_INTO")).append(" ").append(ServerBranding.get().getApplicationName(false));
				sb.append("</span>");

				sb.append("<br>");
				sb.append("<br>");

				sb.append("</td></tr>");
				sb.append("</table>");
				sb.append("</div>");
				sb.append("</form>");
				sb.append("</body>");
				sb.append("</html>");
				HttpResponse resp = new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
				// After a fresh login this page is the first response, so the new login id cookie
				// must ride on it.
				resp.cookie = setCookie;
				return resp;
			}
		}

		//If app authentication hasn't already been performed and it is required
		if (mtech.appRequired && !mtech.appAuthenticationDone) {
			//retrieve the typed code if any
			String submittedCode= (String) paramsMap.get("appcode");
			// App-code step. It mirrors the emailed step, except that no code is sent: the user's
			// authenticator app supplies it.
			boolean incorrectCode=false;
			if (submittedCode!=null) {
				// isValidAppCode parses the text as a long and checks it against the user's TOTP
				// key at the current time.
				if (mtech.isValidAppCode(submittedCode)) {
					//success
					mtech.appAuthenticationDone = true;
					// Same token refresh as the emailed step. With both factors required, the
					// token is replaced twice, once after each factor.
					byte[] newToken = new byte[16];
					BCUtil.getSecureRandom().nextBytes(newToken);
					mtech.credentials.setSessionToken(newToken);
					ProxyServer.INSTANCE.registerSessionID(mtech.user, mtech.credentials.getSessionToken());
				}
				else {
					//wrong code
					incorrectCode = true;
				}
			}
			// Shown both when no code was sent and after a wrong code; incorrectCode adds the
			// error line.
			if (!mtech.appAuthenticationDone) {
				//app Authentication not done then display a page asking for the passcode.
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
				sb.append(
				SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
				sb.append("</head>");
				sb.append("<body>");
				//add title branding
				SDemoHtml.addSHTitleBranding(sb, false);

				sb.append("<form id='sh_loginform' method='post' action='/mobile'>\n");
				sb.append("<div align=\"center\">");
				sb.append("<table class='sh_fixedWidthTable'\">");
				sb.append("<tr>");
				sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
				SDemoHtml.imageHeader(sb, "h3", "lightweightfiles/padlock.png", ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_TITLE"),true);
				String message = ServerLanguageCollection.getString(paramsMap,"TOTP_CODE_ENTRY_DESC");
				sb.append(message);
				sb.append("<br>");
				sb.append("<br>");
				//if the app code was validated and it is incorrect show an error message
				if (incorrectCode) {// INCORRECT-AUTHENTICATION-CODE put appropriate error
					sb.append("<br>");
					sb.append("<span class='sh_invalidPassword'>");
					sb.append(ServerLanguageCollection.getString(paramsMap,"TWO_TIER_INVALID_CODE"));
					sb.append("</span>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
				}

				sb.append("<table class='sh_login_table'>");
				sb.append("<tr>");
				sb.append("<td  class='sh_labelcell'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"TWO_TIER_CODE_SHORT")).append(":");
				sb.append("</td>");
				sb.append("<td class='sh_fieldcell'>");
				sb.append("<input class='sh_login' type='password' size='20' name='appcode'/>"); // password field
				sb.append("</td>");
				sb.append("</tr>");
				sb.append("</table>");
				sb.append("</td></tr></table>");

				// hidden submit button to show username or password on "enter"
				sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");

				sb.append("<br>");
				sb.append("<br>");

				//link
				sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_loginform'].submit();\" >\n");
				sb.append(ServerLanguageCollection.getString(paramsMap,"LOG_INTO")).append(" ").append(ServerBranding.get().getApplicationName(false));
				sb.append("</span>");

				sb.append("<br>");
				sb.append("<br>");

				sb.append("</td></tr>");
				sb.append("</table>");
				sb.append("</div>");
				sb.append("</form>");
				sb.append("</body>");
				sb.append("</html>");
				HttpResponse resp = new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
				// Carries the new login id when this page directly follows a password login.
				resp.cookie = setCookie;
				return resp;
			}
		}
		// Every required factor is done. Any login id cookie from this request is attached to the
		// authenticated response.
		HttpResponse resp = handleMobileQueryAuthenticated(fullResource,paramsMap,isSsl,mtech); // SUCCESS
		if (setCookie!=null) {resp.cookie=setCookie;}
		return resp;
	}

	/**
	 * Creates an HTML page asking the user to switch to HTTPS
	 * @param paramsMap
	 * @return
	 */
	private StringBuffer getRedirectToHTTPSResponse(HashMap paramsMap) {
		// A notice page; the redirect script gets the configured port list from SDemoHtml.
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append(SDemoHtml.getStandardIosMobilePageHeaders());

		sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

		SDemoHtml.appendHttpsRedirectJavascript(sb, ServerConfig.get().portList);
		sb.append("</head>");
		sb.append("<body>");
		
		SDemoHtml.addSHTitleBranding(sb, false);

		sb.append("<div class=\"sh_logout\">\n");
		sb.append("<br>");
		sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_NEEDS_SECURE"));
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='https' + document.location.href.substring(4);\" >\n");
		sb.append(ServerLanguageCollection.getString(paramsMap, "REDIRECT_NOW")).append("...");
		sb.append("</span>\n");
		sb.append("</div>\n");

		sb.append("</body>");
		sb.append("</html>");
		return sb;
	}

	/**
	 * Uses the error page with the localized session-limit text as its message.
	 */
	private StringBuffer getNotEnoughSessionsResponse(HashMap paramsMap){
		return getCouldNotConnectDueToErrorResponse(paramsMap,(ServerLanguageCollection.getString(paramsMap, "SESSION_LIMIT_EXCEEDED")));
	}

	
	/**
	 * Builds a failure page linking back to /mobile. A non-empty message gets its first letter
	 * upper-cased ("timed out" becomes "Timed out"); a null or empty message is left out.
	 */
	private StringBuffer getCouldNotConnectDueToErrorResponse(HashMap paramsMap, String errorMessage){
		String redirectURL="/mobile";

		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
		sb.append(
				SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
		sb.append("</head>");
		sb.append("<body>");

		//Adding the Titling branding
		SDemoHtml.addSHTitleBranding(sb, false);

		sb.append("<div class=\"sh_logout\">\n");
		sb.append("<br>");

		sb.append("<b>");
		sb.append(ServerLanguageCollection.getString(paramsMap, "CONNECTION_FAILED"));
		sb.append("</b>");

		sb.append("<br>");
		if(errorMessage!=null && errorMessage.length()>0){
			char firstChar=errorMessage.charAt(0);
			sb.append(Character.toUpperCase(firstChar)).append(errorMessage.substring(1));
		}

		sb.append("<br>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='")
		.append(redirectURL).append("';\" >\n");
		sb.append(ServerLanguageCollection.getString(paramsMap, "MOBILE_BACK_TO_MACHINES_LIST"));
		sb.append("</span>");

		sb.append("<br>");
		sb.append("<br>");
		sb.append("</div>\n");
		sb.append("</body>");
		sb.append("</html>");
		return sb;
	}

	/**
	 * Builds the logged-out page; the button sends the browser to loginURL.
	 */
	private StringBuffer getLogoutResponse(HashMap paramsMap, String loginURL) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
		sb.append(
				SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
		sb.append("</head>");
		sb.append("<body>");

		//Adding the Titling branding
		SDemoHtml.addSHTitleBranding(sb, false);

		sb.append("<div class=\"sh_logout\">\n");
		sb.append("<br>");
		sb.append(ServerLanguageCollection.getString(paramsMap, "LOGGED_OUT"));
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='")
		.append(loginURL).append("';\" >\n");
		sb.append(ServerLanguageCollection.getString(paramsMap, "LOG_INTO")).append(" ").append(ServerBranding.get().getApplicationName(false));
		sb.append("</span>");

		sb.append("<br>");
		sb.append("<br>");
		sb.append("</div>\n");
		sb.append("</body>");
		sb.append("</html>");
		return sb;
	}


	/**
	 * Picks the page by the "name" parameter. Without it, the request gets the home page, or a
	 * redirect when a machine was named directly. With it, the request goes to the matching
	 * MobileHandler, which is created from cust or mach when none exists yet.
	 */
	public HttpResponse handleMobileQueryAuthenticated(String fullResource, HashMap paramsMap, boolean isSsl, MobileTech mtech) {
		String session = (String) paramsMap.get("name");
		if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] authenticated mobile request, session="+session);
		if (session == null) { // session has not been defined, so push the web address back with one..

			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] no mobile session specified as parameter, will respond with non-(machine or customer)-specific page");

			String mach = (String) paramsMap.get("mach");

			// A machine was named without a handler id, so the browser is sent back to the same
			// URL with a fresh random name. For example, "/mobile?mach=7" becomes
			// "/mobile?mach=7&name=98765", and the handler is created on that next request.
			if (mach!=null) { // push back to the same target ID, with new token
				String NEW_SESSION = Long.toString(SecurityUtil.nextSecureID()); // generate new session id

				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] SG direct connection attempt, assigning new random session "+NEW_SESSION);

				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				// Three routes lead to the same target: the meta refresh, the fallback link and
				// resp.redirect. In the HTML copies the '&' is written as "&amp;" because it sits
				// in an attribute; resp.redirect uses the raw '&'.
				sb.append("<meta http-equiv='refresh' content='0;url=").append(escapeHtml(fullResource)).append("&amp;name=").append(NEW_SESSION).append("'>");

				sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"QUANEVIK"),false));
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());

				sb.append(
				SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

				sb.append("</head>");
				sb.append("<body>");
				SDemoHtml.imageHeader(sb, "h3", "lightweightfiles/internet.png", ServerLanguageCollection.getString(paramsMap,"MOBILE_CONNECTING"),true);

				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_META_NO_REDIRECT"));
				sb.append(" <a href='").append(escapeHtml(fullResource)).append("&amp;name=").append(NEW_SESSION).append("'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_META_PLEASE_CLICK"));
				sb.append("</a>");
				sb.append("</body>");
				sb.append("</html>");
				HttpResponse resp = new HttpResponse(sb.toString(), "text/html");
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with redirect to set new session");
				resp.redirect = fullResource + "&name=" + NEW_SESSION;
				return resp;
			}

			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] will respond with standard Mobile homepage");
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");

			sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

			sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"QUANEVIK"),false));
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			// The ping keeps lastAccess fresh while the home page stays open, so the login does
			// not age out.
			addAjaxPinger(sb); // add the periodic ping
			sb.append("</head>");
			sb.append("<body>");
			// One random id shared by every link on this page. createTable and
			// createTreeStructureInTable append a prefix and index, so each link opens its own
			// handler (for example "98765_c_3").
			String NEW_SESSION = Long.toString(SecurityUtil.nextSecureID()); // generate new session id

			// Machines are fetched whatever the permissions; customers are fetched already limited
			// to those this technician may see.
			Machine[] machineDetails = ProxyServer.INSTANCE.getMachineDetails();

			//customers visible to this tech
			Customer[] customerDetails = ProxyServer.INSTANCE.getCustomerDetails(mtech.user);


			//adding the upper tech branding
			SDemoHtml.addSHTitleBranding(sb, false);

			//add the help button div
			sb.append("<div align=\"right\" class=\"help_div\">");
			sb.append("<a href=\"#help\" onclick=\"var divElement = document.getElementById('hiddenhelpdiv'); divElement.style.display='block';\"> <img src=\"lightweightfiles/24/help.png\" class=\"help_logo\" /> </a>");
			sb.append("</div>");

			///////////////////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////// Details for the customers/////////////////////////////////////////
			///////////////////////////////////////////////////////////////////////////////////////////////////
			if (mtech.permissions.canRemoteSupport()) {
				//customers block begins here
				sb.append("<div class=\"sh_blockBorder\">\n");
				//add the filter box
				sb.append("<table class=\"sh_filtertable\">\n");
				sb.append("\t<tr class=\"sh_filtertable\">\n");
				sb.append("\t\t<td class=\"sh_filtertable sh_cellleft\"><H3>").append(ServerLanguageCollection.getString(paramsMap, "WAITING_CUSTOMERS")).append("</H3></td>");
				sb.append("<td class=\"sh_filtertable sh_cellright\">\n");
				// The customer block is drawn only for technicians with remote-support permission;
				// the filter form works on the "customers" name.
				addFilterForm("customers",sb,paramsMap, null);
				sb.append("</td>\n");
				sb.append("\t</tr>\n");
				sb.append("</table>");
				sb.append("<table class=\"sh_customers\">\n");
				sb.append("<tr class=\"sh_header\">\n");
				sb.append("<th class=\"sh_headerrow\">").append(ServerLanguageCollection.getString(paramsMap, "CUSTOMER_QUEUE")).append("</th>\n");
				sb.append("</tr>\n");
				// Rows start at 0 for striping, and "c" marks these link ids as customer links.
				createTable(mtech,customerDetails, sb, 0, NEW_SESSION, "c");
				sb.append("</table>\n");
				sb.append("</div>\n");
			}

			sb.append("<BR><BR>");
			///////////////////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////// Details for the machines /////////////////////////////////////////
			///////////////////////////////////////////////////////////////////////////////////////////////////

			if (mtech.permissions.canRemoteAccess()) {
				//section begins here
				sb.append("<div class=\"sh_blockBorder\">\n");
				//add filter
				sb.append("<table class=\"sh_filtertable\">\n");
				sb.append("\t<tr class=\"sh_filtertable\">\n");
				sb.append("\t\t<td class=\"sh_filtertable sh_cellleft\"><H3>").append(ServerLanguageCollection.getString(paramsMap, "AVAILABLE_MACHINES")).append("</H3></td>");
				sb.append("<td class=\"sh_filtertable sh_cellright\">\n");
				// The machine filter also gets a checkbox labelled with the localized ONLINE text,
				// which is passed on to the page's filter script.
				addFilterForm("machines",sb,paramsMap, Language.get("ONLINE"));
				sb.append("</td>\n");
				sb.append("\t</tr>\n");
				sb.append("</table>");

				//machines are there , create the tree for the machines
				MachinesTree tree = new MachinesTree(machineDetails, mtech.user, mtech.group);
				MachinesTree.TreeNode rootNode = tree.getRoot();

				//show it in a table rather than a tree
				sb.append("<table class=\"sh_availablemachines\">\n");
				sb.append("<tr class=\"sh_header\">\n");
				sb.append("<th class=\"sh_headerrow\">").append(ServerLanguageCollection.getString(paramsMap,  "REMOTE_ACCESS_MACHINES")).append("</th>\n");
				sb.append("</tr>\n");
				createTreeStructureInTable(rootNode, tree, sb, 0,0, NEW_SESSION, "");
				sb.append("</table>\n");

				sb.append("</div>\n");
			}



			///////////////////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////// 		HELP BOX  FOR MACHINES			/////////////////////////////
			///////////////////////////////////////////////////////////////////////////////////////////////////

			sb.append("<br>");
			sb.append("<br>");

			//section begins here
			sb.append("<div id=\"hiddenhelpdiv\" class=\"hiddenhelpdiv sh_blockBorder\">\n");
			// The help block starts hidden; both the help icon and the help button make it visible
			// by setting display to block.
			sb.append("<a name=\"help\"><H3>Mobile Client Help</H3></a>");
			sb.append("<table class=\"sh_helptable\">\n");
			sb.append("<tr class=\"sh_header\">\n");
			sb.append("<th colspan=\"2\" class=\"sh_headerrow\">").append(ServerLanguageCollection.getString(paramsMap,  "HELP_CONTROL_BUTTON")).append("</th>\n");
			sb.append("</tr>\n");
			// The boolean alternates per row to stripe the help tables.
			addHelpRow(sb,true,"lightweightfiles/pulloutbig.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_CONTROLS"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_CONTROLS"));
			sb.append("</table>\n");
			sb.append("<br>");
			sb.append("<table class=\"sh_helptable\">\n");
			sb.append("<tr class=\"sh_header\">\n");
			sb.append("<th colspan=\"2\" class=\"sh_headerrow\">").append(ServerLanguageCollection.getString(paramsMap,  "HELP_CONTROL")).append("</th>\n");
			sb.append("</tr>\n");
			addHelpRow(sb,true,"lightweightfiles/48/pointer.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_PRIMARY_CLICK"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_PRIMARY_CLICK"));
			addHelpRow(sb,false,"lightweightfiles/mousebig_double.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_DOUBLE_CLICK"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_DOUBLE_CLICK"));
			addHelpRow(sb,true,"lightweightfiles/mousebig_right.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_RIGHT_CLICK"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_RIGHT_CLICK"));
			addHelpRow(sb,false,"lightweightfiles/mousebig_drag.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_DRAGGING"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_DRAGGING"));
			sb.append("</table>\n");
			sb.append("<BR>");


			sb.append("<table class=\"sh_helptable\">\n");
			sb.append("<tr class=\"sh_header\">\n");
			sb.append("<th colspan=\"2\" class=\"sh_headerrow\">").append(ServerLanguageCollection.getString(paramsMap,  "HELP_INPUT")).append("</th>\n");
			sb.append("</tr>\n");
			addHelpRow(sb,true,"lightweightfiles/48/typing_large.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_TYPING_TEXT"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_TYPING_TEXT"));
			addHelpRow(sb,false,"lightweightfiles/keyboard.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_SENDING_KEYS"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_SENDING_KEYS"));
			sb.append("</table>\n");
			sb.append("<BR>");


			sb.append("<table class=\"sh_helptable\">\n");
			sb.append("<tr class=\"sh_header\">\n");
			sb.append("<th colspan=\"2\" class=\"sh_headerrow\">").append(ServerLanguageCollection.getString(paramsMap,  "HELP_ADVANCED_CONTROLS")).append("</th>\n");
			sb.append("</tr>\n");
			addHelpRow(sb,true,"lightweightfiles/filetransfer.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_FILE_TRANSFER"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_FILE_TRANSFER"));
			addHelpRow(sb,false,"lightweightfiles/fittoscreen.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_SCALE_TO_FIT"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_SCALE_TO_FIT"));
			addHelpRow(sb,true,"lightweightfiles/cad.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_SEND_CAD"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_SEND_CAD"));
			addHelpRow(sb,false,"lightweightfiles/tune.png",ServerLanguageCollection.getString(paramsMap,"MOBILE_OPTION_CONFIGURE_SESSION"),ServerLanguageCollection.getString(paramsMap,"MOBILE_DESCRIPTION_CONFIGURE_SESSION"));
			sb.append("</table>\n");
			sb.append("</div>");


			///////////////////////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////// 		logout and help buttons			/////////////////////////////
			///////////////////////////////////////////////////////////////////////////////////////////////////


			sb.append("<div class=\"sh_logout\">\n");
			sb.append("<br>");

			// Goes through the logout=1 path at the top of handleMobileQuery, which removes the
			// login and closes its handlers.
			sb.append("<a href=\"/mobile?logout=1\">");
			sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
			sb.append(ServerLanguageCollection.getString(paramsMap,"LOG_OUT"));
			sb.append("</span>");
			sb.append("</a>");
			sb.append("<span style=\"padding: 0px 20px 0px 20px\">&nbsp;</span>");
			// Shows the hidden help block and scrolls the window to its position.
			sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"var divElement = document.getElementById('hiddenhelpdiv'); divElement.style.display='block'; window.scroll(0,findPos(divElement));\" >\n");
			sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_HELP"));
			sb.append("</span>");
			sb.append("</div>\n");

			sb.append("<br><br>");
			sb.append("</body>");
			sb.append("</html>");
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with standard mobile HTML homepage");
			HttpResponse resp=new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			return resp;
		}
		else {
			//session exists, get it..
			MobileHandler handler;
			// The lookup happens under the owning MobileTech's lock, the same lock that terminate
			// uses when a handler removes itself.
			synchronized (mtech.sessions_LOCK) {
				handler = (MobileHandler)mtech.sessions.get(session);
			}
			if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] got mobile handler " + handler + " for session " + session);
			// A missing handler is created only when the request names a customer (isMachine
			// false) or a machine (isMachine true). A finished flag gets the finished page, and
			// anything else gets a not-found reply.
			if (handler == null) {
				String cust = (String)paramsMap.get("cust");
				String mach = (String)paramsMap.get("mach");
				String fin = (String)paramsMap.get("finished");
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] handler does not exist, must create this session, cust=" + cust + ", mach=" + mach + ", finished=" + fin);
				if (cust != null) {
					handler = new MobileHandler(mtech,session,mtech.user.getDefaultName(),cust,false);
				}
				else if (mach != null) {
					handler = new MobileHandler(mtech,session,mtech.user.getDefaultName(),mach,true);
				}
				else if (fin != null) {
					// Shown after a session ends; its button returns to the /mobile home page.
					StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<head>");
					sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"QUANEVIK"),false));
					sb.append(SDemoHtml.getStandardIosMobilePageHeaders());

					sb.append(
					SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

					sb.append("</head>");
					sb.append("<body>");
					SDemoHtml.addSHTitleBranding(sb, false);
					sb.append("<div align=\"center\">");
					sb.append("<table class='sh_fixedWidthTable'\">");
					sb.append("<tr>");
					sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
					sb.append("<br>");
					SDemoHtml.imageHeader(sb, "h3", "lightweightfiles/finished.png", ServerLanguageCollection.getString(paramsMap,"MOBILE_FINISHED_TITLE"),true);
					sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_FINISHED_MESSAGE"));
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='/mobile';\" >\n");
					sb.append(ServerLanguageCollection.getString(paramsMap,"GO_TO_MOBILE"));
					sb.append("</span>\n");
					sb.append("<br>");
					sb.append("<br>");
					sb.append("</td></tr></table>");
					sb.append("</body>");
					sb.append("</html>");
					return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
				}
				else {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] mobile session was not found and no target cust or mach specified so responding with session not found HTML page");
					// Plain text carrying SDemoHtml.NOT_FOUND_MARKER after "Mobile session".
					return new HttpResponse("Mobile session"+SDemoHtml.NOT_FOUND_MARKER,"text/plain");
				}
				if (CentralDebugging.MOBILE_REQUEST_HANDLING || CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) System.out.println("[Mobile] Starting handler for " + session);
				// The thread starts before it is registered. Its first handleQueryAuthenticated
				// call below normally finds amConnected false and returns the connecting page.
				handler.start();
				synchronized (mtech.sessions_LOCK) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] assigning handler " + handler + " to session " + session);
					mtech.sessions.put(session,handler);
				}
			}
			// Every request with a known name, new or existing, is answered by the handler's own
			// state machine.
			HttpResponse resp = handler.handleQueryAuthenticated(fullResource,paramsMap, isSsl);
			return resp;
		}
	}

	/**
	 * Adds a script that pings the server periodically to keep the mobile login alive
	 */
	private void addAjaxPinger(StringBuffer sb) {
		// Pings /mobile?ping=yes at once, then again 60 s after each HTTP 200 reply. Any other
		// status ends the chain, because no further timeout is scheduled.
		sb.append("\n<script>");
		sb.append("\nvar checkTimeout = 60*1000;");
		sb.append("\nvar xmlhttp;");
		sb.append("\nif (window.XMLHttpRequest) {");
		sb.append("\n xmlhttp = new XMLHttpRequest();");
		sb.append("\n} else {");
		sb.append("\n if (window.ActiveXObject) {");
		sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
		sb.append("\n }");
		sb.append("\n}");
		sb.append("\nfunction pingServerToKeepSessionAlive() {");
		sb.append("\nxmlhttp.onreadystatechange = dealWithResponse;");
		sb.append("\nvar url = '/mobile?ping=yes';");
		sb.append("\nxmlhttp.open('GET',url,true);");
		sb.append("\nxmlhttp.send(null);");
		sb.append("\n}");
		sb.append("\nfunction dealWithResponse() {");
		sb.append("\nif (xmlhttp.readyState != 4) return;"); // only process when test completed
		sb.append("\nif (xmlhttp.status == 200) {"); // status ok
		sb.append("\nsetTimeout('pingServerToKeepSessionAlive();',checkTimeout);"); // schedule the next ping
		sb.append("\n}");
		sb.append("\n}");
		sb.append("\npingServerToKeepSessionAlive();"); // first trigger
		sb.append("\n</script>");
	}

	/**
	 * Escapes text so it can be placed inside HTML content or a quoted attribute value
	 */
	static String escapeHtml(String text) {
		// Replaces the five characters that can end markup or a quoted attribute, so for example
		// "O'Brien <x>" becomes "O&#39;Brien &lt;x&gt;". A null argument throws
		// NullPointerException at text.length(), so callers must pass non-null text.
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private void addHelpRow(StringBuffer sb, boolean evenRow, String image, String title,
			String description) {
		// Title, description and image path are written as markup without escaping, so the
		// localized strings passed in may contain HTML.
		if (evenRow) {
			sb.append("<tr class=\"sh_evenrow\">\n");
		}
		else {
			sb.append("<tr class=\"sh_oddrow\">\n");
		}
		sb.append("<td width=\"1%\">");
		sb.append("<img alt=\"").append(title).append("\" class=\"help_sub_image\" src=\"").append(image).append("\">");
		sb.append("</td>");
		sb.append("<td style=\"vertical-align:top\">");
		sb.append("<ul style=\"padding-left:15px\">");
		sb.append("<li><b>").append(title).append("</b> - ").append(description).append("</li>");
		sb.append("</ul>");
		sb.append("</td>");
		sb.append("</tr>");
	}

	/**
	 * Emits one row per customer this technician may see. rowCount advances only for emitted rows,
	 * so striping alternates over visible rows. The link index i is the position in the full
	 * array, so hidden customers leave gaps (for example rows with _c_0 and _c_2).
	 */
	private void createTable(MobileTech mtech, Customer[] customerDetails,
			StringBuffer sb, int rowCount, String NEW_SESSION,String postFix) {

		for(int i=0;i<customerDetails.length;i++){
			if (!mtech.user.canLoggedInTechUserSeeCustomer(customerDetails[i], mtech.group)) {
				continue;
			}
			if (rowCount%2==0) {
				sb.append("<tr class=\"sh_customerrow sh_evenrow\">\n");
			}else{
				sb.append("<tr class=\"sh_customerrow sh_oddrow\">\n");
			}

			sb.append("<td class=\"sh_customercell\">\n");
			String id=customerDetails[i].getCustomerID();
			// The name value is NEW_SESSION, '_', the postfix, '_' and the array index, which
			// gives each customer link its own handler id.
			sb.append("<a href='/mobile?name=").append(NEW_SESSION).append('_').append(postFix).append("_").append(i);
			sb.append("&cust=").append(id).append("'>\n");

			sb.append("<img src=\"lightweightfiles/16/user.png\" class=\"sh_customerfolder\"/>\n");

			String visibleName=customerDetails[i].toString(false);
			sb.append("<span name=\"sh_customers\">").append(escapeHtml(visibleName)).append("</span></td>\n");
			sb.append("</a>\n");

			sb.append("</td>\n");
			sb.append("</tr>\n");
			rowCount++;
		}
	}
	/**
	 * Adds a filter text field (and optionally a checkbox) whose script filters
	 * the elements carrying the given NAME tag
	 * @param filterElementNames
	 * @param sb
	 * @param paramsMap
	 * @param checkname
	 */
	private void addFilterForm(String filterElementNames, StringBuffer sb, HashMap paramsMap, String checkname) {
		// A random non-negative number names both the text field and its doFilter function, so two
		// filter forms on one page get different function names.
		String filterID = ""+(Math.abs(SecurityUtil.nextSecureID()));
		String checkbox;
		if (checkname==null) {
			checkbox="";
		}
		else {
			checkbox="filter_"+checkname;
		}
		String filterText = ServerLanguageCollection.getString(paramsMap,"FILTER")+"...";
		sb.append("<form  onSubmit=\"return false;\" >\n");
		// The checkbox appears only when checkname is given; its id becomes "filter_" plus that
		// text and is passed to the filter call.
		if (checkbox.length()>0) {
			sb.append("<label><input style='display:inline' type='checkbox' id='").append(checkbox).append("' onchange='doFilter").append(filterID).append("();' checked/> ").append(checkname).append("</label>&nbsp; &nbsp;\n");
		}
		// The placeholder text doubles as the field value and is cleared on first focus; every key
		// release reruns the filter.
		sb.append("<input class=\"sh_filterField\" id='").append(filterID).append("' type=\"text\" value=\"").append(filterText).append("\" " +
				"name=\"").append(filterElementNames).append("_filterform\" onFocus=\"if (this.value == '").append(filterText).append("') { this.value = ''; this.style.color='#000000';} \" onKeyUp=\"doFilter").append(filterID).append("();\"/>\n");
		sb.append("</form>\n");
		//javascript begins here
		sb.append("<script>\n");
		sb.append(" function doFilter").append(filterID).append("() {\n");
		// Passes an empty string while the field still shows the placeholder, so unfiltered lists
		// stay complete.
		sb.append("  filter(document.getElementById(\"").append(filterID).append("\").value==\"").append(filterText).append(
		"\"?\"\":document.getElementById(\"").append(filterID).append("\").value, \"").append(filterElementNames).append("\", \"").append(checkbox).append("\");\n");
		sb.append(" }\n");
		sb.append("</script>\n");
	}

	/**
	 * Entry point that supplies a throwaway online flag for the root.
	 */
	private static int createTreeStructureInTable(MachinesTree.TreeNode treeRoot, MachinesTree tree, StringBuffer sb, int depth, int rowcount, String NEW_SESSION,String postFix) {
		return createTreeStructureInTable(treeRoot,tree,sb,depth,rowcount,NEW_SESSION,postFix,new boolean[1]);
	}
	/**
	 * Depth-first renderer: each child's row is followed by its descendants' rows, and the
	 * returned rowcount carries striping across levels. haveOnline is set when any direct child is
	 * an online machine.
	 */
	private static int createTreeStructureInTable(MachinesTree.TreeNode treeRoot, MachinesTree tree, StringBuffer sb, int depth, int rowcount, String NEW_SESSION,String postFix, boolean[] haveOnline) {
		for (int i=0; i<treeRoot.children.size(); i++){
			MachinesTree.TreeNode child=(MachinesTree.TreeNode)treeRoot.children.get(i);

			// showLink is true for leaf entries (machines) that are available,
			// i.e. that can be remotely accessed

			boolean showLink = (child.children.size() == 0 && child.info.isAvailable());
			// Leaves are machines, online if isAvailable() is true; nodes with children are
			// groups, for which isOnline is not used.
			boolean isMachine, isOnline;
			if (child.children.size()==0 && showLink) { // this is a machine and is online
				isMachine = true;
				isOnline = true;
				haveOnline[0]=true;
			}
			else if (child.children.size() == 0) { // the child must not be online
				isMachine = true;
				isOnline = false;
			}
			else { // the child is a group
				isMachine = false;
				isOnline = true; // doesn't matter
			}

			// Random ids let the script emitted after the subtree find this row and its folder
			// label.
			String tdID = "td_"+(Math.abs(SecurityUtil.nextSecureID()));
			String folderID = "group_"+(Math.abs(SecurityUtil.nextSecureID()));
			if (rowcount%2==0) {
				sb.append("<tr class=\"sh_machinerow sh_evenrow\">\n");
			}else{
				sb.append("<tr class=\"sh_machinerow sh_oddrow\">\n");
			}

			// Indents 20 px per level (depth 2 gives 40 px) and hides offline machine rows from
			// the start.
			sb.append("<td id='").append(tdID).append("' class=\"sh_machinecell\" style=\"padding-left:").append(20*depth).append("px; ").append((isMachine&&!isOnline)?"display:none":"").append("\">");
			// Only online machines get a link. The id path grows with each level: the root passes
			// "", so child 1 links as "98765__1", and that child's child 2 as "98765_1_2".
			if (showLink) {sb.append("<a href='/mobile?name=").append(NEW_SESSION).append('_').append(postFix).append("_").append(i);}
			if (showLink) {
				String machineID=child.info.getMachineID();
				sb.append("&mach=").append(machineID).append("'>\n");
			}

			if (isMachine&&isOnline){
				sb.append("<img src=\"lightweightfiles/16/screen.png\" class=\"sh_machine\"/>\n");
				sb.append("<span name=\"machines\" status='online'>").append(child.shortName).append("</span></td>\n");
			}
			else if (isMachine) {
				sb.append("<img src=\"lightweightfiles/16/screen_offline.png\" class=\"sh_machine\"/>\n");
				sb.append("<span class=\"sh_machine_offline\" name=\"machines\" status='offline'>").append(child.shortName).append("</span></td>\n");
			}else{
				sb.append("<img src=\"lightweightfiles/16/group.png\" class=\"sh_machinefolder\"/>\n");
				sb.append("<span id='").append(folderID).append("' name=\"machines\" status='online'>").append(child.shortName).append("</span></td>\n");
			}
			if (showLink){sb.append("</a>\n");}
			sb.append("</td>\n");
			sb.append("</tr>\n");
			rowcount++;

			// A fresh flag per child. The recursion sets it only from that child's own direct
			// machine children.
			boolean[] folderHasOnline = new boolean[]{false};
			rowcount = createTreeStructureInTable(child,tree,sb,depth+1, rowcount, NEW_SESSION,postFix+i,folderHasOnline);
			// Runs after the subtree rows exist; it marks a group with no online direct machines
			// as offline and hides its row.
			if (!isMachine && !folderHasOnline[0]) {
				sb.append("<script>\n");
				sb.append("  document.getElementById('").append(folderID).append("').setAttribute('status','offline');\n");
				sb.append("  document.getElementById('").append(tdID).append("').style.display='none';\n");
				sb.append("</script>\n");
			}
		}
		return rowcount;
	}

	/**
	 * One remote session opened from the mobile pages. run() connects on its own thread and sets
	 * the status flags. handleQueryAuthenticated, called on request threads, reads those flags to
	 * choose a page, and terminate() tears everything down and unregisters the handler from its
	 * MobileTech.
	 */
	class MobileHandler extends Thread implements TechClientListener, NodeLinkStatusListener {
		MobileTech parent;
		String techName;
		String targetComputer;
		boolean isMachine;
		String mobileSession;
		/**
		 * sock, sdui, con and pcon stay null until run() assigns them, so request-time code checks
		 * sdui for null before using it.
		 */
		NodeLink sock;
		LightweightClientUserInterface sdui;
		Controller con;
		ProxiedClientController pcon;
		/**
		 * Set once the controller has connected over the session socket; until then requests get
		 * the connecting page.
		 */
		boolean amConnected;
		/**
		 * Set by the first real page request after connecting. run() waits on it and terminates
		 * the session if it stays false.
		 */
		boolean amAccessed;
		/**
		 * The bad-password, error and session-limit flags each mark a failed connect. The handler
		 * stays registered for a while so polls can show the failure, then terminate() removes it.
		 */
		boolean amBadPassword;
		boolean amNotEnoughSessions;

		boolean amBrokenWithErrorMsg;
		private String brokenErrorMsg = null;

		public MobileHandler(MobileTech parent, String mobileSession, String techName, String targetComputer, boolean isMachine) {
			this.parent = parent;
			this.mobileSession = mobileSession;
			this.techName=techName;
			this.targetComputer=targetComputer;
			this.isMachine=isMachine;
			this.amBadPassword=false;
			this.amConnected=false;
			this.amAccessed=false;
			this.amBrokenWithErrorMsg=false;
			this.amNotEnoughSessions=false;
		}

		/**
		 * Each resource is closed in its own try, so a null con or sock (connect not yet reached)
		 * just throws and is ignored. The final removal means a later request with this name finds
		 * no handler.
		 */
		public void terminate() {
			try {
				con.closeConnection();
			}
			catch (Throwable t) {
			}
			try {
				con.terminate();
			}
			catch (Throwable t) {
			}
			try {
				sock.stop("mobile handler shutting down");
			}
			catch (Throwable t) {
			}
			synchronized(parent.sessions_LOCK) {
				parent.sessions.remove(mobileSession);
			}
		}

		/**
		 * Checks run in a fixed order: machine password needed, bad password, connect error,
		 * session limit, still connecting, then live. A poll carrying stillconnecting gets a short
		 * plain-text answer instead of a page; "false" there tells the connecting page to reload.
		 */
		public HttpResponse handleQueryAuthenticated(String fullResource, HashMap paramsMap, boolean isSsl) {

			// Any value of the stillconnecting parameter marks the request as a status poll.
			boolean connectingCheck = paramsMap.get("stillconnecting")!=null;
			if (connectingCheck && CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] request is just to check if still connecting");

			// sdui exists only after the streams were obtained; it reports when the target machine
			// wants its own password.
			if (sdui != null && sdui.machinePasswordRequired()) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] SM Lightweight Client UI requires a (SG) password");
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] responding with plain text to say finished connecting (must display login page)");
					return new HttpResponse("<connecting>false</connecting>","text/plain",ServerLanguageCollection.isUTF8(paramsMap));
				}
				String pass = (String) paramsMap.get("pw");
				if (pass!=null) {// poss to set, try..
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] password provided, setting in SM Lightweight Client UI");
					sdui.setMachinePassword(pass);
					// Strips the query so the password is not kept in the URL. For example,
					// "/mobile?pw=x&name=5" becomes "/mobile?name=5", plus the language when one
					// was given.
					int queryStart = fullResource.indexOf('?');
					String tmp = queryStart == -1 ? fullResource : fullResource.substring(0,queryStart); // strip off parameters since password was set
					tmp = tmp + "?name="+mobileSession;

					String lang = (String) paramsMap.get("language");
					if (lang!=null) {
						tmp = tmp + "&language="+lang;
					}

					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Responding with redirect to go back to connecting");
					HttpResponse redirectNoPwd = new HttpResponse("","text/plain"); // redirect to URL without password
					redirectNoPwd.redirect=tmp;
					return redirectNoPwd;
				}
				// With no password supplied, the form is shown and nothing changes until the user
				// posts it.
				if (pass==null) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] No password specified, responding");
					StringBuffer sb = getMachinePasswordRequest(paramsMap, false);
					return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap)); // that's all... await user's instructions
				}
			}
			// The failure pages below are shown until terminate() removes the handler after
			// run()'s wait.
			if (amBadPassword) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Bad password entered, responding with plain text to say finished connecting");
					return new HttpResponse("<connecting>false</connecting>","text/plain",ServerLanguageCollection.isUTF8(paramsMap));
				}
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Bad password entered, responding with HTML page to request new password?");
				StringBuffer sb = getMachinePasswordRequest(paramsMap, true);
				return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			}
			if (amBrokenWithErrorMsg) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Error encountered, responding with plain text to say finished connecting");
					return new HttpResponse("<connecting>false</connecting>","text/plain",ServerLanguageCollection.isUTF8(paramsMap));
				}
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Could not connect because of error '"+brokenErrorMsg+"'");
				StringBuffer sb = getCouldNotConnectDueToErrorResponse(paramsMap, brokenErrorMsg);
				return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			}
			if (amNotEnoughSessions) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Not enough sessions available, responding with plain text to say finished connecting");
					return new HttpResponse("<connecting>false</connecting>","text/plain",ServerLanguageCollection.isUTF8(paramsMap));
				}
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Not enough sessions available, respond with HTML page to notify end user.");
				StringBuffer sb = getNotEnoughSessionsResponse(paramsMap);
				return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			}
			// Polls every 2 s with a cache-busting timestamp and reloads the page once the reply
			// contains "false".
			if (!amConnected) {
				if (connectingCheck) {
					if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] not connected yet, responding with plain text to say keep checking");
					return new HttpResponse("<connecting>true</connecting>","text/plain",ServerLanguageCollection.isUTF8(paramsMap));
				}
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Not connected yet, will respond with standard 'connecting' page");
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap,"QUANEVIK"),false));
				sb.append(SDemoHtml.getStandardIosMobilePageHeaders());


				sb.append(
				SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

				sb.append("</head>");
				sb.append("<body>");
				SDemoHtml.addSHTitleBranding(sb, false);
				sb.append("<div align=\"center\">");
				sb.append("<table class='sh_fixedWidthTable'\">");
				sb.append("<tr>");
				sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");

				sb.append("<br>");
				SDemoHtml.imageHeader(sb, "h3", "lightweightfiles/internet.png", ServerLanguageCollection.getString(paramsMap,"MOBILE_CONNECTING"),true);
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_CONNECTING_WAIT"));
				sb.append("<br>");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("</td></tr></table>");
				sb.append("\n<script>");
				sb.append("\nvar xmlhttp;");
				sb.append("\nif (window.XMLHttpRequest) {");
				sb.append("\n xmlhttp = new XMLHttpRequest();");
				sb.append("\n} else {");
				sb.append("\n if (window.ActiveXObject) {");
				sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
				sb.append("\n }");
				sb.append("\n}");
				sb.append("\nfunction checkForUpdates() {");
				sb.append("\n xmlhttp.onreadystatechange = checkRefresh;");
				// The session id is escaped before being embedded in the script's URL string.
				sb.append("\n var url = '/mobile?name=").append(escapeHtml(mobileSession)).append("&stillConnecting=q&random='+(new Date()).getTime();");
				sb.append("\n xmlhttp.open('GET',url,true);");
				sb.append("\n xmlhttp.send(null);");
				sb.append("\n}");
				sb.append("\nfunction checkRefresh() {");
				sb.append("\n if (xmlhttp.readyState != 4) return;"); // only process when test completed
				sb.append("\n if (xmlhttp.status == 200) {"); // status ok
				sb.append("\n   if (xmlhttp.responseText.search('false') != -1) window.location.reload();");
				sb.append("\n }");
				sb.append("\n setTimeout('checkForUpdates();',2000);"); // check again later
				sb.append("\n}");
				sb.append("\n setTimeout('checkForUpdates();',2000);"); // first trigger
				sb.append("\n</script>");

				sb.append("</body>");
				sb.append("</html>");
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Responding with standard HTML 'connecting' page");
				return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
			}
			// Connected and live, so a poll is told to stop waiting.
			if (connectingCheck) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Connected (amConnected="+amConnected+"), responding with plain text to say finished connecting");
				return new HttpResponse("<connecting>false</connecting>","text/plain",ServerLanguageCollection.isUTF8(paramsMap));
			}
			// Marking the session accessed ends the idle wait at the end of run(), so the session
			// is not torn down.
			if (!amAccessed) {
				if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) Debugger.info("[MobileQueryHandler] Marking session as having been accessed");
				amAccessed = true;
			}
			// Every live request is passed to the lightweight UI along with its parameters.
			return sdui.handleQuery(paramsMap);
		}

		/**
		 * The form posts pw together with a hidden name field so the reply routes back to this
		 * same handler.
		 */
		private StringBuffer getMachinePasswordRequest(HashMap paramsMap, boolean isIncorrectPassword) {
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
			sb.append("</head>");
			sb.append("<body>");
			SDemoHtml.addSHTitleBranding(sb, false);
			sb.append("<div align=\"center\">");
			sb.append("<table class='sh_fixedWidthTable'\">");
			sb.append("<tr>");
			sb.append("<td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
			sb.append("<br>");
			if (isIncorrectPassword) {
				sb.append("<span class='sh_invalidPassword'>");
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_BAD_PASSWORD"));
				sb.append("</span>");
				sb.append("<br>");
				sb.append("<br>");
				sb.append("<br>");
			}else{
				sb.append(ServerLanguageCollection.getString(paramsMap,"MOBILE_MACHINE_PASS_REQUIRED"));
				sb.append("<BR><BR>");
			}
			sb.append("<form id ='sh_mobilePasswordForm' method=\"post\" action=\"/mobile\">");
			sb.append("<table border='0' cellspacing='5' cellpadding='0'>");
			sb.append("<tr>");
			sb.append("<td class='sh_fieldcell'>");
			sb.append("<input size='20' id='sh_passwordfield' class='sh_login' type='password' name='pw'/>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			//pass through language, if set
			String lang = (String) paramsMap.get("language");
			if (lang!=null) {
				sb.append("<input type='hidden' name='language' value='").append(escapeHtml(lang)).append("'/>");
			}

			sb.append("<input type='hidden' name='name' value='").append(escapeHtml(mobileSession)).append("'/>"); // so we guarantee mobile session is found


			// hidden submit button to show username or password on "enter"
			sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");

			sb.append("<br>");
			sb.append("<br>");

			sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.forms['sh_mobilePasswordForm'].submit();\" >\n");
			sb.append(ServerLanguageCollection.getString(paramsMap,"CONTINUE"));
			sb.append("</span>");
			sb.append("<br>");
			sb.append("<br>");

			sb.append("<script> document.getElementById('sh_passwordfield').focus(); </script>");
			sb.append("</form>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			sb.append("</div>");
			sb.append("</body>");
			sb.append("</html>");
			return sb;

		}

		/**
		 * Messages for the proxied controller are passed straight through to pcon, which run()
		 * creates.
		 */
		public Message handleProxiedControllerMessage(Message m) {
			return pcon.handleProxiedControllerMessage(m);
		}


		@Override
		public void run() {
			// Start time handed to TechClient.connect for this attempt.
			long initTime = System.currentTimeMillis();
			try {
				Debugger.info("[Mobile] Initing handler for mobile ("+this.targetComputer+")");
				con = new Controller(true);

				pcon = new ProxiedClientController(con);

				ProxyConnectSettings settings = new ProxyConnectSettings();

				// settings.host/port
				settings.retry = false;
				settings.isMachine=isMachine;
				// Uses the first configured ip:port pair. Without any pairs it connects to
				// localhost on the first port in portList, which must then have at least one
				// entry.
				String[] ips = ServerConfig.get().ipPortPairsList;
				if (ips!=null && ips.length>0) { // use the first configured IP and port
					settings.host=ServerConfig.getHostFromIpAndPort(ips[0]);
					settings.port=ServerConfig.getPortFromIpAndPort(ips[0]);
				}
				else {// otherwise connect over the loopback
					settings.host="localhost";
					int[] ports = ServerConfig.get().portList;
					settings.port = ports[0];
				}
				// Cloned so the session-token change below does not alter the MobileTech's own
				// credentials.
				settings.credentials = (TechCredentials) parent.credentials.clone();
				// Access must be requested only when the permissions say so; the timeout then
				// comes from the group, otherwise it is 0.
				settings.requestAccess = parent.permissions.mustRequestConnection();

				if (settings.requestAccess) {
					settings.requestAccessTimeout = parent.getRequestTimeout();
				}
				else {
					settings.requestAccessTimeout = 0;
				}

				settings.customerOrMachineID=targetComputer;
				settings.techname = this.techName;
				settings.isMobile = true;

				Debugger.info("[Mobile] Creating TechClient");
				TechClient tc = new TechClient("NO LANGFILE NEEDED",
						Language.DEFLANG, settings.credentials,
						true, this, this);

				// The cloned credentials take this TechClient's session id as their token before
				// connecting.
				settings.credentials.setSessionToken(tc.getSessionID());

				Debugger.info("[Mobile] Connecting TechClient");
				BCUtil sessionBCU;
				try {
					// Connect failure: a session limit sets amNotEnoughSessions, and anything else
					// records the exception message. The 20 s sleep lets the connecting page's
					// polls see the failure before terminate() removes the handler.
					sessionBCU = tc.connect(initTime,settings);
				}
				catch(Exception ex) {
					if(settings.isMachine) {
						askServerToFetchLogs(tc,initTime,settings);
					}
					ex.printStackTrace();
					if (ex instanceof SessionLimitExceededException) {
						amNotEnoughSessions = true;
					} else {
						amBrokenWithErrorMsg = true;
						brokenErrorMsg = ex.getMessage();
					}
					Thread.sleep(1000*20);
					terminate();
					return;
				}

				Debugger.info("[Mobile] Getting session streams");
				// After connecting, the socket and both streams are taken over for the controller;
				// the TechClient gives up the socket here.
				sock = tc.getConnectedSocketAndInvalidateTC();
				OutputStream out = tc.getConnectedOutputStream();
				InputStream in = tc.getConnectedInputStream();

				// Create a SDemo GUI to handle the display
				sdui = new LightweightClientUserInterface(con, mobileSession, isMachine?targetComputer:null,false);

				sdui.setTechPermissions(tc.getTechUser().getPermissions());
				sdui.setTechUser(tc.getTechUser());
				con.setGUI(sdui);
				Debugger.info("[Mobile] Launching session controller");
				//launch controller to handle session
						try {
							ProxyConnectSettings connectSettings = new ProxyConnectSettings();
							connectSettings.techname = settings.techname;
							connectSettings.host = "localhost";
							connectSettings.port = -1;
							connectSettings.initialMode = 0;
							connectSettings.isMobile = settings.isMobile;
							// The controller reuses the socket, streams and BCUtil already
							// established above, so the host and port in these settings are not
							// used to open a new link.
							con.connectToProxy(connectSettings, null, null, sock, in, out, null, sessionBCU, tc.getTechUser());
						}
						catch (Exception x) {
							x.printStackTrace();
							// A failure whose text contains "Invalid Password" shows the password
							// page again; other failures show the error page. Either page stays
							// for 60 s before terminate().
							if (x.toString().contains("Invalid Password")) {
								amBadPassword = true;
							}
							else {
								amBrokenWithErrorMsg = true;
								brokenErrorMsg = x.getMessage();
							}
							Thread.sleep(60000);
							terminate();
							return;
						}

						// From here on, a dead link ends the session through linkDead.
						sock.addLinkStatusListener(this);

						amConnected=true;

						// no session after counts*10000ms, clear out the mobile handler session
						int counts = 30;
						// Waits up to 30 × 10 s = 300 s for the first page request, then
						// terminates an unused session.
						for (int i = 0; i< counts; i++) {
							Thread.sleep(10000);
							if (amAccessed) {
								break;
							}
						}
						if (!amAccessed) {
							terminate();
						}
					}
					catch (Throwable t) {
						// Any other failure is only logged. The flags keep their values and the
						// handler stays registered.
						Debugger.info("[Mobile] Failed to handle session ("+targetComputer+"):");
						t.printStackTrace();
					}
				}

				private void askServerToFetchLogs(TechClient tc,long initTime,
						ProxyConnectSettings settings) {
				}

				@Override
				public void customerListChanged() {}
				@Override
				public void setWarningMessage(String warningMessage) {}

				//NodeLinkStatusListener
				@Override
				public void linkDead(NodeLink link, String reason) {
					// The link died, so the session is torn down and its handler unregistered;
					// errors during teardown are ignored.
					Debugger.info("[Mobile] Mobile session ended ("+targetComputer+") - "+link);
					try {
						terminate();
					}
					catch (Throwable t) {

					}
				}
				@Override
				public void linkDown(NodeLink link, Throwable failure) {
					// A broken link only logs; teardown waits for linkDead.
					Debugger.info("[Mobile] Link broken for mobile session ("+targetComputer+") - "+link);
				}
				@Override
				public void linkOK(NodeLink link) {
					Debugger.info("[Mobile] Link ok for mobile session ("+targetComputer+") - "+link);
				}
				@Override
				public void demoListChanged() {}

				@Override
				public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation,
						boolean isPlan2, int totalSessions, int maxSHSessions,
						int maxSGSessions, int alertedMachines, int alertLimit,
						int regMachines, int machineLimit) {}

				@Override
				public TwoTierResponse requestTwoTierCode(boolean showIncorrectCodeWarning, String emailAddress, boolean allowRemember) {
					// Answers with a default TwoTierResponse without prompting. Second factors for
					// mobile logins are collected by handleMobileQuery before any handler exists.
					return new TwoTierResponse();
				}

				@Override
				public TwoTierResponse processAuthenticationChallenge (boolean showIncorrectCodeWarning,String replyMessageCaption) throws TwoTierCodeEntryGlassDialog.SwitchUserException{
					return new TwoTierResponse();
				}

				@Override
				public void machineAdded(Machine m) {
				}
				@Override
				public void machineOffline(Machine m) {
				}
				@Override
				public void machineOnline(Machine m) {
				}
				@Override
				public void machineRemoved(Machine m) {
				}
				@Override
				public void machineDataChanged(Machine m) {

				}
				@Override
				public void sessionRemoved(AccessSession session) {

				}
				@Override
				public void customerLiveListChanged() {
				}

				@Override
				public void configChanged() {
				}
				@Override
				public void peersChanged() {}
				@Override
				public void licenseChanged() {}

				@Override
				public long requestAppAuthenticationSetup(String totpKey,
						String totpUsername, String hostname, int length) {
					// The mobile handler never starts app-authentication setup and always returns
					// 0.
					return 0;
				}
				@Override
				public void closeAppAuthenticationSetup() {
				}
				@Override
				public void newNotificationReceived(Notification notification) {
				}
				@Override
				public void alertAdded(ResourceContainer alert) {
				}

				@Override
				public void alertChanged(ResourceContainer alert) {
				}

				@Override
				public void alertRemoved(ResourceContainer alert) {
				}

				@Override
				public void machinesAdded(Machine[] machine) {
				}
				@Override
				public void machineFilterableInfoChanged(Machine machine) {
				}

				@Override
				public void machinesRemoved(Machine[] machine) {
				}

				@Override
				public void sessionAdded(AccessSession session) {
				}

				@Override
				public void sgUpdatingDuringConnect() {
				}
				@Override
				public void waitingForRemoteUserToAccept() {
				}


			}//End nested class

			/**
			 * Lets the login call request a RADIUS challenge answer. It records that a challenge
			 * was asked and supplies the browser's answer once.
			 */
			public class RadiusChallengeHandler implements ChallengeHandler {
				public boolean challengeRequired= false;
				public String message;
				public String challengeCode;

				public RadiusChallengeHandler(String passedInCode) {
					this.challengeCode=passedInCode;
				}

				@Override
				public String getChallengeResponse(String message) throws IOException{
					// The first call with code "123" returns "123"; any later call returns ""
					// because the code was cleared. challengeRequired stays true either way.
					this.challengeRequired=true;
					this.message=message;
					if (challengeCode!=null) {
						String code = challengeCode;
						challengeCode=null; //use it only once...
						return code;
					}
					else {
						return ""; //go back to the screen, this code was bad
					}
				}
			}

			/**
			 * Lazy-expiry store behind credentialsCache. A stamp is added on insertion, and
			 * entries are removed only when a lookup finds them expired.
			 */
			class CredentialsCache {
				private HashMap<String,CachedCredentials> map = new HashMap<String,CachedCredentials>();
				public void putCachedCredentials(String radiussession, CachedCredentials credentials) {
					credentials.creationTime=System.currentTimeMillis();
					map.put(radiussession, credentials);
				}
				public CachedCredentials getCachedCredentialsFor(String radiussession) {
					CachedCredentials creds = map.get(radiussession);
					if (creds==null) {
						return null;
					}
					// Entries are valid for 1000*60*5 = 300000 ms from insertion. An older entry
					// is removed and reported as absent.
					if (System.currentTimeMillis()-creds.creationTime>1000*60*5) { // expired after 5 mins
						map.remove(radiussession);
						return null;
					}
					return creds;
				}
			}
		}
