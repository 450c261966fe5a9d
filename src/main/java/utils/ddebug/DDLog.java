/*
 * Sends debug log lines, process names and alias pairs as Message objects over a socket to the
 * first reachable collector listed on a configuration page. One static instance is created lazily
 * on first use. Every send runs under its LOCK so messages from several threads do not interleave,
 * and a map keeps each alias pair and each master from being sent more than once. Send failures
 * are ignored.
 */
package utils.ddebug;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.string.CharStack;
import utils.switches.Switches;

public class DDLog {
	
	/**
	 * These are message type codes passed to the Message constructor to tell the message kinds
	 * apart.
	 */
	static int LOG = 0;
	static int ALIAS = 1;
	static int PROCESS = 2;
	static int MASTER = 3;
	
	static DDLog stat;
	
	private static void startup() {
		if(stat==null) {
			try {
				stat = new DDLog();
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	Object LOCK = new Object();
	Socket sock;
	OutputStream out;
	
	HashMap map = new HashMap();
	
	public DDLog() throws Exception {
		
		try {
			// open config url
			String addresses = StreamUtils.readAllAsStringUTF8(new URL("http://ddebug.example/ddebug_aem.html").openStream());
			CharStack cs = new CharStack(addresses);
			// Each DDADDR entry gives a host, one separator character and a port. The first host
			// that accepts a connection is kept, and failed ones are skipped.
			while(!cs.isEmpty()) {
				cs.popUntil("DDADDR",false);
				cs.popUntil(":",false);
				String addr = cs.popJavaFullClassname(true);
				cs.pop();
				int port = (int)cs.popNumber();
				System.out.println("[DDLog] DD Address - "+addr+":"+port);
				try {
					sock = new Socket(addr,port);
					out = new BufferedOutputStream(sock.getOutputStream());
					System.out.println("[DDLog] connected to "+addr+":"+port);
					break;
				}
				catch(Exception e) {
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	public static void setProcess(String proc) {
		startup();		// update and make sure startup() has been called as soon as possible
		
		Message m = new Message(PROCESS);
		m.append(proc);
		synchronized(stat.LOCK) {
			try {
				MessageUtils.writeMessage(stat.out, m);
			}catch(Exception e) {
				
			}
		}
	}
	
	public static void aliasMaster(Object master,Object toe) {
		startup();
		synchronized(stat.LOCK) {
			String mastere = ""+master;
			String tofe = ""+toe;
			// The map is keyed by master alone, so a later call with the same master but another
			// target sends nothing.
			if(!stat.map.containsKey(mastere)) {
				stat.map.put(mastere,mastere);
				Message m = new Message(MASTER);
				m.append(mastere);
				m.append(tofe);
				try {
					MessageUtils.writeMessage(stat.out,m);
				}catch(Exception e) {
					
				}
			}		
		}
	}
	
	public static void alias(Object toe1,Object toe2) {
		startup();		// update and make sure startup() has been called as soon as possible
		
		String tofe1 = ""+toe1;
		String tofe2 = ""+toe2;
		
		Message m = new Message(ALIAS);
		m.append(tofe1);
		m.append(tofe2);
		
		synchronized(stat.LOCK) {
			// The key joins both names with '|', so the two argument orders are separate keys.
			if(!stat.map.containsKey(tofe1+"|"+tofe2)) {
				try {
					MessageUtils.writeMessage(stat.out,m);
				}catch(Exception e) {
					
				}
				// The pair is stored even when the write failed, so it is never sent again.
				stat.map.put(tofe1+"|"+tofe2, tofe1);
			}
		}
	}
	
	public static void log(Object tofe,Object o) {
		// With this switch on, output goes to stdout and no connection is opened.
		if(Switches.SH_DDLogOutputToStdout) {
			System.out.println("[DDLog-"+tofe+"] "+o);
		} else {
			// update and make sure startup() has been called as soon as possible
			startup();
			
			String toe = ""+tofe;
			String log = ""+o;
			
			Message m = new Message(LOG);
			m.append(toe);
			m.append(log);
			
			synchronized(stat.LOCK) {
				try {
					MessageUtils.writeMessage(stat.out, m);
				}catch(Exception e) {
					
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		startup();
		
		setProcess("Test");
		aliasMaster("Test TofE","Three");
		
		log("One","Hi");
		log("Two","Still me");
	
		alias("One","Two");
		log("One","Hi");
		log("Two","Still me");
		
		alias("Three","Four");
		log("One","Hi");
		log("Two","Still me");
		
		alias("Two","Four");
		log("One","Hi");
		log("Two","Still me");
		
		log("Three","Me too");
		log("Four","And me!");
	}

}
