/*
 * Manages the app tunnel (port forward) specifications shown for the selected machine and the
 * tunnel sessions opened from them. Unpinned specifications are stored locally in TechProperties
 * under a per-machine key as a Base64-encoded Message. Pinned ones are fetched from and sent to
 * the server through TechClient. setSelectedMachine queues run() on a fetch pool, which loads both
 * lists and hands them to initWith on the Swing thread to rebuild every row. The add, delete and
 * pin operations edit the two lists, rebuild, and are persisted by save. AppTunnelMessageListener
 * receives session events, finds the matching AppTunnelItem under the currentAppTunnelItems lock,
 * and can launch a local command once the tunnel's local port is known.
 */
package com.syrorio.shelp.tech.portforward;

import com.syrorio.shelp.common.GenericVariableUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientIPCHandler;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelTarget;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.util.RemoteMachinePasswordDialog;
import com.syrorio.utils.TrialUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import valriza.message.Message;
import valriza.message.MessageUtils;
import valriza.progtools.ProcessPrinter;
import valriza.string.encoding.Base64;

import utils.progtools.OnDemandThreadPool;
import utils.swing.SwingUtil;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Serves as the ActionListener for the "new" button and as the Runnable fetch job that
 * setSelectedMachine queues on specificationFetcherPool.
 */
public class AppTunnelUI implements ActionListener, Runnable {

