/*
 * Swing settings panel that edits a gateway client's computer name, its list of server URLs, its
 * group path, the service start/stop control and install options. loadFrom fills the list and
 * fields from a SimpleGatewayConfig while the change listener ignores events, and saveTo writes
 * the group-prefixed name and the URLs with their recovery keys back. Add, remove and double-click
 * edits go through a protocol dialog and report to the SGChangeListener as list changes and dirty
 * state. With file access, each server is checked by a URLTester whose callbacks repaint the list,
 * so the renderer can show a spinner, ok or warning icon, and re-enable the Test button.
 */
package com.syrorio.sgateway.config.panels;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.config.URLTester;
import com.syrorio.sgateway.ui.ServerProtocolChoicePanel;
import com.syrorio.sgateway.ui.SimpleGatewayGroupUI;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.networking.URLUtil;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.AsyncFocusGrabber;
import utils.swing.dialog.jdialog.SHOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * Serves as the ActionListener for every button and checkbox it creates, and as the status
 * listener that URLTester instances call back while checking servers.
 */
public class SGServersPanel implements ActionListener, URLTester.URLTesterStatusListener{
	private GbPanel rootComponent;
	private StrippedContentPanel contentPanel;
	/**
	 * Receives every outward effect of this panel: dirty flag, machine list changes, service
	 * toggling, proxy setup and event suppression during loading.
	 */
	private SGChangeListener dirtyListener;
	private JTextField machineNameField;
	private JButton addButton,deleteButton,testButton;
	private SimpleGatewayGroupUI simpleGatewayGroupUI;
	private JLabel serviceStatusLabel;
	private JButton switchStatusButton;
	private JList serversList;
	
	public JPanel getRootComponent(){
		return rootComponent;
	}
	
	/**
	 * Holds only Server objects; the list, renderer, save, group picker and testers all read from
	 * it and cast each element to Server.
	 */
	private DefaultListModel serversModel=new DefaultListModel();
	/**
	 * Gates all connectivity testing: the Test button, starting URLTesters, the status icons in
	 * the list, and which extra row is shown in tab mode.
	 */
	private boolean fileAccess;
	private boolean showSilentInstall;
	private boolean supportsUDP;
	/**
	 * The shortcuts box is always created, while the silent install box stays null unless
	 * showSilentInstall was passed.
	 */
	private JCheckBox shortcutsBox,silentInstallBox;
	public DefaultListModel getServers() {
		return serversModel;
	}
	
	/**
	 * rootComponent is assigned inside the StrippedContentPanel call, and the flags are stored
	 * before initUI because initUI reads fileAccess and showSilentInstall while building the rows.
	 */
	public SGServersPanel(SGChangeListener dirtyListener,boolean useTabs,boolean fileAccess,boolean supportsUDP,boolean showSilentInstall){
		this.contentPanel=new StrippedContentPanel(rootComponent=new GbPanel(),false);
		this.dirtyListener=dirtyListener;
		this.supportsUDP=supportsUDP;
		this.fileAccess=fileAccess;
		this.showSilentInstall=showSilentInstall;
		initUI(useTabs);
	}

