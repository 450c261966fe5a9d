/*
 * Scans the tracked roots on a background repeat action and compares each path with the last known
 * GFile in latest, turning differences into add, change and delete events. Each scan collects its
 * events in sliceEvents, sorts them by clock, numbers them from a rising counter, appends them to
 * allEvents under a lock and then notifies the listener. Consumers pass the last event number they
 * have seen to getEvents and get only newer events back. notifyFileCreated and notifyFileDeleted
 * update latest directly, so the next scan sees such a path as already known or as never seen and
 * emits no add or delete for it.
 */
package com.syrorio.shelp.mdupload.fs.journal;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.fs.FSConstants;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import utils.files.FileUtil;
import utils.progtools.clock.TimingClock;
import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;

public class FSJournal
{
	public final static ThreadManager threadManager = new ThreadManager("FSJournal", 1, 10, TimeUnit.SECONDS);
	
	LocalFS fs;
	/**
	 * Next event number; only action increments it, so numbers keep rising across scans.
	 */
	long logicalClock = 0;
	
	long listStart = 0;
	
	final Object allEvents_LOCK = new Object();
	ArrayList<FSEvent> allEvents = new ArrayList<FSEvent>();
	/**
	 * Events of the current scan only; used by the journaling thread without a lock and cleared at
	 * the start of each action.
	 */
	ArrayList<FSEvent> sliceEvents = new ArrayList<FSEvent>();
	/**
	 * Last seen GFile per path, written both by the scan thread and by the notify methods.
	 */
	ConcurrentHashMap<String, GFile> latest = new ConcurrentHashMap<String, GFile>();
	
	FSJournalListener listener;
	
	File track[];
	JournalingThread journaler;
	
	public FSJournal(LocalFS fs, File track)
	{
		this(fs, new File[] { track });
	}

	public FSJournal(LocalFS fs, File track[])
	{
		this.fs = fs;
		this.track = track;
		// Constructing the JournalingThread starts it, so scanning can begin before
		// registerListener is called; events found then are still stored in allEvents.
		this.journaler = new JournalingThread();
	}
	
	public void registerListener(FSJournalListener listener)
	{
		this.listener = listener;
	}
	
	long lastSlept = -1;
	
	void initSpeed()
	{
		lastSlept = System.currentTimeMillis();
	}
	
	// sleeps for a while after each active period to keep the CPU load of the scan down
	void checkSpeed()
	{
		long t = TimingClock.currentTimeMillis();
		long diff = t - lastSlept; 
		// Once the active window has run longer than JOURNAL_ACTIVE_MS, the scan pauses for
		// JOURNAL_INACTIVE_MS and restarts the window from the moment it wakes.
		if (diff > FSConstants.JOURNAL_ACTIVE_MS) 
		{ 
			try
			{
				java.lang.Thread.sleep(FSConstants.JOURNAL_INACTIVE_MS); 
			}
			catch (Exception x) {}
			initSpeed();
		}
	}
	
	long getNextLogicalClock()
	{
		return logicalClock++;
	}
	
	long getNextClock(GFile file)
	{
		if (file.dir)
		{
			// the clocks are only used to sort the events within one journal scan tick
			return System.currentTimeMillis(); 
		}
		else
		{
			return file.lastmodified;
		}
	}
	
