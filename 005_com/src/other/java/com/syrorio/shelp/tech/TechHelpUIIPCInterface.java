package com.syrorio.shelp.tech;

import java.io.IOException;

/**
 * This class defines the communication between the Tech Help UI and the main server/client process
 */
public interface TechHelpUIIPCInterface {
    /**
     * Both calls cross the process boundary and may throw IOException.
     */
    public void sendPortForwardPort(int port) throws IOException;
    public String[][] getGroupList()throws IOException;
}
