/*
 * Describes one application tunnel: a title, a remote port, an optional launch command and a list
 * of target hosts that share that port. equals uses only techID and creationTime, so two specs
 * with the same pair are equal whatever their other fields hold. toMessage writes a version byte,
 * the fields, then a target count followed by each target; fromMessage reads them back in that
 * order and passes the version to each AppTunnelTarget. setIsPinned also raises the transient
 * pinnedStateChanged flag, which toMessage does not write.
 */
package com.syrorio.shelp.proxy.types.apptunnel;

import java.util.ArrayList;

import valriza.message.Message;
import utils.ostools.OS;

public class AppTunnelSpecification {
	public static final byte VERSION = 0;

	private long creationTime;
	private int techID;
	private boolean pinned = false;
	public transient boolean pinnedStateChanged = false;

	private String title;
	private int remotePort;

	private String command;
	private boolean useCommand;

	private ArrayList<AppTunnelTarget> targets = new ArrayList<>();

	/**
	 * creationTime is stamped here and, together with techID, is the identity that equals
	 * compares.
	 */
	public AppTunnelSpecification(int techID, String title, int port) {
		this.techID = techID;
		this.creationTime = System.currentTimeMillis();
		this.title = title;
		this.remotePort = port;
		command = "";
		useCommand = false;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setIsPinned(boolean pinned) {
		this.pinned = pinned;
		this.pinnedStateChanged = true;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AppTunnelSpecification)) {
			return false;
		}
		AppTunnelSpecification specification = (AppTunnelSpecification) o;
		return this.techID == specification.techID && this.creationTime == specification.creationTime;
	}

	/**
	 * Leaves creationTime and techID at 0 and command null until fromMessage or createTestSpec
	 * assign them directly.
	 */
	private AppTunnelSpecification() {

	}

	public Message toMessage() {
		Message m = new Message();
		m.append(VERSION);
		m.append(creationTime);
		m.append(techID);
		m.append(title);
		m.append(remotePort);
		m.append(command);
		m.append(useCommand);
		m.append(pinned);
		// The count precedes the targets so fromMessage knows how many to read; each target
		// appends only its own host to this same message.
		m.append(this.targets.size());
		for (AppTunnelTarget target : this.targets) {
			target.toMessage(m);
		}
		return m;
	}

	public static AppTunnelSpecification fromMessage(Message m) {
		AppTunnelSpecification spec = new AppTunnelSpecification();
		byte version = m.getNextByte();
		spec.creationTime = m.getNextLong();
		spec.techID = m.getNextInt();
		spec.title = m.getNextString();
		spec.remotePort = m.getNextInt();
		spec.command = m.getNextString();
		spec.useCommand = m.getNextBoolean();
		spec.pinned = m.getNextBoolean();
		int size = m.getNextInt();
		for (int i = 0; i < size; i++) {
			// Each target is tied to the spec being built, so its port comes from this spec's
			// remotePort.
			AppTunnelTarget target = AppTunnelTarget.fromMessage(m, spec, version);
			spec.targets.add(target);
		}
		return spec;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers change this spec.
	 */
	public ArrayList<AppTunnelTarget> getTargets() {
		return this.targets;
	}

	private static int testSpecCount = 0;

	/**
	 * Rotates through three sample setups by testSpecCount modulo 3: counts 0, 1 and 2 give the
	 * three variants, and 3 starts again with the first. Each sample gets two targets.
	 */
	public static AppTunnelSpecification createTestSpec() {
		AppTunnelSpecification spec = new AppTunnelSpecification();
		if (testSpecCount % 3 == 0) {
			spec.title = "Remote Desktop (RDP)";
			spec.remotePort = 123;
			spec.command = "rdp://${host}:${port}";
		} else if (testSpecCount % 3 == 1) {
			spec.title = "Secure Shell (SSH)";
			spec.remotePort = 22;
			spec.command = "ssh://${host}:${port}";
		} else {
			spec.title = "Web Browser";
			spec.remotePort = 80;
			if (OS.isWindows()) {
				spec.command = "start http://${host}:${port}";
			} else if (OS.isMacOS()) {
				spec.command = "open http://${host}:${port}";
			}
		}
		testSpecCount++;
		AppTunnelTarget target = new AppTunnelTarget(spec, "localhost");
		spec.targets.add(target);
		target = new AppTunnelTarget(spec, "10.0.1.16");
		spec.targets.add(target);
		return spec;
	}

	public String getTitle() {
		return this.title;
	}

	public void addTarget(AppTunnelTarget target) {
		this.targets.add(target);
	}

	public void removeTarget(AppTunnelTarget target) {
		this.targets.remove(target);
	}

	public int getRemotePort() {
		return this.remotePort;
	}

	public String getCommand() {
		return this.command;
	}

	public void setUseCommand(boolean useCommand) {
		this.useCommand = useCommand;
	}

	public boolean useCommand() {
		return this.useCommand;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
