/*
 * A modal dialog that lets a technician email an invitation link for the client's virtual server
 * hostname to a named customer. Construction builds the panels, focuses the send button and shows
 * the dialog. Key events on the two text fields enable the send button only while both fields hold
 * text, and Enter or Escape go through the same private dispatcher as button clicks. Sending
 * disables the button, shows a progress status and starts a background thread that asks the client
 * to send the mail. That thread then writes the outcome into the status label and re-enables the
 * button. A main method loads an English translation file and opens the dialog without a client.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.SafeResourceBundle;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.event.ListSelectionEvent;

import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class InvitationStandardGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener {

  /**
   * Send invitation button of the quick send panel.
   */
  private JButton sendEmailInvitationButtonQuick;
  
  /**
   * Email address field of the quick send panel.
   */
  private JTextField emailAddressFieldQuick;
  
  /**
   * Customer name field of the quick send panel.
   */
  private JTextField customerNameQuick;

  /**
   * Status label of the quick send panel.
   */
  private JLabel emailStatusLabelQuick;
  
  /**
   * Quick send panel.
   */
  private RoundBorderPanel quickPanel;

  /**
   * Close-button.
   */
  private JButton bclose;
  
  /**
   * Reference to the technician client.
   */
  private TechClient client;
  
  /**
   * Virtual server hostname.
   */
  private String hostname;

  public InvitationStandardGlassDialog(RootPaneContainer frame, TechClient client) {
    super(frame, 550, 220, true, true, false);
    // With a null client, both hostname and client stay null, so the description built in
    // newQuickSendPanel shows "(null)" after string concatenation.
    if ( client != null ){
      this.hostname = client.getVirtualServerHostname();
      this.client = client;
    }
    setModal(true);
    // initUI must run before initFocus, because initFocus uses the send button that initUI
    // creates.
    initUI();
    initFocus();
    setVisible(true);
  }

  private void initFocus(){
    sendEmailInvitationButtonQuick.requestFocusInWindow();
  }
  
  /**
   * Initialize UI.
   */
  private void initUI() {
    setTitle(Language.get("INVITE_REPOSITORY_TITLE"));

    // This is a static Swing setting, so it makes every popup menu in the JVM heavyweight, not
    // just those in this dialog.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    JPanel repositoryPanel = new JPanel();
    repositoryPanel.setLayout(new BorderLayout());
    // The quick send panel fills the centre and the close button row sits below it.
    repositoryPanel.add("Center", newQuickSendPanel());
    repositoryPanel.add("South", initButtonsPanel());

    getContentPane().setLayout(new BorderLayout(0, 0));
    getContentPane().add("Center", repositoryPanel);
  }

  /**
   * Create the quick send panel.
   * @return quick send panel
   */
  private GbPanel newQuickSendPanel() {
    // The localized description is wrapped in HTML so the label can wrap, and it ends with the
    // hostname in parentheses.
    JWrapLabel invitationDescription = new JWrapLabel("<HTML>" + Language.get("INVITATION_QUICK_DESCRIPTION") + " (" + hostname + ").</HTML>");
    quickPanel = new RoundBorderPanel();
    GbPanelWrapper quickPanelGB = new GbPanelWrapper(quickPanel, new Insets(2, 2, 2, 2));

    sendEmailInvitationButtonQuick = new JButton(Language.get("SEND_INVITATION"));
    emailAddressFieldQuick = new JTextField();
    customerNameQuick = new JTextField();
    emailStatusLabelQuick = new JLabel();
    JLabel customerNameLabel = new JLabel(Language.get("INVITE_CUSTOMER_NAME") + ":");
    JLabel emailAddressLabel = new JLabel(Language.get("EMAIL_ADDRESS") + ":");
    // Quick send button & status updates
    GbPanel emailStatusPanel = new GbPanel();
    emailStatusPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    emailStatusPanel.add(sendEmailInvitationButtonQuick, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
    emailStatusPanel.add(emailStatusLabelQuick, 1, 0, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0));

    // Y is the grid row. Post-increment keeps each label and its field on the same row: row 0
    // holds the name, row 1 the email and row 2 the status panel.
    int Y = 0;
    quickPanelGB.add(customerNameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 2, 5));
    // The 150-pixel right inset leaves the name field narrower than the email field, which uses a
    // 50-pixel right inset.
    quickPanelGB.add(customerNameQuick, 1, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 150));
    quickPanelGB.add(emailAddressLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 10, 2, 2));
    quickPanelGB.add(emailAddressFieldQuick, 1, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 50));
    quickPanelGB.add(emailStatusPanel, 1, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

    // The button starts disabled because both fields are empty, and the key listeners re-evaluate
    // it on each release.
    sendEmailInvitationButtonQuick.setEnabled(false);
    emailAddressFieldQuick.addKeyListener(this);
    customerNameQuick.addKeyListener(this);
    
    // Description above the quick send panel
    GbPanel panel = new GbPanel();
    panel.add(invitationDescription, 0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5));
    // Row 1 is unused, so the quick panel sits directly below the description.
    panel.add(quickPanel, 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3));
    
    sendEmailInvitationButtonQuick.addActionListener(this);
    return panel;
  }


  /**
   * Create buttons panel.
   * @return buttons panel
   */
  private Component initButtonsPanel() {
    bclose = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
    GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 30, 2, 10));
    buttonsPanel.add(bclose, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
    buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 5, 10));

    bclose.addActionListener(this);

    return buttonsPanel;
  }
  
  /**
   * Determines whether enable or disable invitation buttons.
   */
  private void updateEnabled() {
    // Only length is checked, so a field holding just spaces counts as filled.
    if (emailAddressFieldQuick.getText().length() > 0 && customerNameQuick.getText().length() > 0) {
      sendEmailInvitationButtonQuick.setEnabled(true);
    } else {
      sendEmailInvitationButtonQuick.setEnabled(false);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    actionPerformed(o);
  }

  /**
   * Enter sends the invitation, Escape closes the dialog.
   * @param e KeyEvent
   */
  @Override
  public void keyPressed(KeyEvent e) {
    if ( e.getKeyCode() == KeyEvent.VK_ENTER ){
      if ( sendEmailInvitationButtonQuick.isEnabled() ){
        // Enter sends only when the button is enabled, which gives the keyboard the same rule as a
        // click.
        actionPerformed(sendEmailInvitationButtonQuick);
      }
    } else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ){
      actionPerformed(bclose);
    }
  }

  /**
   * Handles the close and send invitation buttons.
   * @param o component
   */
  private void actionPerformed(Object o) {
    // Sources are matched by identity, which lets keyPressed pass the button objects directly
    // instead of a real ActionEvent.
    if (o == bclose) {
      setVisible(false);
    } else if (o == sendEmailInvitationButtonQuick) {
      // Disabling first stops a second send while the thread runs; the thread's finally block
      // re-enables the button.
      sendEmailInvitationButtonQuick.setEnabled(false);
      emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS1") + "...");
      // Both texts are read here on the calling thread, and the sender thread receives these
      // copies rather than the live fields.
      String customerNameText = customerNameQuick.getText();
      String emailAddress = emailAddressFieldQuick.getText();
      new SendQuickEmailThread(customerNameText, emailAddress).start();
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
    // Enter is skipped because pressing it with both fields filled sends and disables the button.
    // Calling updateEnabled on the release would re-enable the button at once while the send is
    // still running.
    if ( e.getKeyCode() != KeyEvent.VK_ENTER ){
      updateEnabled();
    }
  }

  @Override
  public void keyTyped(KeyEvent e) {
  }

  public void valueChanged(ListSelectionEvent e) {
    updateEnabled();
  }

  /**
   * Sends an email invitation containing the invitation URL to the
   * given email address.
   */
  class SendQuickEmailThread extends Thread {
    
    /**
     * The name and address captured when the send started.
     */
    private String name, address;

    public SendQuickEmailThread(String name, String address) {
      super("SendQuickEmailThread");
      this.name = name;
      this.address = address;
    }

    @Override
    public void run() {
      try {
        // The URL is built from the dialog's hostname and then passed with the name and address to
        // the client.
        String url = InvitationURLPanel.getURL(hostname, null);
        client.sendInvitationQuickEmail(name, address, url);
        // The success status is set only if the client call returns without throwing.
        emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS2") + ".");
      } catch (Throwable t) {
        String message = t.getMessage();
        if (message != null) {
          emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS3") + ": " + message);
        } else {
          emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS3") + ".");
        }
      } finally {
        // The button is re-enabled whatever the outcome, even if a field was emptied meanwhile,
        // until the next key release calls updateEnabled.
        sendEmailInvitationButtonQuick.setEnabled(true);
      }
    }
  }

  public static void main(String[] args) throws IOException {
    QuaneVikFrame frame = new QuaneVikFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(700, 500);
    frame.setVisible(true);

    // The translation file is read fully into memory and then wrapped in a byte stream for the
    // bundle.
    InputStream urlin = new FileInputStream("lib/translations/en.txt");
    byte[] tmp = DataUtils.readAll(urlin);
    urlin.close();
    SafeResourceBundle language = new SafeResourceBundle(new ByteArrayInputStream(tmp));
    // The default language must be set before the dialog is built, since every label text comes
    // from Language.get.
    Language.DEFLANG = language;
    
    InvitationConfiguration config = new InvitationConfiguration();
    config.detailsXML = "Company";
    new InvitationStandardGlassDialog(frame, null);
  }
}
