/*
 * Shows a summary of a customer's remote system, laid out in rows by the parent panel's
 * add*Information hooks: a customer detail grid, a boxed card naming the active technician, and
 * the remote username. Each hook takes the next free grid row Y, places its components there and
 * returns the row after them. initUI builds the technician card and must run before
 * setTechnicianDetails, because the name label it writes to is only created there. initWith fills
 * the username and detail grid on the event dispatch thread, reusing cached label/value pairs
 * between customers.
 */
package com.syrorio.shelp.tech.support;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.monitoring.SystemSummaryPanel;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.MachineInfo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.cui.types.ResultPair;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SupportSystemPanel extends SystemSummaryPanel
{
   /**
    * customer info table
    */
   private ArrayList <SystemSummaryLabel> customerInfoLabels = new ArrayList <SystemSummaryLabel>();
   /**
    * Kept index-aligned with customerInfoLabels; index i of both lists forms one row of the detail
    * grid.
    */
   private ArrayList <SystemSummaryValue> customerInfoValues = new ArrayList <SystemSummaryValue>();
   private GbPanel customerInfoPanel = new GbPanel();

   /**
    * technician info panel
    */
   private JPanel technicianInfoPanel = new JPanel(new GridLayout(1, 1));
   private JWrapLabel technicianInfoTitle;
   private JWrapLabel technicianNameLabel;
   private AvatarPanel avatarPanel;

   /**
    * remote username
    */
   private SystemSummaryLabel usernameLabel;
   private SystemSummaryValue username;

   public SupportSystemPanel()
   {
      super(false);
      usernameLabel = new SystemSummaryLabel(Language.get("USERNAME"));
      username = new SystemSummaryValue();
   }

   @Override
   protected int addCustomerInformation(int Y)
   {
      // The detail grid fills one row spanning grid columns 1 and 2, so later changes to its
      // content never move the rows below it.
      add(customerInfoPanel, 1, Y++, 2, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH);
      return Y;
   }

   @Override
   protected int addTechnicianInformation(int Y)
   {
      /**
       * technician information panel
       */
      add(technicianInfoPanel, 0, Y++, 3, 1, 1, 0, 10, 1);
      return Y;
   }

   @Override
   protected int addUsernameInformation(int Y)
   {
      // Label and value sit side by side in columns 1 and 2 of a single row, and Y is advanced
      // only once.
      add(usernameLabel, 1, Y, 1, 1, 0, 0, 13, 2, rightInsets);
      add(username, 2, Y++, 1, 1, 0, 0, 17, 2);
      return Y;
   }

   @Override
   public void initUI()
   {
      super.initUI();

      avatarPanel = new AvatarPanel(
            SHLF.scale(24),
            SHLF.scale(24),
            ImageLoader.getAsImage(TechnicianIcons.SUPPORT_TECH_PROFILE),
            ImageLoader.getAsImage(TechnicianIcons.SUPPORT_TECH_PROFILE),
            null);
      avatarPanel.setBackground(null);
      avatarPanel.setDrawBorder(false);

      technicianInfoTitle = new JWrapLabel(Language.get("ACTIVE_TECH"));
      technicianInfoTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
      technicianInfoTitle.setFont(SHStyle.mediumFont);
      technicianNameLabel = new JWrapLabel();

      // The outer panel supplies the padding around the rounded card; the card itself is the inner
      // panel built below.
      technicianInfoPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10,
            10, 10));

      Color innerColor = SHStyle.PANEL_BACKGROUND_DARK;
      // The outer colour is passed as a supplier, so the border reads technicianInfoPanel's
      // background whenever it asks for it rather than fixing it at construction.
      ImprovedRoundRectBorder rectBorder = new ImprovedRoundRectBorder(
            innerColor, () -> technicianInfoPanel.getBackground(), innerColor);
      rectBorder.setWidth(1);
      ColorPropagatingGBPanel innerPanel = new ColorPropagatingGBPanel();
      innerPanel.setBackground(innerColor);
      innerPanel.setBorder(SHBorderFactory.createCompoundBorder(rectBorder,
            SHBorderFactory.createEmptyBorder(10, 10, 10, 10)));
      // The title spans both columns of the top row, and the avatar and name share the row below;
      // only the name takes spare width.
      innerPanel
            .add(
                  technicianInfoTitle,
                  0,
                  0,
                  2,
                  1,
                  1,
                  0,
                  GridBagConstraints.NORTHWEST,
                  GridBagConstraints.HORIZONTAL,
                  new ScaledInsets(0, 0, 10, 0));
      innerPanel.add(avatarPanel, 0, 1, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
      innerPanel.add(technicianNameLabel, 1, 1, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new ScaledInsets(0, 10, 0, 0));

      technicianInfoPanel.add(innerPanel);
   }

   public void initWith(Customer customer, MachineInfo info, boolean enabled)
   {
      // When called off the event dispatch thread, the call is requeued onto it with the same
      // arguments and returns at once, so the update then happens later and asynchronously.
      if (!SwingUtilities.isEventDispatchThread())
      {
         SwingUtilities.invokeLater(() -> initWith(customer, info, enabled));
         return;
      }
      super.initWith(info, enabled);

      // The remote username wins, and the machine's console user is used only when it is null;
      // customer must be non-null or this throws.
      String user = customer.getRemoteUsername();
      if (user == null)
         user = info.getConsoleUser();
      username.setText(user);

      ResultPair[] details = customer.getDetails();
      // Rows are reused by index, and re-adding a component that is already in the panel only
      // moves it to its new grid cell.
      for (int i = 0; i < details.length; i++)
      {
         SystemSummaryLabel label = getLabel(i);
         SystemSummaryValue value = getValue(i);
         label.setText(details[i].getKey());
         value.setText(details[i].getValue());
         customerInfoPanel.add(label, 0, i, 1, 1, 0, 0, 13, 2);
         customerInfoPanel.add(value, 1, i, 1, 1, 1, 0, 17, 2);
      }
      // Rows beyond the new detail count are taken out of the panel but stay cached; e.g. going
      // from 5 details to 3 reuses rows 0 to 2 and removes rows 3 and 4.
      for (int i = details.length; i < customerInfoLabels.size(); i++)
      {
         customerInfoPanel.remove(customerInfoLabels.get(i));
         customerInfoPanel.remove(customerInfoValues.get(i));
      }
      customerInfoPanel.revalidate();
      customerInfoPanel.repaint();
   }

   /**
    * Returns the cached label for index i, first appending new labels until the list holds i + 1
    * entries; initWith asks in ascending order, so that is usually one new label.
    */
   private SystemSummaryLabel getLabel(int i)
   {
      if (customerInfoLabels.size() > i)
         return customerInfoLabels.get(i);
      for (int ii = customerInfoLabels.size(); ii < i + 1; ii++)
      {
         customerInfoLabels.add(new SystemSummaryLabel());
      }
      return customerInfoLabels.get(i);
   }

   private SystemSummaryValue getValue(int i)
   {
      if (customerInfoValues.size() > i)
         return customerInfoValues.get(i);
      for (int ii = customerInfoValues.size(); ii < i + 1; ii++)
      {
         customerInfoValues.add(new SystemSummaryValue());
      }
      return customerInfoValues.get(i);
   }

   @Override
   protected int getSelectedScreen()
   {
      return 0;
   }

   public void setTechnicianDetails(int technicianID, String technicianDisplayName, String technicianIPAddress)
   {
      // A null display name hides the whole technician card; any non-null name shows it again.
      if (technicianDisplayName == null)
      {
         technicianInfoPanel.setVisible(false);
         return;
      }
      technicianInfoPanel.setVisible(true);

      // With an address, HTML is used to append it in grey parentheses after the name.
      if (technicianIPAddress != null)
         technicianNameLabel
               .setText("<html>" + technicianDisplayName + " <font color='" + "#8A8A8A"
                     + "'>(" + technicianIPAddress + ")</font>");
      else
         technicianNameLabel.setText(technicianDisplayName);
   }
}
