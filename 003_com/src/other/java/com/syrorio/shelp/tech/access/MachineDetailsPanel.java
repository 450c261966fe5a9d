/*
 * Shows the details pane for whatever is selected in the machine tree. One machine gets a
 * scrolling card view (system summary, problems, CPU/memory graphs, sessions, alerts, disk and
 * process lists, network adapters, hardware and service version) plus other views picked with
 * segmented toggle buttons; several machines get a shared advanced panel. Selection arrives
 * through setSelectedMachine, setSelectedMachines and machinesChanged, and ends in
 * initUIWithSingleMachine or initUIForMultipleMachines, which swap the single child of
 * rootComponent through setCoreComponent. Configure, notification and preconfigured-app modes put
 * their own holder in that slot and hide neighbouring panels, and done or cancelled rebuild the
 * machine view on the event thread. The disk, process and network grids reuse their label rows
 * between refreshes and trim them to the current count.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.VersionUtil;
import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.model.AppProfiles;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.fs.FSPane2;
import com.syrorio.shelp.mdupload.fs.FsAutoUpgrade;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.GenericFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.RAClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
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
import com.syrorio.shelp.tech.access.model.machine.filters.StopMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.filters.UpdateMachineFilter;
import com.syrorio.shelp.tech.access.service.StopSGServiceUI;
import com.syrorio.shelp.tech.access.service.UpdateSGServiceUI;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertConfigPanel;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.appprofile.AppProfileUI;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractDetailsPanel;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.history.HistorySubPanel;
import com.syrorio.shelp.tech.portforward.AppTunnelUI;
import com.syrorio.shelp.tech.software.MachineSoftwarePanel;
import com.syrorio.shelp.tech.toolbox.RunToolResultsPanel;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper;
import com.syrorio.shelp.tech.utils.BasicInfoUI;
import com.syrorio.shelp.tech.utils.MetricsRow;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.util.LogGatherer;
import com.syrorio.shelp.util.swing.CopyToClipboardButton;
import com.syrorio.shelp.util.swing.ShPopupMenuButton;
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

import utils.message.Message;
import utils.osstats.types.BasicInfo;
import utils.progtools.Cache;
import utils.swing.SwingUtil;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * The panel is its own listener for the button bar, the editable name label, and machine model
 * events. It also hands itself to the configure and notification panels it creates.
 */
public class MachineDetailsPanel extends AbstractDetailsPanel implements MachineModelChangeListener, JEditableLabel.EditListener, ServiceConfigureListener, ActionListener {
	
	/**
	 * Goes through contentMultiple, the AdvancedPanel used for multi-selection, not advancedPanel,
	 * which is the single-machine advanced tab.
	 */
	public void showToolRunDialog(Machine machine, JButton source) {
		contentMultiple.runToolPopup(machine, source);
	}
		
	/**
	 * One row of networkPanel: an icon, then adapter name, IP and MAC. Instances live in
	 * networkLabelList so a refresh rewrites existing labels instead of adding components.
	 */
	class NetworkLabels {
		JLabel icon;
		JLabel name;
		JLabel ip;
		JLabel mac;
	}
	
	/**
	 * One row of disksPanel. left shows the usage percentage on a background tinted by severity,
	 * and right shows the disk name.
	 */
	class DiskLabels {
		JLabel icon;
		JLabel left;
		JLabel right;
	}
	
	/**
	 * One row of cpuPanel, laid out like a disk row. left holds the CPU percentage and right holds
	 * the process name.
	 */
	class CPULabels {
		JLabel icon;
		JLabel left;
		JLabel right;
	}

	
	/**
	 * contentSingle is the grid that holds every single-machine section. singleWrapper adds the
	 * titled sections to it and returns each section panel so its visibility can be switched per
	 * machine.
	 */
	private final GbPanel contentSingle  		= new GbPanel();
	private final StrippedContentPanel singleWrapper = new SHStrippedContentPanel(contentSingle, false);
	/**
	 * Two separate AdvancedPanel instances exist. contentMultiple becomes the core component for
	 * multi-selection, while advancedPanel sits behind the advanced toggle in the single-machine
	 * view.
	 */
	private AdvancedPanel contentMultiple;
	/**
	 * The three holders below each fill rootComponent in one mode (preconfigured apps, machine
	 * configure, notifications). Each is emptied and refilled every time its mode is entered.
	 */
	private final JPanel contentPreconfigured = new JPanel(new BorderLayout());
	private final JPanel contentConfigure = new JPanel (new BorderLayout());		
	private final JPanel contentNotify = new JPanel (new BorderLayout());
	/**
	 * Formats percentages with one decimal place, for example 42.37 becomes "42.4" and 5 becomes
	 * "5.0".
	 */
	private final DecimalFormat df 				= new DecimalFormat("0.0");
	private final MachineTreeModel model;
	
	private final SystemPanel system 			= new SystemPanel(this);
	private final ProblemsPanel problemsPanel	= new ProblemsPanel();
	private final FSPane2 fsPanel 				= new FSPane2();
	private final NotesPanel notesPanel			= new NotesPanel();
	private MachineDetailsHistoryPanel historyPanel;
	private MachineDetailsSoftwarePanel softwarePanel;
	private RunToolResultsPanel runToolResultsPanel;
	private final JPanel servicesPanel          = new JPanel();
	private MetricsRow cpuMemoryMetricsRow;
	private AdvancedPanel advancedPanel;
	private ActiveSessionTable sessionTable;
    private RDPSessionTable rdpSessionTable;
	private MachineAlertsTable alertTable;
	private final BasicInfoUI hardwareDetails	= new BasicInfoUI();
	private final AccessPanelListener accessPanelListener;
	
	/**
	 * The machine currently shown, or null when nothing usable is selected. The button handlers,
	 * the link texts, the notes panel and the screenshot calls all act on it.
	 */
	private Machine machine;
	private MachineGroup parentGroup;
	/**
	 * Exactly one of selection and multipleSelection is set after a selection call completes,
	 * because each path clears the other. actionPerformed uses multipleSelection == null to decide
	 * whether single-machine buttons may act.
	 */
	private TreeSelection<MachineGroup, Machine>.SelectedGroup selection;
	private MachineSelection multipleSelection;
	
	private JPanel 	problemsSection,
					systemSection,
					sessionSection,
                    rdpSection,
					statsSection,
					cpuSection,
					disksSection,
					networkSection,
					hardwareSection;
	private StrippedContentPanel.TitledSection alertSection;
	
	private JLabel versionLabel;
	private GbPanel cpuPanel,disksPanel,networkPanel;
	/**
	 * The screenshot decoded from the MachineInfo, with a hash value that initUIWithSingleMachine
	 * compares against before decoding again.
	 */
	private Image previousScreenshot;
	private int previousScreenshotHashcode;
	/**
	 * In each of these lists, index i matches row i of its grid panel, and the fill loops keep
	 * them aligned when they add or remove rows.
	 */
	private final ArrayList<NetworkLabels> networkLabelList = new ArrayList<NetworkLabels>();
	private final ArrayList<DiskLabels> diskLabelList = new ArrayList<DiskLabels>();
	private final ArrayList<CPULabels> cpuLabelList = new ArrayList<CPULabels>();
	private final AlertTreeModel alertModel;
	
	private static final boolean SHOW_WIFI_STATS = false;

	private AppTunnelUI appTunnelUI;
	
	/**
	 * initUI runs after the models are stored, because it builds the session and alert tables from
	 * model and alertModel. The field-initialised buttons already exist by then, since field
	 * initialisers run before the rest of the constructor.
	 */
	public MachineDetailsPanel(AccessPanelListener accessPanelListener, MachineTreeModel machineModel, AlertTreeModel alertModel) {
		super(accessPanelListener);	
		this.accessPanelListener = accessPanelListener;
		this.model = machineModel;
		this.alertModel = alertModel;

		initUI();
	}

	/**
	 * Each time the menu opens, it is rebuilt by the listener for the machine selected at that
	 * moment. initButtonBarFor shows this button only for machines that are not headless.
	 */
	private final ShPopupMenuButton connect = new ShPopupMenuButton(Language.get("CONNECT"), null) {
		public JPopupMenu getPopupMenu() {
			return accessPanelListener.getMachineConnectionMenu(machine);
		}
	};
	/**
	 * Shares its menu source with connect but is shown only for headless machines. A direct click
	 * is routed to a connect call with fixed extra arguments in actionPerformed.
	 */
	private final ShPopupMenuButton terminalConnect = new ShPopupMenuButton(Language.get("CONNECT"), null) {
		public JPopupMenu getPopupMenu() {
			return accessPanelListener.getMachineConnectionMenu(machine);
		}
	};
	/**
	 * Each toggle is paired with a content panel by setViewsPanelButtons, and only the pairs
	 * registered there are shown.
	 */
	private final JToggleButton 
		infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square.svg,16")), 
		fileViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/files-folders/folder.svg,16")), 
		historyViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,16")),
		softwareViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/cube.svg,16")), 
		notesViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/pencil.svg,16")), 
		appConnectionButton = new JToggleButton (ImageLoader.getImageIcon("images/svg/computing/app-connection.svg,16")),
		advancedButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/gear.svg,16")),
		runToolResults = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
	
	private final JButton 
		upgradeButton = new JButton(Language.get("ACCESS_UPDATE")), 
		wol = new JButton(Language.get("SG_DO_WOL"));
	
