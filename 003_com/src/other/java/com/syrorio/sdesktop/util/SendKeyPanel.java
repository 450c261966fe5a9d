/*
 * Builds a modal glass dialog that lets the user send one sampled key, with any mix of modifier
 * toggles, to the remote side. The constructor lays out the panel through initGraphics, hands the
 * root component to the dialog and then shows it. The send button stays disabled until the key
 * sampler reports a key press. A click on send goes through both actionPerformed methods to
 * sendRequest, which builds a KeyRequest from the toggles and the sampled key code. It sends that
 * request as a press, waits briefly, then sends the same object again as a release.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.client.controller.MultiController;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.utils.keyhandling.KeyRequest;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.keysample.KeySampleButton;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class SendKeyPanel implements ActionListener {
    /**
     * Sections are added to contentPanel, which wraps this GbPanel; only rootComponent itself is
     * handed to the dialog.
     */
    private GbPanel rootComponent = new GbPanel();
    private StrippedContentPanel contentPanel = new SHStrippedContentPanel(rootComponent, true);

    private final String remoteLayout;
    private final JButton setKeymapButton = new JButton(Language.get("SET_FOR_ALL_TYPING"));
    private final JButton send = new JButton(Language.get("SEND"));

    private final JToggleButton mod_shift = new JToggleButton(Language.get("MOD_SHIFT"));
    private final JToggleButton mod_alt = new JToggleButton(Language.get("MOD_ALT"));
    private final JToggleButton mod_altgr = new JToggleButton(Language.get("MOD_ALTGR"));
    private final JToggleButton mod_control = new JToggleButton(Language.get("MOD_CONTROL"));
    private final JToggleButton mod_meta = new JToggleButton(Language.get("MOD_META"));
    private final KeySampleButton sampler = new KeySampleButton(Language.get("SAMPLE_KEY_INSTRUCTIONS"), Language.get("SAMPLE_KEY_PRESSNOW"), Language.get("SAMPLE_KEY_CODE") + " ");

    private final GUI uinterface;
    private final ClientController controller;
    private PanelGlassDialog glassDialog;

    /**
     * controller may be null, as main passes it; in that case a fixed layout name is shown in
     * place of the controller's remote key mapping name.
     */
    public SendKeyPanel(RootPaneContainer rpc, ClientController controller, GUI uinterface, int remoteOS) {
        this.glassDialog = new PanelGlassDialog(rpc, Language.get("SEND_KEY_TITLE"), 592, Language.get("CLOSE"), null);
        if (controller != null) {
            this.remoteLayout = controller.getRemoteKeyMappingName();
        } else this.remoteLayout = "Windows_fr_fr_French_00000409_France";
        this.controller = controller;
        this.uinterface = uinterface;
        // The panel is fully built before setContentPanel and showDialog, so the dialog shows a
        // finished layout.
        initGraphics(remoteOS);
        glassDialog.setContentPanel(rootComponent);
        glassDialog.showDialog();
        if (glassDialog.isOK() && setKeymapButton.isEnabled()) {
        }

    }

    /**
     * Adds two titled sections: the remote keymap label, then the key-sending controls.
     */
    private void initGraphics(int remoteOS) {
        {
            JPanel keymapPanel = new JPanel(new BorderLayout(10, 0));
            keymapPanel.add(new JLabel(remoteLayout), BorderLayout.CENTER);
            keymapPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
            contentPanel.addContent(keymapPanel, Language.get("USE_REMOTE_KEYMAP"));
        }

        {
            JPanel keysPanel = new ColorPropagatingPanel((new BorderLayout()));
            keysPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Row 0 holds the five modifier toggles in columns 0 to 4, and row 1 holds the sampler
            // across those five columns. Send sits in column 5 across both rows with zero weight,
            // so it keeps its preferred size instead of stretching.
            GbPanel gb = new GbPanel(new ScaledInsets(2, 0, 2, 0));
            gb.add(mod_control, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            gb.add(mod_shift, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            gb.add(mod_alt, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            gb.add(mod_altgr, 3, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            gb.add(mod_meta, 4, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            gb.add(sampler, 0, 1, 5, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            gb.add(send, 5, 0, 1, 2, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new ScaledInsets(2, 10, 0, 0));

            // Gives every control in the grid one shared height, and makes send and
            // setKeymapButton the same width.
            SwingUtil.setSizesToTallest(new JComponent[]{mod_meta, mod_altgr, mod_alt, mod_control, mod_shift, sampler, send});
            SwingUtil.setSizesToWidest(send, setKeymapButton);

            // Together with send being disabled below, this means send can only be clicked once
            // the sampler has caught a key press.
            sampler.addKeyPressedActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    send.setEnabled(true);
                    send.repaint();
                }
            });

            SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{mod_control, mod_shift, mod_alt, mod_altgr, mod_meta});

            keysPanel.add(BorderLayout.CENTER, gb);
            send.setEnabled(false);
            contentPanel.addContent(keysPanel, Language.get("SEND_SPECIFIC_KEYS"));
        }
        contentPanel.addVerticalFiller();
        contentPanel.setBackgroundColours(false);
        // Both buttons report to this instance, but only send is acted on by the private
        // actionPerformed.
        send.addActionListener(this);
        setKeymapButton.addActionListener(this);
        setKeymapButton.setEnabled(false);

    }

    /**
     * Passes only the event source on to the private overload, which compares it with the send
     * button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        actionPerformed(e.getSource());
    }

    /**
     * Sends a press followed by a release of the same combination. On a button click this runs on
     * the event thread, so the 100 ms sleep holds the UI for that time. If the sleep is
     * interrupted, the trace is printed and the release is still sent.
     */
    private void sendRequest() {
        KeyRequest sk = getRequest();
        System.out.println("[SendKeyPanel] " + sk);
        // Goes to the MultiController when that switch is set and it is on, otherwise to this
        // panel's controller; the release below is routed the same way.
        if (Switches.SH_multiControl && MultiController.on()) {
            MultiController.get().sendKeyRequest(sk);
        } else controller.sendKeyRequest(sk);

        // release the same key combination after a short delay
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reuses the press request, so the release carries the same modifiers and key code.
        sk.keyPressed = false;
        if (Switches.SH_multiControl && MultiController.on()) {
            MultiController.get().sendKeyRequest(sk);
        } else
            controller.sendKeyRequest(sk);
        uinterface.setTopLeftGreyOverlay(Language.get("KEY_COMBO_SENT"), 1500);
    }

    /**
     * Modifiers start at 0, and each selected toggle adds its flag through a KeyRequest helper.
     * For example, with shift and control selected the result is setControlDown(setShiftDown(0)).
     */
    private KeyRequest getRequest() {
        KeyRequest k = new KeyRequest();
        k.keyPressed = true;
        k.modifiers = 0;
        k.characterTyped = 65535;
        if (mod_shift.isSelected()) {
            k.modifiers = KeyRequest.setShiftDown(k.modifiers);
        }
        if (mod_control.isSelected()) {
            k.modifiers = KeyRequest.setControlDown(k.modifiers);
        }
        if (mod_alt.isSelected()) {
            k.modifiers = KeyRequest.setAltDown(k.modifiers);
        }
        if (mod_altgr.isSelected()) {
            k.modifiers = KeyRequest.setAltGraphDown(k.modifiers);
        }
        if (mod_meta.isSelected()) {
            k.modifiers = KeyRequest.setMetaDown(k.modifiers);
        }
        k.keyCode = sampler.getSampledKeycode();

        return k;
    }

    /**
     * Events from setKeymapButton fall through and do nothing.
     */
    private void actionPerformed(Object o) {
        if (o == send) sendRequest();
    }

    /**
     * Runs the dialog on a test frame with no controller or GUI, after loading the translations
     * that the Language.get labels depend on.
     */
    public static void main(String[] args) throws IOException {
        Language.loadTranslations();
        QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
        frame.setVisible(true);
        new SendKeyPanel(frame, null, null, 0);
    }
}
