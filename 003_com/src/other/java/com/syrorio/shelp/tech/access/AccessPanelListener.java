/*
 * Declares the callbacks that an access panel makes on remote machines: opening connections,
 * ending sessions, monitoring, upgrades, stopping or forgetting machines, wake-on-LAN,
 * notifications, notes, favourites, toolbox runs and panel layout. It extends
 * HierarchyPanelListener with MachineGroup as the group type and Machine as the element type, so
 * the tree operations declared there also apply to machine groups and machines. Many actions take
 * a Machine array, so one call can act on a multi-selection.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public interface AccessPanelListener
        extends HierarchyPanelListener<MachineGroup, Machine> {
    /**
     * Each connectToMachine overload adds parameters in turn: a monitor name, then a monitor count
     * with screen-grab flags, then a port-forward request.
     */
    void connectToMachine(Machine machine);

    void connectToMachine(Machine machine,
            String monitorName
    );

    void connectToMachine(Machine m,
            String monitorName,
            int numberOfMonitors,
            boolean enableScreenGrab, boolean autoGrab
    );

    void connectToMachine(Machine machine, String monitorName, int numberOfMonitors, boolean screenGrab, boolean autoGrab, TechClient.PortForwardRequest request);

    void terminateSession(AbstractSession session);

    /**
     * Monitoring can be switched for a selection, a whole group or a single machine, each with the
     * same boolean flag.
     */
    void setMonitoring(MachineSelection machines, boolean monitor);

    void setMonitoring(MachineGroup name, boolean monitor);

    void setMonitoring(Machine name, boolean monitor);

    void upgradeMachines(Machine[] machines);

    void setAutoUpdating(Machine[] machines, boolean enable);

    void showBigScreenshot(Machine machines);

    /**
     * The forget flag chooses between the two actions in the method name for the whole array.
     */
    void stopOrForgetMachines(Machine[] machines, boolean forget);

    /**
     * Unlike stopOrForgetMachines, this takes both an enable flag and a forgetInstead flag for the
     * deferred action.
     */
    void setStopWhenNextOnline(Machine[] machines, boolean enable, boolean forgetInstead);

    /**
     * Pairs a toolbox item with an int result, the same pairing that runToolBoxItem takes.
     */
    void setRunToolBoxWhenNextOnline(Machine[] machines, boolean enable, ToolBoxItem toolBoxItem, int result);

    void doWakeOnLan(Machine[] machines);

    void configureRemoteMachine(Machine machine);

    void showPreconfiguredAccessApps();

    void configureRemoteMachinesNotification(Machine[] machines) ;

    void doRemoteMachinesNotification(Machine[] machines, String subject, String message);

    JPopupMenu getMachineConnectionMenu(Machine machine);

    /**
     * Same as the single-argument form, plus a connCode string.
     */
    JPopupMenu getMachineConnectionMenu(Machine machine, String connCode);

    void setNotes(Machine name,
            String notes);

    void setWarnings(Machine name,
            String notes);

    void testMiniSession(Machine m);

    /**
     * Returns raw bytes and takes a password. Callers must handle the password and decryption
     * failures, and the broad Exception clause means any checked exception can reach them.
     */
    byte[] getServiceLogsFor(Machine machine, String password) throws TechClient.PasswordRequiredException, SecMsgDecryptionError, Exception;

    void setBlockMachine(Machine[] machine);

    void migrateServices(Machine[] machines, String s, String s1);

    void setMigrateWhenNextOnline(Machine[] machines, boolean enable, String s, String s1);

    ToolBox getCurrentToolBox();

    void runToolBoxItem(Machine[] m, ToolBoxItem tbi, int runResult);

    void showAlertInUI(LocatedAlert a);

    boolean isMachineFavourite(Machine node);

    void setMachineFavourite(Machine node, boolean selected);

    void subscribeToExpensiveThumbs(ArrayList<Machine> machinesToGetThumbsFor);

    /**
     * The machine is passed here as a String, not a Machine, along with two platform flags.
     */
    void changeMonitoredScreen(String machine, boolean WINDOWS, boolean MAC);

    SessionPerformance[] getPerformanceStatsFor(String[] users) throws Exception;

    void setDetailsPanelScrollPaneEnabled(boolean b);

    void showInHistoryPanel(AbstractSession s);

    /**
     * hasToolRuns, getToolRuns, addToolRun and removeToolRun keep per-Machine lists of
     * ToolBoxResultWrapper objects.
     */
    boolean hasToolRuns(Machine m);
    ToolBoxResultWrapper[] getToolRuns(Machine m); 
    void addToolRun(Machine m, ToolBoxResultWrapper trw);
    void removeToolRun(Machine m, ToolBoxResultWrapper trw);
    void showToolRunDialog(Machine m, JButton btnRunToolBox);
}
