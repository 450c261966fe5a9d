package utils.progtools;

import java.util.LinkedList;

import utils.progtools.clock.TimingClock;

public class OnDemandThreadPool
{
	public static boolean PRINT_STATS = false;	

	/**
	 * An idle worker exits after waiting 20 s with no new job.
	 */
	private final long workerTimeout=20*1000; 
	
	private final int maxThreads;	// Maximum number of background threads to execute
	private int maxBuffered;			// Maximum number of requests that can buffer before requests get ignored 
	
	private final Object inside_LOCK = new Object();
	private final LinkedList<Worker> workers = new LinkedList<Worker>();
	private int inside=0; // Number of worker threads currently alive
	
	private final Object jobs_LOCK = new Object();
	private final LinkedList<TimedJob> jobs = new LinkedList<TimedJob>(); 
	
	private final Object completionNotifier = new Object();

	private String name;
	private final int pri;
	private boolean dumpOldJobsFirst=false;
	private boolean showPoolFullAlerts=true;
	private boolean showPoolThreadingAlerts=true;
	private boolean canAcceptNew=true;

	public OnDemandThreadPool(String name, int maxThreads, int maxBuffered, int priority)
	{
		this.name = name;
		this.maxThreads=maxThreads;
		// Values below 1 are raised to 1 (0 and -5 both become 1), but -1 is kept and means the
		// buffer has no limit.
		this.maxBuffered=Math.max(1,maxBuffered);
		if (maxBuffered == -1) this.maxBuffered=-1;
		this.pri=priority;
	}
	
	public void setName(String name) {this.name = name;}
	
	/** When a new job comes in, and the buffer is full, will the job replace the oldest job in the buffer */
	public void setDumpOldJobsOnBufferMaxed(boolean b){this.dumpOldJobsFirst=b;}
	
	public String getStats()
	{
		StringBuilder stats;
		synchronized(jobs_LOCK)
		{
			stats = new StringBuilder("jobs "+jobs.size()+", max "+maxBuffered);
		}
		stats.append(", live ").append(this.getLiveCount());
		for (Worker worker: workers)
			stats.append("\n  Worker: wait=").append(worker.waiting).append(", woke=").append(worker.woken).append(", quit=").append(worker.forceQuit);
			
		return stats.toString();
	}
	
	/** Blocks until all jobs are complete, or until timeout expires
	 * @throws InterruptedException */
	public void waitForAll(long timeout) throws InterruptedException
	{
		long exitAt = TimingClock.currentTimeMillis() + timeout;
		// Returns quietly on timeout, so callers must check getOutstanding themselves. Workers
		// notify when the queue runs dry or a worker dies.
		while (getOutstanding() > 0)
		{
			long diff = exitAt-TimingClock.currentTimeMillis();
			if (diff <= 0) return;
			
			synchronized(this.completionNotifier)
			{
				completionNotifier.wait(diff);
			}
		}
	}
	
	/** Whether a job given now would be taken without blocking or being refused */
	public boolean canRun()
	{
		synchronized(jobs_LOCK) {return canAcceptNew && (maxBuffered == -1 || jobs.size() < maxBuffered);}
	}

	/** Get the number of requests buffered or in-surge */
	public int getOutstanding()
	{
		int outstanding=0;
		synchronized(jobs_LOCK) {outstanding += jobs.size();}
		// A worker that is not waiting counts as busy, including one between jobs.
		synchronized (inside_LOCK) {for (Worker worker:workers) if (!worker.waiting) outstanding++;} 
		return outstanding;
	}

	/** This affects whether pool alerts show up if it is maxed out */
	public void suppressPoolAlerts(boolean b)
	{
		showPoolFullAlerts=!b;
		showPoolThreadingAlerts=!b;
	}

	/** This affects whether pool alerts show up if it is maxed out */
	public void suppressPoolThreadingAlerts(boolean b)
	{
		showPoolThreadingAlerts=!b;
	}

	/** Clears the outstanding jobs and wakes any blocked submitters */
	public void clearAll()
	{
		synchronized(jobs_LOCK)
		{
			jobs.clear();
			jobs_LOCK.notifyAll();
		}
	}

	/** Accept new jobs, or throw exception on request */
	public void setCanAcceptNew(boolean canAcceptNew)
	{
		this.canAcceptNew=canAcceptNew;
	}

	/** Clear out all jobs and prevent new ones */
	public void gracefullyTerminate()
	{
		System.out.println("[OnDemandThreadPool] Graceful termination initiated for "+name);
		clearAll();
		setCanAcceptNew(false);
		// The queue is cleared first; jobs already running are allowed to finish.
		synchronized (inside_LOCK) {for (Worker worker:workers) worker.cleanupNow();}
	}

	
	private long lastAlertPrint=0;
	private long poolAlertCount=0;
	
