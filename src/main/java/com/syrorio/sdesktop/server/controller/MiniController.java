/*
 * Runs one short-lived "mini" session over an outbound link. It dials the given host and port and
 * swaps a build-date value both ways to confirm the peer speaks the same protocol. It then runs a
 * BCUtil handshake, pinned to a stored key hash when one is configured, sends the activity name,
 * and loops reading request messages and writing one reply each. Replies cover password login,
 * elevation with supplied credentials, reading and writing the gateway service config, installing
 * over a V3 layout and requesting uninstall. The process exits on a close request, after an
 * uninstall request, or on any error; toMessage and fromMessage convert ProcessResult to and from
 * a Message in a fixed field order.
 */
package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;
import bcutil.SingleStringKeyHashProvider;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.UninstallRemoteAccessService;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import utils.stream.StreamUtils;
import com.jw.SHJWUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;

import dortanix.jwutils.JWSystem;
import dortanix.logging.ProcessResult;
import dortanix.proxy.JWProxyCredentials;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.ostools.OS;
import utils.progtools.StackTracer;

public class MiniController {
	
	/**
	 * Used to construct a Message from a ProcessResult object
	 * 
	 * @param result the ProcessResult to build a Message from
	 * @return the Message from the ProcessResult
	 */
	public static Message toMessage(ProcessResult result) {
		// Fields are appended in a fixed order (log messages, errors, stack trace, source, code,
		// time) that fromMessage reads back by index, so both methods must change together; null
		// text fields become "" so every slot is always present.
		Message message = new Message();
		if (result.logMessages != null)
			message.append(result.logMessages.toString());
		else
			message.append("");
		if (result.logErrors != null)
			message.append(result.logErrors.toString());
		else
			message.append("");
		if (result.stacktrace != null)
			message.append(result.stacktrace);
		else
			message.append("");
		if (result.source != null)
			message.append(result.source);
		else
			message.append("");
		message.append(result.code);
		message.append(result.time);
		return message;
	}
	
	/**
	 * Used to construct a ProcessResult object from a Message
	 * 
	 * @param m the Message to build the ProcessResult from
	 * @return the ProcessResult from the Message
	 */
	public static ProcessResult fromMessage(Message m) {
		// Reads the six slots written by toMessage in the same order; null text from the sender
		// therefore arrives as "" rather than null.
		int index = 0;
		ProcessResult r = new ProcessResult();
		r.logMessages.append(m.getAsString(index++));
		r.logErrors.append(m.getAsString(index++));
		r.stacktrace = m.getAsString(index++);
		r.source = m.getAsString(index++);
		r.code = m.getAsInt(index++);
		r.time = m.getAsLong(index++);
		return r;
	}
	
	/**
	 * Never returns normally once the request loop starts: every way out, including errors, ends
	 * in System.exit. The version flag is what type 31400 reports and what decides whether the
	 * install request does anything.
	 */
	public void backwardsConnection( String activity, ConnectionSettings settings, NodeLinkStatusListener status, boolean VERSION_3_INSTALLATION ) throws Exception {
				
		System.out.println("[MiniController] Trying to connect to host "+settings.host+", port "+settings.port+" on mini session "+activity);
		
		NodeLink sock = SHelpNodelinkConnector.getConnection(settings.host, settings.port, status);
		
		if (status != null)
			sock.addLinkStatusListener(status);
		
		/**
		 * Success, we've connected.
		 */

		System.out.println("[MiniController] Connected OK");
	
		OutputStream out = sock.getOutputStream();
		
		/**
		 * If we've connected to something that isn't a QuaneVik server,
		 * the build date exchange below fails with an IOException.
		 */
		
		StreamUtils.writeLong(out, BuildDateUtil.getServiceMagicBuildDate());
		
		InputStream in = sock.getInputStream();
		try {
			// Any failure here, a mismatch or a read error such as end of stream, is rethrown as a
			// single IOException so the caller sees one cause.
			if (BuildDateUtil.getServiceMagicBuildDate() != StreamUtils.readLong(in))
				throw new Exception();
		} catch (Exception e) {
			throw new IOException("Server does not appear to be a QuaneVik server or is an incompatible version");
		}
		
		/**
		 * Now set up the encryption.
		 */
		System.out.println("[SDesktopServerController] Setting up encryption (BCU)");
		
		//null or blank means don't compare anything
		//not null or blank means compare server key by key!!
		
		String pkhash = JWLaunchProperties.getProperty("shpkhash");
		
		// Without setup the stored property is ignored, so no key check is attempted.
		if (!JWLaunchProperties.isDortaNixSetup()) {
			System.out.println("[SDesktopServerController] JW not set up, no pkhash available");
			pkhash = null;
		}
		
		if (pkhash != null && pkhash.length() == 0)	pkhash = null; //ignore empty
		
		System.out.println("[SDesktopServerController] Expected server pkhash: "+pkhash);
		
		BCUtil bcu = new BCUtil();
		// With no expected hash the handshake accepts any server key; with one, the server key
		// must match the stored hash.
		if (pkhash == null) {
			bcu.setValidHashRequired(false);
		} else {
			bcu.setClientRsaKeyPairHashNoRecovery(new SingleStringKeyHashProvider(pkhash));
		}
		// Must complete before any message is read, because readMsg and writeMsg decrypt and
		// encrypt through this bcu.
		bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);

