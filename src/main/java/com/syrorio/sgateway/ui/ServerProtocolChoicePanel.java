/*
 * Builds a Swing form where the user picks a scheme from a combo box and types a host, then joins
 * the two into a server URL through getFullAddress. The constructor can take an existing URL: it
 * parses the URL into a preselected scheme and host text, then lays out optional title and example
 * rows, the combo and field row, and an optional SSL warning row on one grid panel. Typing in the
 * field or leaving it moves a typed scheme prefix into the combo and pushes the current validity
 * to the root panel's dialog handler as the OK button state. Choosing HTTPS shows the warning and
 * grows the enclosing window, and leaving HTTPS shrinks it back.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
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
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DelegateHandler;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/*
    Creates a server URL, by combining a protocol (http or udp) and a host (www.mycompany.com)
 */
@SuppressWarnings({"serial", "rawtypes"})
public class ServerProtocolChoicePanel implements HierarchyListener
{
    // Each Protocol pairs the prefix that getFullAddress prepends (shortName) with the text shown
    // in the open dropdown (longName).
    final static Protocol UDP = new Protocol("udp://", "UDP (" + Language.get("RECOMMENDED") + ")  ");
    final static Protocol HTTP = new Protocol("http://", "HTTP  ");
    final static Protocol HTTPS = new Protocol("https://", "HTTPS  ");

    // Order matters because initUI selects by index: UDP must be index 0, HTTP 1 and HTTPS 2 here,
    // and HTTP 0 and HTTPS 1 in PROTOCOLS.
    private final static Protocol[] PROTOCOLS_UDP = new Protocol[] {UDP, HTTP, HTTPS};
    private final static Protocol[] PROTOCOLS = new Protocol[] {HTTP, HTTPS};

    private JLabel titleLabel;

    // The hosting dialog gets this root panel; once the dialog installs its handler, OK is set at
    // once from the current address, so an edited URL that is already valid starts with OK
    // enabled.
    public class DialogGbPanel extends GbPanel implements DelegateHandler
    {
        /**
         * Stays null until setDialogHandler is called; updateEnabled skips the update while it is
         * null.
         */
        private DialogHandler dialogHandler;

        public DialogGbPanel(ScaledInsets insets)
        {
            super(insets);
        }

        public void setDialogHandler(DialogHandler handler)
        {
            dialogHandler = handler;

            if(dialogHandler != null) {
                dialogHandler.setOkEnabled(ServerProtocolChoicePanel.this.isValid());
            }
        }
    }

    private DialogGbPanel rootComponent = new DialogGbPanel(new ScaledInsets(0, 0, 0, 0));
    private boolean supportsUDP;
    private JTextField address;
    private JComboBox protocolBox;
    private JLabel warningLabel;

    public String getFullAddress()
    {
        Protocol p = (Protocol) protocolBox.getSelectedItem();
        return p.shortName + address.getText().trim();
    }

    public JComponent getFocusComponent()
    {
        return address;
    }

    public DialogGbPanel getRootComponent()
    {
        return rootComponent;
    }

    public ServerProtocolChoicePanel(boolean supportsUDP) {
        this(supportsUDP, null);
    }

    public ServerProtocolChoicePanel(boolean supportsUDP, String urlToEdit)
    {
        this(supportsUDP, urlToEdit, true, true, true);
    }

    // supportsUDP must be stored before initUI runs, because it chooses the combo contents and the
    // index mapping; each show flag decides whether its row is added to the grid.
    public ServerProtocolChoicePanel(boolean supportsUDP, String urlToEdit,
            boolean showTitle, boolean showExample, boolean showSSLWarning)
    {
        this.supportsUDP = supportsUDP;
        initUI(urlToEdit, showTitle, showExample, showSSLWarning);
    }

    /**
     * Listens to keys typed in the address field.
     */
    public void addKeyListener(KeyListener listener)
    {
        address.addKeyListener(listener);
    }

