/*
 * Builds a dialog for tuning a remote session's display settings (network filtering, colour depth,
 * frame rate) and for viewing and switching the connection transport. initGraphics lays out a
 * basic pane and a session pane. They appear as two tabs, or, when the single-pane switch is set,
 * as one pane that also carries a connection switch. loadSettings copies the controller's current
 * values into the controls, and the close button writes them back through saveSettings to both the
 * controller and SessionProperties. Local link stats are read directly, while remote stats are
 * requested on a ConnectionStatsThread and delivered to response, which refreshes the labels.
 * Transport changes run on a TransportSwitchThread, which hides the dialog, calls switchTransports
 * and then reloads the stats.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.util.GuiConstants;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.util.ColourDepthIcon;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.NStarsIcon;
import com.syrorio.shelp.util.notifications.NotificationPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import valriza.message.Message;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;

public class TuneDialog extends ScaledGlassDialog implements ConnectionSwitchListener, GuiConstants, ActionListener, KeyListener, ChangeListener, NotificationPanel.NotificationPanelListener, ListSelectionListener, CommandResponseListener {
		
	private static final boolean ALLOW_FIXED_BW = false;
	
	private final JPanel main_panel		= new JPanel();
	private final JPanel button_panel	= new JPanel();
	private final JButton button_ok	 	= new JButton(" " + Language.get("CLOSE") + " ");
	/**
	 * Frame-rate control whose lower limit comes from fpsDelay; its chosen delay is what
	 * saveSettings stores as the update delay.
	 */
	private final FPSSlider fpsSlider 	= new FPSSlider();
	
	private final JTabbedPane tabs = new JTabbedPane();
	
	/**
	 * Session pane holding the per-machine connection rows, the list of connection types and the
	 * transport switch buttons.
	 */
	private final GbPanel session 			= new GbPanel(new ScaledInsets(2, 3, 1, 3));
	/**
	 * Smallest update delay the frame-rate slider may offer, applied through setMinDelay in
	 * initGraphics.
	 */
	private final long fpsDelay;
	
	/**
	 * Single-pane summary labels, filled by loadAllStats from the combined local and remote stats.
	 */
	private JLabel allConnection, allFailures;
	
	/**
	 * Local machine row; when sdemoControls is true, response writes the remote stats here
	 * instead.
	 */
	private JLabel techConnection, techFailures;
	
	/**
	 * Remote machine rows, created only when sdemoControls is false, so every use of them is
	 * guarded by that flag.
	 */
	private JLabel custConnection, custFailures;
	private JLabel clabel;
	
	private ConnectionSwitch cswitch;
	private JButton more;
	
	/**
	 * sessionHeaders, sessionIcons and sessionDetails are parallel arrays indexed by the position
	 * in sessionTypes.
	 */
	private JList sessionTypes;
	private String[] sessionHeaders;
	private Icon[] sessionIcons;
	private String[] sessionDetails;
	private JLabel sessionHeader;
	private JLabel sessionDetail;
	private GbPanel sessionSwitches;
	private JButton switchLocal;
	private JButton switchRemote;
	private JButton switchBoth;
	
	private final GbPanel advanced 			= new GbPanel(new ScaledInsets(3, 3, 3, 3));
	private final JCheckBox useHighPriority = new JCheckBox(Language.get("USE_HIGH_PRIORITY"), true);
	
	private NotificationPanel np;
	
	private final GbPanel main 						= new GbPanel(new ScaledInsets(3, 3, 3, 3));
	private final GbPanel fpanel 					= new GbPanel(new ScaledInsets(3, 3, 3, 3));
	private final JLabel lab_large 					= new JLabel(Language.get("FAST_NETWORK"), SwingConstants.LEFT);
	private final JToggleButton fil_large 			= new JToggleButton();
	private final JLabel lab_small 					= new JLabel(Language.get("SLOW_NETWORK"), SwingConstants.LEFT);
	private final JToggleButton fil_small 			= new JToggleButton();
	
	private final JLabel lab_col 					= new JLabel(Language.get("COLOR"), SwingConstants.LEFT);
	private final JToggleButton col 				= new JToggleButton(ImageLoader.getImageIcon("images/svg/general/colours.svg,32"));
	private final JLabel lab_bw 					= new JLabel(Language.get("BLACK_AND_WHITE"), SwingConstants.LEFT);
	private final JToggleButton bw 					= new JToggleButton(ImageLoader.getImageIcon("images/svg/general/black-and-white.svg,32"));	
		
	/**
	 * Range 4 to 21, starting at 10; the top value 21 stands for full colour, which is saved as
	 * depth 255 and previewed with 256 shades.
	 */
	private final JSlider slid 						= new JSlider(4, 21, 10);
	
	/**
	 * Initial text uses the slider's start value; updateEnabled rewrites it on every change.
	 */
	private final JLabel shades 					= new JLabel("" + slid.getValue() + " "  + Language.get("COLOR_SHADES"), SwingConstants.CENTER);
	
	/**
	 * Preview images re-rendered by updateEnabled with the current colour flag and shade count.
	 */
	private final ColourDepthIcon ic_img			= new ColourDepthIcon(ImageLoader.getImageIcon("images/examples/img.png"));
	private final ColourDepthIcon ic_ui				= new ColourDepthIcon(ImageLoader.getImageIcon("images/examples/ui.png"));
	private final ColourDepthIcon ic_text			= new ColourDepthIcon(ImageLoader.getImageIcon("images/examples/text.png"));
	
	private final JLabel ex_img						= new JLabel(ic_img);
	private final JLabel ex_ui						= new JLabel(ic_ui);
	private final JLabel ex_text					= new JLabel(ic_text);
	
	private JPanel frpanel, cpanel, udppanel, switchpanel;
	
	private JCheckBox usekbs;
	private JTextField kbs;
	
	private final FramerateLabel fricon 			= new FramerateLabel();
	
	private final GUI gui;
	private final ClientController con;
	/**
	 * The public constructor always passes false; when true, the remote rows, the filtering panel
	 * and the switch buttons are left out and remote stats go to the local row.
	 */
	private final boolean sdemoControls;
	
	/**
	 * Disabled once the current transports are saved as defaults, and re-enabled after a transport
	 * switch that succeeds.
	 */
	private AbstractButton saveDefaults;
	
	/**
	 * Decides whether the switch-both button is enabled for the two UDP list entries, and is
	 * handed to ConnectionSwitch.
	 */
	private final boolean canUseUDP;
		
	/**
	 * WIDTH and HEIGHT are passed to the glass dialog constructor as its size.
	 */
	private final static int WIDTH 					= 620;
		
	private final static int HEIGHT 				= 450;
	

		
	/**
	 * Public entry point; sdemo controls are always off here.
	 */
	public TuneDialog(GUI gui, RootPaneContainer parent, ClientController con, boolean canUseUDP, long fpsDelay) {
		this(gui, parent, con, false, canUseUDP, fpsDelay);
	}
	
	/**
	 * The fields must be assigned before initGraphics, because it reads sdemoControls, canUseUDP,
	 * fpsDelay and con, and initAndPack comes last so it sees every component.
	 */
	private TuneDialog(GUI gui, RootPaneContainer parent, ClientController con, boolean sdemoControls, boolean canUseUDP, long fpsDelay) {
		super(parent, WIDTH, HEIGHT, true, false, false);
		this.canUseUDP = canUseUDP;
		this.gui = gui;
		this.con = con;
		this.sdemoControls = sdemoControls;
		this.fpsDelay = fpsDelay;
		
		//Set the title of this dialog:
		setTitle(Language.get("CONNECTION_TUNING_TITLE"));
		
		//Populate the JPanels of this dialog with the
		//graphical elements, labels etc. -
		initGraphics();
		
		//Initialise the event listeners -
		initEventHandling();
		
		//Set enabled -
		setEnabled(true);
		
		// Gives keyboard focus to the colour slider when the dialog opens.
		setFocusComponent(slid);
		
		
		super.initAndPack();
	}
	
	/**
	 * Show Session Information tab
	 */
	public void showSessionInfo() {
		// Finds the session pane among the tab components by identity; in single-pane mode it is
		// never added to tabs, so no tab gets selected.
		Object all[] = tabs.getComponents();
		for(int i = 0; i < all.length; i++) {
			if(all[i] == session) {
				tabs.setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Reloads the current settings before showing -
	 */
	public void setVisible(boolean vis) {
		
		//Load in the current settings -
		if(vis) {
			// Reloads from the controller each time the dialog is shown, so changes made elsewhere
			// appear; a failing load is swallowed so the dialog still opens.
			setEnabled(true);
			try {
				loadSettings();
			}
			catch(Throwable e) {
				
			}
			// Refreshes the previews and labels from whatever values the load managed to set.
			updateEnabled();
		}
		
		super.setVisible(vis);
	}
	
	private void initGraphics() {
		
		SHButtonUI.makeButtonBlue(button_ok);
		
		// Four titled panels; udppanel is filled below with the fixed-bandwidth row.
		frpanel = new RoundBorderPanel(Language.get("SCREEN_UPDATES"));
		cpanel = new RoundBorderPanel(Language.get("COLOR_COMPLEXITY"));
		udppanel = new RoundBorderPanel(Language.get("UDP_BANDWIDTH_FIXING"));
		switchpanel = new RoundBorderPanel(Language.get("TUNE_SWITCH"));
		
		//Set the layout of this frame -
		getContentPane().setLayout(new GridLayout(1, 1));
		
		getContentPane().add(main_panel);
		
		//Set up the checkboxes-
		GbPanel checkboxes=new GbPanel(new ScaledInsets(3, 3, 3, 3));
		
		// The filtering panel goes in only when not in sdemo mode and the debugging flag allows
		// changing the filtering size; row 1 of the main pane is never used.
		if(!sdemoControls && CentralDebugging.ALLOW_CHANGE_FILTERING_SIZE) main.add(fpanel, 0, 0, 1, 1, 100, 10, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		main.add(cpanel, 0, 2, 1, 1, 100, 10, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		main.add(frpanel, 0, 3, 1, 1, 100, 10, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		if(Switches.SH_1563_singlePaneTuneDialog) main.add(switchpanel, 0, 4, 1, 1, 100, 10, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		// Filler with weighty 1000, which takes the spare height so the panels above stay at the
		// top.
		main.add(new JPanel(), 0, 4, 1, 1, 100, 1000, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		
		// Filtering panel grid: toggles in columns 0 and 2 with their labels in columns 1 and 3;
		// row 0 is network size, row 1 is colour mode.
		fpanel.add(fil_large, 0, 0, 1, 1, 10, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
		fpanel.add(lab_large, 1, 0, 1, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		fpanel.add(fil_small, 2, 0, 1, 1, 10, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
		fpanel.add(lab_small, 3, 0, 1, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		fpanel.add(col, 0, 1, 1, 1, 10, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
		fpanel.add(lab_col, 1, 1, 1, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		fpanel.add(bw, 2, 1, 1, 1, 10, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
		fpanel.add(lab_bw, 3, 1, 1, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// Each ButtonGroup makes its pair of toggles mutually exclusive, so exactly one of
		// large/small and one of colour/black-and-white is selected.
		ButtonGroup bg = new ButtonGroup();
		
		bg.add(fil_large);
		bg.add(fil_small);
		
		ButtonGroup bg1 = new ButtonGroup();
		
		bg1.add(col);
		bg1.add(bw);
		
		// Only the colour toggles need a listener, because they change the previews; the filtering
		// toggles are read only when saving.
		col.addActionListener(this);
		bw.addActionListener(this);
		
		// Colour panel grid: faster/slower labels in row 0, slider in row 1, shade text in row 2
		// and padding in row 3, with preview images in columns 2 and 3 spanning all four rows.
		GbPanelWrapper cPanelWrapper = new GbPanelWrapper(cpanel, new Insets(3, 3, 3, 3));
		
		cPanelWrapper.add(new JLabel(Language.get("FASTER"), SwingConstants.LEFT), 0, 0, 1, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		cPanelWrapper.add(new JLabel(Language.get("SLOWER"), SwingConstants.RIGHT), 1, 0, 1, 1, 100, 10, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		
		cPanelWrapper.add(slid, 0, 1, 2, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		cPanelWrapper.add(shades, 0, 2, 2, 1, 100, 10, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
		cPanelWrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, 3, 2, 1, 1, 1000, 
			GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);

		slid.setOpaque(false);
		
		// Every slider move re-renders the previews through stateChanged.
		slid.addChangeListener(this);
		
		ex_img.setBorder(new LineBorder(Color.GRAY));
		ex_ui.setBorder(new LineBorder(Color.GRAY));
		ex_text.setBorder(new LineBorder(Color.GRAY));
		
		cPanelWrapper.add(ex_img, 2, 0, 1, 4, 1, 10, 
			GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		cPanelWrapper.add(ex_ui, 3, 0, 1, 4, 1, 10, 
			GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		GbPanelWrapper fPanelWrapper = new GbPanelWrapper(frpanel, new Insets(3, 3, 3, 3));
		
		fPanelWrapper.add(fpsSlider.getRootComponent(), 0, 1, 2, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		// The minimum delay is applied before the listener is attached.
		fpsSlider.setMinDelay(fpsDelay);
		fpsSlider.addChangeListener(this);
		fpsSlider.getRootComponent().setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		fricon.setBorder(new LineBorder(Color.black));
		
		// Frame-rate preview beside the slider, updated from the slider's delay in updateEnabled.
		fPanelWrapper.add(fricon, 2, 0, 1, 4, 1, 10, 
			GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		GbPanelWrapper gbp = new GbPanelWrapper(udppanel, new Insets(3, 3, 3, 3));		
		JLabel label = new JLabel("Use fixed UDP bandwidth on lossy networks");
		usekbs = new JCheckBox("", false);
		// Bandwidth field pre-filled with 50 KB/s next to its enable checkbox.
		kbs = new JTextField("50", 6);		
		gbp.add(usekbs, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gbp.add(label, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gbp.add(kbs, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		gbp.add(new JLabel("KB/s"), 3, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		gbp.add(new JLabel("Learn More"), 4, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		
		// Tune switch		
		GbPanelWrapper gbp1 = new GbPanelWrapper(switchpanel, new Insets(3, 3, 3, 3));
		
			JLabel allConnectionL = new JLabel(Language.get("TUNE_SWITCH") + ": ", SwingConstants.RIGHT);
			allConnection = new JLabel("", SwingConstants.LEFT);		
			
			gbp1.add(allConnectionL, 0, 0, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
			gbp1.add(allConnection, 1, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			JLabel allFailuresL = new JLabel(Language.get("CONNECTION_FAILURES") + ": ", SwingConstants.RIGHT);
			allFailures = new JLabel("", SwingConstants.LEFT);		

			
			gbp1.add(allFailuresL, 0, 1, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
			gbp1.add(allFailures, 1, 1, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			clabel = new JLabel(Language.get("TUNE_HOVER"), SwingConstants.CENTER);
			
			cswitch = new ConnectionSwitch(canUseUDP, gui, con);
			// The switch calls switchHover and switchReset on this dialog to change the clabel
			// text.
			cswitch.setListener(this);
			
			gbp1.add(clabel, 2, 0, 1, 1, 10000, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			gbp1.add(cswitch.getLabel(), 2, 1, 1, 1, 10000, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			
			more = new JButton(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,24"));
			
			// The help button is placed only when the OEM branding flag is set, but it gets its
			// listener either way.
			if(OemBranding.OEM_IS_SH) gbp1.add(more, 3, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			
			more.addActionListener(this);

		button_panel.setLayout(new FlowLayout());
		button_panel.add(button_ok);

		checkboxes.add(useHighPriority, 0, 4, 1, 1, 10, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
		
		advanced.add(checkboxes, 0, 0, 1, 1, 100, 10, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	
		// Wraps the advanced pane so notifications can be shown over it.
		np = new NotificationPanel(advanced);
	
		GbPanel connectionsPanel = new GbPanel();
		
			// Y is the running row index: header rows span both columns, and the caption/value
			// rows are indented 15 pixels.
			int Y = 0;
			
			JLabel techHeader = new JLabel(Language.get("LOCAL_MACHINE"), ImageLoader.getImageIcon("images/svg/technology/screen.svg,24"), SwingConstants.LEFT);
			connectionsPanel.add(techHeader, 0, Y++, 2, 1, 10, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			
			JLabel techConnectionL = new JLabel(Language.get("CONNECTION_TYPE") + ": ", SwingConstants.RIGHT);
			techConnection = new JLabel("-", ImageLoader.getImageIcon("images/svg/technology/screen.svg,24"), SwingConstants.LEFT);
			connectionsPanel.add(techConnectionL, 0, Y, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0));
			connectionsPanel.add(techConnection, 1, Y++, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			JLabel techFailuresL = new JLabel(Language.get("CONNECTION_FAILURES") + ": ", SwingConstants.RIGHT);
			techFailures = new JLabel("-", ImageLoader.getImageIcon("images/svg/technology/screen.svg,24"), SwingConstants.LEFT);
			connectionsPanel.add(techFailuresL, 0, Y, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0));
			connectionsPanel.add(techFailures, 1, Y++, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			// Remote rows exist only outside sdemo mode, which is why custConnection and
			// custFailures can stay null.
			if(!sdemoControls) {
				
				JLabel custHeader = new JLabel(Language.get("REMOTE_MACHINE"), ImageLoader.getImageIcon("O[images/svg/technology/screen.svg,24 | images/svg/general/world.svg,16]"), SwingConstants.LEFT);
				connectionsPanel.add(custHeader, 0, Y++, 2, 1, 10, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
				
				JLabel custConnectionL = new JLabel(Language.get("CONNECTION_TYPE") + ": ", SwingConstants.RIGHT);
				custConnection = new JLabel("-", ImageLoader.getImageIcon("images/svg/bulbs/bulb-grey.svg,32"), SwingConstants.LEFT);
				connectionsPanel.add(custConnectionL, 0, Y, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0));
				connectionsPanel.add(custConnection, 1, Y++, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
				
				JLabel custFailuresL = new JLabel(Language.get("CONNECTION_FAILURES") + ": ", SwingConstants.RIGHT);
				custFailures = new JLabel("-", ImageLoader.getImageIcon("images/svg/bulbs/bulb-grey.svg,32"), SwingConstants.LEFT);
				connectionsPanel.add(custFailuresL, 0, Y, 1, 1, 10, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0));
				connectionsPanel.add(custFailures, 1, Y++, 1, 1, 1000, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			}
						
			// Y keeps counting after the connection rows, so in normal mode the connections panel
			// sits at row 6, the type panel at row 7 and the filler at row 8; only their order
			// matters.
			session.add(connectionsPanel, 0, Y++, 1, 1, 1000, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			
			// List entries in the order that fixes indices 0 to 4, which getSelectedTransport and
			// the parallel arrays below depend on.
			String[] keys = {Language.get("SESSION_UDP_DIRECT") + " ", Language.get("SESSION_UDP_VIA_SERVER") + " ", "TCP ", "SSL ", "HTTP "}; 
			sessionHeaders = new String[] {Language.get("SESSION_UDP_DIRECT") + " ("+Language.get("EXCELLENT")+")", Language.get("SESSION_UDP_VIA_SERVER") + " ("+Language.get("GOOD")+")", "TCP ("+Language.get("ACCEPTABLE")+")", "SSL ("+Language.get("ACCEPTABLE")+")", "HTTP ("+Language.get("POOR")+")"};
			// Star counts follow the ratings in the headers: 5, 4, 3, 3, 1.
			sessionIcons = new Icon[] {new NStarsIcon(5, 5), new NStarsIcon(4, 5), new NStarsIcon(3, 5), new NStarsIcon(3, 5), new NStarsIcon(1, 5)};
			// The UDP direct and SSL entries each join two text keys into one HTML string.
			sessionDetails = new String[] {"<html>" + Language.get("REQUIREMENTS_FOR_UDP_DIRECT") + "\n"+Language.get("REQUIREMENTS_FOR_UDP_DIRECT_2"), Language.get("REQUIREMENTS_FOR_UDP_VIA_SERVER"), Language.get("REQUIREMENTS_FOR_TCP"), "<html>" + Language.get("REQUIREMENTS_FOR_SSL") + "\n" + Language.get("REQUIREMENTS_FOR_SSL_2"), Language.get("REQUIREMENTS_FOR_HTTP")};
			
			GbPanel info = new GbPanel(new ScaledInsets(2, 0, 1, 3));
			
			info.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
			
			RoundBorderPanel parent = new RoundBorderPanel(Language.get("SESSION_CONNECTION_TYPES"));
			
			parent.setLayout(new GridLayout(1, 1));
			
			parent.add(info);
			
			JPanel paddy = new JPanel();
			
			session.add(parent, 	0, Y++, 2, 1, 1000, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			session.add(paddy, 0, Y++, 2, 1, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
						
			sessionTypes = new JList(keys);
			sessionHeader = new JLabel();
			sessionDetail = new JWrapLabel();
			sessionSwitches = new GbPanel(new ScaledInsets(3, 3, 3, 3));
			
			sessionSwitches.setOpaque(false);
			
			switchLocal = new JButton(Language.get("SWITCH_LOCAL"));
			switchRemote = new JButton(Language.get("SWITCH_REMOTE"));
			switchBoth = new JButton(Language.get("SWITCH_BOTH"));
			saveDefaults = new JButton(Language.get("SAVE_DEFAULTS_MACHINE"));
			
			// The switch row holds the save-defaults button in column 0 and the switch-both button
			// in column 3.
			sessionSwitches.add(saveDefaults, 0, 0, 1, 1, 10, 10, GridBagConstraints.WEST, GridBagConstraints.NONE);
			sessionSwitches.add(switchBoth, 3, 0, 1, 1, 0, 10, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			
			switchLocal.addActionListener(this);
			switchRemote.addActionListener(this);
			switchBoth.addActionListener(this);
			saveDefaults.addActionListener(this);
			
			info.add(new JScrollPane(sessionTypes), 0, 0, 1, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
			info.add(sessionHeader, 1, 0, 1, 1, 333, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			info.add(sessionDetail, 1, 1, 1, 1, 1000, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0));
						
			// The switch buttons are shown only outside sdemo mode.
			if(!sdemoControls) info.add(sessionSwitches, 1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0));
			
			sessionTypes.addListSelectionListener(this);
			
			// Fills the header and detail for entry 0 and sets selectedType to 0 without selecting
			// that entry in the list, so getSelectedIndex stays -1 until the user clicks.
			sessionTypeSelected(0);
						
		main_panel.setLayout(new BorderLayout());		
		
		// Without the single-pane switch the basic and session panes become two tabs; with it,
		// only the main pane is shown.
		if(!Switches.SH_1563_singlePaneTuneDialog) {
			tabs.addTab(Language.get("BASIC"), ImageLoader.getImageIcon("images/svg/general/preferences.svg,16"), main);
			tabs.addTab(Language.get("SESSION"), ImageLoader.getImageIcon("images/svg/general/link.svg,16"), session);
			
			main_panel.add("Center", tabs);
		} else {
			main_panel.add("Center", main);
		}
		
		main_panel.add("South", button_panel);
		
		// Defaults that stay in place if loadSettings throws, as it does with a null controller.
		fil_large.setSelected(true);
		col.setSelected(true);
		
		try {
			loadSettings();
		} catch (Throwable e){}
		
		updateEnabled();
		
		
	}
		
	/**
	 * Maps the hovered transport type 0 to 4 to its name, in the same order as the stats type in
	 * loadAllStats; any other value leaves the text unchanged.
	 */
	public void switchHover(int type) {
		if(type == 0) {
			clabel.setText("HTTP");
		} else  if(type == 1) {
			clabel.setText("SSL");
		} else  if(type == 2) {
			clabel.setText("TCP");
		} else  if(type == 3) {
			clabel.setText("UDP");
		} else  if(type == 4) {
			clabel.setText("Direct UDP");
		}
	}
	
	/**
	 * Restores the hint text once the pointer leaves the switch.
	 */
	public void switchReset() {
		clabel.setText(Language.get("TUNE_HOVER"));
	}
	
	/**
	 * Copies the controller's filtering, colour, depth and delay into the controls, then shows
	 * local stats at once and remote stats as they arrive.
	 */
	private void loadSettings() {
			
		System.out.println("Loading tuning settings");
		
		// A filtering value of 52 selects the small toggle; any other value selects large,
		// matching the 51/52 pair written in saveSettings.
		if(con.getFiltering() == 52) {
			fil_small.setSelected(true);
			fil_large.setSelected(false);
		} else {
			fil_large.setSelected(true);
			fil_small.setSelected(false);
		}
		
		if(con.isColour()) {
			col.setSelected(true);
			bw.setSelected(false);
		} else {
			bw.setSelected(true);
			col.setSelected(false);
		}
		
		int depth = con.getColourDepth();
		
		// Clamps the depth to the slider range: a stored 255 becomes 21 (full colour) and a stored
		// 2 becomes 4.
		if(depth < 4) {
			slid.setValue(4);
		} else if(depth > 21) {
			slid.setValue(21);
		} else {
			slid.setValue(depth);
		}
		
		fpsSlider.setAppropriateDelay(con.getUpdateDelay(false));
		
		
		lstat = con.getLocalSessionStats();
		// Clears old remote stats so transport actions use -1 for remote until a fresh response
		// arrives.
		rstat = null;
		
		if(!sdemoControls) {
			// Shows placeholders in the remote row until response fills it.
			loadStats(null, custConnection, custFailures);
		}
		
		// Remote stats are requested on a separate thread, and the reply comes back through
		// response.
		new ConnectionStatsThread().start();
		
		System.out.println("Local NL Stats: " + lstat);
			
		loadStats(lstat, techConnection, techFailures);
			
		
		
	}
	
	/**
	 * Passes the dialog as the CommandResponseListener, so the controller's reply lands in
	 * response.
	 */
	private class ConnectionStatsThread extends Thread {
		
		public void run() {
			con.getRemoteSessionStats(TuneDialog.this);			
		}
	}
	
	/**
	 * Formats the session run time shown beside the failure count.
	 */
	private final ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
	
	/**
	 * Runs after a transport switch attempt: refreshes the local row, requests remote stats,
	 * refreshes the selected list entry (a no-op while the list has no selection) and notifies the
	 * GUI.
	 */
	private void updateStats() {
		lstat = con.getLocalSessionStats();
		
		new ConnectionStatsThread().start();
		
		System.out.println("Local NL Stats: " + lstat);
			
		loadStats(lstat, techConnection, techFailures);
		sessionTypeSelected(sessionTypes.getSelectedIndex());
		
		gui.upgradeComplete();
		
	}
	
	/**
	 * Only asks again for remote stats; the new values reach the labels through response.
	 */
	public void upgradeComplete() {
		new ConnectionStatsThread().start();
	}

	
	/**
	 * Fills the single-pane summary; when remote is missing the local stats stand in for both
	 * sides.
	 */
	private void loadAllStats(NodeLinkStats local, NodeLinkStats remote) {
		if(remote == null) remote = local;
		
		if(local == null) {
			allConnection.setText("");
			allFailures.setText("");
			return;
		} else {
			// The text is chosen from the local type alone; type 5 or any other value leaves the
			// previous text.
			if(local.type == 0) {
				allConnection.setText("HTTP");
			} else  if(local.type == 1) {
				allConnection.setText("SSL");
			} else  if(local.type == 2) {
				allConnection.setText("TCP");
			} else  if(local.type == 3) {
				allConnection.setText("UDP");
			} else  if(local.type == 4) {
				allConnection.setText("Direct UDP");
			}
		}
		
		// Uses the worse side: with local 1 and remote 5 failures the label reads x5 in dark red,
		// while any maximum below 3 shows OK.
		long max = Math.max(local.diedTimes, remote.diedTimes);
		
		if (max < 3) {
			allFailures.setForeground(allConnection.getForeground());
			allFailures.setText(Language.get("OK"));
		} else {
			allFailures.setForeground(Color.red.darker());
			allFailures.setText("x" + max);
		}
		
		// The switch shows the lower of the two star ratings, so the weaker link sets the summary.
		int connStarsMin = Math.min(ConnectionSwitch.getStarsForNLStats(local), ConnectionSwitch.getStarsForNLStats(remote));
		cswitch.setStars(connStarsMin);
		
	}
	
	/**
	 * Writes one machine's failure count and connection type into the given labels; null stats
	 * reset them to dashes, a grey bulb and zero stars.
	 */
	private void loadStats(NodeLinkStats stat, JLabel connection, JLabel failures) {
		System.out.println("[TuneDialog] Loading stats...");
		if(stat == null) {
			failures.setText("-");
			failures.setIcon(ImageLoader.getImageIcon("images/svg/bulbs/bulb-grey.svg,32"));
			
			connection.setIcon(new NStarsIcon(0, 5));
			connection.setText("-");
			
			repaint();
			
			return;
		}
		
		// Run time is currentTime minus sessionStarted, formatted by etf, and shown after the
		// failure count.
		failures.setText(stat.diedTimes + " (" + Language.get("RUNNING_FOR") + " " + etf.getFormattedTime(stat.currentTime - stat.sessionStarted) + ")");
		// Bulb colour by failure count: 0 to 3 green, 4 to 7 yellow, 8 or more red.
		if(stat.diedTimes < 4) {
			failures.setIcon(ImageLoader.getImageIcon("images/svg/bulbs/bulb-green.svg,32"));
		} else if(stat.diedTimes < 8) {
			failures.setIcon(ImageLoader.getImageIcon("images/svg/bulbs/bulb-yellow.svg,32"));
		} else {
			failures.setIcon(ImageLoader.getImageIcon("images/svg/bulbs/bulb-red.svg,32"));
		}
		
		// Types 0 to 5 map to a star rating and a label, with 5 as proxied TCP; any other type
		// shows its number with zero stars.
		if(stat.type == 0) {
			connection.setIcon(new NStarsIcon(1, 5));
			connection.setText("HTTP (" + Language.get("POOR") + ")");
		} else if(stat.type == 1) {
			connection.setIcon(new NStarsIcon(3, 5));
			connection.setText("TCP/SSL (" + Language.get("ACCEPTABLE") + ")");
		} else if(stat.type == 2) {
			connection.setIcon(new NStarsIcon(3, 5));
			connection.setText("TCP (" + Language.get("ACCEPTABLE") + ")");
		} else if(stat.type == 5) {
			connection.setIcon(new NStarsIcon(3, 5));
			connection.setText("TCP/"+Language.get("PROXIED")+" (" + Language.get("ACCEPTABLE") + ")");
		} else if(stat.type == 3) {
			connection.setIcon(new NStarsIcon(4, 5));
			connection.setText(Language.get("SESSION_UDP_VIA_SERVER")+" (" + Language.get("GOOD") + ")");
		} else if(stat.type == 4) {
			connection.setIcon(new NStarsIcon(5, 5));
			connection.setText(Language.get("SESSION_UDP_DIRECT")+" (" + Language.get("EXCELLENT") + ")");
		} else {
			connection.setIcon(new NStarsIcon(0, 5));
			connection.setText(Language.get("UNKNOWN") + " (" + stat.type + ")");
		}
		
		repaint();
	}
	
	/**
	 * Pushes the chosen settings to the controller and the session properties, setting each
	 * property without saving and then saving them all once at the end.
	 */
	private void saveSettings() {
		
		System.out.println("Saving tuning settings");
		
		//Send an updated session performance slice to the server
		con.sendSessionPerformanceSlice();
		
		// Large filtering is stored as 51 and small as 52, the value loadSettings checks for.
		if(fil_large.isSelected()) {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_FILTERING, "large");
			con.setFiltering(51);
		} else {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_FILTERING, "small");
			con.setFiltering(52);
		}
		
		// The colour choice is written only to the properties here, not to the controller.
		if(col.isSelected()) {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_COLOUR, "on");
		} else {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_COLOUR, "off");
		}
		
		int depth = slid.getValue();
		
		// The top slider value 21 stands for full colour and is stored as 255; every other value
		// is stored as shown, so slider 10 becomes depth 10.
		if(depth == 21) {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_COLDEPTH, "255");
			con.setColourDepth(255);
		} else {
			SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_COLDEPTH, "" + depth);
			con.setColourDepth(depth);	
		}
		
		// The slider's delay is both stored and applied to the controller.
		SessionProperties.INSTANCE.setPropNoSave(SessionProperties.PROP_UPDATEDELAY, "" + fpsSlider.getAppropriateDelay());
		con.setUpdateDelay(fpsSlider.getAppropriateDelay());
		
		SessionProperties.INSTANCE.save();
		
	}
	
	
	private void initEventHandling() {
		// The close button also listens for keys, so Escape while it has focus hides the dialog.
		button_ok.addActionListener(this);
		
		button_ok.addKeyListener(this);
	}
		
	/**
	 * Refreshes everything that depends on the controls: the shade text, the three previews and
	 * the frame-rate icon.
	 */
	private void updateEnabled() {
		int depth = slid.getValue();
		if(depth == 21) {
			shades.setText(Language.get("FULL_COLOUR"));
		} else {
			shades.setText("" + depth + " "  + Language.get("COLOR_SHADES"));
		}
		
		ic_img.setColour(col.isSelected());
		ic_ui.setColour(col.isSelected());
		ic_text.setColour(col.isSelected());
		// The local variable hides the shades label, so the label is reached through this.shades;
		// 21 becomes 256 shades for the full-colour preview.
		int shades = slid.getValue();
		if(shades == 21) {
			shades = 256;
		}
		ic_img.setShades(shades);
		ic_ui.setShades(shades);
		ic_text.setShades(shades);
		this.shades.repaint();
		ex_img.updateUI();
		ex_img.repaint();
		
		ex_ui.updateUI();
		ex_ui.repaint();		
		ex_text.repaint();		
		
		fricon.update(fpsSlider.getAppropriateDelay());
		
	}
	
	/**
	 * Only enables or disables the close button.
	 */
	private void setEnabled(boolean b) {
		button_ok.setEnabled(b);
	}
	
	/**
	 * Sends each button to its action; the transport buttons build a local/remote pair and start a
	 * TransportSwitchThread.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		
		if(o == more) {
			SHWebsiteURLUtil.launchConnInfoPage();
		} else if(o == button_ok) {
			// Closing hides the dialog and then saves the settings; closing with Escape hides it
			// without saving.
			setVisible(false);
			setVisible(false);
			saveSettings();
		} else if(o == col || o == bw) { 
			updateEnabled();
		} else if(o == switchLocal) {
			// selectedType is at least 0 once the dialog is built, because construction selects
			// entry 0.
			if(selectedType != -1) {
				// Switches only the local side and keeps the remote side's current transport; for
				// example, choosing TCP (index 2) while the remote is on UDP via server (type 3,
				// mapped to 1) starts a switch to (2, 1).
				int local = getSelectedTransport();
				int remote = getTransportForStats(rstat);
				System.out.println("Attempting to upgrade local transport (" + local + "/" + remote + ")");
				new TransportSwitchThread(local, remote);
			}
		} else if(o == saveDefaults) {
			// Saves the transports now in use as this machine's preferred pair; a null side maps
			// to -1.
			int local = getTransportForStats(lstat);
			int remote = getTransportForStats(rstat);
			
			con.getConnectedMachinePrefs().setDesiredTransports(local, remote);
			
			// Stays disabled until a later switch succeeds.
			saveDefaults.setEnabled(false);
			
		} else if(o == switchRemote) {
			if(selectedType != -1) {
				// Keeps the local side's current transport and applies the selected transport to
				// the remote side.
				int local = getTransportForStats(lstat);
				int remote = getSelectedTransport();
				System.out.println("Attempting to upgrade remote transport (" + local + "/" + remote + ")");
				new TransportSwitchThread(local, remote);
			}
		} else if(o == switchBoth) {
			if(selectedType != -1) {
				// Applies the same selected transport to both sides.
				int local = getSelectedTransport();
				int remote = local;
				System.out.println("Attempting to upgrade both transports (" + local + "/" + remote + ")");
				new TransportSwitchThread(local, remote);
			}
		}
	}
	
	/**
	 * The constructor starts the thread, so creating it with new is enough to begin the switch.
	 */
	class TransportSwitchThread extends Thread {
		final int local;
		final int remote;
		
		public TransportSwitchThread(int local, int remote) {
			this.local = local;
			this.remote = remote;
			
			start();
		}
		
		public void run() {
			boolean worked = false;
			
			// Hides the dialog, then reports the start to the GUI before the switch call, which
			// waits for the result.
			setVisible(false);
			
			gui.upgradeStarted(local, remote);
			if(con.switchTransports(local, remote)) {
				gui.upgradeComplete();
				worked = true;
			} else {
				gui.upgradeFailed(false);
			
			}
			// Stats and previews are reloaded after a success or a failure, so the rows show the
			// transport actually in use.
			updateStats();
			
			updateEnabled();
			
			if(worked) saveDefaults.setEnabled(true);
		}
	}
	
	// Maps a session stats type to the transport code used by the controller
	private int getTransportForStats(NodeLinkStats stats) {
		// Reverses the stats type into the list index: type 4 (direct UDP) gives 0, type 1 (SSL)
		// gives 3, type 0 (HTTP) gives 4; type 5 and unknown types give -1.
		if(stats == null) {
			return -1;
		} else if(stats.type == 0) {
			return 4;
		} else if(stats.type == 1) {
			return 3;
		} else if(stats.type == 2) {
			return 2;
		} else if(stats.type == 3) {
			return 1;
		} else if(stats.type == 4) {
			return 0;
		} else {
			return -1;
		}
	}

	
	
	/**
	 * Returns the list index itself for entries 0 to 4 and -1 otherwise, matching the order of
	 * keys in initGraphics.
	 */
	private int getSelectedTransport() {
		if(selectedType == 0) {
			return 0;
		} else if(selectedType == 1) {
			return 1;
		} else if(selectedType == 2) {
			return 2;
		} else if(selectedType == 3) {
			return 3;
		} else if(selectedType == 4) {
			return 4;
		} else {
			return -1;
		}
	}

	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		
		// Escape hides the dialog without calling saveSettings.
		if (code == KeyEvent.VK_ESCAPE) {
			setVisible(false);
		}
	}

	public void keyReleased(KeyEvent arg0) {
		
	}

	public void keyTyped(KeyEvent arg0) {
		
	}

	/**
	 * Shared by the colour slider and the frame-rate slider; both only need the previews and
	 * labels refreshed.
	 */
	public void stateChanged(ChangeEvent arg0) {
		updateEnabled();
	}


	public void notificationClosed(int returnCode) {
	}
	
	/**
	 * Decodes the first message field as a byte array into remote stats, then shows them in the
	 * remote row, or in the local row in sdemo mode.
	 */
	public void response(Message m) {
		rstat = NodeLinkStats.fromBytes((byte[])m.get(0));
		
		if(sdemoControls) {
			System.out.println("NL Stats: " + rstat);
			
			loadStats(rstat, techConnection, techFailures);
		} else {
			System.out.println("Remote NL Stats: " + rstat);
			
			loadStats(rstat, custConnection, custFailures);
		}
		
		// In single-pane mode the summary is rebuilt with freshly read local stats and the new
		// remote stats.
		if(Switches.SH_1563_singlePaneTuneDialog) loadAllStats(con.getLocalSessionStats(), rstat);
		
		sessionTypeSelected(sessionTypes.getSelectedIndex());
	}

	public void valueChanged(ListSelectionEvent e) {
		// Only selection events from the session type list update the detail area.
		if(e.getSource() == sessionTypes) {
			sessionTypeSelected(sessionTypes.getSelectedIndex());
		}
	}
	
	/**
	 * -1 until sessionTypeSelected first runs; the switch buttons act only when it is not -1.
	 */
	private int selectedType = -1;
	
	/**
	 * Shows the header, icon and detail for the chosen entry and records it as selectedType;
	 * negative indices, such as an empty list selection, are ignored.
	 */
	private void sessionTypeSelected(int index) {
		if(index < 0) return;
		
		selectedType = index;
		
		sessionHeader.setText(sessionHeaders[index]);
		sessionHeader.setIcon(sessionIcons[index]);
		sessionDetail.setText(sessionDetails[index]);
		
		// For the two UDP entries only the switch-both button can be used, and only when UDP is
		// allowed; TCP, SSL and HTTP enable all three buttons.
		if(index == 0 || index == 1) {
			if(canUseUDP) {
				switchBoth.setEnabled(true);
				switchLocal.setEnabled(false);
				switchRemote.setEnabled(false);
			} else {
				switchBoth.setEnabled(false);
				switchLocal.setEnabled(false);
				switchRemote.setEnabled(false);
			}
		} else {
			switchBoth.setEnabled(true);
			switchLocal.setEnabled(true);
			switchRemote.setEnabled(true);
		}
		
		sessionHeader.repaint();
		sessionDetail.repaint();
	}
	
	/**
	 * lstat is read from the controller directly; rstat is set in response by whichever thread
	 * delivers the reply.
	 */
	private NodeLinkStats lstat;
	private NodeLinkStats rstat;
	
	
	/**
	 * Standalone preview with no GUI or controller, so loadSettings fails on the null controller
	 * and the catch keeps the default toggles.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame(true);
		Language.loadTranslations();
		
		frame.setSize(700, 600);
		frame.setVisible(true);
		
		// Minimum update delay of 500 for the preview instance.
		TuneDialog dialog = new TuneDialog(null, frame, null, false, 500);
		
		// Fills the local row with a sample rating, since no stats can load without a controller.
		dialog.techConnection.setIcon(new NStarsIcon(4, 5));
		dialog.techConnection.setText(Language.get("SESSION_UDP_VIA_SERVER")+" (" + Language.get("GOOD") + ")");
		
		dialog.techConnection.repaint();
		
		dialog.setVisible(true);
		
		Thread.sleep(1000);
	}
	
}
