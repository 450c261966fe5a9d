/*
 * Builds a Swing settings panel that edits the machine password, session permissions and
 * confirmation timeout of a SimpleGatewayConfig, and on macOS can also show accessibility and
 * screen-recording permission status. loadFrom copies the config into the controls while the
 * loading flag is set, saveTo writes the controls back, and canSave checks that the two password
 * fields match. The panel listens to its own check boxes and buttons: each change calls
 * updateEnabled to enable or disable the dependent fields and reports dirty state through the
 * shared SGChangeListener. That same listener performs the macOS permission checks and requests.
 * PermissionsCheck and RequestPermissions run these on background threads that swap label icons
 * and button states.
 */
package com.syrorio.sgateway.ui;

import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.EAST;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.VERTICAL;
import static java.awt.GridBagConstraints.WEST;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientServerSharedIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.util.MacOSPrivacyUtil;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.shelp.util.swing.RequestAccessTimeoutPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import utils.ostools.OS;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The SGSecurityPanel defines the interface for setting the access permissions
 * and the machine password.
 */

public class SGSecurityPanel implements ActionListener, ItemListener
{
	/**
	 * Returned by getRootComponent; contentPanel lays its titled sections out inside this panel.
	 */
	private final GbPanel rootComponent = new GbPanel();
	private final StrippedContentPanel contentPanel = new SHStrippedContentPanel(rootComponent, false);
	
	/**
	 * Read by initUI, together with the OS and the useTabs flag, to decide whether the macOS
	 * permissions section is added.
	 */
	private final boolean isRAServiceApp;

	private JWrapCheckBox useMachinePassword;
	private JLabel machinePasswordLabelFirst, machinePasswordLabelSecond;
	private JPasswordField firstPasswordField;
	private JPasswordField secondPasswordField;

	private JCheckBox allowMonitoring;
	private JCheckBox allowScripting;
	private JCheckBox requireConfirm;
	private RequestAccessTimeoutPanel timeoutPanel;

	private JLabel macOSAccessibilityLabel;
	private JLabel macOSScreenRecordingLabel;
	
	private JLabel macOSAccessibilityExplanation;
	private JLabel macOSScreenRecordingExplanation;
	
	private JButton macOSAccessibilityButton;
	private JButton macOSScreenRecordingButton;
	private JButton refreshPermissionCheckButton;

	/**
	 * Has several roles: key listener on both password fields, receiver of setDirty, and the
	 * object that runs the macOS permission check and permission requests.
	 */
	private final SGChangeListener dirtyListener;
	
	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * true while the UI is being updated.
	 * this is used to prevent the dirty listener from being triggered unnecessarily
	 */
	private boolean loading = false;

	/**
	 * Create the SGSecurityPanel
	 *
	 * @param dirtyListener - a change listener to notify when the displayed content has changed.
	 * @param useTabs - if we should use multiple tabs to layout the content
	 * if not set, the password and permissions sections will have different colour backgrounds
	 * @param isRAServiceApp - if set, the macOS permissions section can be shown
	 */
	public SGSecurityPanel(SGChangeListener dirtyListener, boolean useTabs, boolean isRAServiceApp)
	{
		this.dirtyListener = dirtyListener;
		this.isRAServiceApp = isRAServiceApp;

		if (!useTabs)
			contentPanel.setStartDark(true);

		// initUI reads isRAServiceApp and registers dirtyListener on the password fields, so both
		// fields must be assigned before this call.
		initUI(useTabs);
	}

