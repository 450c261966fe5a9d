package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.alerts.AlertStateManager;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.common.TechPrefsFileUtil;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.progtools.AccessLockManager;
import utils.stream.IpQuery;
import utils.string.Normaliser;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;
import utils.upnp.SimpleUPnP;

public class ProxyServer
implements
MachineChangeListener,
NodeLinkFactoryHandler,
PC,
AccessManager,
UDPListener,
UnrecognisedPacketHandler,
LossyMessageHandler,
SecureMessengerListener,SecureMessengerTransportProvider,AlertAllocationListener,NotificationRegistry.NotificationImplementor,
ProxyServerAPI
{

	public static int maxSessionsUsed = -1;
	public static int maxSessionsLic = -1;
	
	private final MachineRegistry	machineRegistry							= new MachineRegistry();
	private final MachineDB			machineDB								= new MachineDB();
	private final AlertRegistry		alertRegistry							= new AlertRegistry();
	private final ToolBoxRegistry	toolBoxRegistry							= new ToolBoxRegistry();
	
	private final ArrayList<RunPusher> runRegistry=new ArrayList<RunPusher>();
	
	private static final AccessLockManager fileLocks = new AccessLockManager( 60000L );
	
	/**
	 * Alerts are reset before the machine's info is removed, because the triggered alert IDs come
	 * from that info. If no info exists, the machine is still removed from both the registry and
	 * the database.
	 */
	public void forgetMachineByID( final String machineID ) {
		final MachineInfo info = machineDB.getInfoFor( machineID );
		if ( info != null ) {
			final ArrayList< String > triggeredAlertIDs = info.getTriggeredAlertIDs();
			for ( final String alertID : triggeredAlertIDs ) {
				final ResourceContainer resourceContainer = alertRegistry.get( alertID );
				if ( resourceContainer instanceof LocatedAlert ) {
					final LocatedAlert la = ( LocatedAlert ) resourceContainer;
					// Only alerts that resolve to a LocatedAlert are reset. IDs that no longer
					// resolve to one are passed over.
					AlertStateManager.setAlertReset( la.getID(), machineID, this, "offline machine removed" );
				}
			}
		}
		machineRegistry.removeOfflineMachine( machineID );
		machineDB.removeInfoFor( machineID );
	}

	private void appendSharedToolBoxesTo( final TechUser owner, final TechUser user, final ArrayList< ToolBoxGroup > result ) {
		if ( CentralDebugging.PX_TOOLBOX ) {
			System.out.println( "[ProxyServer] Appending toolboxes shared by " + owner );
		}
		final ToolBox toolBox = toolBoxRegistry.getToolBoxFor( owner );
		if ( toolBox == null ) {
			if ( CentralDebugging.PX_TOOLBOX ) {
				System.out.println( "[ProxyServer] No toolbox found - skipping" );
			}
		} else {
			if ( CentralDebugging.PX_TOOLBOX ) {
				System.out.println( "[ProxyServer] Toolbox contains " + toolBox.getAllItems().size() + " items" );
			}
			final Iterator<ToolBoxGroup> groupIterator = toolBox.getGroupIterator();
			while ( groupIterator.hasNext() ) {
				final ToolBoxGroup group = groupIterator.next();
				// Every group is stamped with the owner's name and ID before the permission check,
				// including groups that are then left out of the result.
				group.setSharedToolboxOwnerID( owner.displayName, owner.uniqueID );
				if ( CentralDebugging.PX_TOOLBOX )
					System.out.println( "[ProxyServer] Found a toolbox group called '" + group + "'" );
				if ( user.canUseSharedToolbox( group ) ) {
					if ( CentralDebugging.PX_TOOLBOX ) {
						System.out.println( "[ProxyServer] User can use shared toolbox." );
					}
					result.add( group );
				} else {
					if ( CentralDebugging.PX_TOOLBOX ) {
						System.out.println( "[ProxyServer] User CANNOT use shared toolbox." );
					}
				}
			}
		}
	}
	
	/**
	 * Sends one message to each machine ID in turn, pausing between sends. The thread is listed in
	 * runRegistry under conc_LOCK only while it runs.
	 */
	class RunPusher extends Thread{
		final Message machines;
		final long sleep;
		final Message toRun;
		final int sessions;
		
		public int getSessionsUsed(){
			return sessions;
		}
		
		public RunPusher(Message machines, long sleep,Message r, int sessions) {
	    	super("RunPusher");
	    	this.machines=machines;
			this.sleep=sleep;
			this.toRun=r;
			this.sessions=sessions;
		}

		public void run(){
			synchronized( conc_LOCK){
				runRegistry.add( this );
			}
			try{
				if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX ) 
					System.out.println("[MURunResponse] Asked to send request "+toRun.toPretty(PC.REFS));
				while (machines.hasNext()) {
					String machineID=machines.getNextString();
					if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX ) 
						System.out.println("[MURunResponse] Sending request to "+machineID);
					try {
						monitoring.sendMessage(machineID, this.toRun);
					} catch (Exception x) {
						x.printStackTrace();
					}
					try {
						Thread.sleep(sleep);
					} catch (Exception e) {
					}
				}
			}finally{
				synchronized( conc_LOCK){
					// Done in finally so the thread leaves runRegistry even if the loop throws.
					runRegistry.remove( this );
				}
			}
		}
	}

	private Message getKeystoreDetails(){
		return new Message(1);
	}
	
	/**
	 * Writes the received bytes unchanged. mergeProperties later reads the same file as gzip, so
	 * the data must already be gzip-compressed for a later merge to load it. Takes the same lock
	 * order as mergeProperties, technician first and then the per-file lock.
	 */
	private void saveProperties( final TechUser tech,  final Message m ) {
		final String prefix = ( String ) m.get( 0 );
		byte[] data = ( byte[] ) m.get( 1 );
		try {
			synchronized ( tech ) {
				File prefs = TechPrefsFileUtil.getPrefsFile( tech.getLogin(), prefix );
				synchronized ( fileLocks.getOnDemandLock( prefs ) ) {
					AtomicFileOutputStream fout = new AtomicFileOutputStream( prefs );
					try {
						fout.write( data );
					} finally {
						FileUtil.robustClose( fout );
					}
				}
			}
		} catch ( Throwable t ) {
			System.out.println( "Failed to store technician properties: " + t );
		}
	}
	
	
	/**
	 * Incoming keys overwrite existing ones and keys missing from the incoming set are kept, so
	 * nothing is deleted. For example, a stored {a=1,b=2} merged with {b=3,c=4} becomes
	 * {a=1,b=3,c=4}. Reading, merging and writing all happen under the per-file lock, so
	 * concurrent merges do not lose each other's keys.
	 */
	private void mergeProperties( final TechUser tech,  final Message m ) {
		final String prefix = ( String ) m.get( 0 );
		byte[] data = ( byte[] ) m.get( 1 );
		try {
			synchronized ( tech ) {
				if ( CentralDebugging.PX_VERBOSE_PROPERTY_MERGING ) System.out.println( "[PropertyMerge] Merging props for " + tech.getLogin() + ", prefix=" + prefix );
				//--
				// Serialize merge
				//--
				File prefs = TechPrefsFileUtil.getPrefsFile( tech.getLogin(), prefix );
				synchronized ( fileLocks.getOnDemandLock( prefs ) ) {
					//--
					// Create a property object out of the command
					//--
					Properties tomerge = new Properties();
					// The incoming bytes must be gzip-compressed properties. Otherwise the
					// exception is caught below and the file is left untouched.
					BufferedInputStream bin = new BufferedInputStream( new GZIPInputStream( new ByteArrayInputStream( data ) ) );
					try {
						tomerge.load( bin );
					} finally {
						FileUtil.robustClose( bin );
					}
					//--
					// Load the existing properties
					//--
					Properties master = new Properties();
					// With no existing file the merge starts from an empty set.
					if ( prefs.exists() ) {
						bin = new BufferedInputStream( new GZIPInputStream( new FileInputStream( prefs ) ) );
						try {
							master.load( bin );
						} finally {
							FileUtil.robustClose( bin );
						}
					}
					//--
					// Merge properties
					//--
					Iterator it = tomerge.keySet().iterator();
					while ( it.hasNext() ) {
						String key = ( String ) it.next();
						String val = ( String ) tomerge.get( key );
						master.put( key, val );
						if ( CentralDebugging.PX_VERBOSE_PROPERTY_MERGING ) System.out.println( "[PropertyMerge] Setting property " + key + "=" + val );
					}
					//--
					// Save the master properties
					//--
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					GZIPOutputStream zout = new GZIPOutputStream( bout );
					master.store( zout, "QuaneVik Properties (" + Normaliser.normaliseShort( prefix ) + ")" );
					// Closing writes the gzip trailer, and it must happen before toByteArray or
					// the stored file is truncated.
					zout.close();
					data = bout.toByteArray();
					//--
					// Store properties
					//--
					AtomicFileOutputStream fout = new AtomicFileOutputStream( prefs );
					try {
						fout.write( data );
					} finally {
						FileUtil.robustClose( fout );
					}
				}
			}
		} catch ( Throwable t ) {
			System.out.println( "Failed to store technician properties: " + t );
			t.printStackTrace();
		}
	}

	class ServiceNameUpdateThread extends Thread {
		private final Machine machine;
		private final MachineName name;

		public ServiceNameUpdateThread( final Machine machine, final MachineName name ) {
			super( "ServiceNameUpdateThread" );
			this.machine = machine;
			this.name = name;
			// The thread starts itself only for machines later than 4.1. For older machines no
			// rename message is ever sent. The fields are assigned before start so run sees them.
			if ( machine.isLaterThan( 4, 1 ) ) {
				start();
			}
		}

		public void run() {
			System.out.println( "[ProxyServer] Notifying " + machine.getMachineID() + " of name change." );
			try {
				final Message message = new Message( 1589706770 );
				name.toMessage( message );
				monitoring.sendMessage( machine.getMachineID(), message );
			} catch ( Throwable t ) {
				System.out.println( "[ProxyServer] WARNING: unable to update machine name" );
				t.printStackTrace();
			}
		}
		
	}
	
	// parses the servers map and sets up a port mapping for
	// each server
	private void openPortMapping() {
		 // Each key must have the form host:port and is split at the first colon. For example,
		 // "all:5500" maps port 5500 to one LAN address of this host. A port that is not a number,
		 // or a failed LAN lookup, skips that key.
		 Set<String> keys = servers.keySet();
		 
		 for (String serverPort:keys) {
			 if (serverPort != null) {
				 String server = serverPort.substring(0,serverPort.indexOf(':'));
				 String port = serverPort.substring(serverPort.indexOf(':')+1);
				 int intPort = 0;
				 try{intPort = Integer.parseInt(port);}
				 catch (NumberFormatException ex) {continue;}

				 if(server.equalsIgnoreCase("all"))
					try{server = IpQuery.getOneLanIP().getHostAddress();}
					catch (Exception e) {continue;}
				
				 SimpleUPnP.openPortToHost("QuaneVikServer", intPort, server);
				}
			}	
	}
	
	class TechnicianLogoutLog implements NodeLinkStatusListener{
		final long since;
		private final MergedTechGroup loggedInContext;
		public boolean joined=false;
		private final TechUser techUser;

		public TechnicianLogoutLog(TechUser techUser, MergedTechGroup loggedInContext, String remoteAddress) {
			this.techUser=techUser;
			this.loggedInContext = loggedInContext;
			this.remoteAddress = remoteAddress;
			since=System.currentTimeMillis();
		}

		
		private final String remoteAddress;
		public void linkOK(NodeLink nl) {}

		public void linkDown(NodeLink nl, Throwable x) {}

		/**
		 * Only linkDead counts as a logout. The logged duration is measured from when this
		 * listener was created.
		 */
		public void linkDead(NodeLink nl, String reason) {
			long elapsed=System.currentTimeMillis()-this.since;
			String formatted=new ElapsedTimeFormatter().getCompleteFormattedTime( elapsed );
				
			TechLogoutEvent techLogoutEvent = TechLogoutEvent.createEvent(this.techUser, formatted, this.remoteAddress);
			LoggingFramework.INSTANCE.logEvent(techLogoutEvent);
			
			ServerStats.INSTANCE.technicianLogout(techUser, loggedInContext);
		}

	};

	
	class TechnicianLeaveRemote implements SessionConcurrencyListener{
		private final long since;
		public boolean joined=false;
		private final TechUser techUser;
		private final String name;
		
		public TechnicianLeaveRemote(TechUser techUser, String name) {
			this.techUser=techUser;
			this.name=name;
			since=System.currentTimeMillis();
		}
		
		public void sessionEnded() {
			long elapsed=System.currentTimeMillis()-this.since;
			String formatted=new ElapsedTimeFormatter().getCompleteFormattedTime( elapsed );
				
			TechLeaveAccessSessionEvent techLeaveAccessSessionEvent = TechLeaveAccessSessionEvent.createEvent(techUser, this.name, elapsed, formatted);
			LoggingFramework.INSTANCE.logEvent(techLeaveAccessSessionEvent);
			
			ServerStats.INSTANCE.technicianLeftRemoteSession();
		}
	};

	class CustomerLeaveLog implements SessionConcurrencyListener{
		private final long since;
		public boolean joined=false;
		private final Customer customer;
		private final TechUser techUser;
		
		public CustomerLeaveLog( Customer customer, TechUser techUser) {
			this.techUser=techUser;
			this.customer=customer;
			since=System.currentTimeMillis();
		}
		
		public void sessionEnded() {
			// Only sessions for which isSH() is true are logged and counted.
			if(customer.isSH()){
				long sessionDuration=System.currentTimeMillis()-this.since;
				String sessionDurationFormatted=new ElapsedTimeFormatter().getCompleteFormattedTime( sessionDuration );
					
				// Each event is logged in its own try, so a failure in the first still lets the
				// second be logged. The stats below are updated even if logging fails.
				try{
					CustLeaveSessionEvent custLeaveSessionEvent = CustLeaveSessionEvent.createEvent(this.customer, this.techUser, sessionDuration, sessionDurationFormatted);
					LoggingFramework.INSTANCE.logEvent(custLeaveSessionEvent);					
				}catch (Throwable t){
					t.printStackTrace();
				}
					
				try{	
				TechLeaveSupportSessionEvent techLeaveSupportSessionEvent = TechLeaveSupportSessionEvent.createEvent(this.customer, this.techUser, sessionDuration, sessionDurationFormatted);
				LoggingFramework.INSTANCE.logEvent(techLeaveSupportSessionEvent);
				}catch (Throwable t){
					t.printStackTrace();
				}
			
				ServerStats.INSTANCE.customerLeftSession(sessionDuration);
				ServerStats.INSTANCE.technicianLeftSession();
			}
		}
	};

	private final Object live_LOCK=new Object();

	private final HashMap<String,ShConcurrencyPiper> sh_live_map=new HashMap<String,ShConcurrencyPiper>(); 
	private final LinkedList<ShConcurrencyPiper> sh_live_list=new LinkedList<ShConcurrencyPiper>();
	private final HashMap<String,SgConcurrencyPiper> sg_live_map=new HashMap<String,SgConcurrencyPiper>(); 
	private final LinkedList<SgConcurrencyPiper> sg_live_list=new LinkedList<SgConcurrencyPiper>();
	
	/**
	 * Guards sessionConcurrency, conc_groups and runRegistry. It is handed out through
	 * INTERNAL_getConcLock so other code can hold it too.
	 */
	private final Object conc_LOCK=new Object();
	private int sessionConcurrency = 0;

	private int getRegisteredMachines() {
		synchronized ( conc_LOCK ) {
			return machineRegistry.getMachineMapSize();
		}
	}

	private int getAlertedMachines() {
		synchronized ( conc_LOCK ) {
			return alertRegistry.getAlertedMachineCount();
		}
	}

	public int getBasicConcurrency(){
		synchronized ( conc_LOCK ) {
			return this.sessionConcurrency;
		}
	}

	/**
	 * Returns the same count as getBasicConcurrency.
	 */
	private int getTotalConcurrency(){
		synchronized ( conc_LOCK ) {
			return this.sessionConcurrency;
		}
	}
	
	public Object INTERNAL_getConcLock(){
		return conc_LOCK;
	}
	
	private void notifyLicenseState() {
		assessLicense();
		final Message m = new Message( 10017000 );
		m.append( LICENSE_MODE );
		m.append( this.getTrialMarkersMessage() );
		try {
			m.append( LicenseConfig.get().getLicense().toBytes() );
		} catch ( final Exception x ) {
			// An empty array is sent in place of the license so the message keeps the same number
			// of fields.
			m.append( new byte[ 0 ] );
		}
		notifyGeneric( m, null );
	}

	private void notifyAlertTargets( final HashMap<String, Integer> hm ) {
		final Message m = new Message( 10021000 );
		// One ID and count pair per entry, in HashMap order. An empty map sends only the header.
		for ( Iterator it = hm.keySet().iterator(); it.hasNext(); ) {
			String ID = ( String ) it.next();
			m.append( ID );
			m.append( ( ( Integer ) hm.get( ID ) ).intValue() );
		}
		notifyGeneric( m, null );
	}

	private void notifyClock() {
		final Message m = new Message( 10023000 );
		m.append( SafeClock.currentTimeMillis() );
		notifyGeneric( m, null );
	}
	
	public void notifyPeersChanged(){
		final Message m = new Message( 10027000 );
		notifyGeneric( m, null );
	}

	/**
	 * Sends the current session, alert and machine counts together with the license limits to all listeners.
	 */
	private void notifyConcurrency(){
		// Fields are appended in a fixed positional order, so reordering them changes the message
		// layout.
		boolean isJoinedSessionCounts=false;
		boolean isEvaluation=false;
		int allSessions=0, 
		maxSHSessions=0,
		maxSGSessions=0;
	
		isJoinedSessionCounts = true;
		allSessions = this.getTotalConcurrency();
		maxSHSessions = this.getMaxSessions();

		// Track the highest values seen so far
		if(allSessions>maxSessionsUsed) {
			maxSessionsUsed=allSessions;
		}
		if(maxSHSessions>maxSessionsLic) {
			maxSessionsLic=maxSHSessions;
		}
		
		// Both branches apply the same test: evaluation means no valid license and no recorded
		// license error.
		if(maxSHSessions>9999){		

			if (!LicenseConfig.get().isShLicenseValid() && this.licenseErrorMessage == null) {
				isEvaluation=true;
			}
			
		}else{

			if (!LicenseConfig.get().isShLicenseValid() && this.licenseErrorMessage == null) {
				isEvaluation=true;
			}
		}
		

		final License license = LicenseConfig.get().getLicense();
		
		final Message m = new Message( 10004000 );
		m.append( isJoinedSessionCounts );
		m.append( isEvaluation );
		if (license != null)
			m.append( license.getLicensePlanVersion() > 1 );
		else
			m.append( true );
		m.append( allSessions );
		m.append( maxSHSessions );
		// Always 0 in this code.
		m.append( maxSGSessions );
		m.append( this.getAlertedMachines() );
		
		if (license != null && license.allowsAlerts()) {
			// Sends 0 unless the license allows alerts. The machine limit below is also 0 without
			// a license.
			m.append( license.getAlertLimit() );
		} else {
			m.append( 0 );
		}
		
		m.append( this.getRegisteredMachines() );
		
		if (license != null)
			m.append( license.getMachineLimit() );
		else
			m.append( 0 );
		
		notifyGeneric( m, null);
	}
	
	/**
	 * Per group/technician session monitoring 
	 */
	private final HashMap<Integer, GroupConcurrency>	conc_groups				= new HashMap<Integer, GroupConcurrency>();

	class UserConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
	}
	
	class GroupConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
		/**
		 * Keyed by login. Entries are created on first read or update and never removed.
		 */
		final HashMap<String,UserConcurrency> conc_techs = new HashMap<String,UserConcurrency>();

		UserConcurrency getUserConcurrency( TechUser u ) {
			String key = u.login;
			UserConcurrency conc = conc_techs.get( key );
			if ( conc == null ) {
				conc = new UserConcurrency();
				conc_techs.put( key, conc );
			}
			return conc;
		}

		void incrementShConcurrency( TechUser u ) {
			sh_conc++;
			getUserConcurrency( u ).sh_conc++;
		}

		void decrementShConcurrency( TechUser u ) {
			sh_conc--;
			getUserConcurrency( u ).sh_conc--;
		}


		void incrementSgConcurrency( TechUser u ) {
			sg_conc++;
			getUserConcurrency( u ).sg_conc++;
		}

		void decrementSgConcurrency( TechUser u ) {
			sg_conc--;
			getUserConcurrency( u ).sg_conc--;
		}

		public int getGroupShConcurrency() {
			return sh_conc;
		}
		
		public int getGroupSgConcurrency() {
			return sg_conc;
		}

		public int getUserShConcurrency( TechUser u ) {
			return getUserConcurrency( u ).sh_conc;
		}

		public int getUserSgConcurrency( TechUser u ) {
			return getUserConcurrency( u ).sg_conc;
		}
	}
	
	/**
	 * Not synchronized itself, so callers must hold conc_LOCK.
	 */
	private GroupConcurrency getGroupConcurrency( TechGroup group ) {
		GroupConcurrency g = conc_groups.get( group.getGroupID() );
		if ( g == null ) {
			g = new GroupConcurrency();
			conc_groups.put( group.getGroupID(), g );
		}
		return g;
	}
	
	
	/**
	 * Must be paired with decrementShConcurrency using the same loggedInContext so the group and
	 * user counts return to their earlier values. Counts are not clamped, so an unmatched
	 * decrement goes negative.
	 */
	private void incrementShConcurrency( TechUser u, MergedTechGroup loggedInContext) {
		synchronized ( conc_LOCK ) {
			sessionConcurrency++;
			if ( loggedInContext != null )  {
				try {
					for (TechGroup group : loggedInContext) {
						
						getGroupConcurrency( group ).incrementShConcurrency( u);
					}
				} catch (Exception x ) {
					x.printStackTrace();
				}
			}
		}
		// Listeners are notified after conc_LOCK is released.
		notifyConcurrency();
	}

	private void decrementShConcurrency( TechUser u, MergedTechGroup loggedInContext) {
		synchronized ( conc_LOCK ) {
			sessionConcurrency--;
			if (loggedInContext != null ) {
				try {
					for (TechGroup group : loggedInContext) {	
						
						getGroupConcurrency( group ).decrementShConcurrency( u );
					}
				} catch (Exception x ) {
					x.printStackTrace();
				}
			}
		}
		notifyConcurrency();
	}
	
	
	
	private final MonitoringAPI monitoring = new MonitoringAPI();

	private int LICENSE_MODE = 0;
	private String licenseErrorMessage;

	
	private HashMap<String,IpPortServers>servers = new HashMap<String,IpPortServers>();
	
}
