/*
 * Shows notifications inside a DropDownComponent wrapped around a content panel. Each notification
 * has a summary row with an icon, a title and an optional dismiss button, plus an optional main
 * panel holding custom content. The show methods pick an icon and content, initNotification builds
 * the panels and registers them through addNotification, and showDropDownNotification or
 * showStaticNotification displays them. Dialog-style variants embed a JOptionPane in a fixed-width
 * wrapper; a property listener on that pane removes the notification once an option is chosen and
 * maps the choice to a NotificationPanelListener code. Background color, border color and default
 * width are read only when a notification is built.
 */
package com.syrorio.shelp.util.notifications;

import com.syrorio.shelp.common.Language;
import com.syrorio.utils.DropDownComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.glassdialog.NarrowOptionPane;
import utils.swing.images.ImageLoader;

/**
 * Class for displaying notifications on the screen
 */
public class NotificationPanel extends DropDownComponent {

    /**
     * Applied to every panel a notification builds, including the embedded JOptionPane and all its
     * descendants. A null value leaves the summary and main panels with their default background.
     */
    private Color backgroundColor = new Color(220, 220, 220);
    private Color borderColor = Color.GRAY;
    /**
     * -1 means full width, where notifications get only a bottom border line. Any other value is
     * passed as the width to addNotification and adds left and right border lines.
     */
    private int defaultWidth = -1; // Pixels

    /**
     * contentPanel is handed to DropDownComponent; the demo below puts getRootComponent(), not
     * this object, into the window.
     */
    public NotificationPanel(JComponent contentPanel) {
        super(contentPanel);
    }

    public void setDefaultWidth(int width) {
        this.defaultWidth = width;
    }

    /**
     * Stores the color for notifications built afterwards; ones already shown keep their colors.
     */
    public void setBackground(Color c) {
        this.backgroundColor = c;
    }

    /**
     * Codes passed to notificationClosed: OK is 0, YES 1, NO 2 and CANCEL 3.
     */
    public interface NotificationPanelListener {
        int OK = 0;
        int YES = 1;
        int NO = 2;
        int CANCEL = 3;

        void notificationClosed(int returnCode);
    }

    /**
     * Fixed width of every JOptionPane wrapper, scaled by the look and feel from 500.
     */
    private final static int MAX_JOPTIONPANE_WIDTH = QuaneVikLookAndFeel.scale(500);

