/*
 * Table of customers waiting for help. A double-click on a row asks the listener to connect to
 * that customer and starts an animation that collapses the row and then removes the customer from
 * the list. A refresh through setCustomers can change rows while the animation runs, so the
 * animator checks on each step that its row still holds the same customer.
 */
package com.syrorio.shelp.tech.support.queue;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.tech.support.AbstractSupportTable;
import com.syrorio.shelp.tech.support.SupportPanelListener;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import utils.swing.ExponentialSlider;

public abstract class CustomerQueueTable extends AbstractSupportTable <Customer>
{
   public CustomerQueueTable(SupportPanelListener listener)
   {
      super(listener);
   }

   @Override
   protected AbstractSupportTableRenderer getRenderer()
   {
      return new CustomerRenderer();
   }

   /**
    * Shrinks one row's height step by step, driven by an exponential slider started as a Swing
    * timer; the customer is removed from the list only when the row reaches height 1.
    */
   protected class CloseRowAnimator implements ExponentialSlider.ExponentialPainListener
   {
      private final ExponentialSlider slider;
      private final int rowIndex;
      private final Customer selectedCustomer;
      private final int rowHeight;
      private boolean finished = false;

      public CloseRowAnimator(int rowIndex, Customer selectedCustomer)
      {
         // The original height is saved once, so each step works out the new height from the start
         // rather than from the last step.
         this.rowHeight = table.getRowHeight();
         this.slider = new ExponentialSlider(table.getRowHeight(), 4000L, 2.0, false);
         this.selectedCustomer = selectedCustomer;
         this.rowIndex = rowIndex;
         slider.runAsSwingTimer(this, 0, false);
      }

      @Override
      public void paint(int index)
      {
         if (finished)
            return;
         // Compared by reference: if a refresh has put a different customer at this index, the
         // animation stops and leaves both the row and the list alone.
         Customer row = getRow(rowIndex);
         if (row != selectedCustomer)
         {
            finish();
            return;
         }

         // The result is clamped to 1 because JTable rejects a row height of zero or less; e.g. a
         // row height of 24 with the slider at 10 gives 14, and at 24 or more it gives 1.
         int newHeight = Math.max(rowHeight - slider.getPositionForStepRounded(index), 1);

         table.setRowHeight(rowIndex, newHeight);
         if (newHeight == 1)
         {
            customerList.remove(selectedCustomer);
            finish();
         }
      }

      private void finish()
      {
         finished = true;
      }
   }

   /**
    * Last customer a connection was started for, compared by reference; only the most recent one
    * is remembered, so double-clicking A, then B, then A again connects to A a second time.
    */
   Customer lastConnection = null;

   @Override
   protected void initUI(String[] customerDetailsKeys)
   {
      super.initUI(customerDetailsKeys);

      table.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            // Only a click count of exactly 2 acts, and rowAtPoint gives -1 for clicks below the
            // last row.
            if (e.getClickCount() == 2)
            {
               int i = table.rowAtPoint(e.getPoint());
               if (i >= 0)
               {
                  //prevent double clicks
                  final Customer selectedCustomer = getRow(i);
                  if (lastConnection == selectedCustomer)
                     return;

                  lastConnection = selectedCustomer;

                  //collapse and remove the row
                  new CloseRowAnimator(i, selectedCustomer);

                  supportPanelListener.connectToCustomer(selectedCustomer, 0, false);
               }
            }
         }
      });
   }

   @Override
   protected String getSubTitle()
   {
      return Language.get("CUSTOMERS_WAITING_FOR_HELP_MSG");
   }

   @Override
   protected String getTitle()
   {
      return Language.get("WAITING_Q");
   }

   @Override
   protected String getLastColumnLabel()
   {
      return Language.get("WAITING");
   }

   public void setCustomers(Customer[] customersWaiting)
   {
      customerList.setListContents(customersWaiting);
   }
}
