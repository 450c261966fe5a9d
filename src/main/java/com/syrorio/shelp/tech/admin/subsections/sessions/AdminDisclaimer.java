/*
 * Edits the free-text disclaimer held in ServerConfig.disclaimer. initUI creates the validation
 * listener first, then lays out a description above an editable text area in a scroll pane.
 * loadFrom copies the config text into the area and saveTo copies it back unchanged. checkEnabled
 * has no state to toggle.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class AdminDisclaimer extends SubSection implements ValidationKeyListener.ValidationInterface {
    private JScrollPane pane;
    private JTextArea disclaimer;
    private ValidationKeyListener keyListener;

    @Override
    protected void initUI() {
        keyListener = new ValidationKeyListener(this);
        initDisclaimerPanel(this.rootComponent);
    }

    private void initDisclaimerPanel(JPanel disclaimerPanel) {
        disclaimerPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        // A plain GridBagLayout is used, so each component gets its constraints explicitly before
        // it is added.
        GridBagLayout gbl = new GridBagLayout();
        disclaimerPanel.setLayout(gbl);
        disclaimer = new JTextArea();
        disclaimer.setEditable(true);
        disclaimer.setBackground(Color.WHITE);
        // Every keystroke in the area is reported to the validation listener built over this
        // instance.
        disclaimer.addKeyListener(keyListener);
        pane = new JScrollPane(disclaimer);
        SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(200));
        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_DISCLAIMER_DESC") + "</html>");
        gbl.setConstraints(desc, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The pane has a vertical weight of 100 against the description's 1, so it takes nearly
        // all the extra height. For example, 101 spare pixels split about 1 to the label and 100
        // to the pane.
        gbl.setConstraints(pane, new GridBagConstraints(0, 1, 1, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        disclaimerPanel.add(desc);
        disclaimerPanel.add(pane);
    }

    @Override
    public String getTitle() {
        return Language.get("DISCLAIMER_TAB");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // The whole area is overwritten with the config text.
        disclaimer.setText(config.disclaimer);
    }

    @Override
    public void saveTo(ServerConfig config) {
        // The text is stored as typed, with no trimming.
        config.disclaimer = disclaimer.getText();
    }

    @Override
    public void checkEnabled() {
        // nothing
    }
}