    /**
     * The two buttons carry the localized YES and NO strings. When one is pressed,
     * JOptionPaneListener compares the pane's value with those same strings to report YES or NO.
     */
    public void showYesNoQuestion(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"), new String[] { Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"), listener, allowCancelButton);
    }

    public void showYesNoWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), new String[] { Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"),  listener, allowCancelButton);
    }

    /**
     * Button labels come from okText and cancelText. JOptionPaneListener calls back only when the
     * chosen label equals one of the localized YES, NO, CANCEL or OK strings, so labels that
     * differ from all of them close the notification without a callback. Unlike the other dialog
     * variants, this one returns the Notification.
     */
    public Notification showYesNoWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton, String okText, String cancelText) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), new String[] { okText, cancelText});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        return showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"),  listener, allowCancelButton);
    }


    public void showYesNoError(String title, String message, NotificationPanelListener listener,
                               boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), new String[] { Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), listener, allowCancelButton);
    }

    public void showYesNoInformation(String title, String message, NotificationPanelListener listener,
                               boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"), new String[] { Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), listener, allowCancelButton);
    }

    /**
     * A single OK option replaces the yes/no pair, since the options array decides the buttons
     * shown. Choosing it reports OK, 0.
     */
    public void showOkInformation(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"), new String[] { Language.get("OK")});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), listener, allowCancelButton);
    }

    public void showOkError(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), new String[] { Language.get("OK")});

        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), listener, allowCancelButton);
    }

    public void showOkWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION,
                ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), new String[] { Language.get("OK")});
        JPanel wrapper = getJOptionPaneWrapper(pane);

        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), listener, allowCancelButton);
    }



    /**
     * Marker type: initNotification recognizes it and takes its first child as the embedded
     * JOptionPane.
     */
    class JOptionPaneWrapper extends JPanel {

    }
    /**
     * Walks the tree depth-first, coloring each component and, for JComponents, all their
     * descendants. This keeps the pane's inner panels from showing their default background.
     */
    private void setBackgroundForAll(Component[] components, Color color) {
        for(Component c : components) {
            c.setBackground(color);
            if ( c instanceof  JComponent) {
                setBackgroundForAll(((JComponent)c).getComponents(), color);
            }
        }
    }
    /**
     * The returned panel holds only the pane, which is why initNotification can read the pane as
     * child 0.
     */
    private JPanel getJOptionPaneWrapper(final JOptionPane pane) {
        JOptionPaneWrapper panel = new JOptionPaneWrapper() {
            int width = MAX_JOPTIONPANE_WIDTH;

            public void setMaxWidth(int width) {
                this.width = width;
            }
            // Keeps the natural height but forces the width to MAX_JOPTIONPANE_WIDTH. Minimum and
            // maximum return the same size, so a layout cannot stretch or squeeze the wrapper.
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                dim.width = width;
                return dim;
            }
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        panel.setLayout(new FlowLayout());
        panel.add(pane);
        panel.setBackground(backgroundColor);
        pane.setBackground(backgroundColor);

        setBackgroundForAll(pane.getComponents(), backgroundColor);

        return panel;
    }

    /**
     * Closes its notification and reports the choice once the embedded pane gets a value.
     */
    class JOptionPaneListener implements PropertyChangeListener {
        private JOptionPane pane;
        private Notification notification;
        private NotificationPanelListener listener;
        public JOptionPaneListener(JOptionPane pane, Notification notification, NotificationPanelListener listener) {
            this.pane = pane;
            this.notification = notification;
            this.listener = listener;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();
            // Only value changes from the watched pane count; any other property change is
            // ignored.
            if ( e.getSource() == this.pane && prop.equals(JOptionPane.VALUE_PROPERTY)) {
                // The notification is removed before the callback, and also when no listener was
                // given.
                removeNotification(this.notification);

                Object value = pane.getValue();
                if (listener != null) {
                    // An Integer value is passed to the listener unchanged, without mapping to
                    // this interface's codes.
                    if ( value instanceof Integer) {
                        int intValue = (int)pane.getValue();
                        listener.notificationClosed(intValue);
                    }
                    else if ( value instanceof String) {
                        // A String value is matched against the localized labels. For example,
                        // pressing the No button of a yes/no pane gives the localized NO string,
                        // so the listener gets NO, which is 2.
                        if ( value.equals(Language.get("YES"))) {
                            listener.notificationClosed(NotificationPanelListener.YES);
                        }
                        if ( value.equals(Language.get("NO"))) {
                            listener.notificationClosed(NotificationPanelListener.NO);
                        }
                        if ( value.equals(Language.get("CANCEL"))) {
                            listener.notificationClosed(NotificationPanelListener.CANCEL);
                        }
                        if ( value.equals(Language.get("OK"))) {
                            listener.notificationClosed(NotificationPanelListener.OK);
                        }
                    }
                }
            }
        }
    }

    /**
     * The title shows twice: in the summary row and in the main panel's label, both with the
     * question icon. No listener is attached.
     */
    public void showSimpleQuestion(String title, boolean allowCloseButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"),null, allowCloseButton);
    }

    public void showSimpleInformation(String title, boolean allowCloseButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"),null, allowCloseButton);
    }

    /**
     * Like the two-argument form, but it passes a listener and returns the Notification to the
     * caller.
     */
    public Notification showSimpleInformation(String title, NotificationPanelListener listener,boolean allowCloseButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"));

        Notification not = showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"),listener, allowCloseButton);
        return not;
    }

    public void showSimpleError(String title, boolean allowCloseButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), null, allowCloseButton);
    }

    public void showSimpleWarning(String title, boolean allowCloseButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"),null,  allowCloseButton);
    }

    public void showQuestion(String title, JComponent mainContent, boolean allowCloseButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"), null, allowCloseButton);
    }

    public void showInformation(String title, JComponent mainContent, boolean allowCloseButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), null,allowCloseButton);
    }

    public void showError(String title, JComponent mainContent, boolean allowCloseButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), null, allowCloseButton);
    }

    public void showWarning(String title, JComponent mainContent, boolean allowCloseButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), null, allowCloseButton);
    }

    public Notification showMessage(String title, JComponent mainContent, Icon icon, NotificationPanelListener closeListener, boolean allowCloseButton) {
        // The close buttons get the localized DISMISS text.
        return showMessage(title, mainContent, icon, closeListener, allowCloseButton, Language.get("DISMISS"));
    }

    /**
     * Builds the notification and shows it with the drop-down display; showStaticMessage differs
     * only in calling showStaticNotification.
     */
    public Notification showMessage(String title, JComponent mainContent, Icon icon, NotificationPanelListener closeListener, boolean allowCloseButton, String dismissButtonText) {
        Notification notification = initNotification(title, mainContent, icon, closeListener, allowCloseButton, dismissButtonText);
        showDropDownNotification(notification);
        return notification;
    }

    public Notification showStaticMessage(String title, JComponent mainContent, Icon icon, NotificationPanelListener closeListener, boolean allowCloseButton, String dismissButtonText) {
        Notification notification = initNotification(title, mainContent, icon, closeListener, allowCloseButton, dismissButtonText);
        showStaticNotification(notification);
        return notification;
    }
    public Notification showStaticMessage(String title, JComponent mainContent, Icon icon, NotificationPanelListener closeListener, boolean allowCloseButton, String dismissButtonText, boolean isAlarm) {
        Notification notification = initNotification(title, mainContent, icon, closeListener, allowCloseButton, dismissButtonText, isAlarm);
        showStaticNotification(notification);
        return notification;
    }

    private Notification initNotification(String title, JComponent mainContent, Icon icon, NotificationPanelListener closeListener, boolean allowCloseButton, String dismissButtonText) {
        return initNotification(title, mainContent, icon, closeListener, allowCloseButton, dismissButtonText, false);
    }
    /**
     * Builds the summary row and, when mainContent is given, the main panel. Both go to
     * addNotification together with QuaneVikLookAndFeel.scale(30) and the width, then close
     * handling is wired to the returned Notification.
     */
    private Notification initNotification(String title, JComponent mainContent, Icon icon,
                                          NotificationPanelListener closeListener, boolean allowCloseButton, String dismissButtonText,
                                          boolean isAlarm) {
        // Both borders draw a one-pixel bottom line inside 4 pixels of padding. borderNotFull also
        // draws left and right lines, and is used when a fixed width is set.
        Border borderFull = SHBorderFactory.createCompoundBorder(
                SHBorderFactory.createMatteBorder(0, 0, 1, 0, borderColor), SHBorderFactory.createEmptyBorder(4, 4, 4, 4));
        Border borderNotFull = SHBorderFactory.createCompoundBorder(
                SHBorderFactory.createMatteBorder(0, 1, 1, 1, borderColor), SHBorderFactory.createEmptyBorder(4, 4, 4, 4));

        int width = defaultWidth;
        JButton button1 = null;
        JButton button2 = null;

        JLabel summaryLabel = new JLabel(title);
        summaryLabel.setIcon(icon);

        JPanel summaryPanel = new JPanel();
        summaryPanel.setLayout(new BorderLayout());

        if (width == -1) {
            summaryPanel.setBorder(borderFull);
        } else {
            summaryPanel.setBorder(borderNotFull);
        }
        summaryPanel.add(BorderLayout.CENTER, summaryLabel);

        if (backgroundColor != null) {
            summaryPanel.setBackground(backgroundColor);
        }
        if (allowCloseButton) {
            // With allowCloseButton, a dismiss button sits at the east edge of the summary row. It
            // is non-opaque, so the row's background shows through it.
            button1 = new JButton(dismissButtonText);
            button1.setOpaque(false);
            summaryPanel.add(BorderLayout.EAST, button1);
        }

        JPanel mainPanel = null;
        // With null content no main panel is built, and addNotification receives null for it.
        if (mainContent != null) {
            mainPanel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            mainPanel.setLayout(gbl);
            if (width == -1) {
                mainPanel.setBorder(borderFull);
            } else {
                mainPanel.setBorder(borderNotFull);
            }
            if (backgroundColor != null) {
                mainPanel.setBackground(backgroundColor);
            }
            mainPanel.add(mainContent);
            // Weight 1000 against the button's 1 gives the content almost all the spare width, and
            // BOTH lets it fill its cell. The second dismiss button keeps its own size in the
            // top-right corner.
            gbl.setConstraints(mainContent, new GridBagConstraints(0, 0, 1, 1, 1000, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            if (allowCloseButton) {
                button2 = new JButton(dismissButtonText);
                mainPanel.add(button2);
                gbl.setConstraints(button2, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
        }
        // The notification must exist before the close listeners are attached, because they need
        // it to remove it.
        Notification notification = addNotification(summaryPanel, mainPanel, QuaneVikLookAndFeel.scale(30), width);
        if (allowCloseButton) {
            // button1 is non-null here because it was made under the same condition; button2
            // exists only when there is main content.
            button1.addMouseListener(new CloseNotificationListener(notification, closeListener, NotificationPanelListener.OK));
            if (button2 != null) {
                button2.addMouseListener(new CloseNotificationListener(notification, closeListener, NotificationPanelListener.YES));
            }
        }

        JOptionPane pane = null;
        // A bare JOptionPane, or one wrapped by getJOptionPaneWrapper, gets a listener that closes
        // the notification once an option is chosen. In this class, other content is closed only
        // by the dismiss buttons.
        if (mainContent instanceof JOptionPane) {
            pane = (JOptionPane)mainContent;
        }
        else if ( mainContent instanceof JOptionPaneWrapper) {
            pane = (JOptionPane)mainContent.getComponent(0);
        }
        if ( pane != null) {
            pane.addPropertyChangeListener(new JOptionPaneListener(pane, notification, closeListener));
        }
        return notification;
    }

    /**
     * Closes the notification on mouse press rather than on a full click, then notifies the
     * listener if one was given.
     */
    class CloseNotificationListener extends MouseAdapter {
        private final NotificationPanelListener listener;
        private Notification notification;

        public CloseNotificationListener(Notification notification, NotificationPanelListener listener, int returnCode) {
            this.notification = notification;
            this.listener = listener;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            removeNotification(notification);
                if (listener!= null) {
                    // Every press reports JOptionPane.OK_OPTION. That value is 0, equal to
                    // NotificationPanelListener.OK, whichever dismiss button was pressed.
                    listener.notificationClosed(JOptionPane.OK_OPTION);
                }
        }

    }


    /**
     * Demo that loads translations first, since every label below is looked up through Language.
     * It then shows a dialog-style warning, a simple error, a warning with custom content and a
     * static message, pausing one second after each of the first two.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        Language.loadTranslations();
        JPanel test = new JPanel();
        test.setLayout(new GridLayout(1, 1));
        test.add(new JLabel("Hello"));

        test.setBorder(SHBorderFactory.createLineBorder(Color.BLACK));

        JFrame frame = QuaneVikFrame.getTestFrame();

        final NotificationPanel notificationPanel = new NotificationPanel(test);
        frame.getContentPane().add(notificationPanel.getRootComponent());
        frame.setVisible(true);

        notificationPanel.showYesNoWarning("JOptionPane example", "This is a notification whose content is based on a JOptionPane. This means we can have all the JOptionPane functionality for free! ",
                new NotificationPanelListener() {
            @Override
            public void notificationClosed(int returnCode) {
                System.out.println("Return code - " + returnCode);
            }
        }, true);
        Thread.sleep(1000);
        notificationPanel.showSimpleError("This is a simple error - it is just the text you see here", true);
        Thread.sleep(1000);

        JPanel panel = new JPanel();
        JLabel label = new JLabel("Right");
        panel.setLayout(new GridLayout(1, 1));
        panel.add(label);
        notificationPanel.showWarning("This is a standard warning with a custom content panel", panel, true);

        // Static form with an empty content panel, no icon, no listener and no close button.
        notificationPanel.showStaticMessage("title",new JPanel(), null,null,false,"CLOSE");
    }


    private void setBorderColor(Color darkGray) {
        this.borderColor = darkGray;
    }
}
