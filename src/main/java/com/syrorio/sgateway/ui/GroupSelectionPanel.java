/*
 * Swaps the content of one root panel between a connecting indicator and a group picker, and
 * reports the chosen group back to a GroupPickerParent. pickGroup shows the indicator on the Swing
 * event thread and starts PickGroupThread. That thread gets the group list either from the IPC
 * handler or by logging in with a TechClient, prompting for credentials and second-factor codes as
 * needed. On success the picker is built on the event thread; on failure or cancellation the
 * parent returns to its configuration view. The done and cancel buttons set selectedGroup, pass it
 * to the parent on done, and switch back to the configuration view.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.sgateway.config.Server;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.login.TechLoginHandler;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.tech.TechHelpUIIPCHandler;
import com.syrorio.shelp.tech.authentication.TOTPCodeEntryGlassDialog;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.RoundBorderPanel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class GroupSelectionPanel implements ActionListener {

  /**
   * Its children are removed and replaced each time the view changes, so it is the only component
   * callers should embed.
   */
  private JPanel rootComponent = new JPanel();

  /**
   * The service configuration window the picker slides over.
   */
  public interface GroupPickerParent {
    public Server getSelectedServerOrFirstOption();
    public void switchToConfigView();
    public void setSelectedGroup(String[] selectedGroup);
  }

  private GroupPickerParent sgConfigureDialog; // parentDialog
  /**
   * Written by the background thread; null after a failed or cancelled fetch.
   */
  public String[][] groups = null;
  private JButton cancel;
  private JButton done;
  private GbPanel buttonsPanel;

  protected SimpleMachineGroupList groupTreePanel;

  private String[] selectedGroup;
  /**
   * When set, this client is used for the group list instead of a fresh login, and it is left
   * connected afterwards.
   */
  private TechClient tc = null;

  public JPanel getRootComponent(){
    return rootComponent;
  }

  public GroupSelectionPanel(GroupPickerParent sgDialog) {
    sgConfigureDialog = sgDialog;
    initUI();
  }

  private void initUI()
  {
    done = new JButton(Language.get("GROUP_CHOOSE_OK"));
    cancel = new JButton(Language.get("CANCEL"));

    // Built once and reused under every picker shown later.
    buttonsPanel = new GbPanel(new ScaledInsets(3,3,3,3));
    buttonsPanel.add(cancel,     0,0,1,1, 1, 1,GridBagConstraints.EAST,  GridBagConstraints.NONE);    
    buttonsPanel.add(done,       1,0,1,1, 1, 1,GridBagConstraints.WEST,  GridBagConstraints.NONE);
    SHButtonUI.makeButtonBlue(done);

    cancel.addActionListener(this);
    done.addActionListener(this);

  }

  /**
   * Returns at once; the result arrives later through the parent callbacks.
   */
  public void pickGroup() 
  {
    showConnecting();
    PickGroupThread pgt = new PickGroupThread();
    pgt .start();
  }

  private void showConnecting()
  {
    // Posted to the event thread because Swing components must only be changed there.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        rootComponent.removeAll();
        rootComponent.setLayout(new BorderLayout());
        JLabel connectingLabel = new JLabel(Language.get("CONNECTING"));
        connectingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        ArrowedProgressBar apb = new ArrowedProgressBar();
        GbPanel progressPanel = new GbPanel(new ScaledInsets(3,3,3,3));
        progressPanel.add(apb.getRootComponent(),                             0,0,1,1, 0, 0,GridBagConstraints.EAST,  GridBagConstraints.NONE);    
        progressPanel.add(connectingLabel,                              1,0,1,1, 0, 0,GridBagConstraints.WEST,  GridBagConstraints.NONE);
        rootComponent.add(BorderLayout.CENTER, progressPanel);
        apb.on();
        rootComponent.revalidate();
        rootComponent.repaint();
      }
    });
  }

  class PickGroupThread extends Thread {

    public PickGroupThread (){
      super();
    }

    /**
     * Runs off the event thread, so the blocking login and network calls do not freeze the UI.
     */
    public void run(){

      //server used to get machine group list
      Server server = sgConfigureDialog.getSelectedServerOrFirstOption();
      try {
        // groups is a field, so if this throws it is cleared and the error is shown before
        // returning to the config view.
        groups = getServersGroups(server);
      } catch (Exception e1) {
        // The error dialog is shown and groups is cleared, so the null check below handles failure
        // the same way as cancellation.
        e1.printStackTrace();
        groups = null;
        SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer((Component) sgConfigureDialog), e1.getMessage(), Language.get("ERROR_WHILE_CONNECTING"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
      }

      //User canceled
      if (groups == null) {
        // getServersGroups returns null when the user dismissed the login prompt.
        selectedGroup = null;
        sgConfigureDialog.switchToConfigView();
        return;
      }

      showGroupPicker(groups);
    }
  }

  public void showGroupPicker (final String[][] groups)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // A new list is built from the fetched groups each time, replacing any earlier picker.
        groupTreePanel = new SimpleMachineGroupList(groups);        
        rootComponent.removeAll();
        rootComponent.setLayout(new BorderLayout());

        RoundBorderPanel border = new RoundBorderPanel(Language.get("GROUP_CHOOSE_DIALOG_TITLE"));
        border.setLayout(new GridLayout(1,1));
        border.add(groupTreePanel.getRootComponent());

        rootComponent.add(BorderLayout.CENTER, border);
        rootComponent.add(BorderLayout.SOUTH, buttonsPanel);
        rootComponent.revalidate();
        rootComponent.repaint();
      }
    });

  }

  private String[][] getServersGroups(Server server) throws Exception {

    TechCredentials creds;
    boolean isConnected, first, previousPasswordIncorrect;

    // When the IPC handler exists, the list comes from it and no login is attempted.
    if (TechHelpUIIPCHandler.INSTANCE != null) {
      return TechHelpUIIPCHandler.INSTANCE.getGroupList();
    }

    creds = new TechCredentials();
    creds.setUsername(Language.get("DO_NOT_TRANSLATE_DEFAULT_USERNAME"));
    isConnected = false;
    first = true;
    RootPaneContainer rpc = SwingUtil.getRootPaneContainer((Component) sgConfigureDialog);

    // An email address means a two-tier code is sent there, so the matching entry dialog is used;
    // otherwise a TOTP code is requested.
    TechClientAdapter techClientAdapter = new TechClientAdapter(){
      public TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String techEmailAddress, boolean allowRemember) throws TwoTierCodeEntryGlassDialog.SwitchUserException{
        if (techEmailAddress != null) {
          TwoTierCodeEntryGlassDialog dialog = new TwoTierCodeEntryGlassDialog(rpc, showIncorrectWarning, techEmailAddress, allowRemember);
          return dialog.getCode();
        } else {
          TOTPCodeEntryGlassDialog dialog = new TOTPCodeEntryGlassDialog(rpc, showIncorrectWarning, allowRemember);
          return dialog.getCode();
        }
      }
    };

    previousPasswordIncorrect = false;

    TechClient client = tc;
    // Skipped when a client was supplied. Otherwise it repeats the login prompt until a client
    // connects or the user cancels. first is true only for the first prompt, and
    // previousPasswordIncorrect tells the next prompt that the last password was wrong.
    while (client == null && !isConnected) {

      creds = TechLoginHandler.requestLoginCredentials(rpc,creds,
          SHJWUtil.getUpdateURLProtocol() + "://" +server.getHostname()+":"+server.getPort(),first, previousPasswordIncorrect);

      if (creds == null)
        return null;

      first = false;
      try {
        // The session token is reset before each attempt so a fresh session is requested.
        creds.setSessionToken(TechClient.NULL_SESSION_ID);
        client        = new TechClient(Language.DEFLANG_ID, Language.DEFLANG, server.getHostname(), server.getPort(), creds, false, techClientAdapter);
        isConnected   = true;
      } catch (Throwable t) {
        System.out.println("[TechUI] Login failed - " + t);
        t.printStackTrace();
        // A wrong password loops back without an error dialog; any other failure shows its message
        // before prompting again.
        previousPasswordIncorrect = (t instanceof TechClient.WrongPasswordException);
        if (!previousPasswordIncorrect) {
          SHGlassOptionPane.showErrorDialog(rpc, t.getMessage(), Language.get("ERROR_WHILE_CONNECTING"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
        }
        // Clears the password so the next prompt does not reuse it.
        creds.setPassword(null);
        isConnected   = false;
      }
    }

    // The finally block disconnects only a client created in this method, whether or not the fetch
    // throws.
    try {
      return client.getEntireMachineGroupList();
    } finally {
      // A client made here is used for this list only.
      if (client != tc)
        client.disconnect("group list fetched");
    }

  }

  @Override
  public void actionPerformed(ActionEvent e) {

    if (e.getSource() == done){
      // groupTreePanel exists here because the done button is only shown inside the picker.
      selectedGroup = groupTreePanel.getSelectedGroup();
      sgConfigureDialog.setSelectedGroup(selectedGroup);
    }
    else{
      // Any other source, that is cancel, clears the selection without passing a group to the
      // parent.
      selectedGroup = null;
    }
    sgConfigureDialog.switchToConfigView();
  }

  public void setTechClient(TechClient tc) {
    this.tc = tc;
  }

}
