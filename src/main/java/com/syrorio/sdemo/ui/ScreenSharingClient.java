package com.syrorio.sdemo.ui;

import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.shelp.proxy.techclient.ScreenShareConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;

import java.util.ArrayList;

/**
 * Shares the technician's screen as a presentation: registers it with the server, then connects
 * this machine's screen to the server the way a customer's does (a presentation customer), so
 * attendees who join see it. While it runs, the attendee count is polled every three seconds.
 */
public class ScreenSharingClient {

	public interface ScreenSharingClientListener {
		public void setAttendeeCount(int count);
	}

	/** Told whether starting or stopping worked; on the thread that did the work. */
	public interface ResultListener {
		public boolean result(boolean ok);
	}

	private final TechClient techClient;
	private final ArrayList<ScreenSharingClientListener> listeners = new ArrayList<ScreenSharingClientListener>();
	private volatile ScreenShareConfig running;
	private SDesktopServerController controller;

	public ScreenSharingClient(TechClient techClient) {
		this.techClient = techClient;
	}

	public void addScreenSharingListener(ScreenSharingClientListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void startScreenShare(final ScreenShareConfig config, final ResultListener result) {
		new Thread(() -> {
			boolean ok = false;
			try {
				String pass = config.demoPass == null ? "" : config.demoPass;
				ok = techClient.registerPresentation(config.demoName, "", pass, pass.length() > 0, false, config.isPrivate);
				if (ok) {
					config.id = config.demoName;
					running = config;
					share(config, pass);
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
			result.result(ok);
		}, "ScreenShareStart").start();
	}

	private void share(final ScreenShareConfig config, String pass) {
		Customer customer = new Customer(Customer.TYPE_DEMO);
		customer.setDetailsKeys(new String[] { "SDemoName", "SDemoPass", "SDemoDesc", "SDemoSecure", "SDemoPrivate", "SDemoDetails" });
		customer.setDetailsValues(new String[] { config.demoName, pass, "", "" + (pass.length() > 0), "" + config.isPrivate, "false" });
		final ConnectionSettings settings = new ConnectionSettings(customer);
		settings.host = techClient.getHost();
		settings.port = techClient.getPort();
		settings.chat = false;
		settings.ftp = false;
		controller = new SDesktopServerController();
		controller.setSimpleDemoConnection(true);
		new Thread(() -> ServerNoGUI.requestCallbackConnection(controller, null, true, settings, null), "ScreenShare").start();
		new Thread(() -> {
			while (running == config) {
				try {
					int count = techClient.getAttendeeInfoForPresentation(config.demoName).length;
					synchronized (listeners) {
						for (ScreenSharingClientListener l : listeners)
							l.setAttendeeCount(count);
					}
					Thread.sleep(3000);
				} catch (Exception x) {
					return;
				}
			}
		}, "ScreenShareAttendees").start();
	}

	public void stopScreenShare(final ResultListener result) {
		final ScreenShareConfig config = running;
		running = null;
		new Thread(() -> {
			boolean ok = true;
			try {
				if (controller != null)
					controller.disconnect(false);
				if (config != null)
					techClient.deletePresentation(config.demoName);
			} catch (Exception x) {
				x.printStackTrace();
				ok = false;
			}
			result.result(ok);
		}, "ScreenShareStop").start();
	}
}
