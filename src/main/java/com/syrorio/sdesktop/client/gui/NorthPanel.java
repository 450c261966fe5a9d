package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.util.ScreenDimension;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * The session window's toolbar: the view (screen, files, diagnostics), whether the remote screen
 * is updated and whether the technician controls it, the chat count, and the tools menu (tune
 * connection, session info, keys, run, reboot, the remote access service).
 */
public class NorthPanel extends JPanel implements ActionListener {

	public static final int BUTTON_SIZE_X = 32;
	public static final int BUTTON_SIZE_Y = 32;

	private final ClientController con;
	private final GUI gui;

	private final JToggleButton screen = new JToggleButton(Language.get("SCREEN"));
	private final JToggleButton files = new JToggleButton(Language.get("FILE_TRANSFER"));
	private final JToggleButton diagnostics = new JToggleButton(Language.get("DIAGNOSTICS"));
	private final JToggleButton view = new JToggleButton(Language.get("VIEW"));
	private final JToggleButton control = new JToggleButton(Language.get("CONTROL"));
	private final JButton chat = new JButton(Language.get("CHAT"));
	private final JButton tools = new JButton(Language.get("TOOLS"));
	private final JLabel status = new JLabel();

	private final JMenuItem tune = new JMenuItem(Language.get("CONNECTION_TUNING_TITLE"));
	private final JMenuItem sessionInfo = new JMenuItem(Language.get("SESSION"));
	private final JMenuItem cad = new JMenuItem("Ctrl+Alt+Del");
	private final JMenuItem run = new JMenuItem(Language.get("RUN_COMMAND_TITLE"));
	private final JMenuItem reboot = new JMenuItem(Language.get("REBOOT_TITLE"));
	private final JMenuItem uninstallSG = new JMenuItem(Language.get("UNINSTALL"));

	private int chatCount = 0;
	private int remoteOsBase = -1, remoteOsVariant = -1;
	private TechGroupPermissions permissions;
	private boolean vncSession, textEcho = true, remoteAnswered, collectingDiagnostics;

