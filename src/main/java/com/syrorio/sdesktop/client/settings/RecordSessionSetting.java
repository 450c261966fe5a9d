package com.syrorio.sdesktop.client.settings;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.video.VideoRecorder;

import java.awt.GridBagConstraints;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import valriza.message.Message;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Records the session on the technician's side. The state is the shared VideoRecorder's: recording
 * exactly when the recorder is not paused. While the link is down the recording pauses, and it
 * resumes when the link is back.
 */
public class RecordSessionSetting extends SessionSetting {

	private boolean isRecording;
	private boolean loadedInitialState = false;
	private boolean restartWhenLinkOK = false;
	private GbPanel recordPanel;
	private JButton startStop;

	public RecordSessionSetting() {
		super(Language.get("TOOLS_RECORD"), CAPTURE_GROUP, ImageLoader.getImageIcon("images/svg/av/record.svg,16"));
		isRecording = !VideoRecorder.getInstance().isPaused();
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.RECORD_ID;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/** Starts a new recording file; does nothing while paused. */
	public void restartRecording() {
		if (isRecording && !isSimulate()) {
			VideoRecorder.getInstance().restartRecording();
			if (ui != null)
				ui.requestEntireScreenForRecording();
		}
	}

	@Override
	public synchronized boolean toolActioned() {
		if (!isSimulate()) {
			boolean paused = !VideoRecorder.getInstance().isPaused();
			VideoRecorder.getInstance().setPaused(paused);
			if (!paused && ui != null)
				ui.requestEntireScreenForRecording();
			isRecording = !paused;
		} else {
			isRecording = !isRecording;
		}
		updateUI();
		return true;
	}

	private void updateUI() {
		if (buttonUI != null)
			buttonUI.update();
		if (startStop != null)
			startStop.setIcon(ImageLoader.getImageIcon(isRecording ? "images/svg/av/pause.svg,16" : "images/svg/av/record.svg,16"));
	}

	/** A row with the restart and record/pause buttons, shown and hidden with the setting's button. */
	public JComponent getRecordPanel() {
		if (recordPanel == null) {
			recordPanel = new GbPanel();
			JButton restart = new JButton(ImageLoader.getImageIcon("images/svg/av/restart.svg,16"));
			restart.setToolTipText(Language.get("TOOLS_RECORD_RESTART"));
			restart.addActionListener(e -> restartRecording());
			startStop = new JButton();
			startStop.addActionListener(e -> toolActioned());
			recordPanel.add(new JLabel(Language.get("HISTORY_SESSION_VIDEOS")), 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			recordPanel.add(restart, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			recordPanel.add(startStop, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			updateUI();
		}
		return recordPanel;
	}

	@Override
	public void loadFrom(Properties props, boolean applySettings) {
		if (loadedInitialState)
			return;
		loadedInitialState = true;
		boolean live = !VideoRecorder.getInstance().isPaused();
		String stored = props.getProperty("TOOL_" + getUniqueID());
		isRecording = stored == null ? live : stored.equalsIgnoreCase("on");
		updateUI();
		// one toolActioned moves the recorder from its live state to the stored one
		if (applySettings && isRecording != live) {
			isRecording = live;
			toolActioned();
		}
	}

	@Override
	public void saveTo(Properties props) {
		props.setProperty("TOOL_" + getUniqueID(), isRecording ? "on" : "off");
	}

	@Override
	public Message getDesiredStateAsMessage() {
		Message message = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
		message.append(getUniqueID());
		message.append(isRecording);
		return message;
	}

	/** A group that must record gets the recording started, and no switch to stop it. */
	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		if (!permissions.canRecord())
			return false;
		if (!permissions.mustAlwaysRecord())
			return true;
		if (!isRecording)
			toolActioned();
		return false;
	}

	@Override
	public boolean showForThisRemoteOS(OS remoteOS) {
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}

	@Override
	public synchronized void linkDown(NodeLink link, Throwable error) {
		pauseForLink();
	}

	@Override
	public synchronized void linkDead(NodeLink link, String reason) {
		pauseForLink();
	}

	private void pauseForLink() {
		if (isRecording && !isSimulate()) {
			restartWhenLinkOK = true;
			toolActioned();
		}
	}

	@Override
	public synchronized void linkOK(NodeLink link) {
		if (!isRecording && restartWhenLinkOK) {
			restartWhenLinkOK = false;
			toolActioned();
		}
	}
}
