/*
 * Holds the program's runtime debug switches, a lock-guarded store of timers, counters and
 * metrics, and the background machinery that finds a debug.txt properties file and acts on it.
 * preloadDebugSettings and loadDebugSettings each start a CheckThread. The one started through a
 * DebugLoader first stops and joins any preloaded thread, so at most one of each kind is created.
 * The CheckThread polls for debug.txt about every 15 seconds. Whenever the file's modification
 * time changes, it starts helper threads (memory, thread and sampling trackers, debugger windows),
 * copies matching property values onto the public static fields by reflection, then calls
 * applyDebugSettings to push flags into the transport and storage classes. On the first pass that
 * finds debug.txt it also redirects System.out and System.err through a DualPrintstream that
 * copies output to a log file, whose location then anchors getFilePathInSameDirAsLog and the heap
 * and thread dumps.
 */
package com.syrorio;

import com.syrorio.gstore.GenStore;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.udp.UdpTransport;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.TaggedPrintStream;
import com.syrorio.utils.DualPrintstream;
import com.syrorio.utils.os.SystemInfo;
import com.syrorio.utils.sound.SoundUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.files.ZipUtils;
import utils.ostools.OS;
import utils.ostools.debug.ThreadCountPrinter;
import valriza.progtools.CheapTimingPrintStream;
import utils.progtools.Counter;
import utils.progtools.MapOfLists;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.UIDeadlockDetector;
import utils.progtools.profiler.SamplingProfiler;
import utils.progtools.resume.TccMap;
import utils.progtools.time.TimeHierarchy;
import utils.stream.SocketLeaks;
import utils.swing.color.ConfigurableColor;
import utils.switches.Switches;

/**
 * Every member is static; the single instance held in INSTANCE is handed out by getInstance and
 * carries no state of its own.
 */
public class CentralDebugging {

    /**
     * Monitor held by the timer methods, the counter methods and setMetric while they touch
     * timers, cumulates or metrics.
     */
    static Object LOCK = new Object();
    /**
     * Published values, keyed "Counter: <name>" by the counter finish methods and "Metric: <name>"
     * by setMetric, so the two kinds never collide. Values are stored as Double and read back as
     * Number.
     */
    static HashMap metrics = new HashMap();
    /**
     * Named interval timers fed by timerStart and timerStop and formatted by getTimerSummary; they
     * live apart from the metrics map.
     */
    static TimeHierarchy timers = new TimeHierarchy();
    /**
     * Running totals per counter name. counterAdd builds them, and the finish methods move them
     * into metrics and reset them to 0.
     */
    static HashMap<String,Double> cumulates = new HashMap<>();

    /**
     * Assigned by the CheckThread when it redirects output. Debugger windows started from
     * debug.txt add their streams to it, so it stays null until a redirect has happened.
     */
    static DualPrintstream dp;
    /**
     * Path of the redirected log, relative or absolute as the CheckThread built it; null until
     * output has been redirected.
     */
    static String logPath;

    /**
     * Returns null until the CheckThread has redirected output to a log file.
     */
    public static String getLogFilePath() {
        return logPath;
    }

    /**
     * Fallback order: the directory of the active log, then the application logging folder when
     * running under DortaNix, then the working directory.
     */
    public static String getFilePathInSameDirAsLog(String name) {
        // The parent of a relative log path resolves against the working directory. For example,
        // logPath "../../debug_client.log" gives parent "../..", so the result is the absolute
        // form of "../../<name>".
        if (logPath != null) {
            return new File(new File(logPath).getParent(),name).getAbsolutePath();
        } else if (JWLaunchProperties.isDortaNixSetup()) {
            File logsFolder = JWSystem.getAllAppLoggingFolder();
            // A null logging folder falls back to the working directory, the same result as the
            // plain branch below.
            if (logsFolder != null) {
                return new File(logsFolder,name).getAbsolutePath();
            } else {
                return new File(name).getAbsolutePath();
            }
        } else {
            return new File(name).getAbsolutePath();
        }
    }

