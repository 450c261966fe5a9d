/*
 * Lists local addresses by walking every network interface and splitting IPv4 from IPv6 by address
 * length. The LAN lists are that list with loopback addresses dropped, and getOneLanIP and the
 * hostname helper build on those.
 */
package utils.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class IpQuery{
	public static ArrayList getAllIPAddresses(boolean ipv4,boolean ipv6) throws IOException {
		ArrayList list = new ArrayList();
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while(en.hasMoreElements()){
			NetworkInterface ni =  (NetworkInterface) en.nextElement();
			Enumeration ips = ni.getInetAddresses();
			while(ips.hasMoreElements()){
				InetAddress addr = (InetAddress) ips.nextElement();
				// A 4-byte address is IPv4; every other length is counted as IPv6.
				if(addr.getAddress().length == 4){
					if(ipv4) {
						list.add(addr);
					}
				}else {
					if(ipv6) {
						list.add(addr);						
					}
				}
			}
		}
		return list;
	}
	
	public static ArrayList getAllLanIPs(boolean ipv4,boolean ipv6) throws IOException {
		ArrayList list = getAllIPAddresses(ipv4,ipv6);
		for(int i=0;i<list.size();i++) {
			InetAddress addr = (InetAddress)list.get(i);
			if(addr.isLoopbackAddress()) {
				// Decrementing i keeps the index on the element that shifted into the removed
				// slot.
				list.remove(i--);
			}
		}
		return list;
	}
	
	public static InetAddress getOneLanIP() throws IOException {
		ArrayList list = getAllLanIPs(true,false);  // ipv4
		if(list.size()==0)
			return null;
		return (InetAddress)list.get(0);
	}
	public static String getHostnameForOneLanIP() throws IOException {
		InetAddress addr = getOneLanIP();
		if(addr == null)
			return null;
		return addr.getCanonicalHostName();
	}
	public static InetAddress getLoopback() throws IOException {
		// getByName(null) yields the loopback address.
		return InetAddress.getByName(null);
	}
	public static void main(String[] args)throws Exception {
		ArrayList list = getAllLanIPs(true,false);
		for(int i=0;i<list.size();i++) {
			System.out.println(list.get(i));
		}
		System.out.println("getLocalHost: "+InetAddress.getLocalHost());
	}
}
