/*
 * Drives the session video recorder from the tools panel and keeps a local isRecording flag in
 * step with the shared VideoRecorder singleton. toolActioned flips the recorder's paused state, or
 * only the flag when simulating, then pushes the result through updateUI to the tool button and
 * RecordPanel, whichever exist. Saved settings, the mandatory-recording permission and the
 * link-monitor callbacks all switch recording through toolActioned, so the toggle, the full-screen
 * request and the UI refresh happen in one place. The link callbacks and toolActioned lock on the
 * tool instance, and the callbacks re-enter toolActioned under that lock.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.sdesktop.client.gui.tools.ui.RecordToolButton;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.video.VideoRecorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeListener;

import valriza.message.Message;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RecordTool extends Tool {

	public RecordTool() {
		super(Language.get("TOOLS_RECORD"), CAPTURE_GROUP, null);
		// Seeds the flag from the live recorder, so a tool built while the recorder is already
		// running starts in the recording state.
		isRecording = !VideoRecorder.getInstance().isPaused();
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.RECORD_ID;
	}

	public void restartRecording() {
		// Only acts while recording, so the restart button does nothing when paused; after
		// restarting, the whole screen is requested again.
		if (isRecording) {
			VideoRecorder.getInstance().restartRecording();
			ui.requestEntireScreenForRecording();
		}
	}

	@Override
	public boolean toolActioned() {
		synchronized (this) {
			if (!isSimulate()) {
				// The recorder, not isRecording, decides the new state: its paused flag is read,
				// inverted and written back, and isRecording is then derived from it, so a drifted
				// flag is corrected. Example: recorder paused, so setPaused(false) is called, the
				// screen is requested and isRecording becomes true.
				boolean isPaused = VideoRecorder.getInstance().isPaused();
				System.out.println("[RecordTool] Action. Currently isRecording:" + isRecording + ", recorderOn:" + !isPaused);
				isPaused = !isPaused;
				VideoRecorder.getInstance().setPaused(isPaused);
				if (!isPaused) {
					ui.requestEntireScreenForRecording();
				}
				isRecording = !isPaused;
			} else {
				// In simulate mode the recorder is never touched; only the flag flips.
				isRecording = !isRecording;
			}
			updateUI(isRecording);
		}
		// Always reports success to the caller, whatever the recorder did.
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	protected RootPaneContainer getRpcForConfigurationUI() {
		// Needs initToolButtonUI to have run first, because buttonUI starts null.
		return (RootPaneContainer) buttonUI.getRootComponent().getRootPane().getParent();
	}

	@Override
	public boolean configure() {
		// toolActioned here never consults configure, so returning false does not block toggling.
		return false;
	}

	// ////////////////////////////////////
	// ////UI for tools panel
	// ////////////////////////////////////
	
	protected boolean isRecording;

	/**
	 * Null until initToolButtonUI; updateUI skips it while null.
	 */
	protected RecordToolButton buttonUI = null;

	@Override
	public AbstractToolButton initToolButtonUI(ChangeListener listener) {
		System.out.println("[RecordTool] " + title + " initToolButtonUI called");
		buttonUI = new RecordToolButton(this, false, listener);
		// The new button shows the state held at creation time.
		if (!isRecording) {
			buttonUI.setPaused();
		} else {
			buttonUI.setRecording();
		}
		return buttonUI;
	}

	/**
	 * Created lazily by getRecordPanel; updateUI skips it while null.
	 */
	private RecordPanel recordPanel;

	/**
	 * Takes the state as a parameter rather than reading the field, so loadFrom can refresh the
	 * display before assigning isRecording.
	 */
	private void updateUI(boolean isRecording) {
		if (buttonUI != null) {
			if (isRecording) {
				buttonUI.setRecording();
			} else {
				buttonUI.setPaused();
			}
		}
		if (recordPanel != null) {
			if (isRecording) {
				recordPanel.setIsRecording();
			} else {
				recordPanel.setIsPaused();
			}
		}
	}

	// ////////////////////////////////////
	// ////Settings Get/Set
	// ////////////////////////////////////

	@Override
	public void loadFrom(Properties props, boolean applySettings) {
		// The default is the live recorder state; a missing key keeps it, and any stored value
		// other than "on" (any case) reads as off.
		boolean defaultSetting = !VideoRecorder.getInstance().isPaused();
		String currentSetting = props.getProperty("TOOL_" + getUniqueID());
		boolean setting = defaultSetting;

		if (currentSetting != null) {
			setting = currentSetting.equalsIgnoreCase("on");
		}
		// The display and flag take the saved value first; only if applySettings is set and it
		// differs from the live recorder does toolActioned switch the recorder. Example: recorder
		// running (default true), stored "off": isRecording becomes false, toolActioned reads
		// paused=false, pauses the recorder and isRecording stays false.
		updateUI(setting);
		isRecording = setting;

		System.out.println("[RecordTool] Loaded state for " + title + " [" + applySettings + "," + isRecording + "," + defaultSetting + "]");
		if (applySettings && isRecording != defaultSetting) {
			toolActioned();
		}
	}

	@Override
	public void saveTo(Properties props) {
		// Writes under the same "TOOL_" plus id key that loadFrom reads, as "on" or "off".
		String currentSetting = "on";
		if (!isRecording) {
			currentSetting = "off";
		}
		props.setProperty("TOOL_" + getUniqueID(), currentSetting);
	}

	@Override
	public Message getDesiredStateAsMessage() {
		// Message layout is type, then tool id, then the recording flag.
		Message message = new Message(ToolsInterface.ONOFF_TOOL_TYPE);
		message.append(getUniqueID());
		message.append(isRecording);
		return message;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		return true;
	}

	//override default - this tool should not show on the controlled machine
	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}
	
	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		// Without recording rights the tool is not offered. When recording is mandatory, a paused
		// recorder is started here and false is returned, so the tool is hidden and the technician
		// cannot pause it. Example: canRecord and mustAlwaysRecord true, recorder paused:
		// toolActioned resumes it and the method returns false.
		boolean canRecord = permissions.canRecord();
		if (!canRecord) {
			return false;
		} else {
			boolean mustRecord = permissions.mustAlwaysRecord();
			if (mustRecord) {
				System.out.println("[RecordTool] Technician has a permission forcing session recording");
				//force the tech to record the session - overrides their desired use
				try {
					if (VideoRecorder.getInstance().isPaused()) {
						toolActioned();
					}
				} catch (Throwable t) {
					// Any failure while forcing recording is printed so the permission answer is
					// still returned.
					t.printStackTrace();
				}
			}
			return !mustRecord;
		}
	}

	// /////////////////////////////////////////////////////////

	public class RecordPanel implements ActionListener {

		public GbPanel rootComponent = new GbPanel(new ScaledInsets(3, 5, 3, 3));
		private JLabel sessionRecording;
		private JButton startStopButton;
		private JButton restartButton;

		public RecordPanel() {
			initUI();
		}

		private void initUI() {
			rootComponent.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.PANEL_BACKGROUND_DARKER));
			sessionRecording = new JLabel(Language.get("HISTORY_SESSION_VIDEOS"));
			startStopButton = new JButton(ImageLoader.getImageIcon("images/svg/av/record.svg,16"));
			restartButton = new JButton(ImageLoader.getImageIcon("images/svg/av/restart.svg,16"));
			startStopButton.addActionListener(this);
			restartButton.addActionListener(this);
			// Column counter; the label takes the horizontal weight, pushing restart then
			// start/stop to the right.
			int X = 0;
			rootComponent.add(sessionRecording, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			rootComponent.add(restartButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0));
			rootComponent.add(startStopButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5));
			SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(restartButton, startStopButton);
		}

		public Component getRootComponent() {
			return rootComponent;
		}

		public void setIsRecording() {
			// The icon shows the next action: pause while recording, record while paused.
			startStopButton.setIcon(ImageLoader.getImageIcon("images/svg/av/pause.svg,16"));
			startStopButton.repaint();
		}

		public void setIsPaused() {
			startStopButton.setIcon(ImageLoader.getImageIcon("images/svg/av/record.svg,16"));
			startStopButton.repaint();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Both buttons share this listener, so the event source picks the action.
			if (e.getSource() == startStopButton) {
				toolActioned();
			} else if (e.getSource() == restartButton) {
				restartRecording();
			}
		}

		public void setVisible(boolean isVisible) {
			rootComponent.setVisible(isVisible);
		}
		
		public void setEnabled(boolean b) {
			rootComponent.setEnabled(b);
			startStopButton.setEnabled(b);
			restartButton.setEnabled(b);
			sessionRecording.setEnabled(b);
		}

	}

	public RecordPanel getRecordPanel() {
		if (recordPanel == null) {
			recordPanel = new RecordPanel();
			// The panel may be built after the state changed, so it is synced to the current flag
			// at once.
			updateUI(isRecording);
		}
		return recordPanel;
	}

	// ///////////////////////////////////////////////////
	// LinkMonitor

	private boolean restartWhenLinkOK = false;

	@Override
	public void linkDown(NodeLink link, Throwable t) {
		synchronized (this) {
			// Only a drop during active recording sets restartWhenLinkOK, so linkOK resumes only
			// recordings that a link failure paused.
			if (isRecording) {
				System.out.println("[RecordTool] Link down, pausing recording");
				restartWhenLinkOK = true;
				toolActioned();
			}
		}
	}

	@Override
	public void linkDead(NodeLink link, String reason) {
		synchronized (this) {
			if (isRecording) {
				System.out.println("[RecordTool] Link dead, pausing recording");
				restartWhenLinkOK = true;
				toolActioned();
			}
		}
	}

	@Override
	public void linkOK(NodeLink link) {
		synchronized (this) {
			// The flag is cleared before toggling, so repeated OK events restart once; if
			// recording was already resumed by hand, nothing happens and the flag stays set.
			if (!isRecording && restartWhenLinkOK) {
				System.out.println("[RecordTool] Link OK again, starting recording.");
				restartWhenLinkOK = false;
				toolActioned();
			}
		}
	}

}
