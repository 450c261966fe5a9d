/*
 * Schedules delayed saves for several savers on one shared daemon thread. Each instance owns a
 * SaveConfig whose saveTime is the due time in milliseconds, and 0 means nothing is scheduled.
 * Schedule changes happen under the static LOCK and notify the thread. The thread repeatedly picks
 * the pending config with the earliest due time and waits until that time. It then clears the
 * saveTime and calls the listener outside the lock.
 */
package utils.progtools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SaverUtil {
	private static final Object LOCK = new Object();
	private SaveConfig saveConfig = new SaveConfig();
	/**
	 * The thread is created and started when the class is initialized and is shared by every
	 * instance, so terminate stops saving for all of them.
	 */
	private static final SaverInternalThread saverThread = new SaverInternalThread();
	/**
	 * Entries whose config has been collected are skipped when the thread scans this list.
	 */
	private static ArrayList<WeakReference<SaveConfig>> allSavers = new ArrayList();
	
	public void terminate() {
		saverThread.die();
	}
	
	// saves right away, but only if a save is already scheduled
	public void skipDelayIfSaveScheduled() {
		synchronized (LOCK) {
			if (saveConfig.saveTime==0)
				return;
			saveNow();
		}
	}
	
	class SaveConfig {
		private long saveTime = 0L;
		private int periodMS = 3000;
		private SaverUtil saveUtil;
		public SaveListener saveListener;
		private String desc;
		public boolean ensureSaveWithinPeriod;
		
		public String getDescription() {
			return desc;
		}
		
		public String toString() {
			return desc;
		}
	}
	
	public interface SaveListener {
		void performSave();
	}
	
	public SaverUtil(String desc,int periodMS,SaveListener saveListener,boolean ensureSaveWithinPeriod) {
		saveConfig.periodMS = periodMS;		
		saveConfig.ensureSaveWithinPeriod = ensureSaveWithinPeriod;
		saveConfig.saveUtil = this;
		saveConfig.saveListener=saveListener;
		saveConfig.desc = desc;
		synchronized (LOCK) {
			allSavers.add(new WeakReference(saveConfig));
		}
	}
	
	// the save is done right away, but can be overwritten by a later deferSave or queueSave
	public void saveNow() {
		synchronized (LOCK) {
			// A due time one second in the past makes the config due at once and usually the
			// earliest of the pending configs.
			saveConfig.saveTime = System.currentTimeMillis()-(1000L);
			LOCK.notify();
		}
	}
	
	// only reschedules a save that is already scheduled
	public void deferSave() {
		synchronized (LOCK) {
			if (saveConfig.saveTime==0)
				return;
			queueSave();
		}
	}
	
	public void cancelSave() {
		synchronized (LOCK) {
			if (saveConfig.saveTime==0)
				return;
			saveConfig.saveTime=0L;
		}
	}
	
	public void queueSave() {
		queueSaveIn(saveConfig.periodMS);
	}

	public void queueSaveIn(long delay) {
		synchronized (LOCK) {
			// With ensureSaveWithinPeriod set, a save that is already scheduled keeps its time, so
			// repeated calls cannot push it past the first period. Without it, each call restarts
			// the delay. Example: with periodMS 3000, queueing at 10000 gives 13000, and queueing
			// again at 12000 gives 15000 only when ensureSaveWithinPeriod is false.
			if (saveConfig.saveTime==0 || !saveConfig.ensureSaveWithinPeriod) {
				saveConfig.saveTime = System.currentTimeMillis()+delay;
				LOCK.notify();
			}
		}
	}

	/**
	 * TODO: for multiple SaverUtil, keep track of which SaverUtil was previously
	 * saved and use a round-robin strategy, switching to the previous
	 * saves if 'n' saves were skipped. This will ensure all SaverUtil get their
	 * saves triggered. 
	 *
	 */
	static class SaverInternalThread extends Thread {
		private boolean die = false;
		public SaverInternalThread() {
			super("SaverInternalThread");
			setDaemon(true);
			start();
		}
		private SaveConfig getNextConfigToSave() {
			SaveConfig result = null;
			for (WeakReference<SaveConfig> configReference : allSavers) {
				SaveConfig config = configReference.get();
				if (config!=null && config.saveTime != 0L && (result == null || result.saveTime > config.saveTime)) {
					result = config; 
				}
			}
			return result;
		}
		
		public void run() {
			while (!die) {
				SaveConfig nextConfig=null;
				synchronized (LOCK) {
					try {
						nextConfig=getNextConfigToSave();
						long currentTime = System.currentTimeMillis();
						// Each wake-up triggers a rescan because a notify means some schedule
						// changed. A wait for a pending save lasts at least 50 ms even when it is
						// due sooner.
						while (nextConfig == null || currentTime<nextConfig.saveTime) {
							if (nextConfig==null)
								LOCK.wait();
							else
								LOCK.wait(Math.max(50,nextConfig.saveTime - currentTime));
							if (die)
								return;
							nextConfig=getNextConfigToSave();
							currentTime = System.currentTimeMillis();
						}
						// The time is cleared before performSave runs, so a queueSave made during
						// the save schedules a new one.
						nextConfig.saveTime = 0L;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("[SaverUtil] Saving "+nextConfig+" now");
				try {
					if (nextConfig!=null)
						nextConfig.saveListener.performSave();
				} catch (Throwable t) {
					System.out.println("[SaveUtil] ERROR: Unable to save "+nextConfig);
					t.printStackTrace();
				}
			}
		}
		
		public void die() {
			die=true;
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}
	}
}
