/*
 * Runs the Swing side of the customer end of a remote support session, on top of the headless
 * ServerNoGUI base. The constructor attaches a main panel and creates a technician presence
 * dialog. init then builds the chat panel, which most later callbacks use. When a technician
 * connects, an info panel is pinned above the chat, and the presence dialog tracks each
 * technician. setServerOptions and screenServerStarted both lead to showPresenceDialog, which acts
 * once both have happened. When the session ends, setFinished may fill customer and technician
 * values into a configured URL's query and open it in the browser.
 */
package com.syrorio.shelp.sdesktop.server.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerNoGUI;
import com.syrorio.sdesktop.util.ui.AvatarMap;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.types.MacOSPermissionsRequest;
import com.syrorio.shelp.customer.ui.MacOSPermissionsGuidedSetup;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.image.ClientServerSharedIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.CustomerSharedIcons;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.util.MacOSPrivacyUtil;
import com.syrorio.shelp.util.OSNotificationUtil;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.TechPresenceVisibilityDialog;
import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.utils.ScreenShareCantContinueException;
import com.syrorio.utils.nativeutils.NativeScreenUtils;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import utils.progtools.URIUtil;

import dortanix.jwutils.JWMacOS;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.RunCommandGetOutput;
import utils.progtools.net.URLParser;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.cui.types.ResultPair;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

/**
 * Most overrides call the superclass first (init, setEnabled, setFinished, setServerOptions), so
 * base state such as serverOptions and controller is in place before the GUI reacts.
 * setTechnicianConnectedStatus instead updates the chat panel before calling super.
 */
public class ServerGUI extends ServerNoGUI implements ServerController.SessionStateListener {
	
	
	/**
	 * init only hides the main component when this differs from -1.
	 */
	private int systrayImage = -1;
	
	/**
	 * Owner frame for dialogs and the frame that is raised, hidden or iconified. When null, error
	 * dialogs are skipped and the password and invitation prompts return null.
	 */
	private JFrame rpc;
	/**
	 * If null at construction, initGraphics never runs and mainpanel is never attached to
	 * anything.
	 */
	private JComponent mainComponent;
	private JPanel mainpanel = new JPanel();
	
	/**
	 * Created by the first connect-status call and kept from then on. Its technician name supplies
	 * the Technician query variable in setFinished and the match in setAvatar.
	 */
	protected TechPresenceVisibilityDialog.TechnicianInfoPanel technicianInfoPanel;
	private JTabbedPane tab_panel = new JTabbedPane();
	/**
	 * Stays null until initGraphics2 runs from init, so every method that touches it needs init to
	 * have been called first.
	 */
	private ServerChatPanel chat_panel;
	/**
	 * Only created when rpc is non-null at construction. It stays null if creation threw, so every
	 * use checks for null.
	 */
	private TechPresenceVisibilityDialog techPresenceDialog;
	private final CommonHelpUtil.RemoteSupportReconnectListener reconnectListener;
	
    /**
     * Set by screenServerStarted(). It gates showPresenceDialog and is passed to
     * openBrowserAtEndOfSession.
     */
    private boolean screenServerStarted;
	
	
	/**
	 * Only the outer panel and presence dialog are built here; the chat panel waits for init,
	 * because it needs the controller and display name.
	 */
	public ServerGUI(JFrame rpc, JComponent comp, boolean sdemoConnection, boolean remoteAccessConnection, CommonHelpUtil.RemoteSupportReconnectListener reconnectListener){
		super(sdemoConnection, remoteAccessConnection);
		
		this.rpc = rpc;
		this.reconnectListener = reconnectListener;
		
		this.mainComponent = comp;
		
		if(this.mainComponent != null){
			this.initGraphics();
			this.mainComponent.setVisible(true);
		}
		
	}
	
