/*
 * An admin subsection that explains the business feature set and offers a button for the online
 * guide and a button to start, extend or restart a trial. updateConfig works out the licence or
 * trial state, then sets the status text shown as the right title, its colour, and the trial
 * button's label, icon and enabled state. It runs on loadFrom and again after every trial button
 * press. The feature key, explanation, guide URL and title are each read through their own public
 * method.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

import dortanix.jwutils.JWSystem;

import utils.site.transact.TrialUtil;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JMultiLineLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class BusinessFeatureSet extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener
{
  private JButton gettrial;

  private JButton more;

  private JPanel buttonsPanel;
  
  private String status;

  protected void initUI()
  {
    GbPanelWrapper wrap = new GbPanelWrapper(rootComponent, new Insets(1, 3, 9, 0));

    // Caps the preferred width at 500 but keeps the height: a preferred width of 800 becomes 500,
    // while 300 stays 300.
    JMultiLineLabel label = new JMultiLineLabel()
    {
      public Dimension getPreferredSize()
      {
        Dimension up = super.getPreferredSize();
        return new Dimension(Math.min(500, up.width), up.height);
      }
    };
    
    label.addPara(getExplanation());

    gettrial = new JButton();

    more = new JButton(Language.get("ONLINE_GUIDE"), ImageLoader.getImageIcon("images/svg/general/book.svg,16"));

    // The label's large weights give it nearly all spare space; the button column has weightx 0,
    // so it stays as narrow as its buttons need.
    wrap.add(label, 0, 0, 1, 1, 100, 1000, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);

    // One row with two equal cells and a 6-pixel gap, so the guide and trial buttons always have
    // the same width.
    buttonsPanel = new JPanel(new GridLayout(1, 2, 6, 6));
    buttonsPanel.add(more);
    buttonsPanel.add(gettrial);
    wrap.add(buttonsPanel, 1, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

    more.addActionListener(this);
    gettrial.addActionListener(this);
  }

  public void updateConfig()
  {
    
    boolean fullyLicensed = false;
    // Counts as fully licensed only when a licence is loaded, the feature is FEATURE_BIZ, and the
    // licence is a version 2 business or enterprise licence.
    if(AdminPanel.LOADED_LICENSE!=null && getTuFeature().equals(TrialUtil.FEATURE_BIZ))
    {
      fullyLicensed = AdminPanel.LOADED_LICENSE.isVersion2Business() || AdminPanel.LOADED_LICENSE.isVersion2Enterprise();
    }

    if(fullyLicensed)
    {
      gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
      gettrial.setText(Language.get("TRIAL_NOW"));    
      gettrial.setEnabled(false);
      status=Language.get("STATUS_LICENSED");
      setRightTitleGreen();
      updateTitleLabels();
    }
    else
    {
      // Trial state is read from the folder shared by all app versions.
      TrialUtil tu = new TrialUtil(JWSystem.getAllAppVersionsSharedFolder());
      if (tu.hasTrialStarted(getTuFeature()))
      {
        int daysLeft = tu.trialDaysLeft(getTuFeature());
        // Zero days or fewer counts as expired; for example, 3 days left shows the trialling
        // status with 3 and an Extend button.
        if (daysLeft <= 0)
        {  
          status=Language.get("STATUS_EXPIRED");
          setRightTitleRed();
          updateTitleLabels();
          gettrial.setText(Language.get("RESTART_TRIAL"));    
          gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
        }
        else
        {
          status=Language.get("STATUS_TRIALLING", new Object[]{daysLeft});
          setRightTitleYellow();
          updateTitleLabels();
          gettrial.setText(Language.get("EXTEND_TRIAL"));
          gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
        }
      }
      else
      {
        // A null status makes getRightTitle return null, so no status is shown while no trial has
        // started.
        status=null;
        updateTitleLabels();
        gettrial.setText(Language.get("TRIAL_NOW"));    
        gettrial.setIcon(ImageLoader.getImageIcon("images/svg/general/clock-darker.svg,16"));
      }
      
      // Each unlicensed branch ends here with the button enabled; only the licensed branch
      // disables it.
      gettrial.setEnabled(true);
    }
  }

  public String getTuFeature()
  {
    return TrialUtil.FEATURE_BIZ;
  }
  
  public String getTitle()
  {
    return Language.get("BUSINESS_SET");
  }

  public String getExplanation()
  {
    return Language.get("BUSINESS_EXPLAIN");  
  }

  /**
   * Returns the status set by the last updateConfig; it is null before the first call.
   */
  public String getRightTitle()
  {
    return status;
  }

  public String getGuideURL()
  {
    return SHWebsiteURLUtil.getBusinessEnterpriseGuideURL();
  }

  public void loadFrom(ServerConfig config)
  {
    updateConfig();
  }

  public void saveTo(ServerConfig config)
  {
    
  }

  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();

    // Compared by identity with the two button fields.
    if (src == more)
    {
      try
      {
        Browser.openURL(new URL(getGuideURL()));
      }
      catch (Exception x)
      {
        x.printStackTrace();
      }
    }
    else if(src == gettrial)
    {
      try
      {
        TrialUtils.getTrialNow(SwingUtil.getRootPaneContainer(rootComponent),techClient, getTuFeature());
      }
      catch (Exception x)
      {
        x.printStackTrace();
      }
      // Runs even if the trial request threw an exception, so the status always reflects the
      // latest trial state.
      updateConfig();
    }
  }
}
