package com.syrorio.shelp.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Installing and removing the gateway service (version 3 layout).
 */
public class SimpleGatewayInstallerV3 {

	/**
	 * Listens to the cancel button of the dialog shown before a change: a press hides the dialog,
	 * marks the change cancelled and wakes whoever waits on NOTIFY.
	 */
	public static class CancelListener implements ActionListener {
		public final Object NOTIFY = new Object();
		public volatile boolean cancelled = false;
		public SimpleGatewayVisibilityDialog vv;

		@Override
		public void actionPerformed(ActionEvent e) {
			cancelled = true;
			if (vv != null) vv.setVisible(false);
			synchronized (NOTIFY) {
				NOTIFY.notifyAll();
			}
		}
	}
}
