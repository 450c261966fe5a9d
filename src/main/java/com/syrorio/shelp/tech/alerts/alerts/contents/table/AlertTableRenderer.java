/*
 * Renders alert table rows. Each row is a label narrowed to the text column, followed by extra
 * columns that AlertTableColumns paints through the paintMachines, paintStatus and paintAlertName
 * callbacks. getTableCellRendererComponent stores the row's alert and selection state in fields
 * that paint and the callbacks read later, so they are only valid for the row most recently
 * configured. Inactive alerts get grey text and untriggered alerts get grey column drawings unless
 * selected. After each paint the group list is told which alert was painted.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.alerts.AlertIcons;
import com.syrorio.shelp.tech.alerts.alerts.utils.StatusIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.customlaf.SHBorderFactory;

public class AlertTableRenderer extends DefaultTableCellRenderer implements AlertTableColumns.AlertColumnPainter {

   private LocatedAlert alert;
   private AlertGroupPanel tableGroupPanel;
   private AlertLiveInfoProvider alertInfo;

   private boolean paintSelected = false;

   public AlertTableRenderer(AlertGroupPanel tableGroupPanel, AlertLiveInfoProvider alertInfo) {
      this.tableGroupPanel = tableGroupPanel;
      this.alertInfo = alertInfo;
   }

   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // Kept for the column callbacks, which run during paint and have no access to the table's
      // selection state.
      this.paintSelected = isSelected;

      if (isSelected) {
         label.setForeground(UIManager.getColor("Table.selectionForeground"));
      } else {
         label.setForeground(UIManager.getColor("Table.foreground"));
      }

      // Values must be LocatedAlert or null; any other type throws ClassCastException.
      this.alert = (LocatedAlert) value;

      if (alert == null) {
         label.setText(" ");
         label.setIcon(null);
      } else {
         // Grey is applied only to unselected rows so the selection foreground stays readable.
         if (!alert.isActive() && !isSelected) {
            label.setForeground(Color.GRAY);
         }

         if (alert.getName() != null) {
            label.setText(" " + alert.getName().getName());
         } else {
            label.setText(" ");
         }

         // Icon from the UI metadata if present, otherwise the alert icon:
         Object uiMetadata = alert.getUIMetadata();
         // When UI metadata is present it is expected to be a MachineUIMetadata, which supplies
         // the icon.
         if (uiMetadata != null) {
            label.setIcon(((MachineUIMetadata) uiMetadata).getIcon());
         } else {
            label.setIcon(AlertIcons.getIcon(alert, 14));
         }
         label.setBorder(SHBorderFactory.createEmptyBorder(0, 2, 0, 0));
      }

      return label;
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension dim = super.getPreferredSize();
      // -1 means no column widths are known, so the label keeps its normal size. Otherwise the
      // extra columns' width is removed: a 400-pixel cell with 150 pixels of columns leaves 250
      // for the text.
      if (AlertTableColumns.getColumnsWidth() == -1) {
         return dim;
      }

      dim.width = getWidth() - AlertTableColumns.getColumnsWidth();
      return dim;
   }

   @Override
   public void paint(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      int width = super.getWidth();
      int height = super.getHeight();
      Dimension prefSize = getPreferredSize();

      // Custom drawing for 'text' column
      setSize(prefSize.width, height);
      super.paint(g);
      setSize(width, height);

      // Fill the rest of the space with the background
      g.setColor(getBackground());
      // Covers the strip from the end of the text column to the right edge, where the label
      // painted nothing, using the label's background.
      g.fillRect(prefSize.width, 0, width - prefSize.width, height);

      // Draw the other columns!
      g.setColor(getForeground());
      g.setFont(AccessStyle.MACHINE_TABLE_FONT);

      // Columns are placed by adding their centre offsets to the full cell width, so the full
      // width is passed rather than the text column width.
      AlertTableColumns.callPaintMethods(g, width, height, this);

      tableGroupPanel.getGroupsList().justPainted(alert);
   }

   /**
    * The baseline is half the height plus the descent plus one: a 26-pixel row with a descent of 4
    * gives 18. The text starts at the column's left edge, width + center - columnWidth / 2, and is
    * clipped to the overlap of that column and the existing clip, which the finally block
    * restores.
    */
   private void paintText(Graphics g, String text, int width, int height, int center, int columnWidth) {

      if (text == null) {
         return;
      }

      FontMetrics fm = g.getFontMetrics();

      // Get a centred baseline.
      int baseTextLine = height / 2 + fm.getDescent() + 1;

      // Set text clipping
      Shape currentClip = g.getClip();
      Rectangle bounds = currentClip.getBounds();
      try {
         // Intersect the column area with the current clip.
         Rectangle newClip = new Rectangle(width + center - columnWidth / 2, 0, columnWidth, height);
         int x = Math.max(newClip.x, bounds.x);
         int y = Math.max(newClip.y, bounds.y);
         int x1 = Math.min(newClip.x + newClip.width, bounds.x + bounds.width);
         int y1 = Math.min(newClip.y + newClip.height, bounds.y + bounds.height);
         g.setClip(new Rectangle(x, y, x1 - x, y1 - y));

         g.drawString(text, width + center - columnWidth / 2, baseTextLine);
      } finally {
         // Restore the text clipping
         g.setClip(currentClip);
      }
   }

   public void paintMachines(Graphics g, int width, int height) {
      if (alert != null) {

         // Colour precedence: selection foreground, then the table foreground for triggered
         // alerts, otherwise grey.
         if (paintSelected) {
            g.setColor(UIManager.getColor("Table.selectionForeground"));
         } else if (alert.isTriggered()) {
            // If not selected and triggered, draw in the table foreground colour.
            g.setColor(UIManager.getColor("Table.foreground"));
         } else {
            g.setColor(Color.GRAY);
         }

         // Without a live info provider the target count is 0.
         StatusIcon.renderMachines(g, alert, width + AlertTableColumns.machinesCenter, height / 2, alertInfo == null ? 0 : alertInfo.getTargetCountForAlert(alert.getID()));
      }
   }

   public void paintStatus(Graphics g, int width, int height) {
      if (alert != null) {

         if (paintSelected) {
            g.setColor(UIManager.getColor("Table.selectionForeground"));
         } else if (alert.isTriggered()) {
            // If not selected and triggered, draw in the table foreground colour.
            g.setColor(UIManager.getColor("Table.foreground"));
         } else {
            g.setColor(Color.GRAY);
         }

         StatusIcon.renderStatus(g, alert, width + AlertTableColumns.statusCenter, height / 2);
      }
   }

   /**
    * The name itself is drawn by the label in paint.
    */
   public void paintAlertName(Graphics g, int width, int height) {
      // No code needed - this is deliberately left blank.
   }
}
