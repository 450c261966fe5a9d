/*
 * Swing front end for a remote-support server session, layering a chat panel, a technician info
 * strip and a technician presence dialog over the behaviour inherited from ServerNoGUI. The
 * constructor puts the main panel into the supplied component and, for a Frame, wires the close
 * button. init then builds the chat panel, so every method that touches chat_panel needs init to
 * have run first. Technician connect and disconnect updates feed both the info strip and the
 * presence dialog. setFinished can open a browser at an end-of-session URL whose query
 * placeholders are filled with customer details and the technician name through
 * substituteQueryValues.
 */
package com.syrorio.sdesktop.server.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.sdesktop.util.ui.AvatarMap;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.OSNotificationUtil;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.TechPresenceVisibilityDialog;
import com.syrorio.utils.NativeScreenUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;

import utils.progtools.URIUtil;
import utils.progtools.net.URLParser;
import utils.stream.StreamUtils;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;

public class ServerGUI extends ServerNoGUI {

    /**
     * Kept only to be handed to the chat panel when initGraphics2 builds it.
     */
    private final CommonHelpUtil.RemoteSupportReconnectListener reconnectListener;
    /**
     * Only read in init, where -1 keeps the main component visible.
     */
    private int systrayImage = -1;
    /**
     * Window that hosts the chat; when null, error dialogs, the presence dialog and frame handling
     * are all skipped.
     */
    private RootPaneContainer rpc;
    private JComponent mainComponent;
    private JPanel mainpanel;
    /**
     * Set on the first technician status update and never replaced afterwards, so it always shows
     * the first technician reported.
     */
    protected TechPresenceVisibilityDialog.TechnicianInfoPanel technicianInfoPanel;
    /**
     * Only used by setDirty to look up and retitle a tab.
     */
    private JTabbedPane tab_panel;
    private ServerChatPanel chat_panel;
    /**
     * Created only when a host window exists, so every use checks it for null.
     */
    private TechPresenceVisibilityDialog techPresenceDialog;


    /**
     * Graphics are built only when comp is non-null; with a null comp, getFrame returns null and
     * no close handling or presence dialog is set up.
     */
    public ServerGUI(RootPaneContainer rpc, JComponent comp, boolean sdemoConnection, boolean remoteAccessConnection, CommonHelpUtil.RemoteSupportReconnectListener reconnectListener) {
        super(sdemoConnection, remoteAccessConnection);
        tab_panel = new JTabbedPane();
        mainpanel = new JPanel();

        this.rpc = rpc;

        this.reconnectListener = reconnectListener;

        this.mainComponent = comp;

        if (mainComponent != null) {
            initGraphics();
            mainComponent.setVisible(true);
        }
    }

    @Override
    public boolean isHeadless() {
        return false;
    }

    /**
     * The exception is ignored and only the message is shown, as a glass-pane dialog over the host
     * window; nothing is shown without a host window.
     */
    protected void handleError(Exception e, String message, String title, ImageIcon icon) {
        if (rpc != null) {
            SHGlassOptionPane.showMessageDialog(rpc, message, title, icon);
        }
    }

    @Override
    public void setTechnicianConnectedStatus(boolean connected, String name, String hostname, long startTime){
        super.setTechnicianConnectedStatus(connected, name, hostname, startTime);
        Image avatar = null;
        if (connected){
            avatar = AvatarMap.getAvatarFor(name);
        }
        TechPresenceVisibilityDialog.TechnicianInfoPanel newInfoPanel = new TechPresenceVisibilityDialog.TechnicianInfoPanel(name, startTime, avatar, hostname, remoteAccessConnection);
        if (technicianInfoPanel == null){
            //Only show one!
            technicianInfoPanel = newInfoPanel;
            mainpanel.add(technicianInfoPanel, BorderLayout.NORTH);
        }

        // The presence dialog tracks each technician separately, adding on connect and removing on
        // disconnect by name, start time and hostname.
        if (connected) {
            if (techPresenceDialog != null){
                techPresenceDialog.addTechnicianInfo(name, startTime, avatar, hostname);
            }
        } else {
            if (techPresenceDialog != null){
                techPresenceDialog.removeTechnicianInfo(name, startTime, hostname);
            }
        }
    }

