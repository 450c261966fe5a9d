/*
 * Renders each cell of a table of live support sessions. Column 0 shows the customer's OS icon.
 * The following columns show customer detail values for the keys, except the last key column,
 * which shows the technician's username. Any column past the keys shows the session duration,
 * right-aligned.
 */
package com.syrorio.shelp.tech.support.connected;

import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.osicons.OSIconLoader;
import com.syrorio.shelp.tech.support.AbstractSupportTable;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import utils.swing.customlaf.SHStyle;

public class CustomerConnectedRenderer extends AbstractSupportTable.AbstractSupportTableRenderer
{
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column)
   {
      JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value,
            isSelected, hasFocus, row, column);
      SupportSession session = (SupportSession) value;
      Customer customer = session.getCustomer();
      if (column == 0)
      {
         setText("");
         // The same component paints every cell, so the icon set here must be cleared in the other
         // columns.
         renderer.setIcon(OSIconLoader.getOSTag(customer.getOS(), isSelected));
      }
      else
      {
         renderer.setIcon(null);
         if (column - 1 < keys.length)
         {
            // The last key column is given over to the technician; e.g. with 3 keys, columns 1 and
            // 2 show customer values and column 3 shows the technician username.
            if (column - 1 == keys.length - 1)
               renderer.setText(session.getTechnicianUsername());
            else
               renderer.setText(customer.getValue(keys[column - 1], false));
         }
         else
         {
            // The value was already cast to SupportSession above, so the duration branch is the
            // one taken.
            if (value instanceof SupportSession) //always
               renderer.setText(etf.getShortestFormattedTime(Math.max(1000L, session.getDuration())));
            else
               renderer.setText(etf.getShortestFormattedTime(Math.max(1000L, customer.getWaitingFor())));
            renderer.setHorizontalAlignment(JLabel.RIGHT);
            renderer.setFont(SHStyle.smallerFont);
         }
      }

      return renderer;
   }
}