    /**
     * No-op unless ALL_METRICS is true. Each start should be paired with a timerStop of the same
     * name, as main does.
     */
    public static void timerStart(String timer) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                timers.start(timer);
            }
        }
    }

    public static void timerStop(String timer) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                timers.stop(timer);
            }
        }
    }

    /**
     * Resets only the running total; a value already published under "Counter: <name>" stays until
     * the next finish call replaces it.
     */
    public static void counterStart(String counter) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                cumulates.put(counter, new Double(0));
            }
        }
    }

    /**
     * A counter never started begins from val. For example, counterAdd("x",2.5) then
     * counterAdd("x",1.5) leaves 4.0 without any counterStart.
     */
    public static void counterAdd(String counter,double val) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                Double tot = cumulates.get(counter);
                if (tot == null) {
                    cumulates.put(counter, new Double(val));
                } else {
                    cumulates.put(counter, new Double(val+tot));
                }
            }
        }
    }

    /**
     * Publishes the total and resets it to 0, so a second finish with no adds in between publishes
     * 0.0. A name that was never started or added publishes nothing, because its total is null.
     */
    public static void counterFinish(String counter) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                Double l = cumulates.get(counter);
                cumulates.put(counter, new Double(0));
                if (l != null) {
                    metrics.put("Counter: "+counter, l);
                }
            }
        }
    }

    /**
     * Keeps the larger of the published and new totals. With 7.0 published, a new total of 5.0
     * leaves 7.0, while 9.0 replaces it. The running total is reset to 0 either way.
     */
    public static void counterFinishIfMax(String counter) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                Double l = cumulates.get(counter);
                cumulates.put(counter, new Double(0));
                if (l != null) {
                    Number d = (Number)metrics.get("Counter: "+counter);
                    if (d != null) {
                        if (d.doubleValue() < l) {
                            metrics.put("Counter: "+counter, l);
                        }
                    } else {
                        metrics.put("Counter: "+counter, l);
                    }
                }
            }
        }
    }

    // Example of interval measurement.
    public static void main(String args[]) throws InterruptedException {
        // The recording methods do nothing until ALL_METRICS is true, so it is set before the
        // first timer starts.
        ALL_METRICS = true;
        timerStart("test");
        Thread.sleep(100);
        timerStop("test");
        for (int i=0;i<10;i++) {
            timerStart("woot");
            Thread.sleep(100);
            timerStop("woot");
        }
        HashMap map = getMetricsSnapshot();
        Object[] keys = map.keySet().toArray();
        // Sorting the keys gives a stable alphabetical printout whatever the HashMap's iteration
        // order.
        Arrays.sort(keys);
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<keys.length;i++) {
            sb.append(keys[i] + " = " + map.get(keys[i]));
            sb.append("\n");
        }
        System.out.println(sb);
    }

    /**
     * Mirror of counterFinishIfMax that keeps the smaller total. Because finishing resets the
     * running total to 0, a second call with no adds in between publishes 0.0 over any positive
     * value.
     */
    public static void counterFinishIfMin(String counter) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                Double l = cumulates.get(counter);
                cumulates.put(counter, new Double(0));
                if (l != null) {
                    Number d = (Number)metrics.get("Counter: "+counter);
                    if (d != null) {
                        if (d.doubleValue() > l) {
                            metrics.put("Counter: "+counter, l);
                        }
                    } else {
                        metrics.put("Counter: "+counter, l);
                    }
                }
            }
        }
    }

    /**
     * Overwrites any earlier value of the same name under the "Metric: " prefix.
     */
    public static void setMetric(String name,double val) {
        if (ALL_METRICS) {
            synchronized(LOCK){
                metrics.put("Metric: "+name, new Double(val));
            }
        }
    }

    /**
     * Swaps in a new map instead of clearing the old one, so maps already returned by
     * getMetricsSnapshot keep their contents.
     */
    public static void clearAllMetrics() {
        metrics = new HashMap();
    }

    /**
     * Shallow copy: keys and the immutable Double values are shared, but callers can add or remove
     * entries without touching the live map.
     */
    public static HashMap getMetricsSnapshot() {
        return (HashMap)metrics.clone();
    }

    /**
     * Formatting is left entirely to TimeHierarchy.dumpStats.
     */
    public static String getTimerSummary() {
        return timers.dumpStats();
    }

    /**
     * Set to true by the CheckThread on the first pass that finds debug.txt, when it redirects
     * output.
     */
    public static boolean DEBUGGING_ON = false;
    public static boolean VERY_LARGE_SCALE_SG = false;

    /**
     * From here on, every public static field can be overwritten by a debug.txt key of the same
     * name through reflection in CheckThread.run, so renaming a field changes the key that sets
     * it. Boolean fields take "yes" for on; any other non-numeric text turns them off.
     */
    public static boolean HEAP_AND_THREAD_DEBUGGING_ALWAYS = true;
    public static boolean DDEBUG_ON = false;
    
    /**
     * These copy DDEBUG_ON once, at class initialisation. Setting DDEBUG_ON later from debug.txt
     * leaves them unchanged, so each needs its own key.
     */
    public static boolean DDEBUG_PROXYSERVER_LIST_UPDATES = DDEBUG_ON;
    public static boolean DDEBUG_PROXYSERVER_MONITORING = DDEBUG_ON;
    public static boolean DDEBUG_PROXYSERVER_MESSAGING = DDEBUG_ON;
    public static boolean DDEBUG_PROXYSERVER_SECMSG = DDEBUG_ON;
    public static boolean DDEBUG_PROXYSERVER_LOSSY = false;
    public static boolean DDEBUG_PROXYSERVER_LOSSY_LARGE = false;
    public static boolean DDEBUG_PROXYSERVER_LOSSY_LARGE_OVERSLEEP = false;
    public static boolean DDEBUG_PROXYSERVER_WOL = false;
    
    public static boolean DUMP_SESSION_PERFORMANCE_ALWAYS = true;

    /**
     * String fields receive the raw property text unchanged from the reflection loop.
     */
    public static String SHOW_TRACE_FOR_STDOUT_FLAG = null;

    /**
     * Number of seconds a sampling profiler runs. A positive value read from the SAMPLING_PROFILER
     * key starts a SamplingProfilerThread for that long on each reload that carries it.
     */
    public static int SAMPLING_PROFILER = 0;
    public static boolean USE_BCU_FOR_SESSION = true;
    public static boolean LIGHTWEIGHT_FILE_TRANSFER=false;
    public static int SET_LIGHTWEIGHT_QUERY_MS = 0;

    
    // stops co(ns)ole pump which announces begins and ends            
    public static boolean SILENT = false;
    /**
     * Gate for timerStart, timerStop, the counter methods and setMetric. While it is false they
     * return without taking the lock.
     */
    public static boolean ALL_METRICS = false;

    public static boolean FS_JOURNALING_VERBOSE = false;
    public static boolean FS_JOURNALING_CHANGES = false;

    
    public static boolean SECMSG_VERBOSE_HANDSHAKE = false;
    public static boolean SECMSG_HANDLING = false;
    public static boolean SECMSG_NO_BUSY_WAIT = false;
    public static boolean SECMSG_LOOKUPS = false;
    public static boolean SECMSG_TRACE_VERIFY_REQUESTS = false;
    public static boolean SECMSG_SHOW_OVERLOAD = false;
    public static boolean SECMSG_SHOW_ALL_DROPPED = true;

    public static boolean MUPLOAD_ALL = false;
    public static boolean MUPLOAD_WOL = true;
    public static boolean MUPLOAD_TCM_VERBOSE = true;
    public static boolean MUPLOAD_RUN_RESPONSE_VERBOSE_TC = false;
    public static boolean MUPLOAD_RUN_RESPONSE_VERBOSE_PX = false;

    public static boolean MONAPI_SHOW_FORWARDING = false;
    public static boolean MONAPI_SHOW_SENDS_AND_TRANS = false;
    

    public static boolean DEBUG_INPUT_BUFFERING_LAG = false;
    public static boolean SHOW_KEY_INPUT_CODES = false;
    public static boolean SHOW_IGNORED_CODES = true; // intentional !!! dont use optional_debug ever!
    public static boolean IGNORE_ALT_GR_ON_CLIENT = true;  // hack for AltGr issue in Basic
    public static boolean SHOW_KEY_OUTPUT_CODES = false;
    public static boolean SHOW_ALL_INPUT_MESSAGES = false;
    public static boolean VERBOSE_MOUSE_INPUT = false;
    public static boolean MMOVE_PRINT_ALL_COMMANDS = false;
    public static boolean FORCE_MMOVE_USE_ROBOT = false;
    public static boolean DUMP_LOCK_KEY_STATES = false;

    public static boolean UDP_VERBOSE = false;
    public static boolean UDP_VERIFY_PACKET_LOSS_UNDER_DIRECT_UDP = false;
    public static boolean MSG_VERBOSE = false;
    public static boolean MSG_VERBOSE_ALL = false;
    
    public static boolean FORCE_NON_MAPPED_KEYSTROKES = false;

    // force not connecting through a transport - this means we can do proxy testing
    //     for a particular transport on a loopback. use switchconnect to another machine
    //     to bring everthing up via that transport (and then do it from the same machine).
    public static boolean DISABLE_CONNECTION_HTTP = false;
    public static boolean DISABLE_CONNECTION_TCP = false;
    public static boolean DISABLE_CONNECTION_SSL = false;
    public static boolean DISABLE_CONNECTION_UDP_VIA_SERVER = false;
    public static boolean DISABLE_CONNECTION_UDP = false;
    public static boolean DISABLE_CONNECTION_FDHTTPS = false;
    public static boolean ALWAYS_ATTEMPT_FULL_UDP_DIRECT = false;
    public static boolean NEVER_STORE_UDP_ALLOW_PS = false;

    public static boolean LOSSY_SECURITY = false;
    public static boolean LOSSY_PRINT_USER_MESSAGES = false;
    public static boolean LOSSY_PRINT_ALL_MESSAGES = false;
    public static boolean LOSSY_PRINT_LARGE_MESSAGES = false;

    public static boolean CLUSTERING_MESSAGES = false;
    public static boolean CLUSTERING_DETAILS = false;

    public static boolean REPORT_SESSION_RTTS_ON_SWITCH = true;

    public static boolean SESSION_STARTUP = true;

    public static boolean WALLPAPER_DISABLING = false;
    public static boolean KEEP_SERVICE_FILES = false;

    public static boolean TECH_UI_VERBOSE_PAINT = false;
    public static boolean SHOW_RECONNECT_IN_TECH_UI_DEBUG = false;
    public static boolean VERBOSE_CURSOR_CACHE = false;
    public static boolean TECH_UI_MACHINE_NOTIFICATIONS = false;
    public static boolean TECH_CLIENT_SHOW_ALL_NOTIFICATIONS = false;
    public static boolean TECH_RUN_COMMAND_TESTS_NOTIFICATION_PANEL = false;
    public static boolean PRINT_STACK_ON_CONNECTION_FAIL = true;
    public static boolean DEBUG_NORTHPANEL_LOCK = false;
    public static boolean DIAGNOSTICS_ALL_MESSAGES = false;

    public static boolean FILE_TRANSFER = false;
    public static boolean SEND_UNRECOGNISED_KEYS_AS_PASTE = false;

    public static boolean KEYMAPPED_CHARACTERS_VERBOSE = false;

    public static boolean TECH_CLIENT_HANDLING = true;
    public static boolean MOBILE_REQUEST_HANDLING = false;
    public static boolean MOBILE_PRINT_INPUT = false;
    public static boolean MOBILE_PRINT_CONTROLS = false;

    public static boolean HIERARCHY_SAVING = true;
    public static boolean SCREEN_NO_PROCESSING_READ_FROM_PIPE_ONLY = false;

    public static boolean LOW_COLDEPTH_ON_DRAG = false;

    public static boolean DRAGS_AS_TRANSLATIONS = false;
    public static boolean ALLOW_CHANGE_FILTERING_SIZE = false;
    public static boolean CACHE_ALL_CHUNKS = true;
    public static boolean CACHE_EXTERNAL_PROCESS = false;
    public static boolean VISUALLY_SHOW_CACHING= false;
    public static boolean DEBUG_SCR_CACHING_VERBOSE = false;
    public static boolean DEBUG_TRANSLATIONS_CROP_RIGHT = true;
    public static boolean DETECT_DRAGS_ALWAYS = false;
    public static boolean DEBUG_DRAG_TRANSLATIONS_VERBOSE = false;
    public static boolean STORE_SCREEN_DEBUG_DUMPS = false;

    public static boolean VISUALLY_SHOW_TRANSLATIONS = false;
    public static boolean NO_MOUSE_DELAYS_FOR_DOUBLECLICK = false;
    
    public static boolean MOUSE_SCALING_GUI = false;
    public static boolean MOUSE_SCALING_DRAW_AT_HOTSPOT = true;
    public static boolean MOUSE_UPDATE_1PX_ACCURACY = true;
    public static boolean VERBOSE_DOUBLE_CLICK_SIMULATION = false;
    public static boolean SIMULATE_DOUBLE_CLICKS_IF_REQUIRED = true;

    public static boolean SCR_ADAPTIVE_DELAY = false;
    public static boolean SCREEN_DPI_TRANSLATION = false;
    public static boolean SCR_TEST_SCREEN_COMPRESSION = false;
    public static boolean SCR_VERBOSE_CHUNK_SEND = false;
    public static boolean SCR_FORCE_SEND_ALL_CHUNKS = false;
    public static boolean SCR_FORCE_SEND_NO_CHUNKS = false;
    public static boolean SCR_FORCE_LARGE_CHUNKS = false;
    public static boolean SCR_DUMP_GRAB_SPEC = false;
    public static boolean SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS = true;
    public static boolean SCR_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS_EVERY_FRAME = false;
    public static boolean SCR_FORCE_NON_NATIVE_FILTERING = true;
    public static boolean SCR_GRAB_VERBOSE = false;
    public static boolean SCR_GRAB_DUMP_VERBOSE = false;
    public static boolean SCR_NO_BATCH_SCREEN_PACKETS= false;
    public static boolean SCR_NO_FLUSH_ALL_BUFFERS = false;
    public static boolean SCR_SEND_NOTHING_ON_NO_CHANGE = true;
    public static boolean SCR_SEND_THREAD_VERBOSE= false;
    public static boolean SCR_FORCE_NON_JNI_GRAB= false;
    public static boolean SCR_NO_CHECK_FOR_BLACK_SCREEN= false;
    public static boolean SCR_USE_MINIMAL_ENCODING = true;
    public static boolean SCR_USE_COLOUR_RLE = true;
    /** The most colours the colour RLE may use, as the server allows; 0 for no limit. */
    public static int SCR_RLE_MAX = 0;
    public static boolean SCR_GRAB_OPENGL_NATIVE = false;
    public static boolean SCR_DISABLE_IMMEDIATE_SEND_AROUND_CURSOR = true;
    public static boolean SCR_FORCE_NON_NATIVE_GRAB = false;
    public static boolean SCR_DECOMPRESS_NO_BUFFERS = false;
    public static boolean SCR_VERBOSE_SCALING = false;
    public static boolean SCR_RECORD_SCREEN = false;
    public static boolean SCR_PLAYBACK_SCREEN = false;
    public static boolean SCR_SHOW_UPDATE_REGIONS = false;

    public static boolean DISALLOW_UDP_SESSIONS = false;
    public static boolean ATTEMPT_UDP_DIRECT = true;
    public static boolean UDP_DURING_SDEMO = true;
    public static boolean ATTEMPT_UDP_TO_SERVER = false;

    public static boolean DEBUG_NL_PACKET_LOSS_LONG = false;
    public static boolean DEBUG_NL_PACKET_LOSS_VERY_LONG = false;

    public static boolean DEBUG_ODTP_PRINT_STATS = false;
    // if true will dump Tcp Connection Controller map every
    // 10000 updates - 1 update as started a thread/added to it.
    public static boolean TCC_MAP_PRINT_REGULARLY = false;
    
