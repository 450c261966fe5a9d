/*
 * Modal dialog around a TriggerPickerPanel in which the user configures one alert trigger. The
 * caller builds it, calls showDialog, and afterwards reads isOKResult, mustCreatePair and
 * getConfiguredAlert. Given an alert to load, it edits: the OK button reads Finish and the pair
 * button is left out. The picker reports through isAcceptable, which re-enables the buttons and
 * shows the pair button only when the picker can create a corollary.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

public class TriggerPickerDialog extends ScaledGlassDialog implements ActionListener, KeyListener, TriggerConfigListener {
	protected TriggerPickerPanel picker;
	protected JPanel main = new JPanel();

	protected JButton bok, bokpair, bcancel;
	protected Object userData;
	protected boolean isOK = false;
	protected boolean createPair = false;
	protected JPanel contentPanel;
	private boolean amEditing = false;

	/**
	 * Stand-alone test launch with no client and no machine model.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);

		TriggerPickerDialog dialog = new TriggerPickerDialog(null, null, frame);
		dialog.showDialog();
	}

	public TriggerPickerDialog(TechClient client, MachineTreeModel machines, RootPaneContainer rootPane) {
		this(client, machines, rootPane, null);
	}

	private TechClient client;
	private MachineTreeModel machines;

	/**
	 * When editing, OK is enabled at once, overriding the isValid-based state set in initUI; when
	 * creating it stays disabled until the picker reports a valid setup.
	 */
	public TriggerPickerDialog(TechClient client, MachineTreeModel machines, RootPaneContainer rootPane, Alert loadme) {
		super(rootPane, 600, 500, true, true, false);

		if (loadme != null)
			amEditing = true;

		this.machines = machines;
		this.client = client;
		setModal(true);
		initUI(loadme);
		setTitle(Language.get("ALERT_TRIGGER_CREATE_DIALOG"));

		if (loadme == null)
			bok.setEnabled(false);
		else
			bok.setEnabled(true);
		// The pair button always mirrors the OK button's enabled state.
		bokpair.setEnabled(bok.isEnabled());
	}

	public boolean mustCreatePair() {
		return createPair;
	}

	protected String getDescription() {
		return null;
	}

	protected Insets getFieldInsets() {
		return new ScaledInsets(3, 3, 3, 3);
	}

	public boolean isOKResult() {
		return isOK;
	}

	public void showDialog() {
		setVisible(true);
	}

	protected boolean isValid() {
		return picker.isAcceptable();
	}

	protected void initUI(Alert loadme) {
		main.setLayout(new BorderLayout());

		contentPanel = new JPanel(new BorderLayout());
		main.add(BorderLayout.CENTER, contentPanel);
		contentPanel.setLayout(new GridLayout(1, 1));
		picker = new TriggerPickerPanel(client, machines, loadme);
		// The listener is attached before the buttons are built, which is why changed checks bok
		// for null.
		picker.setTriggerPickerListener(this);
		contentPanel.add(picker);

		if (amEditing)
			bok = new JButton(Language.get("FINISH"));
		else
			bok = new JButton(Language.get("CREATE_ONE"));
		SHButtonUI.makeButtonBlue(bok);
		bokpair = new JButton(Language.get("CREATE_PAIR"));
		SHButtonUI.makeButtonBlue(bokpair);
		bcancel = new JButton(Language.get("CANCEL"));

		bcancel.addActionListener(this);

		JPanel buttons = initButtonsPanel();

		main.add(BorderLayout.SOUTH, buttons);

		bok.addActionListener(this);
		bok.setEnabled(isValid());
		bokpair.addActionListener(this);
		bokpair.setEnabled(bok.isEnabled());
		setFocusComponent(bok);
		bok.addKeyListener(this);
		getContentPane().add(main);
	}

	private JPanel initButtonsPanel() {
		JPanel buttons = new JPanel();
		buttons.setLayout(new ScaledFlowLayout(FlowLayout.RIGHT, QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));

		buttons.add(bcancel);
		// The pair button is only added when creating.
		if (!amEditing)
			buttons.add(bokpair);
		buttons.add(bok);

		// Gives every button the width of the widest one.
		if (!amEditing)
			SwingUtil.setSizesToWidest(new JComponent[]{bcancel, bok, bokpair});
		else
			SwingUtil.setSizesToWidest(new JComponent[]{bcancel, bok});
		return buttons;
	}

	/**
	 * Any source other than the two OK buttons counts as cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bok) {
			okPressed(false);
		} else if (e.getSource() == bokpair) {
			okPressed(true);
		} else
			cancelPressed();
	}

	public void changed() {
		if (bok != null) {
			bok.setEnabled(isValid());
			bokpair.setEnabled(bok.isEnabled());
		}

		bokpair.setVisible(picker.canCreateCorollary());
	}

	public void keyTyped(KeyEvent event) {
	}

	public void keyPressed(KeyEvent event) {
	}

	/**
	 * Enter on the OK button confirms a single trigger, never a pair, and only while the picker is
	 * valid.
	 */
	public void keyReleased(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ENTER && isValid()) {
			okPressed(false);
		} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancelPressed();
	}

	/**
	 * Records the choice before hiding, so the results are set by the time the caller reads them.
	 */
	protected void okPressed(boolean createPair) {
		isOK = true;
		this.createPair = createPair;
		setVisible(false);
	}

	protected void cancelPressed() {
		isOK = false;
		setVisible(false);
	}

	/**
	 * Read from the picker, so it reflects the panel's state when called; callers read it only
	 * after OK.
	 */
	public com.syrorio.shelp.proxy.types.Alert getConfiguredAlert() {
		return picker.getConfiguredAlert();
	}

	@Override
	public void isAcceptable(boolean acceptable) {
		changed();
	}
}
