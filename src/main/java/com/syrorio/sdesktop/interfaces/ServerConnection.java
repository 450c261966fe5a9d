/*
 * Declares what a server connection reports: its connection time, user, host and liveness. It also
 * declares cleanup and a whiteboard image update.
 */
package com.syrorio.sdesktop.interfaces;

import java.awt.image.BufferedImage;

public interface ServerConnection {
	public long getConnectionTime();

	public String getUser();

	public String getHost();

	public boolean isAlive();

	public void cleanUp();

	public void setWhiteboard(BufferedImage image);
}
