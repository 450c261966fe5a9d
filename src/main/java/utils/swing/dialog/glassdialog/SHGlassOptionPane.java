package utils.swing.dialog.glassdialog;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.contents.FixedWidthComponent;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.panels.MultiChoiceDialogPanel;
import utils.swing.dialog.panels.OKCancelDialogPanel;

/**
 * Utilities for displaying different variety of modal 'option panes' in a GlassDialog
 *
 */
public class SHGlassOptionPane {

    /**
     * Shows a modal OK/cancel message dialog whose cancel label is taken from the look and feel,
     * and returns true only if the user chose OK.
     */
    public static boolean showOkCancelDialog(final RootPaneContainer rpc,
                                             final String message,
                                             final String title,
                                             final Icon image,
                                             String okButtonText) {
        // The cancel label is read from UIManager, so it follows whatever text the installed look
        // and feel supplies for option panes.
        return showOkCancelDialog(rpc, message, title, image, okButtonText,
                                  UIManager.getString("OptionPane.cancelButtonText"));
    }

    public static boolean showOkCancelDialog(final RootPaneContainer rpc,
                                             final String message,
                                             final String title,
                                             final Icon image,
                                             final String okButtonText, String cancelText) {
        // The result is read right after showDialog, so this depends on showDialog not returning
        // until the modal dialog has closed.
        MessageGlassDialog dialog = MessageGlassDialog.getDecoratedDialog(rpc, message, title, okButtonText, cancelText, image);
        dialog.showDialog();
        return dialog.isOKResult();
    }

    /**
     * This shows a plain message dialog; nothing here treats errors differently.
     */
    public static void showErrorDialog(RootPaneContainer rpc, String message, String title, Icon image,
                                       String okButtonText) {
        showMessageDialog(rpc, message, title, image, okButtonText);
    }

    public static void showMessageDialog(final RootPaneContainer rootp,
                                         final String message,
                                         final String title,
                                         final Icon icon) {
        showMessageDialog(rootp, message, title, icon, UIManager.getString("OptionPane.okButtonText"));
    }

    public static void showMessageDialog(final RootPaneContainer rootp,
                                         final String message,
                                         final String title,
                                         final Icon icon,
                                         final String okText) {
        // When rootp is a Window that is not visible, nothing is shown and the caller gets no sign
        // of it.
        if (!rpcVisible(rootp)) return;

        // The cancel text is null, so only the OK text is passed for the buttons.
        MessageGlassDialog decoratedDialog = MessageGlassDialog.getDecoratedDialog(rootp, message, title, okText, null, icon);
        decoratedDialog.showDialog();
    }

    /**
     * Shows a panel dialog consisting of a user supplied panel, and OK and cancel buttons. The height is set to the preferred height
     *
     * @param rpc         Root panel container to overlay
     * @param panel       Panel to display in overlay
     * @param okButton    Text for OK button
     * @param cancelButton
     * @return true if the user clicked OK
     */
    public static boolean showOkCancelPanelDialog(RootPaneContainer rpc,
                                                  JPanel panel, String title, int width,
                                                  String okButton, String cancelButton) {
        // Panel dialogs are decorated unless the caller asks otherwise.
        return showOkCancelPanelDialog(rpc, panel, title, width, okButton, cancelButton, true);
    }

    public static boolean showOkCancelPanelDialog(RootPaneContainer rpc,
                                                  JPanel panel, String title, int width,
                                                  String okButton, String cancelButton, boolean decorated) {
        PanelGlassDialog pgd = new PanelGlassDialog(rpc, title, width, okButton, cancelButton);
        pgd.setDecorated(decorated);
        pgd.setContentPanel(panel);
        pgd.showDialog();
        return pgd.isOK();
    }

    /**
     * The dialog width is the panel's preferred width at call time, so the panel must report a
     * meaningful preferred size before this is called. Unlike the message dialogs, there is no
     * visibility check on rpc here.
     */
    public static boolean showOkCancelPanelDialog(RootPaneContainer rpc, JComponent panel, String title,
                                                  String okButton, String cancelButton) {
        Dimension d = panel.getPreferredSize();
        PanelGlassDialog pgd = new PanelGlassDialog(rpc, title, d.width, okButton, cancelButton);
        pgd.setContentPanel(panel);
        pgd.showDialog();
        return pgd.isOK();
    }

