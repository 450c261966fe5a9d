package utils.upnp;

import java.util.ArrayList;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * Opens ports on the local network's router (an UPnP Internet gateway) so that outside clients
 * reach this host. Mappings are known by their description. Without such a router nothing is
 * opened and no mapping exists.
 */
public class SimpleUPnP {
	private static final String[] PROTOCOLS = { "TCP", "UDP" };
	private static GatewayDevice gateway;

	private static synchronized GatewayDevice getGateway() throws Exception {
		if (gateway == null) {
			GatewayDiscover discover = new GatewayDiscover();
			discover.discover();
			gateway = discover.getValidGateway();
			System.out.println("[SimpleUPnP] Gateway " + (gateway == null ? "not found" : gateway.getFriendlyName()));
		}
		return gateway;
	}

	/** Maps the router's port (TCP and UDP) to the same port of host. */
	public static void openPortToHost(String description, int port, String host) {
		try {
			GatewayDevice g = getGateway();
			if (g == null) return;
			for (String protocol : PROTOCOLS) {
				boolean ok = g.addPortMapping(port, port, host, protocol, description);
				System.out.println("[SimpleUPnP] Mapping " + protocol + " " + port + " to " + host + (ok ? " added" : " refused"));
			}
		} catch (Exception e) {
			System.out.println("[SimpleUPnP] Unable to open port " + port + ": " + e);
		}
	}

	private static ArrayList<PortMappingEntry> getMappings(String description) throws Exception {
		ArrayList<PortMappingEntry> found = new ArrayList<PortMappingEntry>();
		GatewayDevice g = getGateway();
		if (g == null) return found;
		for (int i = 0; i < 1000; i++) {
			PortMappingEntry e = new PortMappingEntry();
			if (!g.getGenericPortMappingEntry(i, e)) break;
			if (description.equals(e.getPortMappingDescription())) found.add(e);
		}
		return found;
	}

	public static boolean mappingExists(String description) {
		try {
			return !getMappings(description).isEmpty();
		} catch (Exception e) {
			System.out.println("[SimpleUPnP] Unable to list mappings: " + e);
			return false;
		}
	}

	public static void removeMappings(String description) {
		try {
			for (PortMappingEntry e : getMappings(description)) {
				getGateway().deletePortMapping(e.getExternalPort(), e.getProtocol());
			}
		} catch (Exception e) {
			System.out.println("[SimpleUPnP] Unable to remove mappings: " + e);
		}
	}
}
