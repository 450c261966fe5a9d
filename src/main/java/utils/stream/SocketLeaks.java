/*
 * Keeps a static registry from each socket to its creation time and a map of string facts, so
 * sockets still open past a chosen age can be listed. track, associate and replace fill the
 * registry; clean and printLeakages drop dead entries, and printLeakages reports the old ones. All
 * map access holds LOCK.
 */
package utils.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import utils.progtools.StackTracer;
import utils.string.Padder;

/**
 * Tool to track sockets that are open for "too long" or printout a
 * list of all sockets and the hashmap of information registered
 * for the socket. Useful to provide information about the stage of their life time.
 * 
 * sockets can be registered and associated continuously.
 *
 */
public class SocketLeaks {
	/**
	 * Read by track, replace, associate and printLeakages, which all return early when it is
	 * false.
	 */
	static boolean ON = false;
	static Object LOCK = new Object();
	static HashMap<Socket,TrackedSocket> map = new HashMap<Socket,TrackedSocket>();
	static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm:ss");
	
	/** where to print the info of the tracked sockets.
	 * File will get overwritten. Parent directory must exist.
	 */
	static File dumpto; 
	
	public static void trackSocketLeaks(boolean b) {
		ON = b;
	}
	public static void dumpToFile(File file) {
		dumpto = file;
	}
	/**
	 * adds socket to tracking map
	 * @param sock
	 */
	public static void track(Socket sock) {
		if(sock==null)
			return;
		if(!ON)
			return;
		synchronized(LOCK) {
			// Tracking a socket again replaces its entry, which resets its creation time and drops
			// earlier facts.
			map.put(sock,new TrackedSocket(sock));
			// associate re-enters LOCK on the same thread and finds the entry just put, so it does
			// not call track again.
			associate(sock,"Addr",sock.getRemoteSocketAddress()+"");
			associate(sock,"Created",sdf.format(new Date()));
			associate(sock,"Trace",(StackTracer.getStacktrace()));
		}				
	}
	public static void replace(Socket sock, Socket wrapper) {
		if(sock==null)
			return;
		if(wrapper==null)
			return;
		if(!ON)
			return;
		synchronized(LOCK) {
			// The wrapper inherits the creation time and facts; an untracked sock leaves the map
			// unchanged.
			TrackedSocket tsock = map.remove(sock);
			if(tsock!=null) {
				tsock.socket = wrapper;
				map.put(wrapper,tsock);
			}
		}
	}

	public static void associate(Socket sock, String key,String value) {
		if(sock==null)
			return;
		if(!ON)
			return;
		synchronized(LOCK) {
			TrackedSocket tsock = map.get(sock);
			if(tsock==null){
				track(sock);
				tsock = map.get(sock);
			}
			tsock.infos.put(key,value);
		}		
	}
	private static class TrackedSocket {
		long created = System.currentTimeMillis();
		Socket socket;
		HashMap<String,String> infos = new HashMap<String,String>();
		public TrackedSocket(Socket sock) {
			this.socket = sock;
		}
		public boolean isAlive() {
			if(socket.isClosed())
				return false;
			// A socket counts as dead once closed, or if it is still unconnected more than 60000
			// ms after tracking began.
			if(System.currentTimeMillis() - created > 60000 && !socket.isConnected())
				return false;
			return true;
		}
	}
	public static void clean() {
		synchronized(LOCK) {
			// With tracking off, clean drops every entry at once.
			if(!ON){
				if(map.size()>0) {
					map = new HashMap<Socket,TrackedSocket>();
				}
			}else{
				// Keys are copied first because entries are removed during the loop.
				Socket[] keys = map.keySet().toArray(new Socket[0]);
				for(Socket sock:keys){
					TrackedSocket ts = map.get(sock);
					if(ts==null){
						map.remove(sock);
					}else if(!ts.isAlive()){
						map.remove(ts.socket);
					}
				}
			}
		}
	}
	public static void printLeakages(long considerLeakAfterMs) {
		if(!ON)
			return;
		synchronized(LOCK) {
			long T = System.currentTimeMillis();
			ArrayList<String> lines = new ArrayList<String>();
			TrackedSocket[] list = map.values().toArray(new TrackedSocket[0]);
			for(TrackedSocket ts:list) {
				if(!ts.isAlive())
					map.remove(ts.socket);
				else if(T - ts.created >= considerLeakAfterMs) {
					StringBuffer sb = new StringBuffer();
					sb.append("[TrackedSocket] ");
					// Age is in whole minutes rounded down: 150000 ms gives 2.
					long minsold = (T - ts.created)/60000;
					sb.append(Padder.padStart(minsold+"",3)+" mins, ");
					String[] keys = ts.infos.keySet().toArray(new String[0]); Arrays.sort(keys);
					for(String info:keys) {
						String value = ts.infos.get(info);
						sb.append(info).append(":").append(value).append(", ");						
					}
					// Cuts the trailing space of the last separator, so each line ends with a
					// comma before the newline.
					sb.setLength(sb.length()-1);
					sb.append("\n");
					lines.add(sb.toString());
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("[TrackedSocket] Socket Tracking Printout (n="+map.size()+")\n");
			// Lines are sorted as text, so the order follows the minute field first.
			Collections.sort(lines);
			for(String line:lines)
				sb.append(line);
			// With dumpto set, the report overwrites that file on each call; otherwise it goes to
			// standard output.
			if(dumpto!=null) try{
				FileOutputStream fout = new FileOutputStream(dumpto);
				try {
					fout.write(sb.toString().getBytes());
				}finally {
					fout.close();
				}
			}catch(Exception x) {
				x.printStackTrace();
			}
			else
				System.out.println(sb.toString());
		}
	}
}