	private final JButton linkButton	= new JButton(ImageLoader.getImageIcon("images/svg/general/link.svg,16"));
	private final JToggleButton favouriteButton	= new JToggleButton(ImageLoader.getImageIcon("images/svg/general/star.svg,16"));
	
	
	private MonitoringSwitch monitorButton;
	private JLabel monitorLabel;
	private JLabel linkLabelURL, linkLabelMobile, linkLabelTech, linkLabelCmd;
	private CopyToClipboardButton copyLinkButtonURL, copyLinkButtonMobile, copyLinkButtonTech, copyLinkButtonCmd;
	private JPanel linkPanel;
	private JPanel linkPanelURL;
	private JPanel linkPanelMobile;
	private JPanel linkPanelTech;
	private JPanel linkPanelCmd;

	private JScrollPane scrollContent, advancedContent;
	
	private MachineNotificationPanel notificationPanel;
	private MachineConfigurePanel configurePanel;
	
	
	/**
	 * The monitor, link and favourite buttons act whatever the selection is. The remaining buttons
	 * act only when a single machine is selected, and each click disables the pressed button for
	 * 1500 ms through a one-shot timer, so a quick second click is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == monitorButton) {
			accessPanelListener.setMonitoring(machine, monitorButton.isSelected());
		}
		else if (e.getSource() == linkButton) {
			showLinksFor(machine);
		}
		else if (e.getSource() == favouriteButton) {
			accessPanelListener.setMachineFavourite(machine, favouriteButton.isSelected());
		}
		else if (multipleSelection == null) {
			AbstractButton source = (AbstractButton) e.getSource();
			source.setEnabled(false);
			// disable the button briefly, re-enabled by the timer
			Timer reenableTimer = new Timer(1500, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					source.setEnabled(true);
					source.repaint();
				}
			});
			// Without setRepeats(false) the timer would fire every 1.5 s and keep re-enabling the
			// button.
			reenableTimer.setRepeats(false);
			reenableTimer.start();
			if (e.getSource() == connect.getSourceButton())
				accessPanelListener.connectToMachine(machine);
			else if (e.getSource() == terminalConnect.getSourceButton())
				accessPanelListener.connectToMachine(machine, null, 4, false, false);
			else if (e.getSource() == wol) {
				// The listener takes machine batches, so the single machine is wrapped in a
				// one-element array; upgrade does the same.
				accessPanelListener.doWakeOnLan(new Machine[] {machine});
			}
			else if (e.getSource() == upgradeButton)
				accessPanelListener.upgradeMachines(new Machine[] {machine});
		}	
	}
	
	private void switchToInfoView(){
		handleViewSwitch(infoViewButton);
	}
	
	/**
	 * Toggles the link strip. Text is refreshed only on opening, and initUIWithSingleMachine also
	 * refreshes it on every selection.
	 */
	private void showLinksFor(Machine machine) {
		if (linkPanel.isVisible()) {
			linkPanel.setVisible(false);
		} else {
			setLinkText(machine);
			linkPanel.setVisible(true);
		}
	}
	
	private void setLinkText(Machine machine) {
		String machineName = machine.getMachineName().toString();
		String machineID = machine.getMachineID();
		// encode the name
		try {
			machineName = URLEncoder.encode(machineName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// All four strings end with the machine ID. The browser and mobile links also use the tech
		// client host and port. For example, host h, port 8080 and ID abc give
		// ...://h:8080/technician?machine=abc.
		TechClient client = accessPanelListener.getTechClient();
		String linkByID = SHJWUtil.getUpdateURLProtocol() + "://" + client.getHost() + ":" + client.getPort() + "/technician?machine=" + machineID;
		String linkByTechClient = OemBranding.OEM_PROTOCOL_NAME + "://?JW_machine=" + machineID;
		String linkByCmdLine = "TechClient.exe JWVAPP SessionUI JW_launchapi=yes JW_machine=" + machineID;
		
		linkLabelURL.setText(linkByID);
		linkLabelTech.setText(linkByTechClient);
		linkLabelCmd.setText(linkByCmdLine);
		linkLabelMobile.setText(SHJWUtil.getUpdateURLProtocol() + "://" + client.getHost() + ":" + client.getPort() + "/mobile?mach=" + machineID);
	}
	
	/**
	 * Builds four rows (direct URL, mobile URL, tech-client protocol link, command line), each
	 * with a description, a value label and a copy button. The mobile row is always built, but it
	 * is added, and the grid grows from three to four rows, only when SH_addDirectMobileLink is
	 * on. That switch also swaps the URL description text. The strip starts hidden.
	 */
	private void initLinksPanel() {
		JLabel descMobile = null;
		
		JLabel descURL = new JLabel(Language.get("ACCESS_URL_LABEL") + ": ");
		
		if (Switches.SH_addDirectMobileLink) {
			descURL = new JLabel(Language.get("ACCESS_DIRECT_URL_DOWNLOAD") + ": ");
		}
		
		// The preferred width is forced to a scaled 10 so a long link cannot widen the panel. The
		// BorderLayout centre still stretches the label to the available width, so the text is
		// clipped instead.
		linkLabelURL = new JLabel("") {
			@Override
			public Dimension getPreferredSize() {
				Dimension dim =  super.getPreferredSize();
				dim.width = (QuaneVikLookAndFeel.scale(10));
				return dim;
			}
		};
		
		descURL.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);

		// The copy button reads the label text when clicked, so it always copies whatever
		// setLinkText wrote last.
		copyLinkButtonURL = new CopyToClipboardButton() {
            public String getClipboardText() {
                return linkLabelURL.getText();
            }
        };
        
        descURL.setFont(AccessStyle.GROUP_MONITOR_FONT);
        linkLabelURL.setFont(AccessStyle.GROUP_MONITOR_FONT);	
        linkPanelURL = new JPanel(new BorderLayout(5, 5));
        linkPanelURL.setBorder(SHBorderFactory.createCompoundBorder(
        		SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), 
        		SHBorderFactory.createEmptyBorder(5, 10, 5, 10)));
        linkPanelURL.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        linkPanelURL.add(descURL, BorderLayout.WEST);
        linkPanelURL.add(linkLabelURL, BorderLayout.CENTER);
        linkPanelURL.add(copyLinkButtonURL.getRootComponent(), BorderLayout.EAST);
        
		descMobile = new JLabel(Language.get("ACCESS_DIRECT_URL_MOBILE") + ": ");
		linkLabelMobile = new JLabel("") {
			@Override
			public Dimension getPreferredSize() {
				Dimension dim =  super.getPreferredSize();
				dim.width = (QuaneVikLookAndFeel.scale(10));
				return dim;
			}
		};
		
		descMobile.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);

		copyLinkButtonMobile = new CopyToClipboardButton() {
            public String getClipboardText() {
                return linkLabelMobile.getText();
            }
        };
        