	public boolean isHeadless() {
		return false;
	}
	
	
	/**
	 * A ScreenShareCantContinueException only turns screen sharing off in the chat panel. Any
	 * other error shows a dialog, or is dropped silently when there is no frame.
	 */
	public void handleError(Exception e, String message, String title, Icon icon) {
		if(e instanceof ScreenShareCantContinueException) {
			this.chat_panel.toggleScreenSharing(false);
		}
		else {
			if(this.rpc != null) SHGlassOptionPane.showMessageDialog(rpc, message, title, icon);
		}
	}
	
	
	/**
	 * If both flags are set, only the accessibility permission is reset, because of the else-if.
	 * Remote access sessions open the guided setup dialog, passing 2 when accessibility is
	 * requested and 1 otherwise. Other sessions run an external command that makes the OS show its
	 * prompt.
	 */
	public void requestMacOSPermissions(MacOSPermissionsRequest request) {
		
        // Reset the permission being requested for this app's bundle so the OS asks for it again
        
        String bundleID;
        if(remoteAccessConnection) bundleID = "dortanix.osx.RemoteAccess";
        else bundleID = "dortanix.osx.RemoteSupport";
        
        if(request.requestAccessibility) MacOSPrivacyUtil.resetAccessibilityFor(bundleID);
        else if(request.requestScreenRecording) MacOSPrivacyUtil.resetScreenCaptureFor(bundleID);
		
        
        
        // Used only by the guided setup branch and the log line.
        File targetApp = JWMacOS.getDotAppLauncher();
        
        System.out.println("[ServerGUI] Launching MacOSPermissionsGuidedSetup for app (" + targetApp + ")");
        
        Icon appIcon;
        if(remoteAccessConnection) appIcon = ImageLoader.getImageIcon(CustomerSharedIcons.SH_GREEN_48);
        else appIcon = ImageLoader.getImageIcon(ClientServerSharedIcons.SH_BLUE_48);
        
        if(remoteAccessConnection) {
            MacOSPermissionsGuidedSetup.showDialog(rpc, targetApp, appIcon, (request.requestAccessibility ? 2 : 1));
        }
        else {
            // Screen recording gets its own prompt only when accessibility isn't also requested;
            // any accessibility request goes to the accessibility prompt.
            if(request.requestScreenRecording && !request.requestAccessibility){


                // The launch property supplies the launcher path that the prompt command is built
                // from.
                String launcherPath = JWLaunchProperties.getProperty("launched_from_dynprops");

                String[] commandToLaunchToShowCapturePrompt = MacOSPrivacyUtil.getCommandToLaunchToShowCapturePrompt(launcherPath, remoteAccessConnection);

                
                // The return code is discarded; the outcome of the prompt isn't checked here.
                RunCommandGetOutput.getReturnCode(commandToLaunchToShowCapturePrompt);
            }
            else if(request.requestAccessibility) {
                String launcherPath = JWLaunchProperties.getProperty("launched_from_dynprops");
                String[] commandToLaunchToShowAccessibilityPrompt = MacOSPrivacyUtil.getCommandToLaunchToShowAccessibilityPrompt(launcherPath, remoteAccessConnection);
                
                RunCommandGetOutput.getReturnCode(commandToLaunchToShowAccessibilityPrompt);
            }
        }
	}
	
	/**
	 * techUser is dereferenced for its display name even on disconnect, so callers must pass a
	 * non-null user in both cases.
	 */
	public void setTechnicianConnectedStatus(
		boolean connected, 
		BasicTechUser techUser, 
		String hostname,
		long startTime){
		
		chat_panel.setTechnicianConnectedStatus(connected);
		
		super.setTechnicianConnectedStatus(connected, techUser, hostname, startTime);
		
		Image avatar = null;
		// Avatar lookup happens only on connect; on disconnect it stays null and is unused.
		if(connected) avatar = AvatarMap.getAvatarFor(techUser.username);
		
		// A panel is built on every call, but it is used only when none exists yet.
		final TechPresenceVisibilityDialog.TechnicianInfoPanel newInfoPanel = new TechPresenceVisibilityDialog.TechnicianInfoPanel(techUser.displayName, startTime, avatar, hostname, remoteAccessConnection);
		
		// Only the first technician to report gets the pinned panel; later technicians appear only
		// in the presence dialog. The panel is added and laid out on the Swing event thread.
		if(technicianInfoPanel == null){
			technicianInfoPanel = newInfoPanel;
			SwingUtilities.invokeLater(() -> {
				mainpanel.add(technicianInfoPanel, BorderLayout.NORTH);
				mainpanel.revalidate();
				mainpanel.repaint();
			});
		}
		
		// Technicians are added on connect and removed on disconnect by display name, start time
		// and hostname, so the remove call must repeat the values used when adding.
		if(techPresenceDialog != null) {
		    if(connected) techPresenceDialog.addTechnicianInfo(techUser.displayName, startTime, avatar, hostname);
		    else techPresenceDialog.removeTechnicianInfo(techUser.displayName, startTime, hostname);
		}
		
	}
	