	public NorthPanel(ClientController con, GUI gui) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
		this.con = con;
		this.gui = gui;
		tools.setToolTipText("Tools Menu");
		for (javax.swing.AbstractButton b : new javax.swing.AbstractButton[] { screen, files, diagnostics, view, control, chat, tools }) {
			b.addActionListener(this);
			add(b);
		}
		add(status);
		for (JMenuItem m : new JMenuItem[] { tune, sessionInfo, cad, run, reboot, uninstallSG })
			m.addActionListener(this);
		uninstallSG.setVisible(false);
		setMode(0);
		setControlsEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == screen) {
			gui.setRemoteScreenMode();
		} else if (o == files) {
			gui.setFileTransferMode();
		} else if (o == diagnostics) {
			gui.setDiagnosticsMode();
		} else if (o == view) {
			trySetAutoRefreshState(view.isSelected());
		} else if (o == control) {
			con.setControlEnabled(control.isSelected());
		} else if (o == chat) {
			clearChatCount();
			gui.keyPressed(java.awt.event.KeyEvent.VK_F1);
		} else if (o == tools) {
			JPopupMenu menu = new JPopupMenu();
			for (JMenuItem m : new JMenuItem[] { tune, sessionInfo, cad, run, reboot, uninstallSG })
				if (m.isVisible())
					menu.add(m);
			menu.show(tools, 0, tools.getHeight());
		} else if (o == tune) {
			tuneDialog().setVisible(true);
		} else if (o == sessionInfo) {
			showSessionInfoDialog();
		} else if (o == cad) {
			con.sendControlAltDelete();
		} else if (o == run) {
			RunCommandUI ui = new RunCommandUI(remoteOsBase, remoteOsVariant);
			ui.showDialog(gui.getParentFrame());
			if (ui.getCommandToRun() != null && ui.getCommandToRun().length() > 0)
				con.runProgram(ui.getCommandToRun(), null, ui.getElevate());
		} else if (o == reboot) {
			RebootDialog d = new RebootDialog(gui.getParentFrame(), remoteOsBase == 0, remoteOsBase == 2, true);
			if (d.doReboot() || d.doSafeModeReboot())
				con.sendRemoteReboot(d.doSafeModeReboot(), d.force());
		} else if (o == uninstallSG) {
			con.requestSimpleGatewayUninstallation();
		}
	}

	private TuneDialog tuneDialog() {
		boolean udp = permissions == null || permissions.canUseUDP();
		return new TuneDialog(gui, gui.getParentFrame(), con, udp, con.getUpdateDelay(false));
	}

	public void showSessionInfoDialog() {
		TuneDialog d = tuneDialog();
		d.showSessionInfo();
		d.setVisible(true);
	}

	/** Remembers a snapshot of the connection figures under this name (used by the test harness). */
	public void testTakeTuningSnapshot(String name) {
		System.out.println("[NorthPanel] Tuning snapshot " + name + ": " + con.getLocalSessionStats());
	}

	/**
	 * GUI's view: 0 the remote screen, 1 file transfer, 2 diagnostics, 6 and 7 file transfer only;
	 * any other mode selects none.
	 */
	public void setMode(int mode) {
		screen.setSelected(mode == 0);
		diagnostics.setSelected(mode == 2);
		files.setSelected(mode == 1 || mode == 6 || mode == 7);
		collectDiagnostics();
	}

	/** The remote machine's diagnostics are collected while their view shows in a connected session. */
	private synchronized void collectDiagnostics() {
		boolean collect = remoteAnswered && diagnostics.isSelected();
		if (collect != collectingDiagnostics) {
			collectingDiagnostics = collect;
			gui.setCollectDiagnostics(collect);
			setMonitoringOn(collect);
		}
	}

	public boolean getAutoRefresh() {
		return view.isSelected();
	}

	/** Starts or stops the remote screen updates. */
	public void trySetAutoRefreshState(boolean on) {
		view.setSelected(on);
		if (!vncSession)
			con.setContinuousRequestScreen(on);
	}

	public void connected() {
		setControlsEnabled(true);
		trySetAutoRefreshState(true);
		// a new link: the remote side sends no diagnostics until asked, once it answers
		remoteAnswered = false;
		collectingDiagnostics = false;
	}

	public void setControlsEnabled(boolean enabled) {
		for (javax.swing.AbstractButton b : new javax.swing.AbstractButton[] { screen, files, diagnostics, view, control, chat, tools })
			b.setEnabled(enabled);
		if (enabled && permissions != null) {
			applyPermissions();
			con.setControlEnabled(control.isSelected());
		}
	}

	public void setTechnicianPermissions(TechGroupPermissions permissions, boolean shouldRequestControl) {
		this.permissions = permissions;
		applyPermissions();
		control.setSelected(permissions.canControlSessions() && !shouldRequestControl);
		con.setControlEnabled(control.isSelected());
	}

	/** Disables the buttons the technician's permissions do not allow. */
	private void applyPermissions() {
		files.setEnabled(files.isEnabled() && permissions.canUseFileTransfer());
		diagnostics.setEnabled(diagnostics.isEnabled() && permissions.canUseDiagnostics());
		control.setEnabled(control.isEnabled() && permissions.canControlSessions());
	}

	public void setTechUser(TransientTechUser user) {
		status.setToolTipText(user == null ? null : user.displayName);
	}

	public void setRemoteOS(int remoteOsBase, int remoteOsVariant) {
		this.remoteOsBase = remoteOsBase;
		this.remoteOsVariant = remoteOsVariant;
		// the answer to the session's first command (GUI.connected): its replies are listened for
		remoteAnswered = true;
		collectDiagnostics();
	}

	public void disableChat() {
		chat.setVisible(false);
	}

	public void incrementChatCount() {
		chatCount++;
		chat.setText(Language.get("CHAT") + " (" + chatCount + ")");
	}

	public void clearChatCount() {
		chatCount = 0;
		chat.setText(Language.get("CHAT"));
	}

	public void setToolsMenuVisible(boolean visible) {
		tools.setVisible(visible);
	}

	public void setCanUninstallSG(boolean can) {
		uninstallSG.setVisible(can);
	}

	public void disableSGManagement() {
		uninstallSG.setVisible(false);
	}

	public void setIsRunningVNCSession(boolean vnc) {
		vncSession = vnc;
	}

	public void setVNCLocalStatus(boolean connected) {
		status.setText(connected ? "VNC" : "");
	}

	public void setScreenSize(int w, int h, ScreenDimension[] screens) {
		status.setText(w + " x " + h + (screens != null && screens.length > 1 ? " (" + screens.length + ")" : ""));
	}

	public void setResolutionPercentage(double percentage) {
		status.setToolTipText(Math.round(percentage) + "%");
	}

	public void setFileTransferProgress(int current, int total) {
		files.setText(total > 0 && current < total ? Language.get("FILE_TRANSFER") + " " + current + "/" + total : Language.get("FILE_TRANSFER"));
	}

	/** Marks the diagnostics button while the remote machine's diagnostics are collected. */
	public void setMonitoringOn(boolean on) {
		diagnostics.setText(Language.get("DIAGNOSTICS") + (on ? " \u25CF" : ""));
	}

	public void upgradeComplete() {
		status.setText(Language.get("CONNECTED_OK"));
	}

	public void releaseTrackingButton() {
		view.setSelected(getAutoRefresh());
	}

	public void keyLayoutAvailable() {
		status.setToolTipText(con.getRemoteKeyMappingName());
	}

	/** The technician's saved choice of text echo applies from the first connect. */
	public void loadStaticTechnicianPreferences() {
		textEcho = TechProperties.INSTANCE.getBooleanProp(TechProperties.PROP_ENABLE_TEXT_ECHO, textEcho);
		gui.setTextEcho(textEcho);
	}

	public void turnOffTextEchoInitial() {
		textEcho = false;
		gui.setTextEcho(false);
	}

	public void setupPostPreload() {
		revalidate();
		repaint();
	}
}
