/*
 * Stops a running server from the command line. The constructor reads the server's port from the
 * file ssport in the working directory, connects to that port on localhost, sends a shutdown
 * request and reports the reply. Any error along the way, including a missing file or an
 * unparsable port, is printed as "Server is not running". Whatever happens, the constructor waits
 * two seconds and then exits the process with status 0.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.interfaces.GC;
import utils.stream.StreamUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProxyServerStop implements GC {

	public ProxyServerStop() throws Exception {
		try {
			
			FileInputStream fin = new FileInputStream("ssport");
			String sport = StreamUtils.readAllAsStringISO88951(fin);
			fin.close();
			
			System.out.println("Requesting server shutdown (" + sport + ")");
			
			Socket sock = new Socket("localhost", Integer.parseInt(sport));
			
			OutputStream out = sock.getOutputStream();
			InputStream in = sock.getInputStream();
			
			StreamUtils.writeStringISO88591(out, "SimpleSuiteServer:Shutdown");
			out.flush();
			
			// The reply is compared without regard to case, and any text other than the OK string
			// is printed as unexpected.
			String response = StreamUtils.readNStringISO88591(in, 10000);
			
			if (response.equalsIgnoreCase("SimpleSuiteServer:OK")) {
				System.out.println("Server shutdown OK");
				
				String osname = System.getProperty("os.name");
				// The Windows note is printed only after a confirmed shutdown and only when the
				// os.name property contains "win" in any case.
				if ((osname != null) && (osname.toLowerCase().indexOf("win") != -1)) {
					System.out.println("PLEASE NOTE: if the server is installed as a Windows service it will automatically restart.  If you want to shut it down for good you should do this through the Services control panel (Control Panel / Admin Tools)");
				}
				
			} else {
				System.out.println("Unexpected response from SimpleSuiteServer - [" + response + "]");
			}
		} catch (Exception x) {
			x.printStackTrace();
			System.out.println("Server is not running");
		}
		
		try {
			Thread.sleep(2000);
		} catch (Exception x) {}
		
		// The exit status is always 0, whether or not the shutdown succeeded, so scripts cannot
		// tell the outcome from it.
		System.exit(0);
	}
	
	public static void main(String[] args) throws Exception {
		new ProxyServerStop();
	}
	
}
