/*
 * Shows the getting-started screen for a technician client with no usable licence and lets the
 * user upload a licence file to the server. The constructor stores the client, licence mode and
 * UI, then builds the screen; licmode picks the texts and the extra buttons shown beside the
 * upload button. Clicking upload picks a .txt file, reads it on the event thread, creates a
 * please-wait dialog and hands the text to SaveLicenseThread. That thread sends the licence,
 * refreshes the server configuration and management, hides the wait dialog, and shows an error
 * dialog only if a step threw.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.util.PleaseWaitDialog;
import utils.stream.StreamUtils;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class NoLicensePane extends GbPanel implements ActionListener
{
  TechClient client;
  /**
   * actionPerformed compares the event source against this field by identity to recognise the
   * upload click.
   */
  JButton addLicenseButton;
  /**
   * Set on the event thread in actionPerformed and read by SaveLicenseThread, which hides it when
   * the save ends.
   */
  private PleaseWaitDialog pleaseWaitDialog;
  
  GbPanel main;
  
  TechUi techui;
  
  /**
   * 0 selects the new-user texts with a trial button, 1 the trial texts with a buy button, and any
   * other value the old-licence texts with update and trial buttons.
   */
  int licmode;
  
  public NoLicensePane(TechClient tc, int licmode, TechUi techui)
  {
    this.client = tc;
    this.licmode = licmode;
    this.techui = techui;
    initUI();
  }
  
  private void initUI()
  {
    this.setBackground(SHStyle.TECH_BACKGROUND);
    main = new GbPanel(new ScaledInsets(14,14,14,14));
    main.setBackground(this.getBackground());
    this.add(main, 0,0,1,1,100,100,GridBagConstraints.CENTER, GridBagConstraints.NONE);
    
    addLicenseButton = new JButton(Language.get("GETTING_STARTED_UPLOAD"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
    
    JButton maybe = null, maybe2 = null;

    
    String message;
    String submessage;
    
    // pick the texts and extra buttons for the licence mode
    if (licmode==0)
    {
      message = Language.get("GETTING_STARTED_NEW_TITLE");
      submessage = Language.get("GETTING_STARTED_NEW_DESC");
      maybe = MonitoringOnlyUtil.getTrialLicenseButton();
    }
    else if (licmode == 1)
    {
      message = Language.get("GETTING_STARTED_TRIAL_TITLE");
      submessage = Language.get("GETTING_STARTED_TRIAL_DESC");
      maybe = MonitoringOnlyUtil.getBuyLicenseButton();
    }
    else 
    {
      message = Language.get("GETTING_STARTED_OLD_TITLE");
      submessage = Language.get("GETTING_STARTED_OLD_DESC");
      maybe = MonitoringOnlyUtil.getUpdateLicenseButton();
      maybe2 = MonitoringOnlyUtil.getTrialVersionLicenseButton();
    }
    
    // Every branch above sets maybe, so the three-button case applies only to the last branch; all
    // buttons in the bar are made as wide as the widest so they line up.
    if (maybe2 != null)
    {
      SwingUtil.setSizesToWidest(new JComponent[]{addLicenseButton, maybe, maybe2});          
    }
    else if (maybe != null)
    {
      SwingUtil.setSizesToWidest(new JComponent[]{addLicenseButton, maybe});          
    }

    int Y = 0;
    
    // add a faded horizontal line at top and bottom.
    FadedHorizontalLine line1 = new FadedHorizontalLine();
    SwingUtil.setWidth(line1,500);
    FadedHorizontalLine line2 = new FadedHorizontalLine();
    SwingUtil.setWidth(line2,500);
    
    JLabel mainMessageLabel = new JLabel(message);
    
    JTextArea area = new JTextArea();
    area.setText(submessage);
    // The font is copied from the label before the label is enlarged below, so the description
    // keeps the normal size.
    area.setFont(mainMessageLabel.getFont());
    area.setBackground(this.getBackground());
    area.setEditable(false);
    // Disabled and non-editable, so it acts as wrapped static text; its disabled colour is set to
    // the label's normal colour so it is not drawn grayed out.
    area.setEnabled(false);
    area.setWrapStyleWord(true);
    area.setDisabledTextColor(mainMessageLabel.getForeground());
    area.setLineWrap(true);
    
    mainMessageLabel.setFont(mainMessageLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
    mainMessageLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    
    // One row, a column per button, 20-pixel gaps; GridLayout gives every button cell the same
    // size.
    JPanel buttonsBar = new JPanel(new GridLayout(1,0,20,20));
    buttonsBar.setBackground(this.getBackground());
    buttonsBar.add(addLicenseButton);
    if (maybe != null)
      buttonsBar.add(maybe);
    if (maybe2 != null)
      buttonsBar.add(maybe2);

    main.add(new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE)), 0,Y++, 1,1,100,100,GridBagConstraints.CENTER, GridBagConstraints.NONE);
    main.add(line1, 0,Y++, 1,1,100,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);

    main.add(mainMessageLabel, 0,Y++, 1,1,100,100,GridBagConstraints.CENTER, GridBagConstraints.NONE);
    main.add(area, 0,Y++, 1,1,100,100,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    main.add(buttonsBar, 0,Y++, 1,1,100,100,GridBagConstraints.CENTER, GridBagConstraints.NONE);
    main.add(line2, 0,Y++, 1,1,100,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    
    // add action listeners.
    addLicenseButton.addActionListener(this);
  }
  
  

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object o = e.getSource();
    
    if (o == addLicenseButton)
    {
      File licenseFile = SafeJFileChooser.pickFile(this, new String[]{"txt"});
      // Nothing happens when no file is returned.
      if (licenseFile != null)
      {
        try
        {
          FileInputStream fin = new FileInputStream(licenseFile);
          
          // read it in using ISO-8859-1 encoding.
          String licenseData = StreamUtils.readAllAsStringISO88951(fin);
          fin.close();

          // The dialog is created and stored before the thread starts, so the thread finds it in
          // the field when it finishes.
          pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(this), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_SAVING_LICENSE"));
          
          // The server calls run on their own thread so they do not block the event thread.
          new SaveLicenseThread(licenseData).start();
        }
        catch (Throwable t)
        {
          // If reading fails the thread is never started; the stack trace is printed and any wait
          // dialog held in the field is hidden.
          t.printStackTrace();
          if (pleaseWaitDialog!=null)
            pleaseWaitDialog.hideDialog();
        }
      }
    }
  }
  
  /**
   * Runs the licence upload and the server refresh off the event thread, then reports a failure to
   * the user.
   */
  class SaveLicenseThread extends Thread
  {
    private String data;
    public SaveLicenseThread(String licenseData)
    {
      data = licenseData; 
    }
    public void run()
    {
      String error = null;
      try
      {
        // The licence text is sent exactly as read from the file.
        client.putServerLicense(data);

        // lets get the server configuration...
        ArrayList<License> licensesReadFromServer = new ArrayList<License>();
        // A new empty list is created for each run and passed with a null first argument; nothing
        // here reads it afterwards.
        client.fetchServerConfiguration(null, licensesReadFromServer);
        client.updateServerManagement();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // A null message becomes an empty string, so error is still non-null and the failure
        // dialog still appears, only without detail. Example: a message " VALID_LICENSE_EXPIRED "
        // is trimmed and then replaced by the trimmed translated text.
        if (e.getMessage() != null)
          error = e.getMessage().trim();
        else
          error = "";
        error = error.replace("VALID_LICENSE_EXPIRED", Language.get("VALID_LICENSE_EXPIRED").trim());
      }
      if (pleaseWaitDialog != null)
      {
        // The wait dialog is hidden whether the save worked or not.
        pleaseWaitDialog.setVisible(false);
      }
      
      // error stays null only when all three client calls return normally, so success shows no
      // message.
      if (error != null)
      {
        // The translated failure text and the detail are separated by a blank line.
        String htmlError = Language.get("FAILED_SAVE_LICENSE_MSG")+"\n\n"+error;
        SHGlassOptionPane.showErrorDialog(
            SwingUtil.getRootPaneContainer(NoLicensePane.this), 
            htmlError, 
            Language.get("FAILED_SAVE_TITLE"), 
            ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), 
            Language.get("CLOSE")); 
      }
    }
  }
}