    // Valid means the text is non-empty and does not start with either of two fixed host prefixes;
    // the text is tested untrimmed.
    public boolean isValid()
    {
        return !address.getText().isEmpty() && !address.getText().startsWith("vendor-site.example")
                && !address.getText().startsWith("www.vendor-site.example");
    }

    private void showWarning()
    {
        warningLabel.setVisible(true);
    }

    private void hideWarning()
    {
        warningLabel.setVisible(false);
    }

    // Only the scheme and colon are tested, so "udp:host" without slashes also matches.
    private boolean isUDP(String urlToEdit)
    {
        return urlToEdit.startsWith("udp:");
    }

    private boolean isHTTP(String urlToEdit)
    {
        return urlToEdit.startsWith("http:");
    }

    private String getAddressFrom(String urlToEdit)
    {
        int index = urlToEdit.indexOf("://");
        if(index >= 0) {
            index += 3;
            return urlToEdit.substring(index);
        } else {
            return "";
        }
    }

    private void initUI(String urlToEdit, boolean showTitle, boolean showExample, boolean showSSLWarning)
    {
        rootComponent.addHierarchyListener(this);

        // Pixel height added to or removed from the enclosing window as the SSL warning row
        // appears or disappears.
        final int diff = 18;

        if (supportsUDP) {
            protocolBox = new SHNakedComboBox<>(PROTOCOLS_UDP);
        }
        else {
            protocolBox = new SHNakedComboBox<>(PROTOCOLS);
        }
        protocolBox.setRenderer(new ProtocolListRenderer());

        if (urlToEdit != null) {
            if (supportsUDP) {
                if (isUDP(urlToEdit)) {
                    protocolBox.setSelectedIndex(0);
                }
                else if (isHTTP(urlToEdit)) {
                    protocolBox.setSelectedIndex(1);
                }
                else {
                    protocolBox.setSelectedIndex(2);
                }
            } else {
                if (isHTTP(urlToEdit)) {
                    protocolBox.setSelectedIndex(0);
                }
                else {
                    protocolBox.setSelectedIndex(1);
                }
            }
        }

        // oldSelection lets the window resize only on a move into or out of HTTPS, not when HTTPS
        // is chosen again; it starts null, so the first HTTPS event after construction grows the
        // window.
        protocolBox.addActionListener(new ActionListener() {
            Object oldSelection = null;
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // resize to compensate for selected object
                if (protocolBox.getSelectedItem() == HTTPS) {
                    showWarning();
                    if (oldSelection != HTTPS) {
                        Container dialog = getDialog();
                        Dimension size = dialog.getSize();
                        size.height += diff;
                        dialog.setSize(size);
                    }
                }
                else {
                    if (oldSelection == HTTPS) {
                        Container dialog = getDialog();
                        Dimension size = dialog.getSize();
                        size.height -= diff;
                        dialog.setSize(size);
                    }

                    hideWarning();
                }
                // Recorded after resizing so the next event compares against it; focus then
                // returns to the address field so typing can continue.
                oldSelection = protocolBox.getSelectedItem();
                address.requestFocusInWindow();
            }
        });

        // The combo listener above refers to address, which is safe because the listener runs only
        // on later events, after this assignment.
        address = new JTextField();
        RequestFocusListener requestFocusListener = new RequestFocusListener();
        address.addAncestorListener(requestFocusListener);
        address.addHierarchyListener(requestFocusListener);
        address.addFocusListener(new AutoDetectProtocolListener());
        address.addKeyListener(new AutoDetectProtocolKeyListener());
        if (urlToEdit != null) {
            String addressText = getAddressFrom(urlToEdit);
            address.setText(addressText);
            // Selecting the whole host text lets the user replace it just by typing.
            address.setSelectionStart(0);
            address.setSelectionEnd(addressText.length());
        }

