/*
 * Builds and runs a Swing panel that edits a gateway setup: a machine name, an ordered list of
 * servers, a machine group and, in tabbed mode, either service start/stop controls or install
 * option checkboxes. loadFrom fills the list model and name field from a SimpleGatewayConfig while
 * the change listener ignores events, and saveTo writes the name, groups, server URLs and their
 * recovery keys back. Adding, editing and removing servers go through modal dialogs and report to
 * the shared change listener. When fileAccess is set, each new or edited server gets a URLTester
 * thread whose callbacks repaint the list and re-enable Test. The cell renderer draws each
 * server's check state and, on a failed selected row, a details button that the mouse adapter
 * detects by click position.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.config.URLTester;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientServerSharedIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import valriza.progtools.net.SafeHostname;

import utils.progtools.net.URLParser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.AsyncFocusGrabber;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.jdialog.SHOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * One listener handles every button and checkbox, and actionPerformed tells them apart by event
 * source; the URLTester callbacks arrive through the status listener interface.
 */
public class SGServersPanel implements URLTester.URLTesterStatusListener, ActionListener
{
	
	private final GbPanel rootComponent = new GbPanel();
	/**
	 * rootComponent is the panel handed out to callers; contentPanel fills it with titled
	 * sections.
	 */
	private final StrippedContentPanel contentPanel = new SHStrippedContentPanel(rootComponent,false);
	/**
	 * Receives dirty flags, machine-list changes, service switch requests and proxy setup calls,
	 * and is told to ignore events while loadFrom runs.
	 */
	private final SGChangeListener dirtyListener;
	
	private TextField machineNameTextField;
	/**
	 * machineNameTextField supplies the example hint text, while machineNameField is its
	 * underlying JTextField that loadFrom and saveTo read and write directly.
	 */
	private JTextField machineNameField;
	private JButton addButton,deleteButton,testButton;
	
	private SimpleGatewayGroupUI simpleGatewayGroupUI;
	
	private JLabel serviceStatusLabel;
	private JButton switchStatusButton;
	private JList<Server> serversList;
	public JPanel getRootComponent() { return rootComponent; }
	
	/**
	 * The single store of servers; the list view, save, tests, count and selection helpers all
	 * read this model.
	 */
	private final DefaultListModel<Server> serversModel = new DefaultListModel<Server>();
	private ServerRenderer serverRenderer;
	/**
	 * Fixed at construction: fileAccess gates connection tests, the Test button, status icons and
	 * the local host name hint; showSilentInstall decides whether silentInstallBox exists at all;
	 * supportsUDP is passed on to the protocol choice dialog.
	 */
	private final boolean fileAccess,showSilentInstall,supportsUDP;
	
	/**
	 * Is this panel displayed with tabs?
	 */
	private final boolean useTabs;
	
	/**
	 * The flags are stored before initUI runs because initUI reads fileAccess and
	 * showSilentInstall while building the layout.
	 */
	public SGServersPanel(SGChangeListener dirtyListener,boolean useTabs,boolean fileAccess,boolean supportsUDP,boolean showSilentInstall) {
		this.dirtyListener=dirtyListener;
		this.supportsUDP=supportsUDP;
		this.fileAccess=fileAccess;
		this.showSilentInstall=showSilentInstall;
		this.useTabs=useTabs;
		initUI(useTabs);
	}
	
	/**
	 * The example hint shows the local host name only when fileAccess is set and the name
	 * resolves; otherwise it shows "AUTODETECT", the same token saveTo writes for an empty field.
	 */
	private void updateNameField () {
		if (fileAccess) {
			try {
				machineNameTextField.setExampleValue(SafeHostname.getLocalHostName());
			} catch (UnknownHostException ex) {
				machineNameTextField.setExampleValue("AUTODETECT");
			}
		} else {
			machineNameTextField.setExampleValue("AUTODETECT");
		}
	}
	
