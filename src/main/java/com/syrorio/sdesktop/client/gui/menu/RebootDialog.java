/*
 * Asks whether to reboot the remote machine normally or in safe mode, with an option to force it.
 * The constructor stores the remote OS flags, loads the saved force setting, then builds and shows
 * the UI. A click on reboot or safe mode sets the matching flag, takes force from the checkbox,
 * saves it for Windows or Linux, and hides the dialog. Callers read doReboot, doSafeModeReboot and
 * force afterwards, and cancel leaves both flags false.
 */
package com.syrorio.sdesktop.client.gui.menu;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RebootDialog extends ScaledGlassDialog implements ActionListener {

  private JButton rebootButton;
  private JButton rebootSafeModeButton;
  private JButton cancelButton;
  private JWrapLabel descriptionLabel;
  private JLabel iconLabel;
  private JLabel titleLabel;

  private boolean remoteOSIsWindows;
  private boolean remoteOSIsLinux;
  private boolean remoteOSIsMacOS;
  private boolean showWarning;
  
  private boolean doRebootSafeMode = false;
  private boolean doReboot = false;

  private JCheckBox forceBox;
  private boolean force = false;

  public RebootDialog(RootPaneContainer rootPane, 
                      boolean remoteOSIsWindows, 
                      boolean remoteOSIsLinux, 
                      boolean remoteOSIsMacOS, 
                      boolean showWarning) {
    // The width grows by 100 when the warning is shown, so it is 580 with the warning and 480
    // without; the height is 210.
    super(rootPane, 380 + (showWarning?100:0) + 100, 210, true,true,false);
    this.setTitle(Language.get("REBOOT_TITLE"));

    this.remoteOSIsWindows = remoteOSIsWindows;
    this.remoteOSIsLinux = remoteOSIsLinux;
    this.remoteOSIsMacOS = remoteOSIsMacOS;
    this.showWarning = showWarning;

    // If reading the stored setting fails, the error is printed and force stays false.
    try {
      force = SessionProperties.INSTANCE.getBooleanProp("f_rbt",false);
    } catch(Throwable t) {
      t.printStackTrace();
    }

    initUI();
  }

  private void initUI() {
    GbPanel main = new GbPanel(new ScaledInsets(2,2,2,2));
    main.setBorder(SHBorderFactory.createEmptyBorder(20,20,20,20));

    rebootButton = new JButton(Language.get("RESTART"));
    rebootSafeModeButton = new JButton(Language.get("REBOOT_SAFE_MODE"));
    cancelButton = new JButton(Language.get("CANCEL"));
    forceBox = new JCheckBox(Language.get("FORCE_REBOOT"));
    // The checkbox starts from the saved setting, so the last choice is offered again.
    forceBox.setSelected(force);

    titleLabel = new JWrapLabel("<html>" + Language.get("REBOOT_TITLE") + "</html>");
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

    // The warning text is two localized parts joined by a space.
    if(showWarning) {
      descriptionLabel = new JWrapLabel("<html>" + Language.get("SG_REBOOT_WARNING_1") + " " + Language.get("SG_REBOOT_WARNING_2") + "</html>");
    } else {
      descriptionLabel = new JWrapLabel("<html>" + Language.get("REBOOT_DIALOG_WARNING") + "</html>");
    }
    
    iconLabel = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.REBOOT_DIALOG));
    iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,10));

    rebootButton.addActionListener(this);
    rebootSafeModeButton.addActionListener(this);
    cancelButton.addActionListener(this);

    rebootButton.addAncestorListener(new RequestFocusListener());

    // Safe mode is offered only for Windows and macOS remotes.
    rebootSafeModeButton.setVisible(remoteOSIsWindows||remoteOSIsMacOS);

    // set description panel up
    GbPanel descriptionPanel = new GbPanel();
    descriptionPanel.add(descriptionLabel, 0,0,1,1,100,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);

    // set the buttons panel up
    GbPanel panel = new GbPanel();
    panel.add(rebootSafeModeButton, 0,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,0,0,10));
    panel.add(cancelButton, 1, 0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(0,0,0,10));
    panel.add(rebootButton, 2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(0,0,0,0));
    SHButtonUI.makeButtonBlue(rebootButton);

    GbPanel buttonsPanel = new GbPanel();
    buttonsPanel.add(panel, 0,0,1,1,1,1,GridBagConstraints.SOUTHEAST,GridBagConstraints.HORIZONTAL);
    
    // set the main gb panel up
    int Y = 0;
    // The icon spans two rows, beside the title and the description.
    main.add(iconLabel, 0,Y,1,2,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE);
    main.add(titleLabel, 1,Y++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,3,10,3));
    main.add(descriptionPanel, 1,Y++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    // The force box is shown only where its value is saved, on Windows and Linux; on macOS it is
    // hidden but still read on click, so force keeps the loaded value there.
    if(remoteOSIsWindows || remoteOSIsLinux) {
      main.add(forceBox, 1,Y++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,0));
    }
    
    // The buttons span both columns in the last row, which is row 2 without the force box and row
    // 3 with it.
    main.add(buttonsPanel, 0,Y++,2,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
    
    getContentPane().add(main);
    this.setVisible(true);
  }

  public boolean force() {
    return force;
  }

  public boolean doReboot() {
    return doReboot;
  }

  public boolean doSafeModeReboot() {
    return doRebootSafeMode;
  }

  
  @Override
  public void actionPerformed(ActionEvent e) {

    // Each branch hides the dialog, so one click decides the outcome and at most one of the reboot
    // flags becomes true.
    if(e.getSource() == rebootButton) {
      force = forceBox.isSelected();
      doReboot = true;

      if(remoteOSIsWindows || remoteOSIsLinux) {
        // The choice is saved only for the systems that show the box, keeping the stored value for
        // the next dialog.
        SessionProperties.INSTANCE.setPropAndSave("f_rbt", Boolean.toString(force));
      }
     
      this.setVisible(false);
    } else if(e.getSource() == cancelButton) {
      this.setVisible(false);
    } else if(e.getSource() == this.rebootSafeModeButton) {
      force = forceBox.isSelected();
      this.doRebootSafeMode = true;
      
      if(remoteOSIsWindows || remoteOSIsLinux) {
        SessionProperties.INSTANCE.setPropAndSave("f_rbt", Boolean.toString(force));
      }
      
      this.setVisible(false);
    }
  }
}