    private final AccessPanelListener accessPanelListener;
    private JPanel rootComponent = new JPanel(new BorderLayout());
    /**
     * Its children are cleared and re-added by setHasContents on each rebuild, so it is empty
     * until the first initWith.
     */
    private JPanel titleBar = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));

    private JButton newPortForwardConfig = new JButton(Language.get("PF_NEW"), ImageLoader.getImageIcon(TechnicianIcons.ADD));

    private GbPanel techPortForwardListPanel = new GbPanel();
    /**
     * initWith adds rows through this wrapper and then revalidates the wrapped GbPanel, which is
     * the component actually placed in cardContent.
     */
    private StrippedContentPanel techPortForwardList = new SHStrippedContentPanel(techPortForwardListPanel, false);

    private GbPanel pinnedPortForwardListPanel = new GbPanel();
    private StrippedContentPanel pinnedPortForwardList = new SHStrippedContentPanel(pinnedPortForwardListPanel, false);

    /**
     * Unpinned specifications. setSpecificationPinned moves a specification between this list and
     * currentPinnedSpecifications, so it is not added to both.
     */
    private ArrayList<AppTunnelSpecification> currentTechSpecifications = new ArrayList<>();
    private ArrayList<AppTunnelSpecification> currentPinnedSpecifications = new ArrayList<>();
    /**
     * Guarded by its own monitor because listeners read it from session threads through getItem
     * while initWith clears and refills it.
     */
    private final ArrayList<AppTunnelItem> currentAppTunnelItems = new ArrayList<>();

    /**
     * Read by run(), which snapshots it, and by the listeners, which compare it with their own
     * machine before touching any row.
     */
    public Machine machine;

    private JLabel titleLabel = new JLabel(Language.get("PF_TITLE"));
    private JLabel desc = new JLabel(Language.get("PF_DESC"));
    private JLabel pinnedTitle;
    private JScrollPane scroller;
    /**
     * Only this pool is set to dump old jobs when its buffer fills; a stale fetch that still
     * completes is dropped by the machine check in run().
     */
    private OnDemandThreadPool specificationFetcherPool = new OnDemandThreadPool("AppTunnelFetcher", 5, 5, 5);
    private OnDemandThreadPool specificationSaver = new OnDemandThreadPool("AppTunnelSaver", 5, 5, 5);

    public AppTunnelUI(AccessPanelListener accessPanelListener) {
        this.accessPanelListener = accessPanelListener;
        specificationFetcherPool.setDumpOldJobsOnBufferMaxed(true);
        initUI();
    }

    private void initUI() {

        rootComponent.add(titleBar, BorderLayout.NORTH);
        GbPanel cardContent = new GbPanel();

        pinnedTitle = new JLabel(Language.get("PF_PINNED_TITLE"));
        pinnedTitle.setFont(SHStyle.largeFont);
        pinnedTitle.setBorder(SHBorderFactory.createEmptyBorder(20, 5, 5, 0));

        JPanel footer = new JPanel();
        cardContent.add(techPortForwardListPanel, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        cardContent.add(pinnedTitle, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        cardContent.add(pinnedPortForwardListPanel, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        cardContent.add(footer, 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        rootComponent.add(cardContent, BorderLayout.CENTER);
        titleLabel.setFont(SHStyle.largeFont);

        newPortForwardConfig.addActionListener(this);

        // Reporting the preferred size as the minimum stops layouts that honour minimum sizes from
        // squeezing the scroll pane below its content.
        scroller = new JScrollPane(rootComponent) {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        scroller.setBorder(SHBorderFactory.createEmptyBorder());
    }

    /**
     * Chooses between two title layouts. With no specifications, the title, description and button
     * are stacked. Otherwise the title sits with the button on the right and the description is
     * dropped. removeAll comes first so repeated calls do not pile up components.
     */
    private void setHasContents(boolean hasContents) {
        SwingUtilities.invokeLater(() -> {
            titleBar.removeAll();
            JPanel buttons = new JPanel(new ScaledFlowLayout());
            buttons.add(newPortForwardConfig);
            if (!hasContents) {
                titleBar.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 0, 0));
                titleBar.add(titleLabel, BorderLayout.NORTH);
                titleBar.add(desc, BorderLayout.CENTER);
                titleBar.add(buttons, BorderLayout.SOUTH);
            } else {
                titleBar.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 0));
                titleBar.add(titleLabel, BorderLayout.CENTER);
                titleBar.add(buttons, BorderLayout.EAST);
            }
            titleBar.revalidate();
            titleBar.repaint();
        });
    }

    /**
     * Rebuilds both lists from scratch. It needs machine to be non-null, since it looks up
     * existing listeners by its ID so that open sessions are handed to the new rows. Example: two
     * tech specs and none pinned gives hasContents true while the pinned title and panel are
     * hidden.
     */
    public void initWith(ArrayList<AppTunnelSpecification> techSpecifications,ArrayList<AppTunnelSpecification> pinnedSpecifications) {
        setHasContents(techSpecifications.size()>0||pinnedSpecifications.size()>0);

        boolean havePinned=pinnedSpecifications.size()>0;
        pinnedTitle.setVisible(havePinned);
        pinnedPortForwardListPanel.setVisible(havePinned);

        // Copies are stored because the callers pass the current fields themselves. The loops
        // below still iterate the arguments, which are not modified here.
        currentPinnedSpecifications = new ArrayList<>(pinnedSpecifications);
        currentTechSpecifications = new ArrayList<>(techSpecifications);
        techPortForwardListPanel.removeAll();
        pinnedPortForwardListPanel.removeAll();
        AppTunnelMessageListener[] allListeners = AppTunnelUIRepository.INSTANCE.getAllListenersFor(machine.getMachineID());
        // Items are created and added while holding the lock, so getItem never sees a half-filled
        // list.
        synchronized (currentAppTunnelItems) {
            currentAppTunnelItems.clear();
            for (AppTunnelSpecification spec : techSpecifications) {
                AppTunnelItem item = new AppTunnelItem(this, spec, allListeners);
                currentAppTunnelItems.add(item);
                techPortForwardList.addContent(item.getRootComponent(), null);
            }
            for(AppTunnelSpecification spec:pinnedSpecifications) {
                AppTunnelItem item = new AppTunnelItem(this, spec, allListeners);
                currentAppTunnelItems.add(item);
                pinnedPortForwardList.addContent(item.getRootComponent(), null);
            }
        }
        // The filler and background settings are applied after all rows exist, so they cover the
        // full set.
        techPortForwardList.addVerticalFiller();
        techPortForwardList.setBackgroundColours(true);
        pinnedPortForwardList.addVerticalFiller();
        pinnedPortForwardList.setBackgroundColours(true);
        techPortForwardListPanel.revalidate();
        techPortForwardListPanel.repaint();
        pinnedPortForwardListPanel.revalidate();
        pinnedPortForwardListPanel.repaint();
    }

    /**
     * List.remove relies on equals and drops only the first equal entry from each list, then
     * rebuilds.
     */
    public void deleteSpecification(AppTunnelSpecification specification){
        currentPinnedSpecifications.remove(specification);
        currentTechSpecifications.remove(specification);
        initWith(currentTechSpecifications,currentPinnedSpecifications);
    }

    /**
     * New specifications always start in the unpinned list. The only way into the pinned list is
     * setSpecificationPinned.
     */
    public void addSpecification(AppTunnelSpecification specification){
        currentTechSpecifications.add(specification);
        initWith(currentTechSpecifications, currentPinnedSpecifications);
    }

    /**
     * Moves the spec toward the list matching isPinned. The move happens only if the spec was
     * found in the opposite list, so calling this twice does not duplicate it. The UI is rebuilt
     * either way.
     */
    public void setSpecificationPinned(AppTunnelSpecification spec){
        boolean pinned=spec.isPinned();
        if(pinned) {
            if(currentTechSpecifications.remove(spec)){
                currentPinnedSpecifications.add(spec);
            }
        }
        else{
            if(currentPinnedSpecifications.remove(spec)){
                currentTechSpecifications.add(spec);
            }
        }
        initWith(currentTechSpecifications,currentPinnedSpecifications);
    }

    public JComponent getRootComponent() {
        return scroller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Creating a tunnel is allowed when the technician is on a business or enterprise trial,
        // or when server licenses are known and allow tunnels. With no trial and a null
        // LicenseSet, the disallowed popup is shown.
        if (e.getSource() == newPortForwardConfig) {
            boolean allowed=false;
            LicenseSet licenseSet=accessPanelListener.getTechClient().getServerLicenses();
            if (TrialUtil.amTriallingBizOrEnt()) {
                allowed = true;
            }else if(licenseSet!=null){
                if(licenseSet.allowsTunnels()){
                    allowed=true;
                }
            }
            if(!allowed){
                TrialUtils.appConnectionsDisallowedPopup(SwingUtil.getRootPaneContainer(rootComponent), rootComponent, accessPanelListener.getTechClient());
            }else {
                NewServicePanel newServicePanel = new NewServicePanel(SwingUtil.getRootPaneContainer(rootComponent));

                if (newServicePanel.isOK()) {
                    CommonTCPPorts.TCPPort newService = newServicePanel.getSelectedPort();
                    // Stays 0 when there is no listener, and that 0 becomes the owner ID of the
                    // new specification.
                    int techID = 0;
                    if (accessPanelListener != null) {
                        techID = accessPanelListener.getTechClient().getTechUser().uniqueID;
                    }
                    AppTunnelSpecification spec = new AppTunnelSpecification(techID, newService.name, newService.port);
                    // Each new specification gets one default target pointing at localhost on the
                    // chosen service's port.
                    AppTunnelTarget defaultTarget = new AppTunnelTarget(spec, "localhost");
                    spec.addTarget(defaultTarget);
                    // Added before save so the local serialisation in save already contains the
                    // new, unpinned specification.
                    addSpecification(spec);
                    save(spec);
                }
            }
        }
    }

    /**
     * Runs on specificationSaver and sends a pin or unpin request for one specification.
     * Exceptions are only printed, so the local lists are not rolled back when the server call
     * fails.
     */
    class PinnedStateSaver implements Runnable{
        private final AppTunnelSpecification specThatRequestedSave;
        private final boolean pin;
        public PinnedStateSaver(AppTunnelSpecification specThatRequestedSave, boolean pin){
            this.specThatRequestedSave=specThatRequestedSave;
            this.pin=pin;
        }
        public void run(){
            try {
                if(pin) {
                    accessPanelListener.getTechClient().pinSpecificationToMachine(machine.getMachineID(), specThatRequestedSave);
                }else{
                    accessPanelListener.getTechClient().unpinSpecificationToMachine(machine.getMachineID(), specThatRequestedSave);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles three cases. A spec whose pinned flag changed is first moved between lists and its
     * flag is cleared. Any pinned spec is sent to the server again, even if only its details
     * changed. A spec that was just unpinned sends an unpin request. The local store is rewritten
     * when the pin state changed or the spec is unpinned.
     */
    public void save(AppTunnelSpecification specThatRequestedSave) {
        boolean specChangedPinnedState=specThatRequestedSave.pinnedStateChanged;
        if(specThatRequestedSave.pinnedStateChanged){
            setSpecificationPinned(specThatRequestedSave);
            specThatRequestedSave.pinnedStateChanged=false;
        }
        if(specThatRequestedSave.isPinned()) {
            specificationSaver.runAsync(new PinnedStateSaver(specThatRequestedSave, true));
            System.out.println("[AppTunnelUI] Pinned app tunnel");
        }else if(specChangedPinnedState) {
            specificationSaver.runAsync(new PinnedStateSaver(specThatRequestedSave, false));
            System.out.println("[AppTunnelUI] Unpinned app tunnel");
        }
        // Example: a spec that moves from unpinned to pinned is queued for pinning and also
        // triggers this rewrite, which now leaves it out of the local store.
        if(specChangedPinnedState || (!specThatRequestedSave.isPinned())) {
            // Save local spec
            Message m = new Message();
            // The count has to be written before the entries. Both loops use the same isPinned
            // filter, so the count matches the number of appended messages that run() reads back.
            int count = 0;
            for (AppTunnelSpecification spec : currentTechSpecifications) {
                if (!spec.isPinned()) {
                    count++;
                }
            }
            m.append(count);
            for (AppTunnelSpecification spec : currentTechSpecifications) {
                if (!spec.isPinned()) {
                    m.append(spec.toMessage());
                }
            }
            System.out.println("[AppTunnelUI] Saved " + count + " local app tunnels");
            String portForwardBase64 = Base64.INSTANCE.byteArrayToBase64(MessageUtils.messageToBytes(m));
            // The key is suffixed with the machine ID, so each machine has its own local list. The
            // value is written synchronously on the calling thread.
            TechProperties.INSTANCE.setPropAndSave(TechProperties.PORT_FORWARD_SPECIFICATIONS+"-"+machine.getMachineID(), portForwardBase64);
        }
    }

    public AccessPanelListener getAccessPanelListener() {
        return accessPanelListener;
    }

    /**
     * Selecting an equal machine again does nothing. Otherwise machine changes at once, and the
     * rows are replaced only when the queued fetch finishes.
     */
    public void setSelectedMachine(Machine machine) {
        if(this.machine!=null&&this.machine.equals(machine)){
            return;
        }
        this.machine = machine;
        specificationFetcherPool.runAsync(this);
    }

    /**
     * Note this updates the AppUIItem that is creating (for the UI)
     */
    public class AppTunnelMessageListener implements TechClient.HeadlessMessageListener {

        private final AppTunnelTarget target;
        private String sessionID;
        private Machine messageMachine;
        /**
         * Holds the latest status text shown for the session. It stays empty until the first
         * message that is not ignored.
         */
        private String lastMessage="";
        private boolean connected=false;
        private int localPort=-1;
        private TechClientIPCHandler ipcHandler;
        /**
         * Set once the local port is reported, so later status messages no longer overwrite the
         * "connected on port" text. reconnect clears it.
         */
        private boolean stopUpdatedMessages=false;

        public AppTunnelMessageListener(Machine machine, AppTunnelTarget target) {
            this.target = target;
            this.messageMachine = machine;
            AppTunnelUIRepository.INSTANCE.add(messageMachine.getMachineID(), this);
            // Attaches to the row for this specification only if that row is currently shown for
            // the same machine.
            AppTunnelItem item=getItem();
            if (item != null) {
                item.addSession(target,this);
            }
        }

        public void setSessionID(String sessionID) {
            this.sessionID = sessionID;
        }

        // Gets the App UI item under creation thats listening for active sessions
        private AppTunnelItem getItem() {
            // Returns null when the panel shows another machine or no machine. Otherwise it
            // returns the first row whose specification matches this listener's target.
            if (machine != null&& machine.getMachineID().equals(messageMachine.getMachineID())) {
                synchronized (currentAppTunnelItems) {
                    for (AppTunnelItem item : currentAppTunnelItems) {
                        if (item.isForSpec(target.getSpecification())) {
                            System.out.println("[AppTunnelUI] Found UI for specification " + item);
                            return item;
                        }
                    }
                    return null;

                }
            }
            return null;
        }

        @Override
        public void newMessage(String message) {
            // The message is kept in lastMessage before the row is told to refresh, because the
            // row reads it back through getMessage.
            if(!stopUpdatedMessages) {
                lastMessage=message;
                System.out.println("[AppTunnelUI] Received message (session: " + sessionID + " message: " + message + ")");
                AppTunnelItem item=getItem();
                if (item != null) {
                    item.updateMessage(this, target);
                }
            }else{
                System.out.println("[AppTunnelUI] [Ignored] Received message (session: " + sessionID + " message: " + message + ")");
            }
        }

        @Override
        public void sessionClosed() {
            AppTunnelUIRepository.INSTANCE.remove(messageMachine.getMachineID(), this);
            AppTunnelItem item=getItem();
            if (item != null) {
                item.sessionClosed(this, target);
            }
        }

        @Override
        public void sessionConnected() {
            this.connected=true;
            System.out.println("[AppTunnelUI] Received connected state (session: " + sessionID + ")");
            // Routed through newMessage, so the text is ignored after the local port has been
            // reported, while connected is still set.
            newMessage(Language.get("CONNECTED"));
        }

        @Override
        public void setLocalPort(int port) {
            this.connected=true;
            this.localPort=port;
            System.out.println("[AppTunnelUI] Received notification of local port (port: " + port + ")");
            // This message is sent before stopUpdatedMessages is set so it still gets through.
            // Later messages are then suppressed, and the command is launched last.
            newMessage(Language.get("CONNECTED_PORT","" + port));
            stopUpdatedMessages=true;
            launchApplication();
        }

        public int getLocalPort(){
            return localPort;
        }

        public boolean hasCommandToLaunch(){
            return target.getSpecification().useCommand();
        }

        /**
         * Does nothing unless the specification uses a command and that command is not empty. The
         * "port" variable is replaced with the local port, for example 50123. Runtime.exec splits
         * the string on whitespace. Any Throwable is logged so a launch failure does not disturb
         * the session.
         */
        public void launchApplication(){
            if(target.getSpecification().useCommand()){
                String command=target.getSpecification().getCommand();
                if(command.length()>0) {
                    command = GenericVariableUtil.substituteVariable(command, "port", Integer.toString(this.localPort));
                    System.out.println("[AppTunnelUI] Launching application "+command);
                    try {
                        Process p=Runtime.getRuntime().exec(command);
                        ProcessPrinter.printAllOutputToStdout(p);
                    }catch(Throwable t){
                        System.out.println("[AppTunnelUI] Unable to launch application "+command);
                        t.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void registerIPCHandler(TechClientIPCHandler ipcHandler) {
            this.ipcHandler=ipcHandler;
        }

        @Override
        public String getMachinePassword() {
            return RemoteMachinePasswordDialog.showPasswordDialog(rootComponent);
        }

        public String getMessage(){
            return lastMessage;
        }

        public boolean isConnected(){
            return connected;
        }

        public AppTunnelTarget getTarget(){
            return target;
        }

        public void terminate(){
            // Nothing is closed if no IPC handler has been registered yet.
            if(ipcHandler!=null) {
                ipcHandler.ipcClosed();
            }
        }

        public boolean matches(AccessSession session) {
            // Returns false until setSessionID has been called.
            return sessionID!=null&&sessionID.equals(session.getSessionID());
        }

        /**
         * Runs off the calling thread. Any Throwable from closing the old IPC handler is ignored,
         * including the case where none was registered. This same listener is passed into the new
         * request, so its repository entry and row binding carry over to the new session.
         */
        public void reconnect() {
            TechThreadPool.GENERAL.runImmediately(() -> {
                try{
                    ipcHandler.ipcClosed();
                }catch(Throwable e){
                }
                stopUpdatedMessages=false;
                getAccessPanelListener().connectToMachine(machine, null, 5, null, false, new TechClient.PortForwardRequest(target.getRemoteHost(), target.getRemotePort(), this));
                newMessage(Language.get("CONNECTING") + "...");
            });
        }

        /**
         * Compares specifications only, so any target of the same specification counts as a match.
         */
        public boolean belongsTo(AppTunnelTarget target) {
            return target.getSpecification().equals(this.target.getSpecification());
        }
    }

    /**
     * The listener is created first so it registers and attaches to its row before the connection
     * can report events. The "connecting" text is then set on it.
     */
    public void requestServiceConnection(AppTunnelTarget target) {
        AppTunnelMessageListener messageListener=new AppTunnelMessageListener(machine, target);
        getAccessPanelListener().connectToMachine(machine, null, 5, null, false, new TechClient.PortForwardRequest(target.getRemoteHost(), target.getRemotePort(), messageListener));
        messageListener.newMessage(Language.get("CONNECTING")+"...");
    }

    /**
     * The two loads sit in separate try blocks, so a corrupt local store does not stop the pinned
     * fetch, and the reverse also holds. A failure leaves that list empty or partly filled.
     */
    @Override
    public void run() {
        // Snapshotted because machine can change while this job runs. The snapshot is compared by
        // identity before the results are applied.
        Machine fetchMachine=machine;
        ArrayList<AppTunnelSpecification> techSpecifications=new ArrayList<>();
        ArrayList<AppTunnelSpecification> pinnedSpecifications=new ArrayList<>();
        try {
            String portForwardBase64 = TechProperties.INSTANCE.getProp(TechProperties.PORT_FORWARD_SPECIFICATIONS+"-"+fetchMachine.getMachineID());
            if (portForwardBase64 != null) {
                byte[] data= Base64.INSTANCE.base64ToByteArray(portForwardBase64);
                Message m=MessageUtils.bytesToMessage(data);

                // Reads the layout save writes: an int count followed by that many nested spec
                // messages. Each nested message may decode to several specifications.
                int count=m.getNextInt();
                for(int i=0;i<count;i++) {
                    Collections.addAll(techSpecifications, AppTunnelSpecification.fromMessage(m.getNextMessage()));
                }
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
        try {
            AppTunnelSpecification[] specifications=getAccessPanelListener().getTechClient().getPinnedSpecificationsFor(fetchMachine.getMachineID());
            Collections.addAll(pinnedSpecifications, specifications);
        }catch(Throwable t){
            t.printStackTrace();
        }
        SwingUtilities.invokeLater(() -> {
            // If a different Machine object was selected while fetching, these results are dropped
            // so the rows for the newer selection are not overwritten.
            if (fetchMachine == machine) {
                initWith(techSpecifications, pinnedSpecifications);
            }
        });
    }

}
