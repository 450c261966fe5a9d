/*
 * An admin subsection with one combo box that chooses the page shown by default: the welcome page
 * or the customer page. loadFrom maps redirectDefaultToWelcomePage = true to index 0 and false to
 * index 1, and saveTo maps back the other way, so the order of the two combo items must stay as it
 * is.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import utils.swing.layout.GbPanelWrapper;

public class AdminWelcomePage extends SubSection implements ValidationKeyListener.ValidationInterface
{
  private JComboBox welcomeBox;
  /**
   * Built with this panel as its callback and added to the combo box as its action listener;
   * because checkEnabled is empty, changing the selection does nothing more here.
   */
  ValidationKeyListener checkBoxListener = new ValidationKeyListener(this);

  @Override
  protected void initUI()
  {
    //Welcome page components
    JLabel welcomeLabel = new JLabel(Language.get("ADMIN_WELCOME_SHOW"));
    welcomeBox = new JComboBox(new String[] { Language.get("ADMIN_WELCOME_SHOW_WELCOME"), Language.get("ADMIN_WELCOME_SHOW_CUSTOMER") });
    welcomeBox.addActionListener(checkBoxListener);
    
    GbPanelWrapper welcomeWrapper = new GbPanelWrapper(rootComponent, new Insets(1, 3, 3, 3));
    welcomeWrapper.add(welcomeLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
    welcomeWrapper.add(welcomeBox, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));


  }

  @Override
  public String getTitle()
  {
    return Language.get("ADMIN_SERVER_WELCOME");
  }

  @Override
  public void loadFrom(ServerConfig config)
  {
    if(config.redirectDefaultToWelcomePage)
      welcomeBox.setSelectedIndex(0);
    else
      welcomeBox.setSelectedIndex(1);
  }

  @Override
  public void saveTo(ServerConfig config)
  {
    // Any index other than 0, including -1 when nothing is selected, saves false.
    if(welcomeBox.getSelectedIndex()==0)
      config.redirectDefaultToWelcomePage=true;
    else
      config.redirectDefaultToWelcomePage=false;
  }

  @Override
  public void checkEnabled()
  {
    
    
  }

}
