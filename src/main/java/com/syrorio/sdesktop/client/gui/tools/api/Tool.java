package com.syrorio.sdesktop.client.gui.tools.api;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.gui.tools.AudioTool;
import com.syrorio.sdesktop.client.gui.tools.RecordTool;
import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeListener;

import valriza.message.Message;

/**
 * A tool of the session's tools panel: something the technician turns on or runs on the remote
 * machine (through the session's ToolsInterface), with a button to do it, and a state saved with
 * the technician's defaults. In simulation (the defaults page) only the state changes.
 */
public abstract class Tool implements NodeLinkStatusListener {

	protected static final String GENERAL_GROUP = Language.get("TOOLS_GROUP_GENERAL");
	protected static final String CAPTURE_GROUP = Language.get("TOOLS_GROUP_CAPTURE");

	public final String title;
	public final String group;
	public final Icon icon;

	protected ToolsInterface toolsInterface;
	protected ClientUserInterface ui;
	protected boolean simulateTool = false;

	public Tool(String title, String group, Icon icon) {
		this.title = title;
		this.group = group;
		this.icon = icon;
	}

	/** Every tool, each a new instance, for the defaults page. */
	public static Tool[] getAllToolsNoUI() {
		return new Tool[] { new RecordTool(), new AudioTool() };
	}

	/** Every tool, working on this session. */
	public static Tool[] getToolsAndInitUI(ToolsInterface toolsInterface, ClientUserInterface ui) {
		Tool[] tools = getAllToolsNoUI();
		for (Tool t : tools) {
			t.toolsInterface = toolsInterface;
			t.ui = ui;
		}
		return tools;
	}

	public void setSimulateTool(boolean simulate) {
		this.simulateTool = simulate;
	}

	public boolean isSimulate() {
		return simulateTool;
	}

	public void setTechUser(TransientTechUser user) {
	}

	public void linkDown(NodeLink link, Throwable reason) {
	}

	public void linkOK(NodeLink link) {
	}

	public void linkDead(NodeLink link, String reason) {
	}

	public abstract int getUniqueID();

	public abstract boolean isAdvanced();

	public abstract boolean isTechnicianSideOnly();

	public abstract boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant);

	/** Asks for whatever the tool needs before it is turned on; false cancels. */
	public abstract boolean configure();

	/** The button was pressed; false means the tool did not change state. */
	public abstract boolean toolActioned();

	protected abstract RootPaneContainer getRpcForConfigurationUI();

	public abstract AbstractToolButton initToolButtonUI(ChangeListener listener);

	public abstract void loadFrom(Properties props, boolean applySettings);

	public abstract void saveTo(Properties props);

	public abstract Message getDesiredStateAsMessage();

	public abstract boolean isPermitted(TechGroupPermissions permissions);
}