    @Override
    public void setFinished() {
        super.setFinished();
        // Locks on this instance so the end-of-session work is not run concurrently for the same
        // GUI; chat_panel must already exist, so init has to have run.
        synchronized (this) {
            if (technicianInfoPanel != null){
                technicianInfoPanel.setFinished();
            }
            this.chat_panel.connectionTerminated();
            if (serverOptions != null) {
                // The browser opens only outside demo sessions, when no reboot is expected, and
                // when the options ask for it (the argument is true for non-remote-access
                // sessions); the flag is set before the attempt, so a failed attempt still counts
                // as processed.
                if ((!sdemoConnection) && (!expectReboot) && serverOptions.openBrowserAtEndOfSession(!remoteAccessConnection)) {
                    processedEndOfSessionActions = true;
                    try {
                        String url = serverOptions.endOfSessionURL;
                        URLParser parser = new URLParser(url);
                        String query = parser.getQuery();
                        // With no query in the URL, substitution is skipped and the null query is
                        // passed straight back to the parser.
                        if (query != null) {
                            ArrayList<String> keys = new ArrayList<>();
                            ArrayList<String> values = new ArrayList<>();
                            if (customer != null) {
                                //Add Customer information
                                Collections.addAll(keys, customer.getDetailsKeys());
                                Collections.addAll(values, customer.getDetailsValues());
                            }
                            //Add Technician Name
                            if (technicianInfoPanel != null) {
                                keys.add("Technician");
                                values.add(technicianInfoPanel.getTechnicianName());
                            }
                            System.out.println("[QueryKeys] " + keys);
                            System.out.println("[QueryValues] " + values);
                            // Keys and values stay paired by index: customer details first, then
                            // "Technician"; a URL value ${Technician} therefore becomes the name
                            // from the info panel.
                            query = substituteQueryValues(query, keys.toArray(new String[0]), values.toArray(new String[0]));
                        }
                        parser.setQuery(query);
                        URL newUrl = parser.getBestGuessURL();
                        System.out.println("[ServerGUI] Attempting to open URL: " + newUrl + " constructed from " + url);
                        Browser.openURL(newUrl);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                System.out.println("[ServerGUI] No post session actions requested.");
            }
        }
    }

    /**
     * Replaces ${key} placeholders in the query values; parameters that still
     * contain an unresolved placeholder are dropped.
     */
    public static String substituteQueryValues(String query, String[] keys, String[] values){
        // A leading "?" is stripped and the query is split on "&". For
        // "?name=${Technician}&id=${Ref}&flag" with keys [Technician] and values [George], name
        // becomes George, id still holds a placeholder and is dropped, and flag is kept with an
        // empty value. A null query is returned unchanged. values must be at least as long as
        // keys, or indexing it throws.
        if (query != null){
            if (query.startsWith("?")){
                query = query.substring(1);
            }
            String[] parameters = query.split("&");
            ArrayList<String> keysList = new ArrayList<>();
            ArrayList<String> valuesList = new ArrayList<>();
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < parameters.length; i++){
                if (result.length() > 0){
                    result.append("&");
                }
                String parameter = parameters[i];
                // Only the first '=' separates key from value, so a value may itself contain '='.
                int equals = parameter.indexOf('=');
                if (equals == -1){
                    keysList.add(parameters[i]);
                    // keep keys and values aligned by index
                    valuesList.add("");
                } else {
                    String key = parameter.substring(0, equals);
                    String value = parameter.substring(equals+1);
                    for (int j = 0; j < keys.length; j++){
                        // Placeholders are replaced in key order with literal text, so a
                        // substituted value containing ${...} can be replaced again by a later
                        // key.
                        value = value.replace("${" + keys[j] + "}", values[j]);
                    }
                    // Any remaining "${" drops the whole parameter, even when it was literal text
                    // rather than an unknown key.
                    if (!value.contains("${")){
                        keysList.add(key);
                        valuesList.add(value);
                    }
                }
            }
            // The kept keys and values are handed as aligned arrays to URIUtil, which builds the
            // returned string.
            return URIUtil.createQueryString(keysList.toArray(new String[0]), valuesList.toArray(new String[0]));
        }
        return query;
    }

    /**
     * Both parent accessors return the same main component as getFrame.
     */
    @Override
    public JComponent getParentFrame() {
        return getFrame();
    }


    @Override
    public JComponent getParentComponent() {
        return getFrame();
    }

    @Override
    public JComponent getFrame() {
        return mainComponent;
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        chat_panel.setInputEnabled(b);
    }

    /**
     * Standalone harness that shows the chat in a frame, reports a connected technician, loads
     * avatar.png from the working directory, then posts 100 messages alternating between two
     * senders every 500 ms.
     */
    public static void main(String[] args) throws InterruptedException, FileNotFoundException, IOException {
        JFrame frame = new QuaneVikFrame();
        frame.setTitle("Technician Chat");
        frame.setSize(200, 300);
        JPanel panel = new JPanel(new GridLayout(1, 1));
        ServerGUI gui = new ServerGUI(frame, panel, false, false, null);
        // A null display name makes init fall back to the localized REMOTE_USER text.
        gui.init(null, null);
        frame.getContentPane().add(panel);
        frame.setVisible(true);

        try {
            gui.setTechnicianConnectedStatus(true, "George", "shimmy", System.currentTimeMillis());
            byte[] data = StreamUtils.readAllAndClose(new FileInputStream("avatar.png"));
            gui.setAvatar(data, "123", "localhost");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        new Random();
        for (int i = 0; i < 100; i++) {
            if ((i%2)==0) {
                gui.receiveMessage("This is a message " + System.currentTimeMillis(), "localhost", "localhost");
            } else {
                gui.receiveMessage("This is a message " + System.currentTimeMillis(), "server", "server");
            }
            Thread.sleep(500);
        }
    }

    @Override
    public void init(ServerController controller, String displayName) {
        // A missing display name is replaced before super.init so that both the parent and the
        // chat panel get the same value.
        if (displayName == null) {
            System.out.println("Remote user display name is null, will init to a basic value");
            displayName = Language.get("REMOTE_USER");
        }
        super.init(controller, displayName);
        // initGraphics2 runs after super.init and hands the inherited controller to the chat panel
        // it builds.
        initGraphics2(displayName);
        boolean start_minimized = false;
        //don't start minimized when running as a callback
        if ((!SimpleDesktopServer.callback_only) && start_minimized) {
            if (systrayImage != -1) {
                mainComponent.setVisible(false);
            }
        }
    }

    /**
     * Called only from the constructor, and only when a main component was supplied.
     */
    private void initGraphics() {
        mainComponent.add(mainpanel);

        mainpanel.setLayout(new BorderLayout());

        if (rpc != null){
            initPresenceDialog();
            // Close handling applies only when the host is an AWT Frame; other containers get no
            // window listener.
            if (rpc instanceof Frame) {
                Frame frame = (Frame) rpc;
                frame.addWindowListener(new WindowListener() {
                    @Override
                    public void windowOpened(WindowEvent e) {

                    }

                    @Override
                    public void windowClosing(WindowEvent e) {
                        // When the options request the presence dialog, closing the window hides
                        // the chat and shows the dialog instead; otherwise, on a gateway, it
                        // iconifies the frame.
                        if (serverOptions != null && serverOptions.showTechPresenceDialog) {
                            frame.setVisible(false);
                            if (techPresenceDialog != null) {
                                techPresenceDialog.setVisible(true);
                            }
                        } else {
                            if (ClientManagement.isSimpleGateway()) {
                                //Minimising - behaviour on 'x'
                                frame.setExtendedState(Frame.ICONIFIED);
                            }
                        }
                    }

                    @Override
                    public void windowClosed(WindowEvent e) {

                    }

                    @Override
                    public void windowIconified(WindowEvent e) {

                    }

                    @Override
                    public void windowDeiconified(WindowEvent e) {

                    }

                    @Override
                    public void windowActivated(WindowEvent e) {

                    }

                    @Override
                    public void windowDeactivated(WindowEvent e) {

                    }
                });
            }
        }
    }

    /**
     * Hides the presence dialog and restores the chat frame
     */
    ActionListener chatListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (rpc != null) {
                techPresenceDialog.setVisible(false);
                if (rpc instanceof Frame) {
                    ((Frame)rpc).setExtendedState(Frame.NORMAL);
                    ((Frame)rpc).setVisible(true);
                }
            }
        }
    };

