/*
 * Keeps each tech user's notifications in memory, keyed by user ID, persists them to an encrypted
 * file, and forwards new ones to the tech through a NotificationImplementor. Changes call
 * scheduleSave, which queues a save on SaverUtil; SaverUtil calls performSave back, which writes a
 * snapshot of the map. map_LOCK guards the map itself, and each user's list is also locked on its
 * own while it is added to or written. loadAllFromDisk replaces the in-memory contents with the
 * file's.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.config.TechUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.message.MessageUtils;
import utils.progtools.SaverUtil;
import utils.stream.StreamUtils;

public class NotificationRegistry implements SaverUtil.SaveListener{
	
	/**
	 * File the notifications are persisted to
	 * */
	private File registryFile = new File(new File("configuration", "notifications"), "notificationsdb");
	
	/**
	 * Key used to encrypt the registry file
	 * */
	private String encryptionKey = "NOTIFICATION_DB_KEY_PLACEHOLDER";
	
	/**
	 * Lock used to prevent concurrency issues with the map
	 * */
	private final Object map_LOCK = new Object();
	
	/**
	 * Stores all notifications for all users
	 * */
	private HashMap<Integer, ArrayList<Notification>> all = new HashMap<Integer, ArrayList<Notification>>();
	
	/**
	 * Used to save the notifications to disk
	 * */
	private SaverUtil saverUtil = new SaverUtil("NotificationRegistry", 5000, this, true);
	
	/**
	 * Used to pass a notification on to a tech
	 * */
	private NotificationImplementor implementor;
	
	public NotificationRegistry(NotificationImplementor implementor){
		this.implementor = implementor;
		this.registryFile.getParentFile().mkdirs();
	}
	
	/**
	 * Clears all notifications for ALL users
	 * */
	public void clearAll(){
		// Unlike the per-user overload this queues no save; loadAllFromDisk calls it while already
		// holding map_LOCK, which is reentrant.
		synchronized(map_LOCK){
			all.clear();
		}
	}

	/**
	 * Clears all notifications from this registry associated with this user
	 * */
	public void clearAll(TechUser techUser) {
		synchronized(map_LOCK){
			ArrayList<Notification> notifications = all.get(techUser.getUserID());
			if(notifications == null) return;
			synchronized(notifications){
				notifications.clear();
			}
			scheduleSave();
		}
	}

	/**
	 * Marks this notification read for this user
	 * */
	public void markRead(TechUser techUser, Notification n) {
		synchronized(map_LOCK){
			ArrayList<Notification> notifications = all.get(techUser.getUserID());
			if(notifications == null) return;
			
			for(Notification notification : notifications){
				// Only the first equal notification is marked; a save is queued even when nothing
				// matched, as long as the user has a list.
				if(n.equals(notification)){
					notification.read = true;
					break;
				}
			}
			
			scheduleSave();
		}
	}
	
	/**
	 * Returns all notifications for a specified user, returns never-null
	 * */
	public Notification[] getAllNotificationsFor(TechUser techUser){
		synchronized(map_LOCK){
			ArrayList<Notification> notifications = all.get(techUser.getUserID());
			if(notifications == null) return new Notification[0];
			return notifications.toArray(new Notification[0]);
		}
	}
	
	public void addNotification(TechUser user, Notification notification){
		if(user == null || notification == null){
			return;
		}
		
		ArrayList<Notification> notifications;
		
		// Get-or-create happens under map_LOCK; the add below holds only the list's own lock, not
		// map_LOCK.
		synchronized(map_LOCK){
			notifications = all.get(user.getUserID());
			if(notifications == null){
				notifications = new ArrayList<Notification>();
				all.put(user.getUserID(), notifications);
			}
		}
		
		synchronized(notifications){
			notifications.add(notification);
			
			// For keep-one notifications, the scan starts just before the new entry, removes the
			// nearest earlier entry of the same type that is also keep-one, then stops. E.g. [A1,
			// B] plus keep-one A2: i=1 is B and is skipped, i=0 removes A1, giving [B, A2].
			if(notification.keepOneOfTheseNotificationsMax()){
				for(int i = notifications.size()-2; i >= 0; i--){
					Notification otherNotification = notifications.get(i);
					if(otherNotification.isSameTypeAs(notification)){
						if(otherNotification.keepOneOfTheseNotificationsMax()){
							notifications.remove(i);
							break;
						}
					}
				}
			}
		}
		
		scheduleSave();
		
		// The tech is notified after the save is queued and outside all locks.
		implementor.sendNotificationToTech(user, notification);
	}
	
	/**
	 * Signal that you would like a save to occur
	 * soon.
	 * */
	public void scheduleSave(){
		saverUtil.queueSave();
	}
	
	private Object save_LOCK = new Object();
	/**
	 * Writes an int user count, then for each user an int user ID, an int notification count and
	 * that many serialized notification messages, through the Rijndael stream into an
	 * AtomicFileOutputStream. Timings A, B and C in the log are the ms to take save_LOCK, to open
	 * the stream and to finish writing.
	 */
	private void saveAllToDisk(){
		
		if(all == null) return;
		
		Set<Integer> keySet;
		HashMap<Integer, ArrayList<Notification>> mapCopy;
		long T = System.currentTimeMillis();
		
		synchronized(map_LOCK){
			// Only the map is copied; the lists are shared with live code, so each is locked while
			// written below.
			mapCopy = new HashMap<Integer, ArrayList<Notification>>(all);
			keySet = mapCopy.keySet();
		}
		
		long A, B, C;
		synchronized(save_LOCK){
			A = System.currentTimeMillis()-T;
			B = -1;
			C = -1;

			try{
				registryFile.getParentFile().mkdirs();
				RijndaelEncryptionStream fout = new RijndaelEncryptionStream(new BufferedOutputStream(new AtomicFileOutputStream(registryFile)), encryptionKey);
				B = System.currentTimeMillis()-T;
				
				try{
					StreamUtils.writeInt(fout, keySet.size());
					for(Integer key : keySet){
						StreamUtils.writeInt(fout, key);
						ArrayList<Notification> value = mapCopy.get(key);
						if(value != null){
							synchronized(value){
								StreamUtils.writeInt(fout, value.size());
								for(Notification notification : value){
									MessageUtils.writeMessageNoFlush(fout, notification.toMessage());
								}
							}
						}else{
							StreamUtils.writeInt(fout, 0);
						}
					}
				}finally{
					try{ fout.close(); }catch(Throwable t){}
				}
			}catch(IOException ex){
				System.out.println("[NotificationDB] WARNING: Unable to save notification database to file.");
				ex.printStackTrace();
				// On failure the timing line is skipped.
				return;
			}
			C = System.currentTimeMillis()-T;
		}
		System.out.println("[NotificationDB] Saved " + A + "ms, " + B + "ms, " + C + "ms");
		
	}
	
	public void loadAllFromDisk(){
		synchronized(map_LOCK){
			if(all == null){
				all = new HashMap<Integer, ArrayList<Notification>>();
			}else{
				clearAll();
			}
			
			if(registryFile.getParentFile().exists() && registryFile.exists()){
				try{
					long start = System.currentTimeMillis();
					
					AtomicFileOutputStream.prepareForReading(registryFile);
					
					RijndaelDecryptionStream fin;
					fin = new RijndaelDecryptionStream(new BufferedInputStream(new FileInputStream(registryFile)), encryptionKey);
					
					try{
						// Reads the layout saveAllToDisk writes: user count, then per user its ID,
						// notification count and messages.
						int size = StreamUtils.readInt(fin);
						for(int i=0; i<size; i++){
							int key = StreamUtils.readInt(fin);

							ArrayList<Notification> values = new ArrayList<Notification>();
							// Each list is put in the map before it is filled, so if reading fails
							// midway the users and notifications read so far stay loaded.
							all.put(key, values);

							int valueSize = StreamUtils.readInt(fin);
							for(int v=0; v<valueSize; v++){
								values.add(Notification.fromMessage(MessageUtils.readMessage(fin)));
							}
							
							System.out.println("Loaded " + valueSize + " notifications for " + key);
						}
						System.out.println("[NotificationDB] Loaded " + size
								+ " notifications. Took "
								+ (System.currentTimeMillis()-start) + "ms");
					}finally{
						try{ fin.close(); }catch(Throwable t){}
					}
				}catch(IOException ex){
					System.out.println("[NotificationDB] WARNING: Unable to process notifications database file, even though it exists (" + registryFile.getAbsolutePath() + ")");
					ex.printStackTrace();
				}
			}
		}
		
		System.out.println("[NotificationDB] " + all.size() + " notifications loaded.");
	}

	/**
	 * SaverUtil's callback for queued saves.
	 */
	public void performSave() {
		saveAllToDisk();
	}
	
	public static interface NotificationImplementor{
		void sendNotificationToTech(TechUser user, Notification n);
	}
}