//    Should we print socket activity to the log file to manually debug leaks
    public static boolean SSLTT_LOCAL_SOCKET_CREATE_VERBOSE = false;
    public static boolean VERBOSE_TCPTRANSPORT_HANDLING_ERRORS = false;

    public static boolean NL_FORCE_HTTP_ONLY = false;
    public static boolean NL_FORCE_HTTPS_IF_POSSIBLE = false;

    public static boolean NL_UDP_TRANSPORT_VERBOSE_LIVENESS = false;
    public static boolean NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT = false;
    public static boolean NL_UDP_TRANSPORT_VERBOSE_UDP_PACKET_TIMING = false;
    public static boolean NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED = false;
    public static boolean NL_VERBOSE_RESEND = true;
    public static boolean NL_VERBOSE_FLOW_RATE = false;
    public static boolean NL_VERBOSE_RTT = false;
    public static boolean NL_VERBOSE_ACKS = false;
    public static boolean NL_VERBOSE_PACKET_SEND_RESEND = false;
    public static boolean NL_VERBOSE_PACKET_SEND_NORMAL = false;
    public static boolean NL_VERBOSE_PACKET_READ = false;
    public static boolean NL_VERBOSE_HOLEY_BIG_BUFFER = false;
    public static boolean NL_VERBOSE_OOOP = false;
    public static boolean NL_VERBOSE_KEEPALIVE = false;
    public static boolean NL_VERBOSE_FYI = false;
    public static boolean NL_VERBOSE_CLOCK_SKEW = false;
    public static boolean NL_VERBOSE_UNACKED_HISTORY = false;
    public static boolean NL_VERBOSE_INCOMING_SOCKETS = false;

    /**
     * Pushed into NodeLink only when NL_FORCE_WRITE_SMALL_PACKETS is true. A number in debug.txt
     * is stored here as an Integer by the reflection loop.
     */
    public static int NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE=512;
    public static boolean NL_FORCE_WRITE_SMALL_PACKETS = false;

    public static boolean WS_TIMED_REQUESTS = false;
    public static boolean WS_VERBOSE_REQUESTS = false;
    public static boolean WS_VERBOSE_CONNECTION_AND_REQUEST = false;
    public static boolean WS_VERBOSE_REQUESTS_INCLUDING_SG_MACHINES = false;
    public static boolean WS_VERBOSE_JAVASCRIPT = false;
    public static boolean LW_DEBUG_LIGHTWEIGHT_PRIMARY = false;
    public static boolean LW_DEBUG_MOBILE_ALL_REQUESTS = false;
    public static boolean LW_DEBUG_DEMO_ALL_REQUESTS = false;

    public static boolean DEBUG_WEBDOWNLOADSERVER_COUNT = false;
    public static boolean DEBUG_WDS_PING = false;
    
    public static boolean TCC_INS_OUTS = false;

    public static boolean ALERT_CLOCK_VERBOSE = false;
    public static boolean ALERT_STATE_VERBOSE = false;
    public static boolean ALERT_TCP_VERBOSE = false;
    public static boolean ALERT_BASIC_ALERT = false;
    public static boolean ALERT_BASIC_ALERT_THRESHOLDS = false;
    public static boolean ALERT_BASIC_ALERT_INPUTS = false;
    public static boolean ALERT_BASIC_ALERT_LOGIC = false;
    public static boolean ALERT_REGISTRY = false;
    public static boolean ALERT_COROLLARY = false;
    public static boolean ALERT_DISK_HEALTH_DEBUG = false;
    public static boolean ALERT_FILE_MODIFIED_DEBUG = false;
    public static boolean ALERT_MEMORY_DEBUG = false;
    public static boolean ALERT_WINDOWS_EVENT_LOG = false;
    public static boolean ALERT_PROC_RUNNING_DEBUG = false;
    public static boolean ALERT_TOOL_RUNNING_DEBUG = false;
    public static boolean ALERT_DISK_SPACE_DEBUG = false;
    public static boolean ALERT_SERVICE_RUNNING_DEBUG = false;

    public static boolean PX_VERBOSE_SERVER_CONFIG = false;
    public static boolean PX_GENSTORE_UPLOAD = false;
    public static boolean PX_GENSTORE_CONCURRENCY = false;
    public static boolean PX_GENSTORE_TIMEOUTS = false;
    public static boolean PX_GENSTORE_TESTDATA = false;
    public static boolean PX_GENSTORE_TESTAPI = false;
    public static boolean PX_GENSTORE_UPDATES = false;
    public static boolean PX_DEBUG_WDS_NL_FDHTTP = false;

    public static boolean PX_SESSION_TOKEN_REPOSITORY = false;
    public static boolean PX_SESSION_TOKEN_REPOSITORY_DEBUG_SHORT_TIME = false; // logs may have session tokens in them!!!! use only if really necessary - this logs claims repo etc
    public static boolean PX_BPH_VERBOSE = false;
    public static boolean PX_LICENSE_SERVER = false;

    public static boolean PX_PEER_MESSAGES = false;
    public static boolean PX_PEER_PROCESSING = false;
    public static boolean PX_PROXIED_CONTROLLER_MSGS = false;
    public static boolean PX_DEBUG_HTTP_FDUPLEX_FAILURES = false;
    public static boolean PX_DEBUG_SOCKET_LEAKS = false;
    public static boolean PX_DEBUG_SOCKET_ALL = false;
    /**
     * Recomputed from PX_DEBUG_SOCKET_ALL and PX_DEBUG_SOCKET_LEAKS in applyDebugSettings, so a
     * value set directly in debug.txt is overwritten on the same reload.
     */
    public static boolean PX_DEBUG_SOCKETS = false;
    
    public static boolean PX_DEBUG_ALL_WDS_FAILS = false;
    public static boolean PX_DEBUG_SOCKETS_TO_FILE = false;
    public static boolean PX_VERBOSE_PROPERTY_MERGING = false;
    public static boolean PX_APP_PROFILES = false;
    public static boolean PX_RA_HASH_MISMATCH = false;
    
    public static boolean PX_TIMEOUT_SESSION_TOKENS = true;
    public static boolean PX_VERBOSE_RA_POPUPS = true;
    public static boolean PX_NOTIFY_SUPPORT = true;
    public static boolean PX_SHOW_DEMO_SESSIONS = true;

    public static boolean PX_TOLERATE_BADVERSION = false;
    public static boolean PX_MONITORING_INCOMING = false;
    public static boolean TERMINAL_VERBOSE = true;
    public static boolean PX_FORCE_SSL_UPDATE_URL = false;
    public static boolean PX_SESSION_CLAIMS = false;

    public static boolean PX_ALERT_SENDING = false;
    public static boolean PX_ALERT_SAVING_LOADING = false;
    public static boolean PX_ALERT_TEST_SAVING = false;
    public static boolean PX_ALERT_LIST = false;
    public static boolean PX_ALERT_ALLOCATIONS = false;
    public static boolean PX_ALERT_ALLOCATIONS_ADDS = false;
    public static boolean PX_TOOLBOX  = true;
    
    public static boolean PX_ALERT_HASHES= false;
    public static boolean PX_ALERT_EVENTS= true;
    
    public static boolean PX_WS_THREADING = false;
    public static boolean PX_THREAD_CREATE_CALLBACK = false;
    public static boolean PX_SHOW_SOCKET_TIMEOUT_STACKTRACE = false;
    public static boolean PX_PROCESS_SG_POLLS_BY_WAITING_THREADS = false;
    public static boolean PX_LOW_LIMIT_UPDATES = false;
    public static boolean PX_MEDIUM_LIMIT_UPDATES = false;
    public static boolean PX_NO_LIMIT_UPDATES = false;
    public static boolean PX_FAIL_ALL_UPDATES = false;
    public static boolean PX_SERIALISE_SECMSG_SETUPS = false;
    public static boolean PX_LIMIT_SECMSG_SETUPS = false;
    
    public static boolean DEBUG_SECMSG_INITIAL_CHAT = true;
    
    public static boolean PX_VERBOSE_WTOK = false;
    public static boolean PX_DEBUG_RENEGOTIATE = false;
    public static boolean PX_VERBOSE_RECOVERY_KEY = false;
    public static boolean PX_VERBOSE_MACHINE_POLLING = false;
    
    public static boolean PX_LOG_ACCESS = false;

    public static boolean PX_PREVENT_HEAP_DUMPS = false;
    public static boolean PX_VERBOSE_RESTART_REQUESTS = false;
    public static boolean PX_VERBOSE_MACHINE_AUTO_UDPATES = false;
    public static boolean PX_VERBOSE_MACHINELIST_ON_NOT_FOUND = false;
    public static boolean PX_VERBOSE_CUSTOMERLIST_ON_NOT_FOUND = false;
    public static boolean PX_VERBOSE_SCREEN_PNGS = false;
    public static boolean PX_VERBOSE_UDP_NATHP_RULES = false;
    public static boolean PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS = false;
    public static boolean PX_PREVENT_UPLOAD_ON_UPDATES = false;
    
    /**
     * Besides being set by the reflection loop, its key is read directly by the CheckThread,
     * alongside PROCESS_HEALTH, to start or stop ThreadCountPrinter.
     */
    public static boolean PX_MONITOR_SOCKETS = false;
    
    public static boolean ASYNC_VERBOSE = false;
    public static boolean ASYNC_VERBOSE_RESPONSE = false;

    public static boolean VIDEO_RECORD_VERBOSE = false;
    public static boolean VIDEO_QUEUE_SIZE = false;
    
    public static boolean OOB_LINK_VERBOSE = false;
    public static boolean PX_LIST_UPDATES = false;
    public static boolean PX_DETAILED_MONITORING = false;
    public static boolean TC_PRINT_OUT_TECH_USER = false;
    public static boolean VERBOSE_LOGIN_CREDENTIALS = false;
    public static boolean GUI_OVERLAYS_DEBUG = false;
    public static boolean ALERT_SOFTWARE_APP_DEBUG = false;
    public static boolean ACTIVITY_TRACKER_DEBUG = false;
    public static boolean SHOW_ACCESS_SUBSCRIPTIONS = false;
    public static boolean TECH_UI_TERMINAL_VERBOSE = false;
    public static boolean TECH_UI_MACHINE_NOTIFICATIONS_DUMP = false;
    public static boolean RA_CONDENSER_VERBOSE_OPERATION = false;
    public static boolean RA_CONDENSER_VERBOSE_HTTP_CONTENTS = false;
    public static boolean RA_CONDENSER_VERBOSE_EXCEPTIONS = false;
    public static boolean GLASS_DIALOGS_VERBOSE = false;
    public static boolean PRINT_SERVER_CONFIG_ON_SAVE = false;
    public static boolean LOGGING_ERRORS_VERBOSE = false;
    
    public static boolean PRINT_GROUP_CONCURRENCY_LIMITING = false;
    public static boolean DEBUG_WREG = false;
    public static boolean ALERT_ROUND_TRIPPING = false;

    public static boolean ENABLE_NATIVE_HOOKS = true;
    public static boolean TECH_UI_ACCESS_MODEL = false;
    public static boolean GUI_KEY_EVENTS_DEBUG = false;
    public static boolean DEBUG_SHOW_RESTART_SERVER_BUTTON = false;
    public static boolean TOOLBOX_TECH = true;
    /**
     * The starting value comes from Switches at class initialisation and can still be overridden
     * by a debug.txt key.
     */
    public static boolean ENABLE_SYSTEM_AUDIO_CAPTURE = Switches.SLB_audio;
    public static boolean ENABLE_AUDIO_TECH_TO_CUST = false;
    public static boolean ENABLE_AUDIO_CUST_TO_TECH = Switches.SLB_audio;
    public static boolean PRINT_AUDIO_DEBUG = false;
    public static boolean SOUND_PLAYER_DEBUG = false;
    public static boolean VNC_DEBUG_INPUT = false;
    
    public static boolean SG_ACCEPT_ALL_CERTS = false;
    public static boolean SG_TIME_BROADCASTS = false;
    public static boolean SG_ALERTS = false;
    public static boolean SG_ALERTS_SGM_PROPAGATION = false;
    public static boolean SG_ALERTS_HASHES = false;
    public static boolean SG_ALERTS_MSGS = false;
    public static boolean SG_ALERTS_SIMULATE_REG_ERROR = false;
    public static boolean SG_ALERTS_DUMP_STATS = true;
    //Show how long each client connection takes to process
    public static boolean SG_POLL_TIMING = false;
    
    public static boolean SG_VERBOSE_HTTP_READ = false;
    public static boolean SG_MONITORING_SOURCE = false;
    public static boolean SG_ALL_INCOMING_MESSAGES = false;
    public static boolean SG_SERVICE_SIMULATE_STUCK = false;
    public static boolean SG_DNS_RESOLUTION_DEBUG = false;
    public static boolean SG_TEST_RENEGOTIATE_SECMSG_EVERY_TIME = false;

    public static boolean RENEGOTIATION_TRACING = false;

    public static boolean TOOLBOX_REPOSITORY = false;

    public static boolean CHAT_VERBOSE = false;

    public static boolean PKHASH_PORTION_DEBUGGING = true;
    
    public static boolean CAD_ALWAYS_USE_EXE = false;
    
    public static boolean CREATE_SYNTHETIC_MACHINES = false; // creates synthetic machines on sign-up - for DEV/TEST ONLY - client NEEDS to accept!
    
	/**
	 * Pushes the current flag values onto static fields of NodeLink, the transports, SslToTcp,
	 * SoundUtils, OnDemandThreadPool, SocketLeaks, TccMap and GenStore. The CheckThread calls it
	 * after each reload, so values set on those classes by other code are replaced by whatever
	 * these fields hold at that moment.
	 */
	public static void applyDebugSettings() {
        if (NL_FORCE_WRITE_SMALL_PACKETS) {
            // The previous default is printed but not kept, so clearing the flag later leaves the
            // forced size in place.
            System.out.println("[CDBG] Max flow controlled packet size is " + NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE + " from " + NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE);
            NodeLink.DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = NL_FORCE_MAX_FLOW_CONTROLLED_PACKET_SIZE;
        }
        NodeLink.VERBOSE_PACKET_SEND_RESEND = NL_VERBOSE_PACKET_SEND_RESEND;
        NodeLink.VERBOSE_PACKET_SEND_NORMAL = NL_VERBOSE_PACKET_SEND_NORMAL;
        NodeLink.VERBOSE_PACKET_READ = NL_VERBOSE_PACKET_READ;
        NodeLink.VERBOSE_HOLEY_BIG_BUFFER = NL_VERBOSE_HOLEY_BIG_BUFFER;
        NodeLink.VERBOSE_OOOP = NL_VERBOSE_OOOP;
        NodeLink.VERBOSE_RESEND = NL_VERBOSE_RESEND;
        NodeLink.VERBOSE_ACKS = NL_VERBOSE_ACKS;
        NodeLink.VERBOSE_RTT = NL_VERBOSE_RTT;
        NodeLink.VERBOSE_FLOW_RATE = NL_VERBOSE_FLOW_RATE;
        NodeLink.VERBOSE_KEEPALIVE = NL_VERBOSE_KEEPALIVE;
        NodeLink.VERBOSE_FYI = NL_VERBOSE_FYI;
        NodeLink.VERBOSE_CLOCK_SKEW = NL_VERBOSE_CLOCK_SKEW;
        NodeLink.VERBOSE_UNACKED_HISTORY = NL_VERBOSE_UNACKED_HISTORY;
        NodeLink.VERBOSE_SOCKETS = NL_VERBOSE_INCOMING_SOCKETS;
        UdpTransport.VERBOSE_LIVENESS = NL_UDP_TRANSPORT_VERBOSE_LIVENESS;
        UdpTransport.VERBOSE_EVERY_PACKET_SENT = NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT;
        UdpTransport.VERBOSE_UDP_PACKET_TIMING = NL_UDP_TRANSPORT_VERBOSE_UDP_PACKET_TIMING;
        UdpTransport.VERBOSE_EVERY_PACKET_RECEIVED = NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED;
        TcpTransport.VERBOSE_TCPTRANSPORT_HANDLING_ERRORS = VERBOSE_TCPTRANSPORT_HANDLING_ERRORS;
        
        SslToTcp.LOCAL_SOCKET_CREATE_VERBOSE = SSLTT_LOCAL_SOCKET_CREATE_VERBOSE;
        SoundUtils.SOUND_PLAYER_DEBUG = SOUND_PLAYER_DEBUG;
        
        OnDemandThreadPool.PRINT_STATS = DEBUG_ODTP_PRINT_STATS;
        
        // Either socket switch turns this derived flag on.
        PX_DEBUG_SOCKETS = PX_DEBUG_SOCKET_ALL || PX_DEBUG_SOCKET_LEAKS;
        // Runs on every apply, so tracking is switched off again once both socket switches are
        // cleared.
        if (PX_DEBUG_SOCKETS) {
            SocketLeaks.trackSocketLeaks(true);
        } else {
            SocketLeaks.trackSocketLeaks(false);
        }
        if (PX_DEBUG_SOCKETS_TO_FILE) {
            // Relative name, so the tracking file lands in the working directory.
            SocketLeaks.dumpToFile(new File("socket_tracking.txt"));
        }
        // Only ever sets the frequency; turning the flag off does not restore the previous value.
        if (TCC_MAP_PRINT_REGULARLY) {
            TccMap.TCC_MAP_STATUS_FREQUENCY = 10000;
        }
        GenStore.DEBUG_COLLATION_TIMEOUTS = PX_GENSTORE_TIMEOUTS;
        GenStore.DEBUG_COLLATION_CONCURRENCY = PX_GENSTORE_CONCURRENCY;            
        GenStore.DEBUG_GENSTORE_UPDATES = PX_GENSTORE_UPDATES;            
        
    }

    /**
     * Serialises creation of pct and ct, so preloading and full loading cannot race to start
     * threads.
     */
    private static Object fcheck_LOCK = new Object();
    /**
     * pct is the early thread from preloadDebugSettings. ct is the main one started by
     * DebugLoader, and launchDebuggingUI signals it directly.
     */
    private static CheckThread pct, ct;
    /**
     * Extra debug.txt location, searched last. It also decides where the log goes when the
     * debug.txt found there is the one in use.
     */
    private static File optionalDir = null;
    
    /**
     * debugTxtExistsGetFile reads this on every poll, so a change takes effect on the
     * CheckThread's next pass.
     */
    public static void setOptionalDebugDir(File dir) {
        optionalDir = dir;
    }

    /**
     * Starts the early check thread at most once; later calls return because pct is already set.
     * The two directories printed are two of the places debugTxtExistsGetFile searches.
     */
    public static void preloadDebugSettings(String whoami, boolean checkForUIDeadlock) {
        synchronized(fcheck_LOCK) {
            if (pct != null) {
                return;
            }
            try {
                if (!SILENT) System.out.println("[CentralDebugging] PreLoading Debug Settings for " + whoami);
            } catch (Exception ext) {
            }
            try {
                if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".").getAbsoluteFile().getCanonicalPath());
            } catch (Exception ext) {
            }
            try {
                if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".."+File.separator+".."+File.separator).getAbsoluteFile().getCanonicalPath());
            } catch (Exception ext) {
            }
            // Created and started while fcheck_LOCK is held, so DebugLoader never sees pct set
            // before the thread has started.
            pct = new CheckThread(checkForUIDeadlock);
            pct.whoami = whoami;
            pct.start();
        }
    }

    /**
     * Only switches on. Only the key's presence is tested, so any value, even "no", enables a
     * switch, and absent keys leave the field as it was. Failures are printed rather than thrown.
     */
    public static void loadCentralisedSwitchesFromProperties(Properties props) {
        try {
            if (props.getProperty("DISABLE_CONNECTION_HTTP") != null) {
                DISABLE_CONNECTION_HTTP = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_HTTP");
            }
            if (props.getProperty("DISABLE_CONNECTION_TCP") != null) {
                DISABLE_CONNECTION_TCP = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_TCP");
            }
            if (props.getProperty("DISABLE_CONNECTION_SSL") != null) {
                DISABLE_CONNECTION_SSL = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_SSL");
            }
            if (props.getProperty("DISABLE_CONNECTION_UDP_VIA_SERVER") != null) {
                DISABLE_CONNECTION_UDP_VIA_SERVER = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP_VIA_SERVER");
            }
            if (props.getProperty("DISABLE_CONNECTION_UDP") != null) {
                DISABLE_CONNECTION_UDP = true;
                System.out.println("[CentralDebugging] Switching on DISABLE_CONNECTION_UDP");
            }
            if (props.getProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT") != null) {
                ALWAYS_ATTEMPT_FULL_UDP_DIRECT = true;
                System.out.println("[CentralDebugging] Switching on ALWAYS_ATTEMPT_FULL_UDP_DIRECT");
            }
            if (props.getProperty("NEVER_STORE_UDP_ALLOW_PS") != null) {
                NEVER_STORE_UDP_ALLOW_PS = true;
                System.out.println("[CentralDebugging] Switching on NEVER_STORE_UDP_ALLOW_PS");
            }
            // Reports five connection kinds; the two UDP-direct options above appear in the output
            // only when they switch on.
            System.out.println("[NL Connect] HTTP connection: "+ (DISABLE_CONNECTION_HTTP?"disabled":"allowed"));
            System.out.println("[NL Connect] TCP connection: "+ (DISABLE_CONNECTION_TCP?"disabled":"allowed"));
            System.out.println("[NL Connect] SSL/HTTPS connection: "+ (DISABLE_CONNECTION_SSL?"disabled":"allowed"));
            System.out.println("[NL Connect] UDP Proxied connection: "+ (DISABLE_CONNECTION_UDP_VIA_SERVER?"disabled":"allowed"));
            System.out.println("[NL Connect] UDP Direct connection: "+ (DISABLE_CONNECTION_UDP?"disabled":"allowed"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    } 

    /**
     * Writes "yes" for each switch that is true and leaves the keys of false switches untouched.
     * This matches the presence test in loadCentralisedSwitchesFromProperties, so a true switch
     * round-trips.
     */
    public static void saveCentralisedSwitchesToProperties(Properties props) {
        if (DISABLE_CONNECTION_HTTP) props.setProperty("DISABLE_CONNECTION_HTTP", "yes");
        if (DISABLE_CONNECTION_TCP) props.setProperty("DISABLE_CONNECTION_TCP", "yes");
        if (DISABLE_CONNECTION_SSL) props.setProperty("DISABLE_CONNECTION_SSL", "yes");
        if (DISABLE_CONNECTION_UDP_VIA_SERVER) props.setProperty("DISABLE_CONNECTION_UDP_VIA_SERVER", "yes");
        if (DISABLE_CONNECTION_UDP) props.setProperty("DISABLE_CONNECTION_UDP", "yes");
        if (ALWAYS_ATTEMPT_FULL_UDP_DIRECT) props.setProperty("ALWAYS_ATTEMPT_FULL_UDP_DIRECT", "yes");
        if (NEVER_STORE_UDP_ALLOW_PS) props.setProperty("NEVER_STORE_UDP_ALLOW_PS", "yes");
    }

    /**
     * Returns at once; the check thread is started from a separate DebugLoader thread.
     */
    public static void loadDebugSettings(String whoami, boolean checkForUIDeadlock) {
        // Asks the JDK to use its legacy merge sort for object sorting instead of TimSort, which
        // throws when a comparator breaks its contract.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        CdbgLauncher.loadListener();
        // settings are loaded on a separate thread
        new DebugLoader(whoami,checkForUIDeadlock).start();
    }

    /**
     * Replaces the preloaded check thread with the main one. Only the first DebugLoader to run
     * gets past the ct check, so later loadDebugSettings calls start nothing.
     */
    static class DebugLoader extends Thread {
        String whoami;
        private boolean checkForUIDeadlock;
        public DebugLoader(String who,boolean checkForUIDeadlock) {
            super("CentralDebugging-DebugLoader");
            whoami = who;
            this.checkForUIDeadlock = checkForUIDeadlock;
        }
        public void run() {
            synchronized(fcheck_LOCK) {
                if (ct != null) {
                    return;
                }
                // The preload thread is told to stop and is joined before the new thread starts,
                // so two check threads never poll or redirect at once. It notices die within 25 ms
                // of its wait, but a pass under way finishes first. If the join fails, no main
                // thread is started.
                if (pct != null) {
                    pct.die();
                    try {
                        pct.join();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        System.out.println("[CentralDebugging] Couldn't join PCT");
                        return;
                    }
                }
                try {
                    if (!SILENT) System.out.println("[CentralDebugging] Loading Debug Settings for " + whoami);
                } catch (Exception ext) {
                }
                try {
                    if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".").getAbsoluteFile().getCanonicalPath());
                } catch (Exception ext) {
                }
                try {
                    if (!SILENT) System.out.println("[CentralDebugging] checking properties in " + new File(".."+File.separator+".."+File.separator).getAbsoluteFile().getCanonicalPath());
                } catch (Exception ext) {
                }
                ct = new CheckThread(checkForUIDeadlock);
                ct.whoami = whoami;
                ct.start();
            }
        }
    }

    /**
     * Prints a condensed dump of all thread stacks every dumpEveryMS. The CheckThread can change
     * that interval later, and the new value applies from the next scheduled dump.
     */
    static class ThreadTracker extends Thread {
        long dumpEveryMS;
        public ThreadTracker(long dumpMS) {
            super("CentralDebugging-ThreadTracker");
            dumpEveryMS = dumpMS;
        }

        public void run() {
            // Starting at the current time makes the first dump happen on the first wake-up, about
            // a second after start.
            long nextDump = System.currentTimeMillis();
            while(true) {
                try {
                    // Waking every second makes one second the resolution of the dump interval;
                    // the loop never ends.
                    Thread.sleep(1000);
                } catch (Exception ignored) { }
                try {
                    if (System.currentTimeMillis()>=nextDump) {
                        nextDump = System.currentTimeMillis() + dumpEveryMS;
                        dumpCondensedCompleteThreadStacks(null);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }



    /**
     * Get formatted stack traces - prints only group threads with unique stack traces (ignores thread name)
     * @return A formatted stack traces string
     */
    public static String dumpCondensedCompleteThreadStacks(File save) {
    	// Threads are grouped by their stack text alone, so five workers parked in the same wait
    	// form one "5x threads" group that lists their five names. Output always goes to stdout
    	// and, when save is non-null, also to that file. Any failure prints a trace and returns
    	// null.
    	try {
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	        PrintStream pout = new PrintStream(bout);
	
	        // Thread.getAllStackTraces is reached by reflection; the returned map pairs each live
	        // thread with its frames.
	        Method method = Thread.class.getMethod("getAllStackTraces");
	
	        Map map = (Map) method.invoke(null);
	        Object[] keys = map.keySet().toArray();
	
	        pout.println("[AllThreadsTrace] Full Thread Trace Printout " + new Date());
	        pout.println("[AllThreadsTrace] Total Threads: x" + keys.length);

	        StringBuffer stacks = new StringBuffer();
	        MapOfLists byTrace2 = new MapOfLists(true);
	        Counter sorter = new Counter();

	        for (int i = 0; i < keys.length; i++) {
	            Thread th = (Thread) keys[i];
	            StackTraceElement[] stack = (StackTraceElement[]) map.get(th);

	            stacks = new StringBuffer();
	            for (int z = 0; z < stack.length; z++) {
	                stacks.append("\tat " + stack[z] + "\n");
	            }
	            String tstak = stacks.toString();

                // The full frame text is the grouping key, so threads that differ only in name or
                // state share a group.
                byTrace2.add(tstak, th);

                // Counts threads per trace so the groups can be printed by size.
                sorter.add(tstak, 1.0);
	        }

	        keys = byTrace2.keySet().toArray();

	        // Groups are printed in the order Counter returns after sorting by these counts.
	        sorter.sortByValue(false);
	        ArrayList keylist = sorter.getSortedKeys();

	        for (int i = 0; i < keylist.size(); i++) {
                String key = (String)keylist.get(i);
                List all = (List) byTrace2.get(key);
	            pout.println();
	            pout.println("[AllThreadsTrace] "+ all.size() + "x threads with trace:");
	            pout.println(key);
	            pout.println("   Thread Names:");
	            for (int k = 0; k < all.size(); k++) {
	                Thread th = (Thread) all.get(k);
	                // Names are laid out three per line: k=0 opens the first line, and k=3, k=6
	                // and so on open new ones.
	                if (k == 0) {
	                    pout.print("   ");
	                } else if (k % 3 == 0) {
	                    pout.println();
	                    pout.print("   ");
	                }
	                pout.print(th.getName() + " (" + th.getState() + "),");
                }

	            pout.println();
	        }

	        pout.flush();

	        // Decoded with the same platform default charset the PrintStream used to encode.
	        String text = new String(bout.toByteArray());
	        System.out.println(text);
	
	        if (save != null) {
	        	// Overwrites any existing file at save.
	        	FileOutputStream fout = new FileOutputStream(save);
	        	fout.write(bout.toByteArray());
	        	fout.close();
	        }
	        
	        return text;

    	} catch (Throwable t) {
    		t.printStackTrace();
    		return null;
    	}
    }

    public static String getThreadID(Thread thread) {
        try {
            // Thread.getId is called reflectively; any failure yields the text "Unknown".
            Method method = thread.getClass().getMethod("getId");
            Object result = method.invoke(thread);
            return String.valueOf(result);
        } catch (Throwable t) {
            return "Unknown";
        }
    }

    /**
     * Samples for the given number of seconds, then dumps the results and writes them to a
     * timestamped file in the working directory.
     */
    static class SamplingProfilerThread extends Thread {
        int seconds;
        public SamplingProfilerThread(int secs) {
            seconds = secs;
        }
        public void run() {
            // sampling profiler
            final SamplingProfiler profiler = new SamplingProfiler();
            // 50 is passed to startSampling as its sampling setting.
            profiler.startSampling(50);
            try {
                // An interrupted sleep ends sampling early; the dump and file write still happen.
                Thread.sleep(seconds * 1000);
            } catch (Exception x) {
                x.printStackTrace();
            }
            profiler.stopSampling();
            profiler.dump(1f);
            
            try {
                // The millisecond timestamp keeps repeated runs from overwriting each other; write
                // failures are ignored.
                File file = new File("sampling_profiler_" + System.currentTimeMillis() + ".txt");
                System.out.println("[SamplingProfiler] Writing profiler results to "+ file.getCanonicalPath());
                FileUtil.writeFileAsString(file, profiler.dumpToString(1f));
            } catch (IOException e) {}
        }
    }
            
    /**
     * Watches heap use and thread count. Production mode polls every second, prints every 5
     * minutes and takes one heap dump once use passes 90%. Debug mode polls every half second,
     * prints every 5 seconds and dumps once at each of 50, 80, 90, 95 and 98%. Both modes dump
     * thread stacks when the count passes 500, then after every further 250.
     */
    static class MemTracker extends Thread {
        /**
         * When true, each loop keeps another 5,000,000-byte array alive to grow the heap.
         */
        boolean SIMULATE_LEAK = false;
        /**
         * The CheckThread sets this before start and may later clear it to switch a running
         * tracker into debug mode.
         */
        boolean productionTracking = false;
        /**
         * Limits the production heap dump to one per tracker.
         */
        boolean productionDumped = false;

        /**
         * Thread count to exceed before the next thread dump. It is raised by 250 after each dump,
         * so dumps fall at 501 threads, then 751, and so on.
         */
        int nextThreadDump = 500;
        
        public MemTracker() {
            super("CentralDebugging-MemTracker");
        }
        /**
         * Highest percentage seen at a print time; samples taken between prints are not counted.
         */
        double peakUsedPc = 0;
        public void run() {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            DecimalFormat df = new DecimalFormat("###,###,###,###,##0");
            DecimalFormat df2 = new DecimalFormat("###,###,###,###,##0.0");

            Runtime rt = Runtime.getRuntime();
            ArrayList leak = new ArrayList();
            
            long nextPrint = System.currentTimeMillis();
            int step = 0;
            // Ascending order matters: step only moves forward, so each threshold is dumped at
            // most once.
            int[] thresholds = new int[] { 50, 80, 90, 95, 98 };
            // Print interval in ms. It is set on each loop from the current mode, so a mode switch
            // applies on the next iteration.
            int FREQ = 5000;
            while(true) {                
                try {
                    if (productionTracking) {
                        Thread.sleep(1000);
                        FREQ = 300000;
                    } else {
                        Thread.sleep(500);
                        FREQ = 5000;
                    }
                    if (SIMULATE_LEAK) {
                        leak.add(new byte[5000000]);
                    }
                    double total = rt.totalMemory();
                    double free  = rt.freeMemory();
                    double max   = rt.maxMemory();
                    double used  = total - free;
                    // Percentage of the maximum heap. With max 1,000 MB, total 600 MB and free 150
                    // MB, used is 450 MB and usedPc is 45.0.
                    double usedPc = 100/max*used;
                    // Live thread count from the ThreadMXBean, held as a double for the comparison
                    // and printed as an int.
                    double threads = bean.getThreadCount(); // could be a long of course!

                    // New peaks are recorded only on these periodic prints.
                    if (System.currentTimeMillis() > nextPrint) {
                        String peak = "";
                        if (usedPc > peakUsedPc) {
                            peakUsedPc = usedPc;
                            peak = " (^NewPeak "+ df2.format(peakUsedPc) + ")";
                        }
                        System.out.println("[MemoryTracking2] Threads = " + (int)threads + ", Used Memory = " + df.format(used) + " ("+df2.format(usedPc) +"% of "+df.format(max)+")" + peak);
                        nextPrint = System.currentTimeMillis() + FREQ;
                    }
                    
                    // trigger a threaddump if appropriate
                    if (threads > nextThreadDump) {
                        System.out.println("[MemoryTracking2] Threads = " + (int)threads + ", Used Memory = " + df.format(used) + " ("+df2.format(usedPc) +"% of "+df.format(max)+")");
                        System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached production thread threshold, will dump threads now, please send this log file to ExampleVendor Support");
                        // The file name carries the threshold, e.g. ShThreadDump-500.txt next to
                        // the log, and the dump is then zipped.
                        File dump = new File(getFilePathInSameDirAsLog("ShThreadDump-"+nextThreadDump+".txt"));
                        dumpCondensedCompleteThreadStacks(dump);
                        ZipUtils.zipSingleFile(dump, true);
                        // Raised even when the dump fails, so each thread threshold is tried once.
                        nextThreadDump += 250;
                    }
                    
                    if (productionTracking) {
                        // Only one production heap dump is taken. The two skips below leave
                        // productionDumped false, so the check repeats on later loops.
                        if (usedPc>90 && !productionDumped) {

                            if (PX_PREVENT_HEAP_DUMPS) {
                                continue;
                            }
                            
                            // On Linux, production heap dumps are skipped.
                            if (OS.isLinux()) {
                                continue;
                            }
                            
                            // Marked before dumping, so a failed dump is not retried.
                            productionDumped = true;
                            //Re-Output current heap figures
                            System.out.println("[MemoryTracking2] Threads = " + (int)threads + ", Used Memory = " + df.format(used) + " ("+df2.format(usedPc) +"% of "+df.format(max)+")"); 
                            System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached production memory threshold, will dump heap now, please send the file ShHeapDump-PP in to ExampleVendor Support");
                            String heapName = "ShHeapDump-PP";
                            // dump using introspection and assuming that HeapDumper exists dynamically
                            try {
                                System.out.println("[MemoryTracking] Dumping heap to file [" + heapName + "] now");
                                // HeapDumper is looked up by name at run time and writes to a
                                // temporary file first. The finished dump then replaces any
                                // earlier file of the final name and is zipped.
                                Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", new Class[] { String.class,boolean.class }).invoke(null, new Object[] { getFilePathInSameDirAsLog("temp_partial_hdump"),true } );
                                // Deleting the old file first lets renameTo succeed where an
                                // existing target would block it.
                                new File(getFilePathInSameDirAsLog(heapName)).delete();
                                new File(getFilePathInSameDirAsLog("temp_partial_hdump")).renameTo(new File(getFilePathInSameDirAsLog(heapName)));
                                // zip by default
                                ZipUtils.zipSingleFile(new File(getFilePathInSameDirAsLog(heapName)), true);
                            } catch (Throwable t) {
                                System.out.println("[MemoryTracking] Unable to dump heap "+heapName+": " + t);
                                t.printStackTrace();
                            }
                        }
                        // Production mode never reaches the debug threshold ladder below.
                        continue;
                    }
                    
                    // step walks the thresholds in order and advances by at most one per loop. A
                    // jump from 40% to 92% therefore dumps at 50 on this loop, at 80 on the next
                    // and at 90 on the one after.
                    if (step<thresholds.length) {
                        int currentThreshold = thresholds[step];
                        if (usedPc > currentThreshold) {
                            System.out.println("[MemoryTracking2] ***IMPORTANT*** Breached memory threshold "+currentThreshold+"%, will dump heap now");
                            String heapName = "ShHeapDump-"+currentThreshold;
                            // dump using introspection and assuming that HeapDumper exists dynamically
                            try {
                                System.out.println("[MemoryTracking] Dumping heap to file [" + heapName + "] now");
                                Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", new Class[] { String.class,boolean.class }).invoke(null, new Object[] { getFilePathInSameDirAsLog("temp_partial_hdump"),true } );
                                new File(getFilePathInSameDirAsLog(heapName)).delete();
                                new File(getFilePathInSameDirAsLog("temp_partial_hdump")).renameTo(new File(getFilePathInSameDirAsLog(heapName)));
                                // zip by default
                                ZipUtils.zipSingleFile(new File(getFilePathInSameDirAsLog(heapName)), true);
                            } catch (Throwable t) {
                                System.out.println("[MemoryTracking] Unable to dump heap "+heapName+": " + t);
                                t.printStackTrace();
                            }
                            // Advances after each attempt, successful or not, so a failed dump is
                            // not retried at that threshold.
                            step++;
                        }
                    }
                } catch (Exception x) {}
            }
        }
    }

    /**
     * Requests the full debugger window rather than the console.
     */
    public static void launchDebuggingUI() {
        launchDebuggingUI(false);
    }

    private static final CentralDebugging INSTANCE = new CentralDebugging();

    /** For callers that reach the settings through an instance; they are all static. */
    public static CentralDebugging getInstance() {
        return INSTANCE;
    }

    /**
     * Expects the main check thread from loadDebugSettings to exist, since ct is used directly.
     * Setting lastMod to 0 makes the next pass treat debug.txt as changed, and checkNow cuts the
     * 15-second wait short. The CheckThread only acts when a debug.txt exists, so one is created
     * if none is found.
     */
    public static void launchDebuggingUI(boolean consoleOnly) {
        if (consoleOnly) {
            ct.launchDebugConsole = true;
        } else {
            ct.launchDebuggerUI = true;
        }
        ct.lastMod = 0;
        ct.checkNow = true;
        
        File debug = debugTxtExistsGetFile();
        if (debug == null) {
            System.out.println("[CentralDebugging] Trying to create debug file "+new File("debug.txt").getAbsolutePath() + " for debugger launch");

            boolean created = false;
            // first try to write to "." dir
            try {
                // The working directory is tried first; optionalDir is tried only when that did
                // not create the file.
                if (!new File("debug.txt").createNewFile()) {
                    System.out.println("[CentralDebugging] Unable to create debug file for debugger launch");
                } else {
                    created = true;
                }
            } catch (IOException x) {
                System.out.println("[CentralDebugging] Failed to create debug file for debugger launch " + x);
            }

            // See if we can write in the optional dir
            if (!created && optionalDir != null) {
                try {
                    if (!new File(optionalDir, "debug.txt").createNewFile()) {
                        System.out.println("[CentralDebugging] Unable to create debug file for debugger launch in "+optionalDir);
                    }
                } catch (IOException x) {
                    System.out.println("[CentralDebugging] Failed to create debug file for debugger launch in "+optionalDir+" because " + x);
                }
            }

        }
    }

    /**
     * Search order is ./debug.txt, ../../debug.txt, ../logs/debug.txt, then optionalDir/debug.txt.
     * The first that exists is returned, or null when none does.
     */
    static File debugTxtExistsGetFile() {
        File[] files;
        // The array size follows whether optionalDir is set, so the search never builds a path on
        // a null directory.
        if (optionalDir !=null) {
            files = new File[4];
        } else {
            files = new File[3];
        }        
        files[0] = new File("."+File.separator+"debug.txt");
        files[1] = new File(".."+File.separator+".."+File.separator+"debug.txt");
        files[2] = new File(".."+File.separator+"logs"+File.separator+"debug.txt");
        if (optionalDir !=null) {
            files[3] = new File(optionalDir,"debug.txt");
        }

        for (int i=0;i<files.length;i++) {
            if (files[i].exists()) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * Polls for debug.txt and applies it. checkNow, launchDebuggerUI and launchDebugConsole are
     * set from other threads to prompt it.
     */
    static class CheckThread extends Thread {
        String whoami;

        /**
         * Modification time of the last applied debug.txt. Any different value, older or newer,
         * triggers a reload, and the starting 0 makes the first file found load.
         */
        long lastMod = 0;
        /**
         * Output is redirected at most once per check thread.
         */
        boolean redirectedStreams = false;
        /**
         * Shared by the debugger window and the console, so whichever launches first blocks the
         * other for the life of this thread.
         */
        boolean launchedDebugger = false;
        /**
         * Taken from ALL_LOGS but read only at the first redirect, so later edits do not change
         * the log name.
         */
        boolean storeAllLogs = false;
        /**
         * Taken from CHEAP_TIMING_TO_STDOUT; like storeAllLogs it matters only at the first
         * redirect.
         */
        boolean cheapTiming = false;

        /**
         * Heap tracker started by this thread, either at start in production mode or later because
         * of PRINT_MEMORY_USAGE.
         */
        MemTracker memt;
        ThreadTracker tht; 

        boolean launchDebugConsole = false;
        boolean launchDebuggerUI = false;
        boolean checkNow = false;
        
        /**
         * Read at the top of each pass and every 25 ms while waiting, so run returns soon after
         * die() unless a pass is under way.
         */
        boolean die = false;

        public CheckThread(boolean checkForUIDeadlock ) {
            super("CentralDebugging-CheckThread");
            // The deadlock detector starts in the constructor, on the creating thread, and only
            // when ServerManagement.isServerJVM reports false.
            if (checkForUIDeadlock && !ServerManagement.isServerJVM() ) {
                UIDeadlockDetector.start(utils.progtools.UIDeadlockDetector.STACKDUMP_ACTION);
            }
        }
        
        public void die() {
            die = true;
        }

        /**
         * Each pass reloads debug.txt if it changed, redirects output once, then waits up to 15
         * seconds or until checkNow is set.
         */
        @Override
        public void run() {

            // SILENT suppresses only these announcements; the memory-tracking lines below print
            // regardless.
            if(!SILENT) System.out.println("CentralDebugging check thread started");

            try {
                if (!SILENT) System.out.println(SystemInfo.getFullInfo());
            } catch (Throwable t) {
                t.printStackTrace();
            }            
            
            // Decided once, before any debug.txt is read, so setting this flag in the file affects
            // only check threads started later.
            if (HEAP_AND_THREAD_DEBUGGING_ALWAYS) {
                System.out.println("[CentralDebugging] Production ongoing memory tracking ON");
                memt = new MemTracker();
                memt.productionTracking = true;
                memt.start();
            } else {
                System.out.println("[CentralDebugging] Production ongoing memory tracking OFF");
            }

            checkLoop: while (!die) {

                // Cleared before the pass, so a request that arrives during the pass triggers
                // another pass right after.
                checkNow = false;
                boolean debugTxtExists = debugTxtExistsGetFile() != null;

                FileInputStream fin = null;
                try {
                    if (debugTxtExists) {
                        File debug = debugTxtExistsGetFile();
                        if (debug.exists() && debug.lastModified() != lastMod) {
                        	
                            lastMod = debug.lastModified();
                            Properties props = new Properties();
                            fin = new FileInputStream(debug);
                            // Properties.load reads key=value lines; an InputStream is decoded as
                            // ISO-8859-1.
                            props.load(new BufferedInputStream(fin));
                            
                            System.out.println("[CentralDebugging]  applying properties");
                            // Every key and value is printed in key order, so each reload's
                            // settings appear in the log.
                            ArrayList list = new ArrayList();
                            list.addAll(props.keySet());
                            Collections.sort(list);
                            for (int i=0;i<list.size();i++) {
                                String key = (String)list.get(i);
                                System.out.println("[CentralDebugging]  (property) "+key+"='"+props.getProperty(key)+"'");
                            }

                            // Anything other than "yes", or no key at all, turns storeAllLogs off.
                            String storeAllLogsProperty = props.getProperty("ALL_LOGS");
                            if (storeAllLogsProperty != null) {
                                if (storeAllLogsProperty.equalsIgnoreCase("yes")) {
                                    storeAllLogs = true;
                                } else {
                                    storeAllLogs = false;
                                }
                            } else {
                                storeAllLogs = false;
                            }

                            // deliberately slip in here if either of these props is set
                            String processHealth = props.getProperty("PROCESS_HEALTH");
                            // PROCESS_HEALTH, when present, decides alone: PX_MONITOR_SOCKETS=yes
                            // with PROCESS_HEALTH=no leaves doIt false. Only "yes" and "on" count
                            // as true.
                            String monitorThreads = props.getProperty("PX_MONITOR_SOCKETS");
                            boolean doIt = false;
                            if (monitorThreads != null) {
                                doIt = monitorThreads.equals("yes") || monitorThreads.equals("on");
                            }
                            if (processHealth != null) {
                                doIt = processHealth.equals("yes") || processHealth.equals("on");
                            }
                            
                            // A reload where neither key is on stops a running ThreadCountPrinter.
                            if (doIt) {
                                ThreadCountPrinter.countThreads(10000);
                            } else {
                                ThreadCountPrinter.die();
                            }

                            String showColorConfigurationUI = props.getProperty("SHOW_COLOR_CONFIG_UI");
                            // The UI is shown again on every reload that still has the key set to
                            // yes.
                            if (showColorConfigurationUI != null && showColorConfigurationUI.equalsIgnoreCase("yes")) {
                                ConfigurableColor.showConfigurationUI();
                            }

                            String cheapTimingProp = props.getProperty("CHEAP_TIMING_TO_STDOUT");
                            if (cheapTimingProp != null) {
                                if (cheapTimingProp.equalsIgnoreCase("yes")) {
                                    cheapTiming = true;
                                } else {
                                    cheapTiming = false;
                                }
                            } else {
                                cheapTiming = false;
                            }

                            String launchdebugger = props.getProperty("LAUNCH_DEBUGGER");
                            // Launches at most once. The LAUNCH_DEBUGGER key must be "yes" in any
                            // case unless launchDebuggingUI requested the window, and
                            // launchedDebugger then blocks any later launch. When started from the
                            // file rather than the request, the new thread waits 2 seconds first.
                            if ((launchDebuggerUI || launchdebugger!=null) && (launchDebuggerUI || launchdebugger.equalsIgnoreCase("yes")) && !launchedDebugger) {
                                launchedDebugger = true;
                                final File debugFile = debug;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (!launchDebuggerUI ) {
                                            try {
                                                Thread.sleep(2000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            Constructor con = Class.forName("com.syrorio.CentralDebugger").getConstructor(new Class[] { String.class, String.class, boolean.class });
                                            // CentralDebugger is loaded by name and given the
                                            // directory holding debug.txt, whoami and false; the
                                            // console branch below passes true.
                                            Object obj = con.newInstance(new Object[] { debugFile.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), whoami, Boolean.FALSE });
                                            PrintStream ps = (PrintStream)Class.forName("com.syrorio.CentralDebugger").getDeclaredMethod("getPrintStream").invoke(obj);
                                            CheapTimingPrintStream ctp = new CheapTimingPrintStream(ps);
                                            if (Switches.SH_1559_centralClockStdout) {
                                                ctp.setProvider(new OneClock());
                                            }
                                            // dp is assigned by the redirect step later in the
                                            // first pass, after this thread has started. The added
                                            // stream receives a copy of all further output.
                                            dp.addThroughStream(ctp);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }.start();
                            }

                            launchdebugger = props.getProperty("LAUNCH_CONSOLE");
                            // Same flow for LAUNCH_CONSOLE. It shares launchedDebugger, so a
                            // debugger window already launched prevents the console.
                            if ((launchDebugConsole || launchdebugger!=null) && (launchDebugConsole || launchdebugger.equalsIgnoreCase("yes")) && !launchedDebugger) {
                                launchedDebugger = true;
                                final File debugFile = debug;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (!launchDebugConsole ) {
                                            try {
                                                Thread.sleep(2000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            Constructor con = Class.forName("com.syrorio.CentralDebugger").getConstructor(new Class[] { String.class, String.class, boolean.class });
                                            Object obj = con.newInstance(new Object[] { debugFile.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), whoami, Boolean.TRUE });
                                            PrintStream ps = (PrintStream)Class.forName("com.syrorio.CentralDebugger").getDeclaredMethod("getPrintStream").invoke(obj);
                                            CheapTimingPrintStream ctp = new CheapTimingPrintStream(ps);
                                            if (Switches.SH_1559_centralClockStdout) {
                                                ctp.setProvider(new OneClock());
                                            }
                                            dp.addThroughStream(ctp);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }.start();
                            }
                            // Each reload that carries a positive value starts another profiler
                            // thread; SAMPLING_PROFILER=30 samples for 30 seconds. The reflection
                            // loop below sets the field again.
                            String debugcpu = props.getProperty("SAMPLING_PROFILER");
                            if (debugcpu != null) {
                                try {
                                    CentralDebugging.SAMPLING_PROFILER = Integer.parseInt(debugcpu.trim());
                                    if (CentralDebugging.SAMPLING_PROFILER > 0) {
                                        System.out.println("[SamplingProfiler] Starting sampling profiler at " + System.currentTimeMillis() +", will run for "+ CentralDebugging.SAMPLING_PROFILER +" secs");
                                        new SamplingProfilerThread(CentralDebugging.SAMPLING_PROFILER).start();
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            String debugmem = props.getProperty("PRINT_MEMORY_USAGE");
                            // Any value other than no or false switches an existing production
                            // tracker to debug mode rather than starting a second tracker.
                            if (debugmem != null && !debugmem.equalsIgnoreCase("no") && !debugmem.equalsIgnoreCase("false")) {
                                try {
                                    if (memt == null) {
                                        System.out.println("[CentralDebugging] Launching ongoing debug memory tracking, will dump heap on breaches (file: ShHeapDump)");
                                        memt = new MemTracker();
                                        memt.productionTracking = false;
                                        memt.start();
                                    } else {
                                        memt.productionTracking = false;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            
                            String debugthread = props.getProperty("PRINT_THREAD_USAGE");
                            if (debugthread != null) {
                                try {
                                    // The value is in seconds: "30" gives 30,000 ms. A non-number
                                    // keeps the 2-minute default and prints the parse error, and a
                                    // running tracker just takes the new interval.
                                    long dumpEveryMS = 2 * 60000;
                                    try {
                                        dumpEveryMS = (Integer.parseInt(debugthread) * 1000);
                                    } catch (NumberFormatException nfx) {
                                        nfx.printStackTrace();
                                    }
                                    if (tht == null) {
                                        System.out.println("[CentralDebugging] Launching ongoing thread tracking");
                                        tht = new ThreadTracker(dumpEveryMS);
                                        tht.start();
                                    } else {
                                        tht.dumpEveryMS = dumpEveryMS;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            //Check whether we should attempt a connection
                            String conntest = props.getProperty("DIAGNOSE_CONNECTION");
                            // The value is host:port, split at the first colon: "relay:443" gives
                            // host "relay" and port 443. A missing colon or a bad port ends in the
                            // catch, which prints a trace. diagnoseConnectionIssues is found by
                            // name and called statically with false.
                            if (conntest != null) {
                                try {
                                    Class c = Class.forName("com.syrorio.shelp.util.SHelpNodelinkConnector");
                                    Method m = c.getDeclaredMethod("diagnoseConnectionIssues", new Class[]{
                                            String.class, int.class, boolean.class});

                                    int index = conntest.indexOf(':');
                                    String host = conntest.substring(0,index);
                                    Integer port = new Integer(conntest.substring(index+1));

                                    System.out.println("[CentralDebugging]  --- Performing connection diagnosis ---");
                                    String output = (String)m.invoke(null, new Object[] { host, port, new Boolean(false) });
                                    System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
                                    System.out.println(output);
                                    System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            //Check whether we should attempt a connection
                            conntest = props.getProperty("DIAGNOSE_CONNECTION_EXTENDED");
                            // Same diagnosis, passing true as the last argument.
                            if (conntest != null) {
                                try {
                                    Class c = Class.forName("com.syrorio.shelp.util.SHelpNodelinkConnector");
                                    Method m = c.getDeclaredMethod("diagnoseConnectionIssues", new Class[]{
                                            String.class, int.class, boolean.class});

                                    int index = conntest.indexOf(':');
                                    String host = conntest.substring(0,index);
                                    Integer port = new Integer(conntest.substring(index+1));

                                    System.out.println("[CentralDebugging]  --- Performing extended connection diagnosis ---");
                                    String output = (String)m.invoke(null, new Object[] { host, port, new Boolean(true) });
                                    System.out.println("[CentralDebugging]  --- BEGIN CONNECTION DIAGNOSIS ---");
                                    System.out.println(output);
                                    System.out.println("[CentralDebugging]  --- END CONNECTION DIAGNOSIS ---");
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            String dump = props.getProperty("STACKDUMP");
                            // The file, named stackdump_<whoami>_<ms>.txt beside debug.txt,
                            // receives the condensed form. The full per-thread listing with ids
                            // goes only to stdout.
                            if (dump != null && dump.equalsIgnoreCase("yes")) {
                                File output = new File(debug.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), "stackdump_" + whoami + "_" + System.currentTimeMillis() + ".txt");
                                StringBuffer sb = new StringBuffer();
                                try {
                                    Method method = Thread.class.getMethod("getAllStackTraces");

                                    Map map = (Map) method.invoke(null);
                                    Object[] keys = map.keySet().toArray();

                                    for (int i = 0; i < keys.length; i++) {
                                        Thread th = (Thread) keys[i];
                                        StackTraceElement[] stack = (StackTraceElement[]) map.get(th);

                                        String name = th.getName();

                                        sb.append("(id " + getThreadID(th) + ") " + name + "\n");
                                        for (int k = 0; k < stack.length; k++) {
                                            sb.append("\tat " + stack[k] + "\n");
                                        }
                                        sb.append("\n");
                                    }
                                    System.out.println("[CentralDebugging]  --- BEGIN CONDENSED STACKDUMP ---");
                                    // The condensed dump reaches stdout twice: once here and again
                                    // from the call that writes the file.
                                    dumpCondensedCompleteThreadStacks(null);
                                    System.out.println("[CentralDebugging]  --- BEGIN FULL STACKDUMP ---");
                                    System.out.println(sb.toString());
                                    System.out.println("[CentralDebugging]  --- END STACKDUMP ---");
                                    dumpCondensedCompleteThreadStacks(output);
                                    System.out.println("[CentralDebugging]  captured stackdump to " + output);
                                } catch (java.lang.NoSuchMethodException t) {
                                    System.out.println("[CentralDebugging]  unable to perform stackdump - JVM version must be 1.5 or above");
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            // getFields lists only public fields, all static here, so set(null,
                            // ...) applies. String fields get the raw text; other fields get an
                            // integer, else a double, else "yes" for on and anything else for off.
                            // A failed set is swallowed, so "1" leaves a boolean unchanged and
                            // "true" turns it off.
                            Field[] fields = CentralDebugging.class.getFields();
                            for (int i = 0; i < fields.length; i++) {
                                try {
                                    String name = fields[i].getName();
                                    String value = props.getProperty(name);
                                    if (value != null) {
                                        if (fields[i].getType() == String.class) {
                                            System.out.println("[CentralDebugging]  setting " + name + " to string " + value);
                                            fields[i].set(null, value);
                                        } else {
                                            try {
                                                int intValue = Integer.parseInt(value);
                                                System.out.println("[CentralDebugging]  setting " + name + " to integer " + intValue);
                                                fields[i].set(null, new Integer(intValue));
                                            } catch (NumberFormatException x) {
                                                try {
                                                    double doubleValue = Double.parseDouble(value);
                                                    fields[i].set(null, new Double(doubleValue));
                                                    System.out.println("[CentralDebugging]  setting " + name + " to double " + doubleValue);
                                                } catch (NumberFormatException xx) {
                                                    if (value.trim().equalsIgnoreCase("yes")) {
                                                        System.out.println("[CentralDebugging]  setting " + name + " ON");
                                                        fields[i].set(null, Boolean.TRUE);
                                                    } else {
                                                        System.out.println("[CentralDebugging]  setting " + name + " OFF");
                                                        fields[i].set(null, Boolean.FALSE);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception x) {
                                }
                            }


                            // Runs after the fields are set, so the pushed values match this
                            // reload.
                            applyDebugSettings();
                        }
                    }

                    // Runs on the first pass that finds debug.txt, after the properties have
                    // loaded, so ALL_LOGS and CHEAP_TIMING_TO_STDOUT are already known.
                    if (!redirectedStreams && debugTxtExists) {
                        try {
                            redirectedStreams = true;
                            DEBUGGING_ON = true;
                            // The directory follows the first of ./, ../../ and optionalDir that
                            // holds debug.txt; for optionalDir the log goes into its parent. A
                            // timestamp keeps every run's log, e.g. ./debug_client_<ms>.log.
                            if (storeAllLogs) {
                                if (new File("debug.txt").exists()) {  					
                                    logPath = "." + File.separator + "debug_" + whoami + "_" + System.currentTimeMillis() + ".log";
                                } else if (new File(".." + File.separator + ".." + File.separator + "debug.txt").exists()) {
                                    logPath = ".." + File.separator + ".." + File.separator + "debug_" + whoami + "_" + System.currentTimeMillis() + ".log";
                                } else if (optionalDir != null && new File(optionalDir, "debug.txt").exists()) {
                                    logPath = optionalDir.getCanonicalPath() + File.separator +".."+ File.separator + "debug_" + whoami + "_" + System.currentTimeMillis() + ".log";
                                }
                            } else {
                                if (new File("debug.txt").exists()) {
                                    logPath = "." + File.separator + "debug_" + whoami;
                                } else if (new File(".." + File.separator + ".." + File.separator + "debug.txt").exists()) {
                                    logPath = ".." + File.separator + ".." + File.separator + "debug_" + whoami;
                                } else if (optionalDir != null && new File(optionalDir, "debug.txt").exists()) {
                                    logPath = optionalDir.getCanonicalPath() + File.separator +".."+ File.separator + "debug_" + whoami;
                                }

                                // Tries <base>.log, then <base>_1.log and so on, stopping at the
                                // first name canWrite accepts. For example, a locked
                                // debug_client.log moves output to debug_client_1.log. Once the
                                // count reaches 100, a millisecond timestamp is used instead.
                                String newPath = logPath + ".log";
                                int count = 1;
                                while (!canWrite(newPath) && count < 100) {
                                    newPath = logPath + "_" + count + ".log";
                                    count++;
                                }
                                if (count == 100) {
                                    newPath = logPath + "_" + System.currentTimeMillis() + ".log";
                                }
                                logPath = newPath;
                            }
                            if (logPath != null) {
                                if (!SILENT) {
                                    System.out.println("CentralDebugging redirecting all output to " + new File(logPath).getAbsoluteFile().getCanonicalPath());
                                }
                                PrintStream pout = new PrintStream(new BufferedOutputStream(new FileOutputStream(logPath)));
                                // usedForStdout is static, so the console is wrapped in a
                                // CheapTimingPrintStream at most once per JVM, and not at all when
                                // System.out already is one.
                                if (cheapTiming && !CheapTimingPrintStream.usedForStdout && !(System.out instanceof CheapTimingPrintStream)) {
                                    CheapTimingPrintStream.usedForStdout = true;
                                    dp = new DualPrintstream();
                                    dp.addThroughStream(new CheapTimingPrintStream(System.out));
                                    dp.addDateStream(pout);
                                } else {
                                    dp = new DualPrintstream();
                                    dp.addThroughStream(System.out);
                                    dp.addDateStream(pout);
                                }
                                // Older tagged streams, such as those from the preload thread's
                                // redirect, are disabled before being replaced.
                                synchronized (PRINTSTREAM_LOCK) {

                                    if (currentTaggedOutputStream != null) {
                                        currentTaggedOutputStream.setEnabled(false);
                                    }
                                    if (currentTaggedErrorStream != null) {
                                        currentTaggedErrorStream.setEnabled(false);
                                    }
                                    // out and err each get their own stream from dp, so both reach
                                    // the console and the log file.
                                    currentTaggedOutputStream = new TaggedPrintStream(dp.addOutputStream());
                                    currentTaggedErrorStream = new TaggedPrintStream(dp.addOutputStream());

                                    System.setOut(currentTaggedOutputStream);
                                    System.setErr(currentTaggedErrorStream);

                                }
                            }
                        } catch (Exception xx) {
                            xx.printStackTrace();
                        }
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    // fin is null on passes that did not reload; robustClose is called either way,
                    // and any failure is ignored.
                    FileUtil.robustClose(fin);
                } catch (Throwable ignored) {

                }

                try {
                    long elapsed = 0;
                    // Waits up to 15 seconds in 25 ms slices. checkNow ends the wait early, and
                    // die returns from run at once.
                    while (elapsed<15000 && !checkNow) {
                        Thread.sleep(25);
                        elapsed += 25;
                        if (die) {
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Writes a newline and checks that the file is then non-empty. This truncates an existing
         * file, and any exception counts as not writable.
         */
        private boolean canWrite(String newPath) {
            try {
                File targetFile = new File(newPath);
                FileOutputStream fout = new FileOutputStream(targetFile);
                fout.write(new String("\n").getBytes());
                fout.flush();
                fout.close();
                if (targetFile.length() != 0) {
                    return true;
                }
                return false;
            } catch (Throwable t) {
                return false;
            }
        }
    }
    /**
     * Guards swapping the two tagged streams; it is static, so the preload and main check threads
     * share it.
     */
    private static Object PRINTSTREAM_LOCK = new Object();
    private static TaggedPrintStream currentTaggedOutputStream;
    private static TaggedPrintStream currentTaggedErrorStream;
}
