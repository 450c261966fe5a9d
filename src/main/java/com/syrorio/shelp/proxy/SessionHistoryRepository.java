/*
 * Keeps a disk history of finished sessions with a Lucene index over it, and answers technicians'
 * history searches and metrics requests. Each session is saved as an XML file named from its start
 * time, type and ID under configuration/history/<year>/<month>, and a month may instead hold a
 * history.list data list; SessionIterator reads either form over a time range. Construction starts
 * InitThread, which runs the archiver and builds or reopens the index before index() stops
 * queueing. SearchThread queries the index and reloads each hit through SessionIterator.
 * LUCENE_LOCK guards writer and searcher fields; WRITE_LOCK guards file access and the data-list
 * cache.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.history.HistoryMetricBlock;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.history.MonthFolderIterator;
import com.syrorio.shelp.proxy.history.SessionHistoryArchiver;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TrackingIndexWriter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ControlledRealTimeReopenThread;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.QueryBuilder;

import utils.dataservice.gziplist.policies.MaxSizePolicy;
import utils.dataservice.local.datalist.ByteArrayList;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.lucene.LuceneIndexer;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.SaverUtil;
import utils.progtools.collections.ListReverser;
import utils.progtools.collections.SortedList;
import utils.string.HexData;
import utils.string.StringUtil;

public class SessionHistoryRepository
{
    private static final boolean USE_OBFUSCATED_VIDEO_URLS = false;

    /**
     * Field names used both when documents are built in createDocumentFor and when queries and
     * metrics read them back, so renaming one leaves documents already in the index under the old
     * name. The three *_VALUE_* constants are not field names but the values written into the type
     * field.
     */
    public static final String LUCENE_FIELD_START = "start";
    public static final String LUCENE_FIELD_DURATION = "duration";
    public static final String LUCENE_FIELD_TECHNICIAN = "technician";
    public static final String LUCENE_FIELD_TYPE = "type";
    public static final String LUCENE_FIELD_VALUE_ACCESS = "access";
    public static final String LUCENE_FIELD_VALUE_DEMO = "demo";
    public static final String LUCENE_FIELD_VALUE_SUPPORT = "support";
    public static final String LUCENE_FIELD_MACHINE_ID = "machine_id";
    public static final String LUCENE_FIELD_MACHINE_NAME = "machine_name";
    public static final String LUCENE_FIELD_MACHINE_HOSTNAME = "machine_hostname";
    public static final String LUCENE_FIELD_CUSTOMER = "customer";
    public static final String LUCENE_FIELD_DEMO_NAME = "demo_name";
    public static final String LUCENE_FIELD_DEMO_DESC = "demo_desc";
    public static final String LUCENE_FIELD_MACHINE_OS = "machine_os";
    public static final String LUCENE_FIELD_SESSION_ID = "id";


    /**
     * Relative path, so it resolves against the process working directory; year folders sit
     * directly inside it, each holding month folders numbered 0 to 11 as Calendar.MONTH gives
     * them, and LuceneIndexer is given this same folder.
     */
    public static final File REPOSITORY_FOLDER = new File("configuration/history");
    public static final String DATA_LIST_FILE = "history.list";

    public static final String EXTENSION = ".shh"; // .svf is video

    /**
     * Only read to send search results and metrics through notifyHistory, and each such call is
     * skipped when it is null, so the repository also runs without a server as main does.
     */
    private ProxyServer proxy;
    /**
     * Start of the earliest month folder found at construction, or -1 when none exists;
     * registerSession replaces a negative value with the first registered session's start, and the
     * startup index build iterates from here to now.
     */
    private long oldestDate = 0;
    /**
     * Only used by getDateFromFileName to read the leading timestamp of a session file name; the
     * pattern matches the prefix written by getUniqueFileFor.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
    /**
     * Post-session descriptions that arrived before their session was registered, each stamped
     * with its arrival time; registerSession consumes a matching entry and clearOldDescriptions
     * drops expired ones.
     */
    private LinkedList<TimedDescription> sessionDescriptionList = new LinkedList<TimedDescription>();

    /**
     * Open data lists keyed as year + "-" + month with the 0-based month, e.g. "2021-2" for March
     * 2021; entries stay open once added, and getDataListFor reads and fills the map under
     * WRITE_LOCK.
     */
    private HashMap<String, ByteArrayList> yearMonthToByteArrayList = new HashMap<>();
    private final Object WRITE_LOCK = new Object();

    /**
     * Returns before the index is ready: InitThread runs the archiver and builds the index in the
     * background, and sessions registered meanwhile are queued by index(). oldestDate is read
     * here, before the thread starts, so the startup build covers the month folders present at
     * construction.
     */
    public SessionHistoryRepository(ProxyServer proxy)
    {
        REPOSITORY_FOLDER.mkdirs();

        this.proxy = proxy;
        this.oldestDate = getFirstMonthDate();

        new InitThread().start();
    }

    /**
     * With recreate false it only opens the existing repository, runs one search across 2010 to
     * 2019 on the calling thread and closes the index. Setting recreate wipes
     * configuration/history and first fills it with 100 access test sessions per day for ten
     * years, about 365,200 sessions, one second apart within each day.
     */
    public static void main(String[] args) throws IOException, InterruptedException
    {
        int SESSIONS_PER_DAY = 100;
        boolean recreate = false;

        if (recreate)
            FileUtil.deleteDir(new File("configuration/history"));

        SessionHistoryRepository repo = new SessionHistoryRepository(null);
        // Gives InitThread a second to open the index; isOpen() only reports whether the writer
        // exists and its result is ignored here.
        Thread.sleep(1000);
        repo.isOpen();

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (recreate)
        {
            // Makes index() queue saves instead of committing after every session; the single
            // explicit commit after the loop writes everything out.
            repo.SAVE_IMMEDIATELY = false;

            long minStart = 0;
            long maxStart = 0;
            DateFormat.getDateInstance();

            // Fill the index with test sessions for every day of ten years.
            for (int year = 2010; year < 2020; year++)
            {
                c.set(Calendar.YEAR, year);
                for (int month = 0; month < 12; month++)
                {
                    c.set(Calendar.MONTH, month);
                    for (int day = 1; day <= c.getActualMaximum(Calendar.DAY_OF_MONTH); day++)
                    {
                        c.set(Calendar.DAY_OF_MONTH, day);
                        for (int i = 0; i < SESSIONS_PER_DAY; i++)
                        {
                            AbstractSession session = AccessSession.createTestSession();
                            if (minStart == 0)
                                minStart = c.getTimeInMillis() + i * 1000;
                            maxStart = Math.max(maxStart, c.getTimeInMillis() + i * 1000);

                            session.setStartTime(c.getTimeInMillis() + i * 1000);
                            repo.index(session);
                        }
                    }
                }
            }

            synchronized (repo.LUCENE_LOCK)
            {
                repo.luceneWriter.commit();
            }
        }

        c.set(Calendar.YEAR, 2010);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        long start = c.getTimeInMillis();

        c.set(Calendar.YEAR, 2019);
        c.set(Calendar.MONTH, 11);
        c.set(Calendar.DAY_OF_MONTH, 31);
        long end = c.getTimeInMillis();

        SearchConfig query = new SearchConfig();
        query.setStartTime(start);
        query.setEndTime(end);
        query.setMaxReturnedResults(3000000);
        query.setTextFilter("aphae");

        // Permission 0 means view-all, so compileQuery never reads the null listener, and with a
        // null proxy the result notification is skipped; run() is called directly instead of on a
        // new thread.
        SearchThread currentSearch = repo.new SearchThread(null, query, 0, false);
        currentSearch.run();

        repo.close();
    }

    /**
     * Set true by the InitThread constructor and cleared when that thread finishes without handing
     * over to a re-index; while true, index() queues sessions instead of writing to a Lucene
     * writer that may not exist yet.
     */
    private boolean performingInitialisation = false;

    /**
     * Background start-up: runs the archiver once, then under LUCENE_LOCK builds the index if
     * needed and opens it for writing and searching, and finally starts the archiver's own thread.
     */
    private class InitThread extends Thread
    {
        public InitThread()
        {
            super("HistoryInitThread");
            // Set on the thread that creates the InitThread, not in run(), so sessions registered
            // between start() and run() are already queued.
            performingInitialisation = true;
        }

        public void run()
        {
            System.out.println("[InitThread] Starting history init thread.");

            // STEP 1: Run the history archiver once.

            SessionHistoryArchiver archiver = new SessionHistoryArchiver(SessionHistoryRepository.this);
            // Records that reindex() launched a replacement InitThread; the finally block then
            // leaves starting the archiver and clearing the flag to that thread.
            boolean reindexStarted = false;
            try
            {
                archiver.runOnce();

                // STEP 2: Index the session history to allow for searches.
                // We do this after step 1.

                synchronized (LUCENE_LOCK)
                {
                    // Create a lucene index in the repository folder.

                    indexer = new LuceneIndexer(REPOSITORY_FOLDER);
                    // Any IOException from building or opening the index is treated as a corrupt
                    // index: reindex deletes the index files and starts a fresh InitThread.
                    try
                    {
                        startupIndex(indexer);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        System.out.println("[SessionHistoryRepository] The repository index appears to be corrupt. Initiating a re-index now.");
                        reindexStarted = true;
                        reindex();
                    }
                }
            }
            finally
            {
                // Start the archiver even if indexing failed, unless a new InitThread has taken
                // over the rebuild and will start it itself.
                // The flag is cleared in finally, so index() stops queueing even if archiving or
                // indexing threw.
                if (reindexStarted == false)
                {
                    archiver.start();
                    performingInitialisation = false;
                }
            }
        }

        /**
         * Builds a complete index into a temporary directory only when the indexer reports one is
         * required, then always opens the real directory with a searchable writer. The build
         * writes every stored session from oldestDate to now, so its cost grows with the whole
         * history.
         */
        private void startupIndex(LuceneIndexer indexer) throws IOException
        {
            synchronized (LUCENE_LOCK)
            {
                if (indexer.isInitialIndexRequired())
                {

                    // NOTE: It is likely that this will only be required
                    // on the first run of this software plugin.
                    // All future lucene updates to the search index should be added
                    // for each session that is added to the server.

                    luceneDirectory = indexer.initTempDirectory();

                    // reinit true closes any writer left from earlier, and create true opens the
                    // temporary directory in CREATE mode without a SearcherManager, so nothing can
                    // search the partial index.
                    ensureWriterIsOpen(true, true);

                    // hasNext() advances the iterator, so it is called exactly once before each
                    // next(); next() may return null for an unreadable entry, which is skipped.
                    SessionIterator sessionIterator = new SessionIterator(oldestDate, System.currentTimeMillis());
                    while (sessionIterator.hasNext())
                    {
                        AbstractSession session = sessionIterator.next();

                        if (session != null)
                        {
                            Document document = createDocumentFor(session);
                            // allowReopen false: a failing document is printed and dropped rather
                            // than reopening the writer in the middle of the build.
                            indexWithTrackingWriter(document, false);
                        }
                    }

                    // Close the index / search manager, so we can rename the temp directory.
                    close();
                    // The directory must be closed as well as the writer before
                    // renameTempDirectory can move it.
                    luceneDirectory.close();

                    indexer.renameTempDirectory();
                }

                // Runs whether or not a build happened, leaving luceneDirectory pointing at the
                // final index for ensureWriterIsOpen.
                luceneDirectory = indexer.initDirectory();

                // create false opens in CREATE_OR_APPEND mode and starts the SearcherManager and
                // reopen thread that every search depends on.
                ensureWriterIsOpen(false, false);
            }
        }
    }

    // Sometimes the index may be corrupted (if the server is shutdown
    // mid-write or if other odd-ness occurred)
    // In this case, wipe the index and perform a new one.
    private void reindex()
    {
        // The new InitThread sets performingInitialisation again in its constructor, so index()
        // queues sessions until the rebuild completes.
        indexer.deleteAllIndexes();

        new InitThread().start();
    }

    /**
     * Shuts down in dependency order: first the reopen thread that refreshes the searcher, then
     * the SearcherManager, then commits and closes the writer. Every failure is swallowed so one
     * broken part does not stop the rest, and each field is nulled so ensureWriterIsOpen rebuilds
     * all of them. In create mode the reopen thread and manager are null and the resulting
     * exceptions land in the same empty catch blocks. Nothing happens when no writer exists, and
     * luceneDirectory is left open for the caller.
     */
    private void close()
    {
        synchronized(LUCENE_LOCK)
        {
            if(luceneWriter != null)
            {
                try
                {
                    try
                    {
                        indexSearcherReopenThread.interrupt();
                    }
                    finally
                    {
                        try
                        {
                            indexSearcherReopenThread.close();
                        }
                        finally
                        {
                            indexSearcherReopenThread = null;
                        }
                    }
                }
                catch(Throwable t)
                {
                }

                try
                {
                    luceneSearchManager.close();
                }
                catch(Throwable t)
                {
                }
                finally
                {
                    luceneSearchManager = null;
                }

                try
                {
                    // If commit fails, the writer is still closed and nulled, and the early return
                    // skips the second close below.
                    luceneWriter.commit();
                }
                catch(Throwable t)
                {
                    try
                    {
                        luceneWriter.close();
                    }
                    catch(Throwable t2)
                    {
                    }
                    finally
                    {
                        luceneWriter = null;
                    }

                    return;
                }

                try
                {
                    luceneWriter.close();
                }
                catch(Throwable t)
                {
                }
                finally
                {
                    luceneWriter = null;
                }
            }
        }
    }

    // Must sync access to the LUCENE object
    private Directory luceneDirectory = null;
    /**
     * Null until InitThread opens it and again after close(); isOpen() reports exactly this.
     */
    private IndexWriter luceneWriter = null;

    // NRT
    private ControlledRealTimeReopenThread indexSearcherReopenThread;
    /**
     * Refreshes luceneSearchManager from trackingIndexWriter; searches wait on it with the last
     * reopenToken so they see documents added before the search began.
     */
    private SearcherManager luceneSearchManager;
    private TrackingIndexWriter trackingIndexWriter;
    /**
     * Generation returned by the last addDocument; reset to 0 whenever a new writer is created,
     * since generations belong to one TrackingIndexWriter.
     */
    private long reopenToken;


    /**
     * Guards luceneDirectory, luceneWriter, trackingIndexWriter, the searcher fields and
     * reopenToken while they are created, replaced or closed.
     */
    private final Object LUCENE_LOCK = new Object();

    /**
     * Opens a writer only when none exists or the current one is closed, so repeated calls are
     * cheap. reinit forces a close first; create chooses CREATE mode, which discards any existing
     * index in the directory, and also skips the search side. Example: index() calls (false,
     * false), which does nothing while the writer is open.
     */
    private void ensureWriterIsOpen(boolean reinit, boolean create) throws IOException
    {
        synchronized(LUCENE_LOCK)
        {
            if(luceneWriter != null && reinit)
            {
                // A reinitialisation has been requested.
                close();
            }

            if(luceneWriter == null || luceneWriter.isOpen() == false)
            {
                StandardAnalyzer analyzer = new StandardAnalyzer();
                IndexWriterConfig config = new IndexWriterConfig(analyzer);
                if (create)
                    config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                else
                    config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

                luceneWriter = new IndexWriter(luceneDirectory, config);

                trackingIndexWriter = new TrackingIndexWriter(luceneWriter);
                reopenToken = 0;

                // Only an appendable writer gets a SearcherManager and reopen thread; the
                // temporary build in startupIndex never does.
                if (create == false)
                {
                    /**
                     * NRT - Controlled Real Time Reopen
                     * The search manager is reopened at most every 60 seconds,
                     * or within 0.1 seconds when a search waits for a new update.
                     */
                    luceneSearchManager = new SearcherManager(luceneDirectory, new SearcherFactory());
                    indexSearcherReopenThread = new ControlledRealTimeReopenThread(trackingIndexWriter, luceneSearchManager, 60, 0.1);
                    // Started immediately and kept running until close() interrupts and closes it.
                    indexSearcherReopenThread.start();

                }

            }
        }
    }

    /**
     * Does not wait for InitThread; false simply means no writer exists yet or close() has run.
     */
    public boolean isOpen()
    {
        synchronized(LUCENE_LOCK)
        {
            return this.luceneWriter != null;
        }
    }

    /**
     * Sessions registered during initialisation, guarded by its own monitor and capped at 1000
     * entries; later index() calls drain it in order before indexing their own session.
     */
    private final LinkedList<AbstractSession> sessionsToIndex = new LinkedList<>();

    /**
     * Created by InitThread; reindex() uses it to delete the index files.
     */
    private LuceneIndexer indexer;


    // Commits the lucene writer to disk when a save is requested or queued.
    private final SaverUtil saverUtil = new SaverUtil("LuceneIndexSave", 300000, new SaverUtil.SaveListener()
    {
        // Commits everything added since the last commit while holding LUCENE_LOCK; any failure,
        // including a writer that is still null, is only printed.
        public void performSave()
        {
            try
            {
                synchronized (LUCENE_LOCK)
                {
                    luceneWriter.commit();
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }, true);


    /**
     * Indexes one saved session. During initialisation it only queues it. Otherwise it first
     * drains the queue, adds the session, refreshes the searcher so the next search can see it,
     * and then either commits now or queues a commit, depending on SAVE_IMMEDIATELY. An
     * IOException when adding this final session triggers a full reindex; one from a queued
     * session is only printed.
     */
    private void index(AbstractSession s)
    {
        if(s == null)
            return;

        if(performingInitialisation == true)
        {
            synchronized (sessionsToIndex)
            {
                // Once 1000 are waiting, further sessions are not queued and are not indexed by
                // this path.
                if (sessionsToIndex.size() < 1000)
                    sessionsToIndex.add(s);
                else
                {
                    // Skip for now, as we probably have a problem.
                    System.out.println("[SessionHistoryRepository] Index initialisation seems to be taking some time. Sessions to index is > 1000?");
                }
            }
        }
        else
        {
            try
            {
                // Each queued document is added under its own hold of LUCENE_LOCK, so searches and
                // other writers can interleave between queued sessions.
                AbstractSession sessionToIndex = popSessionToIndex();
                while (sessionToIndex != null)
                {
                    synchronized (LUCENE_LOCK)
                    {
                        Document document = createDocumentFor(sessionToIndex);
                        // Add the document to the index
                        if (document != null)
                            indexWithTrackingWriter(document, true);
                    }
                    sessionToIndex = popSessionToIndex();
                }

                // Now index the last session, then refresh the search manager
                // so that the new document becomes searchable.
                Document document = createDocumentFor(s);
                if (document != null)
                {
                    try
                    {
                        synchronized (LUCENE_LOCK)
                        {
                            indexWithTrackingWriter(document, true);
                            // maybeRefresh makes the new document visible without waiting for the
                            // reopen thread's 60-second cycle.
                            luceneSearchManager.maybeRefresh();
                        }
                    }
                    catch (IOException ex)
                    {
                        System.out.println("[SessionHistoryRepository] Encountered an unexpected IO exception. Rebuilding index...");
                        // Starting a rebuild switches index() back to queueing until the new
                        // InitThread finishes.
                        reindex();
                    }
                }

                // If we're saving the index to disk immediately,
                // initiate a SAVE immediately (we do this so that sessions are saved correctly
                // - but might be slow)
                if (SAVE_IMMEDIATELY)
                    saverUtil.saveNow();
                else
                    // Add a save to the queue.
                    saverUtil.queueSave();

            }
            catch (IOException e)
            {
                System.out.println("[SessionHistoryRepository] Unable to add session to index!");
                e.printStackTrace();
                // Nothing we can really do
            }
        }
    }

    /**
     * Returns the oldest queued session, skipping null entries, or null when the queue is empty.
     */
    private AbstractSession popSessionToIndex()
    {
        synchronized(sessionsToIndex)
        {
            AbstractSession sessionToIndex = null;
            while (sessionToIndex == null && sessionsToIndex.size() > 0)
                sessionToIndex = sessionsToIndex.removeFirst();

            return sessionToIndex;
        }
    }


    /**
     * Fields a free-text term is matched against in compileQuery: all eight of these, for each
     * term. Session ID, start, duration and type are never text-searched.
     */
    private final static String[] searchableTags = {
            LUCENE_FIELD_MACHINE_ID,
            LUCENE_FIELD_MACHINE_NAME,
            LUCENE_FIELD_MACHINE_HOSTNAME,
            LUCENE_FIELD_CUSTOMER,
            LUCENE_FIELD_DEMO_NAME,
            LUCENE_FIELD_DEMO_DESC,
            LUCENE_FIELD_MACHINE_OS,
            LUCENE_FIELD_TECHNICIAN
    };


    /**
     * Turns a session into a Lucene document. Start and duration are LongFields, indexed for the
     * numeric range query and stored so metrics and lookups can read them back. Text fields go
     * through StandardAnalyzer; hostname, demo description and OS are indexed but not stored, so
     * they can be searched but not read from a hit. Returns null only for a null session.
     */
    private Document createDocumentFor(AbstractSession s)
    {
        if(s == null)
            return null;

        Document doc = new Document();
        doc.add(new LongField(LUCENE_FIELD_START, s.getStartTime(), LongField.TYPE_STORED));
        doc.add(new LongField(LUCENE_FIELD_DURATION, s.getDuration(), LongField.TYPE_STORED));
        // The technician field is added twice, with display name and username, so a search on
        // either value matches the same document.
        doc.add(new TextField(     LUCENE_FIELD_TECHNICIAN,    s.getTechnicianDisplayName().trim(), Field.Store.YES));
        // Also add the technician username as this could be a better option sometimes so that it doesn't get broken into strange words.
        doc.add(new TextField(     LUCENE_FIELD_TECHNICIAN,    s.getTechnicianUsername().trim(), Field.Store.YES));


        // A session of none of the three types gets no type field, so any type filter in
        // compileQuery excludes it and addSessionToMetrics ignores it.
        if(s instanceof AccessSession)
            doc.add(new TextField(LUCENE_FIELD_TYPE, LUCENE_FIELD_VALUE_ACCESS, Field.Store.YES));
        else if(s instanceof SupportSession)
            doc.add(new TextField(LUCENE_FIELD_TYPE, LUCENE_FIELD_VALUE_SUPPORT, Field.Store.YES));
        else if(s instanceof DemoSession)
            doc.add(new TextField(LUCENE_FIELD_TYPE, LUCENE_FIELD_VALUE_DEMO, Field.Store.YES));

        if(s instanceof AccessSession)
        {
            // Access
            AccessSession ac = (AccessSession) s;
            Machine machine = ac.getMachine();
            if(machine.getID() != null)
                doc.add(new TextField(LUCENE_FIELD_MACHINE_ID, machine.getID(), Field.Store.YES));

            if(machine.getName() != null)
                doc.add(new TextField(LUCENE_FIELD_MACHINE_NAME, machine.getName().toString(), Field.Store.YES));

            MachineInfo machineInfo = machine.getMachineInfo();
            if(machineInfo != null)
            {
                if(machineInfo.getHostname() != null)
                    doc.add(new TextField(LUCENE_FIELD_MACHINE_HOSTNAME, machineInfo.getHostname(), Field.Store.NO));
            }
        }
        else if(s instanceof SupportSession)
        {
            // Support
            SupportSession ss = (SupportSession) s;
            Customer customer = ss.getCustomer();
            if(customer != null)
            {
                if(customer.getHostname() != null)
                    doc.add(new TextField(LUCENE_FIELD_MACHINE_HOSTNAME, customer.getHostname(), Field.Store.NO));

                if(customer.getUsefulHumanReadableName() != null)
                    doc.add(new TextField(LUCENE_FIELD_CUSTOMER, customer.getUsefulHumanReadableName(), Field.Store.YES));
            }
        }
        else if(s instanceof DemoSession)
        {
            // Demo
            DemoSession ds = (DemoSession) s;
            if(ds.getName() != null)
                doc.add(new TextField(LUCENE_FIELD_DEMO_NAME, ds.getName(), Field.Store.YES));

            if(ds.getDescription() != null)
                doc.add(new TextField(LUCENE_FIELD_DEMO_DESC, ds.getDescription(), Field.Store.NO));
        }

        if(s.getOSSummary() != null)
            doc.add(new TextField(LUCENE_FIELD_MACHINE_OS, s.getOSSummary(), Field.Store.NO));

        // Built per document; IndexOptions.NONE keeps the value out of the inverted index, so a
        // query on the id field never matches.
        FieldType tag = new FieldType();
        tag.setIndexOptions(IndexOptions.NONE);
        tag.setStored(true);
        tag.setOmitNorms(true);

        // Stored only, so the session can be looked up from a search hit.
        doc.add(new Field(LUCENE_FIELD_SESSION_ID, s.getSessionID(), tag));

        return doc;
    }

    /**
     * Adds one document and records its generation in reopenToken. With allowReopen true the
     * writer is opened if needed, and on any failure it is recreated once and the add retried,
     * letting a second failure propagate; with allowReopen false a failure is printed and the
     * document dropped. Both callers hold LUCENE_LOCK.
     */
    private void indexWithTrackingWriter(Document doc, boolean allowReopen) throws IOException
    {
        if(allowReopen)
            ensureWriterIsOpen(false, false);

        try
        {
            reopenToken = trackingIndexWriter.addDocument(doc);
        }
        catch (Throwable t)
        {
            // Re-init the writer - there has been a pretty nasty error.
            t.printStackTrace();

            if(allowReopen)
            {
                System.out.println("[SessionHistoryRepository] Adding a doc to the index failed. This is unexpected, so re-initiliaising the writer now, before retrying.");

                ensureWriterIsOpen(true, false);
                reopenToken = trackingIndexWriter.addDocument(doc);
            }
        }
    }

    /**
     * Maps a timestamp to its local-time year and 0-based month, e.g. 5 March 2021 gives (2021,
     * 2), and delegates.
     */
    private ByteArrayList getDataListFor(long time, boolean createIfRequired)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int startYear = cal.get(Calendar.YEAR);
        int startMonth = cal.get(Calendar.MONTH);

        return getDataListFor(startYear, startMonth, createIfRequired);
    }

    /**
     * Month is 0-based, e.g. (2021, 2) gives configuration/history/2021/2/history.list.
     */
    public static File getDataListFilename(int year, int month)
    {
        // This gets the data list file for a given year and month.

        return new File(getFolderFor(year, month), DATA_LIST_FILE);
    }

    private final HistoryCachePolicy globalCachePolicy = new HistoryCachePolicy();

    /**
     * Returns the cached data list for a month, opening and caching it on first use. With
     * createIfRequired false a missing file gives null without touching the cache; with true the
     * month folder is created before opening. Each newly opened list is registered with the cache
     * policy, which resizes the read caches of all open lists. On an IOException null is returned
     * and nothing is cached, and a file that did not exist before is deleted.
     */
    private ByteArrayList getDataListFor(int year, int month, boolean createIfRequired)
    {
        // This gets the ByteArrayList for a given year and month.

        File dataListFile = getDataListFilename(year, month);

        if(createIfRequired == false && dataListFile.exists() == false)
            return null;

        dataListFile.getParentFile().mkdirs();

        synchronized(WRITE_LOCK)
        {
            // Checked under WRITE_LOCK so two threads asking for the same month share one open
            // list.
            ByteArrayList byteList = yearMonthToByteArrayList.get(year+"-"+month);
            if(byteList != null)
                return byteList;

            boolean exists = dataListFile.exists();

            try
            {
                // Opens the data list; it stays open in the cache.
                byteList = new ByteArrayList(dataListFile);
                globalCachePolicy.register(byteList, year, month);
                yearMonthToByteArrayList.put(year+"-"+month, byteList);

                return byteList;
            }
            catch (IOException ex)
            {
                if(exists == false)
                {
                    System.out.println("*************************************");
                    System.out.println("[SEVERE ERROR] Unable to create new history list.");
                    System.out.println("*************************************");
                    dataListFile.delete();
                }
                else
                {
                    System.out.println("*************************************");
                    System.out.println("[SEVERE ERROR] Unable to open existing history list.");
                    System.out.println("*************************************");

                    ex.printStackTrace();
                }

                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Packs start time and ID as "startTime:id" and converts that text with
     * HexData.stringToHexString; getDecryptedStartTimeAndID reverses it. Example: (1614953229123,
     * "abc") becomes the hex form of "1614953229123:abc".
     */
    public static String getEncryptedName(SessionDescriptor descriptor) throws UnsupportedEncodingException
    {
        return HexData.stringToHexString(descriptor.toString());
    }

    public static SessionDescriptor getDecryptedStartTimeAndID(String encryptedKey)
    {
        return new SessionDescriptor(HexData.hexStringToString(encryptedKey));
    }


    /**
     * Returns null for a null or missing file; otherwise AtomicFileOutputStream.prepareForReading
     * runs first and the read happens under WRITE_LOCK, so it never overlaps a safeWrite.
     */
    public AbstractSession loadSession(File sessionFile) throws IOException
    {
        if(sessionFile == null || sessionFile.exists() == false)
            return null;

        AtomicFileOutputStream.prepareForReading(sessionFile);

        AbstractSession session = null;

        synchronized(WRITE_LOCK)
        {
            return AbstractSession.fromFile(sessionFile);
        }
    }

    /**
     * Pairs a start time with a session ID as text "startTime:id". The String constructor splits
     * on ':' and reads the first two parts, so it throws on text without a colon or with a
     * non-numeric start.
     */
    static class SessionDescriptor
    {
        // This class allows us to package the start time and session ID
        // together for retrieving.

        public long startTime;
        public String id;

        public String toString()
        {
            return startTime+":"+id;
        }


        public SessionDescriptor(long startTime, String id)
        {
            this.startTime = startTime;
            this.id = id;
        }

        public SessionDescriptor()
        {
        }

        public SessionDescriptor(String fromString)
        {
            String[] values = fromString.split("\\:");
            startTime = Long.parseLong(values[0]);
            id = values[1];
        }
    }

    /**
     * Keeps only entries whose names are integers and orders them by numeric value, so month "10"
     * sorts after "9" instead of before "2" as plain string order would. Used for both year and
     * month folders.
     */
    private File[] sortNumerically(File[] files)
    {
        // We use this for yyyy / mm folders.

        ArrayList<File> newFiles = new ArrayList<>();
        for(File file : files)
        {
            if(StringUtil.isInteger(file.getName()))
                newFiles.add(file);
        }

        files = newFiles.toArray(new File[0]);

        Arrays.sort(files, new Comparator<File>()
        {
            public int compare(File f1, File f2)
            {
                int x = Integer.parseInt(f1.getName());
                int y = Integer.parseInt(f2.getName());

                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });

        return files;
    }

    /**
     * Returns the local-time start of the first numbered month folder inside the lowest numbered
     * year folder that has one, or -1 when there is none. Year folders with no numbered months are
     * passed over. Example: folders 2019/11 and 2020/0 give midnight on 1 December 2019.
     */
    private long getFirstMonthDate()
    {
        // Search through the year / month folders, finding the least
        // year / month combination. Doesnt actually look for files,
        // we know that folders are numbered correctly and any folder
        // that starts with a number is a year or a month.

        File[] files = REPOSITORY_FOLDER.listFiles();


        files = sortNumerically(files);

        int year = 0;
        int month = 0;

        for(File yearFolder : files)
        {
            try
            {
                year = Integer.parseInt(yearFolder.getName());
            }
            catch (NumberFormatException ex)
            {
                // Skip as it isn't a number
                continue;
            }

            // listFiles returns null for something that is not a directory, so a stray file with a
            // numeric name is skipped.
            File[] children = yearFolder.listFiles();
            if(children == null)
            {
                // skip, though we could delete the folder here
                continue;
            }

            children = sortNumerically(children);
            for(File monthFolder : children)
            {
                try
                {
                    month = Integer.parseInt(monthFolder.getName());
                }
                catch (NumberFormatException ex)
                {
                    // Skip as it isn't a number
                    continue;
                }

                // The start of that month, so that the whole month is indexed and searched.
                Calendar cal = Calendar.getInstance();
                // clear() zeroes the time fields, so the result is midnight; month is the folder's
                // 0-based number.
                cal.clear();
                cal.set(year, month, 1);
                return cal.getTimeInMillis();
            }
        }

        return -1;
    }

    /**
     * Returns the text between the first '_' and the next '_', or the '.' when there is no second
     * underscore. Example: "2021-03-05-14-07-09-123-S_abc.shh" gives "abc".
     */
    private static String getSessionIDFromFileName(String name)
    {
        int first = name.indexOf('_');
        int next = name.indexOf('_', first+1);
        if(next == -1)
            next = name.indexOf('.');

        return name.substring(first+1, next);
    }

    /**
     * Parses the 23-character timestamp prefix of a session file name into epoch milliseconds in
     * the default time zone. Names that are null, too short or not ending in .shh give 0, as does
     * a prefix that fails to parse.
     */
    private long getDateFromFileName(String name)
    {
        if(name == null || name.length() < "yyyy-MM-dd-HH-mm-ss-SSS".length() || name.endsWith(EXTENSION) == false)
            return 0;

        name = name.substring(0, "yyyy-MM-dd-HH-mm-ss-SSS".length());

        try
        {
            Date date = sdf.parse(name);
            return date.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Walks stored sessions month by month between two times, reading each month's data list if it
     * has one and otherwise its .shh files in name order. hasNext() does the advancing and the
     * bounds test, so callers must call it exactly once before each next(). hasNext() returns
     * false at the first entry outside the range, or when months run out. A start after the end
     * makes it walk backwards.
     */
    public class SessionIterator implements Iterator<AbstractSession>
    {
        private final MonthFolderIterator monthIterator;
        private final long startTime;
        private final long endTime;
        private boolean reverse = false;

        /**
         * Separate from the outer sdf; formats both bounds once so file names can be compared with
         * them as strings.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

        /**
         * Bounds in the same fixed-width pattern as session file names; zero-padded fields make
         * string order match time order.
         */
        private String endFormatted;
        private String startFormatted;

        /**
         * Data list of the current month, or null when the month is read from session files;
         * currentListIndex is the entry next() will return.
         */
        private ByteArrayList currentList = null;
        private long currentListIndex = 0;

        /**
         * Sorted .shh files of the current month when it has no usable data list; null while a
         * data list is in use.
         */
        private File[] sessionFiles;
        private int sessionFilesIndex = 0;

        public SessionIterator(long startTime, long endTime)
        {
            this.startTime = startTime;
            this.endTime = endTime;
            // If endTime is BEFORE startTime, we will iterate BACKWARDS from end time to start time.
            this.reverse = (startTime > endTime);
            startFormatted = sdf.format(startTime);
            endFormatted = sdf.format(endTime);

            // Given the same two times, it supplies the month folders to visit and reports each
            // one's year and month.
            this.monthIterator = new MonthFolderIterator(startTime, endTime);
        }

        /**
         * Forward: start <= t < end. Backward: end <= t < start. Example: forward from 1000 to
         * 2000 accepts 1000 and 1999 but not 2000.
         */
        private boolean listEntryWithinTimeBounds()
        {
            double eventTime = currentList.getTime(currentListIndex);

            if(reverse == false)
            {
                return (eventTime >= startTime) && (eventTime < endTime);
            }
            else
            {
                return (eventTime >= endTime) && (eventTime < startTime);
            }
        }

        /**
         * Same bounds as listEntryWithinTimeBounds, applied to the first 23 characters of the file
         * name. Example: forward bounds starting "2021-03-01" and "2021-04-01" accept a file
         * beginning "2021-03-05-14-07-09-123".
         */
        private boolean sessionFileWithinTimeBounds()
        {
            // This will examine the session files to see if they are within the time bounds
            // specified as part of the endTime and startTime of the object.

            File sessionFile = sessionFiles[sessionFilesIndex];
            String name = sessionFile.getName();
            String potentialDate = name.substring(0, startFormatted.length());

            int startCompare = startFormatted.compareTo(potentialDate);
            int endCompare = endFormatted.compareTo(potentialDate);

            if(reverse == false)
                return (startCompare <= 0) && (endCompare > 0);
            else
                return (startCompare > 0) && (endCompare <= 0);
        }

        /**
         * Compares the current file's timestamp prefix with formattedTime: after true means the
         * file is at or after it, false means strictly before.
         */
        private boolean sessionFileTimeCompare(String formattedTime, boolean after)
        {
            File sessionFile = sessionFiles[sessionFilesIndex];
            String name = sessionFile.getName();
            String potentialDate = name.substring(0, startFormatted.length());
            int startCompare = formattedTime.compareTo(potentialDate);

            if(after)
                return startCompare <= 0;
            else
                return startCompare > 0;
        }

        /**
         * Each call first steps within the current data list or file list; when that runs out it
         * opens following months until one has entries. On the first call it also seeks past
         * entries on the wrong side of startTime so iteration begins inside the range; months
         * opened on later calls are tested from their first entry, or last when walking backwards.
         */
        public boolean hasNext()
        {
            // Computed once per call, so it stays true for every month opened during the first
            // call and the seek carries on into later months when a whole month lies before the
            // start.
            boolean isFirstCall = (currentList == null && sessionFiles == null);

            // The index moves before the check, which is why next() reads the entry at the current
            // index without moving it.
            if(currentList != null)
            {
                if(reverse == false)
                {
                    currentListIndex++;
                    if(currentListIndex < currentList.size())
                    {
                        // Still got some left in this month
                        return listEntryWithinTimeBounds();
                    }
                }
                else
                {
                    currentListIndex--;
                    if(currentListIndex >= 0)
                    {
                        // Still got some left in this month, iterating backwards
                        return listEntryWithinTimeBounds();
                    }
                }
            }

            if(sessionFiles != null)
            {
                if(reverse == false)
                {
                    sessionFilesIndex++;
                    if(sessionFilesIndex < sessionFiles.length)
                        return sessionFileWithinTimeBounds();
                }
                else
                {
                    sessionFilesIndex--;
                    if(sessionFilesIndex >= 0)
                        return sessionFileWithinTimeBounds();
                }
            }

            // Each month clears both sources first; next() relies on at most one being non-null.
            while(monthIterator.hasNext() == true)
            {
                sessionFiles = null;
                currentList = null;

                File nextFolder = monthIterator.next();

                File possibleByteArrayFile = new File(nextFolder, DATA_LIST_FILE);
                if(possibleByteArrayFile.exists())
                {
                    // Load from the ByteArrayList if one exists for this month.

                    currentList = getDataListFor(monthIterator.getCurrentYear(), monthIterator.getCurrentMonth(), false);
                    // An empty or unopenable data list falls through to reading the folder's
                    // session files instead.
                    if(currentList != null && currentList.size() > 0)
                    {
                        if(reverse)
                            currentListIndex = currentList.size()-1;
                        else
                            currentListIndex = 0;

                        if(isFirstCall)
                        {
                            if(reverse == false)
                            {
                                currentListIndex = 0;
                                while(currentListIndex < currentList.size())
                                {
                                    double sessionTime = currentList.getTime(currentListIndex);
                                    // The seek stops at the first entry not before startTime,
                                    // which only lands on the range start when the list is in time
                                    // order.
                                    if(sessionTime >= startTime)
                                        return listEntryWithinTimeBounds();
                                    else
                                        currentListIndex++;
                                }
                            }
                            else
                            {
                                currentListIndex = currentList.size()-1;

                                while(currentListIndex >= 0)
                                {
                                    double sessionTime = currentList.getTime(currentListIndex);
                                    if(sessionTime <= startTime)
                                        return listEntryWithinTimeBounds();
                                    else
                                        currentListIndex--;
                                }
                            }
                        }
                        else
                        {
                            return listEntryWithinTimeBounds();
                        }
                    }
                }

                // Reached when the month has no usable data list or its seek ran off the end; the
                // same folder's .shh files are then scanned.
                currentList = null;

                // If there is no datalist file for each month folder, then get the
                // session files from the folder as the data list hasn't been generated.
                sessionFiles = nextFolder.listFiles(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(EXTENSION);
                    }
                });

                // Arrays.sort on File orders by path, and since all share the folder this is
                // file-name order, which is start-time order.
                if(sessionFiles != null && sessionFiles.length > 0)
                {
                    // We have some sessions in this month.
                    Arrays.sort(sessionFiles);


                    if(reverse)
                        sessionFilesIndex = sessionFiles.length-1;
                    else
                        sessionFilesIndex = 0;

                    if (isFirstCall)
                    {
                        if(reverse == false)
                        {
                            sessionFilesIndex = 0;
                            while (sessionFilesIndex < sessionFiles.length)
                            {
                                // Forward seek: the first file whose timestamp is at or after the
                                // start.
                                boolean isAfterStart = sessionFileTimeCompare(startFormatted, true);
                                if (isAfterStart)
                                    return sessionFileWithinTimeBounds();
                                sessionFilesIndex++;
                            }
                        }
                        else
                        {
                            // TODO - check compare operations
                            sessionFilesIndex = sessionFiles.length-1;
                            while (sessionFilesIndex >= 0)
                            {
                                boolean isBeforeStart = sessionFileTimeCompare(startFormatted, false);
                                if (isBeforeStart)
                                    return sessionFileWithinTimeBounds();
                                sessionFilesIndex--;
                            }
                        }
                    }
                    else
                    {
                        return sessionFileWithinTimeBounds();
                    }
                }
            }

            // No month left with an entry to return.
            return false;
        }

        /**
         * Returns the entry hasNext() positioned on: decoded from the data list's bytes, or loaded
         * from the current file. Null for unreadable bytes, a file that fails to load, or when no
         * month is open.
         */
        public AbstractSession next()
        {
            if(currentList != null)
            {
                // We have a datalist

                byte[] result = currentList.getBytes(currentListIndex);
                if(result == null)
                {
                    // We could be at the end of the list if we get an error
                    return null;
                }

                return AbstractSession.fromMessage(MessageUtils.bytesToMessage(result));
            }
            else if(sessionFiles != null)
            {
                try
                {
                    return loadSession(sessionFiles[sessionFilesIndex]);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }

            return null;
        }

        public void remove()
        {
            // Nothing to do
        }
    }

    /**
     * Uses the default time zone, so the month folder chosen for a start time depends on the
     * server's zone.
     */
    private File getFolderFor(long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        return getFolderFor(year, month);
    }

    /**
     * Month is 0-based, e.g. (2021, 2) gives configuration/history/2021/2 for March.
     */
    public static File getFolderFor(int year, int month)
    {
        return new File(new File(REPOSITORY_FOLDER, Integer.toString(year)), Integer.toString(month));
    }

    /**
     * Builds the path from start time, a type letter and the session ID, e.g. a support session
     * starting 5 March 2021 14:07:09.123 with ID abc becomes
     * 2021/2/2021-03-05-14-07-09-123-S_abc.shh. The name is deterministic, so registering the same
     * session again rewrites the same file; the month folder is created here.
     */
    private File getUniqueFileFor(AbstractSession session)
    {
        long startTime = session.getStartTime();

        File monthDir = getFolderFor(startTime);
        monthDir.mkdirs();

        StringBuilder name = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        name.append(sdf.format(session.getStartTime()));
        if(session instanceof SupportSession)
            name.append("-S");
        else if(session instanceof AccessSession)
            name.append("-A");
        else
            name.append("-D");

        name.append("_");
        // TODO - the session ID is likely to be the same between techs, might have some issues because of this.
        // We might need to encrypt the name.
        name.append(session.getSessionID());
        name.append(EXTENSION);
        return new File(monthDir, name.toString());
    }

    /**
     * True: every indexed session triggers an immediate commit through saverUtil.saveNow(); main
     * turns it off during bulk filling.
     */
    private boolean SAVE_IMMEDIATELY = true;

    /**
     * Saves a finished session and indexes it, merging in first any post-session description that
     * arrived earlier. Any failure while saving or indexing is printed and does not stop peer
     * notification, which sends the serialised session to every peer when notifyPeer is true.
     */
    public void registerSession(AbstractSession session, boolean notifyPeer)
    {
        try
        {
            System.out.println("[SessionHistoryRepository] Registering " + session + " notifyPeer:"+notifyPeer);

            File file = getUniqueFileFor(session);

            // This will scan the list for matching sessions (which would mean that we have
            // post session information to add to this) and then will scan that list and remove
            // the session from that list as we have matching information we can save.

            boolean found = false;

            // Searched through ListReverser and stops at the first matching ID; only that entry is
            // removed and applied.
            Iterator<TimedDescription> it = new ListReverser<>(sessionDescriptionList).iterator();

            while (it.hasNext() && found == false)
            {
                TimedDescription desc = it.next();
                if (desc.description.getSessionID().equals(session.getSessionID()))
                {
                    it.remove();
                    found = true;

                    session.setPostSessionChat(desc.description.chatTranscript);
                    session.setPostSessionComments(desc.description.technicianSummary);
                }
            }

            // Fills oldestDate when the repository held no month folder at construction.
            if(this.oldestDate < 0)
                this.oldestDate = session.getStartTime();

            String xml = session.toXML();

            try
            {
                // A failed write is reported, but the session is still indexed below.
                safeWrite(file, xml);
            }
            catch (Throwable t)
            {
                System.out.println("[SessionHistoryRepository] WARNING - could not save session history file. (" + t.getMessage() + ")");
                t.printStackTrace();
            }

            index(session);
        }
        catch (Throwable t)
        {
            System.out.println("[SessionHistoryRepository] ERROR - Unable to save session history!");
            t.printStackTrace();
        }

        if(notifyPeer)
        {
            try
            {
                // We serialise the session and send to peers, so that they also have the details of this session.
                Message sessionMessage = new Message(4005000);
                sessionMessage.append(session.toMessage());

                System.out.println("[SessionHistoryRepository] Registering session history with peers");

                PeerPipe.sendMessageToAll(sessionMessage, PeerPipe.HISTORY_PICKER);
            }
            catch (Throwable t)
            {
                System.out.println("[SessionHistoryRepository] ERROR - Unable to send session history to peers");

                t.printStackTrace();
            }
        }
    }

    /**
     * Writes the UTF-8 XML through AtomicFileOutputStream under WRITE_LOCK, the same lock
     * loadSession reads under; the stream is closed even when the write fails.
     */
    private void safeWrite(File file, String xml) throws IOException
    {
        synchronized (WRITE_LOCK)
        {
            AtomicFileOutputStream fout = new AtomicFileOutputStream(file);
            try
            {
                fout.write(xml.getBytes("UTF-8"));
            }
            finally
            {
                fout.close();
            }
        }
    }


    /**
     * Deletes the whole repository folder, then registers count random test sessions with peer
     * notification, their start times spread uniformly over the last 1080 days.
     */
    public ArrayList<AbstractSession> createDebugSessions(int count)
    {
        // Clear out all sessions
        FileUtil.deleteDir(REPOSITORY_FOLDER);
        REPOSITORY_FOLDER.mkdirs();

        ArrayList<AbstractSession> result = new ArrayList<>();

        Random r = new Random();

        long endTime = System.currentTimeMillis();
        // The long literal keeps the arithmetic in long: 1080 days is 93,312,000,000 ms, far
        // beyond the int maximum of 2,147,483,647.
        long startTime = endTime - 1080l * 24 * 60 * 60 * 1000;

        for(int i=0;i<count;i++)
        {
            int rand = r.nextInt(2);
            AbstractSession session;
            if(rand == 0)
                session = SupportSession.createTestSession();
            else if(rand == 1)
                session = AccessSession.createTestSession();
            else
                session = DemoSession.createTestSession();

            session.setStartTime((long) (startTime + r.nextDouble() * (endTime-startTime)));

            registerSession(session, true);
            result.add(session);
        }

        return result;
    }

    /**
     * Closes every cached data list, printing any failure.
     */
    public void debug_clearListCache()
    {
        for(ByteArrayList list : yearMonthToByteArrayList.values())
        {
            try
            {
                list.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers must follow SessionIterator's hasNext-then-next order.
     */
    public SessionIterator getSessionIterator(long startTime, long endTime)
    {
        return new SessionIterator(startTime, endTime);
    }

    /**
     * At most one search per technician output stream; read and changed only under its own
     * monitor.
     */
    private final HashMap<OutputStream, SearchThread> searchThreadsForTech = new HashMap<>();

    /**
     * One technician's search: the Lucene query is compiled once in the constructor, and each
     * runNextResults() returns the next page, continuing after lastHit. A newer search for the
     * same stream calls die(), which does not stop work in progress but suppresses its
     * notification.
     */
    class SearchThread implements Runnable
    {
        // Only allow the most recent search request to process, or any active search requests to finish processing

        private final int permission;
        private final SearchConfig query;
        private final Query compiledQuery;
        /**
         * Hits processed over all pages of this search, including hits whose session could not be
         * reloaded.
         */
        private int count;
        private boolean die = false;
        private ProxyServer.TechTransactionListener notifyOut;
        private SessionIterator it;
        private SortField sortField = new SortField(null, SortField.Type.DOC, true); // Reverse index order
        private boolean willFetchData = false; // Set this true if we expect another search query for more data, so we don't send a notification that we've finished
        /**
         * Last hit returned, so searchAfter can continue from it; shared by every page of this
         * search.
         */
        private ScoreDoc lastHit = null;

        /**
         * Changes the page size for the next runNextResults by changing the caller's SearchConfig.
         */
        void updateMaxResults(int max)
        {
            this.query.setMaxReturnedResults(max);
        }

        /**
         * Compiling here reads ServerConfig and, for limited permissions, the listener's
         * technician and group, so a query reflects group membership at the time the search was
         * requested.
         */
        public SearchThread(ProxyServer.TechTransactionListener notifyOut, SearchConfig query, int permission, boolean willFetchData) throws IOException
        {
            System.out.println("[SessionHistoryRepository] [SearchThread] A new search has been requested: " + query + " permission:" + permission);
            this.notifyOut = notifyOut;
            this.permission = permission;
            this.query = query;
            this.count = 0;
            this.willFetchData = willFetchData;
            this.compiledQuery = compileQuery();
            this.it = new SessionIterator(query.getStartTime(), query.getEndTime());
        }

        /**
         * Builds one BooleanQuery whose required parts are: start in range, any listed technician,
         * any listed machine, any allowed type, and every text term. Each optional part appears
         * only when its filter is set, and the permission clamp is then wrapped around the whole.
         */
        private Query compileQuery()
        {
            BooleanQuery.Builder mainSearchQuery = new BooleanQuery.Builder();

            // Tell Lucene that if there are no other queries (presented will all be optional for search)
            // to return all results.
            mainSearchQuery.setMinimumNumberShouldMatch(0);

            StandardAnalyzer analyzer = new StandardAnalyzer();
            QueryBuilder queryBuilder = new QueryBuilder(analyzer);

            // Half-open range [lower, upper), ordered whichever way the config gives the times;
            // e.g. start 2000 and end 1000 give [1000, 2000).
            NumericRangeQuery query;
            if (this.query.getStartTime() < this.query.getEndTime())
                query = NumericRangeQuery.newLongRange(LUCENE_FIELD_START, this.query.getStartTime(), this.query.getEndTime(), true, false);
            else
                query = NumericRangeQuery.newLongRange(LUCENE_FIELD_START, this.query.getEndTime(), this.query.getStartTime(), true, false);


            mainSearchQuery.add(query, BooleanClause.Occur.MUST);

            // Technician
            HashSet<String> technicianNames = new HashSet<>();
            // Explicit names and every login from the chosen groups go into one set, so a
            // technician named twice adds one clause.
            if (this.query.getTechnicianNameFilters() != null)
                Collections.addAll(technicianNames, this.query.getTechnicianNameFilters());
            if (this.query.getTechnicianGroups() != null)
            {
                for (int groupID : this.query.getTechnicianGroups())
                {
                    // A group for which ServerConfig returns null adds nothing.
                    TechUser[] technicians = ServerConfig.get().getUsersInGroup(groupID);
                    if (technicians != null)
                    {
                        // Add all the technicians to the list of technicians we must search for
                        for (TechUser user : technicians)
                            technicianNames.add(user.getLogin());
                    }
                }
            }
            // SHOULD clauses inside a MUST: at least one technician must match. QueryBuilder
            // analyses each name and joins its words with SHOULD, so a multi-word name matches on
            // any of them.
            if (technicianNames.size() > 0)
            {
                BooleanQuery.Builder techNameQuery = new BooleanQuery.Builder();
                for (String techName : technicianNames)
                    techNameQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_TECHNICIAN, techName), BooleanClause.Occur.SHOULD);

                mainSearchQuery.add(techNameQuery.build(), BooleanClause.Occur.MUST);
            }


            // Machine ID / Machine name
            String[] machineIDs = this.query.getMachineIDs();
            if (machineIDs != null && machineIDs.length > 0)
            {
                BooleanQuery.Builder machineIDQuery = new BooleanQuery.Builder();
                for (String machineName : machineIDs)
                {
                    // Each value is tried against both machine_id and machine_name, so either can
                    // be entered.
                    machineIDQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_MACHINE_ID, machineName), BooleanClause.Occur.SHOULD);
                    machineIDQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_MACHINE_NAME, machineName), BooleanClause.Occur.SHOULD);
                }
                mainSearchQuery.add(machineIDQuery.build(), BooleanClause.Occur.MUST);
            }

            // Type
            if (this.query.showAccessSessions() == false || this.query.showPresentationSessions() == false || this.query.showSupportSessions() == false)
            {
                // As there is at least one type skipped, we need to add type filters
                BooleanQuery.Builder sessionTypeQuery = new BooleanQuery.Builder();

                // Only allowed types are listed; a session must match one of them.
                if (this.query.showAccessSessions())
                    sessionTypeQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_TYPE, LUCENE_FIELD_VALUE_ACCESS), BooleanClause.Occur.SHOULD);
                if (this.query.showPresentationSessions())
                    sessionTypeQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_TYPE, LUCENE_FIELD_VALUE_DEMO), BooleanClause.Occur.SHOULD);
                if (this.query.showSupportSessions())
                    sessionTypeQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_TYPE, LUCENE_FIELD_VALUE_SUPPORT), BooleanClause.Occur.SHOULD);

                mainSearchQuery.add(sessionTypeQuery.build(), BooleanClause.Occur.MUST);
            }

            // Text filter
            String[] filters = this.query.getTextFilterAndPreProcess();
            // Each returned term must match at least one searchable field.
            if(filters != null && filters.length > 0)
            {
                BooleanQuery.Builder generalFilters = new BooleanQuery.Builder();
                for (String filter : filters)
                {
                    // Wrapped in wildcards, e.g. alpha becomes *alpha*, so it matches as a
                    // substring of any indexed token. WildcardQuery text is not analysed, so it is
                    // compared as given against StandardAnalyzer's lowercased tokens.
                    if(filter.startsWith("*") == false)
                        filter = "*" + filter;
                    if(filter.endsWith("*") == false)
                        filter = filter + "*";

                    BooleanQuery.Builder termFilter = new BooleanQuery.Builder();
                    for (String searchableKey : searchableTags)
                    {
                        Query filterQuery = new WildcardQuery(new Term(searchableKey, filter));
                        termFilter.add(filterQuery, BooleanClause.Occur.SHOULD);
                    }
                    // MUST per term: with terms alpha and server a session must contain both, each
                    // in any of the eight fields.
                    generalFilters.add(termFilter.build(), BooleanClause.Occur.MUST);
                }

                mainSearchQuery.add(generalFilters.build(), BooleanClause.Occur.MUST);
            }

            // The resulting query:
            BooleanQuery finalQuery = mainSearchQuery.build();

            // Now we clamp the available search results based on the technicians permissions
            if (canViewAll() == false)
            {
                // Group permission ANDs the query with a clause matching any technician in the
                // requester's logged-in group, chosen from all configured users. Otherwise the
                // query is ANDed with the requester's own login, analysed with every word
                // required.
                if (canViewGroup())
                {
                    MergedTechGroup group = notifyOut.getTechLoggedInGroup();
                    TechUser[] allTechs = ServerConfig.get().getAllTechUsersIncludingQuaneVikAdmin();

                    BooleanQuery.Builder allTechsQuery = new BooleanQuery.Builder();

                    for (TechUser techInGroup : allTechs)
                    {
                        if (techInGroup.isInGroup(group))
                        {
                            String login = techInGroup.getLogin();
                            allTechsQuery.add(queryBuilder.createBooleanQuery(LUCENE_FIELD_TECHNICIAN, login, BooleanClause.Occur.SHOULD), BooleanClause.Occur.SHOULD);
                        }
                    }
                    // At least one of the group's logins must match.
                    allTechsQuery.setMinimumNumberShouldMatch(1);

                    Query allTechsQueryBuilt = allTechsQuery.build();

                    // Wrap the final query (which is currently built) with the allTechs (which would be all the techs in this group)
                    BooleanQuery.Builder newBuilder = new BooleanQuery.Builder();
                    newBuilder.add(finalQuery, BooleanClause.Occur.MUST);
                    newBuilder.add(allTechsQueryBuilt, BooleanClause.Occur.MUST);
                    finalQuery = newBuilder.build();
                }
                else
                {
                    // Can only view their own:
                    // Technician
                    String technicianUsername = notifyOut.getTechUser().getLogin();
                    Query andQuery = queryBuilder.createBooleanQuery(LUCENE_FIELD_TECHNICIAN, technicianUsername, BooleanClause.Occur.MUST);

                    // Wrap the final query (which is currently built) with the AND technician query.
                    BooleanQuery.Builder newBuilder = new BooleanQuery.Builder();
                    newBuilder.add(finalQuery, BooleanClause.Occur.MUST);
                    newBuilder.add(andQuery, BooleanClause.Occur.MUST);
                    finalQuery = newBuilder.build();
                }
            }

            System.out.println(finalQuery.toString());

            return finalQuery;
        }

        /**
         * Permission codes set in createSearchThread: 0 sees everything, 1 sees the logged-in
         * group, any other value only the requester's own sessions.
         */
        private boolean canViewAll()
        {
            return permission == 0;
        }

        private boolean canViewGroup()
        {
            return permission == 1;
        }

        public void run()
        {
            runNextResults();
        }

        /**
         * Returns the next page of sessions, or null in metrics mode or after die(). Both modes
         * first wait for the reopen thread to reach reopenToken, so documents indexed before this
         * call are searchable, and release the borrowed searcher in finally. Unless willFetchData
         * is set, results are also pushed to the technician through proxy.notifyHistory.
         */
        public ArrayList<AbstractSession> runNextResults()
        {
            // Metrics mode reads every hit rather than a page and builds counts from stored fields
            // alone, without reloading session files.
            if (query.isReturnMetricsOnly())
            {
                // We just send metrics results.

                System.out.println("[SearchThread] Initiating metrics request");

                // Reported as it is, with no blocks filled, when the search finds no sessions.
                HistoryMetrics metrics = new HistoryMetrics(query.getStartTime(), query.getEndTime(), 50);

                try
                {
                    indexSearcherReopenThread.waitForGeneration(reopenToken);
                    IndexSearcher indexSearcher = luceneSearchManager.acquire(); // Borrow the most recent IndexSearcher

                    try
                    {
                        long start = System.currentTimeMillis();
                        // Fetch all hits in a single search.
                        TopFieldDocs docs = indexSearcher.search(compiledQuery, Integer.MAX_VALUE, new Sort(sortField));

                        System.out.println("[SearchThread] Total hits: " + docs.totalHits + " (time: " + (System.currentTimeMillis() - start) + "ms)");

                        // NOTE: If moving metrics calculation off the server, we can send the list of session IDs
                        // and a list of start times and have the technician console iterate these.

                        start = System.currentTimeMillis();
                        for (ScoreDoc hit : docs.scoreDocs)
                        {
                            Document hitDoc = indexSearcher.doc(hit.doc);

                            addSessionToMetrics(hitDoc, metrics);
                        }

                        System.out.println("[SearchThread] Returning metrics... (time: " + (System.currentTimeMillis() - start) + "ms)");

                    }
                    finally
                    {
                        try
                        {
                            luceneSearchManager.release(indexSearcher);
                        }
                        catch (Throwable t)
                        {
                        } // Prevent deadlock of lucene searcher
                        indexSearcher = null;
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                // Checked only after the search, so a cancelled search still runs to completion
                // but sends nothing.
                if (die)
                    return null; // If killed, return

                if (willFetchData == false)
                {
                    try
                    {
                        if (proxy != null)
                            proxy.notifyHistory(query.getID(), notifyOut, metrics);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            ArrayList<AbstractSession> sessionResults = new ArrayList<>();


            System.out.println("[SearchThread] Initiating search request");

            try
            {
                indexSearcherReopenThread.waitForGeneration(reopenToken);
                IndexSearcher indexSearcher = luceneSearchManager.acquire(); // Borrow the most recent IndexSearcher
                try
                {
                    {
                        System.out.println("[SearchThread] Query: " + query);
                        long start = System.currentTimeMillis();

                        TopDocs docs;
                        // The first page uses search; later pages continue after the previous
                        // page's last hit with the same sort, giving successive pages of
                        // maxReturnedResults each.
                        if (lastHit == null)
                            docs = indexSearcher.search(compiledQuery, query.getMaxReturnedResults(), new Sort(sortField));
                        else
                            docs = indexSearcher.searchAfter(lastHit, compiledQuery, query.getMaxReturnedResults(), new Sort(sortField));

                        System.out.println("[SearchThread] Total hits: " + docs.totalHits + " (time: " + (System.currentTimeMillis() - start) + "ms) " + docs.scoreDocs.length + "");

                        start = System.currentTimeMillis();
                        // lastHit moves on every hit, so the next page starts after the last one
                        // read even when its session was not found.
                        for (ScoreDoc hit : docs.scoreDocs)
                        {
                            lastHit = hit;

                            Document hitDoc = indexSearcher.doc(hit.doc);

                            // The stored start time and ID identify the session; its details come
                            // from the data files, not the index.
                            long startTime = hitDoc.getField(LUCENE_FIELD_START).numericValue().longValue();
                            String id = hitDoc.getValues(LUCENE_FIELD_SESSION_ID)[0];

                            // A hit with no matching stored session is counted but not returned.
                            AbstractSession session = lookupSession(startTime, id);
                            if (session == null)
                            {
                                count++;
                            }
                            else
                            {
                                // Flag whether a recording exists for this session.
                                File videoFile = VideoUtils.getServerVideoFile(session.getStartTime(), session.getSessionID(), ".svf");
                                // Recording presence is decided per result from the video file
                                // path for the session's start and ID.
                                session.setHasSessionRecording(videoFile.exists());

                                sessionResults.add(session);
                                count++;
                            }
                        }

                        System.out.println("[SearchThread] Returning " + sessionResults.size() + " results (time: " + (System.currentTimeMillis() - start) + "ms)");
                    }
                }
                finally
                {
                    try
                    {
                        luceneSearchManager.release(indexSearcher);
                    }
                    catch (Throwable t)
                    {
                    } // Prevent deadlock of lucene searcher
                    indexSearcher = null;
                }
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }

            if (die)
                return null; // If killed, return

            if (willFetchData == false)
            {
                try
                {
                    if (proxy != null)
                    {
                        // NOTE: This tells the technician console if there might be more data (but without actually fetching it)
                        // We need this, otherwise the technician will have to check for more data and we can't know until they
                        // fetch it.
                        proxy.notifyHistory(query.getID(), notifyOut, count < query.getMaxReturnedResults(), sessionResults);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return sessionResults;
        }

        /**
         * Only sets a flag that runNextResults reads after its search step.
         */
        public void die()
        {
            this.die = true;
        }
    }

    /**
     * Replaces the technician's running search: the old one is told to die, a permission level is
     * derived from the logged-in group, and the new SearchThread is stored under the listener's
     * output stream. It runs on a new thread at once unless willFetchData is set, in which case
     * the caller pulls pages with fetchMoreData.
     */
    public void createSearchThread(ProxyServer.TechTransactionListener ttl, SearchConfig searchQuery, boolean willFetchData) throws IOException
    {
        synchronized (searchThreadsForTech)
        {
            SearchThread currentSearch = searchThreadsForTech.get(ttl.notifyOut);
            if (currentSearch != null)
                currentSearch.die();

            // Stays 0 (view all) when the technician has no group or the group has no permissions;
            // e.g. a group that cannot view all history but can view its group's gets 1.
            int permission = 0;

            // Determine the technician's permission
            // 0: Can view all reports
            // 1: Can view own group
            // 2: Can view own items

            if (ttl.getTechLoggedInGroup() != null)
            {
                if (ttl.getTechLoggedInGroup().getPermissions() != null)
                {
                    TechGroupPermissions permissions = ttl.getTechLoggedInGroup().getPermissions();
                    if (permissions.canViewAllHistory() == false)
                    {
                        if (permissions.canViewGroupHistory() == true)
                            permission = 1;
                        else
                            permission = 2;
                    }
                }
            }

            currentSearch = new SearchThread(ttl, searchQuery, permission, willFetchData);
            searchThreadsForTech.put(ttl.notifyOut, currentSearch);

            if (willFetchData == false)
            {
                // If willFetchData is false, send the results immediately. If willFetchData is true
                // the results are fetched later through fetchMoreData.
                new Thread(currentSearch).start();
            }
        }
    }

    /**
     * Returns the next page on the calling thread, or null when this stream has no search. The
     * page size is updated under the map lock, but the search itself runs outside it so other
     * technicians are not blocked.
     */
    public ArrayList<AbstractSession> fetchMoreData(OutputStream notifyOut, int maxResults)
    {
        // Runs in the calling networking thread when the technician console requests more data.

        SearchThread currentSearch;
        synchronized (searchThreadsForTech)
        {
            currentSearch = searchThreadsForTech.get(notifyOut);
            if (currentSearch != null)
                currentSearch.updateMaxResults(maxResults);
        }

        if (currentSearch == null)
            return null;

        return currentSearch.runNextResults();
    }

    /**
     * Like fetchMoreData, but runs the next page on a new thread and delivers it through
     * notifyHistory; nothing happens when no search exists.
     */
    public void getMoreData(OutputStream notifyOut, int maxResults)
    {
        synchronized (searchThreadsForTech)
        {
            SearchThread currentSearch = searchThreadsForTech.get(notifyOut);
            if (currentSearch != null)
            {
                currentSearch.updateMaxResults(maxResults);
                new Thread(currentSearch).start();
            }
        }
    }

    public void cleanup(ProxyServer.TechTransactionListener ttl)
    {
        cleanup(ttl.notifyOut);
    }

    /**
     * Forgets the stream's search and marks it dead, so a page already running sends nothing.
     */
    public void cleanup(OutputStream notifyOut)
    {
        synchronized (searchThreadsForTech)
        {
            SearchThread st = searchThreadsForTech.remove(notifyOut);
            if (st != null)
                st.die();
        }
    }

    public class SearchStats
    {
        // Metrics for search / graph display. Settings etc..
        public long totalSupportSessions = 0;
        public long totalAccessSessions = 0;
        public long totalPresentationSessions = 0;
        public long totalMachinesConnectedTo = 0;
        public long totalSupportMS = 0;
        public long totalAccessMS = 0;
        public long totalPresentationMS = 0;
    }

    /**
     * Iterates the 10-second window [startTime, startTime + 10000) and returns the first session
     * with this ID, or null. Each call opens a fresh iterator, so a page of N results performs N
     * scans.
     */
    private AbstractSession lookupSession(long startTime, String id)
    {
        // WARNING - We need to consider speeding this up if this is used elsewhere

        SessionIterator it = new SessionIterator(startTime, startTime+10000);
        while(it.hasNext())
        {
            AbstractSession session = it.next();
            if(session != null && session.getSessionID().equals(id))
                return session;
        }

        return null;
    }

    public long getOldestSessionDate()
    {
        return oldestDate;
    }

    /**
     * Scans from one calendar month before now up to now and returns the first session with this
     * ID, or null; older sessions are not found.
     */
    public AbstractSession getSessionByID(String sessionID) throws IOException
    {
        // We do this because when we get the details of the session at the end,
        // we want to save the session to disk. The start time is only passed back for the
        // session.

        // Going back a month should mean that we can find the session.

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MONTH, -1);

        SessionIterator it = new SessionIterator(cal.getTimeInMillis(), System.currentTimeMillis());

        while(it.hasNext())
        {
            AbstractSession session = it.next();
            if(session != null && session.getSessionID().equals(sessionID))
                return session;
        }

        return null;
    }

    /**
     * When the session is already stored within the last month, the transcript and summary are
     * copied into it and it is registered again, rewriting the same file, indexing it and
     * notifying peers. Otherwise the description waits in sessionDescriptionList for
     * registerSession to pick up.
     */
    public void addPostSessionDetails(SessionDescription sessionDescription) throws IOException
    {
        // Theres a possibility that the session has already written to
        // disk.
        // We search for the session ID so that we can get to the session
        // (assuming we've already registered the session to the disk).

        String id = sessionDescription.getSessionID();

        AbstractSession session = getSessionByID(id);
        if(session != null)
        {
            // Register the session back to disk.
            // We do this as we have chat / tech comments added to the file now.

            session.setPostSessionChat(sessionDescription.chatTranscript);
            session.setPostSessionComments(sessionDescription.technicianSummary);
            registerSession(session, true);
        }
        else
        {
            sessionDescriptionList.add(new TimedDescription(sessionDescription));
            clearOldDescriptions();
        }
    }

    /**
     * Walks the list through ListReverser, removing expired entries until it meets one that has
     * not expired.
     */
    private void clearOldDescriptions()
    {
        // This is how long we keep description until we discard
        // the packets. This keeps the amount of memory usage down by
        // not keeping old session data.

        ListReverser<TimedDescription> reverser = new ListReverser<>(sessionDescriptionList);

        Iterator<TimedDescription> it = reverser.iterator();
        while(it.hasNext())
        {
            TimedDescription desc = it.next();
            if(desc.hasExpired() == false)
                return;

            it.remove();
        }
    }

    /**
     * A description plus the time it was queued, in epoch milliseconds.
     */
    private class TimedDescription
    {
        public long time;
        public SessionDescription description;

        public TimedDescription(SessionDescription description)
        {
            this.description = description;
            this.time = System.currentTimeMillis();
        }

        private boolean hasExpired()
        {
            // 600,000 ms: an entry older than ten minutes counts as expired.
            return System.currentTimeMillis() - time > 10 * 60 * 1000; // 10 minutes
        }
    }

    /**
     * Orders by year then month ascending; maxCacheSize is assigned by HistoryCachePolicy, not
     * here.
     */
    private class CacheDescription implements Comparable<CacheDescription>
    {
        int year;
        int month;
        ByteArrayList list;
        long maxCacheSize;

        public CacheDescription(int year, int month, ByteArrayList list)
        {
            this.year = year;
            this.month = month;
            this.list = list;
        }

        @Override
        public int compareTo(CacheDescription o)
        {
            if(year < o.year)
                return -1;
            if(year > o.year)
                return 1;
            if(month < o.month)
                return -1;
            if(month > o.month)
                return 1;

            return 0;
        }
    }

    /**
     * Assigns read-cache limits to every open data list by age, newest largest, and re-applies
     * them to all lists each time one is registered.
     */
    private class HistoryCachePolicy
    {
        // Used to change the caching policy (amount of data cached in memory
        // for the datalist file.
        // Will update the cache of data lists as they are added.

        private SortedList<CacheDescription> cacheDescriptionsList = new SortedList<>(new Comparator<CacheDescription>()
        {
            // Negated comparison, so the newest month sits at index 0.
            public int compare(CacheDescription o1, CacheDescription o2)
            {
                return -1 * o1.compareTo(o2);
            }
        });

        private static final long singleListMax = 10 * 1024 * 1024;
        private static final long singleListMin = 1 * 1024 * 1024;

        /**
         * Adds the list, then recomputes every limit by position i in newest-first order: 10 MB
         * for i = 0, (11 - i) / 10 of 10 MB for i from 1 to 10, and 1 MB beyond. Example: i = 1
         * gets 10 MB, i = 5 gets 6 MB, i = 10 gets 1 MB.
         */
        public void register(ByteArrayList list, int year, int month)
        {
            cacheDescriptionsList.add(new CacheDescription(year, month, list));

            // 10MB cached for the newest list, scaling down to 1MB for lists beyond the 10th.

            for(int i=0;i<cacheDescriptionsList.size();i++)
            {
                CacheDescription description = cacheDescriptionsList.get(i);
                if(i == 0)
                    description.maxCacheSize = singleListMax;
                else if(i > 10)
                    description.maxCacheSize = singleListMin; // 1 MB
                else
                {
                    double percentage = 11-i;
                    percentage = percentage / 10;
                    description.maxCacheSize = (long) (percentage * singleListMax);
                }
            }

            updateAllListCacheSizes();
        }

        /**
         * Gives each list a new MaxSizePolicy with its current limit; a limit of 0 or less removes
         * the policy instead.
         */
        public void updateAllListCacheSizes()
        {
            for(CacheDescription desc : cacheDescriptionsList)
            {
                long cachedSize = desc.list.debugGetCachedMemoryBytes();

                if(desc.maxCacheSize > 0)
                {
                    desc.list.setReadCachePolicy(new MaxSizePolicy(desc.maxCacheSize, true));
                }
                else
                {
                    desc.list.setReadCachePolicy(null);
                }
            }
        }
    }

    /**
     * Adds one hit to the metric block covering its start time: access sessions with their
     * duration and machine ID, support sessions with their duration and stored customer name, demo
     * sessions by count and total duration. A document without a known type adds nothing.
     */
    public static void addSessionToMetrics(Document doc, HistoryMetrics metrics)
    {
        long startTime = doc.getField(SessionHistoryRepository.LUCENE_FIELD_START).numericValue().longValue();
        long duration = doc.getField(SessionHistoryRepository.LUCENE_FIELD_DURATION).numericValue().longValue();

        HistoryMetricBlock metricBlock = metrics.getHistoryMetricBlock(startTime);

        if (fieldEquals(doc, SessionHistoryRepository.LUCENE_FIELD_TYPE, SessionHistoryRepository.LUCENE_FIELD_VALUE_ACCESS))
        {
            String machineID = doc.get(SessionHistoryRepository.LUCENE_FIELD_MACHINE_ID);
            metricBlock.registerAccessSession(duration, machineID);
        }
        else if (fieldEquals(doc, SessionHistoryRepository.LUCENE_FIELD_TYPE, SessionHistoryRepository.LUCENE_FIELD_VALUE_SUPPORT))
        {
            String customerID = doc.get(SessionHistoryRepository.LUCENE_FIELD_CUSTOMER);
            metricBlock.registerCustomerSession(duration, customerID);
        }
        else if (fieldEquals(doc, SessionHistoryRepository.LUCENE_FIELD_TYPE, SessionHistoryRepository.LUCENE_FIELD_VALUE_DEMO))
        {
            metricBlock.presentationSessionCount++;
            metricBlock.presentationSessionDurations += duration;
        }
    }

    /**
     * Compares the first stored value of the field; a missing field gives false.
     */
    private static boolean fieldEquals(Document doc, String field, String value)
    {
        String val = doc.get(field);
        if(val != null && val.equals(value))
            return true;

        return false;
    }
}
