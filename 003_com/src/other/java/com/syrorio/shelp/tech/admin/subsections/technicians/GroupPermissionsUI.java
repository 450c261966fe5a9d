/*
 * Builds and drives the Swing editor for one technician group's permissions: a combo box at the
 * top swaps the centre of a BorderLayout panel between a grid of general permission checkboxes and
 * a nested MachinePermissionsUI. initUI creates every control, groups them into PermissionsRow
 * entries, and buildUI lays those rows out on one grid. load copies a TechGroup's
 * TechGroupPermissions and a few group-level values into the controls while the save listener is
 * held off, and checkEnabled then enables, disables, hides or clears controls from the current
 * selections and the group's app-profile link. actionPerformed(TechGroup, ActionEvent) takes an
 * event from one of these controls and writes the matching setter back to the group, or forwards
 * unmatched events to the machine view. setTechClient must be called before the switch button is
 * used, because its background thread calls that client.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.util.swing.RequestAccessTimeoutPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

/**
 * Implements ActionListener only for the general/machine choice box; permission controls report to
 * validationListener instead.
 */
public class GroupPermissionsUI implements ActionListener
{
    /**
     * Outer panel handed out by getRootComponent: NORTH holds the general/machine combo, and
     * CENTER holds exactly one of the two permission panels, chosen by updatePermissionsSelection.
     */
    private JPanel rootComponent = new JPanel(new BorderLayout());

    /**
     * Grid of titles, controls and descriptions filled by buildUI; it is the centre panel while
     * the choice box is at index 0.
     */
    private GbPanel generalPermissionsPanel = new GbPanel();
    /**
     * The no-argument GridLayout gives the MachinePermissionsUI root a single cell that fills the
     * whole centre area; this panel is shown for any index other than 0.
     */
    private JPanel machineSpecificPermissionsPanel = new JPanel(new GridLayout());
    /**
     * Created in initUI, so it exists only once the constructor has finished; setMachineTreeModel,
     * setRequestSaveListener, load and the fallback branch of actionPerformed all delegate to it.
     */
    private MachinePermissionsUI machinePermissionsUI;

    public JPanel getRootComponent()
    {
        return rootComponent;
    }

    /**
     * validationListener must be stored before initUI runs, because initUI passes it to
     * MachinePermissionsUI and registers it on the controls. The combo boxes and container panels
     * declared at the bottom of the class are field initializers, which Java runs before this
     * constructor body, so initUI can already use them.
     */
    public GroupPermissionsUI(AdminGroups.ValidationListener validationListener)
    {
        this.validationListener = validationListener;

        initUI();
    }

    /**
     * In the shown code only permissionsChoiceBox registers this object, so each event here means
     * the general/machine choice may have changed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        updatePermissionsSelection();
    }

    /**
     * Removing both panels first means the chosen one always ends up alone in CENTER:
     * Container.remove ignores a component that is not a child, and BorderLayout keeps one
     * component per region.
     */
    private void updatePermissionsSelection()
    {
        rootComponent.remove(generalPermissionsPanel);
        rootComponent.remove(machineSpecificPermissionsPanel);

        // Index 0 is the first item of permissionsChoiceBox (general); index 1, and also -1 if
        // nothing were selected, falls to the machine panel.
        if(permissionsChoiceBox.getSelectedIndex() == 0)
        {
            rootComponent.add(generalPermissionsPanel, BorderLayout.CENTER);
        }
        else
        {
            rootComponent.add(machineSpecificPermissionsPanel, BorderLayout.CENTER);
        }

        // Swing does not lay out or redraw a visible container again after children are added or
        // removed, so revalidate and repaint are needed for the swap to appear.
        rootComponent.revalidate();
        rootComponent.repaint();
    }

    /**
     * Passes straight to the machine view, which the constructor has already built.
     */
    public void setMachineTreeModel(MachineTreeModel model)
    {
        machinePermissionsUI.setMachineTreeModel(model);
    }

    /**
     * The listener is kept here so load can bracket its updates with disableSaves and enableSaves,
     * and the same listener is also handed to the machine view.
     */
    public void setRequestSaveListener(AdminSection.RequestSaveListener listener)
    {
        this.saveListener = listener;

        machinePermissionsUI.setRequestSaveListener(listener);
    }

    /**
     * One titled block of the general grid. container is an empty JPanel that serves only as an
     * identity key: showTitleAndDescription finds a row by comparing it with ==. titleLabel and
     * descLabel stay null until buildUI creates them.
     */
    class PermissionsRow
    {
        private final JPanel container;
        String description;
        /**
         * Shown top to bottom in this order, one grid row each; entries that are neither buttons
         * nor combo boxes, such as nested panels or a spacer label, take a row but get no listener
         * from buildUI.
         */
        JComponent[] permissionComponents;
        private String title;
        private JLabel titleLabel;
        private JLabel descLabel;

        public PermissionsRow(String title, String description, JComponent[] components, JPanel container)
        {
            this.title = title;
            this.description = description;
            this.permissionComponents = components;
            this.container = container;
        }
    }

