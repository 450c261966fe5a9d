/*
 * Builds a Swing settings section for a gateway's access permissions and its optional machine
 * password. The section is laid out either in a tabbed style (one control per row) or in a compact
 * style where two checkboxes share a row. The constructor builds the widgets, loadFrom copies a
 * SimpleGatewayConfig into them, and saveTo writes them back; canSave should gate saveTo because
 * saveTo reads only the first password field. Checkbox and timeout events call updateEnabled to
 * grey out dependent controls and mark the shared SGChangeListener dirty, while keystrokes in the
 * password fields go straight to that listener as key events.
 */
package com.syrorio.sgateway.config.panels;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.swing.RequestAccessTimeoutPanel;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapCheckBox;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class SGSecurityPanel implements ActionListener, ItemListener {
	private final GbPanel rootComponent = new GbPanel();
	private final StrippedContentPanel contentPanel;
	private JWrapCheckBox useMachinePassword;
	private JLabel machinePasswordLabelFirst, machinePasswordLabelSecond;
	private JPasswordField firstPasswordField, secondPasswordField;
	private JCheckBox allowMonitoring, allowScripting, requireConfirm;
	private RequestAccessTimeoutPanel timeoutPanel;
	private final SGChangeListener dirtyListener;

	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	public SGSecurityPanel(SGChangeListener dirtyListener, boolean useTabs) {
		contentPanel = new StrippedContentPanel(rootComponent, false);
		this.dirtyListener = dirtyListener;
		if(!useTabs)
			contentPanel.setStartDark(true);
		initUI(useTabs);
	}

	private void initUI(boolean useTabs) {
		useMachinePassword = new JWrapCheckBox(Language.get("REQUIRE_MACHINE_PASSWORD"));
		
		GbPanel permissionsPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 0, 3, 0));
		allowMonitoring = new JCheckBox(Language.get("PERM_ALLOW_MONITORING"), true);
		allowScripting = new JCheckBox(Language.get("PERM_ALLOW_COMMANDS"), true);
		requireConfirm = new JCheckBox(Language.get("PERM_TECH_MUST_CONFIRM"));
		timeoutPanel = new RequestAccessTimeoutPanel(false, false);
		// The timeout panel gets its own listener, so any action from it marks the section dirty,
		// whereas the shared actionPerformed filters by source.
		timeoutPanel.addActionListener(new DirtyActionListener());

		allowMonitoring.addActionListener(this);
		allowScripting.addActionListener(this);
		requireConfirm.addActionListener(this);

		// In the tabbed layout the timeout panel spans two columns and is indented 20 pixels
		// beneath requireConfirm, showing that it depends on it; otherwise monitoring and
		// scripting sit side by side on row 0.
		if(useTabs)
		{
			permissionsPanel.add(allowMonitoring, 0, 0, 1, 1, 10, 0, 17, 0);
			permissionsPanel.add(allowScripting, 0, 1, 1, 1, 10, 0, 17, 0);
			permissionsPanel.add(requireConfirm, 0, 2, 1, 1, 10, 0, 17, 0, new Insets(10, 0, 3, 0));
			permissionsPanel.add(timeoutPanel.getRootComponent(), 0, 3, 2, 1, 10, 0, 17, 2, new Insets(0, 20, 3, 0));
		}
		else
		{
			permissionsPanel.add(allowMonitoring, 0, 0, 1, 1, 10, 0, 17, 0);
			permissionsPanel.add(allowScripting, 1, 0, 1, 1, 10, 0, 17, 0);
			permissionsPanel.add(requireConfirm, 0, 1, 1, 1, 10, 0, 17, 0);
			permissionsPanel.add(timeoutPanel.getRootComponent(), 0, 3, 1, 1, 10, 0, 17, 0);
		}
		

		GbPanel passwordPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 0, 3, 0));
		machinePasswordLabelFirst = new JLabel("   " + Language.get("PASSWORD"));
		machinePasswordLabelSecond = new JLabel("   " + Language.get("CONFIRM_PASSWORD"));
		firstPasswordField = new JFixedWidthPasswordField();
		firstPasswordField.setBackground(Color.white);
		secondPasswordField = new JFixedWidthPasswordField();
		secondPasswordField.setBackground(Color.white);
		firstPasswordField.addKeyListener(dirtyListener);
		secondPasswordField.addKeyListener(dirtyListener);


		int Y = 0;
		// Y is post-incremented only after each field is placed, so the checkbox takes row 0, the
		// first label and field share row 1, and the second label and field share row 2.
		passwordPanel.add(useMachinePassword.getRootComponent(), 0, Y++, 2, 1, 0, 10, 17, 2);
		passwordPanel.add(machinePasswordLabelFirst, 0, Y, 1, 1, 0, 10, 13, 0);
		passwordPanel.add(firstPasswordField, 1, Y++, 1, 1, 30, 10, 10, 2, new Insets(0, 6, 3, 50));
		passwordPanel.add(machinePasswordLabelSecond, 0, Y, 1, 1, 0, 10, 13, 0);
		passwordPanel.add(secondPasswordField, 1, Y++, 1, 1, 30, 10, 10, 2, new Insets(0, 6, 3, 50));


		contentPanel.addContent(permissionsPanel, Language.get("ACCESS_PERMISSIONS"));
		contentPanel.addContent(passwordPanel, Language.get("PASSWORD"));
		if(useTabs)
			contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours(useTabs);
		// This runs after setBackgroundColours, so the wrapper checkbox picks up the stripe colour
		// already assigned to the password panel.
		useMachinePassword.setBackground(passwordPanel.getBackground());
		
		// On a fresh panel the machine-password box and requireConfirm start unticked, so the
		// password rows and the timeout panel start disabled.
		updateEnabled();
	}

	public void updateEnabled()
	{
		if(useMachinePassword != null)
		{
			boolean machinePasswordSelected = useMachinePassword.isSelected();
			machinePasswordLabelFirst.setEnabled(machinePasswordSelected);
			machinePasswordLabelSecond.setEnabled(machinePasswordSelected);
			firstPasswordField.setEnabled(machinePasswordSelected);
			secondPasswordField.setEnabled(machinePasswordSelected);
		}
		
		boolean confirm = requireConfirm.isSelected();
		timeoutPanel.setEnabled(confirm);
	}

	public void loadFrom(final SimpleGatewayConfig config) {
		// A null password means no machine password. A non-null one fills both fields with the
		// same text so that canSave passes right after loading.
		if (config.getPassword() != null) {
			useMachinePassword.setSelected(true);
			try {
				firstPasswordField.setText(config.getPassword());
				secondPasswordField.setText(config.getPassword());
			} catch (Exception e) {
				firstPasswordField.setText("");
				secondPasswordField.setText("");
			}
		} else useMachinePassword.setSelected(false);
	
		allowMonitoring.setSelected(config.getAllowMonitoring());
		allowScripting.setSelected(config.getAllowScripting());
		requireConfirm.setSelected(config.getRequireSessionConfirmation());
		long timeout = config.getRequirePermissionTimeoutMS();
		timeoutPanel.setTimeout(timeout, null);
		// The item listener is attached only after the setSelected calls above, so loading a
		// config does not mark the section dirty.
		useMachinePassword.addItemListener(this);

		updateEnabled();
	}

	public void saveTo(final SimpleGatewayConfig config) {
		
		// When the box is unticked, an empty string is stored rather than null.
		if (useMachinePassword.isSelected())
			config.setPassword(new String(firstPasswordField.getPassword()));
		else config.setPassword("");
		
		config.setAllowMonitoring(allowMonitoring.isSelected());
		config.setAllowScripting(allowScripting.isSelected());
		long timeout = timeoutPanel.getTimeout();
		// The confirmation flag and the timeout are written together in one call, even if the
		// timeout panel is disabled.
		config.setRequireSessionConfirmation(requireConfirm.isSelected(), timeout);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		updateEnabled();
		if(e.getSource() == allowScripting || e.getSource() == allowMonitoring || e.getSource() == requireConfirm)
			dirtyListener.setDirty(true);
	}

	class DirtyActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e) {
			updateEnabled();
			dirtyListener.setDirty(true);
		}
	}

	/**
	 * Returns false only when the machine password is ticked and the two char arrays differ. For
	 * example, "abc" against "abd" fails, while two empty fields pass. An unticked box always
	 * passes.
	 */
	public boolean canSave()
	{
		if(useMachinePassword != null && useMachinePassword.isSelected())
		{
			if(!Arrays.equals(firstPasswordField.getPassword(), secondPasswordField.getPassword()))
				return false;
		}

		return true;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// The event comes from the inner checkbox, not the wrapper, so the source is compared
		// against getCheckBoxComponent().
		if(e.getSource() == useMachinePassword.getCheckBoxComponent())
		{
			dirtyListener.setDirty(true);
			updateEnabled();
		}
	}
}
