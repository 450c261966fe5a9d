package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.history.HistoryDataSource;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import utils.ddebug.DDLog;
import utils.files.rafcache.PooledRAFile;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.message.TransactionListener;
import utils.progtools.Bag2;
import utils.progtools.BestCaseCompressor;
import utils.progtools.Cache;
import utils.progtools.OnDemandBatchPool;
import utils.progtools.OnDemandBatchProcessor;
import utils.progtools.OnDemandThreadPool;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener,
		UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener,
		NotificationRegistry.NotificationImplementor, ProxyServerAPI {

	// ***************************************** Class Vars ********************************************
	public static ProxyServer			INSTANCE;

	// ***************************************** Fields ************************************************
	private final MachineRegistry		machineRegistry			= new MachineRegistry();
	/**
	 * Guards techs and techTransListeners; the two must change together.
	 */
	private final Object				tech_LOCK				= new Object();

	// [out stream] -> [TechTransactionListener]
	private final ArrayList<OutputStream> techs				= new ArrayList<OutputStream>();
	private final HashMap<OutputStream, TechTransactionListener> techTransListeners	= new HashMap<OutputStream, TechTransactionListener>();
	private final ProxyServerAuthentication authenticationHandler		= new ProxyServerAuthentication();
	private final SessionHistoryRepository historyRepository;
	private final Timer					   delayedSessionRemover = new Timer("DelayedSessionRemover");
	/**
	 * Runs on the delayedSessionRemover timer thread, deregistering the listener's session id
	 * after the disconnect delay.
	 */
	class DelayedSessionTask extends TimerTask{
		private final TechTransactionListener techListener;
		
		public DelayedSessionTask(final TechTransactionListener techTransactionListener) {
			techListener = techTransactionListener;	
		}
		
		@Override
		public void run() {
			synchronized(this){
				if(techListener!=null)
					techListener.cleanupSessionID();
			}
			System.out.println("[DelayedSessionRemover] Cleaned up "+techListener);
		}
	}
	
	/**
	 * Removes tech listeners that are no longer alive
	 */
	private void clearDeadTechListeners() {
		synchronized(tech_LOCK){
			int size = techTransListeners.size();
			// The keys are snapshotted so cleanupTechListener can remove entries during the loop
			// without breaking the iteration.
			Object[] notifyOuts = techTransListeners.keySet().toArray();
			for (Object o:notifyOuts) {
				OutputStream notifyOut = (OutputStream) o;
				TechTransactionListener tech = techTransListeners.get(notifyOut);
				if(!tech.isAlive()){
					// The post-decrement prints the count before this removal. For example, with 3
					// listeners the first dead one logs Total:3.
					System.out.println("[ProxyServer] Cleaned dead tech listener "+tech.getTechUser()+" Total:"+(size--));
					cleanupTechListener(notifyOut);
				}
			}
		}
	}

	/**
	 * Shuts down tech listener stuff
	 * @param notifyOut - technician's notification stream
	 */
	private void cleanupTechListener(OutputStream notifyOut) {
		synchronized (tech_LOCK) {
			try{
				techs.remove(notifyOut);
			}catch(Throwable t){

			}
			try{
				techTransListeners.remove(notifyOut);
			}catch(Throwable t){
			}
		}
		// Runs outside tech_LOCK, after the stream has left both collections.
		historyRepository.cleanup(notifyOut);
	}

	/**
	 * Notifies a tech specifically (queued or run asynchronously)
	 * @param m - notification to send
	 * @param tech - tech's transaction listener
	 */
	private void notifySpecific(Message m, TechTransactionListener tech) {
		if(Switches.SH_processNotificationsInBatches){
			tech.batchPool.addToQueue(m);
		}else{
			// A false return means the pool took no task. In batched-compressed mode the message
			// is already buffered, so the only follow-up is probing the user and running a
			// throttled dead-listener sweep if that throws.
			if(!tech.tp.runAsync(new TechNotification(tech.bcu, tech.notifyOut, m, tech))){
				if(Switches.SH_batchCompressedNotificationsInServer){
					try{
						tech.getTechUser().getDefaultName();
					}catch(Exception x){
						checkClearDeadTechListeners();
					}
				}else{
					try{
						System.out.println("[ProxyServer] Failed to notify tech "+tech.getTechUser().getDefaultName()+" of "+m.getType()+" (shut down or unable to sustain notification data rate?)");
					}catch(Exception x){
						System.out.println("[ProxyServer] Failed to notify tech of "+m.getType()+" (shut down or unable to sustain notification data rate?)");
						checkClearDeadTechListeners();
					}
				}
			}
		}
	}

	class TechNotification implements Runnable{

		final BCUtil bcu;
		final OutputStream notifyOut;
		Message m;
		final TechTransactionListener listener;

		public TechNotification(final BCUtil bcu, final OutputStream notifyOut, final Message m, final TechTransactionListener listener) {
			this.bcu = bcu;
			this.notifyOut = notifyOut;

			// In the batched-compressed mode the message goes into the listener's gzip buffer on
			// the caller's thread before any task runs. If the pool rejects the task, the message
			// stays buffered and goes out with the next task that does run.
			if(Switches.SH_batchCompressedNotificationsInServer)
				listener.bufferNotification(m);
			else
				this.m = m;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Each run drains everything buffered so far. A task whose messages an earlier task
			// already sent finds a count of 0 and writes nothing.
			if(Switches.SH_batchCompressedNotificationsInServer){
				Bag2<Integer, byte[]> bag = listener.getAllNotifications();
				if(bag.first>0){
					m = new Message(10028000);
					m.append(bag.first);
					m.append(bag.second);
					try{
						BCUtilMessenger.writeMsg(bcu, notifyOut, m);
					}catch(Exception e){
					}
				}

			}else{
				try{
					BCUtilMessenger.writeMsg(bcu, notifyOut, m);
				}catch(Exception e){
				}
			}
		}
	}


	private void notifyGeneric(Message m,Machine machine) {
		notifyGeneric(m, machine, null);
	}
	
	Object techClear_LOCK = new Object();
	private long nextTechsClear = SafeClock.currentTimeMillis()+10000;
	/**
	 * 5 * 60000 ms = 300000 ms, i.e. 5 minutes.
	 */
	private static final long FORWARD_RULES_EXPIRE_AFTER = 5*60000;
	private static final int FRULE_LIMIT = 20000;
	
	private void checkClearDeadTechListeners(){
		synchronized(tech_LOCK){
			// Sweeps run at most once per 60 s, and the first not before 10 s after construction.
			// The monitor is reentrant, so callers already holding tech_LOCK may call this.
			if (SafeClock.currentTimeMillis()>this.nextTechsClear){
				nextTechsClear = SafeClock.currentTimeMillis()+60000	;
				clearDeadTechListeners();
			}
		}
	}

	private void notifyGeneric(Message m,Machine machine, TechTransactionListener ignoreTechnician) {
		// The stream list is copied under the lock and sends happen outside it. A slow tech then
		// holds up only this loop, not others taking tech_LOCK.
		ArrayList<OutputStream> mytechs =  new ArrayList<OutputStream>();
		synchronized(tech_LOCK){
			checkClearDeadTechListeners();
			mytechs.addAll(techs);
		}
		for (OutputStream out:mytechs){
			try {
				boolean send = false;

				TechTransactionListener ttl = techTransListeners.get(out);

				if(machine!=null){
					MergedTechGroup loggedInGroup = ttl.loggedInContext;
					TechUser techUser = ttl.techUser;
					if(techUser.canLoggedInTechUserSeeMachine(machine, loggedInGroup))
						send=true;
				}else
					send=true;

				// Compared by identity so the originating connection is skipped even if the same
				// user has other connections.
				if(ignoreTechnician!=null && ignoreTechnician==ttl)
					send=false;

				if(send){
					notifySpecific(m, ttl);
				}
			} catch (Exception e) {
				// Any exception while filtering or queueing for one tech removes only that tech;
				// the loop carries on with the rest.
				System.out.println("[ProxyServer] Removing disconnected tech: "+e);
				e.printStackTrace();
				cleanupTechListener(out);
			}
		}
	}

	public HashMap<TechUser, ServerStats.MonitoredMetrics> getMonitoredMachineCountForAllTechs(){

		HashMap<TechUser, ServerStats.MonitoredMetrics> map = new HashMap<TechUser, ServerStats.MonitoredMetrics>();

		ArrayList<TechTransactionListener> listenerClone;
		// Only the list copy is taken under tech_LOCK; each listener's subscription lock is then
		// taken on its own, so the two locks never nest.
		synchronized(tech_LOCK){
			listenerClone = new ArrayList<TechTransactionListener>(techTransListeners.values());
		}

		for(TechTransactionListener listener:listenerClone){
			TechUser user = listener.techUser;
			// Counts are summed per TechUser, so a user with several connections gets their totals
			// added together.
			ServerStats.MonitoredMetrics metrics = map.get(user);
			if(metrics==null){
				metrics = new ServerStats.MonitoredMetrics();
				map.put(user, metrics);
			}

			synchronized(listener.subscription_LOCK){
				metrics.machines+=listener.subscription.size();
				metrics.machinesEx+=listener.subscriptionEx.size();
			}
		}
		return map;
	}
	
	
	/**
	 * History data source backed by a search thread in the session history repository
	 */
	class HistoryDataSearch implements HistoryDataSource{

		TechTransactionListener ttl;
		SearchConfig config;

		public HistoryDataSearch(final SearchConfig config, final TechTransactionListener ttl) throws IOException {
			this.config = config;
			this.ttl = ttl;
			historyRepository.createSearchThread(ttl, config, true);
		}

		Cache<String, String[]> cache = new Cache<String, String[]>("HistoryDataSearch Groups",2000);
		@Override
		public String[] getGroupsFor(final String techuser) {
			String[] groups = cache.getFromCache(techuser);
			if(groups!=null)
				return groups;
			else{
				groups = new String[0];
				// A user with no groups caches and returns an empty array.
				TechGroup[] tgroups = ServerConfig.get().getTechUserByUsername(techuser).getGroups();
				if(tgroups!=null){
					groups = new String[tgroups.length];
					for(int i=0;i<groups.length;i++){
						groups[i] = tgroups[i].getName();
					}
				}
				cache.addToCache(techuser, groups);
				return groups;
			}
		}

		@Override
		public ArrayList<AbstractSession> getLoadedSessionData() {
			// Nothing is preloaded; all session data comes through getNextSessionDataBlock.
			return new ArrayList<AbstractSession>();
		}

		@Override
		public ArrayList<AbstractSession> getNextSessionDataBlock() {
			// Sessions are fetched in blocks of up to 1000; null marks the end of the search.
			ArrayList<AbstractSession> sessions = historyRepository.fetchMoreData(ttl.notifyOut, 1000);
			if(sessions.size()==0)
				return null;
			else
				return sessions;
		}
	}
	/**
	 * TechTransactionListener: separate session management for each technician's socket(connection)
	 * technician -> proxy
	 * receives status updates from proxy -> technician
	 */
	class TechTransactionListener implements TransactionListener, NodelinkOutOfBandListener, OnDemandBatchProcessor<Message> {

		final NodeLink					sock;
		final MultiplexerInputStream	mxin;
		final MultiplexerOutputStream	mxout;
		final BCUtil					bcu;
		final TechUser					techUser;
		final MergedTechGroup			loggedInContext;
		OnDemandBatchPool<Message>		batchPool;
		OnDemandThreadPool				tp;
		byte[]							sessionID;
		boolean alreadyRemovedSessionID = false;
		public final OutputStream				notifyOut;
		final long techListenerID		= BCUtil.getSecureRandom().nextLong();
		public long getTechListenerID(){
			return techListenerID;
		}

		public TechTransactionListener(NodeLink socket, MultiplexerInputStream mxin, MultiplexerOutputStream mxout, OutputStream notifyOut, TechUser techUser,
										MergedTechGroup loggedInContext, BCUtil bcu, byte[] sessionID) {
			this.notifyOut = notifyOut;
			this.sock = socket;
			this.mxin = mxin;
			this.mxout = mxout;
			this.bcu = bcu;
			this.techUser = techUser;
			this.loggedInContext = loggedInContext;
			this.sessionID = sessionID;

			// The same switches decide in notifySpecific which of batchPool or tp is used; exactly
			// one of them is created here.
			if(Switches.SH_processNotificationsInBatches){
				batchPool = new OnDemandBatchPool<Message>(650,this);
			}else if(Switches.SH_batchCompressedNotificationsInServer){
				tp = new OnDemandThreadPool("Notify-"+techUser.getDefaultName(), 1, 5, 5);
			}
			else  {
				tp = new OnDemandThreadPool("Notify-"+techUser.getDefaultName(), 1, 100, 5);
			}
			socket.addOutOfBandListener(this);
		}

		Object batched_LOCK = new Object();
		ByteArrayOutputStream batched;
		GZIPOutputStream gzout;
		int batchCount = 0;
		public void bufferNotification(Message m){
			synchronized(batched_LOCK){
				try{
					if(batched==null){
						batched = new ByteArrayOutputStream();
						gzout = new GZIPOutputStream(batched);
					}
					// Once the compressed buffer passes about 1,000,000 bytes, further messages
					// are dropped without notice until getAllNotifications drains it. GZIP holds
					// data internally, so the size can lag behind what was written.
					if(batched.size()>1024000)//Batch maximum size of about 1MB
						return;

					MessageUtils.writeMessageNoFlush(gzout, m);
					this.batchCount++;
				}catch(IOException x){
					x.printStackTrace();
				}
			}
		}

		/**
		 * Returns all buffered notifications to send to the tech
		 * @return Bag(messageCount, batchedGZIPMessages)
		 */
		public Bag2<Integer,byte[]> getAllNotifications(){
			synchronized(batched_LOCK){
				try{
					if(batched==null)
						return new Bag2<Integer, byte[]>(0,new byte[0]);
					// Closing finishes the gzip stream so the bytes form a complete member.
					// Nulling both fields makes the next bufferNotification start a fresh stream.
					this.gzout.close();
					this.gzout = null;
					byte[] dat = batched.toByteArray();
					this.batched=null;
					Bag2 bag = new Bag2<Integer, byte[]>(this.batchCount, dat);
					// The count is reset together with the buffer so it always matches the
					// messages inside the returned bytes.
					batchCount = 0;
					return bag;
				}catch(IOException x){
					x.printStackTrace();
					return new Bag2<Integer, byte[]>(0,new byte[0]);
				}
			}
		}

		final Object subscription_LOCK = new Object();
		final HashSet<String> subscription = new HashSet<String>();
		final HashSet<String> subscriptionEx = new HashSet<String>();

		public void clearExpensiveMachineSubscriptions(){
			synchronized(subscription_LOCK){
				subscriptionEx.clear();
			}
		}

		public void clearMachineSubscription(){
			synchronized(subscription_LOCK){
				subscription.clear();
				subscriptionEx.clear();
			}
		}

		public void subscribeToExpensive(String id){
			synchronized(subscription_LOCK){
				Machine machine = machineRegistry.getMachineByID(id);
				// An unknown id is ignored and not recorded as an expensive subscription.
				if(machine==null)return;
				subscriptionEx.add(id);
				if(CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes)
					System.out.println(techUser.getDefaultName()+" Subscribed to expensive updates on "+subscriptionEx.size()+" machines");

				requestThumbInfoIfMonitoring("SubscribeEx",id);

				// Pushes the current data in expensive form at once, but machineDataChanged still
				// sends it only if the id is also in the basic subscription.
				machineDataChanged(id, machine,true);
			}
		}

		public void subscribeTo(String id){
			synchronized(subscription_LOCK){
				subscription.add(id);
				if(CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes)
					System.out.println(techUser.getDefaultName()+" Subscribed to basic updates on "+subscription.size()+" machines");
				
				// Thumb info is requested only for ids already in the expensive set. The lock is
				// reentrant, so the nested lookup does not block.
				if(this.isSubscribedToExpensiveThumbs(id))
					requestThumbInfoIfMonitoring("Subscribe",id);
			}
		}
		public String[] getAllSubscribed(){
			String[] all;
			synchronized(subscription_LOCK){
				all = new String[subscription.size()];
				subscription.toArray(all);
			}
			return all;
		}

		public String[] getAllSubscribedExpensive(){
			String[] all;
			synchronized(subscription_LOCK){
				all = new String[subscriptionEx.size()];
				subscriptionEx.toArray(all);
			}
			return all;
		}
		
		public boolean isSubscribedToExpensiveThumbs(String id){
			boolean contains;
			synchronized(subscription_LOCK){
				 contains = subscriptionEx.contains(id);
			}
			return contains;
		}
		
		
		public void machineDataChanged(String id,Machine machine, boolean expensive){
			if(machine==null)return;
			synchronized(subscription_LOCK){
				// Only the basic subscription decides whether anything is sent; the expensive flag
				// only selects which form of the machine data is serialised.
				if(subscription.contains(id)){
					Message m = new Message(10012000);
					if(CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES)
						DDLog.log(id,"Notifying change of machine data ("+(expensive?"expensive":"simple")+") "+machine.toComparisonString());
					if(CentralDebugging.MUPLOAD_ALL)
						System.out.println("[Monitoring] Sending "+getTechUser()+" NL:"+sock+" machine data "+machine.getMachineName()+" ("+(expensive?"expensive":"simple")+")");
					m.append(machine.toMessage(expensive));
					ProxyServer.this.notifySpecific(m, this);
				}else{
					if(CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES)
						DDLog.log(id,"Ignoring change of machine data ("+(expensive?"expensive":"simple")+") "+machine.getMachineName()+" (not subscribed)");
				}
			}
		}

		public void removeSessionID(){
			if(alreadyRemovedSessionID)return;
			alreadyRemovedSessionID = true;
			// The token outlives the disconnect by 180000 ms (3 minutes). The flag makes repeated
			// calls schedule only one removal.
			delayedSessionRemover.schedule(new DelayedSessionTask(this), 180000);//Remove session tokens 3 minutes after tech disconnects
		}

		final HashMap<Integer,Integer> largeSends = new HashMap<Integer, Integer>();
		final HashMap<Integer,Integer> largeResponses = new HashMap<Integer, Integer>();
		int maxSend = 0;
		int maxResponse = 0;
		@Override
		public Message doTransaction(Message m) {
			try {
				// Inbound order is unwrap then decompress, and the reply reverses it: compress
				// then wrap. Both ends must agree on SH_compressTechTransactions or parsing fails.
				byte[] dat = m.getNextByteArray();
				int sendSize = dat.length;
				Message tmp;
				if (Switches.SH_compressTechTransactions) {
					tmp = MessageUtils.bytesToMessage(BestCaseCompressor.decompress(bcu.unwrap(dat)));
				} else {
					tmp = MessageUtils.bytesToMessage(bcu.unwrap(dat));
				}

				// Oversized traffic (over 1,000,000 bytes) is logged once per message type per
				// connection; the maps act as "already reported" sets.
				if (dat.length > 1000000) {
					Integer mType = tmp.getType();
					if (!largeSends.containsKey(mType)) {
						largeSends.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction sends (example: " + dat.length + ") to " + mType);
					}
				}


				Message resp = doTechTransaction(tmp, this);
				byte[] respdat = MessageUtils.messageToBytes(resp);
				int responseSize = respdat.length;
				if (respdat.length > 1000000) {
					Integer mType = tmp.getType();
					if (!largeResponses.containsKey(mType)) {
						largeResponses.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction responses (example: " + respdat.length + ") to " + mType);
					}
				}
				maxSend = Math.max(sendSize, maxSend);
				maxResponse = Math.max(responseSize, maxResponse);

				tmp = new Message();
				if(Switches.SH_compressTechTransactions)
					tmp.append(bcu.wrap(BestCaseCompressor.compress(respdat)));
				else
					tmp.append(bcu.wrap(respdat));

				//Keep technician sessions alive while they are communicating.
				touchSessionToken();
				return tmp;
			} catch (IOException x) {
				x.printStackTrace();
			}
			// An IOException yields a null response.
			return null;
		}

		long lastTouchTime = System.currentTimeMillis();
		private void touchSessionToken() {
			// The session token is refreshed at most once a minute. The first refresh comes no
			// sooner than 60 s after this listener was created.
			if(System.currentTimeMillis()>lastTouchTime+60000){
				lastTouchTime = System.currentTimeMillis();
				// Session ids are kept as long as the technician is active.
				authenticationHandler.touchSessionID(techUser, sessionID);
			}
		}

		public MergedTechGroup getTechLoggedInGroup() {
			return loggedInContext;
		}

		public TechUser getTechUser() {
			return techUser;
		}

		public boolean isAlive() {
			return sock.isAlive();
		}
		private boolean isDead;
		public boolean isDead() {
			return isDead;
		}
		public boolean isDown(){
			return sock.isDown();
		}
		/**
		 * Marks that the technician has logged in / reconnected
		 */
		boolean marked = false;
		public SessionHistoryRepository.SessionDescriptor lastDownloadedSessionRequest;
		public void markLoginIfNecessary() {
			// Runs only once per connection. The logout logger is attached to the link so the
			// session end is recorded; ipAddress may be null if lookup failed.
			if (marked)
				return;
			marked = true;
			String ipAddress = null;
			try{
				ipAddress = sock.getHumanReadableTransportSpecificRemoteIdentifier();
			}catch(Exception x){
				System.out.println("[ProxyServer] Could not identify incoming connection source address ("+x.getMessage()+")");
			}
			TechLoginEvent event = TechLoginEvent.createEvent(techUser,ipAddress);
			LoggingFramework.INSTANCE.logEvent(event);
			ServerStats.INSTANCE.technicianLogin(techUser,loggedInContext);
			TechnicianLogoutLog logout = new TechnicianLogoutLog(techUser,loggedInContext, ipAddress);
			sock.addLinkStatusListener(logout);
		}

		@Override
		public void outOfBandData(String key, byte[] data) {}

		public void cleanupSessionID() {
			authenticationHandler.deregisterSessionID(techUser,sessionID);
			this.sessionID = null;
		}

		@Override
		public void process(ArrayList<Message> messages) {
			// A single message is sent as is. Several are wrapped into one container message and
			// compressed. Write failures are dropped.
			if(messages.size()==1){
				Message m = messages.get(0);
				try {
					BCUtilMessenger.writeMsg(bcu, notifyOut, m);
				} catch (Exception e) {
				}
			}else{
				Message m = new Message(10026000);
				for(Message msg:messages)
					m.append(msg);
				try{
					m = MessageUtils.compress(m);
					BCUtilMessenger.writeMsg(bcu, notifyOut, m);
				}catch(Exception x){
				}
			}
		}

		public void disconnect() {
			// isDead reports only an explicit disconnect; isAlive and isDown reflect the socket
			// itself.
			isDead=true;
			sock.clearNodeAndStop("Technician disconnected");
			
		}

	}

	//Table for rulesets.
	private final NoSyncMap fwdRules = new NoSyncMap(FRULE_LIMIT);
	private PooledRAFile videoRafFileCache = new PooledRAFile(20);

}