    /**
     * Hides the chat frame and disconnects the session
     */
    ActionListener terminateListener = new ActionListener() {
        // The disconnect runs even without a host window and relies on the controller set during
        // init.
        @Override
        public void actionPerformed(ActionEvent e) {
            if (rpc != null){
                if (rpc instanceof Frame){
                    ((Frame) rpc).setVisible(false);
                }
            }
            controller.disconnect(true);
        }
    };

    private void initPresenceDialog() {
        // The dialog gets the terminate listener first and the chat listener second, matching the
        // argument order of addActionListeners.
        techPresenceDialog = new TechPresenceVisibilityDialog(Language.get("REMOTE_TECHNICIAN_CONNECTED_TITLE"), remoteAccessConnection);
        techPresenceDialog.addActionListeners(terminateListener, chatListener);
    }

    /**
     * Must be set before init, because the chat panel reads it only when initGraphics2 constructs
     * it.
     */
    boolean nochat = false;

    @Override
    public void setNoChat() {
        this.nochat = true;
    }

    public void initGraphics2(String displayName) {
        // removeAll clears everything previously added to the main panel, including any technician
        // info panel added before init.
        mainpanel.removeAll();
        mainpanel.setLayout(new BorderLayout());

        chat_panel = new ServerChatPanel(this, rpc, controller, displayName, nochat, remoteAccessConnection, reconnectListener);
        chat_panel.setTitle(null);
        // "Center" is the BorderLayout CENTER constraint, so the chat fills the area below any
        // info panel at NORTH.
        mainpanel.add("Center", chat_panel.getRootComponent());

        // Screen diagnostics are only logged, and any failure while querying the display is caught
        // so initialization still completes.
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                System.out.println("************* Screen Info ***************");
                // The physical size is printed only when the native screen utility is available.
                if (NativeScreenUtil.getInstance() != null) {
                    System.out.println("Physical Screen Size      : " + ScreenDimension.getPhysicalScreenSize());
                }
                System.out.println("Toolkit                   : " + Toolkit.getDefaultToolkit().getScreenSize());
                System.out.println("Toolkit Res               : " + Toolkit.getDefaultToolkit().getScreenResolution());
                System.out.println("Grapics Environment Bounds: " + GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds());
                DisplayMode displayMode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
                if (displayMode != null) {
                    System.out.println("Display mode: " + displayMode.getWidth() + " x " + displayMode.getHeight());
                } else {
                    System.out.println("Display mode: NULL");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void receiveMessage(String msg, String username, String hostname) {
        if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] Adding message to chat panel");
        // The message is added before the frame is raised, so it is already visible when the
        // window comes forward.
        chat_panel.addMessage(username, hostname, msg);
        if (CentralDebugging.CHAT_VERBOSE) System.out.println("[Chat] Bringing frame to front (if required)");
        bringFrameToFront();
    }

    /**
     * An already active JFrame is left alone; any failure to raise the window is only logged.
     */
    private void bringFrameToFront() {
        try {
            if (rpc instanceof JFrame){
                JFrame frame = (JFrame)rpc;
                if (frame.isActive()){
                    return;
                }
            }
            SwingUtil.frameToFront(rpc);
        } catch (Exception e){
            System.out.println("[ServerGUI] Unable to bring frame front.");
        }
    }

    /**
     * The tab title is always "ERROR?", with " **" appended when dirty; a component that is not
     * among the tabs is ignored.
     */
    public void setDirty(Component component, boolean dirty) {
        int n = tab_panel.indexOfComponent(component);
        if (n == -1) {
            return;
        }
        String name = "ERROR?";
        if (dirty) {
            name += " **";
        }
        tab_panel.setTitleAt(n, name);
    }

    @Override
    public void setAvatar(byte[] bytes, String username, String displayName) {
        try {
            this.chat_panel.setAvatar(bytes, username, displayName);
            BufferedImage technicianAvatar = ImageIO.read(new ByteArrayInputStream(bytes));
            System.out.println("[ServerGUI] Set avatar in map for " + username);
            if (this.techPresenceDialog != null) {
                techPresenceDialog.updateTechnicianAvatar(displayName, technicianAvatar);
            }
            if (this.technicianInfoPanel != null){
                if (technicianInfoPanel.getTechnicianName().equals(displayName)){
                    System.out.println("[ServerGUI] Setting avatar in technician info panel");
                    technicianInfoPanel.setAvatar(technicianAvatar);
                }
            }
        } catch (Throwable t) {
            System.out.println("[ServerGUI] Unable to set avatar for technician.");
            t.printStackTrace();
        }
    }

    @Override
    public void setServerOptions(SDesktopServerController.ServerOptions serverOptions) {
        super.setServerOptions(serverOptions);
        // The presence dialog is shown only when the option is on, the dialog exists and is
        // hidden, and the chat frame is not already visible.
        if (serverOptions.showTechPresenceDialog) {
            if (techPresenceDialog != null) {
                if (!techPresenceDialog.isVisible()){
                    if (rpc != null && rpc instanceof Frame && ((Frame)rpc).isVisible()){
                        return;
                    }
                    techPresenceDialog.setVisible(true);
                }
            }
        }
    }

    @Override
    public int getChatPanelHeight() {
        return chat_panel.getRootComponent().getHeight();
    }

    @Override
    public void alertUser() {
        this.bringFrameToFront();
        chat_panel.scrollToBottom();
        chat_panel.highlightLastMessage();
        if (rpc != null && rpc instanceof Frame){
            Frame frame = (Frame) rpc;
            String frameTitle = frame.getTitle();
            byte messageType = 3;
            OSNotificationUtil.notifyUser(frameTitle, messageType);
        }
        if (SHSounds.beep != null) {
            SHSounds.play(SHSounds.beep);
        }
    }

    @Override
    public void setTechnicianIsTyping(String displayName) {
        // Names longer than 40 characters are cut to their first 40, so a 45-character name shows
        // only its first 40 characters before the localized "is typing..." text.
        if (displayName.length() > 40) {
            displayName = displayName.substring(0, 40);
        }
        chat_panel.updateIsTyping(displayName + " " + Language.get("IS_TYPING") + "...");
    }




}