	/**
	 * initUI - initialise the GUI components worth of the top level security panel
	 * @param useTabs - if we should use multiple tabs to lay out the content
	 */
	private void initUI(boolean useTabs)
	{
		contentPanel.setInsets(new ScaledInsets(5, 10, 0, 10));
		useMachinePassword = new JWrapCheckBox(Language.get("REQUIRE_MACHINE_PASSWORD"));
		// Uses an item listener rather than an action listener, so itemStateChanged also fires
		// when loadFrom calls setSelected; the loading flag keeps those programmatic changes from
		// marking the config dirty.
		useMachinePassword.addItemListener(this);

		GbPanel permissionsPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 0, 3, 0));
		permissionsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));

		// Monitoring and scripting start ticked; requireConfirm starts unticked, so the
		// updateEnabled call at the end of initUI leaves the timeout panel disabled.
		allowMonitoring = new JCheckBox(Language.get("PERM_ALLOW_MONITORING"), true);
		allowScripting = new JCheckBox(Language.get("PERM_ALLOW_COMMANDS"), true);
		requireConfirm = new JCheckBox(Language.get("PERM_TECH_MUST_CONFIRM"));
		timeoutPanel = new RequestAccessTimeoutPanel (false, false);
		// The timeout panel goes through DirtyActionListener, which ignores events while loading,
		// whereas the check boxes below use actionPerformed; a check box fires ActionEvents only
		// on user clicks, not on setSelected.
		timeoutPanel.addActionListener(new DirtyActionListener());

		allowMonitoring.addActionListener(this);
		allowScripting.addActionListener(this);
		requireConfirm.addActionListener(this);

		if (useTabs)
		{
			// if we are using tabs the permissions are stacked up
			permissionsPanel.add(allowMonitoring, 0, 0, 1, 1, 10, 0, WEST, 0);
			permissionsPanel.add(allowScripting, 0, 1, 1, 1, 10, 0, WEST, 0);
			permissionsPanel.add(requireConfirm, 0, 2, 1, 1, 10, 0, WEST, 0, new ScaledInsets(10,0,3,0));
			permissionsPanel.add(timeoutPanel.getRootComponent(), 0, 3, 2, 1, 10, 0, WEST, HORIZONTAL, new ScaledInsets(0, 20, 3, 0));
		}
		else
		{
			// if we are not using tabs the permissions are laid out in two columns

			permissionsPanel.add(allowMonitoring, 0, 0, 1, 1, 10, 0, WEST, 0);
			// In the two-column layout monitoring and scripting share the first row, and the
			// confirmation box sits below monitoring.
			permissionsPanel.add(allowScripting, 1, 0, 1, 1, 10, 0, WEST, 0);

			permissionsPanel.add(requireConfirm, 0, 1, 1, 1, 10, 0, WEST, 0);
			permissionsPanel.add(timeoutPanel.getRootComponent(), 0, 3, 1, 1, 10, 0, WEST, 0);
		}



		GbPanel passwordPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 0, 3, 0));
		passwordPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));

		// The leading spaces indent the labels so they sit under the check box text.
		machinePasswordLabelFirst = new JLabel ("   " + Language.get("PASSWORD"));
		machinePasswordLabelSecond = new JLabel ("   " + Language.get("CONFIRM_PASSWORD"));
		firstPasswordField = new JFixedWidthPasswordField();
		secondPasswordField = new JFixedWidthPasswordField();
		// Typing in either field notifies dirtyListener directly; setText in loadFrom produces no
		// key events, so loading needs no guard here.
		firstPasswordField.addKeyListener(dirtyListener);
		secondPasswordField.addKeyListener(dirtyListener);

		// Y is incremented after the last component of each row: the check box takes row 0, the
		// password row 1, the confirmation row 2.
		int Y = 0;
		passwordPanel.add(useMachinePassword.getRootComponent(), 0, Y++, 2, 1, 0, 10, WEST, HORIZONTAL);
		passwordPanel.add(machinePasswordLabelFirst, 0, Y, 1, 1, 0, 10, EAST, VERTICAL);
		passwordPanel.add(firstPasswordField, 1, Y++, 1, 1, 30, 10, CENTER, 1, new ScaledInsets(3,6,3,50));
		passwordPanel.add(machinePasswordLabelSecond, 0, Y, 1, 1, 0, 10, EAST, VERTICAL);
		passwordPanel.add(secondPasswordField, 1, Y++, 1, 1, 30, 10, CENTER, 1, new ScaledInsets(3,6,3,50));

		GbPanel macOSPermissionsPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 0, 3, 0));
		macOSPermissionsPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 0, 0));

		macOSAccessibilityLabel = new JLabel();
		macOSScreenRecordingLabel = new JLabel();
		
		macOSAccessibilityLabel.setText(Language.get("MACOS_ACC"));
		macOSScreenRecordingLabel.setText(Language.get("MACOS_SR"));
		
		macOSAccessibilityExplanation = new JLabel(Language.get("MACOS_ACC_EXP"));
		macOSScreenRecordingExplanation = new JLabel(Language.get("MACOS_SR_EXP"));
		
		macOSAccessibilityExplanation.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		macOSScreenRecordingExplanation.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		macOSAccessibilityExplanation.setFont(SHStyle.smallerFont);
		macOSScreenRecordingExplanation.setFont(SHStyle.smallerFont);
		
		macOSAccessibilityButton = new JButton(Language.get("REQUEST"));
		macOSScreenRecordingButton = new JButton(Language.get("REQUEST"));
		refreshPermissionCheckButton = new JButton(ImageLoader.getImageIcon(ClientSharedIcons.SERVICE_REFRESH));
		refreshPermissionCheckButton.setToolTipText(Language.get("MACOS_CHECK"));

		// Y1 works the same way: accessibility label at row 0, its explanation at row 1,
		// screen-recording label at row 2, its explanation at row 3.
		int Y1 = 0;
		macOSPermissionsPanel.add(macOSAccessibilityLabel, 0, Y1, 1, 1, 1, 0, WEST, 2);
		macOSPermissionsPanel.add(macOSAccessibilityButton, 1, Y1++, 1, 2, 0, 0, WEST, 2);
		
		macOSPermissionsPanel.add(macOSAccessibilityExplanation, 0, Y1++, 1, 1, 1, 0, WEST, 2, new ScaledInsets(0,20,3,0));
		
		macOSPermissionsPanel.add(macOSScreenRecordingLabel, 0, Y1, 1, 1, 1, 0, WEST, 2, new ScaledInsets(10,0,3,0));
		macOSPermissionsPanel.add(macOSScreenRecordingButton, 1, Y1++, 1, 2, 0, 0, WEST, 2, new ScaledInsets(10,0,3,0));
		macOSPermissionsPanel.add(macOSScreenRecordingExplanation, 0, Y1++, 1, 1, 1, 0, WEST, 2, new ScaledInsets(0,20,3,0));
		
		macOSScreenRecordingButton.addActionListener(this);
		macOSAccessibilityButton.addActionListener(this);
		refreshPermissionCheckButton.addActionListener(this);

		// The order of addContent calls sets the section order: permissions, password, then the
		// optional macOS section.
		contentPanel.addContent(permissionsPanel, Language.get("ACCESS_PERMISSIONS"));
		contentPanel.addContent(passwordPanel, Language.get("PASSWORD"));

		if (useTabs)
		{
	// The macOS section is added only with tabs, on macOS and for the service app; otherwise its
	// controls are built but never shown, and no check thread starts.
	if (OS.isMacOS() && isRAServiceApp)
	{
		/* kick off the check */
		new PermissionsCheck();
	    StrippedContentPanel.TitledSection macOSPermissionsSection = contentPanel.addContent(macOSPermissionsPanel, Language.get("MACOS_PERMISSIONS"));
	    // Places the refresh button in the section's title panel, after the components the section
	    // already holds.
	    macOSPermissionsSection.getTitlePanel().add(refreshPermissionCheckButton, macOSPermissionsSection.getComponentCount(), 0, 1, 1, 0, 0, 10, 0);
	}
		    contentPanel.addVerticalFiller();
		}

		contentPanel.setBackgroundColours(useTabs);
		// Runs after setBackgroundColours so the wrapped check box takes the background its
		// section was just given.
		useMachinePassword.setBackground(passwordPanel.getBackground());
		// Sets the initial state: the password box is unticked, so both password fields are
		// disabled, and the timeout panel is disabled because confirmation is off.
		updateEnabled();
	}
	
	/**
	 * Background thread that starts itself; it disables each requested button while the listener's
	 * request runs and re-enables it in finally, even on failure. It then starts a fresh
	 * PermissionsCheck so the icons and buttons reflect the outcome. Errors are only printed.
	 */
	class RequestPermissions extends Thread
	{
		private final boolean requestScreenCapture;
		private final boolean requestAccessibility;

		public RequestPermissions(boolean requestAccessibility, boolean requestScreenCapture)
		{
			super("RequestPermissions");
			this.requestAccessibility = requestAccessibility;
			this.requestScreenCapture = requestScreenCapture;
			start();
		}

		public void run()
		{
			try
			{
				if (requestAccessibility)
				{
					macOSAccessibilityButton.setEnabled(false);
					try
					{
						dirtyListener.checkMacOSAccessibility();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
					finally
					{
						macOSAccessibilityButton.setEnabled(true);
					}
				}

				if (requestScreenCapture)
				{
					macOSScreenRecordingButton.setEnabled(false);
					try
					{
						dirtyListener.checkMacOSScreenRecording();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
					finally
					{
						macOSScreenRecordingButton.setEnabled(true);
					}
				}
				new PermissionsCheck();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Background thread that starts itself. It shows progress icons and disables refresh, then
	 * decodes the single return code from checkMacOSPermissions into the two permission flags
	 * through MacOSPrivacyUtil.
	 */
	class PermissionsCheck extends Thread
	{
		public PermissionsCheck()
		{
			super("PermissionsCheck");
			start();
		}
		
		public void run()
		{
			refreshPermissionCheckButton.setEnabled(false);
			
			// Passing havePermission as true while checking disables both request buttons until
			// the result is known.
			setAccessibilityLabel(true, true);
			setScreenRecordingLabel(true, true);
			
			try
			{
				int returnCode = dirtyListener.checkMacOSPermissions();
				
				setScreenRecordingLabel(false, MacOSPrivacyUtil.hasScreenRecordingPermissions(returnCode));
				setAccessibilityLabel(false, MacOSPrivacyUtil.hasAccessibilityPermissions(returnCode));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// On any failure both permissions are shown as missing, which enables both request
				// buttons; the finally block still re-enables refresh despite the return.
				setScreenRecordingLabel(false, false);
				setAccessibilityLabel(false, false);
				return;
			}
			finally
			{
				refreshPermissionCheckButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * While checking it shows an animated icon; otherwise a tick or a warning. In both cases the
	 * request button is enabled exactly when havePermission is false.
	 */
	private void setAccessibilityLabel(boolean checking, boolean havePermission)
	{
		if (checking)
		{
			macOSAccessibilityLabel.setIcon(new SHProgressAnimatedIcon());
			macOSAccessibilityButton.setEnabled(!havePermission);
		}
		else
		{
			macOSAccessibilityButton.setEnabled(!havePermission);
			if (havePermission)
			{
				macOSAccessibilityLabel.setIcon(ImageLoader.getImageIcon(ClientServerSharedIcons.TICK_SMALL));
			}
			else
			{
				macOSAccessibilityLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
			}
		}
	}
	
	/**
	 * Mirrors setAccessibilityLabel for the screen-recording label and button.
	 */
	private void setScreenRecordingLabel(boolean checking, boolean havePermission)
	{
		if (checking)
		{
			macOSScreenRecordingLabel.setIcon(new SHProgressAnimatedIcon());
			macOSScreenRecordingButton.setEnabled(!havePermission);
		}
		else
		{
			macOSScreenRecordingButton.setEnabled(!havePermission);
			if (havePermission)
			{
				macOSScreenRecordingLabel.setIcon(ImageLoader.getImageIcon(ClientServerSharedIcons.TICK_SMALL));
			}
			else
			{
				macOSScreenRecordingLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
			}
		}
	}
	
	/**
	 * The password labels and fields follow the password check box, and the timeout panel follows
	 * requireConfirm; the repaint shows the new enabled states at once.
	 */
	public void updateEnabled()
	{
		if (useMachinePassword != null)
		{
			boolean b = useMachinePassword.isSelected();
			machinePasswordLabelFirst.setEnabled(b);
			machinePasswordLabelSecond.setEnabled(b);
			firstPasswordField.setEnabled(b);
			secondPasswordField.setEnabled(b);
		}

		boolean confirm = requireConfirm.isSelected();
		timeoutPanel.setEnabled(confirm);
		rootComponent.repaint();
	}

	/**
	 * A non-null password ticks the box and fills both fields with it, so canSave passes right
	 * after loading. A null password unticks the box and leaves the fields as they were. The
	 * finally block clears loading even if a config getter throws.
	 */
	public void loadFrom(SimpleGatewayConfig config)
	{
		loading = true;
		try
		{
			// read the password from the config and set the UI accordingly
			if (config.getPassword() != null)
			{
				useMachinePassword.setSelected(true);
				try {// fall back to empty fields if the password can't be shown
					firstPasswordField.setText(config.getPassword());
					secondPasswordField.setText(config.getPassword());
				}
				catch(Exception e) {
					firstPasswordField.setText("");
					secondPasswordField.setText("");
				}
			}
			else
			{
				useMachinePassword.setSelected(false);
			}

			// read the permissions from the config
			allowMonitoring.setSelected(config.getAllowMonitoring());
			allowScripting.setSelected(config.getAllowScripting());
			requireConfirm.setSelected(config.getRequireSessionConfirmation());

			long timeout = config.getRequirePermissionTimeoutMS();
			// The timeout and the reconnect-without-request flag are passed together, so the panel
			// shows both from one call.
			timeoutPanel.setTimeout(timeout, config.getAllowReconnectionsWithoutAccessRequest());
			// Needed because itemStateChanged skips updateEnabled while loading, and
			// requireConfirm.setSelected fires no action event.
			updateEnabled();
		}
		finally
		{
			loading = false;
		}
	}

	/**
	 * Only the first field is written; whether it matches the second is tested only by canSave. An
	 * unticked box writes an empty string.
	 */
	public void saveTo(SimpleGatewayConfig config)
	{
		// update password based on the UI
		if (useMachinePassword.isSelected())
			config.setPassword(new String(firstPasswordField.getPassword()));
		else
			config.setPassword("");
		config.setAllowMonitoring(allowMonitoring.isSelected());
		config.setAllowScripting(allowScripting.isSelected());
		Long timeout = timeoutPanel.getTimeout();
		// The timeout is stored together with the confirmation flag in a single setter call.
		config.setRequireSessionConfirmation(requireConfirm.isSelected(), timeout);
		config.setAllowReconnectionsWithoutPermission(timeoutPanel.allowReconnections());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Runs for every source before dispatch, so enabled states stay current even for the macOS
		// buttons. The check boxes mark the config dirty; each request button starts a
		// RequestPermissions for its one permission; refresh starts a new PermissionsCheck.
		updateEnabled();

		if (e.getSource() == allowScripting || e.getSource() == allowMonitoring || e.getSource() == requireConfirm)
		{
			dirtyListener.setDirty(true);
		}
		else if (e.getSource() == macOSAccessibilityButton)
		{
			new RequestPermissions(true, false);
		}
		else if (e.getSource() == macOSScreenRecordingButton)
		{
			new RequestPermissions(false, true);
		}
		else if (e.getSource() == refreshPermissionCheckButton)
		{
			new PermissionsCheck();
		}
	}

	/**
	 * Fired when an item in the SGSecurityPanel changes that should mark the config as dirty.
	 */
	class DirtyActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Skips timeout panel events fired while loadFrom is copying the config into the
			// panel.
			if (loading)
				return;
			updateEnabled();
			dirtyListener.setDirty(true);
		}
	}

	/**
	 * Determine if we are able to save the values.
	 * i.e. if we have a password we should make sure that the two password fields match
	 */
	public boolean canSave()
	{
		// Arrays.equals compares the char contents of both fields, so two empty fields count as a
		// match; for example "abc" against "abd" returns false and blocks saving.
		if (useMachinePassword != null && useMachinePassword.isSelected())
		{
			if (Arrays.equals(firstPasswordField.getPassword(), secondPasswordField.getPassword()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Item events come from the inner check-box component, not the wrapper, so the source is
		// compared against that component; both ticking and unticking arrive here.
		if (e.getSource() == useMachinePassword.getCheckBoxComponent())
		{
			if (!loading) {
				updateEnabled();
				dirtyListener.setDirty(true);
			}
		}
	}
}
