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

import java.util.ArrayList;

import javax.swing.JPopupMenu;

/**
 * Interface to allow the AccessPanel to send messages back to the AccessWindow.
 *
 */
public interface AccessPanelListener extends HierarchyPanelListener<MachineGroup, Machine>
{
	/** @param machine tech client to connect to */
	void connectToMachine(Machine machine);

	/** @param machine tech client to connect to */
	void connectToMachine(Machine machine, String password);

	/** @param machine tech client to connect to, and other params
	 * @param compress frame compression requested 
	 * @param forceNew request a new session, even if other sessions are active.
	 */
	void connectToMachine(Machine machine, String password, int sessionLevel, boolean compress, boolean forceNew);
	
	/**
	 * This is the widest connectToMachine overload. The shorter forms above take a subset of these
	 * arguments.
	 */
	void connectToMachine(Machine machine, String password, int sessionLevel, boolean compress, boolean forceNew, TechClient.PortForwardRequest isPortForwarding);


	void terminateSession(AbstractSession session);
	
	/** @param monitor true if we are to <em>stop</em> monitoring, false if we are to <em>start</em> monitoring */
	void setMonitoring(MachineSelection selection, boolean monitor);
	/**
	 * Same boolean sense as the selection overload: true stops monitoring and false starts it.
	 */
	void setMonitoring(MachineGroup mg, boolean monitor);
	/**
	 * Here the parameter is named stop, which matches the true-means-stop rule used by the other
	 * two overloads.
	 */
	void setMonitoring(Machine machine, boolean stop);
	
	/** Order to upgrade machines */
	void upgradeMachines(Machine[] machines);
	
	/** Turn on/off automatic updates for machines. */
	void setAutoUpdating(Machine[] machine, boolean autoUpdate);
	
	/** Order to show a big screenshot */
	void showBigScreenshot(Machine machine);
	
	/** Order to forget or stop machines */
	void stopOrForgetMachines(Machine[] machines);

	void setStopWhenNextOnline(Machine[] machines, boolean value);
	
	/**
	 * triggerNowMode is an int, like the one passed to runToolBoxItem.
	 */
	void setRunToolBoxWhenNextOnline(Machine[] machines, boolean value, ToolBoxItem tbi, int triggerNowMode);

	public void doWakeOnLan(Machine[] machines);
	
	/** Order to configure a remote machine */
	void configureRemoteMachine(Machine machine);
	
	void showPreconfiguredAccessApps();

	/** Configure remote notification for preconfigured access apps.
	 * Machine[] allows a notification to be applied to multiple instances */
	void configureRemoteMachinesNotification(Machine[] machines);
	
	/** Update the notification for a set of machines */
	void doRemoteMachinesNotification(Machine[] machines, String notificationText, String sound);
	
	JPopupMenu getMachineConnectionMenu(Machine machine);
	JPopupMenu getMachineConnectionMenu(Machine machine, String password);
	
	void setNotes(Machine machine, String notes);
	void setWarnings(Machine machine, String warning);
	
	/**
	 * Callers must handle Exception because it is declared. The two narrower types are listed so
	 * callers can catch them before the general case.
	 */
	byte[] getServiceLogsFor(Machine machine, String serviceName) throws TechClient.PasswordRequiredException, SecMsgDecryptionError, Exception;
	
	void testMiniSession(Machine machine);

	void setBlockMachine(Machine[] machine);
	
	/** migrate service from one group to another within machines. */
	void migrateServices(Machine[] machines, String fromGroup, String toGroup);
	
	/** Set the migration of services from one group to another for when machines are next online */
	void setMigrateWhenNextOnline(Machine[] machines, boolean doIt, String fromGroup, String toGroup);
	
	/** @return the toolbox panel object */
	ToolBox getCurrentToolBox();
	
	/** run tool box item */
	void runToolBoxItem(Machine[] machines, ToolBoxItem item, int triggerNowMode);

	void showAlertInUI(LocatedAlert alert);

	boolean isMachineFavourite(Machine machine);

	void setMachineFavourite(Machine machine, boolean favourite);

	/** Subscribe to thumbnails for the machines displayed in contents */
	void subscribeToExpensiveThumbs(ArrayList<Machine> displayedMachines);

	void changeMonitoredScreen(String serialNumber, boolean monitoredOrBlanked, boolean wrongScreensOnly);

	/**
	 * Machines are passed as String identifiers here, unlike the Machine objects used elsewhere.
	 * Callers must handle Exception.
	 */
	SessionPerformance[] getPerformanceStatsFor(String[] machines) throws Exception ;
	
	void setDetailsPanelScrollPaneEnabled(boolean enabled);

	/** if appropriate, go to this session in the history panel */
	void showInHistoryPanel(AbstractSession session);
}