        final JLabel exampleLabel = new JLabel(Language.get("EXAMPLE") + ": http://www.myserver.com:443");
        exampleLabel.setFont(exampleLabel.getFont().deriveFont(SHStyle.EXAMPLE_TEXT_FONT_SIZE));
        exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        warningLabel = new JLabel();
        warningLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        warningLabel.setVerticalTextPosition(SwingConstants.TOP);
        warningLabel.setHorizontalAlignment(SwingConstants.LEFT);
        warningLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
        warningLabel.setText("The server must have a valid SSL certificate installed.");
        // Measured while the text is set and before hiding, so the panel can be widened to fit the
        // warning even while it is invisible.
        Dimension warningLabelWidth = warningLabel.getPreferredSize();
        hideWarning();

        // Y counts grid rows and grows only when an optional row is added, so later rows move up
        // when earlier ones are skipped.
        int Y = 0;
        if (showTitle) {
            titleLabel = new JLabel(Language.get("PLEASE_ENTER_SG_WEB_ADDRESS"));
            rootComponent.add(titleLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        }

        if (showExample) {
            rootComponent.add(exampleLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new ScaledInsets(5, 0, 0, 0));
        }
        // Combo and field share one row; weight 0 against 1000 gives almost all extra width to the
        // field, and the top inset is 10 only when a title or example row sits above.
        rootComponent.add(protocolBox, 0, Y, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new ScaledInsets(!showTitle && !showExample ? 0 : 10, 0, 2, 0));
        rootComponent.add(address, 1, Y++, 1, 1, 1000, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(!showTitle && !showExample ? 0 : 10, 2, 2, 0));
        if (showSSLWarning) {
            rootComponent.add(warningLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new ScaledInsets(1, 2, 0, 0));
        }

        Dimension preferredSize = rootComponent.getPreferredSize();
        // Width is the larger of the warning label and the laid-out panel plus a scaled 100-pixel
        // margin, e.g. 300 and 250 give 300 plus the margin.
        preferredSize.width = Math.max(warningLabelWidth.width, preferredSize.width) + SHLF.scale(100);
        rootComponent.setPreferredSize(preferredSize);

        address.addAncestorListener(new RequestFocusListener());
    }

    // Walks up the parent chain to the first internal frame, frame or dialog, and returns null
    // when the panel sits in none of these.
    private Container getDialog()
    {
        Container dialog = rootComponent.getParent();
        while(dialog != null) {
            if(dialog instanceof JInternalFrame || dialog instanceof Frame || dialog instanceof Dialog) {
                return dialog;
            }
            dialog = dialog.getParent();
        }
        return null;
    }

    static class Protocol
    {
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
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(value != null) {
                Protocol p = (Protocol) value;
                if(index == -1) { // display selection
                    label.setText(p.shortName);
                } else {
                    label.setText("  " + p.longName);
                }
                label.setFont(list.getFont());
            }
            return this;
        }
    }

    class AutoDetectProtocolListener extends FocusAdapter
    {
        @Override
        public void focusLost(FocusEvent e)
        {
            detectProtocol();
        }
    }

    // Runs detectProtocol on every key release, then maps Enter to OK when the address is valid
    // and Escape to cancel, through the root panel's dialog handler.
    class AutoDetectProtocolKeyListener extends KeyAdapter
    {
        @Override
        public void keyReleased(KeyEvent e)
        {
            detectProtocol();
            if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                if(isValid()) {
                    rootComponent.dialogHandler.okPressed();
                }
            } else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                rootComponent.dialogHandler.cancelPressed();
            }
        }
    }

    private void updateEnabled()
    {
        if(rootComponent.dialogHandler != null) {
            rootComponent.dialogHandler.setOkEnabled(isValid());
        }
    }

    private void detectProtocol()
    {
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
            if (supportsUDP) {
                protocolBox.setSelectedItem(UDP);
            }
            else {
                protocolBox.setSelectedItem(HTTP);
            }
        }
        updateEnabled();
    }

    // Registered on the root panel in initUI, so the OK state is refreshed when the panel is added
    // to or moved within a window.
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
        updateEnabled();
    }
}
