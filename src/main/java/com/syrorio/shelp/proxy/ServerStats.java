/*
 * Collects live server statistics in one shared instance and renders them as JSON, XML, JavaScript
 * variable statements or a bare count. Other code feeds it through paired increase and decrease
 * calls for technicians, customers and waiting ids. Login and logout calls track technicians with
 * a per-entry login count, and add and remove calls keep the current support and access sessions
 * together with their performance data. The technician and customer counters, the time histories
 * and the waiting list change under the instance monitor, the technician list under its own
 * monitor as well, and the two session lists under SESSIONS_LOCK. The renderers combine this state
 * with license state from LicenseConfig and with machine and monitoring data from ProxyServer.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.BuildDate;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import utils.json.JSONUtil;
import utils.xml.XML14Util;

public class ServerStats 
{   
    /**
     * The one instance that other code reports into and that every renderer reads from; assigning
     * a new object here starts all counts, lists and histories again from zero.
     */
    public static ServerStats INSTANCE = new ServerStats();

    /**
     * Short date style used for every date attribute in the XML output; it is static, so all calls
     * share one formatter, and here it is only used inside the synchronized toXML.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * These counters change only through their paired increase and decrease methods below. Nothing
     * clamps them at zero, so an unpaired decrease leaves a negative value that every report shows
     * as it is.
     */
    private int techs_inSession = 0;
    private int techs_inRemoteSession = 0;
    private int custs_loggedIn = 0;
    private int custs_inSession = 0;
    /**
     * Raised once per distinct id added to customersWaiting and lowered once per id removed from
     * it, so duplicate ids never raise it twice.
     */
    private int custs_waiting = 0;
    /**
     * Reported as server_max_sessions and starts at 1 until setMaxSessions is called; the XML
     * licensing total is read from ProxyServer instead of this field.
     */
    private int maxSessions = 1;
    /**
     * Lifetime totals that only grow; the reports show each one alone and their sum as
     * server_total_sessions.
     */
    private long shSessionsTotal = 0;
    private long sgSessionsTotal = 0;

    /** Best effort to determine average queue wait time. */
    private final LinkedList<Long> previousQueueTimes = new LinkedList<Long>();
    /**
     * Cap on the queue time history. customerInSession trims as soon as the size reaches this
     * value, so at most four samples remain after each call.
     */
    private static final int MAX_QUEUE_SIZE = 5;
    
    /** Best effort to determine average session length. */
    private final LinkedList<Long> previousSessionTimes = new LinkedList<Long>();
    /**
     * Cap on the session time history, applied with the same trim-on-reaching rule as
     * MAX_QUEUE_SIZE, so at most four durations remain after each call.
     */
    private static final int MAX_SESSION_SIZE = 5;
    
    /** Store the actual technician login object. */
    private final LinkedList<LoggedInTechnician> loggedInTechnicians = new LinkedList<LoggedInTechnician>();
    
    /** A list of identities of customers currently waiting for a session.
     * Used to detect duplicates. */
    private final LinkedList<String> customersWaiting = new LinkedList<String>();

    /**
     * Pairs a live session with its latest performance data. The session reference is fixed, while
     * the performance reference is replaced by setPerformanceStatsForSession and may be null, in
     * which case toXML writes an empty session body.
     */
    class SessionWrapper<T extends AbstractSession>{
        final T session;
        SessionPerformance performance;
        public SessionWrapper(T session, SessionPerformance performance){
            this.session = session;
            this.performance = performance;
        }
    }

    /** The Object lock that is used when modifying sh and sg sessions. */
    private final Object SESSIONS_LOCK = new Object();
    /** A list of support session wrappers - access requires locking. */
    private final LinkedList<SessionWrapper<SupportSession>> shSessions = new LinkedList<SessionWrapper<SupportSession>>();
    /** A list of access session wrappers - access requires locking. */
    private final LinkedList<SessionWrapper<AccessSession>> sgSessions = new LinkedList<SessionWrapper<AccessSession>>();

    /**
     * Array of peer configurations, null until setPeerLicenseConfigs is first called; toJSON turns
     * null into an empty peer array and toXML writes no peer elements for it.
     */
    private PeerConfig[] peerLicenseConfigs = null;

    public void setPeerLicenseConfigs( ArrayList<PeerConfig> peerLicenseConfigs ){
        // Copies the list into a new array, so later adds or removes on the caller's list do not
        // change what is reported, while the PeerConfig objects themselves stay shared. The list
        // must not be null.
        this.peerLicenseConfigs = peerLicenseConfigs.toArray( new PeerConfig[0] );
    }

    /**
     * The total number of machines in a session. The presence of a machine in the
     * session list ("sgSessions") is assumed to communicate a machine occupied by
     * said session.
     * <br>
     * Counted by the number of machines with unique machine identifiers.
     * @return The total number of machines in a session.
     */
    private int getTotalMachinesInSessionCount()
    {
        // Takes the session lock because it walks sgSessions. It is called from toXML with the
        // instance monitor already held, so the lock order there is the instance monitor first,
        // then SESSIONS_LOCK.
        synchronized( SESSIONS_LOCK ){
            // Machine ids go into a set so that a machine with several access sessions counts
            // once: sessions on machines A, A and B give a count of 2.
            Set<String> machineIDSet = new HashSet<String>();
            for( SessionWrapper<AccessSession> session : sgSessions )
                machineIDSet.add( session.session.getMachine().getMachineID() );
            return machineIDSet.size();
        }
    }

    public void accessSessionsIncrease()
    {
        // Counts each access session started over the lifetime of this instance; nothing in this
        // class lowers it.
        ++sgSessionsTotal;
    }

    public void supportSessionsIncrease()
    {
        // Counts each support session started over the lifetime of this instance; nothing in this
        // class lowers it.
        ++shSessionsTotal;
    }

    /**
     * Counts a customer as waiting once per id. A repeated call with the same id changes nothing,
     * and a null id is ignored.
     */
    public synchronized void waitingIncrease( String id )
    {
        if( id == null )
            return;
        // Once more than 500 ids are held, the oldest is dropped before the new one is added, so
        // the list stays near 501 entries. A dropped id is no longer found by waitingDecrease, so
        // its earlier increment of custs_waiting is never taken back.
        if( !customersWaiting.contains( id ) ){
            // Dont keep unbounded bad numbers.
            if( customersWaiting.size() > 500 )
                customersWaiting.removeFirst();
            customersWaiting.add( id );
            ++custs_waiting;
        }
    }

    public synchronized void waitingDecrease( String id )
    {
        if( id == null )
            return;
        // LinkedList.remove(Object) returns true only when the id was present and removes just its
        // first copy, so the counter drops only for ids that were counted.
        if( customersWaiting.remove( id ) ){
            custs_waiting--;
        }
    }

    public synchronized void setMaxSessions(int maxSessions)
    {
        this.maxSessions = maxSessions;
    }

    /**
     * Registers one login for a technician in a group. A repeat login with the same login and
     * group raises loginCount on the existing entry instead of adding a second one, so
     * tech_logged_in counts distinct login and group pairs, not individual logins.
     */
    public synchronized void technicianLogin(TechUser techUser, MergedTechGroup techGroup)
    {
        if(techUser == null) return;

        // Also locks the list itself, because getTechsLoggedInResponse walks the list while
        // holding only the list's monitor.
        synchronized(loggedInTechnicians){
            for(LoggedInTechnician loggedInTechnician : loggedInTechnicians){
                if(loggedInTechnician.matches(techUser, techGroup)){
                    ++loggedInTechnician.loginCount;
                    return;
                }
            }
            // At most 1000 distinct entries are kept. Beyond that a new login is dropped with a
            // console warning, and it is then neither counted nor matched at logout.
            if(loggedInTechnicians.size() < 1000){
                loggedInTechnicians.add(new LoggedInTechnician(techUser, techGroup));
            } else {
                System.out.println("[ServerStats] Warning: discarding technician login since technicians list has exceeded maximum count.");
            }
        }
    }

    /**
     * Undoes one login: the matching entry's count drops, and the entry is removed when the count
     * reaches zero, so a technician logged in twice stays listed after the first logout. A logout
     * with no matching entry changes nothing.
     */
    public synchronized void technicianLogout(TechUser techUser, MergedTechGroup group)
    {
        synchronized(loggedInTechnicians){
            // Walks from the end and stops at the first match, so removing by index cannot disturb
            // any entry still to be visited.
            for(int i = loggedInTechnicians.size() - 1; i >= 0; --i){
                LoggedInTechnician oldUser = loggedInTechnicians.get(i);
                if(oldUser.matches(techUser, group)){
                    --oldUser.loginCount;
                    if(oldUser.loginCount == 0)
                        loggedInTechnicians.remove(i);
                    return;
                }
            }
        }
    }

    public synchronized void technicianInSession()
    {
        techs_inSession++;
    }

    public synchronized void technicianLeftSession()
    {
        techs_inSession--;
    }

    public synchronized void technicianInRemoteSession()
    {
        techs_inRemoteSession++;
    }

    public synchronized void technicianLeftRemoteSession()
    {
        techs_inRemoteSession--;
    }

    public synchronized void customerLogin()
    {
        custs_loggedIn++;
    }

    public synchronized void customerLogout()
    {
        custs_loggedIn--;
    }

    /**
     * Counts a customer entering a session and records how long they were queued. The value is
     * stored and reported in whatever unit the caller passes.
     */
    public synchronized void customerInSession( long queuedfor )
    {
        custs_inSession++;
        previousQueueTimes.add( queuedfor );
        // Trims after adding: with 4 samples held, a fifth makes 5, which meets MAX_QUEUE_SIZE, so
        // the oldest is dropped and 4 remain.
        if( previousQueueTimes.size() >= MAX_QUEUE_SIZE )
            previousQueueTimes.removeFirst();
    }

    /**
     * The private helpers lock the instance monitor, which the public renderers already hold; Java
     * monitors are reentrant, so these calls do not block.
     */
    private synchronized long getAverageQueueTime()
    {
        return getAverage( previousQueueTimes );
    }

    private synchronized long getLastQueueTime()
    {
        return getLast( previousQueueTimes );
    }

    private synchronized long getAverageSessionTime()
    {
        return getAverage( previousSessionTimes );
    }

    private synchronized long getLastSessionTime()
    {
        return getLast( previousSessionTimes );
    }

    /**
     * Returns the newest sample, or 0 when none has been recorded yet; the raw list only ever
     * holds Long values, as added by the methods above.
     */
    private synchronized long getLast( LinkedList list )
    {
        if( list.size() == 0 ) return 0L;
        return (Long) list.getLast();
    }

    /**
     * Integer mean of the samples with the remainder dropped: 10, 20 and 25 give 55 / 3 = 18.
     */
    private synchronized long getAverage( LinkedList list )
    {
        long total = 0L;
        for( Object aList : list ){
            Long val = (Long) aList;
            total += val;
        }
        // A zero total covers the empty list and avoids a division by zero; it also returns 0 when
        // every sample is 0, which is the same answer.
        if( total == 0 ) return 0L;
        return total / list.size();

    }

    /**
     * Ends a customer session. It lowers both the in-session and the logged-in counts, then stores
     * the duration under the same trim rule as the queue history.
     */
    public synchronized void customerLeftSession( long sessionTime )
    {
        custs_inSession--;
        custs_loggedIn--;
        previousSessionTimes.add( sessionTime );
        if( previousSessionTimes.size() >= MAX_SESSION_SIZE )
            previousSessionTimes.removeFirst();
    }

    /**
     * Counts list entries, that is distinct login and group pairs, not the sum of their loginCount
     * values.
     */
    private synchronized int getTechsLoggedIn()
    {
        return loggedInTechnicians.size();
    }

    /**
     * Add the supplied session, as a SH session, to the internal listing of sessions
     * currently holding a license. This method make use of {@link #SESSIONS_LOCK} to
     * provide thread safety.
     * @param session The session, SH type, to add to the internal listing.
     */
    public void addSupportSession(SupportSession session, SessionPerformance performance)
    {
        synchronized( SESSIONS_LOCK ){
            // Adds without checking for an existing entry, so adding the same session twice leaves
            // two entries, and a single remove call takes out only the first.
            shSessions.add( new SessionWrapper<>( session, performance ) );
        }
    }

    /**
     * Replaces the performance data of the first listed wrapper whose session equals the given
     * one, choosing the list by runtime type. A session found in neither list, or of another type,
     * is ignored.
     */
    public void setPerformanceStatsForSession( AbstractSession session, SessionPerformance performance ){
        synchronized( SESSIONS_LOCK ){
            if( session instanceof SupportSession  ){
                for( SessionWrapper<SupportSession> wrapper : shSessions )
                    if( wrapper.session.equals( session ) ){
                        wrapper.performance = performance;
                        return;
                    }
            } else if( session instanceof AccessSession ){
                for( SessionWrapper<AccessSession> wrapper : sgSessions )
                    if( wrapper.session.equals( session ) ){
                        wrapper.performance = performance;
                        return;
                    }
            }
        }
    }

    /**
     * Remove the supplied session, as a SH session, from the internal listing of sessions
     * currently holding a license. This method make use of {@link #SESSIONS_LOCK} to
     * provide thread safety.
     * @param session The session, SH type, to remove from the internal listing.
     */
    public void removeSupportSession(SupportSession session)
    {
        synchronized( SESSIONS_LOCK ){
            // Index loop over a LinkedList, where get and remove by index each walk the list; the
            // return right after the removal keeps the shifted indices from being used.
            for( int index = 0; index < shSessions.size(); ++index )
                if( shSessions.get( index ).session.equals( session ) ){
                    shSessions.remove( index );
                    return;
                }
        }
    }

    /**
     * Add the supplied session, as an SG session, to the internal listing of sessions
     * currently holding a license. This method make use of {@link #SESSIONS_LOCK} to
     * provide thread safety.
     * @param session The session, SG type, to add to the internal listing.
     */
    public void addAccessSession(AccessSession session, SessionPerformance performance)
    {
        synchronized( SESSIONS_LOCK ){
            sgSessions.add( new SessionWrapper<>( session, performance ) );
        }
    }

    /**
     * Remove the supplied session, as an SG session, from the internal listing of sessions
     * currently holding a license. This method make use of {@link #SESSIONS_LOCK} to
     * provide thread safety.
     * @param session The session, SG type, to remove from the internal listing.
     */
    public void removeAccessSession(AccessSession session)
    {
        synchronized( SESSIONS_LOCK ){
            // Removes only the first wrapper whose session equals the argument; a session that is
            // not listed leaves the list unchanged.
            for(int i = 0; i < sgSessions.size(); ++i)
                if(sgSessions.get(i).session.equals(session)){
                    sgSessions.remove(i);
                    return;
                }
        }
    }
    

    /**
     * Filled in toJSON from LicenseConfig; status stays null when none of the status cases
     * applies.
     */
    public class JSONLicense {
        public int maxSessions;
        public long expires;
        public String status;
        public boolean isTrial;
    }

    /**
     * One entry per PeerConfig, copied field by field in toJSON; lastConnectMS holds the raw value
     * of getTransient_lastValidConnected without any date formatting.
     */
    public class JSONLicensePeer {
        public String identity;
        public String hostname;
        public int issuedSessions;
        public int receivingSessions;
        public boolean syncTokens;
        public boolean syncHistory;
        public long lastConnectMS;
    }

    /**
     * Root object passed to JSONUtil.generateJSON. machines and sessions stay null unless their
     * include flags are set, while licensePeers, metrics and technicians are set on every call.
     */
    public class JSONResult{
        public String version;
        public String builddate;
        public JSONLicense localLicense;
        public JSONLicensePeer[] licensePeers;
        public JSONMetric metrics[];
        public JSONTechnician technicians[];
        public JSONMachine machines[];
        public JSONSessions sessions;
        
    }

    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONSessions {
        /**
         * toJSON reads every size under SESSIONS_LOCK in one region, so total always equals
         * supportTotal plus accessTotal.
         */
        public int total = 0;
        public int supportTotal = 0;
        public int accessTotal = 0;
        public JSONSession[] supportSessions;
        public JSONSession[] accessSessions;
    }
    
    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONMetric {
        public final String id;
        public final String name;
        public final String value;

        /**
         * The long value is stored as its decimal text, so every metric value is a string: 42
         * becomes "42".
         */
        public JSONMetric( String id, String name, long value ){
            this.id = id;
            this.name = name;
            this.value = value + "";
        }
    }

    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONTechnician {
        public final String login;
        public final String name;
        public final int monitoring;

        /**
         * monitoring falls back to 0 when ProxyServer has no metrics for the technician; the XML
         * form leaves the attribute out instead.
         */
        public JSONTechnician( String login, String displayName, MonitoredMetrics monitoredMetrics){
            this.login = login;
            this.name = displayName;
            monitoring = monitoredMetrics != null ? monitoredMetrics.machinesEx : 0;
        }
    }
    
    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONMachine {
        public final String id;
        public final String name;
        /**
         * inuse, lastonline and monitored are not final because toJSON fills them in after
         * construction.
         */
        public String inuse;
        public long lastonline;
        public final String online;
        public String monitored;

        public JSONMachine( String id, String name, String inuse, String online ){
            this.id = id;
            this.name = name;
            this.inuse = inuse;
            this.online = online;
        }
    }
    
    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONSession {
        public final String id;
        public final String technician_username;

        public JSONSession( String id, String username ){
            this.id = id;
            this.technician_username = username;
        }
    }
    
    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONSupportSession extends JSONSession {
        public final String customer;

        /**
         * customer holds the customer's getUsefulHumanReadableName text as toJSON supplies it.
         */
        public JSONSupportSession( String id, String username, String customer ){
            super(id, username );
            this.customer = customer;
        }
    }
    
    /**
     * A class used to send model information to a JSON serializer.
     */
    public class JSONAccessSession extends JSONSession {
        public final String machine_id;
        public final String machine_name;

        public JSONAccessSession( String id, String username, String machine_id, String machine_name) {
            super(id, username );
            this.machine_id = machine_id;
            this.machine_name = machine_name;
        }
    }
   
    /**
     * Builds the report in a fixed order: build stamp, local license, peers, metrics and
     * technicians, then machines and sessions only when their flags are set.
     */
    public synchronized String toJSON( String callBack, boolean includeMachines, boolean includeSessions, boolean includePerformanceMetrics ){

        JSONResult result = new JSONResult();
        result.version = "5.1.0";
        // The build stamp joins BuildDate's date part and time part with a hyphen.
        result.builddate = BuildDate.YMD + "-" + BuildDate.HMS;

        result.localLicense = new JSONLicense();
        // Any of the three trial states marks the license as a trial; otherwise isTrial keeps its
        // default of false.
        if(LicenseConfig.get().isLicensedTrial() ||  LicenseConfig.get().isUnlicensedTrial() || LicenseConfig.get().isExpiredTrial() )
            result.localLicense.isTrial = true;
        result.localLicense.maxSessions = LicenseConfig.get().getMaxSHSessions();
        // A trial reports its SH expiry date and anything else its renewal date, both as the raw
        // long from LicenseConfig.
        result.localLicense.expires = result.localLicense.isTrial ? LicenseConfig.get().getShExpiryDate() : LicenseConfig.get().getRenewalDate();

        // Status cases are checked in priority order: expired trial, unlicensed trial, licensed
        // trial, licensed, out of date. When none of them holds, status is left null.
        if( LicenseConfig.get().isExpiredTrial() ) {
            result.localLicense.status = "expired";
        } else if( LicenseConfig.get().isUnlicensedTrial() ) {
            result.localLicense.status = "unlicensed";
        } else {
            if( LicenseConfig.get().isLicensedTrial() ){
                result.localLicense.status = "licensed";
            } else if( LicenseConfig.get().isLicensed() ) {
                result.localLicense.status = "licensed";
            } else if( LicenseConfig.get().isOutOfDate() ) {
                result.localLicense.status = "outOfDate";
            }       
        }

        if( peerLicenseConfigs != null ){
            ArrayList<JSONLicensePeer> peerLicenses = new ArrayList<JSONLicensePeer>();
            for( PeerConfig config : peerLicenseConfigs ){
                JSONLicensePeer peer = new JSONLicensePeer();
                peer.identity = config.getIdentity();
                peer.hostname = config.getHostname();
                peer.issuedSessions = config.getLicensesToIssue();
                peer.receivingSessions = config.getTransientMyIssuedLicenses();
                peer.syncHistory = config.isSyncHistory();
                peer.syncTokens = config.isSyncSessionTokens();
                peer.lastConnectMS = config.getTransient_lastValidConnected();
                peerLicenses.add( peer );
            }
            result.licensePeers = peerLicenses.toArray( new JSONLicensePeer[0] );
        } else {
            result.licensePeers = new JSONLicensePeer[0];
        }

        ArrayList<JSONMetric> metrics = new ArrayList<JSONMetric>();
        // The ids and display names match those written by toXML; toJS writes a subset of the same
        // ids as variable names.
        metrics.add( new JSONMetric( "tech_logged_in", "Technicians Logged In", loggedInTechnicians.size() ) );
        metrics.add( new JSONMetric( "tech_in_session", "Technicians In Session", techs_inSession ) );
        metrics.add( new JSONMetric( "tech_in_remote_session", "Technicians In Remote Session", techs_inRemoteSession ) );
        metrics.add( new JSONMetric( "cust_logged_in", "Customers Logged In", custs_loggedIn ) );
        metrics.add( new JSONMetric( "cust_in_session", "Customers In Session", custs_inSession ) );
        metrics.add( new JSONMetric( "cust_waiting", "Customers Waiting", custs_waiting ) );
        metrics.add( new JSONMetric( "server_max_sessions", "Server Maximum Sessions", maxSessions ) );
        // The total is the sum of the two lifetime counters.
        metrics.add( new JSONMetric( "server_total_sessions", "Server Total Number of Sessions", shSessionsTotal + sgSessionsTotal ) );
        metrics.add( new JSONMetric( "server_total_support_sessions", "Server Total Number of Support Sessions", shSessionsTotal ) );
        metrics.add( new JSONMetric( "server_total_access_sessions", "Server Total Number of Access Sessions", sgSessionsTotal ) );
        metrics.add( new JSONMetric( "server_average_queue_time", "Average Queue Time", getAverageQueueTime() ) );
        metrics.add( new JSONMetric( "server_last_queue_time", "Last Queue Time", getLastQueueTime() ) );
        metrics.add( new JSONMetric( "server_average_session_time", "Average Session Duration", getAverageSessionTime() ) );
        metrics.add( new JSONMetric( "server_last_session_time", "Last Session Duration", getLastSessionTime() ) );
        result.metrics = metrics.toArray( new JSONMetric[0] );        

        // Get the monitored count for all technician
        HashMap<TechUser, MonitoredMetrics> monitoredMachineCountForAllTechs = ProxyServer.INSTANCE.getMonitoredMachineCountForAllTechs();
        // Add in technician information
        ArrayList<JSONTechnician> technicians = new ArrayList<JSONTechnician>();
        // The monitoring map is fetched before the list lock is taken, and each entry is looked up
        // by its TechUser key, so the lookup depends on that type's equals and hashCode.
        synchronized(loggedInTechnicians){
            for(LoggedInTechnician user : loggedInTechnicians) {
                if(user == null)
                    continue;
                MonitoredMetrics monitoredMetrics = monitoredMachineCountForAllTechs.get( user.technician );
                technicians.add( new JSONTechnician( user.technician.getLogin(), user.technician.getDefaultName(), monitoredMetrics ) );
            }
        }
        result.technicians = technicians.toArray( new JSONTechnician[0] );

        // Stat the machines content
        if( includeMachines ){
            ArrayList<JSONMachine> machines = new ArrayList<JSONMachine>();
            Machine[] allMachineInfos = ProxyServer.INSTANCE.getMachineDetails();
            // Null slots in the machine array are skipped, and each remaining machine yields one
            // entry.
            for( Machine info : allMachineInfos ){
                if( info == null )
                    continue;
                // inuse starts empty and is overwritten below from the numeric isInUse code: 1
                // gives yes, 2 gives no, and any other value gives unknown.
                JSONMachine m = new JSONMachine( info.getMachineID(), info.toString(), "", info.isAvailable() ? "yes" : "no" );
                if (info.isInUse() == 1)
                    m.inuse = "yes";
                else if (info.isInUse() == 2)
                    m.inuse = "no";
                else 
                    m.inuse = "unknown";
                MachineInfo mInfo = info.getMachineInfo();
                // Without MachineInfo, lastonline stays 0 and monitored stays null. The ping time
                // itself comes from the Machine; only the null check depends on MachineInfo.
                if(mInfo != null){
                    m.lastonline = info.getLastPingTimeMillis();
                    m.monitored =  mInfo.isMonitoring()? "yes" : "no";
                }
                machines.add( m );
            }
            result.machines = machines.toArray( new JSONMachine[0] );            
        }

        // Stat the sessions
        if( includeSessions ) {
            JSONSessions sessions = new JSONSessions();
            // Sizes and entries are read in one SESSIONS_LOCK region, so the counts and arrays
            // agree with each other.
            synchronized( SESSIONS_LOCK ) {
                sessions.total = shSessions.size() + sgSessions.size();
                sessions.accessTotal = sgSessions.size();
                sessions.supportTotal = shSessions.size();
                ArrayList<JSONSession> supportSessions = new ArrayList<JSONSession>();
                for( SessionWrapper<SupportSession> wrapper : shSessions ){
                    SupportSession session = wrapper.session;
                    JSONSession sess = new JSONSupportSession(  session.getSessionID(), 
                                            session.getTechnicianUsername(), 
                                            session.getCustomer().getUsefulHumanReadableName() );
                    supportSessions.add(sess );
                }
                // The target array is JSONSupportSession[] while the list holds JSONSession; every
                // element added above is a JSONSupportSession, so the copy succeeds.
                sessions.supportSessions = supportSessions.toArray( new JSONSupportSession[0] );
                ArrayList<JSONSession> accessSession = new ArrayList<JSONSession>();
                for( SessionWrapper<AccessSession> wrapper : sgSessions ){
                    AccessSession session = wrapper.session;
                    JSONSession sess = new JSONAccessSession( session.getSessionID(), 
                                            session.getTechnicianUsername(), 
                                            session.getMachine().getMachineID(), 
                                            session.getMachine().getMachineName().toString() );
                    accessSession.add(sess );
                }
                // Same as for support sessions: every element is a JSONAccessSession, so copying
                // into a JSONAccessSession[] succeeds.
                sessions.accessSessions = accessSession.toArray( new JSONAccessSession[0] );
            }        
            result.sessions = sessions;
        }

        // Any Throwable from serialization is printed and turned into a plain error string, so
        // callers always get a String back, but it is not always valid JSON.
        try {
            return JSONUtil.generateJSON( callBack, result );
        } catch( Throwable t ){
            t.printStackTrace();
            return "JSON Server Error: " + t.getMessage();
        }

    }

    /**
     * Writes the report by hand as indented XML: licensing, technician, customer and server
     * metrics, and technicians, then machines and sessions when their flags are set. Text that
     * comes from sessions, peers and machines is passed through XML14Util.escape, while numbers
     * and fixed words are written directly.
     */
    public synchronized String toXML(boolean includeMachines, boolean includeSessions, boolean includePerformanceMetrics)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        buffer.append("<quanevik_metrics version=\"" + "5.1.0" + "\" builddate=\"" + BuildDate.YMD + "-" + BuildDate.HMS + "\">\n");

        // total and active come from ProxyServer rather than maxSessions, so this total can differ
        // from server_max_sessions.
        buffer.append("\t<licensing total=\"" + ProxyServer.INSTANCE.getMaxSessions() + "\" active=\"" + ProxyServer.INSTANCE.getBasicConcurrency() + "\">\n");
        // Trial states get a trial_license element with an expiry date, and anything else gets a
        // license element with a renewal date; both dates use the short DateFormat style instead
        // of the milliseconds that JSON reports.
        if( LicenseConfig.get().isLicensedTrial() ||  LicenseConfig.get().isUnlicensedTrial() || LicenseConfig.get().isExpiredTrial() ){
            buffer.append("\t\t<trial_license sessions=\"" + LicenseConfig.get().getMaxSHSessions() +"\" expires=\"" + dateFormat.format(new Date(LicenseConfig.get().getShExpiryDate())) + "\"");
            // A trial that is neither expired nor unlicensed is reported as licensed.
            if( LicenseConfig.get().isExpiredTrial() ) {
                buffer.append(" status=\"expired\"");
            } else if( LicenseConfig.get().isUnlicensedTrial() ) {
                buffer.append(" status=\"unlicensed\"");
            } else 
                buffer.append(" status=\"licensed\"");
            buffer.append("/>\n");
        } else {
            buffer.append("\t\t<license sessions=\"" + LicenseConfig.get().getMaxSHSessions() + "\" renewal=\"" + dateFormat.format(new Date(LicenseConfig.get().getRenewalDate())) + "\"");
            // A non-trial license that is neither licensed nor out of date gets no status
            // attribute.
            if( LicenseConfig.get().isLicensed() ){
                buffer.append(" status=\"licensed\"");
            } else if( LicenseConfig.get().isOutOfDate() ) {
                buffer.append(" status=\"outOfDate\"");
            }
            buffer.append("/>\n");
        }
        
        // Each peer becomes an empty peer element nested in licensing. identity and hostname are
        // escaped, and counts and flags are written as Java prints them.
        if( peerLicenseConfigs != null ){
            for( PeerConfig config : peerLicenseConfigs ){
                buffer.append("\t\t<peer identity=\"" + XML14Util.escape(config.getIdentity()) + "\"");
                buffer.append(" hostname=\"" + XML14Util.escape(config.getHostname()) + "\"");
                buffer.append(" issued_sessions=\"" + config.getLicensesToIssue() + "\"");
                buffer.append(" receiving_sessions=\"" + config.getTransientMyIssuedLicenses() + "\"");
                buffer.append(" sync_tokens=\"" + config.isSyncSessionTokens() + "\"");
                buffer.append(" sync_history=\"" + config.isSyncHistory() + "\"");
                buffer.append(" last_connect_ms=\"" + config.getTransient_lastValidConnected() + "\"/>\n");
            }
        }
        
        buffer.append("\t</licensing>\n");
        
        buffer.append("\t<technician_metrics>\n");
        // These size reads hold only the instance monitor; technicianLogin and technicianLogout
        // change the list under both the instance monitor and the list's own monitor.
        buffer.append("\t\t<metric id=\"tech_logged_in\" name=\"Technicians Logged In\" value=\"").append(loggedInTechnicians.size()).append("\"/>\n");
        buffer.append("\t\t<metric id=\"tech_in_session\" name=\"Technicians In Session\" value=\"").append(techs_inSession).append("\"/>\n");
        buffer.append("\t\t<metric id=\"tech_in_remote_session\" name=\"Technicians In Remote Session\" value=\"").append(techs_inRemoteSession).append("\"/>\n");
        buffer.append("\t</technician_metrics>\n");

        buffer.append("\t<customer_metrics>\n");
        buffer.append("\t\t<metric id=\"cust_logged_in\" name=\"Customers Logged In\" value=\"").append(custs_loggedIn).append("\"/>\n");
        buffer.append("\t\t<metric id=\"cust_in_session\" name=\"Customers In Session\" value=\"").append(custs_inSession).append("\"/>\n");
        buffer.append("\t\t<metric id=\"cust_waiting\" name=\"Customers Waiting\" value=\"").append(custs_waiting).append("\"/>\n");
        buffer.append("\t</customer_metrics>\n");

        buffer.append("\t<server_metrics>\n");
        buffer.append("\t\t<metric id=\"server_max_sessions\" name=\"Server Maximum Sessions\" value=\"").append(maxSessions).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_total_sessions\" name=\"Server Total Number of Sessions\" value=\"").append(shSessionsTotal + sgSessionsTotal).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_total_support_sessions\" name=\"Server Total Number of Support Sessions\" value=\"").append(shSessionsTotal).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_total_access_sessions\" name=\"Server Total Number of Access Sessions\" value=\"").append(sgSessionsTotal).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_average_queue_time\" name=\"Average Queue Time\" value=\"").append(getAverageQueueTime()).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_last_queue_time\" name=\"Last Queue Time\" value=\"").append(getLastQueueTime()).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_average_session_time\" name=\"Average Session Duration\" value=\"").append(getAverageSessionTime()).append("\"/>\n");
        buffer.append("\t\t<metric id=\"server_last_session_time\" name=\"Last Session Duration\" value=\"").append(getLastSessionTime()).append("\"/>\n");
        buffer.append("\t</server_metrics>\n");

        // Get the monitored count for all technician
        HashMap<TechUser, MonitoredMetrics> monitoredMachineCountForAllTechs = ProxyServer.INSTANCE.getMonitoredMachineCountForAllTechs();

        // Add in technician information
        buffer.append("\t<technicians>\n");
        synchronized(loggedInTechnicians){
            for(LoggedInTechnician loggedInUser : loggedInTechnicians) {
                // Get the actual TechUser for human readable names
                TechUser user = loggedInUser.technician;
                // An entry whose technician is null is skipped, so the list may show fewer
                // technicians than tech_logged_in.
                if(user == null)
                    continue;

                // Get the monitored count for this specific technician
                MonitoredMetrics metrics = monitoredMachineCountForAllTechs.get( user );

                // Add the technician information to xml
                buffer.append("\t\t<technician");
                buffer.append(" login=\"").append(XML14Util.escape(user.getLogin())).append("\"");
                buffer.append(" name=\"").append(XML14Util.escape(user.getDefaultName())).append("\"");   
                // monitoring is written only when ProxyServer has metrics for this technician.
                if( metrics != null)
                    buffer.append(" monitoring=\"").append(metrics.machinesEx).append("\"");   
                buffer.append("/>\n");   
                
            }
        }
        buffer.append("\t</technicians>\n");

        // Add in machines information, omitted unless requested.
        if(includeMachines){
            // The array is walked twice: the first pass tallies the counts written as attributes
            // of machines, and the second writes one machine element per non-null slot.
            Machine[] allMachineInfos = ProxyServer.INSTANCE.getMachineDetails();
            int onlineCount = 0;            // Count of all non null machines that are available.
            // Counted from sgSessions under SESSIONS_LOCK while this monitor is held.
            int machinesInSession = getTotalMachinesInSessionCount();
            int httpCount = 0, httpsCount = 0, udpCount = 0;
            int monitoringCount = 0;            // Count of all available machines that are monitored.
            for(Machine info : allMachineInfos){
                if(info == null)
                    continue;
                // A monitored machine counts only when it is also available, so monitored never
                // exceeds online.
                if(info.isAvailable()){
                    ++onlineCount;
                    if( info.isMonitored() )
                        ++monitoringCount;
                }
                // Protocol counts: 1 = UDP, 2 = HTTP, 3 = HTTPS
                byte protocol = info.getPollingProtocol();
                // Any other protocol value falls into none of the three counts, so the protocol
                // counts can sum to less than online plus offline.
                if (protocol == 1)
                    ++udpCount;
                else if (protocol == 2)
                    ++httpCount;
                else if (protocol == 3)
                    ++httpsCount;
            }

            // Give the machines information
            buffer.append("\t<machines total=\"").append(allMachineInfos.length);
                buffer.append("\" online=\"").append(onlineCount);
                // offline is the array length minus online, and the length includes null slots: 10
                // slots, 2 of them null, with 6 available give offline 4.
                buffer.append("\" offline=\"").append(allMachineInfos.length - onlineCount);
                buffer.append("\" inSession=\"").append(machinesInSession);
                buffer.append("\" monitored=\"").append(monitoringCount);
                buffer.append("\" protocolUdp=\"").append(udpCount);
                buffer.append("\" protocolHttp=\"").append(httpCount);
                buffer.append("\" protocolHttps=\"").append(httpsCount);
                buffer.append("\">\n");

            for(Machine info : allMachineInfos){
                if(info == null) continue;

                buffer.append("\t\t<machine id=\"").append(XML14Util.escape(info.getMachineID())).append("\"");
                buffer.append(" name=\"").append(XML14Util.escape(info.toString())).append("\"");
                buffer.append(" inuse=\"");
                    if (info.isInUse() == 1)
                        buffer.append("yes");
                    else if (info.isInUse() == 2)
                        buffer.append("no");
                    else 
                        buffer.append("unknown");
                buffer.append("\"");
                buffer.append(" online=\"");
                    buffer.append(info.isAvailable() ? "yes" : "no" );
                buffer.append("\"");

                buffer.append(" protocol=\"");
                    buffer.append(info.getPollingProtocolAsString());
                buffer.append("\"");

                // Add the latest ping time
                if(info.getLastPingTimeMillis() > 0L){
                    // lastonline is written only when a ping time above zero is known, formatted
                    // as a short date.
                    buffer.append(" lastonline=\"");
                    buffer.append(XML14Util.escape(dateFormat.format(new Date(info.getLastPingTimeMillis()))));
                    buffer.append("\"");
                }

                // Add the last session time and monitoring state from the machine info
                MachineInfo mInfo = info.getMachineInfo();
                // lastsession and monitored need MachineInfo; lastsession is written empty when no
                // session time above zero is known.
                if(mInfo != null){
                    buffer.append(" lastsession=\"");
                    long lastSessionTime = mInfo.getLastSessionTime_Transient();
                    if( lastSessionTime > 0)
                        buffer.append(XML14Util.escape(dateFormat.format(new Date(lastSessionTime))));
                    buffer.append("\"");

                    buffer.append(" monitored=\"");
                        buffer.append(mInfo.isMonitoring() ? "yes" : "no" );
                    buffer.append("\"");
                }

                buffer.append("/>\n");
            }
            buffer.append("\t</machines>\n");
        }

        // Add in detailed session information, omitted unless requested.
        if(includeSessions){
            // The whole sessions block is written under SESSIONS_LOCK, so the totals match the
            // sessions listed.
            synchronized( SESSIONS_LOCK ){
                buffer.append("\t<sessions total=\"").append(shSessions.size() + sgSessions.size()).append("\">\n");
                buffer.append("\t\t<support total=\"").append(shSessions.size()).append("\">\n");
                for( SessionWrapper<SupportSession> wrapper : shSessions ) {
                    SupportSession session = wrapper.session;
                    buffer.append("\t\t\t<session id=\"").append(XML14Util.escape(session.getSessionID())).append("\"");
                    buffer.append(" technician_username=\"").append(XML14Util.escape(session.getTechnicianUsername())).append("\"");
                    buffer.append(" customer=\"").append(XML14Util.escape(session.getCustomer().getUsefulHumanReadableName())).append("\"");
                    // Without performance metrics each session is a self-closing element. With
                    // them it gets a body holding the performance XML when that is present, and an
                    // empty body otherwise.
                    if( !includePerformanceMetrics ){
                        buffer.append("/>\n");
                        continue;
                    }

                    buffer.append(">\n");
                    if( wrapper.performance != null )
                        buffer.append( wrapper.performance.toXML(4) );
                    buffer.append("\t\t\t</session>\n");
                }
                buffer.append("\t\t</support>\n");

                buffer.append("\t\t<access total=\"").append(sgSessions.size()).append("\">\n");
                for( SessionWrapper<AccessSession> wrapper : sgSessions ){
                    AccessSession session = wrapper.session;
                    buffer.append("\t\t\t<session id=\"").append(XML14Util.escape(session.getSessionID())).append("\"");
                    buffer.append(" technician_username=\"").append(XML14Util.escape(session.getTechnicianUsername())).append("\"");
                    buffer.append(" machine_id=\"").append(XML14Util.escape(session.getMachine().getMachineID())).append("\"");
                    buffer.append(" machine_name=\"").append(XML14Util.escape(session.getMachine().getMachineName().toString())).append("\"");

                    // Same self-closing or open-element rule as for support sessions.
                    if( !includePerformanceMetrics ){
                        buffer.append("/>\n");
                        continue;
                    }

                    buffer.append(">\n");
                    if( wrapper.performance != null )
                        buffer.append( wrapper.performance.toXML(4) );
                    buffer.append("\t\t\t</session>\n");
                }
                buffer.append("\t\t</access>\n");
                buffer.append("\t</sessions>\n");
            }
        }
        buffer.append("</quanevik_metrics>");
        return buffer.toString();
    }
    
    /**
     * Writes the counters as JavaScript var statements, one per line. Unlike the other formats it
     * leaves out tech_in_remote_session and all technician, machine and session details.
     */
    public synchronized String toJS()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("var tech_logged_in=").append(loggedInTechnicians.size()).append(";\n");
        buffer.append("var tech_in_session=").append(techs_inSession).append(";\n");
        buffer.append("var cust_logged_in=").append(custs_loggedIn).append(";\n");
        buffer.append("var cust_in_session=").append(custs_inSession).append(";\n");
        // Here cust_waiting is derived as logged in minus in session, not read from custs_waiting:
        // 7 logged in and 3 in session give 4.
        buffer.append("var cust_waiting=").append(custs_loggedIn - custs_inSession).append(";\n");
        buffer.append("var server_max_sessions=").append(maxSessions).append(";\n");
        buffer.append("var server_total_sessions=").append(shSessionsTotal + sgSessionsTotal).append(";\n");
        buffer.append("var server_total_support_sessions=").append(shSessionsTotal).append(";\n");
        buffer.append("var server_total_access_sessions=").append(sgSessionsTotal).append(";\n");
        buffer.append("var server_average_queue_time=").append(getAverageQueueTime()).append(";\n");
        buffer.append("var server_last_queue_time=").append(getLastQueueTime()).append(";\n");
        buffer.append("var server_average_session_time=").append(getAverageSessionTime()).append(";\n");
        buffer.append("var server_last_session_time=").append(getLastSessionTime()).append(";\n");
        return(buffer.toString());
    }

    /**
     * Not synchronized on the instance; it reads the technician list under the list's monitor
     * only. With no groups and javascript false it returns just the bare count; in every other
     * case it returns var statements.
     */
    public String getTechsLoggedInResponse( boolean javascript, String techName, String[] groups )
    {
        int techsLoggedIn;
        
        if( groups == null ){
            techsLoggedIn = getTechsLoggedIn();
            if( !javascript )
                return Integer.toString( techsLoggedIn );
        } else {
            techsLoggedIn = 0;
            // Each non-null group name is trimmed and matched against each entry by name or by id,
            // and the counts add up across the groups given. Groups "A" and "B" with one
            // technician whose group contains both therefore give 2, and a repeated name counts
            // its matches twice.
            for( String group : groups ){
                if( group == null )
                    continue;

                group = group.trim();
                synchronized(loggedInTechnicians){
                    for(LoggedInTechnician user : loggedInTechnicians)
                        if( user.group != null && ( user.group.containsGroupByName( group ) || user.group.containsGroupByID( group ) ) )
                            ++techsLoggedIn;
                }
            }            
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append("var tech_logged_in=").append(techsLoggedIn).append(";\n");

        // The isTechnicianLoggedIn line is added only when techName is given. It matches the login
        // or the default name and returns at the first hit.
        if( techName != null ){
            synchronized(loggedInTechnicians){
                for(LoggedInTechnician user : loggedInTechnicians) {
                    TechUser tech = user.technician;
                    if( tech != null && ( tech.getLogin().equals( techName ) || tech.getDefaultName().equals( techName ) ) ){
                        buffer.append("var isTechnicianLoggedIn=true;\n");
                        return buffer.toString();
                    }
                }
            }
            buffer.append("var isTechnicianLoggedIn=false;\n");
        }

        return buffer.toString();
    }
    
    /**
     * Class that is used to track active technician logins.
     */
    class LoggedInTechnician{
        /** The actual technician object. */
        TechUser technician;
        /** Technician group */
        MergedTechGroup group;
        /** The number of logins associated with this user. */
        int loginCount = 1;
        /**
         * Default LoggedInTechnician construction.
         * @param technician The technician.
         * @param group The technician group (can be null).
         */
        public LoggedInTechnician(TechUser technician, MergedTechGroup group){
            this.technician = technician;
            this.group = group;
        }

        /**
         * Test that the supplied technician and technician group matches
         * that used to construct this logged in technician
         * @param techUser The technician.
         * @param group The technician group (can be null).
         * @return true if and only if the technician matches the one used to construct this
         * logged in technician <b>and</b> the technician group matches if specified.
         */                
        public boolean matches(final TechUser techUser, final MergedTechGroup group){
            // The login text decides first; no other field of the technician is compared. techUser
            // must not be null, since its login is read directly.
            if(!technician.getLogin().equals(techUser.getLogin()))
                return false;
            
            if(group == null && this.group == null)
                // technicians match and neither has a group
                return true;
            
            if(group == null || this.group == null)
                // one group is null but the other is not, cant match
                return false;
            
            // technicians match, so compare the groups
            return group.equals(this.group);
        }
    }

    /**
     * Per-technician counts in the map that ProxyServer returns, keyed by TechUser; only
     * machinesEx is read here, as the monitoring value.
     */
    public static class MonitoredMetrics {
        int machines;
        int machinesEx;
    }

}
