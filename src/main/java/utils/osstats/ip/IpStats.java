package utils.osstats.ip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The IPv4 addresses of this machine's active network adapters, read through java.net.
 */
public class IpStats {

    public static IPStatsResult[] getIpStats() throws SocketException {
        ArrayList<IPStatsResult> results = new ArrayList<IPStatsResult>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            byte[] hw = ni.getHardwareAddress();
            StringBuilder mac = new StringBuilder();
            for (int i = 0; hw != null && i < hw.length; i++) {
                if (i > 0) mac.append('-');
                mac.append(String.format("%02X", hw[i]));
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    results.add(new IPStatsResult(ni.getName(), ni.getDisplayName(), address.getHostAddress(), mac.toString()));
                }
            }
        }
        return results.toArray(new IPStatsResult[0]);
    }

    /**
     * @return one "address/mac/description" entry per address.
     */
    public static String[] getIpMacPairs() throws SocketException {
        IPStatsResult[] stats = getIpStats();
        String[] pairs = new String[stats.length];
        for (int i = 0; i < pairs.length; i++) pairs[i] = stats[i].toString();
        return pairs;
    }
}
