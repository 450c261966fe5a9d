/*
 * Shows one group of alert triggers as a bordered list of rows, joined by an AND or OR label, with
 * a final row for adding a new trigger. Each row is tied to an alert held in the group's trigger
 * list, and every add, edit or remove updates that list, the rows and the owning
 * TriggersListPanel, then notifies the registered AlertModifyListeners. On hover, a row lifts an
 * edit/remove button pair into the root pane's layered pane over its right edge. A static list
 * shared by all panels, together with a global AWT mouse listener, tracks which row has its
 * buttons up and takes them down again.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertModifyListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.borders.ImprovedRoundRectBorder;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class TriggerGroupPanel extends ColorPropagatingPanel implements MouseListener {
    private static final Color backgroundColor = SHStyle.PANEL_BACKGROUND_BLUE;
    /**
     * Hover background for a trigger row; the darkest shade below is the border colour.
     */
    private static final Color backgroundColorDarker = new Color(200, 220, 240);
    private static final Color backgroundColorDarkest = new Color(190, 210, 240);
    /**
     * Preferred width of the wider of two buttons labelled AND and OR. Every conjunction label is
     * fixed to this width, so the trigger names line up whichever word a group shows.
     */
    private static int maxConjunctionWidth;

    /**
     * Shared by every TriggerGroupPanel and guarded by synchronizing on the list itself.
     * mouseEntered clears it before adding, so a row entering puts only itself in the list.
     */
    private static ArrayList<TriggerGroupRow> rowsWithEditButtonsShowing = new ArrayList<>();

    static {
        JButton AND = new JButton(Language.get("AND"));
        JButton OR = new JButton(Language.get("OR"));
        maxConjunctionWidth = Math.max(AND.getPreferredSize().width, OR.getPreferredSize().width);
        // Hide the floating edit/remove buttons of any row the mouse is no longer over
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

            @Override
            public void eventDispatched(AWTEvent event) {
                if ((event instanceof MouseEvent) && (rowsWithEditButtonsShowing.size() > 0)) {
                    synchronized (rowsWithEditButtonsShowing) {
                        MouseEvent e = (MouseEvent) event;
                        // Walks backwards so that removing index i does not shift the entries
                        // still to be checked. The event's point is in its source component's
                        // coordinates and is tested with the row's own contains.
                        for (int i = rowsWithEditButtonsShowing.size() - 1; i >= 0; i--) {
                            TriggerGroupRow row = rowsWithEditButtonsShowing.get(i);
                            if (!row.contains(e.getPoint())) {
                                row.hideButtons();
                                rowsWithEditButtonsShowing.remove(i);
                            }
                        }
                    }
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Notified in the order they were added; null listeners are never stored.
     */
    ArrayList<AlertModifyListener> listeners = new ArrayList<>();
    private TriggersListPanel.TriggerGroup triggerGroup;
    private boolean isConjunction;
    private GbPanel contentPanel;

    public TriggersListPanel.TriggerGroup getTriggerGroup() {
        return triggerGroup;
    }

    private TriggersListPanel triggersListPanel;

    /**
     * Compares IDs rather than object identity, so a copy of a stored alert still matches. Every
     * row whose trigger has that ID is taken out of the group's list and the panel, with one
     * notification for each. The component array is fetched once before the loop, so removing rows
     * during it does not disturb the iteration. The add row has a null trigger and only logs.
     */
    public void removeAlert(Alert alert) {
        if (CentralDebugging.ALERT_COROLLARY) {
            System.out.println("[AlertCorollary] Searching to remove " + alert.getID() + " (" + alert.isCorollaryFor() + ")");
        }
        Component[] comps = contentPanel.getComponents();
        for (Component comp : comps) {
            if (CentralDebugging.ALERT_COROLLARY) {
                System.out.println("[AlertCorollary] Comp: " + comp);
            }
            if (comp instanceof TriggerGroupRow) {

                TriggerGroupRow tg = (TriggerGroupRow) comp;
                if (tg.trigger != null) {
                    if (CentralDebugging.ALERT_COROLLARY) {
                        System.out.println("[AlertCorollary] Trigger: " + tg.trigger.getID() + " (" + tg.trigger.isCorollaryFor() + ")");
                    }
                    if (tg.trigger.getID().equals(alert.getID())) {
                        if (CentralDebugging.ALERT_COROLLARY) {
                            System.out.println("[AlertCorollary] Removing");
                        }
                        triggerGroup.triggers.remove(tg.trigger);
                        removeRow(tg);
                        notifyChanged();

                    }
                } else {
                    if (CentralDebugging.ALERT_COROLLARY) {
                        System.out.println("[AlertCorollary] Trigger: " + tg.trigger);
                    }
                }
            }
        }
    }

    public TriggerGroupPanel(AlertModifyListener modify, TriggersListPanel.TriggerGroup triggerGroup, TriggersListPanel triggersListPanel, boolean isConjunction) {
        // A 1x1 grid lets the content panel fill the whole bordered area.
        super(new GridLayout(1, 1));
        this.isConjunction = isConjunction;
        this.triggersListPanel = triggersListPanel;
        this.triggerGroup = triggerGroup;
        // The listener is registered before initUI builds the rows, although building them sends
        // no notification.
        addAlertModifyListener(modify);
        initUI();
    }

    public void addAlertModifyListener(AlertModifyListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void notifyChanged() {
        for (AlertModifyListener listener : listeners) {
            listener.alertModified();
        }
    }

    private void initUI() {
        // The border is drawn in the darkest shade, with the panel's own background outside the
        // rounded corners and the group colour inside.
        ImprovedRoundRectBorder border = new ImprovedRoundRectBorder(backgroundColorDarkest, getBackground(), backgroundColor);
        border.setRadius(2);
        border.setWidth(1);
        setBorder(border);
        contentPanel = new GbPanel();
        contentPanel.setBackground(backgroundColor);
        add(contentPanel);
        int Y = 0;
        // The rows take grid rows 0..n-1 in list order, and each one after the first shows the
        // conjunction. With two triggers, for example, the rows sit at gridy 0 and 1 and the add
        // row at 2, with AND or OR before it.
        for (Alert trigger : triggerGroup.triggers) {
            TriggerGroupRow row = new TriggerGroupRow(trigger);
            row.setShowConjunction(Y > 0);
            contentPanel.add(row, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        }
        TriggerGroupRow row = new TriggerGroupRow(null);
        row.setShowConjunction(Y > 0);
        contentPanel.add(row, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    }

    /**
     * Expects the last component to be the add row, because the cast fails otherwise. The add row
     * is taken out, the new row is placed at its grid row and the add row goes back one grid row
     * lower. If the add row sat at gridy 3, the new row goes to 3 and the add row to 4.
     */
    public void addNewRow(TriggerGroupRow newRow) {
        TriggerGroupRow newItemRow = (TriggerGroupRow) contentPanel.getComponent(contentPanel.getComponentCount() - 1);
        int addRowY = contentPanel.getGridBagLayout().getConstraints(newItemRow).gridy;
        contentPanel.remove(newItemRow);
        // Once the add row is removed, any component still present is a trigger row above the new
        // one, so the new row needs the conjunction label.
        newRow.setShowConjunction(contentPanel.getComponentCount() > 0);
        // The new row takes the add row's grid row, which stays below every row even after removals.
        contentPanel.add(newRow, 0, addRowY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // At least the new row now sits above the add row, so it always shows the conjunction.
        newItemRow.setShowConjunction(true);
        contentPanel.add(newItemRow, 0, addRowY + 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        notifyChanged();
    }

    /**
     * Only the flag is stored. The labels already showing keep their word until setShowConjunction
     * is called on them again.
     */
    public void setIsConjunction(boolean isConjunction) {
        this.isConjunction = isConjunction;
    }

    /**
     * A row works in one of two modes. With an alert it shows the name plus hover buttons for edit
     * and remove; with null it becomes the add row, holding a single add button and no hover
     * behaviour.
     */
    class TriggerGroupRow extends JPanel implements MouseListener, ActionListener {

        private Alert trigger;
        private JLabel triggerLabel;
        private JPanel eastButtons = new JPanel();
        private JButton editButton;
        private JButton removeButton;
        private JLabel conjunctionLabel;
        private JButton addButton;

        /**
         * Valid only for trigger rows, because triggerLabel is never created for the add row.
         */
        private void update() {
            triggerLabel.setText(trigger.getName());
        }

        public TriggerGroupRow(Alert trigger) {
            super(new BorderLayout());
            this.trigger = trigger;
            setBackground(TriggerGroupPanel.backgroundColor);
            if (trigger != null) {
                eastButtons.setOpaque(false);
                editButton = new JButton(Language.get("EDIT"));
                editButton.setFont(SHStyle.smallerFont);
                editButton.setMargin(new ScaledInsets(3, 5, 3, 5));
                removeButton = new JButton(Language.get("REMOVE"));
                removeButton.setFont(SHStyle.smallerFont);
                removeButton.setMargin(new ScaledInsets(3, 5, 3, 5));
                SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{editButton, removeButton});
                SHButtonUI.makeButtonRed(removeButton);
                // Reporting a width of 1 stops a long alert name from widening the row.
                // BorderLayout's centre then gives the label whatever width is left.
                triggerLabel = new JLabel(trigger.getName()) {
                    @Override
                    public Dimension getPreferredSize() {
                        Dimension dim = super.getPreferredSize();
                        dim.width = 1;
                        return dim;
                    }
                };
                add(triggerLabel, BorderLayout.CENTER);
                // eastButtons is never added to the row itself; mouseEntered places it in the
                // layered pane.
                eastButtons.setLayout(new GridLayout(1, 2));
                eastButtons.add(editButton);
                eastButtons.add(removeButton);
                // The mouse listener is added only in this branch, so the add row never shows
                // floating buttons.
                addMouseListener(this);
                editButton.addActionListener(this);
                removeButton.addActionListener(this);
            } else {
                JPanel buttonPanel = new JPanel(new BorderLayout());
                buttonPanel.setBackground(TriggerGroupPanel.backgroundColor);
                addButton = new JButton(Language.get("ALERT_TRIGGER"), ImageLoader.getImageIcon("images/svg/general/add.svg,12"));
                addButton.setFont(SHStyle.smallerFont);
                addButton.setMargin(new Insets(3, 5, 3, 5));
                buttonPanel.add(addButton, BorderLayout.WEST);
                add(buttonPanel, BorderLayout.CENTER);
                addButton.addActionListener(this);
            }
            conjunctionLabel = new JLabel();
            SwingUtil.setWidth(conjunctionLabel, TriggerGroupPanel.maxConjunctionWidth);
            conjunctionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            conjunctionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            add(conjunctionLabel, BorderLayout.WEST);
            setBorder(SHBorderFactory.createEmptyBorder(5, 0, 5, 5));
            // The row keeps a fixed height, scaled with the look-and-feel factor.
            SwingUtil.setHeight(this, QuaneVikLookAndFeel.scale(30));
        }

        public void setShowConjunction(boolean showConjunction) {
            if (showConjunction) {
                // The word comes from the enclosing panel's current isConjunction flag.
                conjunctionLabel.setText(Language.get(TriggerGroupPanel.this.isConjunction ? "AND" : "OR"));
            } else {
                conjunctionLabel.setText("");
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        boolean eastButtonsShowing = false;

        @Override
        public void mouseEntered(MouseEvent e) {
            // The buttons are placed only once per hover, but the darker background is set on
            // every enter.
            e.consume();
            if (!eastButtonsShowing) {
                int width = eastButtons.getPreferredSize().width;
                int height = eastButtons.getPreferredSize().height;
                // Centres the buttons vertically and leaves a 2-pixel gap at the right. On a
                // 400x30 row with 120x24 buttons, this gives y = 3 and x = 400 - 120 - 2 = 278.
                int y = (getHeight() - height) / 2;
                int x = getWidth() - width - 2;
                // The buttons float in the layered pane over the right edge of the row
                Point convertPoint = SwingUtilities.convertPoint(this, x, y, getRootPane());
                eastButtons.setBounds(convertPoint.x, convertPoint.y, width, height);
                getRootPane().getLayeredPane().add(eastButtons, JLayeredPane.DEFAULT_LAYER);
                getRootPane().getLayeredPane().repaint();
                eastButtonsShowing = true;
                synchronized (rowsWithEditButtonsShowing) {
                    // Any other row still showing buttons loses them, so only one pair floats at a
                    // time.
                    for (TriggerGroupRow row : rowsWithEditButtonsShowing) {
                        row.hideButtons();
                        row.repaint();
                    }
                    rowsWithEditButtonsShowing.clear();
                    rowsWithEditButtonsShowing.add(this);
                }
            }
            setBackground(backgroundColorDarker);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // The point is cloned so the event's own point is not changed. It goes through screen
            // coordinates because the buttons sit in the layered pane, not inside this row.
            Point p = (Point) e.getPoint().clone();
            Object source = e.getSource();
            SwingUtilities.convertPointToScreen(p, (JComponent) source);
            SwingUtilities.convertPointFromScreen(p, eastButtons);
            // Moving onto the floating buttons does not count as leaving the row
            if (eastButtons.contains(p)) {
                return;
            }
            // Leaving the row for anywhere else hides the buttons, removes the row from the shared
            // list and restores the normal background.
            e.consume();
            hideButtons();
            synchronized (rowsWithEditButtonsShowing) {
                rowsWithEditButtonsShowing.remove(this);
            }
            setBackground(backgroundColor);
        }

        /**
         * Can run on a row that has been removed or never shown. The null checks cover a row with
         * no root pane, and removing buttons the layered pane does not hold has no effect.
         */
        private void hideButtons() {
            eastButtonsShowing = false;
            JRootPane rootPane = getRootPane();
            if (rootPane != null) {
                JLayeredPane layeredPane = rootPane.getLayeredPane();
                if (layeredPane != null) {
                    layeredPane.remove(eastButtons);
                    layeredPane.revalidate();
                    layeredPane.repaint();
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == removeButton) {
                // The buttons are taken down first, while the row still has its root pane. Once
                // removeRow detaches the row, hideButtons can no longer reach the layered pane,
                // and the buttons would stay behind.
                hideButtons();
                triggerGroup.triggers.remove(trigger);
                // removeRow may drop the whole group when this was its last trigger.
                removeRow(this);
                if (CentralDebugging.ALERT_COROLLARY) {
                    System.out.println("[AlertCorollary] Removing any corollary for master " + trigger.getID() + " (" + trigger.getName() + ")");
                }
                // Any corollary paired with this trigger is removed too, before listeners are
                // notified.
                triggersListPanel.removeCorollaryIfExists(trigger);
                notifyChanged();
            } else if (e.getSource() == editButton) {
                hideButtons();
                // If the row's root pane yields no container, the container is looked up from the
                // edit button instead.
                RootPaneContainer rpc = SwingUtil.getRootPaneContainer(getRootPane());
                if (rpc == null) {
                    rpc = SwingUtil.getRootPaneContainer(editButton);
                }
                // Editing a corollary needs confirmation. Any choice other than the first option
                // (YES), including NO, CANCEL or closing the dialog, leaves the trigger unchanged.
                if (trigger.isCorollaryFor().length() > 0) {
                    if (0 != GlassOptionPane.showConfirmDialog(rpc, Language.get("ALERT_CRLEDIT_QUESTION"),
                            Language.get("ALERT_CRLEDIT_TITLE"),
                            ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,48"),
                            new String[]{Language.get("YES"), Language.get("NO"), Language.get("CANCEL")})) {
                        return;
                    }
                }
                TriggerPickerDialog dialog = new TriggerPickerDialog(triggersListPanel.getTechClient(), triggersListPanel.getMachineTreeModel(), rpc, trigger);
                dialog.showDialog();
                if (dialog.isOKResult()) {
                    // The old alert loses its corollary link before it is swapped out. The edited
                    // alert replaces it at the same index, so the group keeps its order and this
                    // row keeps its place.
                    trigger.setIsCorollaryFor("");
                    int index = triggerGroup.triggers.indexOf(trigger);
                    triggerGroup.triggers.remove(index);
                    if (CentralDebugging.ALERT_COROLLARY) {
                        System.out.println("[AlertCorollary] Before edit " + trigger.getID());
                    }
                    trigger = dialog.getConfiguredAlert();
                    if (CentralDebugging.ALERT_COROLLARY) {
                        System.out.println("[AlertCorollary] After edit " + trigger.getID());
                    }
                    triggerGroup.triggers.add(index, trigger);
                    // Passes the edited alert to the list panel, which updates its corollary if
                    // one exists.
                    triggersListPanel.updateCorollaryIfExists(trigger);
                    update();
                    notifyChanged();
                }
            } else if (e.getSource() == addButton) {
                // The dialog's container is found the same way as for edit: from the root pane
                // first, then from the add button.
                RootPaneContainer rpc = SwingUtil.getRootPaneContainer(getRootPane());
                if (rpc == null) {
                    rpc = SwingUtil.getRootPaneContainer(addButton);
                }
                hideButtons();
                TriggerPickerDialog dialog = new TriggerPickerDialog(triggersListPanel.getTechClient(), triggersListPanel.getMachineTreeModel(), rpc);
                dialog.showDialog();
                if (dialog.isOKResult()) {
                    Alert result = dialog.getConfiguredAlert();
                    // A default-named alert gets its default name written in as its actual name.
                    // The other branch sets the flag to false.
                    if (result.isUsingDefaultName()) {
                        result.setName(result.getDefaultName());
                    } else {
                        result.setUsingDefaultName(false);
                    }
                    if (result != null) {
                        // The row and the group's list are updated first, then the owning list
                        // panel is told that a trigger was added to this group.
                        addThreshold(result);
                        triggersListPanel.threshholdAdded(triggerGroup);
                        if (dialog.mustCreatePair()) {
                            // When the dialog asks for a pair, a corollary is built from the new
                            // alert and linked to it by the new alert's ID. It follows the same
                            // default-name choice and is handed to the list panel along with this
                            // group.
                            Alert corollary = result.createCorollary();
                            if (CentralDebugging.ALERT_COROLLARY) {
                                System.out.println("[AlertCorollary] Created corollary " + corollary.getID() + " for master " + result.getID() + " (" + result.getName() + ")");
                            }
                            corollary.setIsCorollaryFor(result.getID());
                            if (result.isUsingDefaultName()) {
                                corollary.setUsingDefaultName(true);
                                corollary.setName(corollary.getDefaultName());
                            } else {
                                corollary.setUsingDefaultName(false);
                            }
                            triggersListPanel.corollaryCreated(corollary, triggerGroup);
                        }
                    }
                    notifyChanged();
                }
            }
        }
    }

    /**
     * The row is inserted before the alert is appended to the group's list. addNewRow already
     * notifies listeners, and this method notifies them again once the list holds the alert.
     */
    public void addThreshold(Alert alert) {
        TriggerGroupRow newRow = new TriggerGroupRow(alert);
        addNewRow(newRow);
        triggerGroup.triggers.add(alert);
        contentPanel.revalidate();
        contentPanel.repaint();
        notifyChanged();
    }

    /**
     * Only removes the row from the panel; callers take the alert out of the group's list
     * themselves. When the add row is the only component left, the whole group is removed from the
     * list panel, and the panel is not relaid out.
     */
    public void removeRow(TriggerGroupRow triggerGroupRow) {
        contentPanel.remove(triggerGroupRow);
        // Only the "add trigger" row is left
        if (contentPanel.getComponentCount() == 1) {
            triggersListPanel.removeTriggerGroup(triggerGroup);
        } else {
            boolean first = true;
            // Renumbers the labels so that the first remaining component never shows a conjunction
            // and every later row does.
            for (Component c : contentPanel.getComponents()) {
                if (c instanceof TriggerGroupRow) {
                    ((TriggerGroupRow) c).setShowConjunction(!first);
                }
                first = false;
            }
            contentPanel.revalidate();
            contentPanel.repaint();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Takes down the buttons of every row in this panel and removes all of this panel's components
     * from the shared list.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        synchronized (rowsWithEditButtonsShowing) {
            for (Component c : contentPanel.getComponents()) {
                if (c instanceof TriggerGroupRow) {
                    TriggerGroupRow row = (TriggerGroupRow) c;
                    row.hideButtons();
                    row.repaint();
                }
                rowsWithEditButtonsShowing.remove(c);
            }
        }
    }
}
