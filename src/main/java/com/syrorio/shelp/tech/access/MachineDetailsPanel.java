/*
 * Shows the details of the machine or machines selected in the Access tree, and passes the
 * technician's actions back to the AccessPanelListener. A selection arrives through
 * setSelectedMachine, setSelectedMachines or machinesChanged. For one machine the info view is
 * rebuilt (system, problems, sessions, alerts, disk, process and network tables, hardware,
 * version), along with the file, history, notes and advanced views; several machines get a shared
 * advanced panel or the active filter's UI. The configure, notification and preconfigured-app
 * modes swap the root component and hide neighbouring panels until done() or cancelled() returns
 * to the machine view, and CONFIGURE_LOCK keeps selection changes from cutting across those modes.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.VersionUtil;
import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.model.AppProfiles;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.fs.FSPane;
import com.syrorio.shelp.mdupload.fs.FsAutoUpgrade;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.GenericFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.RAClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.details.ActiveSessionTable;
import com.syrorio.shelp.tech.access.details.AdvancedPanel;
import com.syrorio.shelp.tech.access.details.MachineAlertsTable;
import com.syrorio.shelp.tech.access.details.MachineConfigurePanel;
import com.syrorio.shelp.tech.access.details.MachineNotificationPanel;
import com.syrorio.shelp.tech.access.details.ProblemsPanel;
import com.syrorio.shelp.tech.access.details.RDPSessionTable;
import com.syrorio.shelp.tech.access.details.SystemPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.StopMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.UpdateMachineFilter;
import com.syrorio.shelp.tech.access.service.StopSGServiceUI;
import com.syrorio.shelp.tech.access.service.UpdateSGServiceUI;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.appprofile.AppProfileUI;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractDetailsPanel;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.history.HistorySubPanel;
import com.syrorio.shelp.tech.portforward.AppTunnelUI;
import com.syrorio.shelp.tech.utils.BasicInfoUI;
import com.syrorio.shelp.tech.utils.MetricsRow;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.LogGatherer;
import com.syrorio.shelp.util.swing.CopyToClipboardButton;
import utils.swing.components.ShPopupMenuButton;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import valriza.message.Message;
import utils.osstats.types.BasicInfo;
import utils.progtools.Cache;
import utils.swing.SwingUtil;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/** 
 *  MachineDetailsPanel for Access tab
 *
 */

public class MachineDetailsPanel extends AbstractDetailsPanel implements MachineModelChangeListener, JEditableLabel.EditListener, ServiceConfigureListener, ActionListener {

	/**
	 * Grid that holds every single-machine info section plus the trailing version label; it is
	 * shown through scrollContent, which is the panel for the info view.
	 */
	final private GbPanel contentSingle = new GbPanel();
	/**
	 * Adds the titled sections to contentSingle and later recolours them with
	 * setBackgroundColours, handing back the last colour used for the version label.
	 */
	final private StrippedContentPanel singleWrapper = new StrippedContentPanel(contentSingle, false);
	/**
	 * Advanced panel used for multi-machine selections; it is a separate instance from
	 * advancedPanel, which serves the single-machine advanced view.
	 */
	private AdvancedPanel contentMultiple;
	/**
	 * Holders that the preconfigured-app, configure and notification modes each put into
	 * rootComponent in place of the normal content.
	 */
	final private JPanel contentPreconfigured = new JPanel(new BorderLayout());
	final private JPanel contentConfigure = new JPanel(new BorderLayout());
	final private JPanel contentNotify = new JPanel(new BorderLayout());
	/**
	 * Formats percentages to one decimal place, so 87.456 becomes "87.5".
	 */
	final private DecimalFormat df = new DecimalFormat("0.0");
	private final MachineTreeModel model;
	private final SystemPanel system = new SystemPanel(this);
	private final ProblemsPanel problemsPanel = new ProblemsPanel();
	private final FSPane fsPanel = new FSPane();
	private final NotesPanel notesPanel = new NotesPanel();
	/**
	 * Built in the constructor rather than inline, because its inner HistorySubPanel reads
	 * accessPanelListener, which is only assigned in the constructor body after field initializers
	 * have run.
	 */
	private final MachineDetailsHistoryPanel historyPanel;
	/**
	 * Single-cell container for the AppTunnelUI; it is the panel behind the app connection view
	 * button.
	 */
	private final JPanel servicesPanel = new JPanel();
	
	/**
	 * CPU and memory row at the top of the stats section; it is filled only when monitoring
	 * metrics are shown.
	 */
	private MetricsRow cpuMemoryMetricsRow;
	private AdvancedPanel advancedPanel;
	private ActiveSessionTable sessionTable;
	private RDPSessionTable rdpSessionTable;
	private MachineAlertsTable alertTable;
	private final BasicInfoUI hardwareDetails = new BasicInfoUI();
	private final AccessPanelListener accessPanelListener;
	private Machine machine;
	private MachineGroup parentGroup;
	/**
	 * Group of the current single selection. It is null during multi-selection or no selection,
	 * and isAlreadySelected compares new selections against it.
	 */
	private TreeSelection<MachineGroup, Machine>.SelectedGroup selection;
	/**
	 * Non-null only while several machines are selected; actionPerformed runs per-machine actions
	 * such as connect and wake-on-LAN only while this is null.
	 */
	private MachineSelection multipleSelection;
	private JPanel problemsSection, systemSection, sessionSection, rdpSection;
	private StrippedContentPanel.TitledSection alertSection;
	private JPanel statsSection, cpuSection, disksSection, networkSection, hardwareSection;
	private JLabel versionLabel;
	private GbPanel cpuPanel, disksPanel, networkPanel;
	/**
	 * Last decoded screenshot and the hash it came from, so the JPEG is decoded again only when
	 * the machine reports a different small-screen hash.
	 */
	private Image previousScreenshot;
	private int previousScreenshotHashcode;
	/**
	 * Reusable label rows for the network, disk and process tables; entry i sits in grid row i of
	 * its panel and is trimmed away when fewer rows are needed.
	 */
	private final ArrayList <NetworkLabels> networkLabelList = new ArrayList<NetworkLabels>();
	private final ArrayList <DiskLabels> diskLabelList = new ArrayList<DiskLabels>();
	private final ArrayList <CPULabels> cpuLabelList = new ArrayList<CPULabels>();
	private final AlertTreeModel alertModel;
	// show or hide logic on wifi parts of the UI
	private static final boolean SHOW_WIFI_STATS = false;
	private AppTunnelUI appTunnelUI;

	/**
	 * Popup connect button whose menu is built from the current machine field every time it opens,
	 * so it always follows the latest selection.
	 */
	final private ShPopupMenuButton connect = new ShPopupMenuButton(Language.get("CONNECT"), null) {
        @Override
        public JPopupMenu getPopupMenu() {
            return accessPanelListener.getMachineConnectionMenu(machine);
        }
    };

	/**
	 * Same connection menu as connect, but initButtonBarFor shows this one only for headless
	 * machines and connect only for non-headless ones.
	 */
	final private ShPopupMenuButton terminalConnect = new ShPopupMenuButton(Language.get("CONNECT"), null) {
        @Override
        public JPopupMenu getPopupMenu() {
            return accessPanelListener.getMachineConnectionMenu(machine);
        }
    };
	
	/**
	 * View toggle buttons; setViewsPanelButtons pairs each enabled one with its panel and hands
	 * both to the base class.
	 */
	final private JToggleButton infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square.svg,16"));
	final private JToggleButton fileViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16"));
	final private JToggleButton historyViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,16"));
	final private JToggleButton notesViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16"));
	final private JToggleButton appConnectionButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/computing/app-connection.svg,16"));
	private final JToggleButton advancedButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/gear.svg,16"));
	
