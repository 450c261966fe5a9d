package com.syrorio.sgateway;

import com.syrorio.sgateway.common.SGPortUtil;
import utils.stream.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import utils.osstats.OsStats;

/**
 * Stops SimpleGatewayService instances that are found through their SGPort files. It either asks
 * them over a local socket or kills the process listening on the port.
 */
public class SimpleGatewayServiceStop {

	/**
	 * Will kill MY SimpleGatewayService v4 process iff it is running AND it is listening on a port
	 * specified by my same-user SGPort file.
	 */
	public static void forceKillMyV4Service() {
		try {
			File myPortFile = SGPortUtil.getSGPortFile(true);

			int sport = SGPortUtil.getSgPortFromFile(myPortFile, true);
			// Kills by listening port. Any failure is printed and swallowed.
			OsStats.getOsStats().killProcessListeningOn(sport, true, true);
		} catch (Exception x) {
			x.printStackTrace();
			// ignore
		}
	}
	

	/**
	 * Will kill ALL SimpleGatewayService v4 processes where there is an SGPort file
	 * and the process is listening on a port specified by that file.
	 */
	public static void forceKillAllV4Services() {
		try {
			File portFiles[] = SGPortUtil.getSGPortFiles(true);
			
			for (File myPortFile : portFiles) {
				int sport = SGPortUtil.getSgPortFromFile(myPortFile, true);
				OsStats.getOsStats().killProcessListeningOn(sport, true, true);
			}
		} catch (Exception x) {
			x.printStackTrace();
			// ignore
		}
	}
	
	public static int getMySGPort() {
		File myPortFile = SGPortUtil.getSGPortFile(true);
		try {
			return SGPortUtil.getSgPortFromFile(myPortFile, true);
		} catch (Exception x) {
			// -1 when the port cannot be read, the same value terminateService treats as not
			// running.
			return -1;
		}
	}
	

	public static void stopJustMyService(boolean v4Installation,boolean returnImmediately) {
		File myPortFile = SGPortUtil.getSGPortFile(v4Installation);
		terminateService(myPortFile, v4Installation, returnImmediately);
	}
	
	public static void stopService(boolean v4Installation,boolean returnImmediately) {
		File[] sgPortFiles = SGPortUtil.getSGPortFiles(v4Installation);
		System.out.println("[SimpleGatewayServiceStop] Found "+sgPortFiles.length+" port files");
		for (int i=0;i<sgPortFiles.length;i++) {			
			// contact and get port
			File portFile = sgPortFiles[i];
			terminateService(portFile, v4Installation,returnImmediately);
		}
		// no port file - no other application instance.
	}
	
	
	/**
	 * Uses portFile to discover the port currently being listened on by SimpleGatewayService, connects to this port 
	 * (being prepared for bad responses) and then sends a shutdown message.
	 * 
	 * @param portFile
	 * @param v4Installation
	 * @param returnImmediately
	 */
	private static void terminateService(File portFile, boolean v4Installation,boolean returnImmediately) {
		// Read before the try so the user name is available in every log line, including the
		// failure path.
		String id = SGPortUtil.getSgPortFileUsername(portFile);
		System.out.println("[SimpleGatewayServiceStop] SGPort user is '"+id+"'");
		
		try {
			int sport = SGPortUtil.getSgPortFromFile(portFile, v4Installation);
			if (sport == -1) {
				System.out.println("[SimpleGatewayServiceStop] ("+id+") SimpleGatewayService is not running");
				return;
			}
			
			System.out.println("[SimpleGatewayServiceStop] ("+id+") Requesting service shutdown ("+sport+")");
			Socket sock = new Socket("localhost", sport);
			try {
				try {
					// Caps each blocking read at 3 minutes so a hung service cannot stall the
					// caller forever.
					sock.setSoTimeout(180000); // 3 minutes
				} catch (Exception korExc) {
				}
				OutputStream out = sock.getOutputStream();
				InputStream in = sock.getInputStream();
				// Sends the shutdown token. Only "SimpleGatewayService:OK", compared ignoring
				// case, counts as success. Any other reply is logged and nothing more is done.
				StreamUtils.writeStringISO88591(out, "SimpleGatewayService:Shutdown");
				out.flush();
				String response = StreamUtils.readNStringISO88591(in, 10000);
				if (response.equalsIgnoreCase("SimpleGatewayService:OK")) {
					System.out.println("[SimpleGatewayServiceStop] ("+id+") SimpleGatewayService shutdown OK");
					String osname = System.getProperty("os.name");
					// The 4 s pause after the notice happens only on Windows and only when the
					// caller did not ask to return immediately.
					if (osname != null && osname.toLowerCase().indexOf("win") != -1  && returnImmediately == false) {
						System.out.println("PLEASE NOTE: if SimpleGateway is installed as a Windows service it will automatically restart.  If " +
								"you want to shut it down for good you should do this through the Services control panel (Control Panel / Admin Tools)");
						Thread.sleep(4000);
					}
				} else {
					// Not really our service then?
					System.out.println("Unexpected response from SimpleGatewayService - [" + response + "] ("+id+")");
				}
			} finally {
				try {
					System.out.println("[SimpleGatewayServiceStop] Performing socket close");
					sock.close();
					System.out.println("[SimpleGatewayServiceStop] Socket cleanup complete");
				} catch (Throwable ignored) {
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			System.out.println("[SimpleGatewayServiceStop] (" + id + ") SimpleGatewayService is not running");
		}
	}

	public static void main(String args[]) throws Exception {
		// Stops every v4 instance, then waits 5 s before exiting.
		stopService(true,false);
		try {
			Thread.sleep(5000);
		} catch (Exception ignored) {
		}
		System.exit(0);
	}

}