		//all set up, write the desired mini session type
		StreamUtils.writeStringUTF8(out, activity);
		
		/**
		 * Security set up:)
		 */
		System.out.println("[MiniController] Security set up OK, ready for login and queries");

		/**
		 * Enter a simple, synchronous request/response protocol
		 * with the server until the session is closed.
		 */
		try {
			
			// Two levels up from the working directory; used as the fallback folder for
			// serviceconfig.xml when the configured location is missing.
			String sgServiceDir =
			".."+File.separator+
			".."+File.separator;

			// Set only by a successful uninstall request, so that the reply is written before the
			// process exits.
			boolean andFinish = false;
			
			boolean loggedIn = false;
			boolean amElevated = false;
			
			// Elevation is reported as already present on Windows and Linux; on other systems type
			// 31200 answers false.
			if (OS.isWindows() || OS.isLinux())
				amElevated = true;
			
			// When no password is configured the session starts logged in, and the gated requests
			// below are allowed at once.
			if (!PasswordStorage.REQUIRED)
				loggedIn = true;
			
			System.out.println("[MiniController] Already logged in is "+loggedIn);
			
			// Credentials from type 31300 are kept for the session; type 31500 passes elev_pass
			// on, so it is null unless 31300 came first.
			String elev_user=null, elev_pass=null;
			
			while(true) {
				
				Message ret;
				
				// Blocks for the next encrypted request; a read failure drops to the outer catch
				// and exits.
				Message m = BCUtilMessenger.readMsg(bcu, in);
				
				int type = m.getType();
				
				//all these must either return a message, or immediately quit the connection.
				if (type == 30000) {
										
					ret = new Message(1);
					ret.append(PasswordStorage.REQUIRED);
					
				}
				else if (type == 31000) {
										
					ret = new Message(1);
					
					// Compared with equals, so a null password in the message throws and ends the
					// session.
					String pass = (String)m.get(0);
					if (pass.equals(PasswordStorage.PASSWORD)) {
						System.out.println("[MiniController] Mini session login OK");
						loggedIn = true;
						ret.append(true);						
					} else {
						/**
						 * Failed login on mini session: pause briefly, then report the failure.
						 */
						System.out.println("[MiniController] Mini session login FAILED");
						
						// A short pause slows repeated password guesses over the same session.
						try{Thread.sleep(200);}catch(Exception x) {}
						
						ret.append(false);
						
						System.out.println("[MiniController] Failed login not returning false");
					}
					
				}
				else if (type == 31200) {
					
					ret = new Message(1);
					ret.append(amElevated);
					
				}
				else if (type == 31300) {
					
					elev_user = (String)m.get(0);
					elev_pass = (String)m.get(1);
					
					try {
					
						// A blank user yields the -1 reply with the exception text instead of an
						// elevation attempt.
						if (elev_user == null || elev_user.length() == 0) {
							throw new Exception("No credentials specified");
						}
						
						MouseMover.forceNewElevatedInstanceWithCredentials(elev_user, elev_pass);
						ret = new Message(1);
						
					} catch (Exception x) {
						x.printStackTrace();
						ret = new Message(-1);
						ret.append(""+x);
					}
										
				}
				else if (type == 31400) {
					
					ret = new Message(1);
					ret.append(VERSION_3_INSTALLATION);
					
				}
				else if (type == 31500) {
					
					ret = new Message(1);
					
					System.out.println("[MiniController] Request to uninstall SG V4");
					
					try {

						/**
						 * Elevate a separate process to request the uninstall,
						 * which then runs asynchronously.
						 */
						UninstallRemoteAccessService.elevateProcessToRequestUninstall(elev_pass);
						System.out.println("[MiniController] Uninstallation will run asynchronously, returning success");
						// The reply still carries type 1; the exit happens only after it is
						// written.
						andFinish = true;
						
					} catch (Exception x) {
						x.printStackTrace(System.out);
						System.out.flush();
						ret = new Message(-1);
						ret.append(StackTracer.getStacktrace(x));
					}
					
					
				}
				else if (type == 27000) {
					
					ret = new Message(1);
					
					System.out.println("[MiniController] Mini session complete, close requested");
					
					// Exits before any reply is written, so the client gets no answer to this
					// request.
					System.exit(0);
					
				}
				else {
					//user must have logged in by now to do any of these.
					if (!loggedIn) {
						System.out.println("[MiniController] Unrecognised message: "+m);
						ret = new Message(-2);
					} else {
						
						if (type == 25000) {

							System.out.println("[MiniController] Request for SG config");
							// Falls back to serviceconfig.xml in sgServiceDir when no location is
							// known or the file is absent; if that is missing too, the
							// FileInputStream throws and the session exits.
							File configFile = SimpleGatewayConfig.getConfigLocation();
							if (configFile == null || !configFile.exists()) {								
								configFile = new File(sgServiceDir, "serviceconfig.xml");
							}
							
							BufferedInputStream fin = new BufferedInputStream(new FileInputStream(configFile));
							try {							
								// The whole file is sent as raw bytes in one message.
								byte[] dat = StreamUtils.readAll(fin);
								try {fin.close();}catch(Exception xx){}
								ret = new Message(1);
								ret.append(dat);
							} catch (Exception x) {
								try {fin.close();}catch(Exception xx){}
								throw x;
							}
							
						}
						else if (type == 26000) {
							
							System.out.println("[MiniController] Request to store SG config");
							File configFile = SimpleGatewayConfig.getConfigLocation();
							// Uses the same fallback as the read request, so a save lands where a
							// later read will look.
							if (configFile == null || !configFile.exists()) {								
								configFile = new File(sgServiceDir, "serviceconfig.xml");
							}
							
							// Overwrites the file with the message bytes without parsing them; a
							// failure here ends the session rather than replying with an error.
							FileOutputStream fout = new FileOutputStream(configFile);
							try {
								System.out.println("[MiniController] Writing config...");
								fout.write((byte[])m.get(0));
								fout.flush();
								fout.close();
								System.out.println("[MiniController] Config written OK");
								ret = new Message(1);
							} catch (Exception x) {
								try {fout.close();}catch(Exception xx){}
								throw x;
							}
							
						}						
						else if (type == 31100) {

							// Sent unchanged when the installation is not V3, so the client sees
							// success even though nothing was done.
							ret = new Message(1);
							
							System.out.println("[MiniController] Request to install SG V4");
							
							/**
							 * Only perform installs over V3 installations.
							 */
							if (!VERSION_3_INSTALLATION) {
								/**
								 * Not a V3 installation, ignore the request.
								 */
							} else {
								
								try {
																				
									/**
									 * Get the current updateURL and language. 
									 */
									String updateURL = 
										SHJWUtil.getUpdateURLProtocol()+"://"+settings.host+":"+
													"" + settings.port + "/" + "access";
									
									//TODO get language as argument
									String language = "en";
									
									System.out.println("[MiniController] Updating from "+updateURL);
									
									/**
									 * Get the service config to use, from the service config v3 file.
 									 * Use the MMove instance, or install without mouse moving.
									 */
									
									File sgmainDir = new File(".").getCanonicalFile();
									sgmainDir = sgmainDir.getParentFile();
									sgmainDir = sgmainDir.getParentFile();
									
									File sh3ConfigFile = new File(sgmainDir, "serviceconfig.xml");
									
									System.out.println("[MiniController] Loading V3 config from "+sh3ConfigFile);
									
									// The raw bytes are read before any rename below, so the new
									// config keeps the original name unless that name already has
									// the prefix.
									byte[] v4ConfigBytes = FileUtil.readFile(sh3ConfigFile.getAbsolutePath());
									SimpleGatewayConfig old = new SimpleGatewayConfig(sh3ConfigFile);
									//mark the V3 config as old by prefixing its name,
									//or if it is already prefixed, strip the prefix for the V4 config
									
									String oldname = old.getName();
									System.out.println("[MiniController] Old SG v3 name is "+oldname);
									
									String oldfix = "Old v3 Services/";
									// Example: a V3 name "Office" is saved back as "Old v3
									// Services/Office" and the new config keeps "Office"; if the
									// V3 name is already "Old v3 Services/Office", the V3 file is
									// left alone and the new config is renamed "Office". Repeating
									// the install thus never stacks the prefix.
									if (oldname.startsWith(oldfix)) {
										System.out.println("[MiniController] Trimming V4 config name");
										System.out.flush();
										SimpleGatewayConfig v4config = new SimpleGatewayConfig(v4ConfigBytes);
										v4config.setName(oldname.substring(oldfix.length()));
										v4ConfigBytes = v4config.save(true);
									} else {
										
										String newname = oldfix + oldname;
										old.setName(newname);

										System.out.println("[MiniController] Saving renamed V3 config");
										System.out.flush();
										old.save(sh3ConfigFile, true);										
										
									}
	
									System.out.println("[MiniController] Checking MMove");
									System.out.flush();
									MouseMover mmove = MouseMover.getStaticMouseMover();
									
									String proxyHost = null;
									int proxyPort = 0;
									String proxyUser = null;
									String proxyPass = null;
									
									// Proxy lookup failures are only printed; the install then
									// runs with whatever values were set, by default null host and
									// port 0.
									try {								
										Proxy dortaNixProxy = JWSystem.getDortaNixProxy();									
										if (dortaNixProxy != null) {
											InetSocketAddress isa = (InetSocketAddress)dortaNixProxy.address();
											proxyHost = isa.getAddress().getHostAddress();
											proxyPort = isa.getPort();										
											JWProxyCredentials.Credentials creds = JWSystem.getDortaNixProxyCredentials();
											if (creds != null) {
												proxyUser = creds.username;
												proxyPass = creds.password;
											}
										}
									} catch (Throwable t) {
										t.printStackTrace();
									}
									
									ProcessResult res;
									
									// Uses the running MouseMover instance when there is one,
									// otherwise a standalone install.
									if (mmove != null) {
										System.out.println("[MiniController] Installing via mmove");
										System.out.flush();
										res = mmove.installSGService(updateURL, v4ConfigBytes, proxyHost, proxyPort, proxyUser, proxyPass, false);
									} else {
										System.out.println("[MiniController] Installing without mmove");
										System.out.flush();
										res = MouseMover.installSGServiceWithoutMouseMover(updateURL, v4ConfigBytes, true, proxyHost, proxyPort, proxyUser, proxyPass, false);
									}
									
									System.out.println("[MiniController] Result is "+res);
									System.out.flush();
									
									// An error result becomes an exception so it is reported like
									// any other failure below.
									if (res.isError()) {
										throw new Exception("V4 install failed "+res.getErrors());
									}
									
								} catch (Exception x) {
									x.printStackTrace(System.out);
									System.out.flush();
									// A failure replaces the type 1 reply with -1 carrying the
									// full stack trace as text.
									ret = new Message(-1);
									ret.append(StackTracer.getStacktrace(x));
								}
								
							}
							
							
						}
						else {
							System.out.println("[MiniController] Unrecognised message: "+m);
							ret = new Message(-2);
						}

						
					}
					
				}
				
				// Exactly one reply per request keeps the synchronous protocol in step.
				BCUtilMessenger.writeMsg(bcu, out, ret);

				if (andFinish) {
					System.out.println("[MiniController] Will exit now");
					// The pause gives the reply time to reach the client before the process ends.
					Thread.sleep(2000);
					System.exit(0);
				}
				
			}
		
		}
		catch (Exception x) {
			// Any uncaught failure, including a closed link, ends the whole process.
			x.printStackTrace();
			System.out.println("[MiniController] Session complete, exiting");
			System.exit(0);
		}
		
	}

}