	public void setFinished(){
		super.setFinished();
		
		// Serialises the end-of-session work on this object.
		synchronized(this){
		if(technicianInfoPanel != null) technicianInfoPanel.setFinished();
        chat_panel.connectionTerminated();
        
        if(serverOptions != null) {

        	// No browser is opened for sdemo connections or when a reboot is expected. The options
        	// decide the rest, from whether screen sharing started and whether this is not a
        	// remote access session.
        	if(!sdemoConnection && !expectReboot) {
        		if(serverOptions.openBrowserAtEndOfSession(screenServerStarted, !remoteAccessConnection)) {
        			// Set before the URL is built, so the actions count as processed even if
        			// parsing or opening fails below.
        			processedEndOfSessionActions = true;
        			
        			try {
        				String url = serverOptions.endOfSessionURL;
        				URLParser parser = new URLParser(url);
        				String query = parser.getQuery();
        				
        				// Without a query, setQuery(null) is applied and the URL is opened
        				// otherwise unchanged.
        				if(query != null) {
        					// Replace any variables in the query
        					
        					ArrayList<String> keys = new ArrayList<String>();
        					ArrayList<String> values = new ArrayList<String>();
        					
        					// Each customer detail becomes a variable named by its key, then
        					// Technician is added. Example: query name=${N}&t=${Technician}, with
        					// detail N=A1 and panel name T7, gives name=A1&t=T7.
        					if(customer != null) for(ResultPair rp : customer.getDetails()) {
        						keys.add(rp.getKey());
        						values.add(rp.getValue());
        					}
        					
        					if(technicianInfoPanel != null) {
        						keys.add("Technician");
        						values.add(technicianInfoPanel.getTechnicianName());
        					}
        					
        					System.out.println("[QueryKeys] "  + keys);
        					System.out.println("[QueryValues] "  + values);
        					
        					query = substituteQueryValues(query, keys.toArray(new String[0]), values.toArray(new String[0]));
        				}
        				
        				parser.setQuery(query);
        				
        				URL newUrl = parser.getBestGuessURL();
        				
        				System.out.println("[ServerGUI] Attempting to open URL: " + newUrl + " constructed from " + url);
        				
						Browser.openURL(newUrl);
					}
        			catch(Throwable t) {
        				t.printStackTrace();
        			}
        		}
        	}
        	
        }
        else System.out.println("[ServerGUI] No post session actions requested.");
		
		}
		
	}
	
	
	/**
	 * keys and values must be parallel arrays of equal length, because values[j] is read for every
	 * keys[j]. A leading '?' is stripped. Pairs are split on '&', and the output is rebuilt by
	 * URIUtil.createQueryString.
	 */
	public static String substituteQueryValues(String query, String keys[], String values[]) {
		
		if(query == null) return query;
		
		if(query.startsWith("?")) query = query.substring(1);
		
		String[] parameters = query.split("&");
		
		ArrayList<String> keysList = new ArrayList<String>();
		ArrayList<String> valuesList = new ArrayList<String>();
		
		StringBuilder result = new StringBuilder();
		
	      for (String s : parameters) {
	    	  if(result.length() > 0) result.append("&");
	    	  
	          String parameter = s;
	          int equals = parameter.indexOf('=');
	          // A bare parameter such as flag is kept, with an empty value.
	          if(equals == -1) {
	        	  // Has no '='
	        	  keysList.add(s);
	        	  valuesList.add("");
	          }
	          else {
	        	  String key = parameter.substring(0, equals);
	        	  String value = parameter.substring(equals + 1);
	        	  
	        	  // Replacements run in key order over the same string, so a substituted value
	        	  // that contains a later ${key} is replaced too.
	        	  for(int j=0;j<keys.length;j++) {
	        		  value = value.replace("${" + keys[j] + "}", values[j]);
	        	  }
	        	  
	        	  // Drop parameters that still contain unresolved variables
	        	  if(!value.contains("${")) {
	        		  keysList.add(key);
	        		  valuesList.add(value);
	        	  }
	          }
	          
	      }
		
		return URIUtil.createQueryString(keysList.toArray(new String[0]), valuesList.toArray(new String[0]));
	}