	public boolean runAsync(final Runnable r)
	{
		return runAsync(r, false);
	}
	/** Returns true if successful */
	public boolean runAsync(final Runnable r, boolean block)
	{
		if (canAcceptNew) {} else throw new RuntimeException("Can no longer accept requests");
		synchronized(jobs_LOCK)
		{
			// Test for surge block/fail
			while (jobs.size() >= maxBuffered && maxBuffered != -1) 
			{
				// When full and dumping is enabled, the oldest queued jobs are dropped until there
				// is room, so the new job is never refused.
				if (dumpOldJobsFirst)
				{
					jobs.removeFirst();
				}
				else
				{
					poolAlertCount++;
					if (System.currentTimeMillis() > lastAlertPrint+60*1000)
					{
						lastAlertPrint = System.currentTimeMillis();
						if (showPoolFullAlerts) System.out.println("[Pool Alert] "+name+" was unable to process "+ (poolAlertCount)+" jobs");
						poolAlertCount = 0;
					}
					// The alert is printed at most once a minute and reports the count since the
					// last print.
					if (!block) return false; // Fail
					// Woken when a worker takes a job or the queue is cleared; an interrupt is
					// ignored and the size is checked again.
					try {jobs_LOCK.wait();} catch (InterruptedException e){}
				}
			}
			jobs.add(new TimedJob(r));
		}
		// Called after releasing jobs_LOCK, so only inside_LOCK is held while waking or counting
		// workers.
		launchThreadForNext();
		return true;
	}
	
	private long threadCreates=0;
	private long threadWakes=0;
	private long threadExecutes=0;
	
	/** Count the worker threads currently alive in the pool */
	public int getLiveCount()
	{
		synchronized(this.inside_LOCK){return inside;}
	}
	
	private void launchThreadForNext()
	{
		threadExecutes++;
		boolean mustLaunch = false; 
		// Are any of the workers idle?
		synchronized (inside_LOCK) // Protect "inside"
		{
			// An idle worker is reused first; a new thread is started only when none is waiting.
			for (Worker worker:workers) if (worker.wakeIfWaiting()) {threadWakes++; return;}
			// The count is reserved under the lock before the thread starts, so concurrent
			// submitters cannot exceed maxThreads; a failed start gives the slot back.
			if (inside < maxThreads) {mustLaunch=true; inside++;} // Plan to start new thread
		}
		// No worker available?  Launch new or alert under-served
		if (mustLaunch)
		{
			lastProcessed = TimingClock.currentTimeMillis();
			try
			{
				threadCreates++;
				Worker worker = new Worker("ODThreadPool-"+name, this.pri);
				worker.start();
			}
			catch(Throwable t) {t.printStackTrace(); synchronized(inside_LOCK){inside--;}}
		}
		else
		{
			// Check if it's been a while since the last job was executed
			long timeSinceLastProcessed = TimingClock.currentTimeMillis()-lastProcessed;
			// Warns at most once a minute, and only when all threads are busy and none has
			// finished a job for over 60 s.
			if (timeSinceLastProcessed > 60*1000 && System.currentTimeMillis() > lastProcessingWarning+60*1000)
			{
				int buffered;
				synchronized(jobs_LOCK)
				{
					buffered = jobs.size();
				}
				if (this.showPoolThreadingAlerts) 
					System.out.println("[Pool Alert] "+name+" has maxed threads ("+inside+"/"+maxThreads+" thr "
							+buffered+"/"+maxBuffered+" buf) and has not processed anything for "
							+(timeSinceLastProcessed/1000)+"s");
				
				lastProcessingWarning = System.currentTimeMillis();
			}
			// Otherwise, having no threads available is just normal behaviour
		}
	}
	
	/** Used for tracking last time that any thread processed anything for this pool */
	private long lastProcessingWarning = 0;
	private long lastProcessed = TimingClock.currentTimeMillis();
	
	private Runnable getNextJob() 
	{
		synchronized(jobs_LOCK) 
		{ 
			if (jobs.size() == 0) return null;
			TimedJob timedJob = jobs.removeFirst(); 
			// One slot has been freed, so one blocked submitter is woken.
			jobs_LOCK.notify(); 
			return timedJob; 
		}
	}
	
	private long lastPrint = System.currentTimeMillis();

