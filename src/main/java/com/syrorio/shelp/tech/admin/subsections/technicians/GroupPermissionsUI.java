/*
 * Builds the Swing panel that shows and edits one technician group's permission flags, and writes
 * each change back to that group as it happens. initUI creates every checkbox, the recording
 * password field, the access-request timeout panel and the session transport combo box, groups
 * them into titled PermissionsRow sections and hands the list to buildUI, which stacks titles,
 * controls and wrapped descriptions on one grid panel. load copies a TechGroup's values into the
 * controls, and checkEnabled then enables, disables or hides controls from the group and the
 * current box states. The controls report to the validation listener passed to the constructor,
 * and actionPerformed and handleKeyPress take an event source and the group being edited and store
 * the matching control's value in that group. setTechClient must be called before the
 * switch-sessions button is used.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.swing.RequestAccessTimeoutPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Listens for updates to the Access Groups configuration, and saves the changes to the specified GroupPermissions
 */
public class GroupPermissionsUI {

	/**
	 * The grid panel that buildUI fills with every row's title, controls and description; callers
	 * embed it through getRootComponent.
	 */
	private GbPanel rootComponent = new GbPanel();

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Receives action events from every button and the combo box and key events from the recording
	 * password field; the same object is registered as both kinds of listener.
	 */
	private AdminGroups.ValidationListener validationListener;
	/**
	 * Stays null until setTechClient is called, and is only read by the background thread started
	 * when the switch-sessions button is pressed.
	 */
	private TechClient techClient;

	public GroupPermissionsUI(AdminGroups.ValidationListener validationListener) {
		this.validationListener = validationListener;

		initUI();
	}

	/**
	 * Sections in the order they are stacked on screen; filled once by initUI and then searched by
	 * showTitleAndDescription.
	 */
	private ArrayList<PermissionsRow> rows;

	/**
	 * One titled section: a title, a description shown beside its controls, the controls in
	 * top-to-bottom order, and a panel used as an identity key to find the row later.
	 */
	class PermissionsRow {
		public PermissionsRow(String title, String description, JComponent[] components, JPanel container) {
			this.title = title;
			this.description = description;
			this.permissionComponents = components;
			this.container = container;
		}

		private String title;
		/**
		 * Compared by reference in showTitleAndDescription, so each row needs its own container
		 * instance.
		 */
		private final JPanel container;
		String description;
		JComponent[] permissionComponents;

		/**
		 * Both labels are created by buildUI and stay null until it has run.
		 */
		private JLabel titleLabel;
		private JLabel descLabel;

	}

	/**
	 * containers
	 */
	private JPanel adminContainer = new JPanel();
	/**
	 * These panels, with adminContainer above, are not added to the layout in this class; each
	 * tags a single row so showTitleAndDescription can find that row by identity.
	 */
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

	/**
	 * components
	 */
	private JCheckBox administratorBox, groupAllowSH, groupAllowSG, groupAllowPresent,
			groupCanAppTunnels, groupCanControlSessions, groupMustRequestControl,
			groupMustRequestScreen;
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
	 * The item order is shared by load and actionPerformed: index 0 means any transport, 1 TCP, 2
	 * UDP via the server, 3 direct UDP. Reordering these strings without changing both index
	 * mappings would show and store the wrong setting.
	 */
	private JComboBox sessionTypeBox = new JComboBox(new String[] { Language.get("TRANSPORT_ANY"),
			Language.get("TCP"), Language.get("SESSION_UDP_VIA_SERVER"), Language.get("SESSION_UDP_DIRECT") });
	/**
	 * Button that sends the chosen session type and the group ID to the tech client; its click is
	 * handled on a background thread in actionPerformed.
	 */
	private JButton switchAll;