    /**
     * Creates every control, groups them into rows and hands the rows to buildUI. Checkboxes that
     * appear directly in a row get their listener from buildUI, while controls nested inside
     * sub-panels are wired at the end of this method, because buildUI only inspects the top-level
     * row entries.
     */
    private void initUI()
    {
        machinePermissionsUI = new MachinePermissionsUI(validationListener);
        machineSpecificPermissionsPanel.add(machinePermissionsUI.getRootComponent());

        // This class, not validationListener, listens to the choice box, so switching views here
        // only swaps panels.
        permissionsChoiceBox.addActionListener(this);
        JPanel borderedPanel = new JPanel(new GridLayout(1, 1));

        borderedPanel.add(permissionsChoiceBox);
        borderedPanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

        rootComponent.add(borderedPanel, BorderLayout.NORTH);

        // Selecting index 0 and then calling updatePermissionsSelection directly puts the general
        // panel in the centre from the start, whether or not the selection call fires an event.
        permissionsChoiceBox.setSelectedIndex(0);
        updatePermissionsSelection();

        canRecord = new JCheckBox(Language.get("ADMIN_GROUP_CAN_RECORD"));

        canUpload = new JCheckBox(Language.get("ADMIN_GROUP_CAN_UPLOAD"));

        groupAllowInstallPersistent = new JCheckBox(Language.get("ADMIN_GROUP_INSTALL_PERSISTENT"));

        groupAllowManageServices = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_PERSISTENT"));

        groupCanManageRecordings = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_RECORDINGS"));

        groupMustAlwaysUploadRecordings = new JCheckBox(Language.get("ADMIN_GROUP_MUST_UPLOAD"));

        groupMustAlwaysRecord = new JCheckBox(Language.get("ADMIN_GROUP_MUST_RECORD"));

        groupDefaultRecordingPasswordLabel = new JLabel(Language.get("ADMIN_GROUP_RECORD_PASSWORD"));
        groupDefaultRecordingPasswordField = new JSearchTextField(Language.get("ADMIN_GROUP_RECORD_PASSWORD_NONE"));
        // The password field gets a width of 200 passed through the look and feel's scale call
        // rather than a raw pixel count.
        SwingUtil.setWidth(groupDefaultRecordingPasswordField, QuaneVikLookAndFeel.scale(200));

        administratorBox = new JCheckBox(Language.get("ADMIN_GROUP_ADMIN"));

        groupAllowSH = new JCheckBox(Language.get("ADMIN_GROUP_SEE_SH"));
        groupAllowSG = new JCheckBox(Language.get("ADMIN_GROUP_SEE_SG"));

        groupAllowPresent = new JCheckBox(Language.get("ADMIN_GROUP_CAN_PRESENT"));

        groupCanViewOtherConnectedSessions = new JCheckBox(Language.get("ADMIN_GROUP_CAN_VIEW_CONNECTED"));

        groupCanTerminateSessions = new JCheckBox(Language.get("ADMIN_GROUP_CAN_TERMINATE"));

        groupCanRemoveCustomers = new JCheckBox(Language.get("ADMIN_GROUP_CAN_REMOVE"));

        groupCanPortForward = new JCheckBox(Language.get("ADMIN_GROUP_CAN_PORT_FORWARD"));

        groupCanFileTransfer = new JCheckBox(Language.get("ADMIN_GROUP_CAN_FILE_TRANSFER"));

        groupCanDiagnostics = new JCheckBox(Language.get("ADMIN_GROUP_CAN_DIAGNOSTICS"));

        groupCanChat = new JCheckBox(Language.get("GROUP_ACCESS_ALLOW_CHAT"));

        groupCanAppTunnels = new JCheckBox(Language.get("ADMIN_GROUP_CAN_APP_TUNNEL"));

        groupCanCaptureAudio = new JCheckBox(Language.get("ADMIN_GROUP_CAN_CAPTURE_AUDIO"));

        groupCanEchoText = new JCheckBox(Language.get("ALLOW_TECH_ECHOING"));
        groupCanControlSessions = new JCheckBox(Language.get("ADMIN_GROUP_CAN_CONTROL"));
        groupStartSessionsWithControl = new JCheckBox(Language.get("ADMIN_GROUP_START_CONTROL"));

        groupMustRequestControl = new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_CONTROL"));
        groupMustRequestScreen = new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_SCREEN"));
        groupMustRequestConnection = new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_CONNECTION"));
        timeoutPanel = new RequestAccessTimeoutPanel();
        // The 20 left inset indents the timeout panel under the request-connection checkbox;
        // checkEnabled enables it only while that box is checked.
        timeoutPanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0,20,0,0));

        groupMustLock = new JCheckBox(Language.get("ADMIN_GROUP_MUST_LOCK_DESKTOP"));

        canViewOwnHistory = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_OWN_HISTORY"));
        canViewGroupHistory = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_GROUP_HISTORY"));
        canViewAllHistory = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_ALL_HISTORY"));

        canManageMonitoring = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_MONITORING"));
        canViewMonitoring = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_MONITORING"));
        canViewScreenshots = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_SCREENSHOTS"));
        canViewMetrics = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_METRICS"));
        canCopyFiles = new JCheckBox(Language.get("ADMIN_GROUP_COPY_MONITORING"));

        canRunToolsInAccess = new JCheckBox(Language.get("ADMIN_GROUP_TOOLS_ACCESS"));
        canRunToolsInSessions = new JCheckBox(Language.get("ADMIN_GROUP_TOOLS_SESSION"));

        canManageAlerts = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_ALERTS"));
        canManageServerEvents = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_SERVER_EVENTS"));
        canViewAllAlerts = new JCheckBox(Language.get("ADMIN_GROUP_VIEW_ALL_ALERTS"));

        canUseUDP = new JCheckBox(Language.get("ALLOW_UDP"));

        // Holds the preferred-transport combo and the switch button. It is its own grid with its
        // own Y counter, separate from the general panel's rows.
        GbPanel sessionsPanel = new GbPanel(new ScaledInsets(3,0,3,3));
        sessionsPanel.setBorder(SHBorderFactory.createEmptyBorder(0,20,0,0));
        int Y = 0;


        sessionsPanel.add(new JLabel(Language.get("ADMIN_GROUP_PREFERRED_SESSION")), 0, Y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        // The label and the combo share row 0 because Y is incremented only after the combo is
        // added, so the switch button added next lands on row 1 in the combo's column, directly
        // beneath it.
        sessionsPanel.add(sessionTypeBox, 1, Y++,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);

        switchAll = new JButton(Language.get("ADMIN_GROUP_SWITCH_SESSIONS"));
        sessionsPanel.add(switchAll, 1, Y++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);



        // Row order here is the vertical order in the general panel, and each row's last argument
        // is its identity key for showTitleAndDescription.
        rows = new ArrayList<PermissionsRow>();
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_ADMIN_TITLE"), Language.get("ADMIN_GROUP_ADMIN_DESC"), new JComponent[]{administratorBox}, adminContainer));
        // With OemBranding.OEM_IS_SH the connection row also lists the present and app-tunnel
        // checkboxes; otherwise those two are built but placed in no row, although load,
        // checkEnabled and actionPerformed still set them.
        if (OemBranding.OEM_IS_SH)
        {
            rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_SEE_TITLE"), Language.get("ADMIN_GROUP_SEE_DESC"), new JComponent[]{groupAllowSH, groupAllowSG, groupAllowPresent, groupCanAppTunnels}, connectTypeContainer));
        }
        else
        {
            rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_SEE_TITLE"), Language.get("ADMIN_GROUP_SEE_DESC"), new JComponent[]{groupAllowSH, groupAllowSG}, connectTypeContainer));
        }
        // The blank JLabel is a spacer that takes one grid row between the screen-request and
        // connection-request options; it is not a button, so it gets no listener. The timeout
        // panel's root is added as the last entry of this row.
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_CONTROL_TITLE"), Language.get("ADMIN_GROUP_CONTROL_DESC"),new JComponent[]{groupCanControlSessions, groupStartSessionsWithControl, groupMustRequestControl,groupMustRequestScreen, new JLabel(" "), groupMustRequestConnection, timeoutPanel.getRootComponent()}, controlContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_TERMINATE_TITLE"), Language.get("ADMIN_GROUP_TERMINATE_DESC"),new JComponent[]{groupCanRemoveCustomers, groupCanViewOtherConnectedSessions, groupCanTerminateSessions}, terminateContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_INSTALL_TITLE"), Language.get("ADMIN_GROUP_INSTALL_DESC2"),new JComponent[]{groupAllowInstallPersistent, groupAllowManageServices}, installContainer));

        // The password label and field share one grid cell of the recording row, and the panel is
        // indented 20 like the timeout panel.
        JPanel recordingPanel = new JPanel(new BorderLayout(5,5));
        recordingPanel.setBorder(SHBorderFactory.createEmptyBorder(0,20,0,0));
        recordingPanel.add(groupDefaultRecordingPasswordLabel, BorderLayout.WEST);
        recordingPanel.add(groupDefaultRecordingPasswordField, BorderLayout.CENTER);

        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_RECORD_TITLE"), Language.get("ADMIN_GROUP_RECORD_DESC"), new JComponent[]{canRecord, canUpload, groupCanManageRecordings, groupMustAlwaysRecord, groupMustAlwaysUploadRecordings, recordingPanel}, recordContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_SESSION_TITLE"), Language.get("ADMIN_GROUP_SESSION_DESC"),new JComponent[]{groupCanPortForward, groupCanFileTransfer, groupCanDiagnostics, groupCanChat, groupCanCaptureAudio, groupCanEchoText}, sessionContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_END_OF_SESSION_TITLE"), Language.get("ADMIN_GROUP_END_OF_SESSION_DESC"),new JComponent[]{groupMustLock}, endSessionContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_HISTORY_TITLE"), Language.get("ADMIN_GROUP_HISTORY_DESC"),new JComponent[]{canViewOwnHistory, canViewGroupHistory, canViewAllHistory}, historyContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_MONITORING_TITLE"), Language.get("ADMIN_GROUP_MONITORING_DESC"),new JComponent[]{canManageMonitoring, canViewMonitoring,canViewScreenshots,canViewMetrics,canCopyFiles}, monitoringContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_TOOLS_TITLE"), Language.get("ADMIN_GROUP_TOOLS_DESC"),new JComponent[]{canRunToolsInAccess, canRunToolsInSessions}, toolsContainer));
        rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_ALERTS_TITLE"), Language.get("ADMIN_GROUP_ALERTS_DESC"),new JComponent[]{canManageAlerts, canManageServerEvents, canViewAllAlerts}, alertsContainer));
        // The network row carries canUseUDP and the nested sessionsPanel, whose combo and button
        // checkEnabled enables only while canUseUDP is checked.
        rows.add(new PermissionsRow(Language.get("TECH_SESSION_TITLE"), Language.get("ADMIN_GROUP_NETWORK_DESC"),new JComponent[]{canUseUDP, sessionsPanel}, networkContainer));

        // These controls sit inside nested panels or are panels themselves, so buildUI's
        // AbstractButton and JComboBox checks never reach them and they are wired here instead.
        // The password field gets a key listener because a text field fires an ActionEvent only on
        // Enter, not while typing.
        groupDefaultRecordingPasswordField.addKeyListener(validationListener);
        timeoutPanel.addActionListener(validationListener);
        sessionTypeBox.addActionListener(validationListener);
        switchAll.addActionListener(validationListener);

        buildUI(rows);
    }

    /**
     * Lays out all rows on one shared Y counter. Each title takes a full row spanning both
     * columns, then each component takes its own row in column 0, and the description sits in
     * column 1 beside the first component, spanning as many rows as the row has components.
     * Example without OEM_IS_SH: the admin title is at row 0, administratorBox at row 1 with its
     * description beside it; the connection title is at row 2, SH at row 3, SG at row 4, and that
     * description spans rows 3 and 4.
     */
    private void buildUI(ArrayList<PermissionsRow> rows)
    {
        int Y = 0;
        for(PermissionsRow row: rows)
        {
            // The <html> prefix makes Swing render the label text as HTML. The label is created
            // even when the description is null, but it is added to the grid only for a non-null
            // description.
            row.descLabel = new JWrapLabel("<html>" + row.description);
            row.descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

            row.titleLabel = new JLabel(row.title);
            row.titleLabel.setFont(SHStyle.mediumFont);

            // The title spans both columns so it sits above the components and the description;
            // its left inset of 15 is half the components' 30.
            generalPermissionsPanel.add(row.titleLabel, 0, Y++, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new ScaledInsets(5, 15, 0, 0));

            final int numberOfComponents = row.permissionComponents.length;

            for (int i = 0; i < numberOfComponents; i++)
            {
                JComponent component = row.permissionComponents[i];

                // Buttons, which include the checkboxes, get an empty border, report changes to
                // validationListener, and keep their text at the top of a cell that the spanning
                // description may make taller.
                if (component instanceof AbstractButton)
                {
                    component.setBorder(SHBorderFactory.createEmptyBorder());
                    ((AbstractButton) component).addActionListener(validationListener);
                    ((AbstractButton) component).setVerticalAlignment(JCheckBox.TOP);
                }
                else if (component instanceof JComboBox)
                {
                    ((JComboBox) component).addActionListener(validationListener);
                }

                // Every component is indented 30 from the left. The last component of a row gets a
                // bottom inset of 30, which opens a gap before the next title; with a single
                // component, that component is both first and last.
                Insets insets = new ScaledInsets(5,30,0,0);

                if(i == numberOfComponents - 1)
                {
                    insets = new ScaledInsets(5,30,30,0);
                }

                generalPermissionsPanel.add(row.permissionComponents[i], 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,insets);

                // The description is placed once per row, on the first component's grid row. A row
                // with no components never places its description, and a null description leaves
                // column 1 empty.
                if(i == 0)
                {
                    if (row.description != null)
                    {
                        // A weight of 100 on x gives this column all spare width, so the control
                        // column stays at preferred size. The description reuses the first
                        // component's insets, including the larger bottom inset when that
                        // component is also the last.
                        generalPermissionsPanel.add(row.descLabel, 1, Y, 1, numberOfComponents, 100, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets);
                    }
                }

                Y++;
            }
        }
    }

    /**
     * Copies the group's stored values into the controls. selectedGroup must be non-null: a null
     * group throws NullPointerException at getPermissions, but the finally block still re-enables
     * saves. JCheckBox.setSelected fires no ActionEvent, but changing sessionTypeBox's selected
     * index can fire one to validationListener, which happens inside the disabled-save window.
     */
    public void load(TechGroup selectedGroup)
    {
        try
        {
            if (saveListener != null)
            {
                saveListener.disableSaves();
            }

            TechGroupPermissions p = selectedGroup.getPermissions();

            groupAllowInstallPersistent.setSelected(p.canInstallPersistentConnection());
            groupAllowManageServices.setSelected(p.canManagePersistentConnections());

            groupAllowSG.setSelected(p.canRemoteAccess());
            groupAllowSH.setSelected(p.canRemoteSupport());

            administratorBox.setSelected(p.canAdminServer());

            groupAllowPresent.setSelected(p.canPresent());

            groupCanViewOtherConnectedSessions.setSelected(p.canViewOtherConnectedSessions());
            groupCanTerminateSessions.setSelected(p.canTerminateOtherUsersSessions());
            groupCanRemoveCustomers.setSelected(p.canRemoveCustomersFromQueue());

            groupCanManageRecordings.setSelected(p.canManageRecordings());
            groupMustAlwaysUploadRecordings.setSelected(p.mustAlwaysUpload());
            // The default recording password is stored on the group itself, not in
            // TechGroupPermissions; handleKeyPress writes it back.
            groupDefaultRecordingPasswordField.setText(selectedGroup.getDefaultVideoPassword());

            groupMustAlwaysRecord.setSelected(p.mustAlwaysRecord());

            groupCanPortForward.setSelected(p.canUsePortForwarding());
            groupCanFileTransfer.setSelected(p.canUseFileTransfer());
            groupCanDiagnostics.setSelected(p.canUseDiagnostics());
            groupCanChat.setSelected(p.canUseChat());
            groupCanAppTunnels.setSelected(p.canUseAppTunnels());
            groupCanCaptureAudio.setSelected(p.canCaptureAudio());
            groupCanEchoText.setSelected(p.canEchoText());

            groupCanControlSessions.setSelected(p.canControlSessions());
            groupStartSessionsWithControl.setSelected(p.canStartSessionsWithControl());

            groupMustRequestControl.setSelected(p.mustRequestControl());
            groupMustRequestScreen.setSelected(p.mustRequestScreen());
            groupMustRequestConnection.setSelected(p.mustRequestConnection());
            // The access-request timeout is also a group-level value; it is written back through
            // the timeoutPanel branch of actionPerformed.
            timeoutPanel.setTimeout(selectedGroup.getRequestAccessTimeout());

            groupMustLock.setSelected(p.mustLockMachineOnLogout());

            canUpload.setSelected(p.canUpload());
            canRecord.setSelected(p.canRecord());

            canViewOwnHistory.setSelected(p.canViewOwnHistory());
            canViewGroupHistory.setSelected(p.canViewGroupHistory());
            canViewAllHistory.setSelected(p.canViewAllHistory());

            canManageMonitoring.setSelected(p.canManageMonitoring());
            canViewMonitoring.setSelected(p.canViewMonitoring());
            canViewScreenshots.setSelected(p.canViewScreenshots());
            canViewMetrics.setSelected(p.canViewMetrics());
            canCopyFiles.setSelected(p.canCopyFiles());

            canRunToolsInAccess.setSelected(p.canRunTools());
            canRunToolsInSessions.setSelected(p.canRunToolsInSessions());

            canManageAlerts.setSelected(p.canManageAlerts());
            canManageServerEvents.setSelected(p.canManageServerEvents());
            canViewAllAlerts.setSelected(p.canViewAllAlerts());

            canUseUDP.setSelected(p.canUseUDP());



            // Maps the transport flags to sessionTypeBox indexes in item order: any is 0, TCP 1,
            // UDP via server 2, UDP direct 3, the reverse of the switch in actionPerformed. The
            // any-connection flag is checked first, and if none of the four flags is set the combo
            // keeps the selection left from the previous group.
            if (p.canUseAnyNetworkConnection())
            {
                sessionTypeBox.setSelectedIndex(0);
            }
            else
            {
                if (p.mustUseTCP())
                {
                    sessionTypeBox.setSelectedIndex(1);
                }
                else if (p.mustUseUDP())
                {
                    sessionTypeBox.setSelectedIndex(2);
                }
                else if (p.mustUseUDPDirect())
                {
                    sessionTypeBox.setSelectedIndex(3);
                }
            }

            // The machine view is loaded last, still inside the disabled-save window.
            machinePermissionsUI.load(selectedGroup);
        }
        finally
        {
            if (saveListener != null)
            {
                saveListener.enableSaves();
            }
        }
    }

    /**
     * Recomputes enabled state from the current checkbox selections, so the result reflects
     * whatever load or the user last set; with a null group every control is disabled. Dependent
     * options follow their parent: terminate needs view-other-sessions, must-request-control needs
     * control, start-with-control needs control and not must-request-control, the timeout needs
     * must-request-connection, upload, manage-recordings and the password need record, and the
     * transport combo and switch button need UDP.
     */
    public void checkEnabled(TechGroup selectedGroup)
    {
        groupAllowSG.setEnabled(selectedGroup != null);
        groupAllowSH.setEnabled(selectedGroup != null);

        administratorBox.setEnabled(selectedGroup != null);

        groupCanViewOtherConnectedSessions.setEnabled(selectedGroup != null);
        groupCanTerminateSessions.setEnabled(selectedGroup != null && groupCanViewOtherConnectedSessions.isSelected());
        groupCanRemoveCustomers.setEnabled(selectedGroup != null);

        groupCanPortForward.setEnabled(selectedGroup != null);
        groupCanFileTransfer.setEnabled(selectedGroup != null);
        groupCanDiagnostics.setEnabled(selectedGroup != null);
        groupCanChat.setEnabled(selectedGroup != null);
        groupCanAppTunnels.setEnabled(selectedGroup != null);
        groupCanCaptureAudio.setEnabled(selectedGroup != null);
        groupCanEchoText.setEnabled(selectedGroup != null);
        groupMustLock.setEnabled(selectedGroup != null);

        groupCanControlSessions.setEnabled(selectedGroup != null);
        groupMustRequestControl.setEnabled(selectedGroup != null && groupCanControlSessions.isSelected());
        // Example: control checked and must-request-control checked gives false; control checked
        // and must-request-control unchecked gives true.
        groupStartSessionsWithControl.setEnabled(selectedGroup != null && groupCanControlSessions.isSelected() && !groupMustRequestControl.isSelected());

        groupMustRequestScreen.setEnabled(selectedGroup != null);
        groupMustRequestConnection.setEnabled(selectedGroup != null);
        timeoutPanel.setEnabled(selectedGroup != null && groupMustRequestConnection.isSelected());

        groupAllowPresent.setEnabled(selectedGroup != null);

        groupAllowInstallPersistent.setEnabled(selectedGroup != null);
        groupAllowManageServices.setEnabled(selectedGroup != null);

        canRecord.setEnabled(selectedGroup != null);
        // Upload, manage-recordings and the password field follow canRecord, while the must-upload
        // and must-record boxes stay enabled for any non-null group.
        canUpload.setEnabled(selectedGroup != null && canRecord.isSelected());
        groupCanManageRecordings.setEnabled(selectedGroup != null && canRecord.isSelected());
        groupDefaultRecordingPasswordField.setEnabled(selectedGroup != null && canRecord.isSelected());
        groupMustAlwaysUploadRecordings.setEnabled(selectedGroup != null);
        groupMustAlwaysRecord.setEnabled(selectedGroup != null);

        canViewOwnHistory.setEnabled(selectedGroup != null);
        canViewGroupHistory.setEnabled(selectedGroup != null);
        canViewAllHistory.setEnabled(selectedGroup != null);

        canManageMonitoring.setEnabled(selectedGroup != null);
        canViewMonitoring.setEnabled(selectedGroup != null);
        canViewScreenshots.setEnabled(selectedGroup != null);
        canViewMetrics.setEnabled(selectedGroup != null);
        canCopyFiles.setEnabled(selectedGroup != null);

        canRunToolsInAccess.setEnabled(selectedGroup != null);
        canRunToolsInSessions.setEnabled(selectedGroup != null);

        canManageAlerts.setEnabled(selectedGroup != null);
        canManageServerEvents.setEnabled(selectedGroup != null);
        canViewAllAlerts.setEnabled(selectedGroup != null);



        canUseUDP.setEnabled(selectedGroup!=null);
        // Transport choice and the switch button are usable only while UDP is allowed; a null
        // group disables both.
        sessionTypeBox.setEnabled(selectedGroup!=null && canUseUDP.isSelected());
        switchAll.setEnabled(selectedGroup!=null && canUseUDP.isSelected());

        // A group with a non-null app profile ID hides and clears the listed checkboxes and hides
        // the titles and descriptions of the history, tools, alerts, install and connection-type
        // rows. For a null group isProfileApp is false, so everything stays visible but disabled.
        boolean isProfileApp = selectedGroup != null && selectedGroup.getAssociatedAppProfileID() != null;

        // showPermission unchecks hidden boxes with setSelected, which fires no ActionEvent, so
        // this clears the checkbox only and does not pass through actionPerformed to change the
        // group's permissions.
        showPermission(administratorBox, !isProfileApp);
        showPermission(groupAllowSH, !isProfileApp);
        showPermission(groupAllowSG, !isProfileApp);
        showPermission(groupAllowPresent, !isProfileApp);
        showPermission(groupCanRemoveCustomers, !isProfileApp);
        showPermission(groupAllowInstallPersistent, !isProfileApp);
        showPermission(groupAllowManageServices, !isProfileApp);
        showPermission(canRecord, !isProfileApp);
        showPermission(canUpload, !isProfileApp);
        showPermission(groupCanManageRecordings, !isProfileApp);
        showPermission(groupMustAlwaysUploadRecordings, !isProfileApp);
        showPermission(groupMustAlwaysRecord, !isProfileApp);
        showPermission(groupCanPortForward, !isProfileApp);
        showPermission(groupCanDiagnostics, !isProfileApp);
        showPermission(groupCanChat, !isProfileApp);
        showPermission(groupCanAppTunnels, !isProfileApp);
        showPermission(groupCanCaptureAudio, !isProfileApp);
        showPermission(groupCanEchoText, !isProfileApp);
        showPermission(groupMustLock, !isProfileApp);
        showPermission(canViewOwnHistory, !isProfileApp);
        showPermission(canViewGroupHistory, !isProfileApp);
        showPermission(canViewAllHistory, !isProfileApp);
        showPermission(canManageMonitoring, !isProfileApp);
        showPermission(canRunToolsInAccess, !isProfileApp);
        showPermission(canRunToolsInSessions, !isProfileApp);
        showPermission(canManageAlerts, !isProfileApp);
        showPermission(canManageServerEvents, !isProfileApp);
        showPermission(canViewAllAlerts, !isProfileApp);

        // Only titles and descriptions are hidden here; the checkboxes of these five rows are all
        // hidden by the showPermission calls above.
        showTitleAndDescription(historyContainer, !isProfileApp);
        showTitleAndDescription(toolsContainer, !isProfileApp);
        showTitleAndDescription(alertsContainer, !isProfileApp);

        showTitleAndDescription(installContainer, !isProfileApp);
        showTitleAndDescription(connectTypeContainer, !isProfileApp);
    }

    /**
     * Searches the rows linearly for the one whose key panel is the same object, updates its
     * labels and stops at the first match. buildUI must already have run, because it creates the
     * labels; a container that matches no row changes nothing.
     */
    private void showTitleAndDescription(JPanel container, boolean show)
    {
        for(PermissionsRow row: rows)
        {
            if(row.container == container)
            {
                row.descLabel.setVisible(show);
                row.titleLabel.setVisible(show);
                break;
            }
        }
    }

    /**
     * Showing restores visibility only; a box that was cleared while hidden stays unchecked until
     * load sets it again.
     */
    private void showPermission(JCheckBox box, boolean show)
    {
        if(show)
        {
            box.setVisible(true);
        }
        else
        {
            box.setVisible(false);
            box.setSelected(false);
        }
    }

    /**
     * Writes the change behind one event back to selectedGroup, choosing the branch by comparing
     * the event source with each control in turn. It returns false only for the switch button,
     * which edits no group data and starts a background push instead; every other path, including
     * the forward to machinePermissionsUI for unmatched sources, returns true.
     */
    public boolean actionPerformed(final TechGroup selectedGroup, ActionEvent e)
    {
        if(e.getSource().equals(canUseUDP))
        {
            // Only the flag is stored here; enabling the combo and button it gates is done by
            // checkEnabled.
            selectedGroup.getPermissions().setCanUseUDP(canUseUDP.isSelected());
        }
        else if(e.getSource().equals(sessionTypeBox))
        {
            // Indexes follow sessionTypeBox's item order and match the mapping in load; an index
            // of -1, meaning no selection, matches no case and leaves the permissions unchanged.
            switch(sessionTypeBox.getSelectedIndex())
            {
                case 0:
                    selectedGroup.getPermissions().setCanUseAnyNetworkConnection();
                    break;

                case 1:
                    selectedGroup.getPermissions().setMustUseTCP();
                    break;

                case 2:
                    selectedGroup.getPermissions().setMustUseUDP();
                    break;

                case 3:
                    selectedGroup.getPermissions().setMustUseUDPDirect();
                    break;
            }
        }
        else if(e.getSource().equals(switchAll))
        {
            // Push the preferred session type to the group's technicians off the EDT, keeping the button disabled meanwhile
            new Thread()
            {
                // The client call runs on this new thread, so it does not block the event dispatch
                // thread.
                @Override
                public void run()
                {
                    // Swing components are changed only through invokeLater, so the disable is
                    // queued on the event dispatch thread instead of being done from this thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            switchAll.setEnabled(false);
                        }
                    });

                    try
                    {
                        // The combo's index is read from this background thread when the call
                        // starts. If setTechClient was never called, techClient is null, and the
                        // resulting NullPointerException is caught below.
                        techClient.switchTechnicianPreferencesToUse(sessionTypeBox.getSelectedIndex(), selectedGroup.getGroupID());
                    }
                    catch(Exception e)
                    {
                        // Failures are only printed; no message is shown, and the finally block
                        // still re-enables the button.
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            // The 500 ms pause keeps the button disabled for at least half a
                            // second, even when the client call returns at once.
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // invokeLater runs tasks in the order they are queued, so this re-enable
                        // always runs after the disable queued at the start.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                switchAll.setEnabled(true);
                            }
                        });
                    }
                }
            }.start();

            // Returns while the thread may still be running; the push and the re-enable finish
            // later.
            return false;
        }
        else if(e.getSource().equals(groupAllowInstallPersistent))
        {
            selectedGroup.getPermissions().setCanInstallPersistentConnection(groupAllowInstallPersistent.isSelected());
        }
        else if(e.getSource().equals(groupAllowManageServices))
        {
            selectedGroup.getPermissions().setCanManagePersistentConnections(groupAllowManageServices.isSelected());
        }
        else if(e.getSource().equals(groupCanManageRecordings))
        {
            selectedGroup.getPermissions().setCanManageRecordings(groupCanManageRecordings.isSelected());
        }
        else if(e.getSource().equals(groupMustAlwaysUploadRecordings))
        {
            selectedGroup.getPermissions().setMustAlwaysUploadRecordings(groupMustAlwaysUploadRecordings.isSelected());
        }
        else if(e.getSource().equals(groupMustAlwaysRecord))
        {
            selectedGroup.getPermissions().setMustAlwaysRecord(groupMustAlwaysRecord.isSelected());
        }
        else if(e.getSource().equals(groupAllowSG))
        {
            selectedGroup.getPermissions().setCanRemoteAccess(groupAllowSG.isSelected());
        }
        else if(e.getSource().equals(groupAllowSH))
        {
            selectedGroup.getPermissions().setCanRemoteSupport(groupAllowSH.isSelected());
        }
        else if (e.getSource().equals(administratorBox))
        {
            selectedGroup.getPermissions().setCanAdminServer(administratorBox.isSelected());
        }
        else if(e.getSource().equals(groupCanTerminateSessions))
        {
            selectedGroup.getPermissions().setCanTerminateOtherUsersSessions(groupCanTerminateSessions.isSelected());
        }
        else if(e.getSource().equals(groupCanViewOtherConnectedSessions))
        {
            selectedGroup.getPermissions().setCanViewOtherConnectedSessions(groupCanViewOtherConnectedSessions.isSelected());
        }
        else if(e.getSource().equals(groupCanRemoveCustomers))
        {
            selectedGroup.getPermissions().setCanRemoveCustomersFromQueue(groupCanRemoveCustomers.isSelected());
        }
        else if(e.getSource().equals(groupCanPortForward))
        {
            selectedGroup.getPermissions().setCanUsePortForwarding(groupCanPortForward.isSelected());
        }
        else if(e.getSource().equals(groupCanFileTransfer))
        {
            selectedGroup.getPermissions().setCanUseFileTransfer(groupCanFileTransfer.isSelected());
        }
        else if(e.getSource().equals(groupCanDiagnostics))
        {
            selectedGroup.getPermissions().setCanUseDiagnostics(groupCanDiagnostics.isSelected());
        }
        else if(e.getSource().equals(groupCanChat))
        {
            selectedGroup.getPermissions().setCanUseChat(groupCanChat.isSelected());
        }
        else if(e.getSource().equals(groupCanAppTunnels))
        {
            selectedGroup.getPermissions().setCanUseAppTunnels(groupCanAppTunnels.isSelected());
        }
        else if(e.getSource().equals(groupCanCaptureAudio))
        {
            selectedGroup.getPermissions().setCanCaptureAudio(groupCanCaptureAudio.isSelected());
        }
        else if(e.getSource().equals(groupCanEchoText))
        {
            selectedGroup.getPermissions().setCanEchoText(groupCanEchoText.isSelected());
        }
        else if(e.getSource().equals(groupMustLock))
        {
            selectedGroup.getPermissions().setMustLockMachineOnLogout(groupMustLock.isSelected());
        }
        else if(e.getSource().equals(groupMustRequestConnection))
        {
            selectedGroup.getPermissions().setMustRequestConnection(groupMustRequestConnection.isSelected());
        }
        else if(e.getSource().equals(groupCanControlSessions))
        {
            selectedGroup.getPermissions().setCanControlSessions(groupCanControlSessions.isSelected());
        }
        else if(e.getSource().equals(groupStartSessionsWithControl))
        {
            selectedGroup.getPermissions().setCanStartSessionsWithControl(groupStartSessionsWithControl.isSelected());
        }
        else if(e.getSource().equals(groupMustRequestControl))
        {
            selectedGroup.getPermissions().setMustRequestControl(groupMustRequestControl.isSelected());
        }
        else if(e.getSource().equals(groupMustRequestScreen))
        {
            selectedGroup.getPermissions().setMustRequestScreen(groupMustRequestScreen.isSelected());
        }
        else if (e.getSource().equals(groupAllowPresent))
        {
            selectedGroup.getPermissions().setCanPresent(groupAllowPresent.isSelected());
        }
        else if (e.getSource().equals(canRecord))
        {
            selectedGroup.getPermissions().setCanRecord(canRecord.isSelected());
        }
        else if (e.getSource().equals(canUpload))
        {
            selectedGroup.getPermissions().setCanUpload(canUpload.isSelected());
        }
        else if (e.getSource().equals(canViewOwnHistory))
        {
            selectedGroup.getPermissions().setCanViewOwnHistory(canViewOwnHistory.isSelected());
        }
        else if (e.getSource().equals(canViewGroupHistory))
        {
            selectedGroup.getPermissions().setCanViewGroupHistory(canViewGroupHistory.isSelected());
        }
        else if (e.getSource().equals(canViewAllHistory))
        {
            selectedGroup.getPermissions().setCanViewAllHistory(canViewAllHistory.isSelected());
        }
        else if (e.getSource().equals(canManageMonitoring))
        {
            selectedGroup.getPermissions().setCanManageMonitoring(canManageMonitoring.isSelected());
        }
        else if (e.getSource().equals(canViewMonitoring))
        {
            selectedGroup.getPermissions().setCanViewMonitoring(canViewMonitoring.isSelected());
        }
        else if (e.getSource().equals(canViewScreenshots))
        {
            selectedGroup.getPermissions().setCanViewScreenshots(canViewScreenshots.isSelected());
        }
        else if (e.getSource().equals(canViewMetrics))
        {
            selectedGroup.getPermissions().setCanViewMetrics(canViewMetrics.isSelected());
        }
        else if (e.getSource().equals(canCopyFiles))
        {
            selectedGroup.getPermissions().setCanCopyFiles(canCopyFiles.isSelected());
        }
        else if (e.getSource().equals(canRunToolsInAccess))
        {
            selectedGroup.getPermissions().setCanRunTools(canRunToolsInAccess.isSelected());
        }
        else if (e.getSource().equals(canRunToolsInSessions))
        {
            selectedGroup.getPermissions().setCanRunToolsInSessions(canRunToolsInSessions.isSelected());
        }
        else if (e.getSource().equals(canManageAlerts))
        {
            selectedGroup.getPermissions().setCanManageAlerts(canManageAlerts.isSelected());
        }
        else if (e.getSource().equals(canViewAllAlerts))
        {
            selectedGroup.getPermissions().setCanViewAllAlerts(canViewAllAlerts.isSelected());
        }
        else if (e.getSource().equals(canManageServerEvents))
        {
            selectedGroup.getPermissions().setCanManageServerEvents(canManageServerEvents.isSelected());
        }
        else if(timeoutPanel.eventIsFromPanel(e))
        {
            selectedGroup.setRequestAccessTimeout(timeoutPanel.getTimeout());
        }
        else
        {
            // Any source not matched above, such as a control of the machine view, is passed on,
            // and the method still returns true.
            machinePermissionsUI.actionPerformed(selectedGroup, e);
        }

        return true;
    }

    /**
     * On each key event from the password field, the field's whole current text is copied into the
     * group. Other sources are ignored, and a null source throws NullPointerException.
     */
    public void handleKeyPress(TechGroup selectedGroup, Object source)
    {
        if(source.equals(groupDefaultRecordingPasswordField))
        {
            String password = groupDefaultRecordingPasswordField.getText();
            selectedGroup.setDefaultVideoPassword(password);
        }
    }

    /**
     * Must be set before the switch button is clicked, because the background push in
     * actionPerformed calls this client.
     */
    public void setTechClient(TechClient techClient)
    {
        this.techClient = techClient;
    }

    /**
     * Receives events from the permission controls; the constructor sets it before initUI
     * registers it.
     */
    private AdminGroups.ValidationListener validationListener;
    private TechClient techClient;

    /**
     * Item order matters: updatePermissionsSelection shows the general grid for index 0 and the
     * machine view otherwise.
     */
    private JComboBox permissionsChoiceBox = new JComboBox(new String[]{
            Language.get("PERMISSIONS_GENERAL"),
            Language.get("PERMISSIONS_MACHINE")});

    /**
     * Filled once by initUI; buildUI lays these rows out and showTitleAndDescription searches
     * them.
     */
    private  ArrayList<PermissionsRow> rows;

    /**
     * Each panel is passed as one row's key and compared by identity in showTitleAndDescription.
     */
    private JPanel adminContainer = new JPanel();
    private JPanel connectTypeContainer = new JPanel();
    private JPanel controlContainer = new JPanel();
    private JPanel terminateContainer = new JPanel();

    private JPanel installContainer = new JPanel();

    private JPanel recordContainer = new JPanel();
    private JPanel sessionContainer = new JPanel();
    private JPanel endSessionContainer = new JPanel();
    private JPanel historyContainer = new JPanel();
    private JPanel monitoringContainer = new JPanel();
    private JPanel toolsContainer = new JPanel();
    private JPanel alertsContainer = new JPanel();
    private JPanel networkContainer = new JPanel();

    private JCheckBox administratorBox;
    private JCheckBox groupAllowSH;
    private JCheckBox groupAllowSG;

    private JCheckBox groupAllowPresent;

    private JCheckBox groupCanAppTunnels;

    private JCheckBox groupCanControlSessions;
    private JCheckBox groupStartSessionsWithControl;
    private JCheckBox groupMustRequestControl;
    private JCheckBox groupMustRequestScreen;

    private JCheckBox groupMustRequestConnection;
    private RequestAccessTimeoutPanel timeoutPanel;

    private JCheckBox groupAllowInstallPersistent;
    private JCheckBox groupAllowManageServices;

    private JCheckBox groupCanRemoveCustomers;
    private JCheckBox groupCanViewOtherConnectedSessions;
    private JCheckBox groupCanTerminateSessions;

    private JCheckBox groupCanPortForward;
    private JCheckBox groupCanFileTransfer;
    private JCheckBox groupCanDiagnostics;
    private JCheckBox groupCanChat;
    private JCheckBox groupCanCaptureAudio;
    private JCheckBox groupCanEchoText;

    private JCheckBox groupMustLock;

    private JCheckBox canRecord;
    private JCheckBox canUpload;
    private JCheckBox groupCanManageRecordings;

    private JCheckBox groupMustAlwaysUploadRecordings;
    private JCheckBox groupMustAlwaysRecord;

    private JLabel groupDefaultRecordingPasswordLabel;
    private JSearchTextField groupDefaultRecordingPasswordField;

    private JCheckBox canManageMonitoring;
    private JCheckBox canViewMonitoring;
    private JCheckBox canViewScreenshots;
    private JCheckBox canViewMetrics;
    private JCheckBox canCopyFiles;

    private JCheckBox canRunToolsInAccess;
    private JCheckBox canRunToolsInSessions;

    private JCheckBox canManageAlerts;
    private JCheckBox canManageServerEvents;
    private JCheckBox canViewAllAlerts;

    private JCheckBox canViewOwnHistory;
    private JCheckBox canViewGroupHistory;
    private JCheckBox canViewAllHistory;

    private JCheckBox canUseUDP;

    /**
     * The item order is the transport index shared by load, actionPerformed and the switch call: 0
     * any, 1 TCP, 2 UDP via server, 3 UDP direct.
     */
    private JComboBox sessionTypeBox = new JComboBox(new String[]{
            Language.get("TRANSPORT_ANY"),
            Language.get("TCP"),
            Language.get("SESSION_UDP_VIA_SERVER"),
            Language.get("SESSION_UDP_DIRECT")});

    /**
     * Sits inside sessionsPanel rather than directly in a row's component list, so initUI
     * registers validationListener on it directly.
     */
    private JButton switchAll;

    /**
     * Null until setRequestSaveListener is called; load checks for null before disabling or
     * re-enabling saves.
     */
    private AdminSection.RequestSaveListener saveListener;
}
