package com.syrorio.sdesktop.client.controller;

import java.util.Properties;

/**
 * Class to store connected-machine-specific preferences, such as whether the
 * machine takes kindly to UDP port scans, what port forwards the user set up,
 * and which transports are preferred.
 */
public class MachinePrefs {

    /**
     * Property key to use to determine whether they respond OK to specially
     * crafted port scans.
     */
    private static final String UDP_PORT_SCAN = "UDP_PS_OK";

    /**
     * Property key to use to determine port forwards.
     */
    private static final String PORT_FORWARD = "PORT_FORWARD";

    /**
     * Property keys for the desired local and remote transports, stored as
     * integers.
     */
    private static final String TRANSPORT_LOCAL = "TRANSPORT_LOCAL";
    private static final String TRANSPORT_REMOTE = "TRANSPORT_REMOTE";

    /**
     * Every call reads the machine-specific store from the controller afresh. Nothing is cached
     * here, so each get reflects the last successful save.
     */
    Controller controller;

    public MachinePrefs(Controller controller) {
        this.controller = controller;
    }

    /**
     * Write failures are logged and swallowed, so setters return normally even when nothing was
     * stored.
     */
    private synchronized void save(Properties props) {
        try {
            controller.writeMachineSpecificPreferences(props);
        } catch (Exception x) {
            System.out.println("[MachinePrefs] Failed to save properties: " + x);
            x.printStackTrace();
        }
    }

    public synchronized void setPortForwards(String portForwardXML) {
        // Read the whole set, change one key and write it all back, so keys stored by other
        // setters survive. The synchronized methods keep two setters on this object from
        // overwriting each other's change.
        Properties props = controller.readMachineSpecificPreferences();
        props.setProperty(PORT_FORWARD, portForwardXML);
        save(props);
    }

    public synchronized String getPortForwards() {
        Properties props = controller.readMachineSpecificPreferences();
        String prop = props.getProperty(PORT_FORWARD);
        return prop;
    }

    public synchronized void setUdpPortScansOK(boolean b) {
        Properties props = controller.readMachineSpecificPreferences();
        props.setProperty(UDP_PORT_SCAN, "" + b);
        save(props);
    }

    public synchronized boolean areUdpPortScansOK() {
        Properties props = controller.readMachineSpecificPreferences();
        String prop = props.getProperty(UDP_PORT_SCAN);
        // An unset key means false. The stored text is trimmed and compared ignoring case, so "
        // TRUE " counts.
        if (prop == null)
            return false;

        return prop.trim().equalsIgnoreCase("true");
    }

    public synchronized int[] getDesiredLocalAndRemoteTransport() {
        Properties props = controller.readMachineSpecificPreferences();
        String localProp = props.getProperty(TRANSPORT_LOCAL);
        String remoteProp = props.getProperty(TRANSPORT_REMOTE);

        // Returns null unless both keys are present. Element 0 is the local transport and element
        // 1 the remote one.
        if (localProp == null || remoteProp == null)
            return null;

        int[] result = new int[2];
        // A stored value that is not an integer throws NumberFormatException to the caller.
        result[0] = Integer.parseInt(localProp);
        result[1] = Integer.parseInt(remoteProp);
        return result;
    }

    public synchronized void setDesiredTransports(int local, int remote) {
        System.out.println("[MachinePrefs] Saving desired transports: " + local + "," + remote);
        Properties props = controller.readMachineSpecificPreferences();
        props.setProperty(TRANSPORT_LOCAL, Integer.toString(local));
        props.setProperty(TRANSPORT_REMOTE, Integer.toString(remote));
        save(props);
    }

}
