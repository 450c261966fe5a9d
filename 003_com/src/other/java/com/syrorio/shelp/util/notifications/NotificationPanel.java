/*
 * Shows in-window notifications through the DropDownComponent superclass, each a one-line summary
 * (icon, title, optional dismiss button) plus an optional body panel. The show* helpers build the
 * body, which is a JLabel, a caller's component, or a NarrowOptionPane in a fixed-width wrapper,
 * and hand it to showMessage or showStaticMessage; both go through initNotification. That method
 * registers the panels via addNotification, then wires the close paths: dismiss buttons, and a
 * value listener when the body holds a JOptionPane. Each path removes the notification before
 * reporting a return code to the optional NotificationPanelListener.
 */
package com.syrorio.shelp.util.notifications;

import com.syrorio.shelp.common.Language;
import com.syrorio.utils.DropDownComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.glassdialog.NarrowOptionPane;
import utils.swing.images.ImageLoader;
import utils.switches.oem.OEMSwitches;

public class NotificationPanel extends DropDownComponent {

    /**
     * Applied to the summary, body and option-pane wrapper of each notification as it is built. A
     * null value makes initNotification skip the summary and body backgrounds, but it is still
     * passed as-is to the wrapper and its pane.
     */
    private Color backgroundColor = SHStyle.PANEL_BACKGROUND_DARK;
    /**
     * Colour of the matte line drawn under, and for fixed-width notifications also beside, each
     * summary and body panel.
     */
    private Color borderColor = Color.GRAY;
    /**
     * Stays -1 until setDefaultWidth is called. initNotification reads it once per notification to
     * pick the border style and passes it on to addNotification.
     */
    private int defaultWidth = -1;
    
    public NotificationPanel(JComponent contentPanel) {
        super(contentPanel);
    }
    
    /**
     * Read only in initNotification, so notifications already shown were built with the previous
     * value.
     */
    public void setDefaultWidth(int width) {
        this.defaultWidth = width;
    }
    
    /**
     * Stores the colour for notifications built later. It does not call the superclass
     * setBackground, and it does not touch notifications already shown.
     */
    public void setBackground(Color c) {
        this.backgroundColor = c;
    }
    
    /**
     * Width, scaled for the display, that each option-pane wrapper starts with and reports as its
     * preferred, minimum and maximum width.
     */
    private static final int MAX_JOPTIONPANE_WIDTH = QuaneVikLookAndFeel.scale(500);
    