    public static boolean showOkCancelPanelDialog(RootPaneContainer rpc,
                                                  JComponent panel, String title, Icon icon,
                                                  String okButton, String cancelButton) {
        Dimension d = panel.getPreferredSize();
        PanelGlassDialog pgd = new PanelGlassDialog(rpc, title, d.width, okButton, cancelButton);
        pgd.setIcon(icon);
        pgd.setContentPanel(panel);
        pgd.showDialog();
        return pgd.isOK();
    }

    /**
     * Returns the entered text on OK, or null when rootp is a hidden Window or the user cancels;
     * the caller cannot tell these two cases apart.
     */
    public static String showInputDialog(final RootPaneContainer rootp,
                                         final String message,
                                         final String title,
                                         final Icon icon,
                                         final String okstring,
                                         final String defaultstr) {
        if (!rpcVisible(rootp)) return null;

        //derive the cancel text from the OptionPane
        final TextField textField = new TextField(null, null);
        textField.setDefaultValue(defaultstr);
        textField.setRequired(true);
        CUIField[] field = new CUIField[]{new LabelField(message), textField};

        FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
        cuiPanel.setFields(field);

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okstring,
                                                                  UIManager.getString("OptionPane.cancelButtonText")) {
            // Focus goes to the text field so the user can type straight away.
            @Override
            public JComponent getFocusComponent() {
                return textField.getComponent();
            }
        };
        dialogPanel.setContent(cuiPanel);
        dialogPanel.setIcon(icon);

        // The dialog is a fixed 450 wide, whatever the length of the message.
        final AbstractGlassDialog dialog = new AbstractGlassDialog(rootp, 450, dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);

