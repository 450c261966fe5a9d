/*
 * Builds a dialog where the user picks modifier keys and samples one key, then sends that
 * combination to the remote side. The constructor builds the UI in initGraphics, installs it in
 * the glass dialog and shows it. The Send button stays disabled until the sampler reports a key
 * press. Clicking Send goes through the private actionPerformed to sendRequest, which builds a
 * KeyRequest from the current toggle states and sends it once as a press and once as a release.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.utils.keyhandling.KeyRequest;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.keysample.KeySampleButton;
import utils.swing.layout.GbPanel;

public class SendKeyPanel implements ActionListener {
	private GbPanel rootComponent = new GbPanel();
	private StrippedContentPanel contentPanel = new StrippedContentPanel(rootComponent, true);
	/**
	 * The remote key mapping name, shown as a label at the top of the dialog; it is fixed in the
	 * constructor and never changes afterwards.
	 */
	private final String remoteLayout;
	private final JButton setKeymapButton = new JButton(Language.get("SET_FOR_ALL_TYPING"));
	private final JButton send = new JButton(Language.get("SEND"));
	private final JToggleButton mod_shift = new JToggleButton(Language.get("MOD_SHIFT"));
	private final JToggleButton mod_alt = new JToggleButton(Language.get("MOD_ALT"));
	private final JToggleButton mod_altgr = new JToggleButton(Language.get("MOD_ALTGR"));
	private final JToggleButton mod_control = new JToggleButton(Language.get("MOD_CONTROL"));
	private final JToggleButton mod_meta = new JToggleButton(Language.get("MOD_META"));
	/**
	 * Captures one key press from the user; its sampled key code becomes the keyCode of every
	 * request built by getRequest.
	 */
	private final KeySampleButton sampler = new KeySampleButton(Language.get("SAMPLE_KEY_INSTRUCTIONS"), Language.get("SAMPLE_KEY_PRESSNOW"), Language.get("SAMPLE_KEY_CODE") + " ");
	private final GUI uinterface;
	private final ClientController controller;
	private PanelGlassDialog glassDialog;

	public SendKeyPanel(RootPaneContainer rpc, ClientController controller, GUI uinterface, int remoteOS) {
		glassDialog = new PanelGlassDialog(rpc, Language.get("SEND_KEY_TITLE"), 592, Language.get("CLOSE"), null);
		// With no controller, as in main, a fixed layout name is used so the label still has text.
		if (controller != null)
			remoteLayout = controller.getRemoteKeyMappingName();
		else
			remoteLayout = "Windows_fr_fr_French_00000409_France";
		this.controller = controller;
		this.uinterface = uinterface;
		initGraphics(remoteOS);
		// rootComponent is filled through contentPanel, which wraps it, so the content must be
		// installed after initGraphics has run.
		glassDialog.setContentPanel(rootComponent);
		glassDialog.showDialog();
		if (glassDialog.isOK())
			if (setKeymapButton.isEnabled()) {
			}
	}

	private void initGraphics(int remoteOS) {
		JPanel keymapPanel = new JPanel(new BorderLayout(10, 0));
		keymapPanel.add(new JLabel(remoteLayout), BorderLayout.CENTER);
		keymapPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPanel.addContent(keymapPanel, Language.get("USE_REMOTE_KEYMAP"));
		JPanel keysPanel = new ColorPropagatingPanel(new BorderLayout());
		keysPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		GbPanel gb = new GbPanel(new ScaledInsets(2, 0, 2, 0));
		// Row 0 holds the five modifier toggles in columns 0 to 4, and row 1 holds the sampler
		// spanning those five columns. Send sits in column 5 across both rows with zero weight, so
		// it keeps its own size, pinned top-right with a 10 left inset.
		gb.add(mod_control, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gb.add(mod_shift, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gb.add(mod_alt, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gb.add(mod_altgr, 3, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gb.add(mod_meta, 4, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gb.add(sampler, 0, 1, 5, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gb.add(send, 5, 0, 1, 2, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 10, 0, 0));
		SwingUtil.setSizesToTallest(new JComponent[] { mod_meta, mod_altgr, mod_alt, mod_control, mod_shift, sampler, send });
		SwingUtil.setSizesToWidest(send, setKeymapButton);
		// Send is disabled further down and only enabled here, once the sampler reports a key
		// press.
		sampler.addKeyPressedActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				send.setEnabled(true);
				send.repaint();
			}
		});
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] { mod_control, mod_shift, mod_alt, mod_altgr, mod_meta });
		keysPanel.add(BorderLayout.CENTER, gb);
		send.setEnabled(false);
		contentPanel.addContent(keysPanel, Language.get("SEND_SPECIFIC_KEYS"));
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours(false);
		// Both buttons share this listener, but only the Send button leads to any action.
		send.addActionListener(this);
		setKeymapButton.addActionListener(this);
		setKeymapButton.setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Forwards only the event source to the private overload, which compares it by identity
		// against the buttons.
		actionPerformed(e.getSource());
	}

	private void sendRequest() {
		KeyRequest sk = getRequest();
		System.out.println("[SendKeyPanel] " + sk);
		controller.sendKeyRequest(sk);
		try {
			// The 100 ms gap separates the press from the release. An interrupt is only printed,
			// and the release is still sent.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The same object is reused for the release, so it carries exactly the modifiers and key
		// code of the press.
		sk.keyPressed = false;
		controller.sendKeyRequest(sk);
		uinterface.setTopLeftGreyOverlay(Language.get("KEY_COMBO_SENT"), 1500);
	}

	private KeyRequest getRequest() {
		KeyRequest k = new KeyRequest();
		// Builds a press with no typed character, so the remote side gets a key code plus modifier
		// bits only. Each selected toggle ORs in its bit; for example, Control and Shift selected
		// give setControlDown(setShiftDown(0)).
		k.keyPressed = true;
		k.modifiers = 0;
		k.characterTyped = KeyEvent.CHAR_UNDEFINED;
		if (mod_shift.isSelected())
			k.modifiers = KeyRequest.setShiftDown(k.modifiers);
		if (mod_control.isSelected())
			k.modifiers = KeyRequest.setControlDown(k.modifiers);
		if (mod_alt.isSelected())
			k.modifiers = KeyRequest.setAltDown(k.modifiers);
		if (mod_altgr.isSelected())
			k.modifiers = KeyRequest.setAltGraphDown(k.modifiers);
		if (mod_meta.isSelected())
			k.modifiers = KeyRequest.setMetaDown(k.modifiers);
		k.keyCode = sampler.getSampledKeycode();
		return k;
	}

	private void actionPerformed(Object o) {
		if (o == send)
			sendRequest();
	}

	@SuppressWarnings("nls")
	public static void main(String[] args) throws IOException {
		// Test entry point: translations must be loaded before the dialog reads its labels, and it
		// runs with no controller or GUI.
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		new SendKeyPanel(frame, null, null, 0);
	}
}
