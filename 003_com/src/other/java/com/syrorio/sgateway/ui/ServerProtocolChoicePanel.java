package com.syrorio.sgateway.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import utils.swing.components.SHNakedComboBox;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DelegateHandler;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerProtocolChoicePanel implements HierarchyListener {

  /**
   * shortName is the prefix put in front of the address, and longName is the label shown in the
   * dropdown.
   */
  static final Protocol UDP   = new Protocol("udp://",  "UDP ("+Language.get("RECOMMENDED")+")  ");
  static final Protocol HTTP  = new Protocol("http://", "HTTP  ");
  static final Protocol HTTPS = new Protocol("https://","HTTPS  ");

  /**
   * Order matters because initUI selects by index: UDP must stay at 0, HTTP at 1 and HTTPS at 2
   * here, and HTTP at 0 and HTTPS at 1 in the list without UDP.
   */
  private static final Protocol PROTOCOLS_UDP[] = new Protocol[] { UDP, HTTP, HTTPS };
  private static final Protocol PROTOCOLS[]     = new Protocol[] { HTTP, HTTPS        };

  class DialogGbPanel extends GbPanel implements DelegateHandler
  {

    public DialogGbPanel(ScaledInsets insets)
    {
      super(insets);
    }

    private DialogHandler dialogHandler;

    /**
     * Sets OK right away, so a handler attached after text was entered starts in the right state.
     */
    public void setDialogHandler(DialogHandler handler)
    {
      this.dialogHandler = handler;
      if (dialogHandler != null)
        dialogHandler.setOkEnabled(ServerProtocolChoicePanel.this.isValid());
    }
  }

  private DialogGbPanel rootComponent = new DialogGbPanel(new ScaledInsets(0,0,0,0));
  private boolean supportsUDP;

  private JTextField address;
  private JComboBox protocolBox;
  private JLabel warningLabel;

  public String getFullAddress()
  {
    Protocol p = ((Protocol)protocolBox.getSelectedItem());
    return p.shortName + address.getText().trim();
  }

  public JComponent getFocusComponent()
  {
    return address;
  }

  public GbPanel getRootComponent()
  {
    return rootComponent;
  }

  public ServerProtocolChoicePanel(boolean supportsUDP)
  {
    this.supportsUDP = supportsUDP;
    initUI(null);
  }

  public ServerProtocolChoicePanel(boolean supportsUDP,String hosturlForEdit)
  {
    this.supportsUDP = supportsUDP;
    initUI(hosturlForEdit);
  }

  private boolean isValid()
  {
    return address.getText().length() > 0 && !address.getText().startsWith("vendor-site.example") && !address.getText().startsWith("www." +
        "vendor-site.example");
  }

  private void showWarning()
  {
    warningLabel.setVisible(true);
  }

  private void hideWarning()
  {
    warningLabel.setVisible(false);
  }

  private boolean isUDP(String urltoedit)
  {
    return urltoedit.startsWith("udp:");
  }

  private boolean isHTTP(String urltoedit)
  {
    // "https:" does not start with "http:", so these three prefix checks never match the same URL.
    return urltoedit.startsWith("http:");
  }

  private boolean isHTTPS(String urltoedit)
  {
    return urltoedit.startsWith("https:");
  }

  private String getAddressFrom(String urltoedit)
  {
    int index = urltoedit.indexOf("://");
    if (index >= 0)
    {
      index += 3;
      return urltoedit.substring(index);
    }

    return "";
  }

  private void initUI(String hosturlForEdit) 
  {
    rootComponent.addHierarchyListener(this);

    // Pixel amount the enclosing window grows when HTTPS is picked and shrinks when HTTPS is left,
    // making room for the warning row.
    int diff = 18;

    if (supportsUDP) {
      protocolBox = new SHNakedComboBox (PROTOCOLS_UDP);
    } else {
      protocolBox = new SHNakedComboBox (PROTOCOLS);
    }
    protocolBox.setRenderer(new ProtocolListRenderer());
    // Preselects the protocol of the URL being edited. This runs before the action listener is
    // attached, so it neither shows the warning nor resizes the window.
    if (hosturlForEdit != null) {
      if (supportsUDP) {
        // Anything that is not udp: or http:, https: included, falls to HTTPS at index 2.
        if (isUDP(hosturlForEdit))
          protocolBox.setSelectedIndex(0);
        else if (isHTTP(hosturlForEdit))
          protocolBox.setSelectedIndex(1);
        else
          protocolBox.setSelectedIndex(2);
      }
      else {
        // Without UDP, any URL not starting with http: selects HTTPS at index 1.
        if (isHTTP(hosturlForEdit))
          protocolBox.setSelectedIndex(0);
        else
          protocolBox.setSelectedIndex(1);
      }
    }
    protocolBox.addActionListener(new ActionListener()
    {
      // Previous selection, kept so the window is resized only when the choice moves into or out
      // of HTTPS, not when HTTPS is picked again.
      Object oldSelection = null;
      public void actionPerformed(ActionEvent e)
      {
        if (protocolBox.getSelectedItem() == HTTPS)
        {
          showWarning();
          if (oldSelection != HTTPS)
          {
            // getDialog walks up to the nearest frame, dialog or internal frame, so the panel must
            // already be inside one when the selection changes.
            Container dialog = getDialog();
            Dimension size = dialog.getSize();
            size.height += diff;
            dialog.setSize(size);
          }
        }
        else
        {
          if (oldSelection == HTTPS)
          {
            Container dialog = getDialog();
            Dimension size = dialog.getSize();
            size.height -= diff;
            dialog.setSize(size);
          }

          hideWarning();
        }

        // Recorded after resizing so the next event compares against this choice.
        oldSelection = protocolBox.getSelectedItem();
        // Returns focus to the address field after the combo box has taken it.
        address.requestFocusInWindow();
      }
    });

    address = new JTextField();

    RequestFocusListener requestFocusListener = new RequestFocusListener();
    address.addAncestorListener(requestFocusListener);
    address.addHierarchyListener(requestFocusListener);
    // Both listeners run detectProtocol, so a pasted or typed prefix is moved into the combo box.
    address.addFocusListener(new AutoDetectProtocolListener());
    address.addKeyListener(new AutoDetectProtocolKeyListener());

    // Preloads only the part after "://" and selects all of it, so typing replaces it.
    if (hosturlForEdit != null) {
      String addressText = getAddressFrom(hosturlForEdit);
      address.setText(addressText);
      address.setSelectionStart(0);
      address.setSelectionEnd(addressText.length());
    }

    JLabel exampleLabel = new JLabel (Language.get("EXAMPLE") + ": http://www.myserver.com:443");
    exampleLabel.setFont(exampleLabel.getFont().deriveFont(SHStyle.EXAMPLE_TEXT_FONT_SIZE));
    exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

    warningLabel = new JLabel();
    warningLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    warningLabel.setVerticalTextPosition(SwingConstants.TOP);
    warningLabel.setHorizontalAlignment(SwingConstants.LEFT);
    warningLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
    warningLabel.setText("The server must have a valid SSL certificate installed.");
    // Measured before the label is hidden, and used below to reserve width for the warning even
    // while it is not shown.
    Dimension warningLabelWidth = warningLabel.getPreferredSize();
    hideWarning();

    // The prompt in row 0 and the example in row 1 span both columns. Row 2 puts the combo box
    // beside the address field, whose large weight gives it the spare width. Row 3 holds the
    // warning.
    rootComponent.add(new JLabel (Language.get("PLEASE_ENTER_SG_WEB_ADDRESS")), 0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL);
    rootComponent.add(exampleLabel, 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL);
    rootComponent.add(protocolBox, 0, 2, 1, 1, 0, 1, GridBagConstraints.CENTER,  GridBagConstraints.NONE, new ScaledInsets(10,0,2,0));
    rootComponent.add(address, 1, 2, 1, 1, 1000, 1, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new ScaledInsets(10,2,2,0));
    rootComponent.add(warningLabel, 0,3,2,1,1,1,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(1,2,0,0));

    Dimension preferredSize2 = rootComponent.getPreferredSize();
    // For example, a 300-pixel panel and a 340-pixel warning give a preferred width of 390.
    preferredSize2.width = Math.max(warningLabelWidth.width,preferredSize2.width) + 50;
    rootComponent.setPreferredSize(preferredSize2);

    address.addAncestorListener(new RequestFocusListener());
  }

  private Container getDialog()
  {
    // Returns null when the panel is not yet inside any window.
    Container parent = rootComponent.getParent();
    while (parent != null)
    {
      if (parent instanceof JInternalFrame ||
          parent instanceof Frame ||
          parent instanceof Dialog)
        return parent;
      parent = parent.getParent();
    }

    return null;
  }

  static class Protocol {
    String shortName;
    String longName;

    public Protocol(String shortName, String longName)
    {
      this.shortName = shortName;
      this.longName = longName;
    }
  }

  static class ProtocolListRenderer extends BasicComboBoxRenderer
  {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
    {
      // Index -1 is the closed combo box's own display, which shows the compact prefix; dropdown
      // rows show the indented long name.
      JLabel listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value != null) {
        Protocol p = (Protocol) value;
        if (index == -1)
          listCellRendererComponent.setText(p.shortName);
        else
          listCellRendererComponent.setText("  " + p.longName);
        listCellRendererComponent.setFont(list.getFont());
      }

      // Returns the renderer itself, which the superclass call has already configured.
      return this;
    }
  }

  class AutoDetectProtocolListener implements FocusListener {

    public void focusGained(FocusEvent e) {}

    public void focusLost(FocusEvent e) {
      detectProtocol();
    }
  }

  class AutoDetectProtocolKeyListener implements KeyListener {

    public void keyTyped(KeyEvent e) {}

    public void keyPressed(KeyEvent e) {}

    /**
     * Runs after the key has changed the text, so detection sees the updated field. Enter confirms
     * only when the address passes isValid.
     */
    public void keyReleased(KeyEvent e) {
      detectProtocol();
      if (e.getKeyCode() == KeyEvent.VK_ENTER && isValid()) {
        rootComponent.dialogHandler.okPressed();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        rootComponent.dialogHandler.cancelPressed();
      }
    }
  }

  private void updateEnabled() {
    if (rootComponent.dialogHandler != null)
      rootComponent.dialogHandler.setOkEnabled(isValid());
  }

  private void detectProtocol() {
    String text = address.getText();
    if (text.startsWith("http://")) {
      address.setText(text.substring("http://".length()));
      protocolBox.setSelectedItem(HTTP);
    }
    else if (text.startsWith("https://")) {
      address.setText(text.substring("https://".length()));
      protocolBox.setSelectedItem(HTTPS);
    }
    else if (text.startsWith("udp://")) {
      address.setText(text.substring("udp://".length()));
      if (supportsUDP)
        protocolBox.setSelectedItem(UDP);
      else
        protocolBox.setSelectedItem(HTTP);
    }

    // Runs on every call, even when no prefix was found, so OK tracks each edit.
    updateEnabled();
  }

  public void hierarchyChanged(HierarchyEvent e) {
    updateEnabled();
  }

}