        // Enter confirms and Escape cancels from inside the text field; both act on key release,
        // not key press.
        textField.getComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    dialog.okPressed();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    dialog.cancelPressed();
                }
            }
        });

        dialog.showDialog();
        if (dialogPanel.isOK()) {
            // results[0] is treated as the text field's value, which holds only while the
            // LabelField adds no entry to the results.
            ResultPair[] results = cuiPanel.getResults(null, true);
            return results[0].getValue();
        }
        return null;
    }

    /**
     * Input dialog without an icon.
     */
    public static String showInputDialog(final RootPaneContainer rootp,
                                         final String message,
                                         final String title,
                                         final String okstring,
                                         final String defaultstr) {
        return showInputDialog(rootp, message, title, null, okstring, defaultstr);
    }

    /**
     * Shows the panel in an undecorated glass dialog of the given (unscaled) width and as tall as
     * the panel wants, and returns at once; the caller closes the returned dialog.
     */
    public static GlassDialog showBorderlessDialog(RootPaneContainer rpc, JComponent panel, String title, int width) {
        GlassDialog dialog = new GlassDialog(rpc, QuaneVikLookAndFeel.scale(width), QuaneVikLookAndFeel.scale(100), true, true, true);
        dialog.setShowDecoration(false);
        dialog.setTitle(title);
        dialog.getContentPane().add(panel);
        panel.setSize(QuaneVikLookAndFeel.scale(width), Short.MAX_VALUE);
        ((JComponent) dialog.getContentPane()).setPreferredSize(new Dimension(QuaneVikLookAndFeel.scale(width), panel.getPreferredSize().height));
        dialog.pack();
        dialog.setVisible(true, false);
        return dialog;
    }

    /**
     * @param rpc The RootPaneContainer to test the visibility of
     * @return True if rpc is a (1) not a Window or (2) and the window is visible
     */
    private static boolean rpcVisible(RootPaneContainer rpc) {
        // Containers that are not Windows are always treated as visible.
        if (rpc instanceof Window) {
            return ((Window) rpc).isVisible();
        }
        return true;
    }

    public static boolean showConfirmDialog(RootPaneContainer rpc, String message, String title, Icon icon,
                                            String okText) {
        return showOkCancelDialog(rpc, message, title, icon, okText);
    }


    /**
     * Uses the panel's preferred width and the look and feel's cancel text, with no icon.
     */
    public static boolean showConfirmDialog(RootPaneContainer rpc, JComponent panel, String title, String okText) {
        return showOkCancelPanelDialog(rpc, panel, title, okText, UIManager.getString("OptionPane.cancelButtonText"));
    }

    /**
     * Displays different message to user and let's them pick which button they want to pick.
     *
     * @param frame
     * @param message
     * @param title
     * @param icon
     * @param options An array of options to offer the user to choose from
     * @return the index of the option they selected
     */
    public static int showChoiceConfirmDialog(final RootPaneContainer frame,
                                              final String message,
                                              final String title,
                                              final Icon icon,
                                              final String[] options) {
        // With a null message the dialog has no content, only the option buttons.
        FixedWidthComponent content = null;
        if (message != null) {
            // The message is rendered as HTML, so newlines are turned into line breaks, and any
            // markup in message is interpreted rather than shown as text.
            FixedWidthLabel messageLabel = new FixedWidthLabel("<html>" + message.replaceAll("\n", "<BR>"));
            messageLabel.setVerticalAlignment(SwingConstants.TOP);
            content = messageLabel;
        }
        return showChoiceConfirmDialog(frame, content, title, icon, options);
    }

    /**
     * Displays different message to user and let's them pick which button they want to pick.
     *
     * @param rootp
     * @param content
     * @param title
     * @param icon
     * @param options An array of options to offer the user to choose from
     * @return the index of the option they selected
     */
    public static int showChoiceConfirmDialog(final RootPaneContainer rootp,
                                              final FixedWidthComponent content,
                                              final String title,
                                              final Icon icon,
                                              final String[] options) {
        MultiChoiceDialogPanel dialogPanel = new MultiChoiceDialogPanel(options);
        dialogPanel.setIcon(icon);

        if (content != null) {
            dialogPanel.setContent(content);
        }
        // Choice dialogs are a fixed 470 wide. Unlike the other dialogs, there is no visibility
        // check on rootp.
        AbstractGlassDialog dialog = new AbstractGlassDialog(rootp, 470, dialogPanel);
        dialog.setShowDecoration(true);
        dialog.setTitle(title);

        dialog.showDialog(true);
        return dialogPanel.getChoice();
    }

    /**
     * Shows a dialog which displays a message to the user and lets them choose between a set of options.
     * It is up to the caller to handle the result.
     *
     * @param rootp
     * @param message
     * @param title
     * @param icon
     * @param options
     * @param defaultOption index selected by default (negative for none)
     * @param okstring
     * @return the index of the option selected by the user, or -1 if the user cancelled
     */
    public static int showOptionDialog(final RootPaneContainer rootp,
                                       final String message,
                                       final String title,
                                       final Icon icon,
                                       final String[] options,
                                       int defaultOption,
                                       final String okstring) {

        // -1 is returned both for a hidden Window and for cancel.
        if (!rpcVisible(rootp)) return -1;

        LabelField label = new LabelField(message);
        final ComboBoxField comboBoxField = new ComboBoxField(null, null, options);
        // A negative defaultOption keeps the combo box's own initial selection. Indexes past the
        // end of options are not checked here.
        if (defaultOption >= 0) {
            comboBoxField.setSelectedIndex(defaultOption);
        }
        CUIField[] field = new CUIField[]{label, comboBoxField};

        FixedWidthCUIPanel cuiPanel = new FixedWidthCUIPanel();
        cuiPanel.setFields(field);

        OKCancelDialogPanel dialogPanel = new OKCancelDialogPanel(okstring,
                                                                  UIManager.getString("OptionPane.cancelButtonText"));
        dialogPanel.setContent(cuiPanel);
        dialogPanel.setIcon(icon);

        final AbstractGlassDialog dialog = new AbstractGlassDialog(rootp, 450, dialogPanel);
        dialog.setTitle(title);
        dialog.setShowDecoration(true);

        dialog.showDialog();
        if (dialogPanel.isOK()) {
            // The index is only read when OK was pressed.
            return comboBoxField.getSelectedIndex();
        }
        return -1;
    }

}
