/*
 * Lists the WAN address and every network adapter as grid rows of icon, name, IP and MAC.
 * setMachineInfo checks the WAN IP on the calling thread, then queues the UI work on the Swing
 * event thread. That work fills row 0 with the WAN address and rows 1..n with the adapters,
 * reusing rows through getNetworkRow, and then removes leftover rows. networkLabelList index i
 * matches grid row i.
 */
package com.syrorio.shelp.tech.utils.metrics;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.MachineInfo;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.osstats.ip.IPStatsResult;
import utils.swing.components.JTextPaneLabel;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;

public class NetworkPanel extends MetricsPanel {

    private final ArrayList<NetworkLabels> networkLabelList = new ArrayList<>();

    /**
     * Returns the cached labels for rowIndex, or creates them and appends them. This relies on
     * rows being requested as 0, 1, 2… in order.
     */
    private NetworkLabels getNetworkRow(int rowIndex, ScaledInsets tableInsets) {
        if (rowIndex < networkLabelList.size()) {
            return networkLabelList.get(rowIndex);
        } else {

            NetworkLabels labels = new NetworkLabels();
            labels.icon = new JLabel();
            labels.name = new JWrapTextPaneLabel(true);
            labels.ip = new JTextPaneLabel(true);
            labels.mac = new JTextPaneLabel(true);
            rootComponent.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
            // Column weights of 10, 3 and 3 give the adapter name most of the spare width.
            rootComponent.add(labels.name, 1, rowIndex, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 5, 0, 0));
            rootComponent.add(labels.ip, 2, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 5, 0, 0));
            rootComponent.add(labels.mac, 3, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 5, 0, 0));

            networkLabelList.add(labels);
            return labels;
        }
    }


    // Network: a WAN row first, then one row per adapter

    static class NetworkLabels {
        JLabel icon;
        JTextPaneLabel ip;
        JTextPaneLabel mac;
        JWrapTextPaneLabel name;
    }

    /**
     * Requires non-null info. Returns false when the WAN IP is null or blank, so no rows are
     * touched. Otherwise it returns true once the update is queued, before the rows change;
     * failures inside the queued task are only printed.
     */
    public boolean setMachineInfo(MachineInfo info) {

        String wip = info.getWanIP();
        try {
            if (wip == null)
                wip = "";

            if (wip.trim().length() <= 0)
                return false;

            int rowIndex = 0;

            info.getWifiMbit();
            info.getWifiSignalPc();

            // Effectively final copies are needed so the lambda can capture them.
            int finalRowIndex = rowIndex;
            String finalWip = wip;
            // The queued task runs later on the event thread, so the adapter list is read from
            // info at that time, not when setMachineInfo is called.
            SwingUtilities.invokeLater(() -> {
                int rowIndex1 = finalRowIndex;
                try {
                    SimpleAttributeSet VALUE = new SimpleAttributeSet();
                    StyleConstants.setForeground(VALUE, SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);

                    NetworkLabels labels = getNetworkRow(rowIndex1, tableInsets);
                    labels.icon.setIcon(ImageLoader.getImageIcon(TechnicianIcons.MON_DETAIL_WAN));
                    labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 1, 6));
                    labels.name.setText("WAN");
                    // Each text pane is emptied before inserting, so a reused row does not pile
                    // new text onto old. The grey "IP: " prefix uses VALUE, and the address uses
                    // the default style.
                    labels.mac.setText("");
                    labels.ip.setText("");
                    StyledDocument doc = labels.ip.getStyledDocument();
                    doc.insertString(doc.getLength(), "IP: ", VALUE);
                    doc.insertString(doc.getLength(), finalWip, null);

                    IPStatsResult[] all = info.getNetAdapters();
                    for (IPStatsResult i : all) {
                        rowIndex1++;

                        labels = getNetworkRow(rowIndex1, tableInsets);
                        labels.icon.setIcon(ImageLoader.getImageIcon(TechnicianIcons.MON_DETAIL_LAN));
                        labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 1, 6));
                        // Shows the adapter description when it has one, and the name otherwise.
                        labels.name.setText(i.description == null ? i.name : i.description);
                        labels.ip.setText("");
                        doc = labels.ip.getStyledDocument();
                        doc.insertString(doc.getLength(), "IP: ", VALUE);
                        doc.insertString(doc.getLength(), i.ipAddress, null);
                        labels.mac.setText("");
                        doc = labels.mac.getStyledDocument();
                        doc.insertString(doc.getLength(), "Mac: ", VALUE);
                        doc.insertString(doc.getLength(), i.macAddress, null);
                    }

                } catch (Throwable t1) {
                    t1.printStackTrace();
                }

                // remove unused rows
                rowIndex1++;
                for (int i = networkLabelList.size() - 1; i >= rowIndex1; i--) {
                    NetworkLabels labels = networkLabelList.remove(i);
                    rootComponent.remove(labels.icon);
                    rootComponent.remove(labels.ip);
                    rootComponent.remove(labels.mac);
                    rootComponent.remove(labels.name);
                }

                rootComponent.revalidate();
                rootComponent.repaint();
            });

            return true;
        } catch (Throwable t) {
            System.out.println("[MachineDetailsPanel] Problem processing IP/LAN section");
            System.out.println("" + wip);
            t.printStackTrace();
            return false;
        }
    }

}
