/*
 * Edits two recording settings: whether recordings may be encoded and whether they are converted
 * automatically. Auto-convert and a memory note are active only while encoding is allowed. The
 * instance registers with MemoryUsageFetcher at construction, turns monitoring on in switchedTo
 * and off in switchedAway, and rewrites the note from each fetched usage. It is its own
 * ActionListener for both checkboxes.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.MemoryUsageFetcher;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.progtools.DataUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * This class allows users to configure whether recordings may be encoded and whether they are converted automatically.
 */
public class AdminRecordings extends SubSection implements MemoryUsageFetcher.MemoryUsageListener, ActionListener {

    private JCheckBox allowConvertBox;
    private JLabel encodeDesc;
    private JCheckBox automaticallyConvertBox;
    private JWrapLabel memoryWarning;

    /**
     * Registers for memory usage callbacks when constructed, before initUI has built the note
     * label.
     */
    public AdminRecordings() {
        MemoryUsageFetcher.addMemoryUsageListener(this);
    }

    @Override
    protected void initUI() {

        allowConvertBox = new JCheckBox(Language.get("ALLOW_ENCODE"));
        encodeDesc = new JLabel(Language.get("ALLOW_ENCODE2"));
        automaticallyConvertBox = new JCheckBox(Language.get("AUTO_ENCODE"));

        encodeDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        encodeDesc.setFont(SHStyle.smallFont);

        memoryWarning = new JWrapLabel();
        memoryWarning.setFont(SHStyle.smallerFont);
        memoryWarning.setVerticalTextPosition(SwingConstants.TOP);
        memoryWarning.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        int Y = 0;
        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
        wrapper.add(allowConvertBox, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 0));
        wrapper.add(encodeDesc, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 28, 5, 0));
        // Indented 30, under the allow-encoding box it depends on.
        wrapper.add(automaticallyConvertBox, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 30, 5, 0));
        // The memory note sits below the boxes with 10 of top spacing; updateEnabled toggles its
        // visibility.
        wrapper.add(memoryWarning, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 5, 0));

        allowConvertBox.addActionListener(this);
        automaticallyConvertBox.addActionListener(this);

    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_REC");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        allowConvertBox.setSelected(config.recordingEncodingEnabled);
        automaticallyConvertBox.setSelected(config.recordingsAutoConvert);
        updateEnabled();
    }

    @Override
    public void saveTo(ServerConfig config) {
        // Both flags are saved as shown, including an auto-convert box that is checked but
        // disabled.
        config.recordingEncodingEnabled = allowConvertBox.isSelected();
        config.recordingsAutoConvert = automaticallyConvertBox.isSelected();
    }

    /**
     * Handles both checkboxes: it refreshes dependent states first, then reports the change with
     * the validity result.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        updateEnabled();
        contentChanged(checkIfValid());
    }

    /**
     * Unchecking allow-encoding disables auto-convert without clearing its checked state, and
     * hides the memory note.
     */
    private void updateEnabled() {
        automaticallyConvertBox.setEnabled(allowConvertBox.isSelected());
        memoryWarning.setVisible(allowConvertBox.isSelected());
    }

    /**
     * Memory polling runs only while this page is shown; switchedAway turns it off.
     */
    @Override
    public void switchedTo() {
        MemoryUsageFetcher.setMonitor(true);
    }

    @Override
    public void switchedAway() {
        MemoryUsageFetcher.setMonitor(false);
    }

    /**
     * Sets the info icon on each callback and fills the localized warning text with
     * usage.maxAllocatable formatted by DataUtil.formatSensibleCapacity.
     */
    @Override
    public void memoryUsageFetched(TechClient.MemoryUsage usage) {
        memoryWarning.setIcon(ImageLoader.getImageIcon(TechnicianIcons.INFO_CIRCLE_SMALL));
        memoryWarning.setText("<html>" + Language.get("MEMORY_REC_WARN", DataUtil.formatSensibleCapacity(usage.maxAllocatable)));
    }

}
