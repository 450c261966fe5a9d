/*
 * Builds a small form that puts an expiry on a technician account: a check box turns the expiry
 * on, and a date picker sets when it ends. The constructor fills both from the user's
 * enabled-until time. The check box's action listener keeps the picker enabled only while the box
 * is ticked. Callers read the result through timeoutAccount and getTimeoutAccountTime.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechUser;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdatepicker.DateModel;
import org.jdatepicker.JDatePicker;
import org.jdatepicker.constraints.DateSelectionConstraint;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.images.ImageLoader;

public class TimeoutDialogPanel extends FixedWidthGbPanel implements ActionListener
{
   private JCheckBox   timeoutBox;
   private JDatePicker datePicker;
   
   public TimeoutDialogPanel(TechUser user)
   {
      super(new ScaledInsets(5,5,5,5));
      initUI(user);
   }
   
   private void initUI(TechUser user)
   {
      timeoutBox = new JCheckBox(Language.get("TECH_TIMEOUT_BOX"));
      timeoutBox.addActionListener(this);
      long currentTime = user.getEnabledUntilTime();
      
      // A time of zero or below means no expiry, so the box starts unticked and the picker opens
      // on the current moment instead.
      timeoutBox.setSelected(currentTime > 0);
      
      Date date;
      if (currentTime <= 0)
      {
         date = new Date();
      }
      else
      {
         date = new Date(currentTime);
      }
      
      datePicker = new JDatePicker(Language.DEFLANG, ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), ImageLoader.getImageIcon("images/svg/general/calendar.svg,16"), date);
      datePicker.setTextEditable(true);
      datePicker.setShowYearButtons(true);
      
      // Accepts only days strictly after today, comparing year, then month, then day. With today
      // as day 10 of a month, day 10 of that month is rejected and day 11 is accepted.
      datePicker.addDateSelectionConstraint(new DateSelectionConstraint()
      {
         public boolean isValidSelection(DateModel<?> model) 
         {
            Calendar c = Calendar.getInstance();
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH);
            int d = c.get(Calendar.DATE);
            
            if (model.getYear() < y)
            {
               return false;
            }
            
            if (model.getYear() > y)
            {
               return true;
            }
            
            if (model.getMonth() < m)
            {
               return false;
            }
            
            if (model.getMonth() > m)
            {
               return true;
            }
            
            return (model.getDay() > d);
         }
      });

      JLabel expiryLabel = new JLabel(Language.get("TECH_TIMEOUT_EXPIRY"));
      
      add(timeoutBox,  0, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
      add(expiryLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
      add(datePicker,  1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
      
      updateEnabled();
   }
   
   public boolean timeoutAccount()
   {
      return timeoutBox.isSelected();
   }
   
   /**
    * Returns 0 both when the box is unticked and when no date is chosen, which matches the
    * zero-or-below reading used when the panel is built. Otherwise it returns the picked date in
    * epoch milliseconds.
    */
   public long getTimeoutAccountTime()
   {
      if (timeoutAccount())
      {
         DateModel<?> model = datePicker.getModel();
         Date date = (Date) model.getValue();
         if (date == null)
         {
            return 0L;
         }
         return date.getTime();
      }
      
      return 0L;
   }
   
   private void updateEnabled()
   {
      datePicker.setEnabled(timeoutBox.isSelected());
   }

   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == timeoutBox)
      {
         updateEnabled();
      }
   }
}