	/**
	 * initialize
	 */
	private void initUI() {
		// Every control is created before any row is built, because each PermissionsRow captures
		// references to the components and buildUI reads them from there.
		canRecord = new JCheckBox(Language.get("ADMIN_GROUP_CAN_RECORD"));
		canUpload = new JCheckBox(Language.get("ADMIN_GROUP_CAN_UPLOAD"));
		groupAllowInstallPersistent = new JCheckBox(Language.get("ADMIN_GROUP_INSTALL_PERSISTENT"));

		groupAllowManageServices = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_PERSISTENT"));

		groupCanManageRecordings = new JCheckBox(Language.get("ADMIN_GROUP_MANAGE_RECORDINGS"));
		groupMustAlwaysUploadRecordings = new JCheckBox(Language.get("ADMIN_GROUP_MUST_UPLOAD"));
		groupMustAlwaysRecord = new JCheckBox(Language.get("ADMIN_GROUP_MUST_RECORD"));

		groupDefaultRecordingPasswordLabel = new JLabel(Language.get("ADMIN_GROUP_RECORD_PASSWORD"));
		groupDefaultRecordingPasswordField = new JSearchTextField(
				Language.get("ADMIN_GROUP_RECORD_PASSWORD_NONE"));
		SwingUtil.setWidth(groupDefaultRecordingPasswordField, 200);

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

		groupCanAppTunnels = new JCheckBox(Language.get("ADMIN_GROUP_CAN_APP_TUNNEL"));

		groupCanCaptureAudio = new JCheckBox(Language.get("ADMIN_GROUP_CAN_CAPTURE_AUDIO"));

		groupCanEchoText = new JCheckBox(Language.get("ALLOW_TECH_ECHOING"));

		groupCanControlSessions = new JCheckBox(Language.get("ADMIN_GROUP_CAN_CONTROL"));

		groupMustRequestControl = new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_CONTROL"));
		groupMustRequestScreen = new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_SCREEN"));
		groupMustRequestConnection = new JCheckBox(Language.get("ADMIN_GROUP_MUST_REQUEST_CONNECTION"));
		timeoutPanel = new RequestAccessTimeoutPanel();
		// The 20-pixel left border indents the timeout controls under the must-request-connection
		// box whose state enables them in checkEnabled.
		timeoutPanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 0));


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

		// Sub-panel holding the preferred session type and the switch button, indented 20 pixels
		// and placed as a single component of the network row.
		GbPanel sessionsPanel = new GbPanel(new ScaledInsets(3, 0, 3, 3));
		sessionsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 0));
		int Y = 0;
		sessionsPanel.add(new JLabel(Language.get("ADMIN_GROUP_PREFERRED_SESSION")), 0, Y, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		sessionsPanel.add(sessionTypeBox, 1, Y++, 2, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE);

		switchAll = new JButton(Language.get("ADMIN_GROUP_SWITCH_SESSIONS"));
		sessionsPanel.add(switchAll, 1, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE);

		rows = new ArrayList<PermissionsRow>();


		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_ADMIN_TITLE"),
				Language.get("ADMIN_GROUP_ADMIN_DESC"), new JComponent[] { administratorBox },
				adminContainer));
		// When OEM_IS_SH is false the present and app tunnel boxes are left out of the layout, but
		// they are still created, loaded and updated by checkEnabled and actionPerformed.
		if (OemBranding.OEM_IS_SH) {
			rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_SEE_TITLE"),
					Language.get("ADMIN_GROUP_SEE_DESC"), new JComponent[] { groupAllowSH, groupAllowSG,
							groupAllowPresent, groupCanAppTunnels },
					connectTypeContainer));

		} else {
			rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_SEE_TITLE"),
					Language.get("ADMIN_GROUP_SEE_DESC"), new JComponent[] { groupAllowSH, groupAllowSG },
					connectTypeContainer));

		}

		// The blank label is a spacer between the request-screen box and the request-connection
		// box; buildUI lays it out like any other control but attaches no listener because it is
		// not a button.
		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_CONTROL_TITLE"),
				Language.get("ADMIN_GROUP_CONTROL_DESC"), new JComponent[] { groupCanControlSessions,
						groupMustRequestControl, groupMustRequestScreen, new JLabel(" "), groupMustRequestConnection,
						timeoutPanel.getRootComponent() },
				controlContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_TERMINATE_TITLE"),
				Language.get("ADMIN_GROUP_TERMINATE_DESC"), new JComponent[] { groupCanRemoveCustomers,
						groupCanViewOtherConnectedSessions, groupCanTerminateSessions },
				terminateContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_INSTALL_TITLE"),
				Language.get("ADMIN_GROUP_INSTALL_DESC2"),
				new JComponent[] { groupAllowInstallPersistent, groupAllowManageServices }, installContainer));

		// The password label and field share one row component so they sit side by side, indented
		// 20 pixels under the recording boxes.
		JPanel recordingPanel = new JPanel(new BorderLayout(5, 5));
		recordingPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 0));
		recordingPanel.add(groupDefaultRecordingPasswordLabel, BorderLayout.WEST);
		recordingPanel.add(groupDefaultRecordingPasswordField, BorderLayout.CENTER);
		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_RECORD_TITLE"),
				Language.get("ADMIN_GROUP_RECORD_DESC"), new JComponent[] { canRecord, canUpload,
						groupCanManageRecordings, groupMustAlwaysRecord, groupMustAlwaysUploadRecordings, recordingPanel },
				recordContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_SESSION_TITLE"),
				Language.get("ADMIN_GROUP_SESSION_DESC"), new JComponent[] { groupCanPortForward,
						groupCanFileTransfer, groupCanDiagnostics, groupCanCaptureAudio, groupCanEchoText },
				sessionContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_END_OF_SESSION_TITLE"),
				Language.get("ADMIN_GROUP_END_OF_SESSION_DESC"), new JComponent[] { groupMustLock },
				endSessionContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_HISTORY_TITLE"),
				Language.get("ADMIN_GROUP_HISTORY_DESC"),
				new JComponent[] { canViewOwnHistory, canViewGroupHistory, canViewAllHistory }, historyContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_MONITORING_TITLE"),
				Language.get("ADMIN_GROUP_MONITORING_DESC"), new JComponent[] { canManageMonitoring,
						canViewMonitoring, canViewScreenshots, canViewMetrics, canCopyFiles },
				monitoringContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_TOOLS_TITLE"),
				Language.get("ADMIN_GROUP_TOOLS_DESC"),
				new JComponent[] { canRunToolsInAccess, canRunToolsInSessions }, toolsContainer));

		rows.add(new PermissionsRow(Language.get("ADMIN_GROUP_ALERTS_TITLE"),
				Language.get("ADMIN_GROUP_ALERTS_DESC"),
				new JComponent[] { canManageAlerts, canManageServerEvents, canViewAllAlerts }, alertsContainer));

		// The network row's second component is the whole sessionsPanel, so buildUI treats the
		// combo box and switch button inside it as one grid cell and wires neither of them.
		rows.add(new PermissionsRow(Language.get("TECH_SESSION_TITLE"), Language.get("ADMIN_GROUP_NETWORK_DESC"),
				new JComponent[] { canUseUDP, sessionsPanel }, networkContainer));


		// These listeners are attached here because buildUI only wires AbstractButton or JComboBox
		// components that sit directly in a row's array; the text field, the timeout panel, and
		// the combo box and button nested in sessionsPanel would otherwise never report changes.
		groupDefaultRecordingPasswordField.addKeyListener(validationListener);
		timeoutPanel.addActionListener(validationListener);

		sessionTypeBox.addActionListener(validationListener);
		switchAll.addActionListener(validationListener);


		// Runs last, after every row has been added, since buildUI lays the rows out in list order
		// and is called only here.
		buildUI(rows);
	}

	/**
	 * Stacks the rows down a single grid: for each row a title line spanning two columns, then one
	 * grid line per control in column 0, with the description in column 1 spanning all of that
	 * row's control lines. Y counts grid lines. For example, if the control row's title is at line
	 * k, its six components take lines k+1 to k+6 and its description starts at line k+1 with a
	 * height of 6.
	 */
	private void buildUI(ArrayList<PermissionsRow> rows) {
		int Y = 0;
		for (PermissionsRow row : rows) {
			// The "<html>" prefix makes Swing render the description as HTML, so description
			// strings may carry markup.
			row.descLabel = new JWrapLabel("<html>" + row.description);
			row.descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			row.titleLabel = new JLabel(row.title);
			row.titleLabel.setFont(SHStyle.largeFont);
			rootComponent.add(row.titleLabel, 0, Y++, 2, 1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.VERTICAL, new Insets(5, 15, 0, 0));
			int numberOfComponents = row.permissionComponents.length;
			for (int i = 0; i < numberOfComponents; i++) {
				JComponent component = row.permissionComponents[i];
				// Each button is wired to validationListener here, which is how every checkbox
				// placed directly in a row reports clicks; the empty border and top alignment keep
				// its text flush with the top of its cell.
				if (component instanceof AbstractButton) {
					component.setBorder(SHBorderFactory.createEmptyBorder());
					((AbstractButton) component).addActionListener(validationListener);
					((AbstractButton) component).setVerticalAlignment(SwingConstants.TOP);
				} else if (component instanceof JComboBox) {
					((JComboBox) component).addActionListener(validationListener);
				}

				// Every control is indented 30 pixels; the last one of a row gets a 30-pixel
				// bottom inset that separates it from the next row's title.
				Insets insets = new Insets(5, 30, 0, 0);
				if (i == numberOfComponents - 1) {
					insets = new Insets(5, 30, 30, 0);
				}
				rootComponent.add(row.permissionComponents[i], 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.VERTICAL, insets);
				// The description is added once, with the first control, and takes that control's
				// insets; in a one-control row such as the administrator row these are the insets
				// with the 30-pixel bottom gap. Its weight of 100 makes column 1 take the spare
				// width. A row with a null description gets no label in the grid.
				if (i==0 && row.description != null) {
					rootComponent.add(row.descLabel, 1, Y, 1, numberOfComponents, 100, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, insets);
				}
				Y++;
			}
		}
	}

	/**
	 * selectedGroup must be non-null, since its permissions, default video password and
	 * request-access timeout are all read from it.
	 */
	public void load(TechGroup selectedGroup) {
		load(selectedGroup.getPermissions(), selectedGroup.getDefaultVideoPassword(), selectedGroup.getRequestAccessTimeout());
	}

	/**
	 * Shows the given permissions, with the recording password and access request timeout that
	 * are kept beside them.
	 */
	protected void load(TechGroupPermissions permissions, String defaultVideoPassword, long requestAccessTimeout) {


		// Checkbox setSelected and text field setText fire no action or key events, so these
		// updates are not written back to the group through actionPerformed or handleKeyPress.
		groupAllowInstallPersistent.setSelected(permissions.canInstallPersistentConnection());
		groupAllowManageServices.setSelected(permissions.canManagePersistentConnections());


		groupAllowSG.setSelected(permissions.canRemoteAccess());
		groupAllowSH.setSelected(permissions.canRemoteSupport());
		administratorBox.setSelected(permissions.canAdminServer());
		groupAllowPresent.setSelected(permissions.canPresent());
		groupCanViewOtherConnectedSessions.setSelected(permissions.canViewOtherConnectedSessions());
		groupCanTerminateSessions.setSelected(permissions.canTerminateOtherUsersSessions());
		groupCanRemoveCustomers.setSelected(permissions.canRemoveCustomersFromQueue());

		groupCanManageRecordings.setSelected(permissions.canManageRecordings());
		groupMustAlwaysUploadRecordings.setSelected(permissions.mustAlwaysUpload());
		groupDefaultRecordingPasswordField.setText(defaultVideoPassword);
		groupMustAlwaysRecord.setSelected(permissions.mustAlwaysRecord());

		groupCanPortForward.setSelected(permissions.canUsePortForwarding());
		groupCanFileTransfer.setSelected(permissions.canUseFileTransfer());
		groupCanDiagnostics.setSelected(permissions.canUseDiagnostics());
		groupCanAppTunnels.setSelected(permissions.canUseAppTunnels());
		groupCanCaptureAudio.setSelected(permissions.canCaptureAudio());
		groupCanEchoText.setSelected(permissions.canEchoText());

		groupCanControlSessions.setSelected(permissions.canControlSessions());
		groupMustRequestControl.setSelected(permissions.mustRequestControl());
		groupMustRequestScreen.setSelected(permissions.mustRequestScreen());
		groupMustRequestConnection.setSelected(permissions.mustRequestConnection());
		timeoutPanel.setTimeout(requestAccessTimeout);

		groupMustLock.setSelected(permissions.mustLockMachineOnLogout());

		canUpload.setSelected(permissions.canUpload());
		canRecord.setSelected(permissions.canRecord());

		canViewOwnHistory.setSelected(permissions.canViewOwnHistory());
		canViewGroupHistory.setSelected(permissions.canViewGroupHistory());
		canViewAllHistory.setSelected(permissions.canViewAllHistory());

		canManageMonitoring.setSelected(permissions.canManageMonitoring());
		canViewMonitoring.setSelected(permissions.canViewMonitoring());
		canViewScreenshots.setSelected(permissions.canViewScreenshots());
		canViewMetrics.setSelected(permissions.canViewMetrics());
		canCopyFiles.setSelected(permissions.canCopyFiles());

		canRunToolsInAccess.setSelected(permissions.canRunTools());
		canRunToolsInSessions.setSelected(permissions.canRunToolsInSessions());

		canManageAlerts.setSelected(permissions.canManageAlerts());
		canManageServerEvents.setSelected(permissions.canManageServerEvents());
		canViewAllAlerts.setSelected(permissions.canViewAllAlerts());

		canUseUDP.setSelected(permissions.canUseUDP());
		// The checks run in combo-box order and the first true one picks the index; if none is
		// true, the combo box keeps its previous selection, which may belong to the group shown
		// before.
		if (permissions.canUseAnyNetworkConnection()) {
			sessionTypeBox.setSelectedIndex(0);
		} else if (permissions.mustUseTCP()) {
			sessionTypeBox.setSelectedIndex(1);
		} else if (permissions.mustUseUDP()) {
			sessionTypeBox.setSelectedIndex(2);
		} else if (permissions.mustUseUDPDirect()) {
			sessionTypeBox.setSelectedIndex(3);
		}

	}

	/**
	 * Enables the controls only when a group is selected; with null every control listed here is
	 * disabled and isProfileApp is false, so the listed boxes are all shown. Several controls
	 * depend on a parent box's current selection, so this has to run again after such a box is
	 * clicked for the dependent control to follow.
	 */
	public void checkEnabled(TechGroup selectedGroup) {
		groupAllowSG.setEnabled(selectedGroup != null);
		groupAllowSH.setEnabled(selectedGroup != null);
		administratorBox.setEnabled(selectedGroup != null);

		groupCanViewOtherConnectedSessions.setEnabled(selectedGroup != null);
		// Terminating other sessions is only editable while viewing other connected sessions is
		// ticked.
		groupCanTerminateSessions
				.setEnabled(selectedGroup != null && groupCanViewOtherConnectedSessions.isSelected());
		groupCanRemoveCustomers.setEnabled(selectedGroup != null);

		groupCanPortForward.setEnabled(selectedGroup != null);
		groupCanFileTransfer.setEnabled(selectedGroup != null);
		groupCanDiagnostics.setEnabled(selectedGroup != null);
		groupCanAppTunnels.setEnabled(selectedGroup != null);
		groupCanCaptureAudio.setEnabled(selectedGroup != null);
		groupCanEchoText.setEnabled(selectedGroup != null);
		groupMustLock.setEnabled(selectedGroup != null);

		groupCanControlSessions.setEnabled(selectedGroup != null);
		groupMustRequestControl.setEnabled(selectedGroup != null && groupCanControlSessions.isSelected());
		groupMustRequestScreen.setEnabled(selectedGroup != null);
		groupMustRequestConnection.setEnabled(selectedGroup != null);
		// The timeout is only editable while the must-request-connection box is ticked.
		timeoutPanel.setEnabled(selectedGroup != null && groupMustRequestConnection.isSelected());

		groupAllowPresent.setEnabled(selectedGroup != null);

		// These two read the group's stored permissions rather than the remote support and remote
		// access boxes, so they follow a box change only after actionPerformed has stored it and
		// this method runs again.
		groupAllowInstallPersistent
				.setEnabled(selectedGroup != null && selectedGroup.getPermissions().canRemoteSupport());
		groupAllowManageServices
				.setEnabled(selectedGroup != null && selectedGroup.getPermissions().canRemoteAccess());

		canRecord.setEnabled(selectedGroup != null);
		// Upload, managing recordings and the default password depend on the record box; the two
		// must-always options do not.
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

		canUseUDP.setEnabled(selectedGroup != null);
		// The transport combo box and the switch button are only usable while the UDP box is
		// ticked.
		sessionTypeBox.setEnabled(selectedGroup != null && canUseUDP.isSelected());
		switchAll.setEnabled(selectedGroup != null && canUseUDP.isSelected());

		// A group with an associated app profile ID hides a fixed set of boxes and section
		// headings.
		boolean isProfileApp = selectedGroup != null
				&& selectedGroup.getAssociatedAppProfileID() != null;
		// Hiding also unticks each box, but setSelected fires no action event, so the group's
		// stored values stay as they were. Boxes not listed, such as file transfer, the request
		// boxes and the view-monitoring boxes, stay visible for profile groups.
		showPermission(administratorBox,!isProfileApp);
		showPermission(groupAllowSH,!isProfileApp);
		showPermission(groupAllowSG,!isProfileApp);
		showPermission(groupAllowPresent,!isProfileApp);
		showPermission(groupCanRemoveCustomers,!isProfileApp);
		showPermission(groupAllowInstallPersistent,!isProfileApp);
		showPermission(groupAllowManageServices,!isProfileApp);
		showPermission(canRecord,!isProfileApp);
		showPermission(canUpload,!isProfileApp);
		showPermission(groupCanManageRecordings,!isProfileApp);
		showPermission(groupMustAlwaysUploadRecordings,!isProfileApp);
		showPermission(groupMustAlwaysRecord,!isProfileApp);
		showPermission(groupCanPortForward,!isProfileApp);
		showPermission(groupCanDiagnostics,!isProfileApp);
		showPermission(groupCanAppTunnels,!isProfileApp);
		showPermission(groupCanCaptureAudio,!isProfileApp);
		showPermission(groupCanEchoText,!isProfileApp);
		showPermission(groupMustLock,!isProfileApp);
		showPermission(canViewOwnHistory,!isProfileApp);
		showPermission(canViewGroupHistory,!isProfileApp);
		showPermission(canViewAllHistory,!isProfileApp);
		showPermission(canManageMonitoring,!isProfileApp);
		showPermission(canRunToolsInAccess,!isProfileApp);
		showPermission(canRunToolsInSessions,!isProfileApp);
		showPermission(canManageAlerts,!isProfileApp);
		showPermission(canManageServerEvents,!isProfileApp);
		showPermission(canViewAllAlerts,!isProfileApp);

		// Only these five rows lose their title and description; the headings of the other rows,
		// such as recording and monitoring, stay visible.
		showTitleAndDescription(historyContainer,!isProfileApp);
		showTitleAndDescription(toolsContainer,!isProfileApp);
		showTitleAndDescription(alertsContainer,!isProfileApp);
		showTitleAndDescription(installContainer,!isProfileApp);
		showTitleAndDescription(connectTypeContainer,!isProfileApp);

	}


	/**
	 * Finds the row tagged with this container by reference and toggles its two labels, stopping
	 * at the first match; a container that tags no row changes nothing. It relies on buildUI
	 * having created the labels.
	 */
	private void showTitleAndDescription(JPanel container, boolean show) {
		for (PermissionsRow row: rows) {
			if (row.container == container) {
				row.descLabel.setVisible(show);
				row.titleLabel.setVisible(show);
				return;
			}
		}
	}

	/**
	 * Hiding a box also clears it; showing it leaves its selection as it is.
	 */
	private void showPermission(JCheckBox box, boolean show) {
		if (show) {
			box.setVisible(true);
		} else {
			box.setVisible(false);
			box.setSelected(false);
		}
	}

	/**
	 * Writes the clicked control's value into the selected group; the first branch whose control
	 * is the event source wins, and an unmatched source changes nothing. selectedGroup must be
	 * non-null for any matched source. Returns false only for the switch-sessions button, whose
	 * work runs in the background, and true otherwise.
	 */
	public boolean actionPerformed(final TechGroup selectedGroup, ActionEvent e) {
		if (e.getSource().equals(canUseUDP)) {
			selectedGroup.getPermissions().setCanUseUDP(canUseUDP.isSelected());
		} else if (e.getSource().equals(sessionTypeBox)) {
			// Indices follow the combo box item order; any other index, such as -1 with nothing
			// selected, leaves the permissions unchanged.
			switch (sessionTypeBox.getSelectedIndex()) {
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

		} else if (e.getSource().equals(switchAll)) {
			// The tech client call runs on a new thread so the event thread is not blocked; every
			// change to the button is posted back to the event thread with invokeLater.
			new Thread() {
				@Override
				public void run() {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							switchAll.setEnabled(false);
						}
					});
					try {
						// The combo box index is read here, off the event thread, when the thread
						// runs, and is sent with the group ID using the same index mapping as the
						// combo box items.
						techClient.switchTechnicianPreferencesToUse(sessionTypeBox.getSelectedIndex(),
								selectedGroup.getGroupID());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							// The finally block re-enables the button even after a failure, but
							// only after at least 500 ms, which keeps it disabled through quick
							// repeated clicks.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								switchAll.setEnabled(true);
							}
						});
					}
				}
			}.start();

			// Returns at once, before the background call finishes.
			return false;

		} else if (e.getSource().equals(groupAllowInstallPersistent)) {
			selectedGroup.getPermissions()
					.setCanInstallPersistentConnection(groupAllowInstallPersistent.isSelected());

		} else if (e.getSource().equals(groupAllowManageServices)) {
			selectedGroup.getPermissions().setCanManagePersistentConnections(groupAllowManageServices.isSelected());

		} else if (e.getSource().equals(groupCanManageRecordings)) {
			selectedGroup.getPermissions().setCanManageRecordings(groupCanManageRecordings.isSelected());

		} else if (e.getSource().equals(groupMustAlwaysUploadRecordings)) {
			selectedGroup.getPermissions()
					.setMustAlwaysUploadRecordings(groupMustAlwaysUploadRecordings.isSelected());

		} else if (e.getSource().equals(groupMustAlwaysRecord)) {
			selectedGroup.getPermissions().setMustAlwaysRecord(groupMustAlwaysRecord.isSelected());

		} else if (e.getSource().equals(groupAllowSG)) {
			selectedGroup.getPermissions().setCanRemoteAccess(groupAllowSG.isSelected());

		} else if (e.getSource().equals(groupAllowSH)) {
			selectedGroup.getPermissions().setCanRemoteSupport(groupAllowSH.isSelected());

		} else if (e.getSource().equals(administratorBox)) {
			selectedGroup.getPermissions().setCanAdminServer(administratorBox.isSelected());

		} else if (e.getSource().equals(groupCanTerminateSessions)) {
			selectedGroup.getPermissions()
					.setCanTerminateOtherUsersSessions(groupCanTerminateSessions.isSelected());

		} else if (e.getSource().equals(groupCanViewOtherConnectedSessions)) {
			selectedGroup.getPermissions()
					.setCanViewOtherConnectedSessions(groupCanViewOtherConnectedSessions.isSelected());

		} else if (e.getSource().equals(groupCanRemoveCustomers)) {
			selectedGroup.getPermissions()
					.setCanRemoveCustomersFromQueue(groupCanRemoveCustomers.isSelected());

		} else if (e.getSource().equals(groupCanPortForward)) {
			selectedGroup.getPermissions().setCanUsePortForwarding(groupCanPortForward.isSelected());

		} else if (e.getSource().equals(groupCanFileTransfer)) {
			selectedGroup.getPermissions().setCanUseFileTransfer(groupCanFileTransfer.isSelected());

		} else if (e.getSource().equals(groupCanDiagnostics)) {
			selectedGroup.getPermissions().setCanUseDiagnostics(groupCanDiagnostics.isSelected());
		} else if (e.getSource().equals(groupCanAppTunnels)) {
			selectedGroup.getPermissions().setCanUseAppTunnels(groupCanAppTunnels.isSelected());
		} else if (e.getSource().equals(groupCanCaptureAudio)) {
			selectedGroup.getPermissions().setCanCaptureAudio(groupCanCaptureAudio.isSelected());
		} else if (e.getSource().equals(groupCanEchoText)) {
			selectedGroup.getPermissions().setCanEchoText(groupCanEchoText.isSelected());

		} else if (e.getSource().equals(groupMustLock)) {
			selectedGroup.getPermissions().setMustLockMachineOnLogout(groupMustLock.isSelected());
		} else if (e.getSource().equals(groupMustRequestConnection)) {
			selectedGroup.getPermissions().setMustRequestConnection(groupMustRequestConnection.isSelected());

		} else if (e.getSource().equals(groupCanControlSessions)) {
			selectedGroup.getPermissions().setCanControlSessions(groupCanControlSessions.isSelected());

		} else if (e.getSource().equals(groupMustRequestControl)) {
			selectedGroup.getPermissions().setMustRequestControl(groupMustRequestControl.isSelected());

		} else if (e.getSource().equals(groupMustRequestScreen)) {
			selectedGroup.getPermissions().setMustRequestScreen(groupMustRequestScreen.isSelected());

		} else if (e.getSource().equals(groupAllowPresent)) {
			selectedGroup.getPermissions().setCanPresent(groupAllowPresent.isSelected());

		} else if (e.getSource().equals(canRecord)) {
			selectedGroup.getPermissions().setCanRecord(canRecord.isSelected());

		} else if (e.getSource().equals(canUpload)) {
			selectedGroup.getPermissions().setCanUpload(canUpload.isSelected());

		} else if (e.getSource().equals(canViewOwnHistory)) {
			selectedGroup.getPermissions().setCanViewOwnHistory(canViewOwnHistory.isSelected());

		} else if (e.getSource().equals(canViewGroupHistory)) {
			selectedGroup.getPermissions().setCanViewGroupHistory(canViewGroupHistory.isSelected());

		} else if (e.getSource().equals(canViewAllHistory)) {
			selectedGroup.getPermissions().setCanViewAllHistory(canViewAllHistory.isSelected());
		} else if (e.getSource().equals(canManageMonitoring)) {
			selectedGroup.getPermissions().setCanManageMonitoring(canManageMonitoring.isSelected());

		} else if (e.getSource().equals(canViewMonitoring)) {
			selectedGroup.getPermissions().setCanViewMonitoring(canViewMonitoring.isSelected());

		} else if (e.getSource().equals(canViewScreenshots)) {
			selectedGroup.getPermissions().setCanViewScreenshots(canViewScreenshots.isSelected());

		} else if (e.getSource().equals(canViewMetrics)) {
			selectedGroup.getPermissions().setCanViewMetrics(canViewMetrics.isSelected());

		} else if (e.getSource().equals(canCopyFiles)) {
			selectedGroup.getPermissions().setCanCopyFiles(canCopyFiles.isSelected());

		} else if (e.getSource().equals(canRunToolsInAccess)) {
			selectedGroup.getPermissions().setCanRunTools(canRunToolsInAccess.isSelected());

		} else if (e.getSource().equals(canRunToolsInSessions)) {
			selectedGroup.getPermissions().setCanRunToolsInSessions(canRunToolsInSessions.isSelected());

		} else if (e.getSource().equals(canManageAlerts)) {
			selectedGroup.getPermissions().setCanManageAlerts(canManageAlerts.isSelected());

		} else if (e.getSource().equals(canViewAllAlerts)) {
			selectedGroup.getPermissions().setCanViewAllAlerts(canViewAllAlerts.isSelected());

		} else if (e.getSource().equals(canManageServerEvents)) {
			selectedGroup.getPermissions().setCanManageServerEvents(canManageServerEvents.isSelected());

		} else if (timeoutPanel.eventIsFromPanel(e)) {
			// The timeout is stored on the group itself rather than in its permissions, matching
			// where load reads it from.
			selectedGroup.setRequestAccessTimeout(timeoutPanel.getTimeout());

		}

		return true;
	}

	/**
	 * Copies the whole password text into the group on every key event from the field, so the
	 * stored value follows each keystroke; other sources are ignored. source and, for the field,
	 * selectedGroup must be non-null.
	 */
	public void handleKeyPress(TechGroup selectedGroup, Object source) {
		if (source.equals(groupDefaultRecordingPasswordField)) {
			String password = groupDefaultRecordingPasswordField.getText();
			selectedGroup.setDefaultVideoPassword(password);
		}
	}

	/**
	 * Must be set before the switch-sessions button is used, since the background thread reads
	 * this field when it runs.
	 */
	public void setTechClient(TechClient techClient) {
		this.techClient = techClient;
	}
}