	public void setEnabled(boolean b){
	    super.setEnabled(b);
	    // Chat input follows the session's enabled state.
	    chat_panel.setInputEnabled(b);
	}

	public void init(ServerController c, String displayName){
	    // A null display name is replaced with the localised default before super.init, so the
	    // chat panel always gets a name.
	    if(displayName == null) {
	    	System.out.println("Remote user display name is null, will init to a basic value");
	    	displayName = Language.get("REMOTE_USER");
	    }
		super.init(c, displayName);
		// Registering as a session state listener is skipped when there is no controller.
		if(c != null) c.addSessionStateListener(this);
		// Builds chat_panel; methods that use it depend on this call.
		initGraphics2(displayName);
		
		boolean start_minimized = false;
		// Hides the main component only outside callback-only mode, with start_minimized set and a
		// tray image present.
		if(!SimpleDesktopServer.callback_only && start_minimized && systrayImage != -1) {
			mainComponent.setVisible(false);
		}
	}
	
	
	private void initGraphics() {
		this.mainComponent.add(mainpanel);
		
		this.mainpanel.setLayout(new BorderLayout());
		
		// The presence dialog needs a frame; creation errors are printed and leave
		// techPresenceDialog null.
		if(rpc != null) {
			try {
				this.initPresenceDialog();
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	
	/**
	 * From the presence dialog's chat action: hides the dialog, then restores the main frame from
	 * minimized and shows it.
	 */
	ActionListener chatListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(rpc != null) {
			    techPresenceDialog.setVisible(false);
			    
			    if(rpc instanceof Frame) {
			        rpc.setExtendedState(JFrame.NORMAL);
			        rpc.setVisible(true);
			        
			    }

			}
		}
	};
	
	/**
	 * Passes the clicked component, if there is one, along with the quit prompt request.
	 */
	ActionListener terminateListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    JComponent c = null;
            if(e.getSource() instanceof JComponent) c = (JComponent)e.getSource();
			chat_panel.promptToQuit(true, c);
		}
	};
	
	
	

    private void initPresenceDialog() {
        
        techPresenceDialog = new TechPresenceVisibilityDialog(Language.get("REMOTE_TECHNICIAN_CONNECTED_TITLE"), remoteAccessConnection);
        
        // Wires the dialog's terminate and chat actions to the two listeners above.
        techPresenceDialog.addActionListeners(terminateListener, chatListener);

        
    }

    boolean nochat = false;

    
    public void initGraphics2(String displayName) {
		// Clears whatever mainpanel held, so each call rebuilds the chat panel from scratch.
		mainpanel.removeAll();
		mainpanel.setLayout(new BorderLayout());
		
		chat_panel = new ServerChatPanel(this, rpc, controller, displayName, nochat, remoteAccessConnection, reconnectListener);
	    chat_panel.setTitle(null);
		mainpanel.add("Center", chat_panel.getRootComponent());
		
		
		// Diagnostic logging of screen geometry only. Any failure here is printed and ignored, and
		// the physical size is logged only when native screen utilities are available.
		try{
			if(!GraphicsEnvironment.isHeadless()){
				System.out.println("************* Screen Info ***************");
		        
		        if(NativeScreenUtils.getInstance() != null) {
		            System.out.println("Physical Screen Size      : " + ScreenDimension.getPhysicalScreenSize());
		        }
		        
		        
		        
			    System.out.println("Toolkit                   : " + Toolkit.getDefaultToolkit().getScreenSize());
			    System.out.println("Toolkit Res               : " + Toolkit.getDefaultToolkit().getScreenResolution());
			    
			    System.out.println("Grapics Environment Bounds: " + GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds());
			    
			    
			    
			    
			    for(ScreenDimension sd : ScreenDimension.detectScreenDimensions()) {
			        System.out.println("ScreenDimension           : " + sd);
			    }

			    DisplayMode displayMode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();

			    // getDisplayMode can return null, so that case is logged separately.
			    if(displayMode != null) {
			        System.out.println("Display mode              : " + displayMode.getWidth() + " x " + displayMode.getHeight());
			    }
			    else System.out.println("Display mode              : NULL");
			    
			    
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	
	public void receiveMessage(SessionChatMessage message){
		if(CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] Adding message to chat panel");
		
		this.chat_panel.addMessage(message);
		
		if(CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] Bringing frame to front (if required)");
		
		// Each incoming message raises the frame unless it is already active.
		this.bringFrameToFront();
	}
	

	private void bringFrameToFront() {
        try{
            // An already active frame is left alone. Any failure while raising it is caught and
            // only logged.
            if(this.rpc instanceof JFrame && this.rpc.isActive()) return;
            
            SwingUtil.frameToFront(this.rpc);
        }
        catch(Exception e){
            System.out.println("[ServerGUI] Unable to bring frame front.");
        }
    }
	
	
	public void setAvatar(final byte[] bytes, final BasicTechUser basicTechUser) {
		try {
			
			chat_panel.setAvatar(bytes, basicTechUser);
			
			Image technicianAvatar = null;
			
            try {
                // ImageIO.read returns null when no reader understands the bytes. That case, null
                // bytes and decode errors all fall back to the default avatar.
                if(null != bytes) technicianAvatar = ImageIO.read(new ByteArrayInputStream(bytes));
            } 
            catch (Throwable t){
                t.printStackTrace();
            }
            
            if(technicianAvatar == null) {
            	technicianAvatar = ImageLoader.getAsImage(ClientBaseIcons.AVATAR_DEFAULT);
            }
			
            System.out.println("[ServerGUI] Set avatar in map for " + basicTechUser);
            
			// The presence dialog matches technicians by display name.
			if(techPresenceDialog != null) techPresenceDialog.updateTechnicianAvatar(basicTechUser.displayName, technicianAvatar);

			// The pinned panel is updated only when it shows this technician, because it belongs
			// to the first technician only.
			if(technicianInfoPanel != null && technicianInfoPanel.getTechnicianName().equals(basicTechUser.displayName)) {
			    System.out.println("[ServerGUI] Setting avatar in technician info panel");
			    
				technicianInfoPanel.setAvatar(technicianAvatar);
			}
            
			
		}
		catch(Throwable t) {
			System.out.println("[ServerGUI] Unable to set avatar for technician.");
			t.printStackTrace();
		}
		
	}
	
	/**
	 * One-shot flag: after the first evaluation that passes the guard, the dialog is never
	 * evaluated again.
	 */
	private boolean handledPresenceDialog = false;
	
	/**
	 * Options may arrive before or after the screen server starts; showPresenceDialog runs from
	 * both paths.
	 */
	public void setServerOptions(ServerOptions serverOptions) {
		super.setServerOptions(serverOptions);
		this.showPresenceDialog();
	}
	
	private void showPresenceDialog() {
    	
	    System.out.println("[ServerGUI] Show presence dialog (" + (serverOptions == null) + ", " + handledPresenceDialog + ", " + screenServerStarted + ")");
	    
	    // Both serverOptions and a started screen server are required, so whichever arrives last
	    // triggers this. The flag is set before the checks below, so an early return still uses up
	    // the single evaluation.
	    if(serverOptions == null || handledPresenceDialog || !screenServerStarted) return;
	    handledPresenceDialog = true;
	    
	    if(serverOptions != null && serverOptions.showTechPresenceDialog) {
        
            // Remote work sessions never show the dialog, and hide it if it is showing.
            if(controller != null && controller.isRemoteWorkConnection()) {
                System.out.println("[ServerGUI] Won't show tech presence dialog in a remote work session");
                if(techPresenceDialog != null) techPresenceDialog.setVisible(false);
                return;
            }
	        
            if(controller == null) System.out.println("[ServerGUI] Controller does not appear to be setup just yet");
            
            if(techPresenceDialog != null && !techPresenceDialog.isVisible()) {
                
                // The dialog is skipped when the main frame is already visible.
                if(rpc != null && (rpc instanceof Frame) && ((Frame)rpc).isVisible()) {
                    // Main frame is already visible. 
                    return;
                }
                
                SwingUtilities.invokeLater(() -> {
                    techPresenceDialog.setVisible(true);
                    techPresenceDialog.repaint();
                });
            }
        }
        
	}
	
	
	
	public void alertUser(){
		this.bringFrameToFront();
		this.chat_panel.scrollToBottom();
		this.chat_panel.highlightLastMessage();
		
		if(this.rpc != null && (this.rpc instanceof Frame)) {
			Frame frame = (Frame)this.rpc;
			
			String frameTitle = frame.getTitle();
			
			// The OS notification reuses the frame title; a beep follows in every case.
			OSNotificationUtil.notifyUser(frameTitle, 3);
		}
		
		SHSounds.INSTANCE.play(SHSounds.INSTANCE.beep);
	}
	
	public void setTechnicianIsTyping(String displayName) {
		// Names are cut to 40 characters. For example, a 50-character name shows its first 40
		// characters followed by the localised typing text and "...".
		if(displayName.length() > 40) displayName = displayName.substring(0, 40);
		
		this.chat_panel.updateIsTyping(displayName + " " + Language.get("IS_TYPING") + "...");
	}
	

    /**
     * Returns true when the close was handled by hiding or iconifying the frame. Returns false
     * when not connected, or when neither the presence-dialog option nor the simple gateway
     * applies. rpc is used without a null check, so a frame must exist here.
     */
    public boolean requestWindowClose() {
    	System.out.println("[ServerGUI] Attempting to handle window close request (" + this.isConnected() + ")");
    	
    	if(!this.isConnected()) return false;
    	
        if(serverOptions != null && serverOptions.showTechPresenceDialog) {
            // With the presence dialog enabled, closing hides the frame and shows the dialog in
            // its place.
            this.rpc.setVisible(false);

            if(techPresenceDialog != null) {
                SwingUtilities.invokeLater(() -> {
                    techPresenceDialog.setVisible(true);
                    techPresenceDialog.repaint();
                });
            }
            
            return true;
        }
        else if(RemoteClientManagement.isSimpleGateway()) {
            this.rpc.setExtendedState(JFrame.ICONIFIED);
            return true;
        }

        return false;
    }
    
    public String getNewQueuePassword() {
        
        // Returns the entered text. Without a frame it returns null.
        if(this.rpc != null) {
            String message = "<html>" + Language.get("QUEUE_PASSWORD_INCORRECT_MSG") + "</html>";
            String title = Language.get("QUEUE_PASSWORD_INCORRECT_TITLE");
            
            return SHGlassOptionPane.showInputDialog(this.rpc, message, title, ImageLoader.getImageIcon(ClientSharedIcons.ADMIN_PASSWORD_DIALOG), Language.get("CONNECT"), null);
        }
        
        return null;
    
    }

    public String getInvitationID(ConnectionSettings cSettings) {

        // Returns null, and the customer waits in the support queue instead, when there is no
        // frame to ask on or the customer cancels.
        if(this.rpc != null) {
            String message = "<html>" + Language.getWithDefault("INVITATION_CODE_INCORRECT_MSG",
                    "Enter the code again, or cancel to wait in the queue.") + "</html>";
            String title = Language.getWithDefault("INVITATION_CODE_INCORRECT_TITLE", "Invitation code not accepted");

            // The prompt is prefilled with the invitation ID that was rejected.
            return SHGlassOptionPane.showInputDialog(this.rpc, message, title, ImageLoader.getImageIcon(ClientSharedIcons.ADMIN_PASSWORD_DIALOG), Language.get("CONNECT"), cSettings.invitationID);
        }

        return null;
    }

    public void screenServerStarted() {
        // The flag is set before showPresenceDialog runs, because that method returns early while
        // it is false.
        screenServerStarted = true;
        showPresenceDialog();
    }

	
}