	final private JButton upgradeButton = new JButton(Language.get("ACCESS_UPDATE"));
	final private JButton runTool  = new JButton(ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
	final private JButton wol = new JButton(Language.get("SG_DO_WOL"));
	final private JButton linkButton = new JButton(ImageLoader.getImageIcon("images/svg/general/link.svg,16"));
	final private JToggleButton favouriteButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/star.svg,16"));
	private MonitoringSwitch monitorButton;
	private JLabel monitorLabel;
	private JLabel linkLabelURL, linkLabelMobile, linkLabelTech, linkLabelCmd;
	private CopyToClipboardButton copyLinkButtonURL, copyLinkButtonMobile, copyLinkButtonTech, copyLinkButtonCmd;
	private JPanel linkPanel, linkPanelURL, linkPanelMobile, linkPanelTech, linkPanelCmd;
	private JScrollPane scrollContent, advancedContent;
	private MachineNotificationPanel notificationPanel;
	private MachineConfigurePanel configurePanel;
	
	/**
	 * One network row: icon, name, IP and MAC labels in grid columns 0 to 3 of networkPanel.
	 */
	class NetworkLabels {
		JLabel icon;
		JLabel name;
		JLabel ip;
		JLabel mac;
	}
	
	/**
	 * One disk row: icon, coloured percentage and disk name in grid columns 0 to 2 of disksPanel.
	 */
	class DiskLabels {
		JLabel icon;
		JLabel left;
		JLabel right;
	}
	
	/**
	 * One process row with the same three-column layout as a disk row, placed in cpuPanel.
	 */
	class CPULabels {
		JLabel icon;
		JLabel left;
		JLabel right;
	}

	/**
	 * Stores the listener and the two models before initUI, because initUI builds the advanced
	 * panels, tables and history pieces from them.
	 */
	public MachineDetailsPanel(AccessPanelListener accessPanelListener, MachineTreeModel machineModel, AlertTreeModel alertModel) {
		super(accessPanelListener);
		this.accessPanelListener = accessPanelListener;
		this.model = machineModel;
		this.alertModel = alertModel;
		this.historyPanel = new MachineDetailsHistoryPanel();
		initUI();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Monitor, run-tool, link and favourite clicks work in any selection mode; the remaining
		// buttons act on the single machine only when no multi-selection is active.
		if (e.getSource() == monitorButton) {
			accessPanelListener.setMonitoring(machine, monitorButton.isSelected());
		} else if (e.getSource() == runTool) {
			contentMultiple.runToolPopup(this.selection.getFirstMachine(), this.runTool);
		} else if (e.getSource() == linkButton) {
			this.showLinksFor(machine);
		} else if (e.getSource() == favouriteButton) {
			accessPanelListener.setMachineFavourite(machine, favouriteButton.isSelected());
        } else if (multipleSelection == null) {
			// Disables the clicked button and has a Swing timer turn it back on after 1500 ms, so
			// quick repeated clicks do not start several connections or wake-ups.
			AbstractButton source = ((AbstractButton) e.getSource());
			source.setEnabled(false);
			Timer reenableTimer = new Timer(1500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					source.setEnabled(true);
					source.repaint();
				}
			});
			reenableTimer.start();
			// The popup buttons are compared through getSourceButton because the event comes from
			// their inner button, not the popup wrapper.
			if (e.getSource() == connect.getSourceButton()) {
				accessPanelListener.connectToMachine(machine);
			} else if (e.getSource() == terminalConnect.getSourceButton()) {
				accessPanelListener.connectToMachine(machine, null, 4, false, false);
			} else if (e.getSource() == wol) {
				accessPanelListener.doWakeOnLan(new Machine[]{machine});
			} else if (e.getSource() == upgradeButton) {
				accessPanelListener.upgradeMachines(new Machine[]{machine});
			}
		}

	}

	private void switchToInfoView() {
		handleViewSwitch(infoViewButton);
	}

	/**
	 * Toggles the links strip; the link texts are rebuilt only when it opens, using the machine
	 * passed in.
	 */
	private void showLinksFor(Machine machine) {
		if (linkPanel.isVisible()) {
			linkPanel.setVisible(false);
		} else {
			this.setLinkText(machine);
			linkPanel.setVisible(true);
		}		
	}
	
	/**
	 * Builds the four link strings, each keyed only by the machine ID; the web and mobile links
	 * also use the tech client's host and port, e.g. host h, port 443, ID abc gives
	 * "<protocol>://h:443/technician?machine=abc".
	 */
	private void setLinkText(Machine machine) {
		String machineName = machine.getMachineName().toString();
		String machineID = machine.getMachineID();
		try {
			machineName = URLEncoder.encode(machineName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		TechClient client = accessPanelListener.getTechClient();
		String linkByID = SHJWUtil.getUpdateURLProtocol() + "://" + client.getHost() + ":" + client.getPort() + "/technician?machine=" + machineID; 
		String linkByTechClient = OemBranding.OEM_PROTOCOL_NAME+"://?JW_machine=" + machineID;
		String linkByCmdLine = "TechClient.exe JWVAPP SessionUI JW_launchapi=yes JW_machine=" + machineID;

		linkLabelURL.setText(linkByID);
		linkLabelTech.setText(linkByTechClient);
		linkLabelCmd.setText(linkByCmdLine);
		linkLabelMobile.setText(SHJWUtil.getUpdateURLProtocol()+"://" + client.getHost() + ":" + client.getPort() + "/mobile?mach=" + machineID);
	}

	/**
	 * Builds four rows of description, link label and copy button, then stacks them in a grid; the
	 * mobile row is added only when SH_addDirectMobileLink is on, matching the 4 or 3 grid rows.
	 * The strip starts hidden.
	 */
	private void initLinksPanel() {
		JLabel descMobile = null;
		JLabel descURL = new JLabel(Language.get("ACCESS_URL_LABEL")+": ");
		// With the direct mobile link switch on, the first row is labelled as a download URL
		// instead of the plain URL label.
		if(Switches.SH_addDirectMobileLink) {
			descURL = new JLabel(Language.get("ACCESS_DIRECT_URL_DOWNLOAD")+": ");
		}
		// The preferred width is forced to 10 so a long link never widens the panel; the
		// BorderLayout centre slot stretches the label to whatever space is left.
		linkLabelURL = new JLabel(""){
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;				
			}
		};

		descURL.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		// Reads the label at copy time, so the copy button always copies whatever setLinkText last
		// wrote.
		copyLinkButtonURL = new CopyToClipboardButton() {
			@Override
			public String getClipboardText() {
				return linkLabelURL.getText();
			};
		};
		descURL.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelURL.setFont(AccessStyle.GROUP_MONITOR_FONT);

		linkPanelURL = new JPanel(new BorderLayout(5,5));
		linkPanelURL.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), SHBorderFactory.createEmptyBorder(5,10,5,10)));
		linkPanelURL.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		linkPanelURL.add(descURL, BorderLayout.WEST);
		linkPanelURL.add(linkLabelURL, BorderLayout.CENTER);
		linkPanelURL.add(copyLinkButtonURL.getRootComponent(), BorderLayout.EAST);

		descMobile = new JLabel(Language.get("ACCESS_DIRECT_URL_MOBILE")+": ");
		linkLabelMobile = new JLabel(""){
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;				
			}
		};

		descMobile.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		copyLinkButtonMobile = new CopyToClipboardButton() {
			@Override
			public String getClipboardText() {
				return linkLabelMobile.getText();
			};
		};
		descMobile.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelMobile.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkPanelMobile = new JPanel(new BorderLayout(5,5));
		linkPanelMobile.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), SHBorderFactory.createEmptyBorder(5,10,5,10)));
		linkPanelMobile.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		linkPanelMobile.add(descMobile, BorderLayout.WEST);
		linkPanelMobile.add(linkLabelMobile, BorderLayout.CENTER);
		linkPanelMobile.add(copyLinkButtonMobile.getRootComponent(), BorderLayout.EAST);

		JLabel descTech = new JLabel(Language.get("ACCESS_TECH_URL_LABEL")+": ");
		linkLabelTech = new JLabel(""){
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;				
			}
		};
		descTech.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		copyLinkButtonTech = new CopyToClipboardButton() {
			@Override
			public String getClipboardText() {
				return linkLabelTech.getText();
			};
		};
		descTech.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelTech.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkPanelTech = new JPanel(new BorderLayout(5,5));
		linkPanelTech.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), SHBorderFactory.createEmptyBorder(5,10,5,10)));
		linkPanelTech.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		linkPanelTech.add(descTech, BorderLayout.WEST);
		linkPanelTech.add(linkLabelTech, BorderLayout.CENTER);
		linkPanelTech.add(copyLinkButtonTech.getRootComponent(), BorderLayout.EAST);

		JLabel descCmd = new JLabel(Language.get("ACCESS_TECH_CMD_LABEL")+": ");
		linkLabelCmd = new JLabel(""){
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = 10;
				return dim;				
			}
		};
		descCmd.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		copyLinkButtonCmd = new CopyToClipboardButton() {
			@Override
			public String getClipboardText() {
				return linkLabelCmd.getText();
			};
		};
		descCmd.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkLabelCmd.setFont(AccessStyle.GROUP_MONITOR_FONT);
		linkPanelCmd = new JPanel(new BorderLayout(5,5));
		linkPanelCmd.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), SHBorderFactory.createEmptyBorder(5,10,5,10)));
		linkPanelCmd.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		linkPanelCmd.add(descCmd, BorderLayout.WEST);
		linkPanelCmd.add(linkLabelCmd, BorderLayout.CENTER);
		linkPanelCmd.add(copyLinkButtonCmd.getRootComponent(), BorderLayout.EAST);

		SwingUtil.setSizesToWidest(new JComponent[]{descURL, descTech, descCmd});

		linkPanel = new JPanel();
		if(Switches.SH_addDirectMobileLink) {
			linkPanel.setLayout(new GridLayout(4, 1));
		} else {
			linkPanel.setLayout(new GridLayout(3, 1));
		}
		linkPanel.add(linkPanelURL);
		if(Switches.SH_addDirectMobileLink) { linkPanel.add(linkPanelMobile); }
		linkPanel.add(linkPanelTech);
		linkPanel.add(linkPanelCmd);
		// Makes the description labels, including the mobile one, the same width so the link
		// columns line up across rows.
		SwingUtil.setSizesToWidest(new JComponent[]{descURL, descMobile, descTech, descCmd});
		linkPanel.setVisible(false);
	}

	@Override
	protected void initButtonBar() {
		super.initButtonBar();

		// view buttons
		infoViewButton.setToolTipText(Language.get("ACCESS_INFO_TOOLTIP"));
		fileViewButton.setToolTipText(Language.get("ACCESS_FILES_TOOLTIP"));
		historyViewButton.setToolTipText(Language.get("ACCESS_HISTORY_TOOLTIP"));
		notesViewButton.setToolTipText(Language.get("ACCESS_NOTES_TOOLTIP"));
		appConnectionButton.setToolTipText(Language.get("ACCESS_SERVICE_TOOLTIP"));
		advancedButton.setToolTipText(Language.get("ACCESS_ADVANCED_TOOLTIP"));
		runTool.setToolTipText(Language.get("TOOLBOX_RUN"));
		if (GroupAccessKeyset.isEnabled()) {
			SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{infoViewButton, fileViewButton});
		} else {
			SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{infoViewButton, fileViewButton, appConnectionButton, historyViewButton, notesViewButton, advancedButton});
		}
		// Starts with every view offered; initButtonBarFor later narrows the views for each
		// selected machine.
		setViewsPanelButtons(true, true, true, true, true, true);
		infoViewButton.setSelected(true);

		// middle buttons
		buttonBarMiddle.add(connect, 0);
		buttonBarMiddle.add(terminalConnect, 1);
		if (!GroupAccessKeyset.isEnabled()) {
			buttonBarMiddle.add(upgradeButton, 2);
			buttonBarMiddle.add(wol, 3);
			buttonBarMiddle.add(runTool, 4);
		}

		// monitor and actions
		JPanel smallButtonsPanel = new JPanel(new BorderLayout(5,0));
		smallButtonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		if (!GroupAccessKeyset.isEnabled()) {
			smallButtonsPanel.add(linkButton, BorderLayout.CENTER);
		}
		smallButtonsPanel.add(favouriteButton, BorderLayout.EAST);
		
		linkButton.setToolTipText(Language.get("ACCESS_LINK_TOOLTIP"));
		favouriteButton.setToolTipText(Language.get("ACCESS_FAVOURITE_TOOLTIP"));

		// The link and favourite buttons take the view buttons' width so the small icon buttons
		// match.
		SwingUtil.setWidth(linkButton, fileViewButton.getPreferredSize().width);
		SwingUtil.setWidth(favouriteButton, fileViewButton.getPreferredSize().width);

		JPanel monitorPanel = new JPanel(new BorderLayout(5,5));
		monitorPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		monitorButton = new MonitoringSwitch();
		monitorButton.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		monitorButton.addActionListener(this);

		monitorLabel = new JLabel(Language.get("MONITOR"));
		monitorLabel.setFont(AccessStyle.GROUP_MONITOR_FONT);
		monitorLabel.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		if (!GroupAccessKeyset.isEnabled()) {
			monitorPanel.add(monitorLabel, BorderLayout.WEST);
			monitorPanel.add(monitorButton, BorderLayout.CENTER);
		}
		monitorPanel.add(smallButtonsPanel, BorderLayout.EAST);
		buttonBarRight.add(monitorPanel, BorderLayout.WEST);

		// action listener
		terminalConnect.addActionListener(this);
		connect.addActionListener(this);
		wol.addActionListener(this);
		runTool.addActionListener(this);
		upgradeButton.addActionListener(this);
		linkButton.addActionListener(this);
		favouriteButton.addActionListener(this);
		
		// height
		int targetHeight = super.getButtonHeight();
		SwingUtil.setHeight(terminalConnect, targetHeight);
		SwingUtil.setHeight(wol, targetHeight);
		SwingUtil.setHeight(runTool, targetHeight);
		SwingUtil.setHeight(upgradeButton, targetHeight);
		SwingUtil.setHeight(linkButton, targetHeight);
		SwingUtil.setHeight(favouriteButton, targetHeight);

		// The links strip sits south of the whole button bar, so opening it pushes the content
		// down instead of overlaying it.
		initLinksPanel();
		buttonBar.add(linkPanel, BorderLayout.SOUTH);
	}


	@Override
	protected void initUI() {
		// setViewsPanelButtons registers scrollContent and advancedContent as view panels, so both
		// are built here ahead of super.initUI.
		scrollContent = new JScrollPane(contentSingle);
		scrollContent.setBorder(SHBorderFactory.createEmptyBorder());
		advancedPanel = new AdvancedPanel(accessPanelListener);	
		advancedContent = new JScrollPane(advancedPanel);
		advancedContent.setBorder(SHBorderFactory.createEmptyBorder());
		scrollContent.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		scrollContent.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		advancedContent.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		advancedContent.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		super.initUI();		//Adds buttons etc to buttonBar
		// The multi-selection panel and the tables are created after the base setup; they are
		// never null by the time a selection arrives.
		this.contentMultiple = new AdvancedPanel(accessPanelListener);
		this.sessionTable = new ActiveSessionTable(model, accessPanelListener);
		this.rdpSessionTable = new RDPSessionTable(model, accessPanelListener);
		this.alertTable = new MachineAlertsTable(this.alertModel, this.accessPanelListener);
		// System information section
		systemSection = this.singleWrapper.addContent(system, null);

		// Problems section, shown only if any exist
		this.problemsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		// Hidden until initUIWithSingleMachine finds the machine has a problem.
		problemsSection = singleWrapper.addContent(problemsPanel, null, false);
		problemsSection.setVisible(false);

		cpuMemoryMetricsRow = new MetricsRow(false);
		statsSection = singleWrapper.addContent(cpuMemoryMetricsRow.getRootComponent(), null);
		sessionSection = singleWrapper.addContent(sessionTable.getRootComponent(), Language.get("ACTIVE_SESSIONS"));
		rdpSection = singleWrapper.addContent(rdpSessionTable.getRootComponent(), Language.get("RDP_SESSIONS"));
		// Expanding the alerts section loads the machine's full alert list, not only the triggered
		// ones set on selection.
		alertSection = singleWrapper.addContent(alertTable.getRootComponent(), Language.get("ALERTS"), new StrippedContentPanel.StrippedContentPanelListener() {					
			@Override
			public void sectionExpanded() {
				loadAllAlerts();
			}
		}, Language.get("TOOLTIP_SHOW_ALL_ALERTS"));
		this.disksPanel = new GbPanel();
		this.disksPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		disksSection = singleWrapper.addContent(disksPanel, Language.get("ACCESS_DISK_USAGE"));
		this.cpuPanel = new GbPanel();
		this.cpuPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		cpuSection = singleWrapper.addContent(cpuPanel, Language.get("ACCESS_PROCESS_OFFENDERS"));
		this.networkPanel = new GbPanel();
		this.networkPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		networkSection =  singleWrapper.addContent(networkPanel, Language.get("ACCESS_NETWORK_IPS"));
		this.hardwareDetails.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		hardwareSection = singleWrapper.addContent(hardwareDetails.getRootComponent(), Language.get("ACCESS_HARDWARE"));
		this.versionLabel = new JLabel();
		this.versionLabel.setFont(SHStyle.smallFont);
		this.versionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		this.versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.versionLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		this.versionLabel.setOpaque(true);
		this.versionLabel.setBorder(SHBorderFactory.createEmptyBorder(30, 0, 0, 0));
		// Placed at column 0 in the row equal to the current component count, i.e. just after the
		// last section.
		contentSingle.add(this.versionLabel, 0, contentSingle.getComponentCount(), 1, 1, 10, 1, 10, 1);
		// Set section header button heights to match the connect dropdown button heights
		int targetHeight = connect.getPreferredSize().height;
		this.alertSection.setButtonHeight(targetHeight);
		appTunnelUI = new AppTunnelUI(accessPanelListener);
		servicesPanel.setLayout(new GridLayout(1,1));
		servicesPanel.add(appTunnelUI.getRootComponent());
	}

	/**
	 * Applies group permissions to the panels and buttons; it relies on initUI and initButtonBar
	 * having created them. Monitoring visibility comes from the tech user's own permissions rather
	 * than the argument.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions) {
		this.contentMultiple.initUIWithPermissions(permissions);
		advancedPanel.initUIWithPermissions(permissions);
		upgradeButton.setVisible(permissions.canManagePersistentConnections());
		system.initUIWithPermissions(permissions);
		boolean canManageMonitoring = accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring();
		monitorLabel.setVisible(canManageMonitoring);
		monitorButton.setVisible(canManageMonitoring);
		runTool.setVisible(permissions.canRunTools());
		historyPanel.setTechClient(accessPanelListener.getTechClient());
	}

	/**
	 * Blends from the panel grey toward red: with grey 240 and severity 0.5, red is 240+7=247 and
	 * green and blue are 240-30=210; severity 0 returns plain grey, and red is capped at 255.
	 */
	private Color getColorForSeverity(double severity) {
		int grey = SHStyle.PANEL_BACKGROUND_DARKER.getRed();
		int red = grey + (int) ((255 - grey) * severity);
		int green = grey - (int) (60 * severity);
		int blue = grey - (int) (60 * severity);
		return new Color(Math.min(255, red), Math.min(255, green), Math.min(255, blue));
	}

	/**
	 * compareTo negates the comparison so Collections.sort orders rows from highest to lowest
	 * value, putting the fullest disk first.
	 */
	class DiskRow implements Comparable<DiskRow> {
		String name;
		double val;

		@Override
		public int compareTo(DiskRow o) {
			return -Double.compare(this.val, o.val);
		}
	}
	
	/**
	 * Same descending order as DiskRow, so the busiest process is listed first.
	 */
	class ProcessRow implements Comparable<ProcessRow>{
		String name;
		double val;

		@Override
		public int compareTo(ProcessRow o) {
			return -Double.compare(this.val, o.val);
		}
	}

	// Prevent Selection Occurring while another machine still needs time to configure  
	private final Object CONFIGURE_LOCK = new Object();

	/**
	 * Set through setAncestorFilterProcessor; when it is a stop, update or run-tool filter,
	 * selections show that filter's UI instead of the machine details.
	 */
	private TreeNodeFilterProcessor selectedFilterProcessor;
	/**
	 * Non-null while the preconfigured-app UI is open; initUIWithSingleMachine ignores selections
	 * until its close listener clears it.
	 */
	private JPanel proconfiguredAppPanel;

	/**
	 * Expects a MachineSelection and clears the single selection. A filter UI gets all selected
	 * machines; otherwise the shared advanced panel is shown, topped with a machine-less
	 * ProblemsPanel when the tech client is over its machine limit.
	 */
	private void initUIForMultipleMachines(TreeSelection<MachineGroup, Machine> selection) {
		this.selection = null;
		this.multipleSelection = (MachineSelection) selection;
		if(selectedFilterProcessor instanceof StopMachineFilter) {
			StopSGServiceUI ui = ((StopMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());
		} else if(selectedFilterProcessor instanceof UpdateMachineFilter) {
			UpdateSGServiceUI ui = ((UpdateMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());
		} else if(selectedFilterProcessor instanceof RunToolMachineFilter) {
			RunToolMachineFilter.RunToolMachineUI ui = ((RunToolMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());
		} else {
			this.contentMultiple.initSelectedMachines(multipleSelection);

			if (this.accessPanelListener.getTechClient().amOverMachineLimit()) {
				BorderPanel bp = new BorderPanel();
				bp.addCenter(this.contentMultiple);
				ProblemsPanel pp = new ProblemsPanel();
				pp.initFor(null, this.accessPanelListener.getTechClient());
				bp.addNorth(pp);
				setCoreComponent(bp);
			} else {
				setCoreComponent(this.contentMultiple);
			}
			rootComponent.repaint();
		}
	}

	private void initUIWithNotificationForMachines(Machine[] machines) {
		// Installs contentNotify only when it is not already the root's child, then rebuilds the
		// notification panel inside the lock so a concurrent single selection sees a consistent
		// notificationPanel.
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != this.contentNotify) {
			rootComponent.removeAll();
			rootComponent.add(this.contentNotify);
		}

		contentNotify.removeAll();
		synchronized (CONFIGURE_LOCK) {
			notificationPanel = new MachineNotificationPanel(machines, accessPanelListener, this);
			notificationPanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
			contentNotify.add(notificationPanel.getRootComponent(), BorderLayout.CENTER);
		}
		// The configuring modes turn off the details scroll pane, which setCoreComponent turns
		// back on.
		this.accessPanelListener.setDetailsPanelScrollPaneEnabled(false);
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Opens the remote-access app profile UI in place of the details. Its close listener clears
	 * proconfiguredAppPanel before calling done(), so the return to the machine view is no longer
	 * blocked.
	 */
	private void initUIWithPreconfiguredAccessApps() {
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != this.contentPreconfigured) {
			rootComponent.removeAll();
			rootComponent.add(this.contentPreconfigured);
		}
		contentPreconfigured.removeAll();
		synchronized (CONFIGURE_LOCK) {
			final AppProfileUI ui = AppProfileUI.getAppProfileUI(SwingUtil.getRootPaneContainer(rootComponent), accessPanelListener.getTechClient(), AppProfiles.PROFILE_REMOTE_ACCESS);
			proconfiguredAppPanel = ui.getRootComponent();
			ui.setCloseListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					proconfiguredAppPanel = null;
					MachineDetailsPanel.this.done();
				}
			});
			contentPreconfigured.add(proconfiguredAppPanel, BorderLayout.CENTER);
		}
		this.accessPanelListener.setDetailsPanelScrollPaneEnabled(false);
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Same swap as the notification mode, but with a configure panel for a single machine.
	 */
	private void initUIWithConfigureForMachine(Machine machine) {
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != this.contentConfigure) {
			rootComponent.removeAll();
			rootComponent.add(this.contentConfigure);
		}

		contentConfigure.removeAll();
		synchronized (CONFIGURE_LOCK) {
			configurePanel = new MachineConfigurePanel(machine, accessPanelListener, this);
			configurePanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
			contentConfigure.add(configurePanel.getRootComponent(), BorderLayout.CENTER);
		}
		this.accessPanelListener.setDetailsPanelScrollPaneEnabled(false);
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * True only when both selections exist and their first machines share an ID; e.g. reselecting
	 * machine abc while abc is shown gives true, and any null gives false.
	 */
	private boolean isAlreadySelected(TreeSelection<MachineGroup, Machine>.SelectedGroup newSelection) {
		if (selection == null) {
			return false;
		}
		if (newSelection == null) {
			return false;
		}
        Machine current = selection.getFirstMachine();
        Machine newMachine = newSelection.getFirstMachine();
		if (current.getMachineID().equals(newMachine.getMachineID())) {
			return true;
		}

		return false;
	}

	/**
	 * Row-major lookup: with width 4, row 2 and column 1 give index 9; an index past the component
	 * count gives null.
	 */
	public JComponent getChild(JPanel parent, int row, int column, int width) {
		int index = row * width + column;
		if (index >= parent.getComponentCount()) {
			return null;
		}
		return (JComponent)parent.getComponent(index);
	}

	public void initUIWithNoSelection() {
		this.selection = null;
		this.multipleSelection = null;
		
		setCoreComponent(new JPanel());
	}

	private void initUIWithSingleMachine(TreeSelection<MachineGroup, Machine>.SelectedGroup selection) {
		// Prevent Selection Occurring while another machine still needs time to configure  
		synchronized (CONFIGURE_LOCK) {
			if (isAlreadySelected(selection) && (this.notificationPanel != null && this.notificationPanel.isConfiguring())) {
				return;
			} else {
				if (this.notificationPanel != null) {
					this.notificationPanel.stopConfiguring(false);
					this.notificationPanel = null;
					this.accessPanelListener.setContentsPanelVisible(true);
				}
			}

			// The same rule for the configure panel, checked against the specific machine being
			// configured.
			if (isAlreadySelected(selection) && (this.configurePanel != null && configurePanel.isConfiguring(selection.getFirstMachine()))) {
				return;
			} else {
				if(this.configurePanel != null) {
					this.configurePanel.stopConfiguring(false);
					this.configurePanel = null;
					this.accessPanelListener.setContentsPanelVisible(true);
				}
			}

			// Currently configuring an App Profile
			if (this.proconfiguredAppPanel != null) {
				return;
			}
		}

		// State is updated after the lock is released; a null selection clears machine and shows
		// an empty panel.
		this.selection = selection;
		this.multipleSelection = null;
		if (selection == null) {
			this.machine = null;
		} else {
			this.machine = selection.getFirstMachine();
			this.parentGroup = selection.group;
			LogGatherer.setSelectedMachine(this.machine);
		}

		if (machine == null) {
			setCoreComponent(new JPanel());
			return;
		}

		if (!containerSingle.isVisible()) {
			containerSingle.setVisible(true);
		}
		
		// Filter UIs take priority over the details view, as in the multi-selection path, but are
		// given just this one machine.
		if(selectedFilterProcessor instanceof StopMachineFilter) {
			StopSGServiceUI ui = ((StopMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] {selection.getFirstMachine()});
		} else if(selectedFilterProcessor instanceof UpdateMachineFilter) {
			UpdateSGServiceUI ui = ((UpdateMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] {selection.getFirstMachine()});
		} else if(selectedFilterProcessor instanceof RunToolMachineFilter) {
			RunToolMachineFilter.RunToolMachineUI ui = ((RunToolMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] {selection.getFirstMachine()});
		} else {
			// Normal details path: button visibility first, then the file pane, then the tables
			// and views that read the machine's sessions, alerts and info.
			setCoreComponent(containerSingle);
			initButtonBarFor(machine);
			this.initFSPaneFor(machine);
	
			sessionTable.setSessions(machine.getActiveSessions());
			rdpSessionTable.setSessions(machine, machine.getRDPSessions());
			alertTable.setTriggeredAlerts(machine);
			this.appTunnelUI.setSelectedMachine(machine);
			this.historyPanel.setSelectedMachine(machine);
	
			// Screenshots need both the screenshot and metrics permissions; showMonitoringMetrics
			// ends up equal to the metrics permission alone.
			boolean showMonitoring = accessPanelListener.getTechClient().getPermissions().canViewMetrics();
			boolean showScreenshots = (accessPanelListener.getTechClient().getPermissions().canViewScreenshots() && showMonitoring);
			boolean showMonitoringMetrics = accessPanelListener.getTechClient().getPermissions().canViewMetrics() && showMonitoring;
	
			MachineInfo info = machine.getMachineInfo();
	
			system.initSystemPanelWith(machine);
			system.setVisible(true);
			
			// Show <Problems> Panel if required
			if (machine.hasAnyProblem()) {
				problemsSection.setVisible(true);
				problemsPanel.initFor(machine, null);
			} else {
				problemsSection.setVisible(false);
			}
			
			// The advanced view always works on a MachineSelection, so a one-machine selection is
			// built from the group.
			MachineSelection sel = new MachineSelection();
			sel.addMachines(selection.group, new Machine[]{machine});
	
			advancedPanel.initSelectedMachines(sel);
			notesPanel.initForMachine(machine);
			updateNotesIcon();
			
			setLinkText(machine);
			favouriteButton.setSelected(this.accessPanelListener.isMachineFavourite(machine));

			// Active Sessions
			if ((machine.isAvailable() && machine.getActiveSessionCount() > 0)) {
				sessionSection.setVisible(true);
			} else {
				sessionSection.setVisible(false);
			}
	
			rdpSection.setVisible((machine.isAvailable() && machine.getRDPSessionCount() > 0));
			alertSection.setVisible((machine.isAvailable() && machine.getMachineInfo().getTriggeredAlertIDs().size() > 0));

			Insets tableInsets = new Insets(0,0,0,0);
			// Stats, disks and processes need machine info, an available machine that allows and
			// has monitoring on, and the metrics permission; otherwise all three sections are
			// hidden.
			if (info != null && machine.isAvailable() && machine.allowMonitoring() && machine.isMonitored() && showMonitoringMetrics) {
				statsSection.setVisible(true);
				this.cpuMemoryMetricsRow.setData(info.getCpu(), info.getMem(), info.getLoadAverageData());
	
				// The disks message is a flat list of name and value pairs, read two entries per
				// loop step, so 6 entries give 3 rows. NaN or infinite values are dropped before
				// sorting.
				Message disks = info.getDetailedDisks();
				try {
					if (disks != null) {
						disks.resetIndex();
						ArrayList<DiskRow> diskRows = new ArrayList<DiskRow>();
						for (int i=0;i<disks.length();i+=2) {
							DiskRow row = new DiskRow();
							row.name = disks.getNextString();
							row.val = disks.getNextDouble();
							if (Double.isNaN(row.val) || Double.isInfinite(row.val)) {						
							} else {
								diskRows.add(row);
							}
						}
						Collections.sort(diskRows);
						for (int rowIndex=0;rowIndex<diskRows.size();rowIndex++) {
							DiskRow row = diskRows.get(rowIndex);
							String name = row.name;
							double val = row.val;
							DiskLabels labels = getDiskRow(rowIndex, tableInsets);
							labels.left.setText(df.format(val) + " %");
							labels.right.setText(name);
							// Severity is 0 up to 50 %, rises linearly to 1 at 100 %, and is
							// clamped: 75 % gives (75-50)/50 = 0.5.
							double severity = Math.min(1,Math.max(0,(val - 50)/50.0));
							Color color = getColorForSeverity(severity);
							labels.left.setBackground(color);
							labels.icon.setBackground(color);
						}
						int count = diskRows.size();
						// Removes leftover rows from the end, so list indexes and grid rows stay
						// aligned when fewer disks are reported than last time.
						for (int i=diskLabelList.size()-1;i>=count;i--) {
							DiskLabels labels = diskLabelList.remove(i);
							disksPanel.remove(labels.icon);
							disksPanel.remove(labels.left);
							disksPanel.remove(labels.right);
						}
						// Visibility follows the raw message length, not the number of rows kept.
						disksSection.setVisible(disks.length()>0);
						disksPanel.revalidate();
						disksPanel.repaint();
					} else {
						disksSection.setVisible(false);
					}
				} catch (Throwable t) {
					disksSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing disks section");
					System.out.println(disks);
					t.printStackTrace();
				}
	
				// Processes use the same name and value pair layout as disks, without the NaN
				// filter.
				Message procs = info.getDetailedProcs();
				try {		
					if (procs != null) {
						procs.resetIndex();
						ArrayList<ProcessRow> processRows = new ArrayList<ProcessRow>();
						for (int i=0;i<procs.length();i+=2) {
							ProcessRow row = new ProcessRow();
							row.name = procs.getNextString();
							row.val = procs.getNextDouble();
							processRows.add(row);
						}
						Collections.sort(processRows);
						for (int rowIndex=0;rowIndex<processRows.size();rowIndex++) {
							ProcessRow row = processRows.get(rowIndex);
							CPULabels labels = getCPURow(rowIndex, tableInsets);
							labels.left.setText(df.format(row.val) + " %");
							labels.right.setText(row.name);
							double severity = Math.min(1,Math.max(0,(row.val - 50)/50.0));
							Color color = getColorForSeverity(severity);
							labels.left.setBackground(color);
							labels.icon.setBackground(color);
						}
						int count = processRows.size();
						for (int i=cpuLabelList.size()-1;i>=count;i--) {
							CPULabels labels = cpuLabelList.remove(i);
							cpuPanel.remove(labels.icon);
							cpuPanel.remove(labels.left);
							cpuPanel.remove(labels.right);
						}
						cpuSection.setVisible(procs.length()!=0);
						cpuPanel.revalidate();
						cpuPanel.repaint();
					} else {
						cpuSection.setVisible(false);
					}
				} catch (Throwable t) {
					cpuSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing CPU section");
					System.out.println(procs);
					t.printStackTrace();
				}
			} else {
				cpuSection.setVisible(false);
				disksSection.setVisible(false);
				statsSection.setVisible(false);
			}
	
			// The JPEG is decoded again only when there is no cached image, the stored hash is 0,
			// or the hash changed; a decode failure keeps the previous image.
			if (showScreenshots && machine.isAvailable() && machine.allowMonitoring()) {
				if (info != null) {
					if (previousScreenshot == null || previousScreenshotHashcode == 0 || previousScreenshotHashcode != info.getSmallScreenHash()) {
						try {
							if (info.getSmallScreenJpeg() != null) {
								previousScreenshot = ImageIO.read(new ByteArrayInputStream(info.getSmallScreenJpeg()));
							} else {
								previousScreenshot = null;
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				} else {
					previousScreenshot = null;
				}
				system.setImage(previousScreenshot);
			} else {
				system.setImage(null);
			}
	
			// Row 0 is always the WAN address and adapters take rows 1 to n; a blank WAN IP hides
			// the whole section even if adapters exist.
			if (info != null && machine.isAvailable() && showMonitoringMetrics) {
				String wip = info.getWanIP();
				try {
					if (wip == null) {
						wip = "";
					}
					if (wip.trim().length() > 0) {
						int rowIndex = 0;
						// wifi stats are read but not displayed
						info.getWifiMbit();
						info.getWifiSignalPc();

						NetworkLabels labels = getNetworkRow(rowIndex, tableInsets);
						labels.name.setText("WAN"); //Always WAN, even if ethernet or wifi
						labels.ip.setText("<html><font color=#626262>IP:</font> " + wip);
						labels.mac.setText("");
						labels.icon.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
						labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,1,6));
						
						NetAdapter[] all = info.getNetAdapters();		
						for (NetAdapter na : all) {
							rowIndex++;
							labels = getNetworkRow(rowIndex, tableInsets);
							labels.icon.setIcon(ImageLoader.getImageIcon("images/svg/computing/network.svg,16"));
							labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,1,6));
							labels.name.setText("<html>" + na.name);
							labels.ip.setText("<html><font color=#626262>IP:</font> " + na.ip);
							labels.mac.setText("<html><font color=#626262>Mac:</font> " + na.mac);
						}
	
						// Turns the last used index into a row count: with 2 adapters rows 0 to 2
						// are used and rowIndex becomes 3, so rows from 3 onward are removed.
						rowIndex++;
	
						for (int i=networkLabelList.size()-1;i>=rowIndex;i--) {
							labels = networkLabelList.remove(i);
							networkPanel.remove(labels.icon);
							networkPanel.remove(labels.ip);
							networkPanel.remove(labels.mac);
							networkPanel.remove(labels.name);
						}
						networkSection.setVisible(true);
						networkPanel.revalidate();
						networkPanel.repaint();
					} else {
						networkSection.setVisible(false);
					}
				} catch (Throwable t) {
					if (networkSection != null) {
						networkSection.setVisible(false);
					}
					System.out.println("[MachineDetailsPanel] Problem processing IP/LAN section");
					System.out.println(wip);
					t.printStackTrace();
				}
			} else {
				if (networkSection != null) {
					networkSection.setVisible(false);
				}
			}
	
			// A failure inside initFor is only logged; the hardware section is still shown.
			if(info != null && info.getHardwareDetails() != null) {
				BasicInfo basicInfo = info.getHardwareDetails();
				try {
					hardwareDetails.initFor(basicInfo);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				hardwareSection.setVisible(true);
			} else {
				if (hardwareSection != null) {
					hardwareSection.setVisible(false);
				}
			}
	
			// A version with at least major, minor and sub parts (e.g. "5.2.1") is shown alone; a
			// shorter one such as "5.2" gets the build date from the machine's build appended.
			if(machine.getAccessServiceVersion() != null) {
				String version = machine.getAccessServiceVersion();
				boolean hasSub = VersionUtil.getMajorMinorSubFrom(version).length > 2;
				String buildHMS = Version.getBuildDateFromFullVersion(machine.getBuild());
				if(hasSub) {
					versionLabel.setText(Language.get("SERVICE_VERSION")+ " " + version);
				} else {
					versionLabel.setText(Language.get("SERVICE_VERSION")+ " " + version + " " + buildHMS);
				}
			} else {
				versionLabel.setText(" ");
			}
	
			// Recolours the sections after their visibility has changed, and gives the version
			// label the colour of the last one.
			singleWrapper.setBackgroundColours();
			versionLabel.setBackground(singleWrapper.getLastColor());
		}

		rootComponent.repaint();
	}

	/**
	 * Adds a green bulb to the notes button icon if Notes or Notifications exist (non-empty strings)
	 */
	private void updateNotesIcon() {
		// Reads the current machine, so it must only run with a selection; it is called after
		// notes load and after either text area commits a change.
		String notes = machine.getMachineInfo().getNotes();
		String warnings = machine.getMachineInfo().getWarnings();
		if ((notes == null || notes.length()==0) && (warnings == null || warnings.length()==0)) {
			Icon notesIcon = ImageLoader.getImageIcon("images/svg/general/pencil.svg,16");
			notesViewButton.setIcon(notesIcon);
		} else {
			String newIcon = "O[images/svg/general/pencil.svg,16 | images/svg/bulbs/bulb-green.svg,8]";
			Icon notesIcon = ImageLoader.getImageIcon(newIcon);
			notesViewButton.setIcon(notesIcon);
		}
	}	
	
	private boolean canAccessFiles(Machine machine) {
		// File access depends only on whether the machine's build can provide it.
		return Version.canProvideFsyncAccess(machine.getBuild());
	}
	
	/**
	 * ID whose file system is loaded in fsPanel; "none selected" is stored after a machine without
	 * file access, so the next accessible machine always re-initialises.
	 */
	private String lastMachineID = "";
	/**
	 * Remembers the last directory per machine ID so returning to a machine reopens where the
	 * technician left off.
	 */
	private final Cache<String, GFile> dirs = new Cache<String, GFile>("MachineDetailsPanel", 250);

	/**
	 * Shared by all instances: at most one upgraded client is kept, and the previous one is shut
	 * down when a new one is made.
	 */
	static RAClient previousRaClient;
	/**
	 * Saves the current directory under the old ID, then rebuilds the pane only when the machine
	 * changes, giving it the cached directory and an upgrader. Reselecting the same accessible
	 * machine keeps the pane's state.
	 */
	private void initFSPaneFor(Machine machine) {
		this.fsPanel.setRemoteOS(machine.getOsBaseType());
		dirs.addToCache(lastMachineID, fsPanel.getCurrentDir());
		if (!canAccessFiles(machine)) {
			fsPanel.initUI((RootPaneContainer) this.getRootComponent().getRootPane().getParent(), null, null, null);
			lastMachineID = "none selected";
		} else if (!machine.getMachineID().equals(this.lastMachineID)) {
			lastMachineID = machine.getMachineID();
			System.out.println("[FSPane] Initing file access for " + lastMachineID + " (" + dirs.getFromCache(lastMachineID) + ")");
			fsPanel.setMonitoringOnly(this.accessPanelListener.getTechClient().isMonitoringOnly());
			FsUpgrade upgrader = new FsUpgrade(machine.getMachineID(), machine.getBuild());
			fsPanel.initUI((RootPaneContainer) this.getRootComponent().getRootPane().getParent(), new TechClientFS(this.accessPanelListener.getTechClient(), this.lastMachineID), dirs.getFromCache(lastMachineID), upgrader);
		}
	}
	
	/**
	 * Offers a swap from the tech client file system to an RAClient when the switch allows it and
	 * the machine's build supports streams. An RAClient is returned unchanged, a failed swap
	 * returns null, and other cases return the input.
	 */
	private class FsUpgrade implements FsAutoUpgrade {
		
		String machineID;
		boolean machineSupportsMachineStreams;
		
		public FsUpgrade(String machineID, String build) {
			this.machineID = machineID;
			machineSupportsMachineStreams = Version.canProvideMachineStreams(build);
		}

		@Override
		public GenericFS upgradeIfPossible(GenericFS fs) {			
			if (Switches.SH_allowFsUpgradesToMachineStreams && machineSupportsMachineStreams) {
				if (fs instanceof RAClient) {
					return fs;
				} else {
					try {
						System.out.println("[FSPane] Trying to upgrade FS to " + machineID + " to patched...");
						RAClient rafs = accessPanelListener.getTechClient().getRAClient(machineID);
						System.out.println("[FSPane] Upgraded FS to " + machineID + " to patched OK");
						if (previousRaClient != null) {
							previousRaClient.shutdown("New RAClientFS established, closing old");
						}
						previousRaClient = rafs;
						return rafs;
					} catch (Exception x) {
						x.printStackTrace();
						return null;
					}
				}
			}
			return fs;
		}

		/** Only patched clients are made here, never direct ones. */
		@Override
		public boolean amDirect() {
			return false;
		}
	}
	
	/**
	 * Sets visibility per machine. Connect and terminal connect exclude each other by headless
	 * status, and neither shows for an unavailable machine or one needing an upgrade; wake-on-LAN
	 * shows only for unavailable machines.
	 */
	private void initButtonBarFor(Machine machine) {
		TechGroupPermissions permissions = this.accessPanelListener.getTechClient().getPermissions();
		
		// Connectivity
		connect.setVisible(machine.isAvailable() && !machine.needsUpgrading() && !machine.isHeadless());
		terminalConnect.setVisible(machine.isAvailable() && !machine.needsUpgrading() && machine.isHeadless());

		// The file view is offered only for an available machine that supports monitoring and
		// allows scripting; the app tunnel view also needs the tunnel permission.
		boolean canViewFiles = machine.isAvailable() && machine.supportsMonitoring() && machine.allowScripting();
		boolean canAppTunnel = machine.isAvailable() && permissions.canUseAppTunnels();
		setViewsPanelButtons(true, canViewFiles, canAppTunnel, true, true, true);

		// Upgrades/scripting/file browsing
		upgradeButton.setVisible(machine.isAvailable() && machine.needsUpgrading());

		boolean canCopyFiles = permissions.canCopyFiles();
		fsPanel.setVisible(machine.isAvailable() && !machine.needsUpgrading() && canCopyFiles);
		runTool.setVisible(machine.isAvailable() && machine.allowScripting() && permissions.canRunTools());
		wol.setVisible(!machine.isAvailable());

		// monitoring
		boolean canManageMonitoring = permissions.canManageMonitoring();
		// The switch needs the permission plus an available machine that allows monitoring.
		// Otherwise an available machine that supports monitoring shows the denied label, and the
		// label is hidden in every other case.
		if (canManageMonitoring && machine.isAvailable() && machine.allowMonitoring()) {
			monitorButton.setVisible(true);
			monitorButton.setSelected(machine.isMonitored());
			monitorLabel.setVisible(true);
			monitorLabel.setIcon(null);
			monitorLabel.setText(Language.get("MONITOR"));
		} else {
			monitorButton.setVisible(false);
			if (machine.isAvailable() && machine.supportsMonitoring()) {
				monitorLabel.setVisible(true);
				monitorLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16"));
				monitorLabel.setText(Language.get("MONITOR_DENIED"));
			} else {
				monitorLabel.setVisible(false);
			}
		}
	}

	/**
	 * Creates rows lazily; callers ask for indexes 0, 1, 2 in order, so a new row's list position
	 * equals its grid row.
	 */
	private NetworkLabels getNetworkRow(int rowIndex, Insets tableInsets) {
		if (rowIndex < networkLabelList.size()) {
			return networkLabelList.get(rowIndex);
		} else {
			NetworkLabels labels = new NetworkLabels();
			labels.icon = new JLabel();
			labels.name = new JWrapLabel();
			labels.ip = new JLabel();
			labels.mac = new JLabel();
			networkPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
			networkPanel.add(labels.name, 1, rowIndex, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,5,0,0));
			networkPanel.add(labels.ip, 2, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,5,0,0));
			networkPanel.add(labels.mac, 3, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,5,0,0));
			networkLabelList.add(labels);
			return labels;
		}
	}
	
	/**
	 * Same lazy rows as the network table; the name column's weight of 1000 makes it take all
	 * spare width.
	 */
	private CPULabels getCPURow(int rowIndex, Insets tableInsets) {
		if (rowIndex < cpuLabelList.size()) {
			return cpuLabelList.get(rowIndex);
		} else {
			CPULabels labels = new CPULabels();
			labels.left = new JLabel("", JLabel.RIGHT);
			labels.right = new JLabel("", JLabel.LEFT);
			labels.icon = new JLabel(ImageLoader.getImageIcon("images/svg/computing/window-2.svg,16"));
			labels.left.setOpaque(true);
			labels.left.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,3));
			labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,6));
			cpuPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
			cpuPanel.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, tableInsets);
			cpuPanel.add(labels.right, 2, rowIndex, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,5,0,0));
			cpuLabelList.add(labels);
			return labels;
		}
	}

	/**
	 * Disk rows are built the same way as process rows, with a disk icon.
	 */
	private DiskLabels getDiskRow(int rowIndex, Insets tableInsets) {
		if (rowIndex < diskLabelList.size()) {
			return diskLabelList.get(rowIndex);
		} else {
			DiskLabels labels = new DiskLabels();
			labels.left = new JLabel("", JLabel.RIGHT);
			labels.right = new JLabel("", JLabel.LEFT);
			labels.icon = new JLabel(ImageLoader.getImageIcon("images/svg/computing/disk.svg,16"));
			labels.left.setOpaque(true);
			labels.left.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,3));
			labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,6));
			disksPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
			disksPanel.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, tableInsets);
			disksPanel.add(labels.right, 2, rowIndex, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,5,0,0));
			diskLabelList.add(labels);
			return labels;
		}
	}

	/**
	 * Shows the given component in the root component unless it is already shown.
	 * @param newComponent
	 */
	private void setCoreComponent(JPanel newComponent) {
		// Also re-enables the details scroll pane, which the configure, notification and
		// preconfigured modes turn off.
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != newComponent) {
			rootComponent.removeAll();
			rootComponent.add(newComponent);
			this.accessPanelListener.setDetailsPanelScrollPaneEnabled(true);
			rootComponent.revalidate();
		}
	}

	public Machine getSelectedMachine() {
		return machine;
	}

	/**
	 * Only the first selected group is used; a null selection clears the view.
	 */
	public void setSelectedMachine(TreeSelection<MachineGroup, Machine> selection) {
		if (selection != null) {
			initUIWithSingleMachine(selection.getFirstSelectedGroup());
		} else {
			initUIWithSingleMachine(null);
		}
	}

	/**
	 * A null multi-selection falls back to the single-machine path, which shows an empty panel.
	 */
	public void setSelectedMachines(TreeSelection<MachineGroup, Machine> selection) {
		if (selection != null) {
			initUIForMultipleMachines(selection);
		} else {
			initUIWithSingleMachine(null);
		}
	}

	/**
	 * Group and session events need no action here; only machinesChanged refreshes the view.
	 */
	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
	}

	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
	}

	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
	}
	
	@Override
	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
	}

	@Override
	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
	}

	/**
	 * Rebuilds the single-machine view when the selected machine is among the updated ones;
	 * inserts, removals and multi-selections are ignored.
	 */
	@Override
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		if (selection != null) {
			Machine machine = selection.getFirstMachine();
			if (machine == null) {
				return;
			}

			// If the selected machine was updated here, need to update the details panel to reflect that.
			if (updated != null && updated.length > 0) {
				for (Machine m : updated) {
					if (m.equals(machine)) {
						initUIWithSingleMachine(selection);
					}
				}
			}
		}
	}

	/**
	 * Captured when editing starts, so the rename goes to the machine shown at that moment even if
	 * the selection changes before the edit ends.
	 */
	private MachineGroup parentGroupOfMachineToRename = null;
	private Machine machineToRename = null;
	/**
	 * Details panel visibility saved before entering a configuring mode and restored by
	 * switchToMainMachineView.
	 */
	boolean showDetailsPanel;

	@Override
	public void editableLabelStartEdit() {
		this.machineToRename = machine;
		this.parentGroupOfMachineToRename = parentGroup;
	}

	@Override
	public void editableLabelValueSet(String newMachineName) {
		if (this.machineToRename != null) {
			// Keeps the group part of the old name and replaces only the machine name.
			MachineName newName = new MachineName(newMachineName, this.machineToRename.getMachineName().getGroup());
			this.accessPanelListener.setElementName(parentGroupOfMachineToRename, this.machineToRename, newName);
		}
	}

	/**
	 * Shows the details panel and hides the contents panel while notifications are configured for
	 * the given machines.
	 */
	public void configureNotification(Machine[] machines) {
		this.showDetailsPanel = this.accessPanelListener.isDetailsPanelVisible();
		this.accessPanelListener.setDetailsPanelVisiblity(true);
		this.accessPanelListener.setContentsPanelVisible(false);
		initUIWithNotificationForMachines(machines);
	}

	/**
	 * Like configureNotification, but it also hides the hierarchy panel, which
	 * switchToMainMachineView shows again.
	 */
	public void showPreconfiguredAccessApps() {
		this.showDetailsPanel = this.accessPanelListener.isDetailsPanelVisible();
		this.accessPanelListener.setDetailsPanelVisiblity(true);
		this.accessPanelListener.setContentsPanelVisible(false);
		this.accessPanelListener.setHierarchyPanelVisible(false);
		initUIWithPreconfiguredAccessApps();
	}

	public void configureMachine(Machine machine) {
		this.showDetailsPanel = this.accessPanelListener.isDetailsPanelVisible();
		this.accessPanelListener.setDetailsPanelVisiblity(true);
		this.accessPanelListener.setContentsPanelVisible(false);
		initUIWithConfigureForMachine(machine);
	}

	@Override
	public void done() {
		// Passes true to stopConfiguring, whereas cancelled passes false.
		if (configurePanel != null) {
			configurePanel.stopConfiguring(true);
		}
		this.switchToMainMachineView();
	}

	private void switchToMainMachineView() {
		// Re-posts itself onto the event dispatch thread, since it may be reached from a
		// configuring panel's callback off that thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					switchToMainMachineView();
				}
			});
			return;
		}
		// configurePanel is cleared first so initUIWithSingleMachine does not stop at its
		// still-configuring check and really rebuilds the view.
		this.configurePanel = null;
		this.initUIWithSingleMachine(selection);
		this.accessPanelListener.setDetailsPanelVisiblity(this.showDetailsPanel);
		this.accessPanelListener.setContentsPanelVisible(true);
		this.accessPanelListener.setHierarchyPanelVisible(true);
	}

	@Override
	public void cancelled() {
		if (configurePanel != null) {
			configurePanel.stopConfiguring(false);
		}
		switchToMainMachineView();
	}

	/**
	 * Decides whether selections show a filter's UI; nothing is rebuilt until the next selection
	 * arrives.
	 */
	public void setAncestorFilterProcessor(TreeNodeFilterProcessor<MachineGroup, Machine> selectedFilterProcessor) {
		this.selectedFilterProcessor = selectedFilterProcessor;
	}

	@Override
	public void filterProcessorChanged() {
	}
	
	/**
	 * These screenshot helpers act on the current machine and need one to be selected.
	 */
	public void showBigScreenshot() {
		accessPanelListener.showBigScreenshot(machine);
	}
	
	public void nextScreen(boolean big) {
		accessPanelListener.changeMonitoredScreen(machine.getID(), true, big);
	}
	
	public void previousScreen(boolean big) {
		accessPanelListener.changeMonitoredScreen(machine.getID(), false, big);
	}

	/**
	 * Wraps a HistorySubPanel; sessions are loaded only when SH_subHistoryPanel is on, and load
	 * errors are logged without affecting the details.
	 */
	private class MachineDetailsHistoryPanel extends JPanel {

		private JPanel titleBar = new JPanel(new BorderLayout(5,5));
		private HistorySubPanel historySubPanel = new HistorySubPanel(accessPanelListener);

		public MachineDetailsHistoryPanel() {
			initUI();
		}

		public void initUI() {
			setLayout(new GridLayout(1, 1));
			add(historySubPanel.getRootComponent());
		}

		public void setSelectedMachine(Machine m) {
			try {
				if (Switches.SH_subHistoryPanel) {
					historySubPanel.showMachineSessions(m.getMachineID());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setTechClient(TechClient techClient) {
			historySubPanel.setTechClient(techClient);
		}
	}

	/**
	 * Two text areas for notes and notifications. On focus gain both texts are snapshotted; on
	 * focus loss only an area whose text differs from its snapshot is saved for the current
	 * machine.
	 */
	private class NotesPanel extends JPanel implements FocusListener {

		private final JTextArea notesArea = new JTextArea();
		private final JTextArea warningsArea = new JTextArea();
		private String preChangeText;
		private String preChangeWarnings;
		private boolean amEditing = false;
		private final JPanel titledNotesSection, titledWarningsSection;

		public NotesPanel() {
			super(new GridLayout(2, 1));
			setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));
			notesArea.addFocusListener(this);
			warningsArea.addFocusListener(this);
			JScrollPane notesScroller = new JScrollPane(notesArea);
			titledNotesSection = StrippedContentPanel.createTitledSection(notesScroller, Language.get("NOTES"));
			add(titledNotesSection);		
			JScrollPane warningsScroller = new JScrollPane(warningsArea);
			titledWarningsSection = StrippedContentPanel.createTitledSection(warningsScroller, Language.get("NOTIFICATIONS"));
			add(titledWarningsSection);
			titledWarningsSection.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
		}

		public void initForMachine(Machine m) {
			// amEditing stops a refresh from overwriting text while the technician is typing.
			if (!amEditing) {
				notesArea.setText(m.getMachineInfo().getNotes());
				warningsArea.setText(m.getMachineInfo().getWarnings());
			}
		}

		@Override
		public void focusGained(FocusEvent e) {
			this.preChangeWarnings = warningsArea.getText();
			this.preChangeText = notesArea.getText();
			amEditing = true;
		}

		@Override
		public void focusLost(FocusEvent e) {
			amEditing = false;
			String newText = notesArea.getText();
			if (!newText.equals(preChangeText)) {
				accessPanelListener.setNotes(machine, newText);
				updateNotesIcon();
			}
			String newWarnings = warningsArea.getText();
			if (!newWarnings.equals(preChangeWarnings)) {
				accessPanelListener.setWarnings(machine, newWarnings);
				updateNotesIcon();
			}
		}
	}

	/**
	 * setBackground is a no-op, so the warning background set through super in the constructor
	 * cannot be changed later.
	 */
	private class WarningPanel extends GbPanel {

		public WarningPanel() {
			super.setBackground(AccessStyle.WARNING_PANEL_BACKGROUND);
		}

		@Override
		public void setBackground(Color c) {

		}
	}
	
	/**
	 * Asks the tech client for every alert ID of the machine, resolves each in the alert model,
	 * and keeps only located alerts.
	 */
	private void loadAllAlerts() {
		ArrayList<LocatedAlert> alerts = new ArrayList<>();
		String[] allAlertIDs = this.accessPanelListener.getTechClient().getAllAlertIDsForMachine(machine);
		for (String id : allAlertIDs) {
			ResourceContainer alert = this.alertModel.getElementWithID(id);
			if (alert instanceof LocatedAlert && alert != null) {
				alerts.add((LocatedAlert) alert);
			}
		}
		this.alertTable.setAllAlerts(alerts);
	}
	
	/**
	 * Returns 0 when nothing is selected; otherwise the system panel's chosen screen for the
	 * machine.
	 */
	public int getSelectedScreen() {
		if (this.machine == null) {
			return 0;
		}
		return this.system.getSelectedScreen(machine);
	}

	/**
	 * Builds parallel lists where button i opens panel i. Info and file depend only on their
	 * flags; the other views also require the group access keyset to be off and, for app tunnels
	 * and history, their switches.
	 */
	private void setViewsPanelButtons(boolean info, boolean file, boolean appTunnel, boolean history, boolean notes, boolean advanced) {
		ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();
		ArrayList<JComponent> panels = new ArrayList<JComponent>();
		if (info) {
			buttons.add(infoViewButton);
			panels.add(scrollContent);
		}
		if (file) {
			buttons.add(fileViewButton);
			panels.add(fsPanel);
		}
		if (!GroupAccessKeyset.isEnabled()) {
			if (Switches.v45 && appTunnel) {
				buttons.add(appConnectionButton);
				panels.add(servicesPanel);
			}
			if (Switches.SH_subHistoryPanel && history) {
				buttons.add(historyViewButton);
				panels.add(historyPanel);
			}
			if (notes) {
				buttons.add(notesViewButton);
				panels.add(notesPanel);
			}
			if (advanced) {
				buttons.add(advancedButton);
				panels.add(advancedContent);
			}       
		}     	
		super.setViewButtons(buttons.toArray(new AbstractButton[0]), panels.toArray(new JComponent[0])); 
	}  
	
}
