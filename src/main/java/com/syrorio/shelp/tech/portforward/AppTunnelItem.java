/*
 * Shows one app tunnel specification as a Swing block: a header with its title and remote port,
 * one row per target, and an edit area for adding targets, pinning and a launch command.
 * AppTunnelItem is the action listener for its own controls and keeps the AppTunnelSpecification
 * it was built with. Edits are written into that spec and handed to AppTunnelUI.save, while
 * connect, delete and session-close requests go back to AppTunnelUI. Session events arrive through
 * updateMessage, sessionClosed and addSession, which find the TargetPanel for a target and pass
 * the event on to that panel's ConnectedSessionRow list.
 */
package com.syrorio.shelp.tech.portforward;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelTarget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;

/**
 * Action listener for every button and checkbox it owns; actionPerformed tells them apart by event
 * source.
 */
public class AppTunnelItem implements ActionListener {

    private final AppTunnelUI     appTunnelUI;
    /**
     * Public outer panel that callers place in their layout; getRootComponent returns this same
     * instance.
     */
    public  ColorPropagatingGBPanel rootComponent         = new ColorPropagatingGBPanel();
    /**
     * Holds targetsPanel above addNewPanel, so the add controls always sit below the last target
     * row.
     */
    private ColorPropagatingGBPanel targetListPanel         = new ColorPropagatingGBPanel();
    private ColorPropagatingGBPanel targetsPanel            = new ColorPropagatingGBPanel();
    /**
     * Edit-mode area with the new-target button, pin and command options; it is hidden until the
     * configure toggle is selected.
     */
    private GbPanel               addNewPanel             = new ColorPropagatingGBPanel();
    private JButton               newPortTargetButton     = new JButton(Language.get("PF_NEW_TARGET"), ImageLoader.getImageIcon(Icons.overlay("images/svg/computing/app-connection.svg,16", "images/svg/general/add.svg,12")));