	/**
	 * Sections are added in order: machine name, server list with its button column, machine
	 * group, and then one extra section only in tabbed mode.
	 */
	private void initUI(boolean useTabs) {
		contentPanel.setInsets(new ScaledInsets(5,10,0,10));
		
		machineNameTextField = new TextField(null,null);
		machineNameTextField.setExampleValue("AUTODETECT");
		machineNameField =(JTextField)machineNameTextField.getComponent();
		// Every key release marks the form dirty, including keys that do not change the text.
		machineNameField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				dirtyListener.setDirty(true);
			}
		});
	
		JPanel wrapperPanel = new ColorPropagatingPanel(new GridLayout(0,1));
		wrapperPanel.add(machineNameField);
		//fix the machine name field height to a scaled 36 px
		SwingUtil.setHeight(machineNameField, QuaneVikLookAndFeel.scale(36));
		wrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));
		contentPanel.addContent(wrapperPanel,Language.get("MACHINE_NAME"));
		
		final GbPanel rightButtonPanel = new GbPanel();
		// Overriding setBackground passes a colour set on this section on to the nested button
		// column so both match.
		final GbPanel urlp = new GbPanel() {
			@Override
			public void setBackground (Color c) {
				super.setBackground(c);
				rightButtonPanel.setBackground(c);
			}
		};
		urlp.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));
		
		serversList = new JList<Server>(serversModel);
		// JList.locationToIndex gives -1 only when the list is empty; below the last row it
		// returns the nearest row, so that row's tooltip is shown.
		serversList.addMouseMotionListener(new MouseMotionAdapter(){
            @Override
            public void mouseMoved(MouseEvent e) {
                int index = serversList.locationToIndex(e.getPoint());
                if (index > -1) {
                    Server s = serversModel.getElementAt(index);
                    serversList.setToolTipText(s.getToolTipText());
                } else {
                    serversList.setToolTipText(null);
                }
            }
        });
        serversList.setFixedCellHeight(QuaneVikLookAndFeel.scale(30));
		serverRenderer = new ServerRenderer();
		serversList.setCellRenderer(serverRenderer);
		
		// Remove is enabled only while a row is selected, and each selection change refreshes the
		// group chooser.
		serversList.getSelectionModel().addListSelectionListener(e->{
			deleteButton.setEnabled(serversList.getSelectedIndex()!=-1);
			updateGroupPickOption();
		});
		
		serversList.addMouseListener(new EditAdapter());

		addButton = new JButton(Language.get("ADD"),ImageLoader.getImageIcon(Icons.SG_ADD));
		deleteButton = new JButton(Language.get("REMOVE"),ImageLoader.getImageIcon(ClientSharedIcons.SG_REMOVE));
		testButton = new JButton(Language.get("TEST"),ImageLoader.getImageIcon(ClientSharedIcons.SG_TEST));
		
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
		testButton.setHorizontalAlignment(SwingConstants.LEFT);

		// Y counts rows in the button column: Add takes row 0, Remove row 1, and Test row 2 only
		// when fileAccess adds it further down.
		int Y=0;
		rightButtonPanel.add(addButton,0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,5,0));
		rightButtonPanel.add(deleteButton,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,5,0));
		// Both start disabled; selection enables Remove, and updateEnabled or a finished test run
		// enables Test.
		deleteButton.setEnabled(false);
		testButton.setEnabled(false);
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
		testButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		addButton.addActionListener(this);
		deleteButton.addActionListener(this);
		testButton.addActionListener(this);
		
		int X=0;
		// The scroll pane takes all spare width (weightx 1) while the button column keeps its
		// natural size.
		urlp.add(new JScrollPane(serversList),X++,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new ScaledInsets(0,0,0,3));
		urlp.add(rightButtonPanel,X++,0,1,1,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new ScaledInsets(0,10,0,0));
		
		if (fileAccess) {
			rightButtonPanel.add(testButton,0,Y++,1,1,1,1,GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL,new ScaledInsets(10,0,0,0));
		}
		contentPanel.addContentGrabVertical(urlp,Language.get("SIMPLEGATEWAY_SERVERS"));
		// Pins the preferred size to the minimum computed at this point, so the section does not
		// ask for more room as the list grows.
		urlp.setPreferredSize(urlp.getMinimumSize());
		
		// The group UI shares dirtyListener, so group edits mark the form dirty too.
		simpleGatewayGroupUI = new SimpleGatewayGroupUI(SwingUtil.getRootPaneContainer(rootComponent),"",dirtyListener);
		final GbPanel groupWrapper = new GbPanel() {
			@Override
			public void setBackground(Color c) {
				super.setBackground(c);
				simpleGatewayGroupUI.setBackground(c);
			}
		};
		groupWrapper.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));
		int X1=0;
		groupWrapper.add(simpleGatewayGroupUI.getRootComponent(), X1++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		groupWrapper.setPreferredSize(groupWrapper.getMinimumSize());
		
		final GbPanel onOffWrapper = new GbPanel(new ScaledInsets(3,0,3,0));
		onOffWrapper.setBorder(SHBorderFactory.createEmptyBorder(5,5,10,5));
		serviceStatusLabel = new JLabel();
		switchStatusButton = new JButton(Language.get("SG_SERVICE_START_LABEL"));
		// setStatusNotRunning queues its update with invokeLater, so the initial status text
		// appears on the event thread after initUI returns.
		setStatusNotRunning();
		
		switchStatusButton.addActionListener(this);
		
		onOffWrapper.add(serviceStatusLabel,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		onOffWrapper.add(switchStatusButton,1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH);
		
		final GbPanel shortcutsWrapper = new GbPanel(new ScaledInsets(5,0,5,0));
		shortcutsWrapper.setBorder(SHBorderFactory.createEmptyBorder(0,5,10,5));
		shortcutsBox = new JCheckBox(Language.get("INSTALL_SHORTCUTS_CHECKBOX"));
		shortcutsBox.setSelected(true);
		shortcutsBox.addActionListener(this);
		shortcutsWrapper.add(shortcutsBox,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		if (showSilentInstall) {
			silentInstallBox = new JCheckBox(Language.get("SILENT_INSTALL"));
			silentInstallBox.setSelected(false);
			silentInstallBox.addActionListener(this);
			shortcutsWrapper.add(silentInstallBox,0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		}
		
		contentPanel.addContentGrabVertical(groupWrapper,Language.get("MACHINE_GROUP"));
		// Only tabbed mode adds a fourth section: service status with fileAccess, the install
		// checkboxes without it; in untabbed mode shortcutsBox is still created and stays selected
		// but is not shown.
		if (useTabs) {
			if (fileAccess) {
				contentPanel.addContent(onOffWrapper,null);
			} else {
				contentPanel.addContent(shortcutsWrapper,null);
			}
		}
		contentPanel.setBackgroundColours(false);
		// Gives the switch and the three list buttons one common width.
		SwingUtil.setSizesToWidest(switchStatusButton,addButton,deleteButton,testButton);
	}
	
	/**
	 * In tabbed mode the group UI gets the selected server (or the only one) plus the server
	 * count; otherwise the chooser is simply enabled.
	 */
	private void updateGroupPickOption() {
		if (useTabs) {
			Server selectedSerlver = getSelectedServerOrFirstOption();
			simpleGatewayGroupUI.setSelectedServer(selectedSerlver,serversModel.getSize());
		} else {
			simpleGatewayGroupUI.enableGroupChooser();
		}
	}
	
	/**
	 * One shared component paints every row: the inherited label sits in the centre, a "more
	 * details" button panel on the east, and rootComponent is what gets returned.
	 */
	class ServerRenderer extends DefaultListCellRenderer {
		final Icon icon = new SHProgressAnimatedIcon();
		final Border border = SHBorderFactory.createEmptyBorder(0,10,0,5);
		final JPanel rootComponent = new ColorPropagatingPanel();
		private final JButton question;
		private final JPanel right;
		
		public ServerRenderer() {
			rootComponent.setLayout(new BorderLayout());
			rootComponent.add(this,BorderLayout.CENTER);
			question = new JButton(Language.get("MORE_DETAILS"));
			question.setMargin(new ScaledInsets(0,8,0,8));
			SHButtonUI.makeButtonNaked(question);
			question.setFont(SHStyle.smallFont);
			right = new JPanel(new GridLayout(1,1));
			right.setBorder(SHBorderFactory.createEmptyBorder(5,0,5,5));
			right.add(question);
			rootComponent.add(right,BorderLayout.EAST);
		} 
		
		/**
		 * Only the x coordinate is tested, against the list's right edge minus the button panel's
		 * preferred width; with a 400 px list and a 120 px panel any x above 280 counts, on any
		 * row.
		 */
		public boolean clickedOnMoreDetails(Point p) {
			int width = serversList.getWidth();
			return p.x>width-right.getPreferredSize().width;
		}
		
		@Override
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
			// The superclass sets text and selection colours on the label; copying its background
			// to rootComponent keeps the east panel the same colour.
			Component c= super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel l = (JLabel)c;
			l.setBorder(border);
			rootComponent.setBackground(c.getBackground());
			l.setIconTextGap(SHLF.scale(10));
			Server s = (Server)value;
			// The details button appears only on the selected row, and only for a finished check
			// that failed.
			if (showMoreDetailsButtonFor(s)) {
				question.setVisible(isSelected);
			} else {
				question.setVisible(false);
			}
			// With fileAccess the icon is a tick (a light OK icon when selected) for a reachable
			// server, a warning for an unreachable one, and the animated progress icon while a
			// check runs; without fileAccess rows have no icon.
			if (fileAccess) {
				if (s.isBeingChecked()==false) {
					if (s.canConnect()) {
						l.setIcon(!isSelected ? ImageLoader.getImageIcon(ClientServerSharedIcons.TICK_SMALL) : ImageLoader.getImageIcon(ClientSharedIcons.OK_LIGHT));
					} else {
						l.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
					}
				} else {
					l.setIcon(icon);
				}
			} else {
				l.setIcon(null);
			}
			return rootComponent;
		}
	}
	
	/**
	 * Should the given server show a button explaining why its connection test failed?
	 * This requires the check to be finished and the server to be unreachable.
	 */
	private boolean showMoreDetailsButtonFor(Server s) {
		// Without fileAccess no checks run, so there is never a result to explain.
		if (!fileAccess) {
			return false;
		} else if (!s.isBeingChecked()) {
			if (s.canConnect()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Compares by reference, so only the exact Server object in the selection matches.
	 */
	private boolean isSelected(Server s) {
		Server selectedServer = serversList.getSelectedValue();
		return selectedServer==s;
	}
    /**
     * A release on the details zone opens the test results dialog; a double click opens the
     * address editor for the selected server.
     */
    class EditAdapter extends MouseAdapter {
        @Override public void mouseReleased(MouseEvent e) {
        	Server server = serversList.getSelectedValue();
        	// Because clickedOnMoreDetails checks only x, the dialog always describes the selected
        	// server, not necessarily the row under the pointer.
        	if (server!=null && showMoreDetailsButtonFor(server) && isSelected(server) && serverRenderer.clickedOnMoreDetails(e.getPoint())) {
        		showMoreDetailsDialog(server);
        		e.consume();
        	}
        }
        
        /**
         * Lines are added top to bottom: the intro message, a UDP result only for UDP servers, the
         * HTTP or HTTPS result (chosen by SHJWUtil.isSSL), and finally the error text or URL.
         */
        private void showMoreDetailsDialog (Server server) {
        	
        	final FixedWidthGbPanel panel = new FixedWidthGbPanel(new ScaledInsets(5,5,5,5));
        	panel.setPreferredWidth(SHLF.scale(450));
        	int Y=0;
        	final FixedWidthLabel message = new FixedWidthLabel("<html>" + Language.get("TEST_MSG"));
        	message.setBorder(SHBorderFactory.createEmptyBorder(5,0,10,5));
        	panel.add(message,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        	if (server.isUDP()) {
        		final FixedWidthLabel udpLabel = new FixedWidthLabel();
        		if (server.canConnectUDP()) {
        			udpLabel.setIcon(ImageLoader.getImageIcon(ClientServerSharedIcons.TICK_SMALL));
	        		udpLabel.setText("<html>" + Language.get(Language.get("TEST_OK","UDP")));
        		} else {
        			udpLabel.setIcon(ImageLoader.getImageIcon(ClientServerSharedIcons.CANCEL_SMALL));
	        		udpLabel.setText("<html>" + Language.get(Language.get("TEST_FAIL","UDP")));
        		}
        		panel.add(udpLabel,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        	}
        	final FixedWidthLabel httpLabel = new FixedWidthLabel();
        	httpLabel.setBorder(SHBorderFactory.createEmptyBorder(10,0,2,0));
        	String protocol = SHJWUtil.isSSL() ? "HTTPS" : "HTTP";
        	if (server.canConnectHTTP()) {
    			httpLabel.setIcon(ImageLoader.getImageIcon(ClientServerSharedIcons.TICK_SMALL));
        		httpLabel.setText("<html>" + Language.get(Language.get("TEST_OK",protocol)));    
    		} else {
    			httpLabel.setIcon(ImageLoader.getImageIcon(ClientServerSharedIcons.CANCEL_SMALL));
        		httpLabel.setText("<html>" + Language.get(Language.get("TEST_FAIL",protocol)));
    		}
        	panel.add(httpLabel,0,Y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        	
        	//add the url last
        	final FixedWidthLabel url = new FixedWidthLabel();
        	try {
	        	// A recorded HTTP error replaces the URL; if building the URL throws
	        	// MalformedURLException, the label stays empty but the dialog still opens.
	        	if (server.getHTTPError()!=null) {//show just the error
	        		url.setText("<html>" + server.getHTTPError());
	        	} else {
	        		url.setText("<html>" + server.getHttpURLObject("",SHJWUtil.isSSL()).toString());
	        	}
        	} catch (MalformedURLException ex) {
        		ex.printStackTrace();
        	}
        	url.setFont(SHStyle.normalFont);
        	url.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        	url.setBorder(SHBorderFactory.createEmptyBorder(0,20,10,5));
        	panel.add(url,0,Y++,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH);
        	SHOptionPane.showOkCancelPanelDialog(SwingUtil.getParentFrame(rootComponent),
					panel,Language.get("TEST_T"),Language.get("CLOSE"),null);
        }

        /**
         * On OK the new address is normalised, and only if it differs from the old one is the URL
         * replaced with a null recovery key, retested and reported as a list change.
         */
        @Override public void mouseClicked(MouseEvent e) {
        	if (e.getClickCount()==2) {
	        	Server server = serversList.getSelectedValue();
	        	if (server==null) {
	        		return;
	        	}
	        	SimpleGatewayConfig.ServerURL oldServerURL = server.getServerURL();
	        	String oldURL = server.getServerURL().toString();
	        	ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(supportsUDP,server.toString());
	        	AsyncFocusGrabber.grabFor(spcp.getFocusComponent());
	        	if (SHOptionPane.showOkCancelPanelDialog(SwingUtil.getParentFrame(rootComponent),spcp.getRootComponent(),Language.get("SIMPLEGATEWAY_SERVER"),Language.get("DONE"),Language.get("CANCEL"))) {
	        		String output = spcp.getFullAddress();
	        		if (output.length()>0) {
		        		if (output.startsWith("http://")==false && output.startsWith("https://")==false && output.startsWith("udp://")==false) {
		        			output="http://"+output;
		        		}
		        		// Compared as strings with the old URL, so re-entering the same address
		        		// leaves the server and its recovery key untouched.
		        		if (output.equals(oldURL)==false) {
		        			server.setURL(oldServerURL.cloneWithNewURL(output), null);//clear old keys
		        			if (fileAccess) {
		        				new URLTester(server,SGServersPanel.this).start();
		        			}
		        			dirtyListener.machineListChanged();
		        		}
	        		}
	        	}
	        	// Runs even when the dialog was cancelled or nothing changed.
	        	dirtyListener.setDirty(true);
        	}	
        }
    }
	
	public boolean canSave() {
		return true;
	}

	public void setSwitchButtonEnabled(boolean b) {
		switchStatusButton.setEnabled(b);
	}

	/**
	 * Updates the UI to show that the SimpleGateway service is running.
	 */
	public void setStatusRunning() {
		// Queued with invokeLater so it can be called from any thread; this sets the status text,
		// a green "running" word, the Stop label, and enables the button.
		SwingUtilities.invokeLater(()->{
			String label = Language.get("SG_SERVICE_STATUS_LABEL");
			label += " <font color=#28AB00><B>" + Language.get("SG_SERVICE_RUNNING") + "</B></font>";
			serviceStatusLabel.setText("<html>" + label + "</html>");
			switchStatusButton.setText(Language.get("SG_SERVICE_STOP_LABEL"));
			switchStatusButton.setEnabled(true);

			serviceStatusLabel.repaint();
			switchStatusButton.repaint();
		});
	}

	/**
	 * Updates the UI to show that the SimpleGateway service is not running.
	 */
	public void setStatusNotRunning() {
		// Queued like setStatusRunning; shows a red "not running" word and the Start label.
		SwingUtilities.invokeLater(()->{
			String label = Language.get("SG_SERVICE_STATUS_LABEL");
			label += " <font color=#A22A0A><B>" + Language.get("SG_SERVICE_NOT_RUNNING") + "</B></font>";
			serviceStatusLabel.setText("<html>" + label + "</html>");
			switchStatusButton.setText(Language.get("SG_SERVICE_START_LABEL"));
			// enable control of lifecycle
			switchStatusButton.setEnabled(true);
			
			serviceStatusLabel.repaint();
			switchStatusButton.repaint();
		});
	}
	
	
	/**
	 * setIgnoreEvents is turned off in finally, so events resume even if loading throws; a null
	 * config empties the list but leaves the name and group fields as they were.
	 */
	public void loadFrom(SimpleGatewayConfig config,boolean allowSilent,boolean installShortcuts) {
		dirtyListener.setIgnoreEvents(true);
		try {
			serversModel.clear();
			if (config!=null) {
				SimpleGatewayConfig.ServerURL[] servers = config.getServers();
				if (servers!=null){
					for (SimpleGatewayConfig.ServerURL server:servers){
						Server s = new Server();
						// Each ServerURL becomes a Server carrying the recovery key stored under
						// that URL's string form, the same key saveTo writes.
						s.setURL(server,config.getUrlRecoveryKey(server.toString()));
						System.out.println("[SimpleGatewayServiceConfigure] Loaded config " + s + " - " + s.isUDP());
						serversModel.addElement(s);
					}
				}
				MachineName machineName = MachineName.extractFromNameWithGroup(config.getName());
				// The "AUTODETECT" name is shown as an empty field so the example hint appears;
				// saveTo maps empty text back to "AUTODETECT", so the value survives a load and
				// save.
				if(machineName.getName().equals("AUTODETECT")){
					machineNameField.setText(null);
				}else{
					machineNameField.setText(machineName.getName());
				}
				simpleGatewayGroupUI.setGroup(machineName.getGroup());
			}
			// silentInstallBox is null unless showSilentInstall was set, so the allowSilent value
			// is dropped in that case.
			if (silentInstallBox!=null) {
				silentInstallBox.setSelected(allowSilent);
			}
			if (shortcutsBox!=null) {
				shortcutsBox.setSelected(installShortcuts);	
			}
			dirtyListener.machineListChanged();
			// Runs after loading so the hint matches the fileAccess setting.
			updateNameField();
		} finally {
			dirtyListener.setIgnoreEvents(false);
		}
	}
	
	/**
	 * The name and the server list are saved in separate try blocks, so a failure in one still
	 * lets the other be written, and each failure shows its own error dialog.
	 */
	public void saveTo(SimpleGatewayConfig config) {
		try {
			String name;
			if(machineNameField.getText().length()==0) {
				name = "AUTODETECT";
			} else {
				name = machineNameField.getText();
			}
			// The name (or "AUTODETECT" when the field is empty) is combined with the group UI's
			// groups, and the combined string is stored.
			MachineName machineName = new MachineName(name,simpleGatewayGroupUI.getGroups());
			config.setName(machineName.toString());
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(getRootComponent(),
					Language.get("CONFIG_ERROR_COMPUTER_NAME"),
					Language.get("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
		try {
			ArrayList<SimpleGatewayConfig.ServerURL> serverList = new ArrayList<SimpleGatewayConfig.ServerURL>();
        	// Servers are saved in list order, and each recovery key is stored under the URL
        	// string that loadFrom uses to look it up.
        	for(int i=0;i<serversModel.getSize();i++){
        		Server server = serversModel.getElementAt(i);
        		serverList.add(server.getServerURL());
        		config.setUrlRecoveryKey(server.getServerURL().toString(), server.getRecoveryKey());
        	}
            config.setServers(serverList);
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(getRootComponent(),
					Language.get("CONFIG_ERROR_SG_SERVERS"),
					Language.get("CONFIG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns null for an empty list instead of throwing.
	 */
	public Server getFirstServerInList(){
		if (serversModel.size()==0) {
			return null;
		}
		return serversModel.get(0);
	}
	
	@Override public void actionPerformed(ActionEvent e) {
		final Object o = e.getSource();
		if (o==switchStatusButton) {
			dirtyListener.switchServiceState();
		} else if (o==shortcutsBox) {
			dirtyListener.setDirty(true);
		} else if (o==silentInstallBox) {
			dirtyListener.setDirty(true);
		} else if (o==addButton) {
			// The add dialog's address is normalised to a scheme, then its host is compared
			// case-insensitively with every existing server before the new Server is created.
			ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(supportsUDP);
			AsyncFocusGrabber.grabFor(spcp.getFocusComponent());
			if (SHOptionPane.showOkCancelPanelDialog(SwingUtil.getParentFrame(rootComponent),spcp.getRootComponent(),Language.get("SIMPLEGATEWAY_SERVER"),Language.get("ADD_SERVER"),Language.get("CANCEL"))) {
				String output = spcp.getFullAddress();
				if (output.length()>0) {
					if (output.startsWith("http://")==false 
							&& output.startsWith("https://")==false 
							&& output.startsWith("udp://")==false) {
		    			output="http://"+output;
	    			}
					try {
						//check to see if the server they are trying to add is actually different
	        			String myserver = URLParser.pickServerFromURL(output,true);
	        			for (int i=0;i<serversModel.getSize();i++){
		        			Server serv = serversModel.get(i);
		        			String compare = URLParser.pickServerFromURL(serv.getServerURL().toString(), true);
		        			if (myserver.equalsIgnoreCase(compare)) {//the servers are the same
		        				// 1 is JOptionPane.NO_OPTION, so only "No" cancels the add; "Yes"
		        				// or closing the dialog (CLOSED_OPTION, -1) goes on to add the
		        				// duplicate.
		        				if (1==JOptionPane.showConfirmDialog(rootComponent, 
		        						Language.get("SG_WARN_SAMESERVER_MSG_1") + "\n" +
		        						Language.get("SG_WARN_SAMESERVER_MSG_2") + "\n\n" +
		        						Language.get("SG_WARN_SAMESERVER_MSG_3"), 
		        						Language.get("SG_WARN_SAMESERVER_TITLE"), JOptionPane.YES_NO_OPTION)) {
		        					//user does not approve of this, so do not allow them to add the server
		        					return;
		        				}
		        			}
	        			}
	            	} catch (Exception x){
	            		// If parsing fails, the duplicate check is skipped and the server is still
	            		// added.
	            		x.printStackTrace();
	            	}
					// A new server starts without a recovery key and, with fileAccess, is tested
					// at once.
					Server s = new Server();
					s.setURL(new SimpleGatewayConfig.ServerURL(output), null);
					serversModel.addElement(s);
	   				dirtyListener.machineListChanged();
	   				if (fileAccess) {
	    				new URLTester(s,SGServersPanel.this).start();
	    			}
				}
			}
			// Marks dirty whether the add was confirmed, cancelled or aborted as a duplicate,
			// except for the "No" answer, which returns early.
			dirtyListener.setDirty(true);
		} else if (o==deleteButton) {
			// Removes only the selected row, but the listener is still told the list changed even
			// when nothing was selected.
			int index = serversList.getSelectedIndex();
			if (index!=-1) {
				serversModel.remove(index);
			}
			dirtyListener.machineListChanged();
			dirtyListener.setDirty(true);
		} else if (o==testButton) {
			// Proxy settings are applied before the testers start, and Test stays disabled until
			// notifyTestingFinished reports that every tester is done.
			dirtyListener.setProxySettings();
			testButton.setEnabled(false);
			testURLs();
		} 
	}
	
	public int getServerCount() {
		return serversModel.size();
	}

	/**
	 * Start/Stop and Test are enabled only when the list has at least one server; the group
	 * chooser is refreshed to match.
	 */
	public void updateEnabled(){
		switchStatusButton.setEnabled(serversModel.size()>0);
		testButton.setEnabled(serversModel.size()>0);
		
		testButton.repaint();
		serversList.repaint();
		switchStatusButton.repaint();
		
		updateGroupPickOption();
	}

	/**
	 * TEST_LOCK makes overlapping testURLs calls run one after another; servers whose
	 * isBeingChecked is true are skipped.
	 */
	private final Object TEST_LOCK = new Object();
	public void testURLs() {
		if (fileAccess==false)
			return;
		synchronized (TEST_LOCK) {
			for (int i=0;i<serversModel.size();i++) {
				Server s = serversModel.get(i);
				if (s.isBeingChecked()==false) {
					new URLTester(s,this).start();
				}
			}
		}
	}
	/**
	 * Repainting lets the renderer switch the row to its progress icon while the check runs.
	 */
	@Override
	public void notifyCheckingServer(Server server) {
		serversList.repaint();
	}

	/**
	 * A tester reporting changed server settings marks the form dirty so those changes get saved.
	 */
	@Override
	public void notifyServerSettingsUpdated(Server server) {
		dirtyListener.setDirty(true);
	}

	@Override
	public void notifyTestingFinished(boolean allTestersFinished) {
		// Test is re-enabled on the event thread only once all testers have finished; the list is
		// repainted after each one so its icon shows the result.
		if (allTestersFinished) {
			SwingUtilities.invokeLater(() -> {
				testButton.setEnabled(true);
			});
		}
		serversList.repaint();
	}
	// ------------------------------- Permission fields ------------------------------
	private JCheckBox silentInstallBox;
	/**
	 * Permission checkboxes: silentInstallBox exists only when showSilentInstall was set, while
	 * shortcutsBox is always created in initUI.
	 */
	private JCheckBox shortcutsBox;
	
	public boolean canInstallShortcuts() {
		// An absent checkbox counts as permission granted for shortcuts.
		return shortcutsBox==null || shortcutsBox.isSelected();
	}
	
	public boolean mustSilentInstall() {
		// An absent checkbox means no silent install.
		return silentInstallBox!=null && silentInstallBox.isSelected();
	}
	
	/**
	 * Copies the model into a new array in list order; an empty list gives a zero-length array.
	 */
	private Server[] getServerList() {
		int size = serversModel.getSize();
		Server result[] = new Server[size];
		for (int i=0;i<size;i++) {
			result[i] = serversModel.get(i);
		}
		return result;
	}
	
	/**
	 * Gets the selected server on the servers list, or the only server
	 * when nothing is selected and the list holds exactly one.
	 */
	public Server getSelectedServerOrFirstOption() {
		Server server = serversList.getSelectedValue();
		if (server!=null) {//user selected a specific server, so return that
			return server;
		}
		//no server selected, return the only option if there is just one
		Server serverList[] = getServerList();
		if (serverList.length==1) {
			return serverList[0];
		}
		//otherwise the user must pick one
		return null;
	}
	
	/**
	 * Forwards the groups to the group UI without marking this panel dirty itself.
	 */
	public void setSelectedGroup(String[] selectedGroup) {
		simpleGatewayGroupUI.setGroup(selectedGroup);
	}
}
