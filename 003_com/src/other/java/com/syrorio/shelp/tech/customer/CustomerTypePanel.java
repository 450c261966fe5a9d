/*
 * Shows one row of the customer or session list: an OS icon, one or more detail labels, an
 * elapsed-time label, and an action button that appears on hover (connect for waiting customers,
 * kill for sessions). Selecting the row adds a shared info panel below the header and grows the
 * row's height to fit it. Starting the action snapshots the row into an image. A SlideThread moves
 * that image sideways, then shrinks the row's height to zero on the same thread. It then tells the
 * CustomerListListener and removes the row from its parent. A non-null drawImage marks the
 * animation as running and blocks a second start.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.ExponentialSlider;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

public class CustomerTypePanel extends ColorPropagatingPanel implements ActionListener, CustomerListListener {

    /**
     * One formatter is shared by every row because it is static; it turns millisecond counts into
     * the waiting-time text.
     */
    private static final ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();

    /**
     * Background shown behind the sliding snapshot when the row is being terminated; connects use
     * light gray instead.
     */
    private static final Color TERMINATING = new Color(202, 76, 74);

    private JLabel os;

    private JLabel waitingFor;

    private Border unselectedBorder;

    private Border selectedBorder;

    /**
     * Index 0 is the wide primary label sized by nameWidth; any further labels are narrow
     * secondary columns drawn in the muted example-text color.
     */
    private JLabel detailsLabels[];

    /**
     * The single height returned by all three size overrides: 30 scaled pixels when collapsed,
     * taller while selected, and stepped down to 0 by SquishThread.
     */
    private int height;

    private int nameWidth = QuaneVikLookAndFeel.scale(250);

    private JButton actionButton;

    private boolean isHovered = false;

    private boolean isSelected;

    private Color selectedBackground = OEMSwitches.DARK_THEME ? new Color(83, 96, 111) : new Color(230, 235, 245);

    private Customer customer;

    private ArrayList<String> detailsToShow;

    private JPanel actionPanel;

    private Color unselectedBackground = SHStyle.PANEL_BACKGROUND_MEDIUM;

    private boolean isSession;

    private SupportSession session;

    private CustomerTypePanelList list;

    private static final boolean DEBUG = false;

    private GbPanel detailsPanel = new GbPanel(new ScaledInsets(2, 2, 2, 2));

    /**
     * Static, so every row shares one info panel; only the most recently selected row holds it,
     * and setSelected detaches it from its previous parent first.
     */
    private static AdditionalCustomerInfoPanel infoPanel = new AdditionalCustomerInfoPanel();

    /**
     * Builds the header row and sets the collapsed, unselected look. The number of detail labels
     * is fixed here from detailsToShow, which initWith relies on.
     */
    public CustomerTypePanel(CustomerTypePanelList list, Customer customer, SupportSession session,
                             ArrayList<String> detailsToShow,
                             CustomerListListener customerListListener, boolean isSession) {
        super (new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
        this.customerListListener = customerListListener;
        this.list = list;
        setFocusable(true);
        this.customer = customer;
        this.isSession = isSession;
        this.session = session;
        this.detailsToShow = detailsToShow;
        setOpaque(true);

        unselectedBorder = SHBorderFactory.createCompoundBorder(
                SHStyle.lightTopBorder,
                SHStyle.darkBottomBorder);
        selectedBorder = SHBorderFactory.createCompoundBorder(
                SHStyle.darkTopBorder,
                SHStyle.darkBottomBorder);

        // Sessions get a red kill button and customers get a connect button; actionPerformed picks
        // the matching action from the same isSession flag.
        if (!isSession) {
            actionButton = new JButton(Language.get("CONNECT"));
        } else {
            actionButton = new JButton(Language.get("KILL_SESSION"));
            SHButtonUI.makeButtonRed(actionButton);
        }

        // The OS icon column is pinned to 24 scaled pixels by making the minimum size equal the
        // preferred width.
        os = new JLabel() {
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                dim.width = QuaneVikLookAndFeel.scale(24);
                return dim;
            }

            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        os.setBorder(SHBorderFactory.createLineBorder(new Color(0, 0, 0, 0)));

        JLabel primaryLabel = new JLabel() {
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                dim.width = nameWidth;
                return dim;
            }

            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        actionButton.addActionListener(this);

        waitingFor = new JLabel() {
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                dim.width = QuaneVikLookAndFeel.scale(100);
                return dim;
            }

            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        waitingFor.setFont(SHStyle.smallerFont);
        waitingFor.setForeground(OEMSwitches.DARK_THEME ? SHStyle.EXAMPLE_TEXT_COLOR_DARKER :
                SHStyle.EXAMPLE_TEXT_COLOR);
        waitingFor.setHorizontalTextPosition(SwingConstants.RIGHT);
        waitingFor.setHorizontalAlignment(SwingConstants.RIGHT);

        // At least one label is always made, so an empty detailsToShow still has label 0 to show
        // the remote username.
        int labelCount = Math.max(detailsToShow.size(), 1);
        detailsLabels = new JLabel[labelCount];
        for (int i = 0; i < labelCount; i ++) {
            if (i == 0) {
                detailsLabels[i] = primaryLabel;
            } else {
                detailsLabels[i] = new JLabel() {
                    public Dimension getPreferredSize() {
                        Dimension dim = super.getPreferredSize();
                        dim.width = QuaneVikLookAndFeel.scale(20);
                        return dim;
                    }

                    public Dimension getMinimumSize() {
                        return getPreferredSize();
                    }
                };
                detailsLabels[i].setForeground(OEMSwitches.DARK_THEME ? SHStyle.EXAMPLE_TEXT_COLOR_DARKER :
                        SHStyle.EXAMPLE_TEXT_COLOR);
            }
        }

        int column = 0;

        detailsPanel.add(os, column ++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        for (int i = 0; i < detailsLabels.length; i ++) {
            int widthWeight = 1;
            // When secondary columns exist, the primary label gets no horizontal weight, so spare
            // width goes to the other columns; on its own it takes weight 1. For example, three
            // details give weights 0, 1, 1.
            if (i == 0 && detailsLabels.length != 1) {
                widthWeight = 0;
            }
            detailsPanel.add(detailsLabels[i], column ++, 0, 1, 1, widthWeight, 0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH);
        }
        
        actionPanel = new JPanel();
        actionPanel.setLayout(new BorderLayout());
        actionPanel.add(actionButton, BorderLayout.EAST);
        // Hidden until setHover shows it in place of the waiting time.
        actionPanel.setVisible(false);

        SwingUtil.setWidth(actionPanel, QuaneVikLookAndFeel.scale(100));
        detailsPanel.add(waitingFor, column ++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
        detailsPanel.add(actionPanel, column ++, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH);

        add (detailsPanel, BorderLayout.NORTH);

        // Fills in the labels before the first layout; the backgrounds and height set after it
        // give the collapsed, unselected state.
        initWith(customer);
        isSelected = false;
        setBackground(unselectedBackground);
        setBorder(unselectedBorder);
        actionPanel.setBackground(unselectedBackground);
        height = QuaneVikLookAndFeel.scale(30);
    }

    /**
     * Only the height is overridden, so the width still comes from BorderLayout while the list's
     * BoxLayout is held to the animated height.
     */
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        dim.height = height;
        return dim;
    }

    public Dimension getMaximumSize() {
        Dimension dim = super.getMaximumSize();
        dim.height = height;
        return dim;
    }

    public Dimension getMinimumSize() {
        Dimension dim = super.getMinimumSize();
        dim.height = height;
        return dim;
    }

    /**
     * Fills the icon and labels from the customer. Label i shows detailsToShow entry i through
     * customer.getValue. The exception is a technician column on a session row, which shows the
     * session's technician name instead.
     */
    public void initWith(Customer customer) {
        os.setIcon(OSIconLoader.getOSIcon(customer.getOsBaseType(), customer.getOsVariant(),
                customer.getOsSummary()));
        if (detailsToShow.size() == 0) {
            detailsLabels[0].setText(customer.getRemoteUsername());
        } else {
            for (int i = 0; i < detailsToShow.size(); i ++) {
                String detail = detailsToShow.get(i);
                if (session != null && detail.equals(Language.get("TECHNICIAN"))) {
                    detailsLabels[i].setText(session.getTechnicianDisplayName());
                } else {
                    detailsLabels[i].setText(customer.getValue(detailsToShow.get(i), true));
                }
            }
        }
        // Session rows show the session's elapsed time and customer rows show how long the
        // customer has waited.
        if (session != null) {
            setWaitingForRounded(session.getIncrementedElapsedTime());
        } else {
            setWaitingForRounded(customer.getWaitingFor());
        }
    }

    /**
     * Selection moves the shared info panel into this row's CENTER and sets the height to the info
     * panel's preferred height plus the 30-pixel header. Deselection hides the panel and restores
     * the header height. revalidate is needed so the parent list lays out again at the new height.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
        if (selected) {
            infoPanel.setBackground(selectedBackground);
            actionPanel.setBackground(selectedBackground);
            setBackground(selectedBackground);
            setBorder(selectedBorder);
            actionPanel.setVisible(false);
            waitingFor.setVisible(true);
            // The panel may still be attached to a previously selected row, so it is detached
            // before being filled for this customer.
            infoPanel.removeFromParent();

            infoPanel.initWith(customer, isSession, customerListListener.getTechGroupPermissions());
            height = infoPanel.getRootComponent().getPreferredSize().height + QuaneVikLookAndFeel.scale(30);
            // Routes the info panel's connect and terminate requests back to this row, so they run
            // the same slide animation as the row's own button.
            infoPanel.setCustomerListListener(this);
            infoPanel.getRootComponent().setVisible(selected);

            add (infoPanel.getRootComponent(), BorderLayout.CENTER);
        } else {
            infoPanel.getRootComponent().setVisible(selected);
            setBackground(unselectedBackground);
            setBorder(unselectedBorder);
            actionPanel.setBackground(unselectedBackground);
            height = QuaneVikLookAndFeel.scale(30);
        }
        revalidate();
        repaint();
    }

    /**
     * Does nothing if the hover state is unchanged. The visibility swap is queued with invokeLater
     * and reads isSelected when it runs, not when it is called.
     */
    public void setHover(final boolean isHovered) {
        if (this.isHovered == isHovered) {
            return;
        }
        this.isHovered = isHovered;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                boolean isSession = CustomerTypePanel.this.isSession;
                if (!CustomerTypePanel.this.isSelected) {
                    if (isSession) {
                        // On session rows the kill button appears only when the technician may end
                        // this session. list.getTech() is set only by setTechClient on the list.
                        if (session != null && list.getTech().canTerminateSession(session)) {
                            CustomerTypePanel.this.actionPanel.setVisible(isHovered);
                            CustomerTypePanel.this.waitingFor.setVisible(!isHovered);
                        } else {
                            CustomerTypePanel.this.actionPanel.setVisible(false);
                            CustomerTypePanel.this.waitingFor.setVisible(true);
                        }
                    } else {
                        CustomerTypePanel.this.actionPanel.setVisible(isHovered);
                        CustomerTypePanel.this.waitingFor.setVisible(!isHovered);
                    }
                } else {
                    // A selected row never shows the action button, whatever the hover state.
                    CustomerTypePanel.this.actionPanel.setVisible(false);
                    CustomerTypePanel.this.waitingFor.setVisible(true);
                }
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == actionButton) {
            if (!isSession) {
                // The row button always connects with mode 0 and full control; other modes and
                // view-only arrive through connectToCustomer.
                doConnect(0, false);
            } else {
                doTerminate();
            }
        }
    }

    /**
     * Read by paint for the background color and by SquishThread to choose between the terminate
     * and connect callbacks.
     */
    private boolean terminate = false;

    /**
     * Starts the terminate animation, sliding left. The drawImage check makes repeated calls do
     * nothing while an animation is running.
     */
    public void doTerminate() {
        if (drawImage != null) {
            return;
        }
        terminate = true;
        Dimension size = getSize();
        // The snapshot uses the current size, so the row must already be laid out at a nonzero
        // size; BufferedImage rejects zero width or height.
        BufferedImage image = new BufferedImage (size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // drawImage is still null here, so paint takes the normal super.paint path and the
        // snapshot shows the row as it looks now.
        paint(g);
        g.dispose();
        actionButton.setEnabled(false);

        // The SlideThread constructor sets drawImage on the calling thread, so the guard above
        // applies at once, before the thread starts.
        new SlideThread(image, true).start();
    }

    private boolean viewOnly;

    private int mode;


    /**
     * Same as doTerminate, but slides right and keeps mode and viewOnly for the connectToCustomer
     * callback after the animation.
     */
    public void doConnect(int mode, boolean viewOnly) {
        if (drawImage != null) {
            return;
        }
        this.mode = mode;
        this.viewOnly = viewOnly;
        Dimension size = getSize();
        BufferedImage image = new BufferedImage (size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        paint(g);
        g.dispose();
        actionButton.setEnabled(false);

        new SlideThread(image).start();
    }

    /**
     * Shrinks the row's height to zero in timed steps. It is called through run() from
     * SlideThread, so it runs on that background thread, not as a thread of its own.
     */
    class SquishThread extends Thread {
        public SquishThread() {
        }

        public void run() {
            ExponentialSlider es = new ExponentialSlider(height, 1000, 10.0, true);
            int originalHeight = height;
            for (int i = 0; i < es.getPositionCount(); i ++) {
                // Each step subtracts the slider position from the starting height. Results below
                // zero are clamped, so the last heights stay at 0.
                int newHeight = originalHeight - es.getPositionForStepRounded(i);
                if (newHeight <= 0) {
                    newHeight = 0;
                }
                final int stepHeight = newHeight;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The height is changed on the event thread, and the parent is revalidated
                        // so the rows below move up as this one shrinks.
                        height = stepHeight;
                        ((JComponent) getParent()).revalidate();
                        getParent().repaint();
                    }
                });
                try {
                    Thread.sleep(es.get25fpsSleep());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // This callback runs on the background animation thread, not on the Swing event
            // thread.
            if (terminate) {
                customerListListener.terminateCustomerOrSession(customer);
            } else {
                customerListListener.connectToCustomer(customer, mode, viewOnly);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The parent may already be gone, for example if updateFromModel removed the
                    // row during the animation, so removal is skipped then.
                    if (getParent() != null) {
                        getParent().remove(CustomerTypePanel.this);
                    }
                }
            });
        }
    }

    /**
     * Horizontal offset of the snapshot during the slide; it is written only on the event thread
     * through invokeLater.
     */
    int drawX = 0;

    /**
     * Set once by the SlideThread constructor and never cleared in this class, so a row can run
     * its animation only once.
     */
    BufferedImage drawImage = null;

    private CustomerListListener customerListListener;

    /**
     * While animating, the live children are not painted. Instead the row is filled with the
     * action color and the snapshot is drawn at drawX, so the color shows as the image slides
     * away.
     */
    public void paint(Graphics g) {
        if (drawImage == null) {
            super.paint(g);
        } else {
            if (terminate) {
                g.setColor(TERMINATING);
            } else {
                g.setColor(Color.LIGHT_GRAY);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(drawImage, drawX, 0, null);
        }
    }

    class SlideThread extends Thread {
        private boolean slideLeft;

        public SlideThread(BufferedImage image) {
            this(image, false);
        }

        public SlideThread(BufferedImage image, boolean slideLeft) {
            drawImage = image;
            this.slideLeft = slideLeft;
        }

        public void run() {
            int width = getWidth();
            // The slider positions span the row width, so the last step moves the snapshot fully
            // out of view.
            ExponentialSlider es = new ExponentialSlider(width, 300, 1.0, false);
            for (int i = 0; i < es.getPositionCount(); i ++) {
                final int stepX;
                if (!slideLeft) {
                    stepX = es.getPositionForStepRounded(i);
                } else {
                    // Negating the offsets moves the snapshot left, which is the direction used
                    // for terminate.
                    stepX = -es.getPositionForStepRounded(i);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        drawX = stepX;
                        if (getParent() != null) {
                            getParent().repaint();
                        }
                    }
                });
                try {
                    Thread.sleep(es.get25fpsSleep());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Calls run() directly instead of start(), so the squish follows the slide in order on
            // this same thread.
            new SquishThread().run();
        }
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Clamps to at least 1000 ms, so a zero or negative elapsed time shows as one second; for
     * example, 250 ms is formatted as 1000.
     */
    private void setWaitingForRounded(long ms) {
        ms = Math.max(1000, ms);
        waitingFor.setText(timeFormatter.getFormattedTime(ms));
    }

    /**
     * Called by the list for rows that are already present. Only the time label is refreshed; the
     * detail labels keep the values set by initWith.
     */
    public void updateCustomerInfo() {
        if (session != null) {
            setWaitingForRounded(session.getIncrementedElapsedTime());
        } else {
            setWaitingForRounded(customer.getWaitingFor());
        }
        waitingFor.repaint();
    }

    /**
     * These listener methods are called by the shared info panel once this row registers as its
     * listener. They start this row's animation, and the customer or session argument is not used.
     */
    public void connectToCustomer(Customer customer, int mode, boolean viewOnly) {
        doConnect(mode, viewOnly);
    }

    public void terminateCustomerOrSession(Customer customer) {
        doTerminate();
    }

    public void terminateSession(SupportSession session) {
        doTerminate();
    }

    /**
     * Forwards the permission lookup to the outer listener so the info panel can reach it through
     * this row.
     */
    public TechGroupPermissions getTechGroupPermissions() {
        return customerListListener.getTechGroupPermissions();
    }
}
