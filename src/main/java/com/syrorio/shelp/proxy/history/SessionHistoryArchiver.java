package com.syrorio.shelp.proxy.history;

import com.syrorio.shelp.proxy.SessionHistoryRepository;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import utils.dataservice.local.datalist.ByteArrayList;
import utils.message.MessageUtils;

/**
 * The SessionHistoryArchiver runs in a background thread and is responsible
 * for maintaining the old session archives of a
 * <code>SessionHistoryRepository</code>.
 * <p>
 * It scans the month folders, with the exception of the last two months, and
 * combines all of the individual session (shh) files of each month into a
 * single file.
 * <p>
 * This class automatically runs itself at the start of each new month.
 */
public class SessionHistoryArchiver extends Thread {

	private final SessionHistoryRepository respository;

	public boolean die = false;
	public boolean debug_runOnce = false;
	
	public SessionHistoryArchiver(SessionHistoryRepository respository) {
		super("SessionHistoryArchiver");
		this.respository = respository;
	}

	public void runOnce() {
		try {
			this.migrateIfRequired();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Every time the month changes in local time, this class wakes up to
	 * complete a single <code>ByteArrayList</code> run for all of the months
	 * found as needing processing.
	 */
	@Override
	public void run() {
		while (!die) {
			// Recomputed after each run, so archiving happens once per month change in local time.
			long nextTime = getStartOfNextMonth();
			// Loops because sleep may end early or be interrupted. The 100 ms minimum keeps the
			// wait from busy-spinning near the deadline.
			while (System.currentTimeMillis() < nextTime) {
				try {
					Thread.sleep(Math.max(100,nextTime - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("[SessionHistoryArchiver] Archiving old session history items");
			runOnce();
		}
	}

	/**
	 * Combines the session files of each month folder, up to the end of two
	 * months ago, into a ByteArrayList and then deletes the migrated files.
	 * <p>
	 * If this method fails the individual files remain on the system, and it
	 * may be possible that both the ordinary files AND the newly created file
	 * exist at the same point in time.
	 */
	private void migrateIfRequired() {
		
		// Covers everything up to two months back. Example: any run in March ends at 31 January,
		// so January is the last month archived, and February and March keep their individual
		// files.
		long oldestSessionDate = this.respository.getOldestSessionDate();
		long endOfTwoMonthsAgo = getEndOfTwoMonthsAgo();
		Calendar oldest = Calendar.getInstance();
		oldest.setTimeInMillis(oldestSessionDate);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endOfTwoMonthsAgo);
		// Nothing is old enough to archive yet: the oldest session is from last month or later.
		if (oldest.get(Calendar.YEAR) * 12 + oldest.get(Calendar.MONTH) > end.get(Calendar.YEAR) * 12 + end.get(Calendar.MONTH))
			return;
		MonthFolderIterator folderIterator = new MonthFolderIterator(
				oldestSessionDate,
				endOfTwoMonthsAgo);
		
		// For each of the months that exist
		while( folderIterator.hasNext() ) {
			final File month = folderIterator.next();
			System.out.println("[SessionHistoryArchiver] Analysing " + month);

			// If the ByteArrayList exists for this month it has already been archived.
			File dataListFile = new File(month,  "history.list");
			// An existing history.list marks a month as done; it is never rebuilt or merged into.
			if (	dataListFile.exists() )
				continue;

			// Fetch all of the sessions for each month
			File[] sessionFiles = month.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".shh");
				}
			});
			// listFiles() returns null when the folder cannot be listed, so the month is skipped.
			if (sessionFiles == null) 
				continue;
			
			System.out.println("[SessionHistoryArchiver] \t Found " + sessionFiles.length + " sessions");

			// Sorted by file name, so sessions are added to the list in name order.
			Arrays.sort(sessionFiles);

			ArrayList<File> migratedFiles = new ArrayList<File>();

			// Obtain a temporary list file to work with so that if a failure 
			// occurs it may be restarted later
			File temporaryList = new File(month, "history.list.tmp");
			boolean success = false;
			boolean allMigrated = true;
			try {
				// Built under a .tmp name and renamed only after a clean close, so history.list
				// never appears half-written.
				ByteArrayList dataList = new ByteArrayList(temporaryList);
				try {
					System.out.println("[SessionHistoryArchiver] \t Created list for sessions");
					
					// Map each file to the list
					for (File sessionFile : sessionFiles) {
						try {
							AbstractSession loadedSession = this.respository.loadSession(sessionFile);
							// A session that loads as null is neither added nor deleted, so its
							// file stays on disk.
							if (loadedSession != null) {
								dataList.addBytes( loadedSession.getStartTime(), MessageUtils.messageToBytes(loadedSession.toMessage()) );
								// This file can be deleted later.
								migratedFiles.add(sessionFile);
							}
						}catch(Throwable t){
							allMigrated = false;
							System.out.println("[SessionHistoryArchiver] ERROR: Unable to add session to summary list.");
							t.printStackTrace();
						}
					}// end for each file.
				} finally {
					dataList.close();
					// Reached only if close() did not throw; a failing close goes to the outer
					// catch and leaves success false.
					success = true;
				}
			} catch (Throwable t) {
				System.out.println("[SessionHistoryArchiver] ERROR: Unable to create byte array list to migrate to, or unable to close the list.");
				t.printStackTrace();
			}

			if (success) {
				// Retry the rename a few times if it fails
				int attempts = 0;
				System.out.println("[SessionHistoryArchiver] \t Renaming data list");
				success = temporaryList.renameTo(dataListFile);
				while (!success) { 
					// Gives up after the first attempt plus 10 retries 1 s apart, about 10 s in
					// all.
					if( ++attempts > 10){
						System.out.println("[SessionHistoryArchiver] ERROR: Unable to rename byte array list ("
								+temporaryList.exists()+","+dataListFile.exists()+")");
						success = false;
						break;
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
					success = temporaryList.renameTo(dataListFile);
				}
				
				
				// If successful, delete files
				if(success){
					System.out.println("[SessionHistoryArchiver] \t Cleaning up migrated files");
					for (File f : migratedFiles) {
						try{
							f.delete();
						}catch(Throwable t){
							System.out.println("[SessionHistoryArchiver] ERROR: Tried to delete "+f.getName()+" but it failed.");
							t.printStackTrace();
						}
					}
				}
			}

			// Restart the loop with next month.
		}
	}

	/**
	 * @return the time that represents the start of the next month.
	 */
	private static long getStartOfNextMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Example: any time on 15 March gives the start of 1 April, local time.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}

	/** Gets the start of the last day of the month that was two months ago */
	private static long getEndOfTwoMonthsAgo() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MONTH, -1);
		// Stepping back one month then one day gives the last day of the month before last.
		// Example: March gives 31 January.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTimeInMillis();
	}
}