	/**
	 * Walks f recursively. A path not in latest yields an add event and is recorded, and a known
	 * regular file whose lastmodified differs yields a change event. Directories are descended
	 * into but never get change events, symlinks are skipped without descending, and an
	 * IOException abandons only that subtree.
	 */
	void journal(File f)
	{
		checkSpeed();
		try
		{
			if (FileUtil.isSymlink(f))
			{
				if (CentralDebugging.FS_JOURNALING_VERBOSE) System.out.println("[FSJournal] ignoring symlink " + f);
			}
			else
			{
				if (CentralDebugging.FS_JOURNALING_VERBOSE) System.out.println("[FSJournal] journaling " + f);
				GFile gf = LocalFS.getFile(f);
				GFile lf = latest.get(gf.path());
				// A new directory gets its add event and is still walked below, so its contents
				// get add events too.
				if (lf==null)
				{
					sliceEvents.add(new FSEvent(0, gf, getNextClock(gf)));
					latest.put(gf.path(), gf);
				}
				if (gf.dir)
				{
					File all[] = new File(gf.path()).listFiles();
					// listFiles returns null when the path cannot be listed, and that directory is
					// then skipped.
					if (all != null)
					{
						for (File file : all)
						{
							journal(file);
						}
					}
				}
				else if (lf!=null && gf.lastmodified != lf.lastmodified)
				{
					sliceEvents.add(new FSEvent(1, gf, getNextClock(gf)));
					latest.put(gf.path(), gf);
				}
			}
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * Runs after the roots are walked. Each recorded path that no longer exists yields a delete
	 * event carrying its last known GFile and is dropped from latest. Iterating over a copied
	 * array lets entries be removed during the loop.
	 */
	void journalDeletes()
	{
		Object all[] = latest.values().toArray();
		for (Object o : all)
		{
			checkSpeed();
			GFile gf = (GFile)o;
			if (CentralDebugging.FS_JOURNALING_VERBOSE) System.out.println("[FSJournal] journaling deletion of " + gf.path());
			if (!new File(gf.path()).exists())
			{
				sliceEvents.add(new FSEvent(2, gf, getNextClock(gf)));
				latest.remove(gf.path());
			}
		}
	}
	
	public void notifyFileCreated(GFile file)
	{
		try
		{
			GFile gf = LocalFS.getFile(new File(file.path()));
			latest.put(gf.path(), gf);
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}
	}

	public void notifyFileDeleted(GFile gfile)
	{
		latest.remove(gfile.path());
	}
	
	/**
	 * Relies on eventNum rising along allEvents. Example: stored numbers 0 to 4 and
	 * latestKnownEvent 2 stop the backward walk at index 3, so events 3 and 4 are returned. With
	 * -1 everything is returned, and if nothing is newer, start stays at size and the result is
	 * empty.
	 */
	public List<FSEvent> getEvents(long latestKnownEvent)
	{
		ArrayList<FSEvent> slice = new ArrayList<FSEvent>();
		synchronized(allEvents_LOCK)
		{
			int start = allEvents.size();
			for (int i=allEvents.size()-1; i >=0 ;i--)
			{
				FSEvent fe = allEvents.get(i);
				// we're iterating in reverse order and stop at the first event the caller already knows
				if (latestKnownEvent < fe.eventNum)
				{
					start = i;
				}
				else
				{
					break;
				}
			}
			
			for (int i=start; i < allEvents.size(); i++)
			{
				slice.add(allEvents.get(i));
			}
		}
		return slice;
	}
	
	public void stopJournaling()
	{
		journaler.die();
	}
	
	class JournalingThread extends KillableRepeatAction
	{

		public JournalingThread()
		{
			super(0, FSConstants.JOURNAL_SCAN_SLEEP, TimeUnit.MILLISECONDS, threadManager);
			// Sets the first active window before start, so checkSpeed has a valid lastSlept on
			// the first scan.
			initSpeed();
			start();
		}

		@Override
		public void action()
		{
			sliceEvents.clear();
			if (CentralDebugging.FS_JOURNALING_VERBOSE) System.out.println("[FSJournal] journaling roots");
			for (File file : track)
			{
				journal(file);
			}
			if (CentralDebugging.FS_JOURNALING_VERBOSE) System.out.println("[FSJournal] journaling deletes");
			journalDeletes();
			
			if (CentralDebugging.FS_JOURNALING_CHANGES)
			{
				System.out.println("[FSJournal] printing changes");
				for (FSEvent event : sliceEvents)
				{
					System.out.println(event);
				}
			}
			
			// we want to get the events in the order according to the clocks
			sliceEvents.sort(new FSEventComparator());
			
			// Numbers are assigned after sorting, so eventNum follows clock order within a scan
			// and continues on from earlier scans.
			for (FSEvent fe : sliceEvents)
			{
				fe.eventNum = getNextLogicalClock();
			}
			// Only the append needs the lock, because getEvents reads allEvents from other
			// threads.
			synchronized(allEvents_LOCK)
			{
				allEvents.addAll(sliceEvents);
			}
			
			// The listener is called only when this scan produced at least one event.
			if (sliceEvents.size() > 0 && listener!=null)
			{
				listener.newEventsReady();
			}
			if (CentralDebugging.FS_JOURNALING_VERBOSE) System.out.println("[FSJournal] sleeping");
		}
		
	}
	
}