    /**
     * A toggle, not a plain button: its selected state is the edit-mode flag that actionPerformed
     * reads.
     */
    private JToggleButton         configureButton         = new JToggleButton(Language.get("EDIT"), ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
    private JButton               deleteAllButton         = new JButton(Language.get("PF_REMOVE_ALL"));

    private JCheckBox pinToMachine = new JCheckBox(Language.get("PF_PIN_MACHINE"));


    private JCheckBox             runCommandCheckBox      = new JCheckBox(Language.get("PF_RUN_COMMAND_BOX"));
    /**
     * Created inside initUI rather than at declaration, so updateVisible must not run before
     * initUI has built it.
     */
    private ColorPropagatingGBPanel commandConfigPanel;
    private JButton               pickBinary              = new JButton(Language.get("PF_PICK_EXE"), ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
    private JButton               addHostname             = new JButton(Language.get("PF_ADD_HOST"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
    private JButton               addPort                 = new JButton(Language.get("PF_ADD_PORT"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));


    private JTextArea commandArea;
    /**
     * One animated icon shared by every ConnectedSessionRow of this item, shown while a session is
     * not yet connected.
     */
    private ArrowAnimatedIcon arrowAnimatedIcon = new ArrowAnimatedIcon();
    /**
     * Next free GridBag row in targetsPanel. It only grows: removed panels leave gaps that are not
     * reused, so each new panel gets a row no other panel uses. Example: three initial targets
     * take rows 0 to 2 and leave this at 3, so the next added target goes to row 3.
     */
    private int nextTargetRow = 0;


    public GbPanel getRootComponent() {
        return rootComponent;
    }

    private final AppTunnelSpecification spec;

    /**
     * existingSessions may be null. It is passed to each initial TargetPanel, which keeps only the
     * sessions whose target equals its own.
     */
    public AppTunnelItem(AppTunnelUI appTunnelUI, AppTunnelSpecification spec, AppTunnelUI.AppTunnelMessageListener[] existingSessions) {
        this.appTunnelUI = appTunnelUI;
        this.spec = spec;
        initUI(existingSessions);
    }


    /**
     * Leaving edit mode (showDelete false) saves the spec once.
     */
    public void showDeleteButton(boolean showDelete) {
        // Both directions also switch every TargetPanel between its connect and remove buttons,
        // using the loop below.
        deleteAllButton.setVisible(showDelete);
        if (!showDelete) {
            save();
        }


        for (Component c : targetsPanel.getComponents()) {
            if (c instanceof TargetPanel) {
                TargetPanel targetPanel = (TargetPanel)c;
                targetPanel.setShowDeleteButton(showDelete);
            }
        }
    }

    /**
     * Builds the layout in two grid rows: row 0 holds the title, port label, delete-all and
     * configure buttons, and row 1 holds targetListPanel spanning all four columns. The port label
     * takes the spare width because it is the only cell with horizontal weight 1.
     */
    private void initUI(AppTunnelUI.AppTunnelMessageListener[] existingSessions) {
        SHButtonUI.makeButtonRed(deleteAllButton);
        deleteAllButton.setVisible(false);
        deleteAllButton.addActionListener(this);

        JLabel title = new JLabel();
        title.setFont(SHStyle.mediumFont);
        title.setBorder(SHBorderFactory.createEmptyBorder(3,3,0,10));
        JLabel portLabel = new JLabel();
        portLabel.setFont(SHStyle.smallerFont);
        portLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        portLabel.setBorder(SHBorderFactory.createEmptyBorder(3,0,0,3));

        // gridRow is incremented on the configure button, the last cell of row 0, so
        // targetListPanel lands on row 1.
        int gridRow = 0;
        rootComponent.add(title,      0,gridRow,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(portLabel,  1,gridRow,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(deleteAllButton, 2,gridRow,1,1,0,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(configureButton, 3,gridRow++,1,1,0,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,0,0));


        rootComponent.add(targetListPanel, 0,gridRow++,4,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH);


        // Header text is set once here, so it does not follow later changes to the spec's title or
        // port.
        title.setText(spec.getTitle());
        portLabel.setText(Language.get("PORT") + ": " + spec.getRemotePort());

        configureButton.addActionListener(this);


        // Initial targets are stacked in spec order from row 0; nextTargetRow then continues the
        // same numbering for targets added later.
        int targetRow = 0;
        ArrayList<AppTunnelTarget> targets = spec.getTargets();
        // Every target panel gets the same existingSessions array and keeps only its own target's
        // sessions.
        for (AppTunnelTarget target : targets) {
            TargetPanel panel = new TargetPanel(target, existingSessions);
            targetsPanel.add(panel, 0, targetRow++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        }
        nextTargetRow = targetRow;


        addNewPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 0,0,0));
        addNewPanel.add(newPortTargetButton, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);


        runCommandCheckBox.addActionListener(this);
        pinToMachine.addActionListener(this);

        pickBinary.addActionListener(this);
        addHostname.addActionListener(this);
        addPort.addActionListener(this);

        pickBinary.setHorizontalAlignment(SwingConstants.LEFT);
        addHostname.setHorizontalAlignment(SwingConstants.LEFT);
        addPort.setHorizontalAlignment(SwingConstants.LEFT);

        GbPanel rightPanel = new GbPanel();
        rightPanel.setBorder(SHBorderFactory.createEmptyBorder(0,10,0,0));
        rightPanel.add(pickBinary,  1,0,1,1,0,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        rightPanel.add(addHostname, 1,1,1,1,0,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(3,0,3,0));
        // Only this last button has vertical weight, so it takes any extra height and the three
        // buttons stay packed at the top.
        rightPanel.add(addPort,     1,2,1,1,0,1,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

        commandConfigPanel = new ColorPropagatingGBPanel();
        commandArea = new JTextArea();
        JScrollPane commandPane = new JScrollPane(commandArea);
        // Height is scaled through the look and feel so the command box keeps its size on scaled
        // displays.
        SwingUtil.setHeight(commandPane, QuaneVikLookAndFeel.scale(50));

        commandConfigPanel.add(commandPane,  0,0,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        commandConfigPanel.add(rightPanel,   1,0,1,1,0,0,GridBagConstraints.NORTH,  GridBagConstraints.BOTH);


        addNewPanel.add(pinToMachine,   0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,0,0,0));


        addNewPanel.add(runCommandCheckBox,  0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);


        addNewPanel.add(commandConfigPanel,  0, 3, 1, 1,1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);


        newPortTargetButton.addActionListener(this);

        addNewPanel.setVisible(false);

        // The checkbox has not yet been loaded from the spec, so it is still unselected by default
        // and the command panel starts hidden. loadFromSpec later sets the real state when edit
        // mode opens.
        updateVisible();


        targetListPanel.add(targetsPanel, 0,0,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        targetListPanel.add(addNewPanel,  0,1,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(2,2,5,1));
    }

    /**
     * Copies the spec's command settings into the controls. It is called only when edit mode
     * opens, so changes made to the spec elsewhere show up the next time edit mode opens.
     */
    private void loadFromSpec() {
        runCommandCheckBox.setSelected(spec.useCommand());
        pinToMachine.setSelected(spec.isPinned());
        commandArea.setText(this.spec.getCommand());
        updateVisible();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Replaces the whole command text with the chosen file's absolute path. A null result, as
        // when the chooser is cancelled, leaves the text as it is.
        if (e.getSource() == pickBinary) {
            Document d = commandArea.getDocument();
            File file = SafeJFileChooser.pickFile(rootComponent);
            if (file != null) {
                try {
                    d.remove(0, d.getLength());
                    d.insertString(0, file.getAbsolutePath(), null);
                } catch (BadLocationException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (e.getSource() == pinToMachine) {
            // Pin state goes straight into the spec; it is not written to storage until save runs.
            spec.setIsPinned(pinToMachine.isSelected());

        } else if (e.getSource() == addPort) {
            Document d = commandArea.getDocument();
            try {
                // Inserts the placeholder text at the caret instead of replacing the command, so
                // it can sit among other arguments.
                d.insertString(commandArea.getCaretPosition(), "${PORT}", null);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        } else if (e.getSource() == addHostname) {
            Document d = commandArea.getDocument();
            try {
                d.insertString(commandArea.getCaretPosition(), "localhost",null);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }

        else if (e.getSource() == runCommandCheckBox) {
            // Updates the spec flag and shows or hides the command panel at once. save writes this
            // flag again from the checkbox.
            spec.setUseCommand(runCommandCheckBox.isSelected());
            updateVisible();
        } else if (e.getSource() == configureButton) {

            // Entering edit mode reloads the controls from the spec before they are shown. Leaving
            // it only restores the icon and text; the save happens in showDeleteButton.
            if (configureButton.isSelected()) {
                loadFromSpec();
                configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
                configureButton.setText(Language.get("DONE"));
            } else {
                configureButton.setIcon(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
                configureButton.setText(Language.get("EDIT"));
            }
            addNewPanel.setVisible(configureButton.isSelected());
            configureButton.repaint();

            // Called last, so the toggle's label and the add panel are already updated when the
            // spec is saved on leaving edit mode.
            showDeleteButton(configureButton.isSelected());
        } else if (e.getSource() == newPortTargetButton) {
            // A new target starts with an empty host and no sessions. The remove button shows at
            // once because this button is only reachable in edit mode.
            AppTunnelTarget target = new AppTunnelTarget(spec, "");
            spec.addTarget(target);
            TargetPanel panel = new TargetPanel(target, null);
            panel.setShowDeleteButton(true);
            // The panel is added after the container's colours were applied, so it copies the
            // background itself.
            panel.setBackground(targetsPanel.getBackground());
            targetsPanel.add(panel, 0, nextTargetRow++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

            targetsPanel.revalidate();
            targetsPanel.repaint();

            // Opens the host label for editing. The typed value reaches the target through
            // editableLabelValueSet.
            panel.startEditingTargetLabel();
        } else if (e.getSource() == deleteAllButton) {
            boolean result = SHGlassOptionPane.showOkCancelDialog(
                    SwingUtil.getRootPaneContainer(rootComponent),
                Language.get("PF_CONFIRM_DELETE_MSG", new Object[] {spec.getTitle() }),
                Language.get("PF_CONFIRM_DELETE"), ImageLoader.getImageIcon("images/svg/dialogs/question.svg,48"),
                Language.get("DELETE"));

            // Only on confirmation: the spec is handed to AppTunnelUI for deletion, then unpinned
            // and saved, in that order.
            if (result) {
                appTunnelUI.deleteSpecification(spec);
                spec.setIsPinned(false);
                save();

            }
        }

    }

    /**
     * Shows the command editor only while the run-command checkbox is selected.
     */
    private void updateVisible() {
        commandConfigPanel.setVisible(runCommandCheckBox.isSelected());
        commandConfigPanel.repaint();
    }

    /**
     * Uses the spec's equals, not identity, to match this item to a spec.
     */
    public boolean isForSpec(AppTunnelSpecification spec) {
        return this.spec.equals(spec);
    }

    /**
     * Linear scan for the first TargetPanel whose target equals the given one. It returns null
     * when none matches, and the three public forwarders below then ignore the event.
     */
    private TargetPanel getPanelFor(AppTunnelTarget target) {
        for (Component c : targetsPanel.getComponents()) {
            if (c instanceof TargetPanel) {
                TargetPanel targetPanel = (TargetPanel)c;
                if (targetPanel.isForTarget(target)) {
                    return targetPanel;
                }
            }
        }
        return null;
    }


    public void updateMessage(AppTunnelUI.AppTunnelMessageListener appTunnelMessageListener, AppTunnelTarget target) {
        TargetPanel panel = getPanelFor(target);
        if (panel != null) {
            panel.updateMessage(appTunnelMessageListener);
        }
    }

    public void sessionClosed(AppTunnelUI.AppTunnelMessageListener appTunnelMessageListener, AppTunnelTarget target) {
        TargetPanel panel = getPanelFor(target);
        if (panel != null) {
            panel.sessionClosed(appTunnelMessageListener);
        }
    }

    public void addSession(AppTunnelTarget target, AppTunnelUI.AppTunnelMessageListener session) {
        TargetPanel panel = getPanelFor(target);
        if (panel != null) {
            panel.addNewSession(session);
        }
    }

    /**
     * One target row: an icon, the editable host label, and either a connect or a remove button,
     * with the target's live sessions listed to the right. It is an inner class so that it can use
     * the outer spec, targetsPanel, appTunnelUI and save.
     */
    private class TargetPanel extends ColorPropagatingGBPanel implements ActionListener, JEditableLabel.EditListener {
        private final AppTunnelTarget target;
        private final ColorPropagatingGBPanel leftPanel;
        private JEditableLabel targetInfoLabel = new JEditableLabel(false);
        private JButton connectButton = new JButton();
        private JButton deleteButton = new JButton();

        private JPanel existingSessionsList = new ColorPropagatingPanel();
        private SimpleList<AppTunnelUI.AppTunnelMessageListener> sessions = new SimpleList<AppTunnelUI.AppTunnelMessageListener>();


        @Override
        public void setBackground(Color c) {
            super.setBackground(c);
            // Field initializers run only after the superclass constructor, so this field is still
            // null if the override is called during that construction.
            if (existingSessionsList != null) {
                existingSessionsList.setBackground(c);
            }
        }

        /**
         * existingSessions may be null, as it is for targets added in the editor. Otherwise each
         * session whose target equals this one gets a row.
         */
        public TargetPanel(AppTunnelTarget target, AppTunnelUI.AppTunnelMessageListener[] existingSessions) {
            this.target = target;


            SwingUtil.setWidth(targetInfoLabel, 200);
            connectButton.setText(Language.get("CONNECT"));
            deleteButton.setText(Language.get("REMOVE"));
            deleteButton.setVisible(false);
            SwingUtil.setSizesToWidest(connectButton, deleteButton);
            JLabel icon = new JLabel(ImageLoader.getImageIcon("images/svg/computing/app-connection.svg,16"));
            int column = 0;

            leftPanel = new ColorPropagatingGBPanel();
            leftPanel.add(icon, column++, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH);
            leftPanel.add(targetInfoLabel, column++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
            leftPanel.add(connectButton, column++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            leftPanel.add(deleteButton, column++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

            add(leftPanel, 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,10,0,0));
            add(existingSessionsList, 1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,10,0,0));
            existingSessionsList.setBorder(SHBorderFactory.createEmptyBorder(0,30,0,0));


            targetInfoLabel.setText(target.getRemoteHost());
            targetInfoLabel.setIsEditable(false);
            SHButtonUI.makeButtonRed(deleteButton);

            deleteButton.addActionListener(this);
            connectButton.addActionListener(this);

            setBorder(SHBorderFactory.createEmptyBorder(3,10,0,0));


            targetInfoLabel.addListener(this);


            // Zero rows and one column: each session row stacks under the last, and the list grows
            // with no fixed limit.
            existingSessionsList.setLayout(new GridLayout(0, 1));

            if (existingSessions != null) {
                for (AppTunnelUI.AppTunnelMessageListener existingSession : existingSessions) {
                    if (isForTarget(existingSession.getTarget())) {
                        addNewSession(existingSession);
                    }
                }
            }
        }



        /**
         * Records the session and appends a row for it, copying the list's background because the
         * row is created after colours were applied.
         */
        public void addNewSession(AppTunnelUI.AppTunnelMessageListener newSession) {
            this.sessions.add(newSession);

            ConnectedSessionRow row = new ConnectedSessionRow(newSession);
            row.setBorder(SHBorderFactory.createEmptyBorder(2,0,2,0));
            row.setBackground(existingSessionsList.getBackground());
            existingSessionsList.add(row);
            existingSessionsList.revalidate();
            existingSessionsList.repaint();

        }

        /**
         * Exactly one of connect and remove is visible at a time, and the host can be renamed only
         * while remove is showing.
         */
        public void setShowDeleteButton(boolean showDelete) {
            connectButton.setVisible(!showDelete);
            deleteButton.setVisible(showDelete);
            targetInfoLabel.setIsEditable(showDelete);
            repaint();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == connectButton) {
                // Only asks AppTunnelUI to connect the target; the new session comes back later
                // through addSession.
                appTunnelUI.requestServiceConnection(target);
            } else if (e.getSource() == deleteButton) {
                // The target is removed from the spec and the view here, and the spec is saved.
                spec.removeTarget(target);
                save();
                targetsPanel.remove(this);
                targetsPanel.revalidate();
                targetsPanel.repaint();
            }
        }

        public void startEditingTargetLabel() {
            targetInfoLabel.startEdit();
        }


        @Override
        public void editableLabelStartEdit() {

        }

        @Override
        public void editableLabelValueSet(String newValue) {
            // Any value the label reports becomes the target's host, and the whole spec is saved,
            // including the current command controls.
            this.target.setRemoteHost(newValue);

            AppTunnelItem.this.save();
        }

        /**
         * Matches by reference, not by equals, so only the exact listener object given to
         * addNewSession finds its row.
         */
        private ConnectedSessionRow getRowFor(AppTunnelUI.AppTunnelMessageListener messageListener) {
            for (Component componentRow : existingSessionsList.getComponents()) {
                if (componentRow instanceof ConnectedSessionRow) {
                    ConnectedSessionRow row = (ConnectedSessionRow)componentRow;
                    if (row.newSession == messageListener) {
                        return row;
                    }
                }
            }
            return null;
        }

        public void updateMessage(AppTunnelUI.AppTunnelMessageListener messageListener) {
            ConnectedSessionRow row = getRowFor(messageListener);
            if (row != null) {
                row.updateMessage(messageListener);
            }
        }

        /**
         * Removes only the visible row; an unknown listener is ignored.
         */
        public void sessionClosed(AppTunnelUI.AppTunnelMessageListener appTunnelMessageListener) {
            ConnectedSessionRow row = getRowFor(appTunnelMessageListener);
            if (row != null) {
                existingSessionsList.remove(row);
                existingSessionsList.revalidate();
                existingSessionsList.repaint();
            }
        }

        public boolean isForTarget(AppTunnelTarget target) {
            return this.target.equals(target);
        }
    }

    /**
     * Writes the command controls into the spec before handing it to AppTunnelUI. Every save path,
     * whether a rename, a removal, leaving edit mode or delete-all, therefore also stores the
     * current checkbox and command text.
     */
    public void save() {
        this.spec.setUseCommand(this.runCommandCheckBox.isSelected());
        this.spec.setCommand(this.commandArea.getText());
        appTunnelUI.save(this.spec);
    }


    /**
     * One line per live session: a status icon and message, plus a red close button on the right.
     */
    public class ConnectedSessionRow extends JPanel implements MouseListener {
        private final AppTunnelUI.AppTunnelMessageListener newSession;
        private JLabel label = new JLabel();
        private JButton disconnect = new JButton(Language.get("CLOSE_SESSION"));


        public ConnectedSessionRow(AppTunnelUI.AppTunnelMessageListener newSession) {
            this.newSession = newSession;

            setLayout(new BorderLayout());
            label.setFont(SHStyle.smallerFont);
            add(label, BorderLayout.CENTER);
            SHButtonUI.makeButtonRed(disconnect);

            GbPanel buttonPanel = new GbPanel();
            buttonPanel.add(disconnect,0,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.NONE);
            add(buttonPanel, BorderLayout.EAST);

            // the close button is only enabled while the mouse is over it
            disconnect.addMouseListener(this);
            // Starts disabled; the mouse enter and exit handlers below switch it on and off.
            disconnect.setEnabled(false);

            System.out.println("[ConnectedSessionRow] Adding row for " + newSession);

            // Sets the first icon and text from the session's current state.
            updateMessage(newSession);
        }

        @Override
        public void mouseClicked(MouseEvent e) {

        }

        @Override
        public void mousePressed(MouseEvent e) {

        }

        /**
         * The session is ended from this mouse-release handler, not from an action listener on the
         * button.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            newSession.terminate();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            disconnect.setEnabled(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            disconnect.setEnabled(false);
        }

        /**
         * Null is ignored. A connected session shows the world icon; any other state shows the
         * shared animated arrow. The label text is always the session's current message.
         */
        public void updateMessage(AppTunnelUI.AppTunnelMessageListener messageListener) {
            if (messageListener == null) {
                return;
            }
            if (messageListener.isConnected()) {
                label.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
            } else {
                label.setIcon(arrowAnimatedIcon);
            }
            label.setText(messageListener.getMessage());
            repaint();
        }
    }
}
