package com.syrorio.shelp.proxy;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.profiles.AppProfileRepository;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.utils.KeyStoreUtility;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ProxyServerAPI
{
	/**
	 * Runs once per saved ToolBox. A shared group this technician removed is also deleted from
	 * every other technician's ToolBox that imported it.
	 */
	class ToolBoxSharingUpdater extends Thread
	{
		private final TechUser techUser;
		private final ToolBox oldToolBox;
		
		public ToolBoxSharingUpdater(TechUser techUser, ToolBox oldToolBox)
		{
			super("ToolBoxSharingUpdater - " + techUser.login);
			
			this.techUser = techUser;
			this.oldToolBox = oldToolBox;
			
			// Starts itself, so constructing one launches the update.
			start();
		}
		
		@Override
		public void run()
		{
			//Check if a shared group has been removed - the group will be deleted from the ToolBox of all technician's who are importing this group
			
			final ToolBox newToolBox = toolBoxRegistry.getToolBoxFor(techUser);
			
			for(final Iterator<ToolBoxGroup> oldGroups = oldToolBox.getGroupIterator(); oldGroups.hasNext(); )
			{
				final ToolBoxGroup oldGroup = oldGroups.next();
				
				if(!newToolBox.containsGroup(oldGroup))
				{
					//This group has been removed by this technician, update all other technicians
					System.out.println("[ToolBoxSharingUpdater] ToolBox group " + oldGroup.getName() + " was removed by " + techUser.getLogin());
					
					for(final TechUser user : ServerConfig.get().technicians)
					{
						final ToolBox toolBox = toolBoxRegistry.getToolBoxFor(user);
						
						// Saves only when a group was actually removed from this user's ToolBox.
						if(toolBox.removeImportedGroupIfExists(oldGroup))
						{
							//Changes made
							try
							{
								toolBoxRegistry.setToolBoxFor(user, toolBox);
							}
							catch(final Throwable t)
							{
								t.printStackTrace();
							}
						}
					}
				}
			}		
		}
	}
	private final NotificationRegistry notificationRegistry = new NotificationRegistry(this);
	private final ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	private final ArrayList<OutputStream> techs = new ArrayList<OutputStream>();

	private final AppProfileRepository appProfiles = new AppProfileRepository(new File(new File("configuration"), "profiles"));
	
	private String latestLEAgreementURL = "https://letsencrypt.org/documents/LE-SA-v1.2-November-15-2017.pdf";
	
	@Override
	public void sendNotificationToTech(TechUser user, Notification notification)
	{
		// Sent only if this technician currently has a listener; otherwise nothing is sent.
		final TechTransactionListener tech = getTechTransactionListenerFor(user);
		
		if(tech != null)
		{
			//Send the notification now directly to this tech
			notifySpecific(notification.toMessage(), tech);
		}
	}
	
	@Override
	public void notifyAllTechs(Notification n)
	{
		// The server admin is notified along with every technician.
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
		
		for(TechUser user : ServerConfig.get().technicians)
		{
			notificationRegistry.addNotification(user, n);
		}
	}
	
	@Override
	public void notifyAllTechsInGroup(Notification n, int groupID)
	{		
		// An unknown group ID notifies nobody.
		TechGroup group = ServerConfig.get().getGroupByID(groupID);
		
		if(group != null)
		{
			for(TechUser user : ServerConfig.get().technicians)
			{
				if(user.isInGroup(groupID))
				{
					notificationRegistry.addNotification(user, n);
				}
			}
		}
	}
	
	@Override
	public void notifyTechsAndGroups(Notification n, int[] groups, int[] techs)
	{
		// Keeps a user from getting the same notification twice when they belong to several of the
		// listed groups and are also listed by ID. A null array is skipped.
		ArrayList<TechUser> notifiedUsers = new ArrayList<>();
		
		if(groups != null)
		{
			for(int groupID = 0; groupID < groups.length; groupID++)
			{
				for(TechUser user : ServerConfig.get().technicians)
				{				
					if(!notifiedUsers.contains(user) && user.isInGroup(groups[groupID]))
					{
						notificationRegistry.addNotification(user, n);
						notifiedUsers.add(user);
					}
				}
			}
		}
		
		if(techs != null)
		{
			for(int techID : techs)
			{
				TechUser user = ServerConfig.get().getTechnicianByID(techID);
				
				if(!notifiedUsers.contains(user))
				{
					notificationRegistry.addNotification(user, n);
					notifiedUsers.add(user);
				}
			}
		}
	}

	@Override
	public void notifyTechnician(Notification n, long techID)
	{
		// The long ID is narrowed to int before lookup. An unknown ID is ignored.
		TechUser techUser = ServerConfig.get().getTechnicianByID((int)techID);
		
		if(techUser != null)
		{
			notificationRegistry.addNotification(techUser, n);
		}
	}

	@Override
	public void notifyQuaneVikAdmin(Notification n)
	{
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
	}

	public void reloadKeyStore(char[] keyPassword, char[] storePassword, String keystoreType)
	{
		ServerConfig.get().keystoreKeyPassword.setDecryptedPassword(new String(keyPassword));
		ServerConfig.get().keystoreStorePassword.setDecryptedPassword(new String(storePassword));
		ServerConfig.get().keystoreType = keystoreType;
		
		// A failed save is only logged, and the new values stay in the in-memory config.
		try
		{
			ServerConfig.get().saveToDefaultFile();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	
	class LetsEncryptRequestThread extends Thread
	{
		/**
		 * LOCK wakes the run loop out of its daily wait early. BLOCK lets a caller wait until the
		 * loop has finished one pass.
		 */
		private final Object LOCK = new Object();
		private final Object BLOCK = new Object();
		private boolean forceRenew = false;
		
		public LetsEncryptRequestThread()
		{
			super("LetsEncryptRequestThread");
			
			// Daemon, so this endless loop never keeps the JVM alive.
			setDaemon(true);
		}
		
		/**
		 * Forces one renewal pass and waits for it. The caller returns when the pass signals
		 * BLOCK, or after at most 300000 ms (5 minutes), whichever comes first. An interrupt also
		 * ends the wait early.
		 */
		public void renewNowAndBlock()
		{
			forceRenew = true;
			
			synchronized (LOCK)
			{
				LOCK.notify();
			}
			
			synchronized(BLOCK)
			{
				try
				{
					BLOCK.wait(300000);
				}
				catch (InterruptedException e)
				{}
			}
		}

		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					final String type = ServerConfig.get().keystoreType;
					
					if(type != null)
					{
						if(type.equals("LetsEncrypt"))
						{							
							//get expiry date from LE certificate
							final File keystore = SslToTcp.KEYSTORE.getKeystoreFile();
							
							if(keystore.exists())
							{
								final char[] password = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();
								
								final KeyStore store = KeytoolUtil.loadKeystore(keystore, password);
								
								final long expiry = KeyStoreUtility.getExpiryDate(store);
								
								String domain = KeyStoreUtility.getCertificateDNSName(store);
								
								// The certificate carries no DNS name, so the request and the
								// contact address use the configured hostname.
								if(domain == null)
								{
									//default to our system hostname
									domain = ServerConfig.get().hostname;
								}
								
								// A non-positive expiry means no usable date was read. It is
								// logged as is and no renewal is attempted, even when forced.
								if(expiry > 0)
								{
									// Whole days left, truncated and clamped at 0. For example,
									// 10.5 days away gives 907,200,000 / 86,400,000 = 10, and an
									// already expired certificate gives 0.
									final int days = (int)Math.max(0, (expiry - System.currentTimeMillis()) / (1000*60*60*24));
									
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days + " days)");
									
									// Renew when fewer than 14 days remain, so 13 days renews and
									// 14 does not.
									final boolean dueForRenewal = days < 14;
									
									if(dueForRenewal || forceRenew)
									{
										final LetsEncryptUtil leUtil = new LetsEncryptUtil();										
										leUtil.requestCertificate(domain, password, "contact@" + domain, latestLEAgreementURL);
									}
								}
								else
								{
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry);
								}
							}
						}
						else if(type.equals("Uploaded"))
						{							
							//get expiry date from uploaded certificate
							final File keystore = SslToTcp.KEYSTORE.getKeystoreFile();
							
							if(keystore.exists())
							{
								final char[] password = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();
								
								final KeyStore store = KeytoolUtil.loadKeystore(keystore, password);
								
								final long expiry = KeyStoreUtility.getExpiryDate(store);
								
								if(expiry > 0)
								{
									final int days = (int)Math.max(0, (expiry - System.currentTimeMillis()) / (1000*60*60*24));
									
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days + " days)");
								}
							}
						}
					}
				}
				catch(final Throwable t)
				{
					t.printStackTrace();
				}
				
				// Reset after every pass, including a failed one. A forced renewal is therefore
				// tried once, not repeated daily.
				forceRenew = false;
				
				// Releases any caller blocked in renewNowAndBlock.
				synchronized(BLOCK)
				{
					BLOCK.notify();
				}
				
				try
				{
					synchronized (LOCK)
					{
						// Checks again after 86,400,000 ms (one day), or sooner if LOCK is
						// notified.
						LOCK.wait(24*60*60*1000);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Searches the sh sessions before the sg sessions and returns the first match. Returns null
	 * when no live session has this ID.
	 */
	public SessionPerformance getPerformanceMetricsFor(String sessionID)
	{
		for(ShConcurrencyPiper cpipe : sh_live_list)
		{
			final String sid = cpipe.session.getSessionID();
			
			if(sid.equals(sessionID))
			{
				return cpipe.lastReportedPerformanceStats;
			}
		}
		
		for(SgConcurrencyPiper cpipe : sg_live_list)
		{
			final String sid = cpipe.session.getSessionID();
			
			if(sid.equals(sessionID))
			{
				return cpipe.lastReportedPerformanceStats;
			}
		}
		
		return null;
	}	


	interface ConcurrencyPiper
	{
		void killConnections();
		
		boolean claimOneSession();
		
		void releaseOneSession();
		
		boolean setClaimedSessionCount(int claimedSessionCount);
		
		boolean associateFwdID(String fwdID, ForwardCheck forwardCheck);
		
		boolean linkFwdID(String fwdID, ForwardCheck forwardCheck);
		
		boolean linkUdpFwdID(String fwdID, int udpFrom);
	}
	
	private final LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();
	private final LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();

	@Override
	public AppProfile getAppProfile(String appProfileID)
	{
		return appProfiles.getProfile(appProfileID);
	}

	public AppProfile[] getProfiles()
	{
		return appProfiles.getProfiles();
	}

}
