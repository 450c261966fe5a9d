/*
 * Shows one grid row per disk, ordered from the highest percentage to the lowest, with a
 * background tint that grows as the percentage rises. setDiskInfo drops NaN and infinite values,
 * sorts what is left, then fills rows 0, 1, 2… in order through getDiskRow, which reuses or
 * creates each row's labels. Rows left over from an earlier, longer call are removed afterwards.
 * diskLabelList and the inherited rootComponent stay in step: entry i holds the components placed
 * at grid row i.
 */
package com.syrorio.shelp.tech.utils.metrics;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertConfigPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;

public class DisksPanel extends MetricsPanel {

    /**
     * The three components of one grid row: a disk icon in column 0, the percentage in column 1
     * and the disk name in column 2.
     */
    static class DiskLabels {
        JLabel icon;
        JLabel left;
        JLabel right;
    }

    /**
     * Entry i holds the labels at grid row i. setDiskInfo grows the list through getDiskRow and
     * shrinks it from the end.
     */
    private final ArrayList<DiskLabels> diskLabelList = new ArrayList<>();

    static class DiskRow implements Comparable<DiskRow> {
        String name;
        double val;

        /**
         * Negating Double.compare makes Collections.sort put the largest value first, so a disk at
         * 90 is listed before one at 40.
         */
        public int compareTo(DiskRow o) {
            return -Double.compare(val, o.val);
        }
    }

    /**
     * Returns the cached labels when rowIndex is already in the list; otherwise builds them and
     * adds them to row rowIndex. Appending assumes rowIndex equals the list size, which holds
     * because setDiskInfo asks for indexes 0, 1, 2… in order.
     */
    private DiskLabels getDiskRow(int rowIndex, ScaledInsets tableInsets) {
        if (rowIndex < diskLabelList.size()) {
            return diskLabelList.get(rowIndex);
        } else {
            DiskLabels labels = new DiskLabels();
            labels.left = new JLabel("", JLabel.RIGHT);
            labels.right = new AlertConfigPanel.TruncatingLabel("", JLabel.LEFT);
            labels.icon = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.MON_DETAIL_DISK));
            // The percentage label must be opaque, or the severity colour set by setDiskInfo would
            // not be painted.
            labels.left.setOpaque(true);
            labels.left.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 3));
            labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
            rootComponent.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
            rootComponent.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, tableInsets);
            rootComponent.add(labels.right, 2, rowIndex, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 5, 0, 0));
            diskLabelList.add(labels);
            return labels;
        }
    }

    /**
     * Returns false for null or empty input and for anything thrown. It returns true otherwise,
     * even when every value was filtered out and all rows were removed.
     */
    public boolean setDiskInfo(MachineInfo.DiskInfo[] diskInfo) {
        try {
            if (diskInfo == null || diskInfo.length == 0) {
                return false;
            }

            // sort by busy percentage

            ArrayList<DiskRow> diskRows = new ArrayList<>();
            for (MachineInfo.DiskInfo disk : diskInfo) {
                DiskRow row = new DiskRow();
                row.name = disk.name;
                row.val = disk.percentage;
                // NaN would not order consistently in the sort, and neither NaN nor an infinite
                // value can be mapped to a severity, so such disks get no row.
                if (Double.isNaN(row.val) || Double.isInfinite(row.val)) {
                    continue;
                }
                diskRows.add(row);
            }

            java.util.Collections.sort(diskRows);

            for (int rowIndex = 0; rowIndex < diskRows.size(); rowIndex++) {
                DiskRow row = diskRows.get(rowIndex);
                String name = row.name;
                double val = row.val;

                DiskLabels labels = getDiskRow(rowIndex, tableInsets);
                labels.left.setText(df.format(val) + " %");
                labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 1, 6));
                labels.right.setText(name);

                // map 50..100 % onto a severity of 0..1
                val -= 50;
                // Example: 75 % becomes (75 − 50) / 50 = 0.5. A value of 30 % gives −0.4, which is
                // clamped to 0, and anything above 100 % is clamped to 1.
                val /= 50;
                val = Math.min(1, Math.max(0, val));

                Color col = getColorForSeverity(val);
                labels.left.setBackground(col);
                labels.icon.setBackground(col);

            }

            // remove unused rows
            int count = diskRows.size();
            // Removes from the end so the indexes still in the list stay valid. With 4 existing
            // rows and a count of 2, indexes 3 and 2 are removed.
            for (int i = diskLabelList.size() - 1; i >= (count); i--) {
                DiskLabels labels = diskLabelList.remove(i);
                rootComponent.remove(labels.icon);
                rootComponent.remove(labels.left);
                rootComponent.remove(labels.right);
            }

            // revalidate is needed after adding or removing grid components, so the layout is
            // recomputed before the repaint.
            rootComponent.revalidate();
            rootComponent.repaint();
            return true;
        } catch (Throwable t) {
            System.out.println("[MachineDetailsPanel] Problem processing disks section");
            t.printStackTrace();
            return false;
        }
    }

}
