/*
 * Builds a Wake-on-LAN magic packet for a MAC address and sends it by UDP to port 7 at the target
 * address, at its x.x.x.255 address when that differs, and at the broadcast address of every local
 * network interface. The two parsers turn text addresses into the byte arrays that doWOL takes.
 */
package utils.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class WakeOnLan {

    /** The 4 bytes of a dotted IPv4 address */
    public static byte[] getAddrBytes(String ip) throws Exception {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address " + ip);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int b = Integer.parseInt(parts[i]);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("Invalid IPv4 address " + ip);
            }
            bytes[i] = (byte) b;
        }
        return bytes;
    }

    /** The 6 bytes of a MAC address written as hex pairs separated by ':' or '-' */
    public static byte[] getMacBytes(String mac) throws Exception {
        // Each part is parsed as hex and cast to a byte, so colon and dash separators give the
        // same six bytes, and a part above ff keeps only its low 8 bits.
        String[] hex = mac.trim().split("[:\\-]");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address " + mac);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return bytes;
    }
    
    public static boolean isBroadcastIP(byte[] ip){
        // Only the last octet is checked, so any address ending in 255 counts as broadcast.
        return ip[3]==(byte)0xFF;
    }

    public static void doWOL(DatagramSocket socket, byte[] ipBytes, byte[] macBytes) throws Exception {
        // Six 0xFF bytes followed by the MAC repeated 16 times; for a 6-byte MAC that is 6 + 96 =
        // 102 bytes.
        byte[] bytes = new byte[6 + 16 * macBytes.length];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) 0xff; 
        }
        for( int i = 6; i < bytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

        //Always send to the target IP
        InetAddress addr = InetAddress.getByAddress(ipBytes);
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, addr, 7);//port 7 is echo.  Others use 0, or 9
        // Each send is preceded by a random pause of 0 to 24 ms.
        Thread.sleep((int) (Math.random() * 25));
        socket.send(packet);
        System.out.println("[WOL] WOL sent to "+addr);
        //If it isn't already a broadcast address, also send to the x.x.x.255 address
        if (!isBroadcastIP(ipBytes)) {
            // This writes into the caller's array, so after the call ipBytes ends in 255.
            ipBytes[3] = (byte)0xFF;
            addr = InetAddress.getByAddress(ipBytes);
            packet = new DatagramPacket(bytes, bytes.length, addr, 7);
            Thread.sleep((int) (Math.random() * 25));
            socket.send(packet);
            System.out.println("[WOL] WOL sent to " + addr );
        }
        
        
        //Also, let's always try to send it to all network interfaces
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while(en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            List<InterfaceAddress> list = ni.getInterfaceAddresses();
            for(InterfaceAddress ia : list) {
                if (ia!=null) {
                    // getBroadcast returns null for addresses that have no broadcast, such as
                    // IPv6, and those are skipped.
                    addr = ia.getBroadcast();
                    if (addr!=null) {
                        packet = new DatagramPacket(bytes, bytes.length, addr, 7);
                        Thread.sleep((int) (Math.random() * 25));
                        socket.send(packet);
                        System.out.println("[WOL] WOL sent to "+addr +" (bcast addr from "+ni.getDisplayName()+")");
                    }
                }
            }
        }
    }

}