	private final HistogramTracker requests = new HistogramTracker(15, 50, 180000);
	private final HistogramTracker runs = new HistogramTracker(15, 50, 180000);
	
	private void doStatsPrint()
	{
		if (PRINT_STATS && System.currentTimeMillis() > lastPrint + 60*1000)
		{
			lastPrint = System.currentTimeMillis();
			requests.clear(); 
			runs.clear();
			System.out.print(requests.getReadout("ODTP "+name, true, true));
			System.out.print(runs.getReadout("ODTP "+name, false, true));
		}
	}
	
	private class TimedJob implements Runnable
	{
		long request_T=System.currentTimeMillis();
		final Runnable r;
		TimedJob(Runnable r) {this.r=r;}
		/**
		 * request_T holds the enqueue time until run, then becomes the time spent in the queue.
		 */
		public void run() {request_T=System.currentTimeMillis()-request_T; requests.measured(request_T); r.run();}
	}
	
	public static Runnable getMyRunnable()
	{
		// 1. Make sure our thread is a worker in an ODTP
		Thread thread = Thread.currentThread();
		// Returns null outside a pool thread, and otherwise the Runnable as submitted, without the
		// TimedJob wrapper.
		if (!(thread instanceof Worker)) return null;
		Worker worker = (Worker)thread;
		
		// 2. Return the current runnable
		Runnable r = worker.currentJob;

		// 3. Check if TimedJob
		if (r instanceof TimedJob) r = ((TimedJob)r).r;
		
		return r;
	}
	
	private class Worker extends Thread
	{ 
		final Object NOTIFY = new Object();
		public Runnable currentJob;
		volatile boolean waiting=false;
		boolean woken=false;
		boolean forceQuit=false;
		
		boolean wakeIfWaiting()
		{
			synchronized(NOTIFY)
			{
				// waiting is set in the same NOTIFY block as the wait, so a wake cannot fall
				// between the check and the wait.
				if (!waiting) return false;
				// woken keeps the loop alive even if another worker took the job first.
				woken=true;
				NOTIFY.notifyAll();
			}
			return true;
		}
		
		Worker(String name, int priority) {super(name); setPriority(priority);}
		
		public void run()
		{
			long T_run=System.currentTimeMillis();
			try
			{
				// Put in pool
				synchronized(OnDemandThreadPool.this.inside_LOCK) {OnDemandThreadPool.this.workers.add(this);}
				
				doStatsPrint();

				Runnable r = getNextJob();
				
				lastProcessed = TimingClock.currentTimeMillis();
				
					currentJob=r;
					doStatsPrint();
					
					// Execute any jobs while available
					while (r !=null || woken)
					{
						// forceQuit is only checked between jobs, so a running job is not
						// interrupted.
						if (this.forceQuit) {return;}

						// Prevent uncaught runnable exceptions from crippling complete threadpool
						try 
						{
							if (r!=null)
								try
								{
									r.run();
								}
							finally{lastProcessed = TimingClock.currentTimeMillis();}
						} 
						catch (Throwable x)	{x.printStackTrace();}

						doStatsPrint();
						
						synchronized (this.NOTIFY)
						{
							// Check for more.  If none, go wait for new
							r = getNextJob();
							if (r == null)
							{
								synchronized(OnDemandThreadPool.this.completionNotifier)
								{
									OnDemandThreadPool.this.completionNotifier.notifyAll();
								}
								woken = false;
								waiting=true;
								// If this wait times out with no wake and no job, the loop exits
								// and the thread ends.
								try {this.NOTIFY.wait(workerTimeout);} catch (InterruptedException e){}
								if (this.forceQuit) {return;}
								waiting=false;
							}
						}
						// A submitter enqueues before waking, so the queue is checked again after
						// the wait.
						if (r == null) r = getNextJob();
					}

			}
			finally
			{
				currentJob = null;
				lastProcessed = TimingClock.currentTimeMillis();
				// This undoes the count reserved in launchThreadForNext.
				synchronized(OnDemandThreadPool.this.inside_LOCK) {OnDemandThreadPool.this.inside--; OnDemandThreadPool.this.workers.remove(this);}
				T_run = System.currentTimeMillis() - T_run;
				OnDemandThreadPool.this.runs.measured(T_run);
			}
			// Report dead worker
			synchronized(OnDemandThreadPool.this.completionNotifier) {OnDemandThreadPool.this.completionNotifier.notifyAll();}
		}
		
		/** Will break out of main loop and terminate at next iteration */
		public void cleanupNow()
		{
			forceQuit=true;
			synchronized(this.NOTIFY) {this.NOTIFY.notifyAll();}
			
		}
	}


}