        descMobile.setFont(AccessStyle.GROUP_MONITOR_FONT);
        linkLabelMobile.setFont(AccessStyle.GROUP_MONITOR_FONT);	
        linkPanelMobile = new JPanel(new BorderLayout(5, 5));
        linkPanelMobile.setBorder(SHBorderFactory.createCompoundBorder(
        		SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), 
        		SHBorderFactory.createEmptyBorder(5, 10, 5, 10)));
        linkPanelMobile.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        linkPanelMobile.add(descMobile, BorderLayout.WEST);
        linkPanelMobile.add(linkLabelMobile, BorderLayout.CENTER);
        linkPanelMobile.add(copyLinkButtonMobile.getRootComponent(), BorderLayout.EAST);
        
		JLabel descTech = new JLabel(Language.get("ACCESS_TECH_URL_LABEL") + ": ");
		
		linkLabelTech = new JLabel("") {
			@Override
			public Dimension getPreferredSize() {
				Dimension dim =  super.getPreferredSize();
				dim.width = (QuaneVikLookAndFeel.scale(10));
				return dim;
			}
		};
		
		descTech.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);

		copyLinkButtonTech = new CopyToClipboardButton() {
            public String getClipboardText() {
                return linkLabelTech.getText();
            }
        };
        
        descTech.setFont(AccessStyle.GROUP_MONITOR_FONT);
        linkLabelTech.setFont(AccessStyle.GROUP_MONITOR_FONT);	
        linkPanelTech = new JPanel(new BorderLayout(5, 5));
        linkPanelTech.setBorder(SHBorderFactory.createCompoundBorder(
        		SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), 
        		SHBorderFactory.createEmptyBorder(5, 10, 5, 10)));
        linkPanelTech.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        linkPanelTech.add(descTech, BorderLayout.WEST);
        linkPanelTech.add(linkLabelTech, BorderLayout.CENTER);
        linkPanelTech.add(copyLinkButtonTech.getRootComponent(), BorderLayout.EAST);
		
		
		JLabel descCmd = new JLabel(Language.get("ACCESS_TECH_CMD_LABEL") + ": ");
		
		linkLabelCmd = new JLabel("") {
			@Override
			public Dimension getPreferredSize() {
				Dimension dim =  super.getPreferredSize();
				dim.width = (QuaneVikLookAndFeel.scale(10));
				return dim;
			}
		};
		
		descCmd.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);

		copyLinkButtonCmd = new CopyToClipboardButton() {
            public String getClipboardText() {
                return linkLabelCmd.getText();
            }
        };
        
        descCmd.setFont(AccessStyle.GROUP_MONITOR_FONT);
        linkLabelCmd.setFont(AccessStyle.GROUP_MONITOR_FONT);	
        linkPanelCmd = new JPanel(new BorderLayout(5, 5));
        linkPanelCmd.setBorder(SHBorderFactory.createCompoundBorder(
        		SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP), 
        		SHBorderFactory.createEmptyBorder(5, 10, 5, 10)));
        linkPanelCmd.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        linkPanelCmd.add(descCmd, BorderLayout.WEST);
        linkPanelCmd.add(linkLabelCmd, BorderLayout.CENTER);
        linkPanelCmd.add(copyLinkButtonCmd.getRootComponent(), BorderLayout.EAST);
		
		
		SwingUtil.setSizesToWidest(new JComponent[] {descURL, descTech, descCmd});
		
		linkPanel = new JPanel();
		if (Switches.SH_addDirectMobileLink) {
			linkPanel.setLayout(new GridLayout(4,1));
		}
		else {
			linkPanel.setLayout(new GridLayout(3,1));
		}
		linkPanel.add(linkPanelURL);
		if (Switches.SH_addDirectMobileLink) {
			linkPanel.add(linkPanelMobile);
		}
		linkPanel.add(linkPanelTech);
		linkPanel.add(linkPanelCmd);
		
		// Equalising the description widths lines the value labels up in one column. This list
		// includes the mobile description, so the alignment also holds when that row is shown.
		SwingUtil.setSizesToWidest(new JComponent[] {descURL, descMobile, descTech, descCmd});
		
		linkPanel.setVisible(false);
	}
	
	/**
	 * Builds the toolbar. The segmented group depends on the trimmed-UI keyset (info and files
	 * only) and on the software store switch. All views start enabled here and are narrowed per
	 * machine by initButtonBarFor. connect and terminalConnect take the first two slots of the
	 * middle bar; upgrade, wake-on-LAN, the link button and the monitor switch appear only in the
	 * untrimmed UI.
	 */
	@Override
	protected void initButtonBar() {
		super.initButtonBar();
		
		infoViewButton.setToolTipText(Language.get("ACCESS_INFO_TOOLTIP"));
		fileViewButton.setToolTipText(Language.get("ACCESS_FILES_TOOLTIP"));
		historyViewButton.setToolTipText(Language.get("ACCESS_HISTORY_TOOLTIP"));
		softwareViewButton.setToolTipText(Language.get("ACCESS_SOFTWARE_TOOLTIP"));
		notesViewButton.setToolTipText(Language.get("ACCESS_NOTES_TOOLTIP"));
		appConnectionButton.setToolTipText(Language.get("ACCESS_SERVICE_TOOLTIP"));
		advancedButton.setToolTipText(Language.get("ACCESS_ADVANCED_TOOLTIP"));
		runToolResults.setToolTipText(Language.get("TOOLBOX_RESULTS"));
		
		if (GroupAccessKeyset.useTrimmedUI()) {
			SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {
					infoViewButton, fileViewButton});
		} else {
			if (Switches.SH_softwareStore) {
				SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {
						infoViewButton,	fileViewButton, runToolResults, appConnectionButton, historyViewButton, softwareViewButton, notesViewButton, advancedButton});
			}
			else {
				SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {
						infoViewButton,	fileViewButton, runToolResults, appConnectionButton, historyViewButton, notesViewButton, advancedButton});
			}
		}
		setViewsPanelButtons(true, true, true, true, true, true, true, true);
		infoViewButton.setSelected(true);

		buttonBarMiddle.add(connect, 0);
		buttonBarMiddle.add(terminalConnect, 1);
		if (!GroupAccessKeyset.useTrimmedUI()) {
			buttonBarMiddle.add(upgradeButton, 2);
			buttonBarMiddle.add(wol, 3);
		}

		JPanel smallButtonsPanel = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5),0));
		smallButtonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		if (!GroupAccessKeyset.useTrimmedUI()) {
			smallButtonsPanel.add(linkButton, BorderLayout.CENTER);
		}
		
		smallButtonsPanel.add(favouriteButton, BorderLayout.EAST);
		linkButton.setToolTipText(Language.get("ACCESS_LINK_TOOLTIP"));
		favouriteButton.setToolTipText(Language.get("ACCESS_FAVOURITE_TOOLTIP"));
		// The link and favourite buttons take the file toggle's preferred width so the small icon
		// buttons match the segmented toggles.
		SwingUtil.setWidth(linkButton, fileViewButton.getPreferredSize().width);
		SwingUtil.setWidth(favouriteButton, fileViewButton.getPreferredSize().width);
		
		JPanel monitorPanel = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
		monitorPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		// monitoring button
		monitorButton = new MonitoringSwitch();
		monitorButton.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		// The monitor switch is routed through actionPerformed, which sends its state straight to
		// the listener for the current machine.
		monitorButton.addActionListener(this);
		// monitoring label - for if toggle switch disabled
		monitorLabel = new JLabel(Language.get("MONITOR"));
		monitorLabel.setFont(AccessStyle.GROUP_MONITOR_FONT);
		monitorLabel.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR);
		// add the panel
		if (!GroupAccessKeyset.useTrimmedUI()) {monitorPanel.add(monitorLabel, BorderLayout.WEST);}
		if (!GroupAccessKeyset.useTrimmedUI()) {monitorPanel.add(monitorButton, BorderLayout.CENTER);}
		monitorPanel.add(smallButtonsPanel, BorderLayout.EAST);
		buttonBarRight.add(monitorPanel, BorderLayout.WEST);
		
		terminalConnect.addActionListener(this);
		connect.addActionListener(this);
		wol.addActionListener(this);
		upgradeButton.addActionListener(this);
		linkButton.addActionListener(this);
		favouriteButton.addActionListener(this);
		
		// Every button in the bar gets the superclass button height so the rows line up.
		int targetHeight = super.getButtonHeight();
		SwingUtil.setHeight(terminalConnect, targetHeight);
		SwingUtil.setHeight(wol, targetHeight);
		SwingUtil.setHeight(runToolResults, targetHeight);
		SwingUtil.setHeight(upgradeButton, targetHeight);
		SwingUtil.setHeight(linkButton, targetHeight);
		SwingUtil.setHeight(favouriteButton, targetHeight);
		
		// initLinksPanel must run before linkPanel is added, because it creates linkPanel and the
		// labels setLinkText writes into.
		initLinksPanel();
		buttonBar.add(linkPanel, BorderLayout.SOUTH);
	}


	/**
	 * The history and software panels, the scroll wrappers and runToolResultsPanel are created
	 * before super.initUI(). setViewsPanelButtons, called from initButtonBar, places them in the
	 * view list, so they must exist before the button bar is built. The sections are then added to
	 * singleWrapper in display order, and each returned section panel is shown or hidden per
	 * machine.
	 */
	protected void initUI() {
		historyPanel = new MachineDetailsHistoryPanel();
		softwarePanel = new MachineDetailsSoftwarePanel();
		// decorate the contents to be like a scroll pane
		scrollContent = new JScrollPane(contentSingle);
		scrollContent.setBorder(SHBorderFactory.createEmptyBorder());
		// set up the advanced panel
        advancedPanel = new AdvancedPanel(accessPanelListener);
		advancedContent = new JScrollPane(advancedPanel);
		advancedContent.setBorder(SHBorderFactory.createEmptyBorder());
		// improve scrolling speed
		scrollContent.getVerticalScrollBar().setUnitIncrement(
				SHStyle.SCROLL_UNIT_INCREMENT);
		scrollContent.getVerticalScrollBar().setBlockIncrement(
				SHStyle.SCROLL_BLOCK_INCREMENT);
		advancedContent.getVerticalScrollBar().setUnitIncrement(
				SHStyle.SCROLL_UNIT_INCREMENT);
		advancedContent.getVerticalScrollBar().setBlockIncrement(
				SHStyle.SCROLL_BLOCK_INCREMENT);
		runToolResultsPanel = new RunToolResultsPanel(accessPanelListener);
		super.initUI();
		
		// contentMultiple is created only after super.initUI(); initUIForMultipleMachines and
		// showToolRunDialog depend on it being set.
		contentMultiple = new AdvancedPanel(accessPanelListener);
		
		// set up the grid sections
		sessionTable = new ActiveSessionTable(model,accessPanelListener);
        rdpSessionTable = new RDPSessionTable(model,accessPanelListener);
		alertTable = new MachineAlertsTable(alertModel, accessPanelListener);
		systemSection = singleWrapper.addContent(system, null);
		problemsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		// The problems section stays hidden until a selected machine reports a problem.
		problemsSection = singleWrapper.addContent(problemsPanel, null, false);
		problemsSection.setVisible(false);
		// System Stats section
		cpuMemoryMetricsRow = new MetricsRow(false);
		statsSection = singleWrapper.addContent(cpuMemoryMetricsRow.getRootComponent(),  null);
		// set up active sessions pane
		sessionSection = singleWrapper.addContent(sessionTable.getRootComponent(), Language.get("ACTIVE_SESSIONS"));
        rdpSection = singleWrapper.addContent(rdpSessionTable.getRootComponent(), Language.get("RDP_SESSIONS"));
		// include alerts section
		alertSection = singleWrapper.addContent(alertTable.getRootComponent(), Language.get("ALERTS"),
				new StrippedContentPanel.StrippedContentPanelListener() {public void sectionExpanded() {loadAllAlerts();}},
				Language.get("TOOLTIP_SHOW_ALL_ALERTS"));
		// Disk usage section
		disksPanel = new GbPanel();
		disksPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		disksSection = singleWrapper.addContent(disksPanel, Language.get("ACCESS_DISK_USAGE"));
		// Process Offenders section
		cpuPanel = new GbPanel();
		cpuPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		cpuSection = singleWrapper.addContent(cpuPanel, Language.get("ACCESS_PROCESS_OFFENDERS"));
		// Network section
		networkPanel = new GbPanel();
		networkPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		networkSection = singleWrapper.addContent(networkPanel, Language.get("ACCESS_NETWORK_IPS"));
		// add hardware heading and table
		hardwareDetails.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		hardwareSection = singleWrapper.addContent(hardwareDetails.getRootComponent(), Language.get("ACCESS_HARDWARE"));
		// show version label at end
		versionLabel = new JLabel();
		versionLabel.setFont(SHStyle.smallFont);
		versionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
		versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		versionLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		versionLabel.setOpaque(true);
		versionLabel.setBorder(SHBorderFactory.createEmptyBorder(30, 0, 0, 0));
		// Adding at the current component count puts the version label in the row after the last
		// section, so it stays at the bottom of the card list.
		contentSingle.add(versionLabel, 0, contentSingle.getComponentCount(), 1, 1, 10, 1, 10, 1);
		
		// The alert section's button takes the height of the connect button.
		int targetHeight = connect.getPreferredSize().height;
		alertSection.setButtonHeight(targetHeight);
        
		// behaviour of app tunnels panel
		appTunnelUI = new AppTunnelUI(accessPanelListener);
		// A 1x1 grid makes the app tunnel UI fill the whole services view.
		servicesPanel.setLayout(new GridLayout(1, 1));
		servicesPanel.add(appTunnelUI.getRootComponent());
	}
	
	/**
	 * Forwards permissions to both advanced panels and the system panel. Monitor visibility here
	 * follows the tech user's monitoring permission, and initButtonBarFor later refines it per
	 * machine.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions) {
		contentMultiple.initUIWithPermissions(permissions);
        advancedPanel.initUIWithPermissions(permissions);
		system.initUIWithPermissions(permissions);
		boolean canManageMonitoring = accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring();
		monitorLabel.setVisible(canManageMonitoring);
		monitorButton.setVisible(canManageMonitoring);
		historyPanel.setTechClient(accessPanelListener.getTechClient());
		softwarePanel.setTechClient(accessPanelListener.getTechClient());
	}
	
	/**
	 * Clamps a channel to 0..255, for example -20 gives 0 and 300 gives 255.
	 */
	private int boundRGB(int col) {
		col = Math.max(0, col);
		col = Math.min(col, 255);
		return col;
	}
	
	
	/**
	 * Tints from the background grey toward red. Only the red channel of PANEL_BACKGROUND_DARKER
	 * is read, and it is used as the base for all three channels. Red rises toward 255 while green
	 * and blue drop by up to 60. With grey 40 and severity 0.5: red 40+107=147, green and blue
	 * 40-30=10. At severity 1, green and blue would be -20, so boundRGB clamps them to 0.
	 */
	private Color getColorForSeverity(double severity) {
		int grey = SHStyle.PANEL_BACKGROUND_DARKER.getRed();
		int red = grey + (int)((255-grey)*severity);
		int green = grey - (int)(60*severity);
		int blue = grey - (int)(60*severity);
		return new Color(boundRGB(red), boundRGB(green), boundRGB(blue));
	}
	
	/**
	 * compareTo negates Double.compare, so Collections.sort puts the highest usage first.
	 * ProcessRow below orders the same way.
	 */
	class DiskRow implements Comparable<DiskRow> {
		String name;
		double val;
		public int compareTo(DiskRow o) {
			return -Double.compare(val, o.val);
		}
	}

	class ProcessRow implements Comparable<ProcessRow>{
		String name;
		double val;
		public int compareTo(ProcessRow o) {
			return -Double.compare(val, o.val);
		}
	}
		
	/**
	 * Held while the notification, configure or preconfigured panel is swapped in, and while
	 * initUIWithSingleMachine checks those panels. This lets a selection change see a consistent
	 * panel state.
	 */
	private final Object CONFIGURE_LOCK = new Object();
	
	/**
	 * When the active filter is a stop or update filter, both selection paths show that filter's
	 * service UI instead of the machine details.
	 */
	private TreeNodeFilterProcessor<MachineGroup, Machine> selectedFilterProcessor;
	
	private JPanel proconfiguredAppPanel;
	/**
	 * Multiple machines selected
	 * @param selection
	 */
	private void initUIForMultipleMachines(TreeSelection<MachineGroup, Machine> selection) {

		// Clearing the single selection makes isAlreadySelected return false on the next single
		// pick, and stops machinesChanged from refreshing a single-machine view.
		this.selection = null;
		// The selection must be a MachineSelection; any other TreeSelection type fails this cast.
		multipleSelection = (MachineSelection) selection;

		// The filter UIs receive every selected machine and return early, skipping the advanced
		// panel and the repaint below.
		if (selectedFilterProcessor instanceof StopMachineFilter) {
			StopSGServiceUI ui = ((StopMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());
			return;
		} else if (selectedFilterProcessor instanceof UpdateMachineFilter) {
			UpdateSGServiceUI ui = ((UpdateMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(selection.getAllElements());
			return;
		}

		// use the advanced panel
		contentMultiple.initSelectedMachines(multipleSelection);
		// if we are over the limit then show a warning
		if (accessPanelListener.getTechClient().amOverMachineLimit()) {
			BorderPanel bp = new BorderPanel();
			bp.addCenter(contentMultiple);
			ProblemsPanel pp = new ProblemsPanel();
			pp.initFor(null, accessPanelListener.getTechClient());
			bp.addNorth(pp);
			setCoreComponent(bp);
		} else {
			setCoreComponent(contentMultiple);
		}
		
		rootComponent.repaint();
	}

	

	private void initUIWithNotificationForMachines(Machine[] machines) {
		// The holder is put in place only when it is not already the first child; this is the same
		// test setCoreComponent uses. Unlike setCoreComponent, this path disables the outer scroll
		// pane, and setCoreComponent turns it back on when another view takes the slot.
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != contentNotify) {
			// core component not set, so reset it
			rootComponent.removeAll();
			rootComponent.add(contentNotify);
		}
		
		contentNotify.removeAll();
		synchronized (CONFIGURE_LOCK) {
			// A new notification panel is built on each entry, with this panel as its listener.
			// initUIWithSingleMachine later stops it and clears the field when the selection moves
			// on.
			notificationPanel = new MachineNotificationPanel(machines, accessPanelListener, this); 
			notificationPanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
			contentNotify.add(notificationPanel.getRootComponent(), BorderLayout.CENTER);
		}
		
		accessPanelListener.setDetailsPanelScrollPaneEnabled(false);
		rootComponent.revalidate();
		rootComponent.repaint();

	}
	

	

	/**
	 * The app profile UI fills the view. Its close listener clears proconfiguredAppPanel before
	 * calling done(); while the field is non-null, initUIWithSingleMachine returns early, so this
	 * order is what lets the machine view come back.
	 */
	private void initUIWithPreconfiguredAccessApps() {
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != contentPreconfigured) {
			// core component not set, so reset it
			rootComponent.removeAll();
			rootComponent.add(contentPreconfigured);
		}
		
		contentPreconfigured.removeAll();
		synchronized (CONFIGURE_LOCK) {
			AppProfileUI ui = AppProfileUI.getAppProfileUI(SwingUtil.getRootPaneContainer(rootComponent), 
					accessPanelListener.getTechClient(), AppProfiles.PROFILE_REMOTE_ACCESS);
			proconfiguredAppPanel = ui.getRootComponent(); 
			ui.setCloseListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					proconfiguredAppPanel = null;
					done();
				}
			});
			contentPreconfigured.add(proconfiguredAppPanel, BorderLayout.CENTER);
		}
		
		accessPanelListener.setDetailsPanelScrollPaneEnabled(false);
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	private void initUIWithConfigureForMachine(Machine machine) {
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != contentConfigure) {
			// core component not set, so reset it
			rootComponent.removeAll();
			rootComponent.add(contentConfigure);
		}
		
		contentConfigure.removeAll();
		synchronized (CONFIGURE_LOCK) {
			// A new configure panel replaces any earlier one on each entry. done and cancelled
			// stop it, and so does a later selection of another machine.
			configurePanel = new MachineConfigurePanel(machine, accessPanelListener, this);
			configurePanel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
			contentConfigure.add(configurePanel.getRootComponent(), BorderLayout.CENTER);
		}
		
		accessPanelListener.setDetailsPanelScrollPaneEnabled(false);
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	/**
	 * Two selections count as the same when their first machines have equal IDs. A null current or
	 * new selection always counts as different.
	 */
	private boolean isAlreadySelected(TreeSelection<MachineGroup, Machine>.SelectedGroup newSelection) {
		if (selection == null) return false;
		if (newSelection == null) return false;
		Machine current = (Machine)selection.getFirstMachine();
		Machine newMachine = (Machine)newSelection.getFirstMachine();
		if (current.getMachineID().equals(newMachine.getMachineID())) return true;
		return false;
	}


	/**
	 * Converts a row and column to a row-major child index. For example, row 2, column 1 and width
	 * 3 give index 7. It returns null past the last child.
	 */
	public JComponent getChild(JPanel parent, int row, int column, int width) {
		int index = row * width + column;
		if (index >= parent.getComponentCount()) {
			return null;
		} else {
			return (JComponent)parent.getComponent(index);
		}
	}

	/**
	 * Called when there is *no* selection
	 */
	public void initUIWithNoSelection() {
		selection = null;
		multipleSelection = null;
		// An empty panel takes the core slot; setCoreComponent also re-enables the outer scroll
		// pane.
		setCoreComponent(new JPanel());
	}
	
	/**
	 * 
	 * Called when initial selection is *not* a master group
	 * 
	 * @param selection
	 */
	private void initUIWithSingleMachine(TreeSelection<MachineGroup, Machine>.SelectedGroup selection) {

		// Repeated refreshes of the same machine skip the costly steps that reset user state:
		// re-initialising the file pane, reloading history, rebuilding hardware details and
		// notifying LogGatherer.
		boolean machineAlreadySelected = false;
		// ignore selection changes while configuring values
		synchronized(CONFIGURE_LOCK) {
			// If the same machine is reselected while the notification or configure panel is
			// mid-edit, the call returns without changes. For any other case, an open panel is
			// stopped with false and the contents panel is shown again. An open preconfigured-apps
			// panel blocks every selection change until it is closed.
			machineAlreadySelected = isAlreadySelected(selection);
			if (machineAlreadySelected && notificationPanel != null && notificationPanel.isConfiguring()) return;
			if (notificationPanel != null) {
				// stop configuring the old machine
				notificationPanel.stopConfiguring(false);
				notificationPanel = null;
				accessPanelListener.setContentsPanelVisible(true);
			}
			if (machineAlreadySelected && configurePanel != null && configurePanel.isConfiguring(selection.getFirstMachine())) return;
			if (configurePanel != null) {
				// stop configuring the old machine
				configurePanel.stopConfiguring(false);
				configurePanel = null;
				accessPanelListener.setContentsPanelVisible(true);
			}
			if (proconfiguredAppPanel != null) {
				return;
			}
		}

		this.selection = selection;
		multipleSelection = null;
		if (selection == null) {
			machine = null;
		} else {
			// Only the first machine of the selected group is shown; the group is kept as
			// parentGroup for renames.
			machine = (Machine) selection.getFirstMachine();
			parentGroup = selection.group;
			if (!machineAlreadySelected) LogGatherer.setSelectedMachine(machine);
		}

		// determine what to show about this machine
		if (machine == null) {
			setCoreComponent(new JPanel());
			return;
		}

		// containerSingle comes from the superclass and holds the toolbar and the toggled views.
		if (!containerSingle.isVisible()) containerSingle.setVisible(true);
		if (selectedFilterProcessor instanceof StopMachineFilter) {
			StopSGServiceUI ui = ((StopMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] {selection.getFirstMachine()});
		} else if (selectedFilterProcessor instanceof UpdateMachineFilter) {
			UpdateSGServiceUI ui = ((UpdateMachineFilter)selectedFilterProcessor).getUi();
			setCoreComponent(ui.getRootComponent());
			ui.setSelectedMachines(new Machine[] {selection.getFirstMachine()});
		} else {
			// The remaining steps refresh every part of the single view from the machine's current
			// state. They run on every refresh, including repeats of the same machine.
			setCoreComponent(containerSingle);
			
			initButtonBarFor(machine);
			if (!machineAlreadySelected) { 
				initFSPaneFor(machine);
			}
			sessionTable.setSessions(machine.getActiveSessions_ClientOnly());
			rdpSessionTable.setSessions(machine,machine.getRDPSessions());
			alertTable.setTriggeredAlerts(machine);
			appTunnelUI.setSelectedMachine(machine);
			runToolResultsPanel.setSelectedMachine(machine);
			
			boolean showMonitoring = accessPanelListener.getTechClient().getPermissions().canViewMetrics();
			// Screenshots need both the screenshot permission and the metrics permission.
			boolean showScreenshots = accessPanelListener.getTechClient().getPermissions().canViewScreenshots() && showMonitoring;
			boolean showMonitoringMetrics = accessPanelListener.getTechClient().getPermissions().canViewMetrics() && showMonitoring;
	
			MachineInfo info = machine.getMachineInfo();
			
			// always show the system panel
			system.initSystemPanelWith(machine);
			system.setVisible(true);
			
			if (!machineAlreadySelected) {
				loadHistoryForMachine();
			}
			
			// Software is reloaded only when its tab is showing; notifyViewChange loads it when
			// the tab is opened later.
			if (Switches.SH_softwareStore && softwareViewButton.isSelected()) {
				softwarePanel.softwareSubPanel.showMachineSoftware(getSelectedMachine());
			}
			
			// show any issues with the machine
			if (machine.hasAnyProblem()) {
				problemsSection.setVisible(true);
				problemsPanel.initFor(machine, accessPanelListener.getTechClient());
			}
			else problemsSection.setVisible(false);
			
			// update the advanced panel with the selected machine
			MachineSelection sel = new MachineSelection();
			sel.addMachines(selection.group,new Machine[]{machine});
			advancedPanel.initSelectedMachines(sel);
			// update notes
			notesPanel.initForMachine(machine);
			updateNotesIcon();
			// set the text for the links popup
			setLinkText(machine);
			// set the favourite button state
			favouriteButton.setSelected(accessPanelListener.isMachineFavourite(machine));

			// sessions
			if (machine.isAvailable() && machine.getActiveSessionCount_ClientOnly() > 0)
				sessionSection.setVisible(true);
			else
				sessionSection.setVisible(false);
            // RDP sessions
            rdpSection.setVisible(machine.isAvailable() && machine.getRDPSessionCount() > 0);
            // alerts
			alertSection.setVisible(machine.isAvailable() && machine.getMachineInfo().getTriggeredAlertIDs().size() > 0);

			// Zero insets shared by the icon and percentage columns of every grid row built below.
			Insets tableInsets = new ScaledInsets(0, 0, 0, 0);
			// only show monitoring info when the machine allows it and is monitored
			if (info != null && machine.isAvailable() && machine.allowMonitoring() && machine.isMonitored() && showMonitoringMetrics) {

				// CPU / Memory Mini-Graphs

				statsSection.setVisible(true);
				// CPU, memory and load graphs are shown only when the machine is available, allows
				// monitoring, is monitored, and the technician may view metrics.
				cpuMemoryMetricsRow.setData(info.getCpu(), info.getMem(), info.getLoadAverageData()); 

				// Disk usage percentages

				Message m = info.getDetailedDisks();
				// The disk message holds alternating name and value entries, read in order after
				// resetIndex, so i advances by two per row. NaN and infinite values are dropped.
				// For example, [C:, 91, D:, 40] gives C: first with severity (91-50)/50=0.82, and
				// D: with severity clamped to 0, which shows plain grey. Any exception hides the
				// section and logs the message.
				try {
					if (m != null) {
						m.resetIndex();
						ArrayList<DiskRow> diskRows = new ArrayList<DiskRow>();
						for (int i = 0; i < m.length(); i +=2) {
							DiskRow row = new DiskRow();
							row.name = m.getNextString();
							row.val = m.getNextDouble();
							if (!Double.isNaN(row.val) && !Double.isInfinite(row.val)) 
								diskRows.add(row);
						}
						Collections.sort(diskRows);
						for (int rowIndex = 0; rowIndex < diskRows.size(); rowIndex++) {
							DiskRow row = diskRows.get(rowIndex);
							String name = row.name;
							double val = row.val;
							DiskLabels labels = getDiskRow(rowIndex, tableInsets);
							labels.left.setText(df.format(val) + " %");
							labels.right.setText(name);
							// change color on % usage
							double severity = Math.min(1.0, Math.max(0.0, (val-50)/50.0));
							Color color = getColorForSeverity(severity);
							labels.left.setBackground(color);
							labels.icon.setBackground(color);
						}
						int count = diskRows.size();
						// Surplus rows from a previous, larger machine are removed from the end
						// backwards, so the list indices stay valid and the list stays aligned
						// with the grid.
						for (int i = diskLabelList.size() - 1; i >= count; i--) {
							DiskLabels labels = diskLabelList.remove(i);
							disksPanel.remove(labels.icon);
							disksPanel.remove(labels.left);
							disksPanel.remove(labels.right);
						}
						// only show if we have values
						disksSection.setVisible(m.length() > 0);
						disksPanel.revalidate();
						disksPanel.repaint();
					} else {
						disksSection.setVisible(false);
					}
				} catch (Throwable t) {
					disksSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing disks section");
					System.out.println(m);
					t.printStackTrace();
				}

				
				// Process offenders list (names of process, % CPU used)

				Message m1 = info.getDetailedProcs();
				// Same layout and severity scale as the disk rows: 50% or less shows plain grey
				// and 100% full red. Unlike the disks, values here are not filtered.
				try {
					if (m1 != null) {
						m1.resetIndex();
						ArrayList<ProcessRow> processRows = new ArrayList<ProcessRow>();
						for (int i = 0; i < m1.length(); i +=2) {
							ProcessRow row = new ProcessRow();
							row.name = m1.getNextString();
							row.val = m1.getNextDouble();
							processRows.add(row);
						}
						Collections.sort(processRows);
						for (int rowIndex = 0; rowIndex < processRows.size(); rowIndex++) {
							ProcessRow row = processRows.get(rowIndex);
							CPULabels labels = getCPURow(rowIndex, tableInsets);
							labels.left.setText(df.format(row.val) + " %");
							labels.right.setText(row.name);
							double severity = Math.min(1.0, Math.max(0.0, (row.val-50)/50.0));
							Color color = getColorForSeverity(severity);
							labels.left.setBackground(color);
							labels.icon.setBackground(color);
						}
						int count = processRows.size();
						for (int i = cpuLabelList.size() - 1; i >= count; i--) {
							CPULabels labels = cpuLabelList.remove(i);
							cpuPanel.remove(labels.icon);
							cpuPanel.remove(labels.left);
							cpuPanel.remove(labels.right);
						}
						cpuSection.setVisible(m1.length() != 0);
						cpuPanel.revalidate();
						cpuPanel.repaint();
					} else {
						cpuSection.setVisible(false);
					}
					
				} catch (Throwable t) {
					cpuSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing CPU section");
					System.out.println(m1);
					t.printStackTrace();
				}
			} else {
				cpuSection.setVisible(false);
				disksSection.setVisible(false);
				statsSection.setVisible(false);
			}

			// only show the screenshot when permitted and the machine allows monitoring
			if (showScreenshots && machine.isAvailable() && machine.allowMonitoring()) {
				if (info != null) {
					// check for updated screenshot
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
				// The system panel shows the screenshot only when permitted and the machine allows
				// monitoring; otherwise the image is cleared.
				system.setImage(previousScreenshot);
			}
			else system.setImage(null);
			if ((info != null) && showMonitoringMetrics) {
				
				String wip = info.getWanIP();
				try {
					if (wip == null) wip = "";
					// The network section shows only when a non-blank WAN IP exists. Row 0 is the
					// WAN row, and the adapters follow in rows 1..n.
					if (wip.trim().length() > 0) {
						
						int rowIndex = 0;
						info.getWifiMbit();
						info.getWifiSignalPc();

						NetworkLabels labels = getNetworkRow(rowIndex, tableInsets);
						labels.icon.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,16"));
						labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 1, 6));
						labels.name.setText("WAN");
						labels.ip.setText("<html><font color=#626262>IP:</font> " + wip);
						labels.mac.setText("");
						NetAdapter[] all = info.getNetAdapters();
						for (NetAdapter na : all) {
							rowIndex++;
							labels  = getNetworkRow(rowIndex, tableInsets);
							labels.icon.setIcon(ImageLoader.getImageIcon("images/svg/computing/network.svg,16"));
							labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 1, 6));

							// Adapter names get an HTML prefix so the label renders them as HTML,
							// like the grey-prefixed IP and MAC labels.
							labels.name.setText("<html>" + na.name);
							labels.ip.setText("<html><font color=#626262>IP:</font> " + na.ip);
							labels.mac.setText("<html><font color=#626262>Mac:</font> " + na.mac);
						}

						// After the loop, rowIndex becomes the row count. With two adapters, rows
						// 0 to 2 are filled, rowIndex is 3, and any cached rows from index 3 up
						// are removed.
						rowIndex++;
						for (int i = networkLabelList.size() - 1; i >= rowIndex; i--) {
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
						// hide the LAN/IP section if no IPs
						networkSection.setVisible(false);
					}
				} catch (Throwable t) {
					if (networkSection != null) networkSection.setVisible(false);
					System.out.println("[MachineDetailsPanel] Problem processing IP/LAN section");
					System.out.println(wip);
					t.printStackTrace();
				}
			} else {
				if (networkSection != null) networkSection.setVisible(false);
			}
			// Hardware details are rebuilt only when a different machine is selected. If there is
			// no hardware data, the section is hidden.
			if (!machineAlreadySelected) {
				if (info != null && info.getHardwareDetails() != null) {
					BasicInfo basicInfo = info.getHardwareDetails();
					try {
						hardwareDetails.initFor(basicInfo);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					hardwareSection.setVisible(true);
				} else {
					if (hardwareSection != null) hardwareSection.setVisible(false);
				}
			}
			// version used by this machine
			if (machine.getAccessServiceVersion() != null) {
				String version = machine.getAccessServiceVersion();
				boolean hasSub = VersionUtil.getMajorMinorSubFrom(version).length > 2;
				String buildHMS = Version.getBuildDateFromFullVersion(machine.getBuild());
				if (!hasSub && buildHMS != null) {
					versionLabel.setText(Language.get("SERVICE_VERSION") + " " + version + " " + buildHMS);
				} else {
					versionLabel.setText(Language.get("SERVICE_VERSION") + " " + version);
				}
			} else {
				// A single space keeps the label at its text height so the layout below the
				// sections does not collapse.
				versionLabel.setText(" ");
			}
			
			// ensure card like display is setup correctly
			singleWrapper.setBackgroundColours();
			
			// match the version label background to the last section
			versionLabel.setBackground(singleWrapper.getLastColor());
		}

		rootComponent.repaint();
	}
	
	/**
	 * Shows the plain pencil when both notes and warnings are null or empty. Otherwise it shows a
	 * composite icon that adds a small green bulb to the pencil.
	 */
	private void updateNotesIcon() {
		String notes = machine.getMachineInfo().getNotes();
		String warnings = machine.getMachineInfo().getWarnings();
		if ((notes == null || notes.length()==0) && (warnings == null || warnings.length()==0)) {
			Icon notesIcon = ImageLoader.getImageIcon("images/svg/general/pencil.svg,16");
			notesViewButton.setIcon(notesIcon);
		} else {
			Icon notesIcon = ImageLoader.getImageIcon("O[images/svg/general/pencil.svg,16 | images/svg/bulbs/bulb-green.svg,8]");
			notesViewButton.setIcon(notesIcon);
		}
	}

	/**
	 * File access is decided only from the machine's build version.
	 */
	private boolean canAccessFiles(Machine m) {
		if (!(Version.canProvideFsyncAccess(m.getBuild()))) {
			return false;
		}
		return true;
	}
	

	
	// cache of browsed directories, keyed by machine ID
	private String lastMachineID = "";
	private final Cache<String, GFile> dirs = new Cache<String, GFile>("MachineDetailsPanel", 250);
	
	/**
	 * Static, so it is shared by every panel instance. Each new upgraded client shuts the previous
	 * one down, so this field keeps at most one of them open.
	 */
	static RAClient previousRaClient;
	
	/**
	 * The current directory is cached under the outgoing machine ID before anything else,
	 * otherwise it would be lost. For example, after browsing on A and then selecting B, A's
	 * directory is stored, and returning to A reopens the pane there. The pane is re-initialised
	 * only when the machine ID changes.
	 */
	private void initFSPaneFor(Machine m) {
		fsPanel.setRemoteOS(m.getOsBaseType());
		dirs.addToCache(lastMachineID, fsPanel.getCurrentDir());
		// clear the filing system when file access is not supported
		if (!canAccessFiles(m)) {
			fsPanel.initUI((RootPaneContainer)getRootComponent().getRootPane().getParent(), null, null, null);
			lastMachineID = "none selected";
		} else {
			if (!m.getMachineID().equals(lastMachineID)) {
				lastMachineID = m.getMachineID();
				System.out.println("[FSPane] Initing file access for " + lastMachineID + " (" + dirs.getFromCache(lastMachineID) + ")");
				fsPanel.setMonitoringOnly(accessPanelListener.getTechClient().isMonitoringOnly());
				FsUpgrade upgrader = new FsUpgrade(m.getMachineID(), m.getBuild());
				fsPanel.initUI((RootPaneContainer)getRootComponent().getRootPane().getParent(),
						new TechClientFS(accessPanelListener.getTechClient(), lastMachineID),
						dirs.getFromCache(lastMachineID), upgrader
						)
						;
			}
		}
	}

	/**
	 * Lets the file pane swap its filesystem for an RAClient once the machine's build supports
	 * machine streams and the switch allows it. A direct client is tried first when
	 * SH_allowFsDirect is on, and the patched client is used as the fallback. If both attempts
	 * fail, upgradeIfPossible returns null. amDirect records which kind was obtained last.
	 */
	private class FsUpgrade implements FsAutoUpgrade {
		String machineID;
		boolean machineSupportsMachineStreams;
		boolean amDirect = false;
		public FsUpgrade(String machineID, String build) {
			this.machineID = machineID;
			machineSupportsMachineStreams = Version.canProvideMachineStreams(build);
		}
		
		public GenericFS upgradeIfPossible(GenericFS fs) {
			if (Switches.SH_allowFsUpgradesToMachineStreams && machineSupportsMachineStreams) {
				// An existing RAClient is returned unchanged, so the pane does not reconnect on
				// each call.
				if (fs instanceof RAClient) {
					// already a better implementation
					return fs;
				} else {
					if (Switches.SH_allowFsDirect) {
						try {
							System.out.println("[FSPane] Trying to upgrade FS to " + machineID + " to direct...");
							RAClient rafs = accessPanelListener.getTechClient().getDirectRAClient(machineID, Switches.SH_maxTimeoutToGetDirectRAClientFS);
							System.out.println("[FSPane] Upgraded FS to " + machineID + " to direct OK");
							if (previousRaClient != null) {
								previousRaClient.shutdown("New direct RAClientFS established, closing old");
							}
							previousRaClient = rafs;
							// keep track of what we have upgraded to
							amDirect = true;
							return rafs;
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
					try {
						System.out.println("[FSPane] Trying to upgrade FS to " + machineID + " to patched...");
						RAClient rafs = accessPanelListener.getTechClient().getRAClient(machineID);
						System.out.println("[FSPane] Upgraded FS to " + machineID + " to patched OK");
						if (previousRaClient != null) {
							previousRaClient.shutdown("New patched RAClientFS established, closing old");
						}
						previousRaClient = rafs;
						// keep track of what we have upgraded to
						amDirect = false;
						return rafs;
					} catch (Exception x) {
						x.printStackTrace();
						return null;
					}
				}
			} else {
				return fs;
			}
		}
		public boolean amDirect() {
			return amDirect;
		}
	}
	
	/**
	 * Sets what the toolbar offers for this machine. Connect is offered when the machine is
	 * available, needs no upgrade and is not headless; the terminal connect covers headless
	 * machines. Upgrade needs the persistent-connection permission, and wake-on-LAN appears only
	 * when the machine is unavailable. Without the monitoring permission, the switch is replaced
	 * by a denied label, but only when the machine supports monitoring.
	 */
	private void initButtonBarFor(Machine machine) {
		TechGroupPermissions permissions = accessPanelListener.getTechClient().getPermissions();
		
		connect.setVisible(machine.isAvailable() && !machine.needsUpgrading() && !machine.isHeadless());
		terminalConnect.setVisible(machine.isAvailable() && !machine.needsUpgrading() && machine.isHeadless());
		
		boolean canViewFiles = machine.isAvailable() && machine.supportsMonitoring() && machine.allowScripting();
		boolean canAppTunnel = machine.isAvailable() && permissions.canUseAppTunnels();
		boolean viewRunToolResults = machine.isAvailable() && machine.allowScripting() && permissions.canRunTools();
		
		// Only the file, app tunnel and tool-results views depend on the machine; the other flags
		// are always passed as true here.
		setViewsPanelButtons(true, canViewFiles, canAppTunnel, true, true, true, true, viewRunToolResults);
		
		upgradeButton.setVisible(machine.isAvailable() && machine.needsUpgrading() && permissions.canManagePersistentConnections());

		boolean canCopyFiles = permissions.canCopyFiles();
		fsPanel.setVisible(machine.isAvailable() && !machine.needsUpgrading() && canCopyFiles);
		wol.setVisible(!machine.isAvailable());

		boolean canManageMonitoring = permissions.canManageMonitoring();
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
	 * Returns the cached row, or creates one and appends it. Callers ask for rows in order 0, 1, 2
	 * and so on, so a new row's index always equals the list size, and that keeps list position
	 * and grid row the same.
	 */
	private NetworkLabels getNetworkRow(int rowIndex, Insets tableInsets) {
		if (rowIndex < networkLabelList.size())
			return (NetworkLabels)networkLabelList.get(rowIndex);
		NetworkLabels labels = new NetworkLabels();
		labels.icon = new JLabel();
		labels.name = new JWrapLabel();
		labels.ip = new JLabel();
		labels.mac = new JLabel();
		networkPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);

		networkPanel.add(labels.name, 1, rowIndex, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 5, 0, 0));
		
		networkPanel.add(labels.ip, 2, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 5, 0, 0));
		
		networkPanel.add(labels.mac, 3, rowIndex, 1, 1, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 5, 0, 0));

		networkLabelList.add(labels);
		return labels;
	}
	
	/**
	 * Same reuse rule as getNetworkRow. The name column uses a truncating label, so long process
	 * names are cut off instead of widening the grid.
	 */
	private CPULabels getCPURow(int rowIndex, Insets tableInsets) {
		if (rowIndex < cpuLabelList.size())
			return cpuLabelList.get(rowIndex);
		CPULabels labels = new CPULabels();
		labels.left = new JLabel("", SwingConstants.RIGHT);
		labels.right = new AlertConfigPanel.TruncatingLabel("", SwingConstants.LEFT);
		labels.icon = new JLabel(ImageLoader.getImageIcon("images/svg/computing/window-2.svg,16"));
		labels.left.setOpaque(true);
		labels.left.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 3));
		labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
		cpuPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
		cpuPanel.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, tableInsets);
		cpuPanel.add(labels.right, 2, rowIndex, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 5, 0, 0));
		cpuLabelList.add(labels);
		return labels;
	}
	
	/**
	 * Same reuse rule as getNetworkRow, applied to the disks grid.
	 */
	private DiskLabels getDiskRow(int rowIndex, Insets tableInsets) {
		if (rowIndex < diskLabelList.size())
			return (DiskLabels)diskLabelList.get(rowIndex);
		DiskLabels labels = new DiskLabels();
		labels.left = new JLabel("", SwingConstants.RIGHT);
		labels.right = new AlertConfigPanel.TruncatingLabel("", SwingConstants.LEFT);
		labels.icon = new JLabel(ImageLoader.getImageIcon("images/svg/computing/disk.svg,16"));
		labels.left.setOpaque(true);
		labels.left.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 3));
		labels.icon.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 6));
		disksPanel.add(labels.icon, 0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tableInsets);
		disksPanel.add(labels.left, 1, rowIndex, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, tableInsets);
		disksPanel.add(labels.right, 2, rowIndex, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 5, 0, 0));
		diskLabelList.add(labels);
		return labels;
	}

	
	/**
	 * Swaps rootComponent's only child when a different component is requested; asking for the
	 * current child does nothing. It re-enables the outer scroll pane, which the configure,
	 * notification and preconfigured modes turned off.
	 */
	private void setCoreComponent(JPanel newComponent) {
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != newComponent) {
			// core component not set, so reset it
			rootComponent.removeAll();
			rootComponent.add(newComponent);
			// may have disabled this before adding configure panel
			accessPanelListener.setDetailsPanelScrollPaneEnabled(true);
			rootComponent.revalidate();
		}
	}

	public Machine getSelectedMachine() {
		return machine;
	}

	/**
	 * Only the first selected group is used. A null selection goes through the single-machine
	 * path, which clears the view.
	 */
	public void setSelectedMachine(TreeSelection<MachineGroup, Machine> selection) {
		if (selection != null) {
			TreeSelection<MachineGroup, Machine>.SelectedGroup group = selection.getFirstSelectedGroup();
			initUIWithSingleMachine(group);
		} else {
			initUIWithSingleMachine(null);
		}
	}
	
	/**
	 * A null multi-selection is also routed to the single-machine path, which shows an empty
	 * panel.
	 */
	public void setSelectedMachines(TreeSelection<MachineGroup, Machine> selection) {
		if (selection != null) {
			initUIForMultipleMachines(selection);
		} else {
			initUIWithSingleMachine(null);
		}
	}
	
	// MachineModelChangeListener methods
	
	public void groupsRemoved(MachineGroup parent,MachineGroup[] removedChildren,int[] removedIndices) {
	}

	public void groupsAdded(MachineGroup parent,MachineGroup[] insertedChildren,int[] insertedIndices) {
	}

	public void groupsChanged(MachineGroup parent,MachineGroup[] insertedChildren,int[] insertedIndices) {
	}

	/**
	 * Only updated machines matter here; inserted and removed machines are ignored. Any updated
	 * machine equal to the shown one triggers a full refresh, which takes the already-selected
	 * path and keeps file, history and hardware state.
	 */
	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		if(selection!=null){
			Machine machine = (Machine) selection.getFirstMachine();
			if (machine == null) return;
			// is the selected machine affected?
			if (updated != null && updated.length > 0 ) {
			    for (Machine m : updated) {
			    	if (m.equals(machine)) {
						initUIWithSingleMachine(selection);
			    	}
			    }
			}
		}
	}

	/**
	 * The machine and group are captured when editing starts, so a selection change during the
	 * edit still renames the original machine.
	 */
	private MachineGroup parentGroupOfMachineToRename = null;
	private Machine machineToRename = null;

	// machine rename
	public void editableLabelStartEdit() {
		machineToRename = machine;
		parentGroupOfMachineToRename = parentGroup;
	}

	public void editableLabelValueSet(String newMachineName) {
		// when we get the callback to set value, we should have a machine and
		// group
		if (machineToRename != null) {
			// Only the name text changes; the group part of the old MachineName is kept.
			MachineName newName = new MachineName(newMachineName, machineToRename.getMachineName().getGroup());
			accessPanelListener.setElementName(parentGroupOfMachineToRename, machineToRename, newName);
		}
	}

	/**
	 * Records whether the details panel was visible before a mode forced it on;
	 * switchToMainMachineView restores this value.
	 */
	boolean showDetailsPanel;
	
	/**
	 * Visibility must be recorded before setDetailsPanelVisiblity(true), otherwise the restore
	 * would always show the panel.
	 */
	public void configureNotification(Machine[] machines) {
		showDetailsPanel = this.accessPanelListener.isDetailsPanelVisible();
		accessPanelListener.setDetailsPanelVisiblity(true);
		accessPanelListener.setContentsPanelVisible(false);
		initUIWithNotificationForMachines(machines);
	}
	
	/**
	 * Unlike the configure modes, this one also hides the hierarchy panel; switchToMainMachineView
	 * shows it again.
	 */
	public void showPreconfiguredAccessApps() {
		showDetailsPanel = this.accessPanelListener.isDetailsPanelVisible();
		accessPanelListener.setDetailsPanelVisiblity(true);
		accessPanelListener.setContentsPanelVisible(false);
		accessPanelListener.setHierarchyPanelVisible(false);
		initUIWithPreconfiguredAccessApps();
	}
	
	public void configureMachine(Machine machine) {
		showDetailsPanel = this.accessPanelListener.isDetailsPanelVisible();
		accessPanelListener.setDetailsPanelVisiblity(true);
		accessPanelListener.setContentsPanelVisible(false);
		initUIWithConfigureForMachine(machine);
	}
	
	/**
	 * done stops the configure panel with true, while cancelled and a selection change pass false;
	 * both then rebuild the machine view.
	 */
	public void done() {
		if (configurePanel != null) {
			configurePanel.stopConfiguring(true);
		}
		// 'close' the configure panel
		 switchToMainMachineView();
	}
	
	/**
	 * Touches Swing components, so a call from another thread re-posts itself to the event thread
	 * and returns. The machine view is rebuilt from the kept selection, then the saved details
	 * visibility and the contents and hierarchy panels are restored.
	 */
	private void switchToMainMachineView() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					switchToMainMachineView();
				}
			});
			return;
		}
		// re-set the main Machine view
		initUIWithSingleMachine(selection);
		// Bring back the components
		accessPanelListener.setDetailsPanelVisiblity(showDetailsPanel);
		accessPanelListener.setContentsPanelVisible(true);		
		accessPanelListener.setHierarchyPanelVisible(true);
	}
	
	public void cancelled() {
		if (configurePanel != null) {
			configurePanel.stopConfiguring(false);
		}
		switchToMainMachineView();
	}

	/**
	 * Only stored here; it takes effect on the next selection call.
	 */
	public void setAncestorFilterProcessor(TreeNodeFilterProcessor<MachineGroup, Machine> selectedFilterProcessor) {
		this.selectedFilterProcessor = selectedFilterProcessor;
	}

	public void filterProcessorChanged() {
	}
	
	public void showBigScreenshot(){

		accessPanelListener.showBigScreenshot(machine);
	}
	
	/**
	 * Both screen-switch calls pass the shown machine's ID, a direction flag and showAll through
	 * to the listener.
	 */
	public void nextScreen(boolean showAll){
		accessPanelListener.changeMonitoredScreen(machine.getID(),true,showAll);
	}
	
	public void previousScreen(boolean showAll){
		accessPanelListener.changeMonitoredScreen(machine.getID(),false,showAll);
	}
	
	/**
	 * Panel that lists previous session history
	 */
	private class MachineDetailsHistoryPanel extends JPanel {
		private HistorySubPanel historySubPanel = new HistorySubPanel(accessPanelListener);
		
		public MachineDetailsHistoryPanel() {
			initUI();
		}
		
		public void initUI() {
			JLabel titleLabel = new JLabel(Language.get("MACHINE_HISTORY_TITLE"));
			titleLabel.setFont(SHStyle.largeFont);
			// title bar
			JPanel titleBar = new JPanel(new BorderLayout());
			titleBar.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 5, 0));
			titleBar.add(titleLabel, BorderLayout.NORTH);
			setLayout(new BorderLayout());
			add(titleBar, BorderLayout.NORTH);
			// content
			add(historySubPanel.getRootComponent(), BorderLayout.CENTER);
		}
		
		public void setTechClient(TechClient techClient) {
			historySubPanel.setTechClient(techClient);
		}
	}
	
	/**
	 * Panel that lists the software installed on the machine
	 */
	private class MachineDetailsSoftwarePanel extends JPanel {
		private MachineSoftwarePanel softwareSubPanel = new MachineSoftwarePanel(accessPanelListener);
		
		public MachineDetailsSoftwarePanel() {
			initUI();
		}
		
		public void initUI() {
			JLabel titleLabel = new JLabel(Language.get("MACHINE_SOFTWARE_TITLE"));
			titleLabel.setFont(SHStyle.largeFont);
			// title bar
			JPanel titleBar = new JPanel(new BorderLayout());
			titleBar.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 5, 0));
			titleBar.add(titleLabel, BorderLayout.NORTH);
			setLayout(new BorderLayout());
			add(titleBar, BorderLayout.NORTH);
			// content
			add(softwareSubPanel.getRootComponent(), BorderLayout.CENTER);
		}
		
		public void setTechClient(TechClient client) {
			softwareSubPanel.setTechClient(client);
		}
	}
	
	/**
	 * Panel that show warnings and notes set on machine
	 */
	private class NotesPanel extends JPanel implements FocusListener {
		private final JTextArea notesArea = new JTextArea();
		private final JTextArea warningsArea = new JTextArea();
		private String preChangeText, preChangeWarnings;
		private boolean amEditing = false;
		private final JPanel titledNotesSection;
		private final JPanel titledWarningsSection;

		public NotesPanel() {
			super(new GridLayout(2, 1));
			setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
			notesArea.addFocusListener(this);
			warningsArea.addFocusListener(this);
			// notes
			JScrollPane scroller = new JScrollPane(notesArea);
			titledNotesSection = SHStrippedContentPanel.createTitledSection(scroller, Language.get("NOTES"));
			add(titledNotesSection);
			// warnings
			JScrollPane scroller1 = new JScrollPane(warningsArea);
			titledWarningsSection = SHStrippedContentPanel.createTitledSection(scroller1, Language.get("NOTIFICATIONS"));	
			add(titledWarningsSection);
			titledWarningsSection.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
		}

		public void initForMachine(Machine m) {
			// While either area has focus, refreshes from machinesChanged leave the text alone.
			if (!amEditing) {
				notesArea.setText(m.getMachineInfo().getNotes());
				warningsArea.setText(m.getMachineInfo().getWarnings());
			}
		}

		public void focusGained(FocusEvent e) {
			preChangeWarnings = warningsArea.getText();
			preChangeText = notesArea.getText();
			amEditing = true;
		}

		public void focusLost(FocusEvent e) {
			amEditing = false;
			// notes
			String newText = notesArea.getText();
			// Comparing with the focus-gain snapshot avoids saving when focus simply passes
			// between the two areas.
			if (!newText.equals(preChangeText)) {
				accessPanelListener.setNotes(machine, newText);
				updateNotesIcon();
			}
			// warnings
			String newWarnings = warningsArea.getText();
			if (!newWarnings.equals(preChangeWarnings)) {
				accessPanelListener.setWarnings(machine, newWarnings);
				updateNotesIcon();
			}
		}
	}

	/**
	 * GbPanel with custom background color
	 */
	private class WarningPanel extends GbPanel {
		public WarningPanel() {
			super.setBackground(AccessStyle.WARNING_PANEL_BACKGROUND);
		}

		public void setBackground(Color c) {
		}
	}
	
	/*
	 * Show all alerts in the details table when link pressed
	 */
	private void loadAllAlerts() {
		// Looks up each alert ID from the tech client in alertModel. IDs that are missing, or that
		// resolve to something other than a LocatedAlert, fail the instanceof test and are
		// skipped.
		ArrayList<LocatedAlert> alerts = new ArrayList<LocatedAlert>();
		String[] allAlertIDs = accessPanelListener.getTechClient().getAllAlertIDsForMachine(machine);
		for (String id : allAlertIDs){
			ResourceContainer alert = alertModel.getElementWithID(id);
			if (alert instanceof LocatedAlert && alert!=null){
				alerts.add((LocatedAlert)alert);
			}
		}
		alertTable.setAllAlerts(alerts);
	}
	
	/**
	 * Returns 0 when no machine is shown; otherwise the system panel reports the screen chosen for
	 * that machine.
	 */
	public int getSelectedScreen(){
		if (machine == null) {
			return 0;
		} else {
			return system.getSelectedScreen(machine);
		}
	}
	
	// controls visibility and order of visibility of views panel buttons
	private void setViewsPanelButtons(boolean info, boolean file, boolean appTunnel, boolean history, boolean software, boolean notes, boolean advanced, boolean toolResults) {
		// buttons and panels are filled in step, so index i of one always pairs with index i of
		// the other, and the order of the checks is the toolbar order. In the trimmed UI only info
		// and files can appear. For example, with info, notes and advanced true, file false and no
		// switches on, the result is info, notes, advanced.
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
		if (!GroupAccessKeyset.useTrimmedUI()) {
			if (toolResults) {
				buttons.add(runToolResults);
				panels.add(runToolResultsPanel.getRootComponent());
			}
			if (Switches.v45 && appTunnel) {
				buttons.add(appConnectionButton);
				panels.add(servicesPanel);
			}
			if (Switches.SH_subHistoryPanel && history) {
				buttons.add(historyViewButton);
				panels.add(historyPanel);
			}
			if (Switches.SH_softwareStore && software) {
				buttons.add(softwareViewButton);
				panels.add(softwarePanel);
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

	/**
	 * Passes a toolbox run result to the results view whether or not that view is showing.
	 */
	public void notifyToolboxChange(ToolBoxResultWrapper toolRun) {
		runToolResultsPanel.updateResult(toolRun);
	}

	/**
	 * Runs on a view switch: history loads through loadHistoryForMachine, and software loads when
	 * the store switch is on. Errors are printed and the view stays as it was.
	 */
	@Override
	protected void notifyViewChange(AbstractButton source, JComponent viewPanel) {
		if (source == historyViewButton) {
			loadHistoryForMachine();
		}
		else if (source == softwareViewButton){
			try {
				Machine m = getSelectedMachine();
				System.out.println("[MachineDetailsPanel] Loading software for " + m);
				if (Switches.SH_softwareStore) {
					softwarePanel.softwareSubPanel.showMachineSoftware(getSelectedMachine());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads nothing unless the history toggle is selected. A machine picked while another view is
	 * showing gets its history only when the history view is opened. With no machine, the list is
	 * cleared.
	 */
	private void loadHistoryForMachine() {
		// only load when the history view is showing
		if (!historyViewButton.isSelected()) return;
		
		try {
			Machine m = getSelectedMachine();
			System.out.println("[MachineDetailsPanel] Loading history for " + m);
			if (Switches.SH_subHistoryPanel) {
				if (m != null) {
					historyPanel.historySubPanel.showMachineSessions(m.getMachineID());
				} else {
					historyPanel.historySubPanel.clearMachineSessions();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
