/*
 * Renders each cell of the waiting-customer table. Column 0 shows the customer's OS icon, the
 * following columns show customer values for each key, and the final column shows how long the
 * customer has been waiting, right-aligned in a smaller font.
 */
package com.syrorio.shelp.tech.support.queue;

import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.tech.osicons.OSIconLoader;
import com.syrorio.shelp.tech.support.AbstractSupportTable;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import utils.swing.customlaf.SHStyle;

public class CustomerRenderer extends AbstractSupportTable.AbstractSupportTableRenderer
{

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column)
   {
      JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value,
            isSelected, hasFocus, row, column);
      Customer customer = (Customer) value;
      if (column == 0)
      {
         setText("");
         renderer.setIcon(OSIconLoader.getOSTag(customer.getOS(), isSelected));
      }
      else
      {
         // One component paints every cell, so the OS icon from column 0 must be cleared here.
         renderer.setIcon(null);
         if (column - 1 < keys.length)
         {
            renderer.setText(customer.getValue(keys[column - 1], false));
         }
         else
         {
            // A floor of 1000 keeps very short waits, e.g. 0, from being formatted below 1000.
            renderer.setText(etf.getShortestFormattedTime(Math.max(1000L, customer.getWaitingFor())));
            renderer.setHorizontalAlignment(JLabel.RIGHT);
            renderer.setFont(SHStyle.smallerFont);
         }
      }

      return renderer;
   }

}
