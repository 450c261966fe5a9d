/*
 * Offers static helpers for licence upsell: a glass dialog with buy and close buttons that opens
 * the buy page when accepted, and factories for buy, update and trial buttons that each open the
 * matching page through SHWebsiteURLUtil. Each factory call builds a new button with its own
 * listener, so callers can place the result directly. A main method shows the dialog over a test
 * frame for manual checking.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;

public class MonitoringOnlyUtil
{
  public static void disallowedPopup(RootPaneContainer parent, Component comp)
  {
    UpsellDialog dialog = new UpsellDialog(parent,new UpsellPane());
    dialog.setBackground(Color.white);
    dialog.showDialog();
    // isOK is read right after showDialog, and the buy page opens only when it reports true;
    // otherwise the method just returns.
    if (dialog.isOK())
    {
      SHWebsiteURLUtil.launchBuyPage();
    }   
  }
  
  
  /**
   * Passes an empty string, 500, and the buy and close texts to PanelGlassDialog, then shows the
   * given panel as the content.
   */
  static class UpsellDialog extends PanelGlassDialog
  {
    public UpsellDialog(RootPaneContainer rootPane, JPanel panel)
    { 
      super(
        rootPane,
        "",
        500,
        Language.get("GETTING_STARTED_BUY"),
        Language.get("CLOSE"));
      this.setContentPanel(panel);
    }
  }
  
  
  public static JButton getBuyLicenseButton()
  {
    JButton buy = new JButton(Language.get("GETTING_STARTED_BUY"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
    buy.addActionListener(new BuyLauncher());
    return buy;
  }

  public static JButton getUpdateLicenseButton()
  {
    JButton buy = new JButton(Language.get("GETTING_STARTED_UPDATE"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
    buy.addActionListener(new UpdateLauncher());
    return buy;
  }
  
  public static JButton getTrialLicenseButton()
  {
    JButton buy = new JButton(Language.get("GETTING_STARTED_GET_TRIAL"), ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
    buy.addActionListener(new TrialLauncher());
    return buy;
  }

  /**
   * Builds the same label, icon and action as getTrialLicenseButton; NoLicensePane uses this one
   * next to the update button.
   */
  public static JButton getTrialVersionLicenseButton()
  {
    JButton buy = new JButton(Language.get("GETTING_STARTED_GET_TRIAL"), ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
    buy.addActionListener(new TrialLauncher());
    return buy;
  }
  
  /**
   * Each launcher ignores the event and only forwards the click to a single SHWebsiteURLUtil page
   * method.
   */
  private static class BuyLauncher implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      SHWebsiteURLUtil.launchBuyPage();
    }
  }
  
  private static class UpdateLauncher implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      SHWebsiteURLUtil.launchUpdatePage();
    }
  }

  private static class TrialLauncher implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      SHWebsiteURLUtil.launchTrialPage();
    }
  }

  
  public static void main(String[] args) throws IOException
  {
    // Translations are loaded first because the dialog's button labels are looked up through
    // Language.get.
    Language.loadTranslations();
    QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
    frame.setSize(700,500);
    frame.setVisible(true);
    disallowedPopup(frame, null);
  }
}