    /**
     * Uses the localized YES and NO texts as the two options, so JOptionPaneListener's string
     * matching reports YES or NO to the listener.
     */
    public void showYesNoQuestion(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"), new String[]{Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"), listener, allowCancelButton);
    }
    
    /**
     * Same flow as showYesNoQuestion with warning icons. The void return means the caller gets no
     * handle on the notification.
     */
    public void showYesNoWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), new String[]{Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), listener, allowCancelButton);
    }
    
    /**
     * Returns the Notification so the caller can keep a handle on it. Choosing cancelText is
     * reported as NO; okText that equals none of the localized texts is reported as YES.
     */
    public Notification showYesNoWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton, String okText, String cancelText ) {
        // Localized texts are matched before the positional check, so a cancelText equal to the
        // localized YES text would be reported as YES, not NO.
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), new String[]{okText, cancelText});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        return showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), listener, allowCancelButton);
    }
    
    public void showYesNoError(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), new String[]{Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), listener, allowCancelButton);
    }
    
    public void showYesNoInformation(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"), new String[]{Language.get("YES"), Language.get("NO")});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), listener,allowCancelButton);
    }
    
    /**
     * A single option means the second-option rule in JOptionPaneListener never applies. Pressing
     * the localized OK button is reported as OK.
     */
    public void showOkInformation(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message,JOptionPane.INFORMATION_MESSAGE,JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"),new String[]{Language.get("OK")});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), listener, allowCancelButton);
    }
    
    public void showOkError(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), new String[]{Language.get("OK")});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), listener, allowCancelButton);
    }
            
    public void showOkWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton) {
        showOkWarning(title, message, listener, allowCancelButton, Language.get("OK"));
    }

    /**
     * okText is compared with the localized YES, NO, CANCEL and OK texts in that order. An okText
     * matching none of them, as in main, is reported as YES because there is no second option.
     */
    public void showOkWarning(String title, String message, NotificationPanelListener listener, boolean allowCancelButton, String okText) {
        JOptionPane pane = new NarrowOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION,ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), new String[]{okText});
        JPanel wrapper = getJOptionPaneWrapper(pane);
        showMessage(title, wrapper, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), listener, allowCancelButton);
    }

    /**
     * Marker type that lets initNotification recognise a body built by getJOptionPaneWrapper and
     * fetch the JOptionPane as its first child.
     */
    class JOptionPaneWrapper extends JPanel{
        
    }
    
    /**
     * Recursively colours every component, and for JComponents all of their descendants. Plain AWT
     * containers are coloured but not descended into.
     */
    private void setBackgroundForAll(Component[] components, Color color) {
        for (Component c :components) {
            c.setBackground(color);
            if (c instanceof JComponent) {
                setBackgroundForAll(((JComponent)c).getComponents(), color);
            }
        }
    }
    
    /**
     * Returns a panel whose preferred, minimum and maximum sizes all share one fixed width, so
     * surrounding layouts cannot stretch or squeeze it; the height still comes from the flow
     * layout around the pane. The pane must stay the wrapper's only child, at index 0, because
     * initNotification fetches it from there.
     */
    private JPanel getJOptionPaneWrapper(JOptionPane pane) {
        JPanel panel = new JOptionPaneWrapper() {
            int width = MAX_JOPTIONPANE_WIDTH; 
            public void setMaxWidth(int width) {
                this.width = width;
            }
            public Dimension getPreferredSize() {
                // Only the width is replaced. For example, if the layout wants 620×180 and width
                // is 500, this returns 500×180.
                Dimension dim = super.getPreferredSize();
                dim.width = width;
                return dim;
            }

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
            
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
            
        };
        panel.setLayout(new ScaledFlowLayout());
        panel.add(pane);
        
        // The wrapper, the pane and every nested component get the same colour, so the option
        // pane's inner panels and buttons match the notification.
        panel.setBackground(backgroundColor);
        pane.setBackground(backgroundColor);
        
        setBackgroundForAll(pane.getComponents(), backgroundColor);
        
        return panel;
    }
    
    /**
     * Receives the code a notification closed with. OK, YES, NO and CANCEL are the codes produced
     * by the dismiss buttons and by the string matching in JOptionPaneListener.
     */
    public interface NotificationPanelListener {
        public static final int OK = 0;
        public static final int YES = 1;
        public static final int NO = 2;
        public static final int CANCEL = 3;
        public void notificationClosed(int returnCode);
    }

    /**
     * Closes the notification when its option pane's value changes, and translates that value into
     * a listener return code.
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
            // Ignores every other property, and any event whose source is not the watched pane.
            if ((e.getSource() == pane) && prop.equals(JOptionPane.VALUE_PROPERTY)) {
                // Removal happens even without a listener, and always before the listener runs.
                removeNotification(notification);
                Object value = pane.getValue();
                if (listener != null) {
                    // Integer values are passed through unchanged. A value that is neither an
                    // Integer nor a String leads to no listener call.
                    if (value instanceof Integer) {
                        int intValue = ((Integer)pane.getValue()).intValue();
                        listener.notificationClosed(intValue);
                    } else if (value instanceof String) {
                        if (value.equals(Language.get("YES"))) {
                            listener.notificationClosed(NotificationPanelListener.YES);
                        } else if (value.equals(Language.get("NO"))) {
                            listener.notificationClosed(NotificationPanelListener.NO);
                        } else if (value.equals(Language.get("CANCEL"))) {
                            listener.notificationClosed(NotificationPanelListener.CANCEL);
                        } else if (value.equals(Language.get("OK"))) {
                            listener.notificationClosed(NotificationPanelListener.OK);
                        } else if (pane.getOptions() != null && pane.getOptions().length > 1 && value.equals(pane.getOptions()[1])) {
                            listener.notificationClosed(NotificationPanelListener.NO);
                        } else {
                            // other custom button texts count as YES
                            listener.notificationClosed(NotificationPanelListener.YES);
                        }
                    }
                }
            }
        }
    }

    /**
     * The title appears twice, in the summary line and in the labelled body. No listener is
     * registered, so closing reports nothing to the caller.
     */
    public void showSimpleQuestion(String title, boolean allowCancelButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
        showMessage(title,label, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16") ,null, allowCancelButton);
    }
    
    public void showSimpleInformation(String title, boolean allowCancelButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), null, allowCancelButton);
    }
    
    /**
     * Same as the two-argument form, but returns the Notification and reports closing to the given
     * listener.
     */
    public Notification showSimpleInformation(String title, NotificationPanelListener listener, boolean allowCancelButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"));
        return showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), listener, allowCancelButton);
    }
    
    public void showSimpleError(String title, boolean allowCancelButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), null, allowCancelButton);
    }
    
    public void showSimpleWarning(String title, boolean allowCancelButton) {
        JLabel label = new JLabel(title);
        label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        showMessage(title, label, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), null, allowCancelButton);
    }

    /**
     * The body is the caller's component. If it is a JOptionPane or a JOptionPaneWrapper,
     * initNotification still attaches a value listener, but with a null listener only removal
     * happens.
     */
    public void showQuestion(String title, JComponent mainContent, boolean allowCancelButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16") ,null, allowCancelButton);
    }
    
    public void showInformation(String title, JComponent mainContent, boolean allowCancelButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/information.svg,16"), null, allowCancelButton);
    }
    
    public void showError(String title, JComponent mainContent, boolean allowCancelButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"), null, allowCancelButton);
    }
    
    public void showWarning(String title, JComponent mainContent, boolean allowCancelButton) {
        showMessage(title, mainContent, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"), null, allowCancelButton);
    }
    
    /**
     * Uses the localized DISMISS text for the dismiss buttons.
     */
    public Notification showMessage(String title, JComponent mainContent, Icon icon, NotificationPanelListener closeListener, boolean allowCloseButton) {
        return showMessage(title, mainContent, icon, closeListener, allowCloseButton, Language.get("DISMISS"));
    }
    
    /**
     * Builds the notification and shows it through the superclass's drop-down display.
     * showStaticMessage differs only in calling showStaticNotification instead.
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

    private Notification initNotification(String title,
            JComponent mainContent, Icon icon,
            NotificationPanelListener closeListener,
            boolean allowCloseButton, String dismissButtonText) {
        return initNotification(title,
                                 mainContent,
                                 icon,
                                 closeListener,
                                 allowCloseButton,
                                 dismissButtonText,false);
    }
    
    private Notification initNotification(String title,
                                           JComponent mainContent, Icon icon,
                                           NotificationPanelListener closeListener,
                                           boolean allowCloseButton, String dismissButtonText,boolean isAlarm) {
        // Full-width panels draw only a bottom line, while fixed-width panels also draw left and
        // right lines. Both add 4 of empty padding inside the line.
        Border borderFull =SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, borderColor), SHBorderFactory.createEmptyBorder(4,4,4,4));
        Border borderNotFull = SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 1, 1, 1, borderColor), SHBorderFactory.createEmptyBorder(4,4,4,4));
        
        int width = defaultWidth;
        
        JButton button1 = null;
        JButton button2 = null;
        
        JLabel summaryLabel = new JLabel(title);
        summaryLabel.setIcon(icon);
        
        JPanel summaryPanel = new JPanel();
        summaryPanel.setLayout(new BorderLayout());
        // -1 means full width
        if (width == -1) {
            summaryPanel.setBorder(borderFull);
        } else {
            summaryPanel.setBorder(borderNotFull);
        }
        summaryPanel.add(BorderLayout.CENTER, summaryLabel);
        // A null backgroundColor leaves the panel at its look-and-feel default.
        if (backgroundColor != null )  summaryPanel.setBackground(backgroundColor);
        
        
        // button1 is non-null exactly when allowCloseButton is true, which the listener wiring
        // below relies on.
        if (allowCloseButton) {
            button1 = new JButton(dismissButtonText);
            button1.setOpaque(false);
            summaryPanel.add(BorderLayout.EAST,button1);
        }
        
        JPanel mainPanel = null;
        // A null mainContent yields only the summary line, and mainPanel is passed to
        // addNotification as null.
        if (mainContent != null) {
            mainPanel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            mainPanel.setLayout(gbl);
            if (width == -1) {
                mainPanel.setBorder(borderFull);
            } else {
                mainPanel.setBorder(borderNotFull);
            }
            if (backgroundColor != null) mainPanel.setBackground(backgroundColor);
            mainPanel.add(mainContent);
            // The content gets weightx 1000 against the button's 1, so 1000/1001 of any spare
            // width goes to the content. The button keeps its preferred size at the top right.
            gbl.setConstraints(mainContent, new GridBagConstraints(0, 0, 1, 1, 1000, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,new ScaledInsets(0,0,0,0), 0, 0));
            if (allowCloseButton) {
                button2 = new JButton(dismissButtonText);
                mainPanel.add(button2);
                gbl.setConstraints(button2, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,new ScaledInsets(0,0,0,0), 0, 0));
            }
        }
        
        // Listeners are attached only after this call because they need the Notification it
        // returns.
        Notification notification = addNotification(summaryPanel, mainPanel,QuaneVikLookAndFeel.scale(30), width);
        
        if (allowCloseButton) {
            // Both dismiss buttons remove the notification and then call closeListener if one was
            // given.
            button1.addMouseListener(new CloseNotificationListener(notification, closeListener,NotificationPanelListener.OK));
            if (button2 != null) {
            button2.addMouseListener(new CloseNotificationListener(notification, closeListener, NotificationPanelListener.YES));
            }
        }
        // The option pane is found either as the body itself or as child 0 of a
        // JOptionPaneWrapper. Any other body gets no value listener.
        JOptionPane pane = null;
        
        if (mainContent instanceof JOptionPane) {
            pane = (JOptionPane) mainContent;
        } else if (mainContent instanceof JOptionPaneWrapper) {
            // Relies on the wrapper's first child being a JOptionPane, as getJOptionPaneWrapper
            // arranges. A wrapper built any other way would throw ClassCastException here.
            pane =(JOptionPane) mainContent.getComponent(0);
        }
        
        if (pane != null) {
            pane.addPropertyChangeListener(new JOptionPaneListener(pane, notification, closeListener));
        }

        return notification;
    }
    
    /**
     * Acts on mouse press, not on a button action event, so activating the button from the
     * keyboard does not reach this listener.
     */
    class CloseNotificationListener extends MouseAdapter {
        private final NotificationPanelListener listener;
        private Notification notification;
        
        public CloseNotificationListener(Notification notification, NotificationPanelListener listener,int returnCode) {
            this.notification = notification;
            this.listener = listener;
        }
        
        public void mousePressed(MouseEvent e) {
            removeNotification(notification);
            if (listener != null) listener.notificationClosed(NotificationPanelListener.OK);
        }
    }
    

    /**
     * Manual demo. It sets the dark-theme switch and loads translations before any Language.get
     * call, mounts the panel on a test frame, then shows a single-button warning whose close code
     * is printed.
     */
    public static void main(String[] args) throws InterruptedException, IOException {

        OEMSwitches.DARK_THEME = true;
        Language.loadTranslations();
        
        JPanel test = new JPanel();
        test.setLayout(new GridLayout(1,1));
        test.add(new JLabel("Hello"));
        test.setBorder(SHBorderFactory.createLineBorder(Color.BLACK));
        JFrame frame = QuaneVikFrame.getTestFrame();
        NotificationPanel notificationPanel = new NotificationPanel(test);
        frame.getContentPane().add(notificationPanel.getRootComponent());
        frame.setVisible(true);
        
        notificationPanel.showOkWarning(Language.get("SLOW_CAPTURE_TITLE"), Language.get("SLOW_CAPTURE_MESSAGE"), new NotificationPanelListener() {
            @Override
            public void notificationClosed(int returnCode) {
                System.out.println(returnCode);
                
            }
        }, true,Language.get("SLOW_CAPTURE_ACTION"));
    }

    private void setBorderColor(Color darkGray) {
        this.borderColor = darkGray;
    }
    
}
