/*
 * Admin sub-section that edits the server's free-text disclaimer. initUI builds a wrapped
 * description above a scrollable, editable text area. loadFrom copies config.disclaimer into that
 * area, and saveTo writes the area's text back exactly as typed, with no trimming. initUI has to
 * run before loadFrom or saveTo, because the text area only exists once initDisclaimerPanel has
 * created it.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class AdminDisclaimer extends SubSection {

    private JScrollPane pane;
    private JTextArea disclaimer;
    private ValidationKeyListener keyListener;


    @Override
    protected void initUI() {
        // The listener must exist before initDisclaimerPanel runs, because that method attaches it
        // to the text area, and AWT ignores a null key listener.
        keyListener = new ValidationKeyListener(this);
        initDisclaimerPanel(rootComponent);

    }

    private void initDisclaimerPanel(JPanel disclaimerPanel) {
        disclaimerPanel.setBorder(DEFAULT_BORDER);
        GridBagLayout gbl = new GridBagLayout();
        disclaimerPanel.setLayout(gbl);
        disclaimer = new SHDebugTextArea();
        disclaimer.setEditable(true);
        disclaimer.addKeyListener(keyListener);
        pane = new JScrollPane(disclaimer);
        // The scroll pane is given a fixed height of 100 pixels scaled to the look and feel, so
        // long disclaimers scroll instead of growing the panel.
        SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(100));
        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_DISCLAIMER_DESC") + "</html>");
        // Row 0 has weighty 0 and row 1 has weightx and weighty 1 with BOTH fill, so the scroll
        // pane takes all spare space; its top inset puts a scaled 10-pixel gap under the label.
        gbl.setConstraints(desc, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0), 0, 0));
        gbl.setConstraints(pane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(10, 0, 0, 0), 0, 0));
        disclaimerPanel.add(desc);
        disclaimerPanel.add(pane);
    }

    @Override
    public String getTitle() {
        return Language.get("DISCLAIMER_TAB");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        disclaimer.setText(config.disclaimer);
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.disclaimer = disclaimer.getText();

    }

}