	private void initUI(boolean useTabs) {
		// The example value is shown as a hint; an empty field is later saved as the AUTODETECT
		// name, and a loaded AUTODETECT name is shown as empty.
		final TextField tf=new TextField(null, null);
		tf.setExampleValue("AUTODETECT");
		machineNameField=(JTextField) tf.getComponent();
		// Any key release, including navigation keys, marks the configuration dirty.
		machineNameField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				dirtyListener.setDirty(true);
			}
		});
		JPanel wrapperPanel=new JPanel(new GridLayout(1,1));
		wrapperPanel.add(machineNameField);
		SwingUtil.setHeight(machineNameField, QuaneVikLookAndFeel.scale(36));
		wrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 5, 0));
		
		contentPanel.addContent(wrapperPanel, Language.get("THIS_COMPUTERS_NAME"));
		
		
		
		final GbPanel rightButtonPanel=new GbPanel();
		// Propagates background changes to the button column so that setBackgroundColours also
		// colours the nested panel.
		final GbPanel urlp=new GbPanel(){
			public void setBackground(Color bg) {
				super.setBackground(bg);
				rightButtonPanel.setBackground(bg);
			}
		};
		urlp.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 5, 0));
		serversList=new JList(serversModel);
		// The tooltip follows the row under the pointer; on an empty list locationToIndex gives -1
		// and the tooltip is left unchanged.
		serversList.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				int index=serversList.locationToIndex(e.getPoint());
				if(index>-1){
					serversList.setToolTipText(null);
					Server s=(Server) serversModel.getElementAt(index);
					serversList.setToolTipText(s.getToolTipText());
				}
			}
		});
		serversList.setFixedCellHeight(QuaneVikLookAndFeel.scale(25));
		serversList.setCellRenderer(new ServerRenderer());
		// Remove is enabled only while a row is selected, and the group picker is refreshed
		// because it depends on the selected server.
		serversList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(serversList.getSelectedIndex()!=-1){
					deleteButton.setEnabled(true);
				}else{
					deleteButton.setEnabled(false);
				}
				updateGroupPickOption();
			}
		});
		serversList.addMouseListener(new EditAdapter());
		
		
		// A fixed height is used only in the non-tab layout.
		if(!useTabs){
			SwingUtil.setHeight(urlp, QuaneVikLookAndFeel.scale(120));
		}
		
		addButton=new JButton(Language.get("ADD"),ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		deleteButton=new JButton(Language.get("REMOVE"),ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		testButton=new JButton(Language.get("TEST"),ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
		testButton.setHorizontalAlignment(SwingConstants.LEFT);
		int rightRow=0;
		rightButtonPanel.add(addButton, 0, rightRow++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 3, 0));
		rightButtonPanel.add(deleteButton, 0, rightRow++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 3, 0));
		
		// Remove waits for a selection, and Test waits for updateEnabled to see at least one
		// server.
		deleteButton.setEnabled(false);
		testButton.setEnabled(false);
		
		addButton.setHorizontalAlignment(SwingConstants.LEFT);
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
		testButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		addButton.addActionListener(this);
		deleteButton.addActionListener(this);
		testButton.addActionListener(this);
		
		int urlColumn=0;
		// The weights of 1000 against 0 let the list take all extra space while the button column
		// keeps its natural size.
		urlp.add(new JScrollPane(serversList), urlColumn++,0,1,1,1000,1000,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0, 0, 0, 3));
		urlp.add(rightButtonPanel, urlColumn++,0,1,1,0,10,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(0, 3, 0, 0));
		// Test is added after Add and Remove, so it lands in row 2 with a larger top gap, and only
		// when testing is possible.
		if(fileAccess){
			rightButtonPanel.add(testButton, 0, rightRow++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10, 0, 3, 0));
		}	
		contentPanel.addContent(urlp, Language.get("SIMPLEGATEWAY_SERVERS"));
		
		urlp.setPreferredSize(urlp.getMinimumSize());
		simpleGatewayGroupUI=new SimpleGatewayGroupUI(SwingUtil.getRootPaneContainer(rootComponent),"", dirtyListener);
		
		final GbPanel groupWrapper=new GbPanel(){
			public void setBackground(Color bg) {
				super.setBackground(bg);
				simpleGatewayGroupUI.setBackground(bg);
			}
		};
		groupWrapper.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 5, 0));
		int groupColumn=0;
		groupWrapper.add(simpleGatewayGroupUI.getRootComponent(), groupColumn++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		// The group row is fixed at its minimum height plus 20 scaled pixels.
		SwingUtil.setHeight(groupWrapper, groupWrapper.getMinimumSize().height+QuaneVikLookAndFeel.scale(20));
		
		final GbPanel onOffWrapper=new GbPanel(new ScaledInsets(3,0,3,0));
		serviceStatusLabel=new JLabel();
		switchStatusButton=new JButton();
		// The status text is posted to the event thread, so the label and button stay empty until
		// that runnable runs.
		setStatusNotRunning();
		switchStatusButton.addActionListener(this);
	
		onOffWrapper.add(serviceStatusLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		onOffWrapper.add(switchStatusButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST,GridBagConstraints.NONE);
		
		final GbPanel shortcutsWrapper=new GbPanel(new ScaledInsets(5,0,5,0));
		shortcutsBox=new JCheckBox(Language.get("INSTALL_SHORTCUTS_CHECKBOX"));
		shortcutsBox.setSelected(true);
		shortcutsBox.addActionListener(this);
		shortcutsWrapper.add(shortcutsBox, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		if(showSilentInstall){
		    silentInstallBox=new JCheckBox(Language.get("SILENT_INSTALL"));
		    silentInstallBox.setSelected(false);
		    silentInstallBox.addActionListener(this);
		    shortcutsWrapper.add(silentInstallBox, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		}

		contentPanel.addContent(groupWrapper, Language.get("GROUP_PANEL_TITLE"));
		// In tab mode only one extra row is added: the service on/off row with file access,
		// otherwise the shortcuts and silent install row. Without tabs neither row is shown.
		if(useTabs){
			if (fileAccess){
				contentPanel.addContent(onOffWrapper, null);
			}else{
				contentPanel.addContent(shortcutsWrapper, null);
			}
		}
		
		contentPanel.addVerticalFiller();
		
		contentPanel.setBackgroundColours();
		
		
		// Gives the action buttons one common width so the right-hand column lines up.
		SwingUtil.setSizesToWidest(new JComponent[]{switchStatusButton,addButton,deleteButton,testButton});
	}
	
	/**
	 * Passes the selected server, or the only server when just one exists, together with the total
	 * count.
	 */
	private void updateGroupPickOption() {
		Server selectedSerlver=getSelectedServerOrFirstOption();
		simpleGatewayGroupUI.setSelectedServer(selectedSerlver, serversModel.getSize());
	}

	/**
	 * With file access, a server still being checked shows the animated arrow and a finished one
	 * shows ok or warning from canConnect. Without file access no icon is set. A single animated
	 * icon instance is shared by all rows.
	 */
	class ServerRenderer extends DefaultListCellRenderer{
		ArrowAnimatedIcon icon=new ArrowAnimatedIcon();
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus){
			Component c=super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel l=(JLabel) c;
			Server s=(Server) value;
			if(fileAccess){
				if(!s.isBeingChecked()){
					if(s.canConnect()){
						l.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
					}else{
						l.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
					}
				}else{
					l.setIcon(icon);
				}
			}else{
				l.setIcon(null);
			}
			return c;
		}
	}
	
	/**
	 * A double-click opens the address dialog prefilled with the selected server's URL. Only a
	 * non-empty result that differs from the old URL replaces it, with a null recovery key, and
	 * triggers a retest and a list-change notice. The dirty flag is set even when the dialog is
	 * cancelled.
	 */
	class EditAdapter extends MouseAdapter{
		
		@Override
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount()==2){
				Server server=(Server) serversList.getSelectedValue();
				if(server==null){
					return;
				}
				String oldURL=server.getFullURL();
				final ServerProtocolChoicePanel spcp=new ServerProtocolChoicePanel(supportsUDP,server.getFullURL());
				if(Switches.SH_sgUrlDialogGrabFocusAsync)AsyncFocusGrabber.grabFor(spcp.getFocusComponent());
				if(SHOptionPane.showOkCancelPanelDialog(SwingUtil.getParentFrame(rootComponent), spcp.getRootComponent(), Language.get("SIMPLEGATEWAY_SERVER"), Language.get("DONE"), Language.get("CANCEL"))){
					String output=spcp.getFullAddress();
					if(output.length()>0){
						if(!output.startsWith("http://")&&!output.startsWith("https://")&&!output.startsWith("udp://")){
							output="http://"+output;
						}
						if(!output.equals(oldURL)){
							server.setURL(output,null);
							
							if(fileAccess)
								new URLTester(server,SGServersPanel.this).start();
							
							dirtyListener.machineListChanged();
						}
					}
				}
				dirtyListener.setDirty(true);
			}
			
		}
	}
	
	/**
	 * Always true.
	 */
	public boolean canSave() {
		return true;
	}
	
	/**
	 * Posts to the event thread so it can be called from any thread; the HTML label shows the
	 * running state in green bold, and the button offers Stop.
	 */
	public void setStatusRunning(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String label=Language.get("SG_SERVICE_STATUS_LABEL");
				label+=" <font color=#28AB00><B>"+Language.get("SG_SERVICE_RUNNING")+"</B></font>";
				serviceStatusLabel.setText("<html>"+label+"</html>");
				switchStatusButton.setText(Language.get("SG_SERVICE_STOP_LABEL"));
				switchStatusButton.setEnabled(true);
				serviceStatusLabel.repaint();
				switchStatusButton.repaint();
			}
		});
		
	}
	/**
	 * Same as setStatusRunning, but shows a red not-running state and offers Start.
	 */
	public void setStatusNotRunning(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String label=Language.get("SG_SERVICE_STATUS_LABEL");
				label+=" <font color=#A22A0A><B>"+Language.get("SG_SERVICE_NOT_RUNNING")+"</B></font>";
				serviceStatusLabel.setText("<html>"+label+"</html>");
				switchStatusButton.setText(Language.get("SG_SERVICE_START_LABEL"));
				switchStatusButton.setEnabled(true);
				serviceStatusLabel.repaint();
				switchStatusButton.repaint();
			}
		});
		
	}
	/**
	 * Event suppression is lifted in the finally block even if loading throws. A null config only
	 * clears the list and still applies the checkbox values. A name such as "a/b/PC1" splits at
	 * the last slash into group "a/b" and field text "PC1".
	 */
	public void loadFrom(SimpleGatewayConfig config,boolean allowSilent,boolean installShortcuts) {
		dirtyListener.setIgnoreEvents(true);
		try{
			serversModel.clear();
			if(config!=null){
				String[] configURLs=config.getRawURLs();
				if(configURLs!=null){
					for(String url:configURLs){
						Server s=new Server();
						s.setURL(url,config.getUrlRecoveryKey(url));
						System.out.println("[SimpleGatewayServiceConfigure] Loaded config "+s+" - "+s.isUDP());
						serversModel.addElement(s);
					}
				}
				String machineName=config.getName();
				// A name without a slash clears any group selection.
				if(machineName.indexOf('/')==-1){
					//Not in a group:
					simpleGatewayGroupUI.clear();
					if(machineName.equals("AUTODETECT")){
						machineNameField.setText("");
					}else{
						machineNameField.setText(machineName);
					}
					
				}else{
					//In a group!
					int lastSlash=machineName.lastIndexOf('/');
					String groupPrefix=machineName.substring(0,lastSlash);
					String nameSuffix=machineName.substring(lastSlash+1);
					machineNameField.setText(nameSuffix);
					simpleGatewayGroupUI.setGroupString(groupPrefix);
				}
			}
			
			// Null when silent install is hidden, so allowSilent is then ignored.
			if(silentInstallBox!=null){
				silentInstallBox.setSelected(allowSilent);
			}
			
			if(shortcutsBox!=null){
				shortcutsBox.setSelected(installShortcuts);
			}
		
			// Issued while events are suppressed, so the listener can refresh from the new list
			// without the load counting as a user edit.
			dirtyListener.machineListChanged();
		}finally{
			dirtyListener.setIgnoreEvents(false);
		}
	}

	/**
	 * The group string is concatenated straight before the name, so any separator must come from
	 * getGroupsAsString. The name and the URLs are saved in separate try blocks, so a failure in
	 * one still lets the other be written, each with its own error dialog.
	 */
	public void saveTo(SimpleGatewayConfig config) {
		try{
			String prefix=simpleGatewayGroupUI.getGroupsAsString();
			if(machineNameField.getText().length()==0){
				config.setName(prefix+"AUTODETECT");
			}else{
				config.setName(prefix+machineNameField.getText());
			}
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(getRootComponent(), Language.get("CONFIG_ERROR_COMPUTER_NAME"), Language.get("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
		
		try{
			ArrayList<String> urls=new ArrayList<String>();
			for(int i=0;i<serversModel.getSize();i++){
				Server server=(Server) serversModel.getElementAt(i);
				urls.add(server.getFullURL());
				// Recovery keys are stored per full URL, so two entries with the same URL share
				// one key entry and the later one wins.
				config.setUrlRecoveryKey(server.getFullURL(), server.getRecoveryKey());
			}
			config.setURLs(urls.toArray(new String[0]));
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(getRootComponent(), Language.get("CONFIG_ERROR_SG_SERVERS"), Language.get("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public Server getFirstServerInList() {
		if(serversModel.size()==0){
			return null;
		}else{
			return (Server) serversModel.get(0);
		}
	}
	
	

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o=e.getSource();
		if(o==switchStatusButton){
			dirtyListener.switchServiceState();
		}else if(o==shortcutsBox){
			dirtyListener.setDirty(true);
		}else if(o==silentInstallBox){
			dirtyListener.setDirty(true);
		}else if(o==addButton){
			final ServerProtocolChoicePanel spcp=new ServerProtocolChoicePanel(supportsUDP);
			if(Switches.SH_sgUrlDialogGrabFocusAsync)AsyncFocusGrabber.grabFor(spcp.getFocusComponent());
			if(SHOptionPane.showOkCancelPanelDialog(SwingUtil.getParentFrame(rootComponent), spcp.getRootComponent(), Language.get("SIMPLEGATEWAY_SERVER"), Language.get("MIGRATE_ADD"), Language.get("CANCEL"))){
				String output=spcp.getFullAddress();
				if(output.length()>0){
					if(!output.startsWith("http://")&&!output.startsWith("https://")&&!output.startsWith("udp://")){
						output="http://"+output;
					}	
					
				    		// Compares the host part of the new address against each existing
				    		// entry, ignoring case, and asks for confirmation once per match.
				    		// Answering No returns before the server is added and before the dirty
				    		// flag is set. If host extraction throws, the error is printed and the
				    		// server is still added.
				    		try{
				    			// Ask for confirmation when the same server is already in the list
				    			String myserver=URLUtil.pickServerFromURL(output,true);
				    		
				    			int size =serversModel.getSize();
				   	
				   	
				    			for (int i=0 ; i < size ; i++){
					
				    			Server serv =(Server) serversModel.get(i);
				    			String compare=URLUtil.pickServerFromURL(serv.getFullURL(),true);
							
	 
				    			if((myserver.toLowerCase().equals(compare.toLowerCase())) && ( JOptionPane.showConfirmDialog(rootComponent, Language.get("SG_WARN_SAMESERVER_MSG_1")+"\n"+Language.get("SG_WARN_SAMESERVER_MSG_2")+"\n\n"+Language.get("SG_WARN_SAMESERVER_MSG_3"), Language.get("SG_WARN_SAMESERVER_TITLE"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)){
							
				    				
				    				return;
				    			}
				    			
				    		
					
				    			}}
				    		 catch(Exception x){
				    			
				    			x.printStackTrace();
				    		}
						
					// A newly added server starts without a recovery key and is tested at once
					// when file access is on.
					Server s=new Server();
					s.setURL(output,null);
					serversModel.addElement(s);
					dirtyListener.machineListChanged();
					if(fileAccess){
						new URLTester(s,this).start();
					}
				}
			}
			dirtyListener.setDirty(true);
		}else if(o==deleteButton){
			// The change and dirty notices are sent even when no row was selected and nothing was
			// removed.
			int index=serversList.getSelectedIndex();
			if(index!=-1){
				serversModel.remove(index);
			}
			dirtyListener.machineListChanged();
			dirtyListener.setDirty(true);
		}else if(o==testButton){
			// Proxy settings are applied before the checks start, and Test stays disabled until
			// notifyTestingFinished reports that all testers are done.
			dirtyListener.setProxySettings();
			testButton.setEnabled(false);
			testURLs();
		}
	}
	
	public int getServerCount() {
		return serversModel.size();
	}

	/**
	 * Start/stop and Test are enabled only while the list has at least one server; the group
	 * picker is refreshed as well.
	 */
	public void updateEnabled() {
		switchStatusButton.setEnabled(serversModel.size()>0);
		testButton.setEnabled(serversModel.size()>0);
		testButton.repaint();
		serversList.repaint();
		switchStatusButton.repaint();
		updateGroupPickOption();
	}
	
	/**
	 * Does nothing without file access. Each server is locked while its checking flag is read and
	 * its tester started, so this loop does not start a second tester for a server that is already
	 * being checked.
	 */
	public void testURLs(){
		if(!fileAccess){
			return;
		}
		for(int i=0;i<serversModel.size();i++){
			Server s=(Server) serversModel.get(i);
			synchronized (s) {
				if(!s.isBeingChecked()){
					new URLTester(s,this).start();
				}
			}
		}
	}

	@Override
	public void notifyCheckingServer(Server server) {
		serversList.repaint();
	}

	@Override
	public void notifyServerSettingsUpdated(Server server) {
		dirtyListener.setDirty(true);
	}

	@Override
	public void notifyTestingFinished(boolean allTestersFinished) {
		if(allTestersFinished){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					testButton.setEnabled(true);
				}
			});
			
		}
		serversList.repaint();
	}

	/**
	 * Treats a missing shortcuts box as consent, so the result defaults to true.
	 */
	public boolean canInstallShortcuts() {
		return shortcutsBox==null||shortcutsBox.isSelected();
	}
	
	/**
	 * False whenever the silent install option is hidden.
	 */
	public boolean mustSilentInstall() {
	    return silentInstallBox!=null&&silentInstallBox.isSelected();
	}
	
	

	public void setSwitchButtonEnabled(boolean b) {
		switchStatusButton.setEnabled(b);
	}
	
	private Server[] getServerList(){
		int size=serversModel.getSize();
		Server[] result=new Server[size];
		for(int i=0;i<size;i++){
			result[i]=(Server) serversModel.get(i);
		}
		return result;
	}

	/**
	 * Returns the selected server; with no selection it returns the only entry when exactly one
	 * exists, otherwise null for an empty list or several unselected servers.
	 */
	public Server getSelectedServerOrFirstOption(){
		Server server=(Server) serversList.getSelectedValue();
		if(server!=null){
			return server;
		}
		
		Server[] serverList=getServerList();
		if(serverList.length==1){
			return serverList[0];
		}
		return null;
	}

	public void setSelectedGroup(String[] selectedGroup) {
		simpleGatewayGroupUI.setGroup(selectedGroup);
	}

	
	
}
