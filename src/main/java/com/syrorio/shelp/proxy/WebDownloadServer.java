/*
 * Serves HTTP on one accepted socket per instance: the constructor sets up buffered streams and
 * the shared caches, then starts this thread. The thread loops reading a request line, its headers
 * and any body, then routes by substring tests on the lower-cased path to a respond method that
 * writes the status, headers and body and flushes. POST bodies go to message handlers, form
 * handlers or the injected HttpRequestProcessor. GET and HEAD requests get files found by
 * findLocalFile, generated text, or long-poll replies to remote service pings, which may park the
 * connection in the AccessManager and resume later in pickUp, or hand the socket to a selector
 * pool that calls processNow when data arrives. A static HangTracker sweeps the shared connection
 * map, and per-request fields reset at the start of processNow shape every response's headers.
 */
package com.syrorio.shelp.proxy;

import build.BuildConstants;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.http.DefaultHttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.nodelink.utils.WorkingNioSslSocket;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.AppProfiles;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.sdesktop.VersionFiles;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SGClassPath;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.common.SHParameters;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.utils.Debugger;
import utils.stream.StreamUtils;
import com.syrorio.utils.crc.CRCOutputStream;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;

import dortanix.JWParameteriser;
import dortanix.compression.splitcompressor.SubstitutionStreamer;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Counter;
import utils.progtools.URIUtil;
import utils.progtools.arrays.ArrayUtils;
import utils.progtools.net.URLParser;
import utils.progtools.resume.TccStopException;
import utils.progtools.resume.ThreadCreateCallback;
import utils.site.StringEscaper;
import utils.stream.SelectPool;
import utils.stream.SelectPoolHandler;
import utils.stream.SocketLeaks;
import utils.stream.StreamParameteriser;
import valriza.string.encoding.Base64;
import utils.string.CharStack;
import utils.string.HexData;
import utils.string.StringReplace;
import utils.switches.Switches;

/**
 * This class processes HTTP requests on the QuaneVik web port.
 * 
 */
public class WebDownloadServer extends Thread implements ThreadCreateCallback {
	/**
	 * Folders, relative to the working directory, that findLocalFile tries in this order; the
	 * first folder holding the path wins, so a file under configuration shadows a file with the
	 * same relative name under DEPLOY or lib.
	 */
	private static final String[] FILE_SEARCH_PATHS = { "configuration", "configuration/html", "DEPLOY", "lib", "lib/html", "DEPLOY/html", "DEPLOY/legacy",
			"installer/signedfiles", "installer/builds", "installer/lib", "installer/DEPLOY/legacy" };
	/**
	 * Content types that checkHTTPSRedirect turns into a redirect to HTTPS on a plain connection
	 * when forwardToHTTPS is set; other types, such as binary downloads, are still served over
	 * plain HTTP.
	 */
	private static final String[] MIME_TYPES_OPTION_FORWARD_SSL = { "text/html", "text/css", "text/javascript", "text/xml", "text/json" };
	/**
	 * Background image bytes, read once by loadOSXBackgroundImage under OSX_BG_LOCK and handed to
	 * the DMG branding repository; they stay null when neither candidate image file exists.
	 */
	private static byte[] OSX_BG_IMAGE = null;
	private static final Object OSX_BG_LOCK = new Object();
	/**
	 * Branding entries for DMG installers, loaded by loadOSXBackgroundImage and queried by
	 * writeParameterisedFileToOutputStream for each streamed file.
	 */
	private static final DMGBrandingRepository DMG_BRANDINGS = new DMGBrandingRepository();
	/**
	 * Branded splash PNG shared by all connections, built on the first DMG download that has a
	 * branding entry; clearCachedDMGImages sets it back to null so the next such download rebuilds
	 * it.
	 */
	private static byte[] cachedDMGImageBytes = null;
	/**
	 * Thread group handed to the resumable-wait machinery through getTccThreadGroup; its
	 * activeCount is logged when connections park and resume.
	 */
	private static final ThreadGroup wdsGroup = new ThreadGroup("WDS Threads");

	/**
	 * Part of ThreadCreateCallback: every instance reports the same static group, so all resumed
	 * connection threads are counted together.
	 */
	@Override
	public ThreadGroup getTccThreadGroup() {
		return wdsGroup;
	}

	/**
	 * Creates the StreamParameteriser that writeParameterisedFileToOutputStream uses to embed
	 * launch properties into installer bytes as they stream out.
	 */
	private final JWParameteriser genericParameteriser = new JWParameteriser();
	/**
	 * Parameter-map key under which processNow stores the raw Authorization header value, so that
	 * page and file handlers receive it along with the query parameters.
	 */
	private static final String SPECIAL_PARAMETER_AUTHORIZATION = "WDS-SpecialParameterAuthorization";
	/**
	 * While FAKE_VERSION is set and the clock is before FAKE_VERSION_UNTIL, the /version endpoint
	 * reports it instead of the real version; both are set for 90 seconds by a repair request and
	 * cleared by the first /version request after they expire.
	 */
	public static String FAKE_VERSION = null;
	public static long FAKE_VERSION_UNTIL = 0;

	/**
	 * True when the socket is an SSLSocket or a WorkingNioSslSocket; it decides whether
	 * checkHTTPSRedirect may redirect and is passed on to the request processors and query
	 * handlers.
	 */
	private boolean isSsl = false;

	private Socket sock;
	private OutputStream out;
	private InputStream in;
	/**
	 * Bytes already read from the socket before this object was given it; nextLine prefixes them
	 * to the first line it returns and then drops them.
	 */
	private byte[] initial;
	private HttpRequestProcessor hproc;
	private String incomingIp;
	/**
	 * Remote host address as text, taken in the constructor and passed along with service pings to
	 * the AccessManager and the clustering pipe.
	 */
	private String remoteSourceIpAddres = null;
	private InetAddress remoteAddress;
	/**
	 * HTTP date format for Last-Modified headers, switched to GMT in the constructor; it is an
	 * instance field, so each connection thread formats with its own SimpleDateFormat.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	private AccessManager access;
	/**
	 * Source of myid values; incremented under counter_LOCK so each connection has a distinct
	 * number in log lines.
	 */
	private static int counter;
	private static final Object counter_LOCK = new Object();
	private int myid;
	/**
	 * Set true for every request and lowered for /machine polls when verbose logging excludes
	 * them, so that frequent polls can be kept out of the request log.
	 */
	private boolean LOCAL_VERBOSE;
	/**
	 * Per-request response options cleared at the start of processNow: sendNoCache adds no-cache
	 * headers, setCookie holds comma-separated cookies, sendIfLmod holds the client's timestamp
	 * from the send-if-lmod header (-1 when absent), and contentDisposition comes from demo or
	 * mobile handler results.
	 */
	private boolean sendNoCache;
	private String setCookie;
	private long sendIfLmod;
	private String contentDisposition;

	/**
	 * Native helper files listed as EXTRACT entries in the versionfiles3 manifest;
	 * serveUpHandledFiles also serves them by name.
	 */
	private static final String[] EXTRACT_FILES = { "elev_win.exe", "elev_mac", "elevatesh.exe", "elevatesh_mac", "shcad.exe", "SessionLauncher.exe",
			"utils_wnative.dll", "utils_wnative64.dll", "libutils_lnative.so", "libutils_lnative64.so", "libutils_mnative.jnilib",
			"libutils_mnative64.jnilib", "libutils_m_lion_native.jnilib", "libutils_m_lion_native64.jnilib" };
	/**
	 * Files listed as FETCH entries; getAliasForFile maps default_translation.txt to the server
	 * language's translation file before the file details are read.
	 */
	private static final String[] FETCH_FILES = { "default_translation.txt", "SimpleService.exe" };
	private static final String[] OTHER_SERVED_FILES = { "deployJava.js", "sgupgrade.jar.gz", "sgupgrade.jar", "dortanix_utils.jar.gz", "dortanix_utils.jar",
			"sevenzip.jar.gz", "sevenzip.jar" };
	/**
	 * Every name serveUpHandledFiles answers for, in EXTRACT, FETCH, then other order; the first
	 * name contained in the request is the one served.
	 */
	private static final String[] ALL_SERVED_FILES = ArrayUtils.concat(ArrayUtils.concat(EXTRACT_FILES, FETCH_FILES), OTHER_SERVED_FILES);

	/**
	 * Serves the first listed file whose lower-cased name occurs anywhere in the lower-cased
	 * request s, and reports whether it answered. Matching is by substring, so list order decides
	 * ties: a request for sevenzip.jar.gz also contains sevenzip.jar, but the .gz name comes first
	 * in OTHER_SERVED_FILES and is chosen.
	 */
	private boolean serveUpHandledFiles(String s, boolean crcRequired) throws IOException, RedirectException {
		for (String file : ALL_SERVED_FILES) {
			if (s.contains(file.toLowerCase())) {
				respondFile(file, MimeTypes.getMimeTypeFor(file), s.startsWith("head"), crcRequired);
				return true;
			}
		}
		return false;
	}

	private static VersionFiles.FileInfo[] CACHED_MD5S = null;
	/**
	 * When the versionfiles3 manifest was last built; starts at 0, so the first request always
	 * builds it.
	 */
	private static long timeLastVersionFilesWasUpdated = 0;
	private static String cachedVersionFiles3 = null;
	/**
	 * Built once by initTranslationWrappers in the constructor; getTranslationData and
	 * getTranslationWrapper iterate it under translationsLock without a null check, so a
	 * constructor must have run first.
	 */
	private static TranslationWrapper[] translationWrappers = null;
	private static final Object translationsLock = new Object();
	private String sockAddr;
	private static final Object hangLOCK = new Object();
	/**
	 * Watchdog thread, started by the first constructor under hangLOCK; hangLOCK also guards
	 * threadN, the running connection count shown in thread names.
	 */
	private static HangTracker hangtrack;
	private static int threadN = 0;
	/**
	 * Weak references to instances, kept only while DEBUG_WEBDOWNLOADSERVER_COUNT is on, so the
	 * count of live connections can be logged without keeping finished connections from being
	 * collected.
	 */
	private static final ArrayList<WeakReference<WebDownloadServer>> serverList = new ArrayList<WeakReference<WebDownloadServer>>();
	/**
	 * Source of both file lengths and file streams for served files, rooted at DEPLOY, so the
	 * Content-Length written in respondFile comes from the same source as the bytes that follow.
	 */
	private static final SubstitutionStreamer DEPLOY_UNPACKER = new SubstitutionStreamer(new File("DEPLOY"));

	/**
	 * Remove any/all DMG images that have been previously cached for this branding.
	 */
	public static void clearCachedDMGImages() {
		// Only the merged DMG splash PNG is dropped; the branding repository and OSX_BG_IMAGE stay
		// loaded, and the next DMG download rebuilds the PNG from the current server splash image.
		cachedDMGImageBytes = null;
	}

	/**
	 * The thread name carries the remote address, connection count and the current stage or
	 * request line; HangTracker prints this name when it reports a stuck request.
	 */
	private void updateName(String query) {
		setName("WebServer " + sock.getRemoteSocketAddress() + " " + threadN + " (q=" + query + ")");
	}

	/**
	 * Create a new handler for the HTTP requests arriving on the given socket.
	 */
	public WebDownloadServer(byte[] initialData, Socket sock, HttpRequestProcessor hproc, AccessManager access) {
		// Any failure during setup is logged and start is never reached, so no request is read on
		// this socket; an instance already registered by addMe is then not alive and HangTracker
		// removes it on its next sweep.
		try {
			if (CentralDebugging.DEBUG_WEBDOWNLOADSERVER_COUNT) {
				synchronized (serverList) {
					serverList.add(new WeakReference<WebDownloadServer>(this));
					// Iterates over a copy so that cleared references can be removed from
					// serverList during the loop without a ConcurrentModificationException.
					ArrayList<WeakReference<WebDownloadServer>> tempList = new ArrayList<WeakReference<WebDownloadServer>>();
					tempList.addAll(serverList);

					int trimmed = 0;
					for (WeakReference<WebDownloadServer> ref : tempList) {
						if (ref.get() == null) {
							serverList.remove(ref);
							trimmed++;
						}
					}

					System.out.println("[WebDownloadServer] WebDownloadServer list size is " + serverList.size() + " (trimmed " + trimmed + ")");
				}
			}

			// Counts the connection and starts the single HangTracker the first time; both happen
			// under hangLOCK so two simultaneous first connections cannot start two watchdogs.
			synchronized (hangLOCK) {
				threadN++;
				if (hangtrack == null) {
					hangtrack = new HangTracker();
					hangtrack.start();
				}
			}

			this.sock = sock;
			this.hproc = hproc;
			this.access = access;
			updateName("prerun");
			sockAddr = sock.getRemoteSocketAddress() + "";

			// Registered before the thread starts, so HangTracker sees the connection from the
			// beginning; addedToMap, set here, is what times a connection that never sends a
			// request line.
			addMe(this);

			if (CentralDebugging.PX_WS_THREADING) {
				System.out.println("[WS Threading] WDS Created for " + sock.getRemoteSocketAddress());
			}

			isSsl = sock instanceof SSLSocket || sock instanceof WorkingNioSslSocket;

			synchronized (counter_LOCK) {
				myid = counter++;
			}

			// Read timeout for each blocking read: 3 minutes with the switch on, otherwise 30
			// seconds. A timeout surfaces as SocketTimeoutException, which processThrowable logs
			// before closing the connection.
			if (Switches.SH_1829_increaseWdsReadTimeout) {
				sock.setSoTimeout(3 * 60 * 1000); // 3 minutes
			} else {
				sock.setSoTimeout(30000);
			}

			incomingIp = sock.getInetAddress().getHostAddress();

			if (CentralDebugging.WS_VERBOSE_REQUESTS || CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST) {
				Debugger.info("CONNECTION (" + myid + "): new connection from " + incomingIp);
			}

			// The cast assumes an InetSocketAddress; getAddress returns null for an unresolved
			// address, which is why the host address is only taken when it is non-null.
			remoteAddress = ((InetSocketAddress) sock.getRemoteSocketAddress()).getAddress();

			if (remoteAddress != null) {
				remoteSourceIpAddres = remoteAddress.getHostAddress();
			}

			this.initial = initialData;
			in = new BufferedInputStream((sock).getInputStream(), 2048);
			// Responses are collected in this 4096-byte buffer; every respond method ends with
			// out.flush so the complete response reaches the client.
			out = new BufferedOutputStream((sock).getOutputStream(), 4096);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			// One-time shared initialisation, each step returning at once after the first
			// connection has done it; it runs before start so request handling can rely on the
			// translation wrappers and DMG brandings being loaded.
			createCachedMD5s();
			initTranslationWrappers();
			loadOSXBackgroundImage();
			// Starts run only after every field above has been set.
			start();
		} catch (Exception e) {
			Debugger.warning("web connection terminated at setup");
			e.printStackTrace();

			if (CentralDebugging.WS_VERBOSE_REQUESTS || CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST) {
				Debugger.info("CONNECTION (" + myid + "): connection terminated at startup");
			}
		}
	}

	/**
	 * Reads the background image once, from images or else the installer tree. Both early returns
	 * leave the method, so the DMG repository below is loaded only on the call that actually reads
	 * the image; later connections, and setups with no image file, skip it.
	 */
	private void loadOSXBackgroundImage() throws IOException {
		synchronized (OSX_BG_LOCK) {
			if (OSX_BG_IMAGE != null) {
				return;
			}

			File imageFile = new File("images/osx_bg.png");
			if (!imageFile.exists()) {
				imageFile = new File("installer/QuaneVik/images/osx_bg.png");
			}

			if (!imageFile.exists()) {
				return;
			}

			// Opens the file through fileCleanup; the finally closes the stream even when reading
			// fails.
			BufferedInputStream bin = new BufferedInputStream(ProxyServer.INSTANCE.fileCleanup.get(imageFile));

			try {
				OSX_BG_IMAGE = StreamUtils.readAllAvailable(bin);
			} finally {
				FileUtil.robustClose(bin);
			}
		}

		// DMG search folder is DEPLOY, or the installer copy when DEPLOY is absent; this load runs
		// outside OSX_BG_LOCK.
		File parentFolder = new File("DEPLOY");
		if (!parentFolder.exists()) {
			parentFolder = new File("installer/QuaneVik/DEPLOY");
		}

		DMG_BRANDINGS.loadAllChildDMGs(DEPLOY_UNPACKER, parentFolder, OSX_BG_IMAGE);
	}

	/**
	 * Sets CACHED_MD5S to an empty array on the first call; later calls return at once.
	 */
	private synchronized void createCachedMD5s() {
		if (CACHED_MD5S != null) {
			return;
		}

		CACHED_MD5S = new VersionFiles.FileInfo[0];
	}

	/**
	 * Builds the wrapper list once: every file in DEPLOY/translations (or lib/translations when
	 * that is missing) is paired with a same-named override file in configuration/translations,
	 * plus a gb entry built on en.txt with gb.txt as its override.
	 */
	private static synchronized void initTranslationWrappers() {
		synchronized (translationsLock) {
			if (translationWrappers != null) {
				return;
			}

			System.out.println("[WebDownloadServer] Initiating translation wrappers... ");

			File translationsDirecotory = new File("DEPLOY/translations");
			if (!translationsDirecotory.exists()) {
				translationsDirecotory = new File("lib/translations");
			}

			File newTranslationsDirectory = new File("configuration/translations");

			// listFiles returns null when the folder is missing or unreadable; the list then stays
			// empty and the gb entry is not added either, so every translation lookup returns
			// null.
			File[] translationFiles = translationsDirecotory.listFiles();
			ArrayList<TranslationWrapper> translationWrapperList = new ArrayList<TranslationWrapper>();
			if (translationFiles != null) {
				for (File translationFile : translationFiles) {
					// The language code is the name up to the first dot, e.g. pt_BR.txt gives
					// pt_BR and en.txt gives en; names with no dot are skipped.
					int dotIndex = translationFile.getName().indexOf('.');
					if (dotIndex == -1) {
						continue;
					}

					String code = translationFile.getName().substring(0, dotIndex);
					File alternativeFile = new File(newTranslationsDirectory, translationFile.getName());

					translationWrapperList.add(new TranslationWrapper(code, translationFile, alternativeFile));
				}

				// Include the special case of GB (English based on en)

				File translationFile = new File(translationsDirecotory, "en.txt");
				File alternativeFile = new File(newTranslationsDirectory, "gb.txt");

				translationWrapperList.add(new TranslationWrapper("gb", translationFile, alternativeFile));
			}

			// The array is assigned only after it is filled, and readers take translationsLock, so
			// no lookup can see a partly built list.
			translationWrappers = new TranslationWrapper[translationWrapperList.size()];
			translationWrapperList.toArray(translationWrappers);
			return;
		}
	}

	/**
	 * Rebuilds the manifest when it is more than 60 seconds old. Lines are LOAD for class-path
	 * jars, EXTRACT for native helpers, and FETCH for fetched files listed under their public name
	 * but described from their aliased file. A missing file makes findLocalFile throw before the
	 * cache or its timestamp is updated, so the request fails and the next one retries.
	 */
	private static synchronized String getCachedVersionFiles3() throws FileNotFoundException {
		if (System.currentTimeMillis() - timeLastVersionFilesWasUpdated > 60000) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < SGClassPath.JARS.length; i++) {
				VersionFiles.appendToBuffer("LOAD", findLocalFile(SGClassPath.JARS[i]), sb);
			}

			for (String EXTRACT_FILE : EXTRACT_FILES) {
				VersionFiles.appendToBuffer("EXTRACT", findLocalFile(EXTRACT_FILE), sb);
			}

			for (String FETCH_FILE : FETCH_FILES) {
				String alias = getAliasForFile(FETCH_FILE);
				VersionFiles.appendToBuffer("FETCH", FETCH_FILE, findLocalFile(alias), sb);
			}

			cachedVersionFiles3 = sb.toString();
			timeLastVersionFilesWasUpdated = System.currentTimeMillis();
		}

		return new String(cachedVersionFiles3);
	}

	/**
	 * Only default_translation.txt is aliased, to translations/<server language>.txt, e.g.
	 * translations/de.txt for a German server; every other name is returned unchanged.
	 */
	private static String getAliasForFile(String filename) {
		if (filename.equals("default_translation.txt")) {
			return "translations/" + ServerConfig.get().getServerLanguage() + ".txt";
		}

		return filename;
	}

	/**
	 * With no restriction list every address may see status data; otherwise the client IP must
	 * fully match one pattern, since matches requires the whole string, not just a part of it.
	 */
	private boolean isStatusPageAllowed() {
		PatternWrapper[] statusIps = ServerConfig.get().statusPageRestrictions;

		if (statusIps == null) {
			return true;
		}

		for (PatternWrapper statusIp : statusIps) {
			if (statusIp.getPattern().matcher(incomingIp).matches()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The loopback spellings are allowed without consulting the configuration; any other address
	 * is checked by ServerConfig.isTechAllowed, and a refusal is logged.
	 */
	private boolean isTechAllowed() {
		if (incomingIp.equals("localhost") || incomingIp.equals("127.0.0.1") || incomingIp.equals("local")) {
			return true;
		}

		boolean allowed = ServerConfig.get().isTechAllowed(incomingIp);

		if (!allowed) {
			System.out.println("[WebDownloadServer] Technician restrictions blocked request from " + incomingIp);
		}

		return allowed;
	}

	private static final Object queries_LOCK = new Object();
	/**
	 * Every registered connection, used as a set with each instance as both key and value; guarded
	 * by queries_LOCK and swept by HangTracker.
	 */
	private static final HashMap<WebDownloadServer, WebDownloadServer> queries = new HashMap<WebDownloadServer, WebDownloadServer>();

	/**
	 * Stamps addedToMap, which HangTracker uses to time connections that are still waiting for a
	 * request line.
	 */
	private static void addMe(WebDownloadServer thread) {
		synchronized (queries_LOCK) {
			thread.addedToMap = SafeClock.currentTimeMillis();
			queries.put(thread, thread);
			if (CentralDebugging.PX_WS_THREADING) {
				System.out.println("[WS Threading] Added " + thread.getName() + ", x" + queries.size());
			}
		}
	}

	private static void removeMe(WebDownloadServer thread) {
		synchronized (queries_LOCK) {
			queries.remove(thread);
		}
	}

	/**
	 * Watchdog that, every 10 seconds, snapshots the connection map and sorts entries into dead,
	 * waiting for a request, processing within five minutes, blocking in a long HTTP transfer, or
	 * stuck. Dead, long-waiting and stuck entries are removed from the map only; their threads and
	 * sockets are not touched. Stuck ones are reported with their stack trace, and the summary is
	 * printed when debugging is on or a warning was printed.
	 */
	private static class HangTracker extends Thread {
		public HangTracker() {
			super("HangTracker");
		}

		@Override
		public void run() {
			// Five minutes in milliseconds: the age past which a waiting or processing connection
			// is no longer considered normal.
			long unacceptable = 5 * 60 * 1000;

			try {
				int previousCount = 0;
				while (true) {
					Object all[];
					synchronized (queries_LOCK) {
						// Takes a snapshot under the lock so removals made during the sweep do not
						// disturb iteration.
						all = queries.keySet().toArray();
					}

					long now = SafeClock.currentTimeMillis();

					if (all.length != previousCount && CentralDebugging.PX_WS_THREADING) {
						System.out.println("[WS Threading] " + all.length + " (previous was " + previousCount + ")");
					}

					previousCount = all.length;

					int blockingForHttpTransport = 0;
					int dead = 0;
					int waitingForQuery = 0;
					int fine = 0;
					int notFine = 0;

					boolean printed = false;
					for (Object anAll : all) {
						WebDownloadServer wd = (WebDownloadServer) anAll;
						if (!wd.isAlive()) {
							dead++;
							removeMe(wd);
						} else if (wd.queryStarted == -1) {
							waitingForQuery++;
							long basetime = now - wd.addedToMap;
							if (basetime > unacceptable) {
								removeMe(wd);
							}
						} else {
							long time = now - wd.queryStarted;
							if (time > unacceptable) {
								// blockingIsOk is set by full-duplex HTTP streaming, which may
								// legitimately last longer than five minutes; such connections are
								// counted and left in place.
								if (wd.blockingIsOk) {
									blockingForHttpTransport++;
								} else {
									notFine++;
									removeMe(wd);
									StringBuilder sb = new StringBuilder();
									StackTraceElement stack[] = wd.getStackTrace();
									if (CentralDebugging.PX_WS_THREADING) {
										sb.append("[WS Threading] (").append(wd.getName()).append(") ").append(wd.queryDesc).append("\n");
									}

									for (StackTraceElement aStack : stack) {
										sb.append("\tat ").append(aStack).append("\n");
									}

									System.out.println("[WS Threading] ***Warning (" + all.length + ") - WS thread (" + wd.getName() + ") " + wd.queryDesc
											+ " is taking a long time to process and may be blocked?");
									System.out.println(sb.toString());
									printed = true;
								}
							} else {
								fine++;
							}
						}
					}

					if (CentralDebugging.PX_WS_THREADING || printed) {
						System.out.println("[WS Threading] " + blockingForHttpTransport + " blocking for HTTP transport");
						System.out.println("[WS Threading] " + dead + " dead and cleared");
						System.out.println("[WS Threading] " + waitingForQuery + " waiting for a query");
						System.out.println("[WS Threading] " + notFine + " processing old queries");
						System.out.println("[WS Threading] " + fine + " processing ongoing queries");
					}

					// An exception, such as interruption of this sleep, ends the watchdog thread;
					// the constructor starts a new one only while hangtrack is null.
					Thread.sleep(10000);
				}
			} catch (Exception e) {
				// Safe to ignore
			}
		}
	}

	/**
	 * Set while a request may block for a long time without being reported by HangTracker; cleared
	 * at the start of every request.
	 */
	private boolean blockingIsOk = false;
	/**
	 * Set once a request shows the peer is a remote service (a lossyproc POST or a machine poll);
	 * from then on processOne may park the socket in the RA selector pool between requests.
	 */
	boolean amSgMachine = false;
	/**
	 * Keep-Alive timeout in seconds for responses: 0 until set, 300 for service traffic, 180 for
	 * web transactions; the respond methods add Keep-Alive headers whenever it differs from -1.
	 */
	private int myKeepalive;
	private long addedToMap = 0;
	/**
	 * 0 before the first request, -1 while waiting for a request line, otherwise the time the
	 * current request was read; HangTracker reads it from its own thread.
	 */
	private long queryStarted = 0;
	private String queryDesc;
	/**
	 * Number of requests read on this connection, logged with socket timeouts and socket leak
	 * tracking.
	 */
	private int queryCount = 0;
	/**
	 * Name of the polling machine, filled by lossy posts and service pings and printed when the
	 * connection times out.
	 */
	private String myMachineName;
	/**
	 * Keeps the request loop running; cleared by HTTP/1.0 without keep-alive, Connection: close, a
	 * failed full-duplex transfer (under a switch), and processThrowable.
	 */
	private boolean loop;
	/**
	 * True only while blocked reading a request line, so an IOException there is treated as a
	 * normal client close in processThrowable.
	 */
	private boolean OK;
	private long queryTime;

	@Override
	public void run() {
		if (Switches.SH_internalProxyServerStateTracking) {
			ProxyServer.INSTANCE.STATEMONITOR.buildCollectionsList(this, "WebDownloadServer");
		}

		processAll();
	}

	/**
	 * Main processing method for this connection
	 */
	private void processAll() {
		// Resets the loop state for a new connection and runs the request loop.
		loop = true;
		OK = false;
		queryTime = 0;
		processOneLoop();
	}

	/**
	 * WdsStopException means the connection has ended. TccStopException means a selector pool or a
	 * resumable wait now owns the connection, so this thread just returns; pickUp calls this loop
	 * again on whichever thread resumes the connection.
	 */
	private void processOneLoop() {
		try {
			while (loop) {
				processOne();
			}
		} catch (WdsStopException x) {
			// closed properly
		} catch (TccStopException x) {
			if (CentralDebugging.TCC_INS_OUTS) {
				System.out.println("[TCC] Thread going down to wait for notification (" + wdsGroup.activeCount() + ")...");
			}
		}
	}

	private static final Object userAgent_LOCK = new Object();
	private static final HashMap<String, String> userAgents = new HashMap<String, String>();
	/**
	 * Selector pools that watch idle sockets instead of keeping a thread blocked: raSelectors for
	 * remote service connections, webSelectors for other connections that have a channel.
	 */
	static SelectPool raSelectors = SelectPool.newPoolOrNull("WdsRaPool", new WDSSelectHandler(), Switches.SH_1778_wdsRaSelectPoolSize);
	static SelectPool webSelectors = SelectPool.newPoolOrNull("WdsNonRaPool", new WDSSelectHandler(), Switches.SH_1778_wdsNonRaSelectPoolSize);

	/**
	 * Called by a selector pool when a parked socket has data: processNow answers the pending
	 * request on the pool's thread, then processOne either parks the socket again or serves
	 * further requests inline. Stop exceptions are dropped because processOne has already closed
	 * and deregistered where needed.
	 */
	static class WDSSelectHandler implements SelectPoolHandler {
		@Override
		public void process(Socket socket, Object attachment, java.nio.channels.SelectionKey skey) {
			WebDownloadServer wds = (WebDownloadServer) attachment;
			try {
				wds.processNow();
				wds.processOne();
			} catch (TccStopException x) {
				// this is expected
			} catch (WdsStopException x) {
			}
		}
	}

	/**
	 * Hands the socket to a selector pool and throws TccStopException so the current thread lets
	 * go, or serves one request inline. With the non-RA switch on, even the first request is read
	 * on a pool thread. A closed channel, an I/O failure while parking, or any other Throwable
	 * closes the socket, removes the entry and ends with WdsStopException.
	 */
	void processOne() throws WdsStopException {
		try {
			blockingIsOk = false;
			if (Switches.SH_1595_useNioSelectorsInWds && sock.getChannel() != null && amSgMachine) {
				try {
					raSelectors.dumpIntoPool(sock, this);
					throw new TccStopException();
				} catch (ClosedChannelException x) {
					throw new WdsStopException();
				} catch (IOException x) {
					x.printStackTrace();
					throw new WdsStopException();
				}
			}

			if (Switches.SH_1778_wdsUseSelectorsForNonRa && sock.getChannel() != null) {
				try {
					webSelectors.dumpIntoPool(sock, this);
					throw new TccStopException();
				} catch (ClosedChannelException x) {
					throw new WdsStopException();
				} catch (IOException x) {
					x.printStackTrace();
					throw new WdsStopException();
				}
			}

			processNow();
		} catch (TccStopException x) {
			throw x;
		} catch (WdsStopException x) {
			try {
				sock.close();
			} catch (Exception e) {
			}
			removeMe(this);
			throw x;
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				sock.close();
			} catch (Exception e) {
			}
			removeMe(this);
			throw new WdsStopException();
		}
	}

	/**
	 * Reads and answers exactly one request: marks the connection as waiting, reads the request
	 * line, resets the per-request fields, then branches on method. Everything thrown except
	 * TccStopException goes to processThrowable, which closes the socket and clears loop. When
	 * loop has ended, the socket is closed and the entry removed before returning.
	 */
	void processNow() {
		try {
			blockingIsOk = false;
			updateName("readline");

			// Put into map specially so we know what we're waiting for then...
			queryStarted = -1;

			OK = true;
			// nextLine may prefix bytes handed over in initial; OK is true only around this read.
			String s = nextLine();
			String resource = null;
			OK = false;

			queryDesc = "[" + s + "]";
			updateName(queryDesc);

			// Throw away the crlf after the end of the message...
			for (; s.trim().length() == 0; s = nextLine()) {
			}

			queryStarted = SafeClock.currentTimeMillis();
			queryCount++;

			// sorig keeps the client's case for file paths and parameter values, while s is
			// lower-cased for routing; e.g. 'GET /Customer/App.JS HTTP/1.1' is routed as
			// '/customer/app.js' but served from '/Customer/App.JS'.
			String sorig = s.trim();
			s = sorig.toLowerCase();

			if (CentralDebugging.PX_DEBUG_SOCKETS) {
				SocketLeaks.associate(sock, "Req", sorig);
				SocketLeaks.associate(sock, "Queries", "" + queryCount);
			}

			if (CentralDebugging.WS_TIMED_REQUESTS) {
				queryTime = System.currentTimeMillis();
			}

			LOCAL_VERBOSE = true;

			// Cleared per request, because the respond methods read these fields and a keep-alive
			// connection would otherwise carry the previous request's cookie or disposition into
			// the next response.
			sendNoCache = false;
			sendIfLmod = -1;
			setCookie = null;
			contentDisposition = null;

			if (CentralDebugging.WS_VERBOSE_REQUESTS) {
				if (s.contains("/machine")) { // any polling messages hide if appropriate ;-)
					LOCAL_VERBOSE = CentralDebugging.WS_VERBOSE_REQUESTS_INCLUDING_SG_MACHINES;
				}
			}

			if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("NEW REQUEST (" + myid + "): " + s);
			}

			boolean queryWasBadHttp10 = false;
			// Any method other than GET or HEAD comes here, except in setup mode, where every
			// request, POST included, takes the GET branch below.
			if (!s.startsWith("get") && !s.startsWith("head") && !ProxyServer.INSTANCE.isInSetupMode()) {
				if (s.startsWith("post")) {
					int len = -1;
					String head;
					String contentType = null;
					String cookie = null;

					// Read the HTTP header scanning for the content length
					while ((head = nextLine().trim()).length() > 0) {
						if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
							Debugger.info("HEADER (" + myid + "): " + head);
						}

						head = head.toLowerCase().trim();
						if (head.startsWith("content-length")) {
							head = head.substring(head.indexOf(':') + 1).trim();
							len = Integer.parseInt(head);
						}
						if (head.startsWith("content-type")) {
							contentType = head.substring(head.indexOf(':') + 1).trim();
						}
						if (head.startsWith("cookie")) {
							cookie = head.substring(head.indexOf(':') + 1).trim();
						}

					}

					// Handle non-standard query types
					if (s.contains("lossyproc")) {
						amSgMachine = true;
						myKeepalive = 300;

						if (len == -1) {
							System.out.println("POST without content-length not allowed");
							respondBad(false); // never be head on a post
						} else {
							String machineID = DataUtils.readStringUTF8(in);
							byte[] dat = DataUtils.readBytes(in);

							if (ProxyServer.INSTANCE.isCondenserNode()) {
								Message message = MessageUtils.bytesToMessage(dat);

								BigPipeClient bpc = ProxyServer.INSTANCE.getBigPipe();
								if (bpc != null) {
									bpc.sendLossyMessage(machineID, message);
								}

								myMachineName = machineID;
							} else {
								try {
									myMachineName = ProxyServer.INSTANCE.getMachineHumanName(machineID);
								} catch (Throwable t) {
									t.printStackTrace();
								}

								Message message = MessageUtils.bytesToMessage(dat);
								ProxyServer.INSTANCE.lossyclient.lossyMessageReceived(ProxyServer.INSTANCE.getLossyTransportFor(machineID), message, sock);
							}

							// Empty body: the service only needs the acknowledgement.
							byte[] respdat = new byte[0];
							respondDat(respdat, DefaultHttpClientFactory.MIME_TYPE, false);
						}
					} else if (s.contains("wtranstok")) {
						myKeepalive = 180;

						if (len == -1) {
							System.out.println("POST without content-length not allowed");
							respondBad(false); // never be head on a post
						} else {
							byte[] dat = DataUtils.readBytes(in);
							byte[] respdat = ProxyServer.INSTANCE.processWebTransaction(dat);
							respondDat(respdat, DefaultHttpClientFactory.MIME_TYPE, false);
						}
					} else {
						if (len == -1) {
							System.out.println("POST without content-length not allowed");
							respondBad(false); // never be head on a post
						} else if (contentType != null && contentType.equals("application/x-www-form-urlencoded")) {
							byte[] dat = StreamUtils.readBytes(in, len);
							String postedData = new String(dat);
							String urlParameters = "";

							// The path lies between the 4-character method prefix and the last
							// 'http', e.g. 'post /mobile/login?x=1 http/1.1' gives
							// '/mobile/login?x=1'; a line with no 'http' gives -1 and substring
							// throws, which ends the connection.
							int chop = s.lastIndexOf("http");

							s = s.substring(4, chop).trim();
							sorig = sorig.substring(4, chop).trim();

							int parameterIndex = sorig.lastIndexOf('?');
							// A trailing '?' with nothing after it is left in the path.
							if (parameterIndex != -1 && !sorig.endsWith("?")) {
								// Also get parameters from URL
								String parametersInURL = sorig.substring(parameterIndex + 1);
								sorig = sorig.substring(0, parameterIndex);
								s = s.substring(0, parameterIndex);

								if (parametersInURL.length() > 0) {
									urlParameters = parametersInURL;
								}
							}

							postedData = postedData.trim();
							urlParameters = urlParameters.trim();

							// resource is the bare path with the URL parameters appended again,
							// e.g. '/mobile/login?x=1'; with no URL parameters it ends with a bare
							// '?'.
							resource = sorig;
							if (resource.indexOf('?') == -1) {
								resource = resource + "?" + urlParameters;
							} else {
								resource = resource + "&" + urlParameters;
							}

							HashMap<String, String> paramsMap = new HashMap<String, String>();
							extractParametersFromString(paramsMap, postedData);
							extractParametersFromString(paramsMap, urlParameters);

							if (resource.startsWith("/mobile")) {
								handleMobileQuery(paramsMap, s, sorig, resource, cookie);
							} else if (resource.startsWith("/demo")) {
								handleDemoQuery(paramsMap, s, sorig, resource, cookie);
							} else if (resource.startsWith("/session")) {
								handleSessionQuery(paramsMap, s, sorig, resource, cookie);
							} else if (resource.contains("/customer/")) {
								respondCustomer(sorig, s, false, paramsMap); // never be head on a post
							} else if (resource.contains("/technician/")) {
								respondTechnician(sorig, s, false, paramsMap); // never be head on a post
							} else {
								respondNotFound(false); // never be head on a post
							}
						} else {
							// Any other POST with a length goes to the injected
							// HttpRequestProcessor. A stream processor gets response headers with
							// its announced length first and then owns the socket streams for a
							// full-duplex transfer; otherwise the whole body is read and the
							// returned bytes are sent as one response.
							if (CentralDebugging.PX_DEBUG_SOCKETS) {
								SocketLeaks.associate(sock, "ConnType", "NL-HTTP");
							}

							if (CentralDebugging.PX_DEBUG_WDS_NL_FDHTTP) {
								System.out.println("[WDS-FDHTTP] Incoming request");
							}

							if (hproc.isStreamProcessor()) {
								if (CentralDebugging.PX_DEBUG_WDS_NL_FDHTTP) {
									System.out.println("[WDS-FDHTTP] Responding with dat stream");
								}
								respondDatStream(hproc.getStreamContentLength(), DefaultHttpClientFactory.MIME_TYPE);

								// The streaming transfer may block for a long time, so HangTracker
								// counts this connection as blocking instead of reporting it.
								blockingIsOk = true;
								try {
									if (CentralDebugging.PX_DEBUG_WDS_NL_FDHTTP) {
										System.out.println("[WDS-FDHTTP] Streaming HTTP data");
									}
									hproc.processHttpRequest(sock, in, out, isSsl, remoteAddress);
								} catch (Exception x) {
									if (CentralDebugging.PX_DEBUG_HTTP_FDUPLEX_FAILURES || CentralDebugging.PX_DEBUG_WDS_NL_FDHTTP) {
										x.printStackTrace();
									}
									// A failed full-duplex transfer ends the connection only with
									// this switch on; otherwise the loop reads the next request
									// from the same socket.
									if (Switches.SH_XXXX_wdsExitHttpLoopOnFullDuplexFailure) {
										loop = false;
									}
								}
							} else {
								byte[] dat = StreamUtils.readBytes(in, len);
								byte[] resp = hproc.processHttpRequest(dat, isSsl, remoteAddress);

								respondDat(resp, DefaultHttpClientFactory.MIME_TYPE, false);
							}
						}
					}
				} else {
					// clear out headers
					String head;
					// Draining the headers keeps the stream aligned, so the next request on a
					// kept-alive connection starts at its request line.
					while ((head = nextLine().trim()).length() > 0) {
						if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
							Debugger.info("HEADER (" + myid + "): " + head);
						}
					}
					respondBad(false); // not get or head? never be head on a bad response ;-)
				}
			} else { // get type of query, note allow get on setup mode...
				if (s.endsWith("1.0")) {
					loop = false; // HTTP 1.0 - don't keep the connection open
					queryWasBadHttp10 = true; // for access management stuff
				}

				// 'get ' and 'head' are both four characters, so substring(4) drops the method,
				// and the trim removes the space left after 'head'; e.g. 'head /version http/1.1'
				// gives '/version'.
				int chop = s.lastIndexOf("http");

				s = s.substring(4, chop).trim();
				sorig = sorig.substring(4, chop).trim();

				resource = sorig;

				if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
					Debugger.info("RESOURCE (" + myid + "): " + s);
				}

				String head;
				String authorization = null;
				String cookie = null;

				String virtualHostname = null;

				boolean isMobileDevice = false;

				// scan HTTP headers
				while ((head = nextLine().trim()).length() > 0) {
					String lchead = head.toLowerCase();

					if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
						Debugger.info("HEADER (" + myid + "): " + head);
					}

					if (lchead.startsWith("proxy-authorization")) {
						// ignore
					} else if (lchead.startsWith("host:")) {
						virtualHostname = lchead.substring("host:".length()).trim();
					} else if (lchead.startsWith("user-agent")) {
						if (TrialLogger.isTrial()) {
							synchronized (userAgent_LOCK) {
								if (!userAgents.containsKey(lchead)) {
									userAgents.put(lchead, lchead);
									TrialLogger.logTrialAction("New incoming client device [" + lchead + "], requesting page " + s);
								}
							}
						}

						// Substring tests on the lower-cased User-Agent; the tests for 'mini' and
						// 'mobile' are broad, so any agent containing 'Mobile' counts as a mobile
						// device.
						if (lchead.contains("iphone") || lchead.contains("ipad") || lchead.contains("ipod") || lchead.contains("blackberry")
								|| lchead.contains("mini") || lchead.contains("nintendo") || lchead.contains("xbox") || lchead.contains("playstation")
								|| lchead.contains("droid") || lchead.contains("mobile")) {
							isMobileDevice = true;
						}
					} else if (lchead.startsWith("connection")) {
						if (lchead.contains("close")) {
							loop = false;
						}
						if (lchead.contains("keep-alive")) {
							loop = true;
							queryWasBadHttp10 = false;
						}
					} else if (lchead.startsWith("cache-control")) {
						if (lchead.contains("no-cache")) {
							sendNoCache = true;
						}
					} else if (lchead.startsWith("authorization")) {
						// Keeps the original case and the space after the colon; the value is
						// passed in the parameter map under SPECIAL_PARAMETER_AUTHORIZATION.
						try {
							authorization = head.substring(head.indexOf(':') + 1);
						} catch (Exception e) {
							// No op
						}
					} else if (lchead.startsWith("cookie")) {
						try {
							cookie = head.substring(head.indexOf(':') + 1);
						} catch (Exception e) {
							// No op
						}
					} else if (lchead.startsWith("shspecial-send-if-lmod-neq")) {
						try {
							String tmp = head.substring(head.indexOf(':') + 1);
							sendIfLmod = Long.parseLong(tmp.trim());

							if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
								Debugger.info("LASTMOD CHECK (" + myid + "): (will send only if last modified time doesn't match " + sendIfLmod + ")");
							}
						} catch (Exception e) {
							// No op
						}
					}
				}

				HashMap<String, String> paramsMap = null;

				// Parameters start at the first '?' or at an earlier '&', e.g.
				// '/customer&lang=fr?x=1' splits at the '&'. Without any '?' the index stays -1
				// and nothing is parsed; a later '?' is treated as '&', so '/a?x=1?y=2' gives x=1
				// and y=2.
				int paramsIndex = sorig.indexOf('?');
				int paramsIndex2 = sorig.indexOf('&');
				if (paramsIndex2 != -1 && paramsIndex2 < paramsIndex) {
					paramsIndex = paramsIndex2;
				}

				if (paramsIndex > 0) {
					paramsMap = new HashMap<String, String>();
					// The server language goes in first, so a language parameter in the query
					// replaces it.
					paramsMap.put("language", ServerConfig.get().getServerLanguage());

					String ps = sorig.substring(paramsIndex + 1);
					ps = ps.replace('?', '&');

					s = s.substring(0, paramsIndex);
					sorig = sorig.substring(0, paramsIndex);

					String[] params = ps.split("&");
					for (String param : params) {
						int eq = param.indexOf('=');
						if (eq != -1) {
							String key = param.substring(0, eq);
							String val = param.substring(eq + 1);

							// Quotes become spaces and are then trimmed away, e.g. name="x" gives
							// the value x.
							key = key.replace('"', ' ');
							key = key.replace('\'', ' ');

							val = val.replace('"', ' ');
							val = val.replace('\'', ' ');

							key = key.trim();
							val = val.trim();

							// Decoding is tried as UTF-8, then with the platform default; if both
							// throw, as on a malformed escape such as '%zz', the raw text is kept.
							try {
								key = URLDecoder.decode(key, "UTF8");
							} catch (Throwable t) {
								try {
									key = URLDecoder.decode(key);
								} catch (Throwable e) {
								}
							}

							try {
								val = URLDecoder.decode(val, "UTF8");
							} catch (Throwable t) {
								try {
									val = URLDecoder.decode(val);
								} catch (Throwable e) {
								}
							}

							// Keys are lower-cased and values are not; a parameter without '=' is
							// stored with its key unchanged and an empty value, e.g. 'crc64'.
							key = key.toLowerCase();
							paramsMap.put(key, val);
						} else {
							paramsMap.put(param, "");
						}
					}
				}

				// crc64 makes the response body the CRC digest of the file instead of the file;
				// embed makes respondFile serve the page as JavaScript text. Either may be given
				// with or without a value.
				boolean crcRequired = false;
				boolean javascript = false;
				if (s.endsWith("?crc64")) {
					s = s.substring(0, s.length() - 6);
					crcRequired = true;
				} else {
					if (paramsMap != null) {
						if (paramsMap.containsKey("crc64")) {
							crcRequired = true;
						}
					}
				}

				if (s.contains("?embed")) {
					s = s.substring(0, s.length() - 6);
					javascript = true;
				} else {
					if (paramsMap != null) {
						if (paramsMap.containsKey("embed")) {
							javascript = true;
						}
					}
				}

				// support ?language syntax
				int lindex = s.indexOf("?language=");
				if (lindex != -1) {
					if (paramsMap == null) {
						paramsMap = new HashMap<String, String>();
					}

					lindex += 10;
					String val = ServerConfig.get().getServerLanguage();

					int index = s.indexOf('&');

					if (index == -1) {
						val = s.substring(lindex);
					} else {
						val = s.substring(lindex, index);
					}

					paramsMap.put("language", val);
				}

				// The Authorization header reaches the handlers through the parameter map, which
				// is created here if the query had none.
				if (authorization != null) {
					if (paramsMap == null) {
						paramsMap = new HashMap<String, String>();
					}

					paramsMap.put(SPECIAL_PARAMETER_AUTHORIZATION, authorization);
				}

				// Used where a page needs at least the server language but the request carried no
				// parameters.
				HashMap<String, String> dummyParamsMap = new HashMap<String, String>();
				dummyParamsMap.put("language", ServerConfig.get().getServerLanguage());

				// Order matters: every test is a substring match on s, so earlier branches win,
				// e.g. '/customer/x.js' is handled by the '/customer/' branch and never reaches
				// the broader 'cust' test, and any path containing 'branding' or 'favicon' is
				// answered before setup mode is checked.
				try {
					if (isBlocked(s)) {
						respondNotFound(s.startsWith("head"));
					} else if (s.contains("lightweightfiles")) {
						if (s.endsWith(".js") || s.endsWith(".html") || s.endsWith(".css")) {
							respondFile(s, MimeTypes.getMimeTypeFor(s), s.startsWith("head"), crcRequired);
						} else {
							// Must be an image from Lightweight
							respondFile(s, "image/png", s.startsWith("head"), crcRequired);
						}
					}
					// Respond with resources for branding
					else if (s.contains("branding")) {
						// Manifest of EXTRACT lines for branding files; each file is taken from
						// configuration/branding when present there, otherwise from lib/branding,
						// and the logo and tray images are listed only when the license allows
						// rebranding.
						if (s.contains("brandingfiles")) {
							// Setup the source folders for the branding files
							File configurationDir = new File("configuration", "branding");
							File shBrandingDir = new File("lib", "branding");

							String allBrandingFiles[] = { "applet_splash.png" };

							// Setup the list of the files that we are to transmit when rebranding is required
							String hrBrandingFiles[] = { "branding.properties", "logo_full.png", "logo_blue_32.png", "logo_blue_48.png", "logo_blue_256.png",
									"logo_green_32.png", "logo_green_48.png", "logo_green_256.png", "systemtray_blue_16.png", "systemtray_red_16.png",
									"systemtray_blue_36.png", "systemtray_red_36.png" };

							StringBuffer sb = new StringBuffer();

							for (String allBrandingFile : allBrandingFiles) {
								File target = new File(configurationDir, allBrandingFile);
								if (!target.exists()) {
									target = new File(shBrandingDir, allBrandingFile);
								}

								VersionFiles.appendToBuffer("EXTRACT", target, sb);
							}

							// Only transmit these branding files when the license allows rebranding
							if (LicenseConfig.get().allowsRebranding()) {
								for (String hrBrandingFile : hrBrandingFiles) {
									File target = new File(configurationDir, hrBrandingFile);
									if (!target.exists()) {
										target = new File(shBrandingDir, hrBrandingFile);
									}

									VersionFiles.appendToBuffer("EXTRACT", target, sb);
								}
							}

							respondString(sb.toString(), "text/plain", s.startsWith("head"));
						} else {
							boolean respond = true;

							// Logo and system tray files are only served when the license allows rebranding
							if (!LicenseConfig.get().allowsRebranding()) {
								if (s.contains("logo_")) {
									respond = false;
								}

								if (s.contains("systemtray_")) {
									respond = false;
								}
							}

							if (respond) {
								respondFile(s, MimeTypes.getMimeTypeFor(s), s.startsWith("head"), crcRequired);
							} else {
								respondBad(s.startsWith("head")); // file is blocked for unlicensed users
							}
						}
					} else if (s.contains("favicon")) {
						if (new File("lib/favicon.ico").exists()) {
							respondFile("favicon.ico", "image/vnd.microsoft.icon", s.startsWith("head"), crcRequired);
						} else {
							respondFile("branding/favicon.ico", "image/vnd.microsoft.icon", s.startsWith("head"), crcRequired);
						}
					} else if (s.endsWith("/date")) {
						// Plain text: the long localised date and time, then epoch milliseconds on
						// the next line.
						StringBuilder sb = new StringBuilder();
						DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
						sb.append(df.format(new Date()));
						sb.append("\n");
						sb.append(System.currentTimeMillis());
						respondString(sb.toString(), "text/plain", s.startsWith("head"));
					} else if (s.endsWith("/allversions")) {
						StringBuilder sb = new StringBuilder();
						sb.append("SH Version:         ").append(VersionUtil.getVersion()).append("\n");
						sb.append("Visual Version:     ").append(Version.getExtended()).append("\n");

						// Each version file is optional: a missing or unparsable one just leaves
						// its line out.
						try {
							sb.append("JW Version:         ").append(splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("access/DortaNix-DortaNix-version.txt").getPath())))
									.append("\n");
						} catch (Exception e) {
						}
						try {
							sb.append("Access Version:     ")
									.append(splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("access/DortaNix-Remote Access-version.txt").getPath())))
									.append("\n");
						} catch (Exception e) {
						}
						try {
							sb.append("Customer Version:   ")
									.append(splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("customer/DortaNix-Remote Support-version.txt").getPath())))
									.append("\n");
						} catch (Exception e) {
						}
						try {
							sb.append("Technician Version: ")
									.append(splitOutJWVersion(FileUtil.readFileAsString(findLocalFile("technician/DortaNix-" + OemBranding.OEM_TECHNICIAN_APP_NAME + "-version.txt").getPath())))
									.append("\n");
						} catch (Exception e) {
						}
						respondString(sb.toString(), "text/plain", s.startsWith("head"));
					} else if (s.endsWith("/version")) {
						// An expired fake version is cleared by the first /version request after
						// it lapses.
						String version = VersionUtil.getVersion();

						if (FAKE_VERSION != null) {
							if (System.currentTimeMillis() < FAKE_VERSION_UNTIL) {
								version = FAKE_VERSION;
							} else {
								FAKE_VERSION = null;
								FAKE_VERSION_UNTIL = 0;
							}
						}

						respondString(version, "text/plain", s.startsWith("head"));
					} else if (ProxyServer.INSTANCE.isInSetupMode()) {
						if (s.length() > 1 && !s.startsWith("/tech") && !s.startsWith("/welcome")) {
							if (s.startsWith("/cust") || s.startsWith("/access") || s.startsWith("/demo") || s.startsWith("/mobile")) {
								respondFile("maintenance.html", "text/html", s.startsWith("head"), crcRequired, javascript,
										paramsMap == null ? dummyParamsMap : paramsMap);
							} else if (s.contains("setupmode_new_config")) {
								ProxyServer.INSTANCE.acceptSetupAsNewServer();
								respondRedirect("/");
							} else {
								respondNotFound(s.startsWith("head"));
							}
						} else {
							respondFile("firstlaunch.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
						}
					} else if (s.contains("setupmode_new_config")) {
						respondRedirect("/");
					} else if (s.contains("glassbutton")) {
						respondFile(s, "image/png", s.startsWith("head"), crcRequired);
					} else if (s.contains("iosicon") && s.endsWith(".png")) {
						respondFile("lightweightfiles/" + s, "image/png", s.startsWith("head"), crcRequired);
					} else if (s.contains("lightweightfiles/css")) {
						respondFile(s, "text/css", s.startsWith("head"), crcRequired);
					} else if (s.contains("lightweightfiles/js")) {
						respondFile(s, "text/javascript", s.startsWith("head"), crcRequired);
					} else if (s.contains("toolbox-resource")) {
						respondToolboxResource(s, "application/octet-stream", s.startsWith("head"), crcRequired);
					} else if ((sorig.contains("presentation") || sorig.contains("demo")) && ServerConfig.get().enabledPresentation) {
						sendNoCache = true;
						handleDemoQuery(paramsMap, s, sorig, resource, cookie);
					} else if (s.contains("techsloggedin")) {
						// Needs both the status page option and an allowed client address; a
						// 'groups' parameter is split on commas, e.g. 'a,b' gives two groups.
						if (ServerConfig.get().statusPage && isStatusPageAllowed()) {
							String techname = null;
							String[] groups = null;

							if (paramsMap != null) {
								techname = paramsMap.get("technician");

								String tmpGroup = paramsMap.get("groups");
								if (tmpGroup != null) {
									groups = tmpGroup.split(",");
								}
							}

							String result = ServerStats.INSTANCE.getTechsLoggedInResponse(javascript, techname, groups);

							if (!javascript) {
								respondString(result, "text/plain", s.startsWith("head"));
							} else {
								respondString(result, "text/javascript", s.startsWith("head"));
							}
						} else {
							respondForbidden(s.startsWith("head"));
						}
					}
					// If the client is a mobile device, send technician requests to the mobile console
					else if (((isMobileDevice && s.contains("tech")) || s.contains("mobile")) && ServerConfig.get().enabledMobileAccess) {
						if (isTechAllowed()) {
							sendNoCache = true;
							handleMobileQuery(paramsMap, s, sorig, resource, cookie);
						} else {
							respondForbidden(s.startsWith("head"));
						}
					}
					// Answer directly back requests for content under the /publicfiles path
					else if (s.contains("publicfiles")) {
						// Any '..' in the path is refused with 204 before findLocalFile is asked.
						if (s.contains("..")) {
							respondBad(s.startsWith("head"));
						} else {
							respondFile(s, MimeTypes.getMimeTypeFor(s), s.startsWith("head"), crcRequired);
						}
					} else if (s.contains("/issimplehelptriallicense")) {
						// 1 for a licensed trial, 2 for an unlicensed trial, 0 otherwise.
						if (LicenseConfig.get().isLicensedTrial()) {
							respondString("1", "text/plain", s.startsWith("head"));
						} else if (LicenseConfig.get().isUnlicensedTrial()) {
							respondString("2", "text/plain", s.startsWith("head"));
						} else {
							respondString("0", "text/plain", s.startsWith("head"));
						}
					} else if (s.contains("/customer/")) {
						respondCustomer(sorig, s, crcRequired, paramsMap);
					} else if (s.contains("/access/")) {
						if (s.endsWith(".txt")) {
							respondFile(sorig, "text/plain", s.startsWith("head"), crcRequired, false, paramsMap);
						} else if (s.endsWith(".css")) {
							respondFile(sorig, "text/css", s.startsWith("head"), crcRequired, false, paramsMap);
						} else if (s.endsWith(".js")) {
							respondFile(sorig, "application/javascript", s.startsWith("head"), crcRequired, true, paramsMap);
						} else {
							respondFile(sorig, "application/octet-stream", s.startsWith("head"), crcRequired, false, paramsMap);
						}
					} else if (s.contains("/technician/") || s.contains("/present/") || s.contains("/groupaccess/")) {
						if (isTechAllowed()) {
							respondTechnician(sorig, s, crcRequired, paramsMap);
						} else {
							respondForbidden(s.startsWith("head"));
						}
					} else if (s.contains("customer") || s.contains("cust")) {
						respondFile("customer.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
					} else if (s.contains("technician") || s.contains("tech")) {
						if (isTechAllowed()) {
							respondFile("technician.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
						} else {
							respondForbidden(s.startsWith("head"));
						}
					} else if (s.contains("access")) {
						respondFile("access.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
					} else if (s.contains("welcome")) {
						respondFile("welcome.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
					} else if (s.contains("versionfiles3")) {
						// versionfiles3 and versionfiles2 must be tested before versionfiles,
						// since 'versionfiles' is a substring of both.
						String version3CacheCopy = getCachedVersionFiles3();
						respondString(version3CacheCopy, "text/plain", s.startsWith("head"));
					} else if (s.contains("versionfiles2")) {
						// Fixed name list matching EXTRACT_FILES and FETCH_FILES, without file
						// details; the plain versionfiles variant below lists the same names, all
						// as FETCH.
						StringBuilder sb = new StringBuilder();

						for (int i = 0; i < SGClassPath.JARS.length; i++) {
							sb.append("LOAD:").append(SGClassPath.JARS[i]).append("\n");
						}

						sb.append("EXTRACT:elevatesh.exe\n");
						sb.append("EXTRACT:elevatesh_mac\n");
						sb.append("EXTRACT:elev_win.exe\n");
						sb.append("EXTRACT:elev_mac\n");
						sb.append("EXTRACT:shcad.exe\n");
						sb.append("EXTRACT:SessionLauncher.exe\n");
						sb.append("EXTRACT:utils_wnative.dll\n");
						sb.append("EXTRACT:utils_wnative64.dll\n");
						sb.append("EXTRACT:libutils_lnative.so\n");
						sb.append("EXTRACT:libutils_lnative64.so\n");
						sb.append("EXTRACT:libutils_mnative.jnilib\n");
						sb.append("EXTRACT:libutils_mnative64.jnilib\n");
						sb.append("EXTRACT:libutils_m_lion_native.jnilib\n");
						sb.append("EXTRACT:libutils_m_lion_native64.jnilib\n");
						sb.append("FETCH:default_translation.txt\n");
						sb.append("FETCH:SimpleService.exe\n");
						respondString(sb.toString(), "text/plain", s.startsWith("head"));
					} else if (s.contains("versionfiles")) {
						StringBuilder sb = new StringBuilder();

						for (int i = 0; i < SGClassPath.JARS.length; i++) {
							sb.append("LOAD:").append(SGClassPath.JARS[i]).append("\n");
						}

						sb.append("FETCH:elevatesh.exe\n");
						sb.append("FETCH:elevatesh_mac\n");
						sb.append("FETCH:elev_win.exe\n");
						sb.append("FETCH:elev_mac\n");
						sb.append("FETCH:shcad.exe\n");
						sb.append("FETCH:SessionLauncher.exe\n");
						sb.append("FETCH:utils_wnative.dll\n");
						sb.append("FETCH:utils_wnative64.dll\n");
						sb.append("FETCH:libutils_lnative.so\n");
						sb.append("FETCH:libutils_lnative64.so\n");
						sb.append("FETCH:libutils_mnative.jnilib\n");
						sb.append("FETCH:libutils_mnative64.jnilib\n");
						sb.append("FETCH:libutils_m_lion_native.jnilib\n");
						sb.append("FETCH:libutils_m_lion_native64.jnilib\n");
						sb.append("FETCH:default_translation.txt\n");
						sb.append("FETCH:SimpleService.exe\n");
						respondString(sb.toString(), "text/plain", s.startsWith("head"));
					} else if (s.contains("pseudorandomdata")) {
						// Body is 'Length: n', n random capital letters with n from 0 to 999,999,
						// then 'Finished OK'.
						Random r = new Random();
						StringBuffer sb = new StringBuffer();
						int length = r.nextInt(1000000);
						sb.append("Length: " + length + "\n");
						for (int i = 0; i < length; i++) {
							sb.append((char) ('A' + r.nextInt(26)));
						}
						sb.append("\nFinished OK");
						respondString(sb.toString(), "text/plain", s.startsWith("head"));
					} else if (s.contains("availableports")) {
						int[] ports = ServerConfig.get().portList;
						StringBuilder sb = new StringBuilder();
						for (int port : ports) {
							sb.append(port);
							sb.append(",");
						}
						sb.setLength(sb.length() - 1);

						respondString(sb.toString(), "text/plain", s.startsWith("head"));
					} else if (s.contains("/app/")) {
						if (CentralDebugging.PX_APP_PROFILES) {
							System.out.println("App profile query: " + s);
						}

						// Everything after '/app/' is the profile ID, lower-cased because it comes
						// from s.
						int start = s.indexOf("/app/") + "/app/".length();

						String appProfileID = s.substring(start);
						AppProfile profile = ProxyServer.INSTANCE.getAppProfile(appProfileID);
						if (profile != null) {
							String baseHtml = profile.getType().getBaseHtmlFile();

							if (CentralDebugging.PX_APP_PROFILES) {
								System.out.println("Request for app profile " + profile.getName() + " / @" + profile.getAlias() + " / ::" + profile.getType().getName());
							}
							respondFile(baseHtml, "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap, profile);
						} else {
							System.out.println("[WebDownloadServer] Unable to find app profile for ID '" + appProfileID + "'");
							respondNotFound(s.startsWith("head"));
						}
					} else if (s.contains("disclaimer")) {
						String language = null;
						if (paramsMap != null) {
							language = paramsMap.get("language");
						}

						// findLocalFile is called only to test whether the language-suffixed
						// disclaimer exists; when it does not, the .txt disclaimer is served
						// instead.
						if (language != null) {
							try {
								findLocalFile("simplehelpdisclaimer." + language);
								respondFile("simplehelpdisclaimer." + language, "text/plain", s.startsWith("head"), crcRequired);
							} catch (FileNotFoundException ex) {
								respondFile("simplehelpdisclaimer.txt", "text/plain", s.startsWith("head"), crcRequired);
							}
						} else {
							respondFile("simplehelpdisclaimer.txt", "text/plain", s.startsWith("head"), crcRequired);
						}
					} else if (s.contains("details")) {
						// Configuration details as UTF-8 XML, sent with an empty content type and
						// always with a body.
						String xml = ServerConfig.get().getDetailsAsXML();
						byte[] data = xml.getBytes("UTF8");
						respondDat(data, "", false);
					} else if (s.contains("shelplogo16.png")) {
						respondFile("shelplogo16.png", "image/png", s.startsWith("head"), crcRequired);
					} else if (s.contains("translations/")) {
						// The text after 'translations/' is popped as an identifier and given
						// '.txt' for the lookup; the wrapper's data is preferred, and the plain
						// file is the fallback when no wrapper has that name.
						CharStack cs = new CharStack(s);
						cs.popUntil("translations/".toCharArray(), false);

						String file = cs.popXmlIdentifier(true);

						byte[] translationData = getTranslationData(file + ".txt");
						if (translationData != null) {
							respondDat(translationData, "text/plain", s.startsWith("head"));
						} else {
							respondFile("translations/" + file + ".txt", "text/plain", s.startsWith("head"), crcRequired);
						}
					} else if (s.contains("translations_user/")) {
						CharStack cs = new CharStack(s);
						cs.popUntil("translations_user/".toCharArray(), false);

						String file = cs.popXmlIdentifier(true);

						// Only the override file is served, with its last-modified time; no
						// wrapper or no override gives 404.
						TranslationWrapper translationWrapper = getTranslationWrapper(file + ".txt");
						if (translationWrapper != null) {
							byte[] translationData = translationWrapper.getCustomData();
							if (translationData != null) {
								respondDat(translationData, "text/plain", s.startsWith("head"), translationWrapper.getLastModified());
							} else {
								respondNotFound(s.startsWith("head"));
							}
						} else {
							respondNotFound(s.startsWith("head"));
						}
					} else if (s.contains("default_translation.txt")) {
						byte[] translationData = getTranslationData(ServerConfig.get().getServerLanguage() + ".txt");

						if (translationData != null) {
							respondDat(translationData, "text/plain", s.startsWith("head"));
						} else {
							respondFile("translations/en.txt", "text/plain", s.startsWith("head"), crcRequired);
						}
					} else if (s.contains(".well-known/acme-challenge")) {
						// The token keeps its case from sorig and may contain only letters,
						// digits, '-', '_' and '=', e.g. 'abc/../x' fails at the '/'. A matching
						// file in configuration/sslconfig is returned once and then deleted.
						String key = sorig.substring(sorig.indexOf(".well-known/acme-challenge/") + ".well-known/acme-challenge/".length());

						System.out.println("[WebDownloadServer][ACME-Challenge] " + key);

						boolean valid = true;
						for (int i = 0; i < key.length(); i++) {
							char c = key.charAt(i);

							if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '=') {
								System.out.println("[WebDownloadServer][ACME-Challenge] Key invalud. Ignoring request.");
								valid = false;
								break;
							}
						}

						final File target = new File(new File("configuration", "sslconfig"), key);

						if (valid && target.exists()) {
							final String value = FileUtil.readFileAsString(target);

							System.out.println("[WebDownloadServer][ACME-Challenge] Responding to ACME challenge with " + value);
							respondString(value, "text/plain", s.startsWith("head"));
							target.delete();
						} else {
							respondBad(s.startsWith("head"));
						}
					} else if (s.contains("server_side_parameters")) {
						respondString(getAppletParameters(), "text/plain", s.startsWith("head"));
					} else if (s.contains("statuspage")) {
						// Needs the status page option and an allowed address; a path containing
						// 'json' gets JSON, using the 'callback' parameter when one is given, and
						// anything else gets XML.
						if (ServerConfig.get().statusPage && isStatusPageAllowed()) {
							boolean includeMachines = ServerConfig.get().statusPageIncludeMachines;
							boolean includeSessions = ServerConfig.get().statusPageIncludeSessions;
							boolean includePerformance = ServerConfig.get().statusPageIncludePerformance;

							if (s.contains("json")) {
								String callback = null;
								if (paramsMap != null) {
									callback = paramsMap.get("callback");
								}

								String json = ServerStats.INSTANCE.toJSON(callback, includeMachines, includeSessions, includePerformance);
								respondString(json, "text/json", s.startsWith("head"));
							} else {
								String xml = ServerStats.INSTANCE.toXML(includeMachines, includeSessions, includePerformance);
								respondString(xml, "text/xml", s.startsWith("head"));
							}
						} else {
							respondForbidden(s.startsWith("head"));
						}
					} else if (serveUpHandledFiles(s, crcRequired)) {
						// Already answered by serveUpHandledFiles
					} else if (s.contains("/session/")) {
						handleSessionQuery(paramsMap, s, sorig, resource, cookie);
					} else if (s.contains("test") && !s.contains("asp") && !s.contains("cgi")) {
						// generic test response ignoring older tests for other webserver products
						respondString("QuaneVik v5.1", "text/plain", s.startsWith("head"));
					} else if (s.endsWith("/pubkeyhash")) {
						respondString("" + ProxyServer.INSTANCE.getPublicKeyHash(), "text/plain", s.startsWith("head"));
					} else if (s.endsWith("/serverkeys")) {
						String lastModified = "Unknown (error)";
						try {
							long modtime = new File("configuration" + File.separator + "serverkeys.dat").lastModified();

							lastModified = new Date(modtime) + "";
						} catch (Exception e) {
							// No op
						}
						respondString(lastModified, "text/plain", s.startsWith("head"));
					} else if (s.contains("publickey")) {
						respondString(ProxyServer.INSTANCE.getPublicKeyHash(), "text/plain", s.startsWith("head"));
					} else if (s.contains("machine")) {
						// Remote service poll. A 'ping' parameter holds a hex-encoded Message from
						// newer services; otherwise the machine, inuse and version parameters of
						// older services are read. Both paths may wait in getConnectionRequiredID
						// until a connection request arrives or about 15 seconds pass.
						amSgMachine = true;

						String pingData = null;
						myKeepalive = 300;

						if (paramsMap == null) {
							// No information supplied in machine query from AccessClient
							respondString("MachineIdNotDetected", "text/plain", s.startsWith("head"));
						} else {
							pingData = paramsMap.get("ping");

							if (CentralDebugging.CLUSTERING_MESSAGES) {
								System.out.println("[Clustering] Ping coming in");
							}

							if (pingData != null) {
								// V4+ Remote Access service polling the server using the new Message protocol

								Message pingMessage = MessageUtils.bytesToMessage(HexData.hexStringToByteArray(pingData));

								// Field 0 of the ping message is the machine ID.
								String machineID = pingMessage.getAsString(0);

								if (CentralDebugging.CLUSTERING_MESSAGES) {
									System.out.println("[Clustering] V4+ Ping from " + machineID);
								}

								try {
									if (queryWasBadHttp10) {
										System.out.println("[WebServer] *****************");
										System.out.println("[WebServer] **** WARNING **** V4 Remote Access service " + pingMessage.getAsString(0)
												+ " is querying this server but failing to maintain a HTTP 1.1 socket - if this is not rectified the remote service will shut down to protect your server");
										System.out.println("[WebServer] *****************");
									}
								} catch (Exception e) {
									// No op
								}

								// A condenser node forwards the ping to the primary over BigPipe
								// as well as answering it locally.
								if (ProxyServer.INSTANCE.isCondenserNode()) {
									if (CentralDebugging.CLUSTERING_MESSAGES) {
										System.out.println("[Clustering] Received ping checking for valid BigPipe");
									}

									BigPipeClient bpc = ProxyServer.INSTANCE.getBigPipe();
									if (bpc != null) {
										if (CentralDebugging.CLUSTERING_MESSAGES) {
											System.out.println("[Clustering] Sending ping for " + machineID + " to Primary");
										}

										bpc.sendServicePing(pingMessage, remoteSourceIpAddres, machineID);
									} else {
										if (CentralDebugging.CLUSTERING_MESSAGES) {
											System.out.println("[Clustering] BigPipe is down, ignoring");
										}
									}
								}

								Message response = handleServicePing(pingMessage, remoteSourceIpAddres, s.startsWith("head"));

								if (CentralDebugging.DEBUG_WDS_PING) {
									System.out.println("[WDS] Sending ping response to service.");
								}
								sendServiceResponse(response);
							} else {
								// Version 3.x Remote Access service polling the server

								String machine = null;
								String inUse = null;
								String version = null;

								// An empty or missing machine ID makes handleOldServicePing answer
								// MachineIdNotDetected.
								machine = paramsMap.get("machine");
								if (machine != null) {
									machine = machine.trim();

									// Empty machine ID. Treat as though MachineIdNotDetected.
									if (machine.length() == 0) {
										machine = null;
									}
								}

								if (queryWasBadHttp10) {
									System.out.println("[WebServer] *****************");
									System.out.println("[WebServer] **** WARNING **** V3 Remote Access service " + machine
											+ " is querying this server but failing to maintain a HTTP 1.1 socket - if this is not rectified the remote service will shut down to protect your server");
									System.out.println("[WebServer] *****************");
								}

								inUse = paramsMap.get("inuse");
								if (inUse != null) {
									inUse = inUse.trim();
								}

								version = paramsMap.get("version");

								if (version != null) {
									version = version.trim();
								}

								String logData = paramsMap.get("logdata");

								String response = handleOldServicePing(machine, inUse, version, s.startsWith("head"));
								sendOldServiceResponse(response);
							}
						}
					} else if (s.equals("/") && ServerConfig.get().redirectDefaultToWelcomePage) {
						respondRedirect("/welcome");
					} else if (s.equals("/") || s.contains("cust") || s.contains("/invite")) {
						if (ServerManagement.isQuaneVik()) {
							// map is the same object passed to respondFile below, so the '-'
							// invite default reaches the page whether or not the request had
							// parameters.
							HashMap<String, String> map = paramsMap;

							if (map == null) {
								map = dummyParamsMap;
							}

							if (s.contains("/invite")) {
								if (map.get("invite") == null) {
									map.put("invite", "-");
								}
							}

							respondFile("customer.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
						} else {
							respondFile("technician.html", "text/html", s.startsWith("head"), crcRequired, javascript, paramsMap == null ? dummyParamsMap : paramsMap);
						}
					} else {
						respondNotFound(s.startsWith("head"));
					}
				} catch (RedirectException e) {
					System.out.println("[WebDownloadServer] Redirect non-SSL HTTP request (" + resource + ")");

					try {
						String url = "http://" + virtualHostname + resource;

						URLParser parser = new URLParser(url);
						parser.setProtocol("https");

						if (parser.getPort(true) == 80 && ServerConfig.get().isListeningOnPort(443)) {
							parser.setPort(443);
						}

						respondRedirect(parser.getBestGuessURL().toString());
					} catch (Throwable t) {
						t.printStackTrace();
						respondNotFound(false);
					}
				}
			}

			// Logs requests that took more than 1 ms when timing is on.
			if (CentralDebugging.WS_TIMED_REQUESTS) {
				queryTime = System.currentTimeMillis() - queryTime;

				if (queryTime > 1) {
					Debugger.info("[WS Timed Requests] Query for " + resource + " took " + queryTime + "ms");
				}
			}
		} catch (TccStopException x) {
			removeMe(this);
			throw x;
		} catch (Throwable e) {
			processThrowable(e);
		}

		// The connection ends here when keep-alive is off or a failure cleared loop.
		if (!loop) {
			try {
				sock.close();
			} catch (Exception e) {
			}
			removeMe(this);
		}
	}

	/**
	 * Closes the socket for every failure and always clears loop; the branches only differ in
	 * logging. Timeouts print a summary with threading details when that debugging is on, I/O
	 * errors while waiting for a request line are quiet, and non-I/O errors print a stack trace.
	 */
	private void processThrowable(Throwable e) {
		try {
			sock.close();
		} catch (Exception e1) {
		}
		if (e instanceof SocketTimeoutException) {
			if (CentralDebugging.PX_SHOW_SOCKET_TIMEOUT_STACKTRACE) {
				e.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();

			if (CentralDebugging.PX_WS_THREADING) {
				sb.append("[WS Threading] Socket Timeout: ").append(sockAddr).append(" (Queries: ").append(queryCount).append(")\n");
			}

			if (myMachineName != null) {
				if (CentralDebugging.PX_WS_THREADING) {
					sb.append("[WS Threading] SG Name: ").append(myMachineName).append("\n");
				}
			} else {
				if (CentralDebugging.PX_WS_THREADING) {
					sb.append("[WS Threading] SG Name: (not used for SG polling)\n");
				}
			}

			if (CentralDebugging.PX_WS_THREADING) {
				sb.append("[WS Threading] Last Query: ").append(queryDesc).append("\n");
			}

			System.out.print(sb.toString());

			if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("CONNECTION (" + myid + "): closed web connection (timed out)");
			}
		} else if (OK && e instanceof IOException) {
			if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("CONNECTION (" + myid + "): closed web connection (" + e.getMessage() + ")");
			}
		} else if (!((e instanceof IOException) || (e instanceof SocketException))) {
			if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("CONNECTION (" + myid + "): closed web connection (" + e + ")");
			}
			e.printStackTrace();
		} else {
			if (CentralDebugging.WS_VERBOSE_CONNECTION_AND_REQUEST || CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("CONNECTION (" + myid + "): closed web connection (" + e.getMessage() + ")");
			}
		}
		loop = false;
	}

	private void handleSessionQuery(HashMap<String, String> paramsMap, String s, String sorig, String resource, String cookie) throws IOException {
		if (paramsMap == null) {
			paramsMap = new HashMap<String, String>();
		}

		if (paramsMap.get("language") == null) {
			paramsMap.put("language", ServerConfig.get().getServerLanguage());
		}

		// The text after '/session/' is the encrypted recording key passed to respondVideoHtml; a
		// 'password' parameter unlocks protected recordings.
		int index = s.indexOf("/session/") + "/session/".length();
		String videoID = s.substring(index);

		String password = paramsMap.get("password");

		respondVideoHtml(paramsMap, s, videoID, s.startsWith("head"), password);
	}

	private String splitOutJWVersion(String ver) {
		// The version file holds a number that VersionUtil maps to a time; the result is the
		// number followed by that time in GMT in brackets. A non-numeric file throws
		// NumberFormatException, which the /allversions caller ignores.
		long lver = Long.parseLong(ver);
		long date = dortanix.updater.VersionUtil.getTimeForVersion(lver);
		return ver + " (" + sdf.format(date) + ")";
	}

	private void respondTechnician(String sorig, String s, boolean crcRequired, HashMap<String, String> paramsMap) throws IOException, RedirectException {
		// The content type is chosen from the extension of the lower-cased path while sorig is
		// served; only .js is read as script text, and any other unrecognised extension goes out
		// as octet-stream.
		if (s.endsWith(".txt")) {
			respondFile(sorig, "text/plain", s.startsWith("head"), crcRequired, false, paramsMap);
		} else if (s.endsWith(".css")) {
			respondFile(sorig, "text/css", s.startsWith("head"), crcRequired, false, paramsMap);
		} else if (s.endsWith(".js")) {
			respondFile(sorig, "application/javascript", s.startsWith("head"), crcRequired, true, paramsMap);
		} else {
			respondFile(sorig, "application/octet-stream", s.startsWith("head"), crcRequired, false, paramsMap);
		}
	}

	private void respondCustomer(String sorig, String s, boolean crcRequired, HashMap<String, String> paramsMap) throws IOException, RedirectException {
		// Same selection as respondTechnician, for customer paths.
		if (s.endsWith(".txt")) {
			respondFile(sorig, "text/plain", s.startsWith("head"), crcRequired, false, paramsMap);
		} else if (s.endsWith(".css")) {
			respondFile(sorig, "text/css", s.startsWith("head"), crcRequired, false, paramsMap);
		} else if (s.endsWith(".js")) {
			respondFile(sorig, "application/javascript", s.startsWith("head"), crcRequired, true, paramsMap);
		} else {
			respondFile(sorig, "application/octet-stream", s.startsWith("head"), crcRequired, false, paramsMap);
		}
	}

	private Message handleServicePing(Message pingMessage, String remoteIP, boolean isHead) {
		// Reads the ping by position: 0 machine name, 1 in-use value, 2 version, 3 whether logs
		// follow in 4, then optional 5 build, 6 key hash portion, 7 state flags, 8 and 9 the last
		// and first stored data points. Optional fields keep their defaults when the message is
		// shorter, so shorter pings from older senders still parse.
		String machineName = pingMessage.getAsString(0);
		String inUse = String.valueOf(pingMessage.get(1));
		String version = pingMessage.getAsString(2);
		boolean logsAttached = pingMessage.getAsBoolean(3);
		byte[] logs;
		if (logsAttached) {
			logs = (byte[]) pingMessage.get(4);
		}

		String build = null;
		if (pingMessage.length() > 5) {
			build = pingMessage.getAsString(5);
		}

		String hashPortion = null;
		if (pingMessage.length() > 6) {
			hashPortion = pingMessage.getAsString(6);
		}

		byte state = 0;

		if (pingMessage.length() > 7) {
			state = pingMessage.getAsByte(7);
		}

		// True only when bit 0 is set, e.g. state 3 gives true and state 2 gives false.
		boolean isHTTP10 = (state & 0x01) == 1;

		long lastGenStoreDataPoint = 0;
		if (pingMessage.length() > 8) {
			lastGenStoreDataPoint = pingMessage.getAsLong(8);
		}

		long firstGenStoreDataPoint = 0;
		if (pingMessage.length() > 9) {
			firstGenStoreDataPoint = pingMessage.getAsLong(9);
		}

		ProxyServer.INSTANCE.processGenStorePing(machineName, firstGenStoreDataPoint, lastGenStoreDataPoint);

		// Default reconnect delay is 750 ms; a blocked machine is told to come back after one year
		// in milliseconds.
		long hangFor = ServerConfig.get().defaultMachineTimeoutMS;
		long reconnectIn = RECONNECT_IN_DEF_NEW;

		try {
			if (CentralDebugging.DEBUG_WDS_PING) {
				System.out.println("[WDS] Delegating to Access Manager");
			}
			myMachineName = access.justPolledWithID(machineName, hangFor, inUse, version, build, hashPortion, isHTTP10, remoteIP, isSsl);
			if (CentralDebugging.DEBUG_WDS_PING) {
				System.out.println("[WDS] Access Manager returned");
			}
		} catch (AccessManager.MachineBlockedException e) {
			reconnectIn = 1000L * 60 * 60 * 24 * 365; // 1 year
		}

		if (CentralDebugging.DEBUG_WDS_PING) {
			System.out.println("[WDS] Checking if connection required");
		}

		// In resumable mode this call may throw TccStopException; the reply is then built and sent
		// from pickUp instead of here.
		String ID = getConnectionRequiredID(machineName, false, isHead);

		if (CentralDebugging.DEBUG_WDS_PING) {
			System.out.println("[WDS] Connection ID = " + ID);
		}

		try {
			return finishServicePing(ID, machineName, reconnectIn);
		} finally {
			if (CentralDebugging.DEBUG_WDS_PING) {
				System.out.println("[WDS] Finished service ping");
			}
		}
	}

	private Message finishServicePing(String ID, String machineName, long reconnectIn) {
		Message response;

		// Reply choices: no pending request gives an idle reply with the reconnect delay; an
		// availability check gives the same message type with 100; the lossy-processing marker
		// gives a different type with 1; any other ID gives a connection reply with the ID,
		// versions, installer version and the condenser's primary URL, empty when not a condenser.
		// Queued lossy messages are appended in every case.
		if (ID == null) {
			// No connection is required at this time.
			response = new Message(55430006);
			response.append(System.currentTimeMillis());
			response.append(VersionUtil.getShortVersion());
			response.append(reconnectIn);
			response.append(ProxyServer.INSTANCE.getPublicKeyHashPortion());
		} else if (ID.equals("++%%RequestAvailabilityCheck%%++")) {
			response = new Message(55430006);
			response.append(System.currentTimeMillis());
			response.append(VersionUtil.getShortVersion());
			response.append(100L);
			response.append(ProxyServer.INSTANCE.getPublicKeyHashPortion());
		} else if (ID.equals("++%%ProcessLossyMessages%%++")) {
			response = new Message(55430009);
			response.append(System.currentTimeMillis());
			response.append(VersionUtil.getShortVersion());
			response.append(1L);
			response.append(ProxyServer.INSTANCE.getPublicKeyHashPortion());
		} else {
			System.out.println("[WebDownloadServer] Connection required for machine " + machineName + " using ID: " + ID);

			// Actual request.
			boolean forceReadVersion = false;

			// Fakes the server version for 90 seconds and forces a fresh read of the installer
			// version, bypassing its 10-second cache.
			if (ID.startsWith("ACTIVITY_CLEAR_VERSION")) {
				fakeVersionForRepair();
				forceReadVersion = true;
			}

			response = new Message(55430001);
			response.append(System.currentTimeMillis());
			response.append(ID);
			response.append(VersionUtil.getShortVersion());
			response.append(VersionUtil.getVersion());

			// Version of the Remote Access installer
			response.append(getRemoteAccessJwVersion(forceReadVersion));

			// URL of the server this condenser node works for, if any
			if (ProxyServer.INSTANCE.isCondenserNode()) {
				response.append(ServerConfig.get().condenserForURL);
			} else {
				response.append("");
			}

			response.append(ProxyServer.INSTANCE.getPublicKeyHashPortion());
		}

		appendAllLossyMessages(machineName, response);

		return response;
	}

	private void appendAllLossyMessages(String machineName, Message appendTo) {
		access.appendAllLossyMessages(machineName, appendTo);
	}

	private String getConnectionRequiredID(String machineName, boolean oldPing, boolean isHead) {
		// Stores the callback fields first because the resumable path may finish in pickUp on
		// another thread.
		prepareForCallback(machineName, oldPing, isHead);

		if (!CentralDebugging.PX_PROCESS_SG_POLLS_BY_WAITING_THREADS) {
			if (CentralDebugging.TCC_INS_OUTS) {
				System.out.println("[TCC] Doing resumable wait...");
			}
			String ID = access.getConnectionIdOrDoResumableWait(this, machineName, 15000);
			if (ID == null) {
				System.out.println("[TCC] ***WARNING*** TCC RETURNED UNEXPECTEDLY");
			}
			return ID;
		} else {
			String ID = access.getConnectionRequiredID(machineName);

			long began = System.currentTimeMillis();
			int i = 0;

			// Blocking strategy: up to 14 notifiable waits of 2.5 s, capped at 15 s overall; with
			// no request pending and no notifications the loop ends after about 6 waits, since 6 ×
			// 2,500 ms = 15,000 ms.
			while ((ID == null) && (System.currentTimeMillis() - began < 15000) && (i < 14)) {
				try {
					access.doNotifiableWait(machineName, 2500);
				} catch (Exception e) {
				}
				ID = access.getConnectionRequiredID(machineName);
				++i;
			}

			return ID;
		}
	}

	/**
	 * Reconnect delays in milliseconds for services with no pending request: 750 for newer pings,
	 * 2500 for the older text replies.
	 */
	private final long RECONNECT_IN_DEF_NEW = 750;
	private final long RECONNECT_IN_DEF_OLD = 2500;

	// For threads waiting - with TCC resumable.
	private String callback_machineName;
	/**
	 * Set by prepareForCallback so pickUp can finish the right kind of reply for the right
	 * machine, and so the send methods know whether the request was HEAD.
	 */
	private boolean callback_OldServicePing;
	private boolean callback_isHead;

	private void prepareForCallback(String machineName, boolean oldServicePing, boolean isHead) {
		callback_machineName = machineName;
		callback_OldServicePing = oldServicePing;
		callback_isHead = isHead;
	}

	/**
	 * Resumes a parked poll: renames the thread, looks up the connection ID now available (or
	 * null), sends the reply in the form the original ping used, then continues the request loop
	 * on this thread. A send failure goes through processThrowable, which clears loop, so
	 * processOneLoop returns at once.
	 */
	@Override
	public void pickUp(Object stuff, long startTime) { // called to resume processing
		if (CentralDebugging.TCC_INS_OUTS) {
			System.out.println("[TCC] Thread picked up for notification (" + wdsGroup.activeCount() + ") (timeToProcess=" + (System.currentTimeMillis() - startTime) + "ms)");
		}
		if (CentralDebugging.DEBUG_WDS_PING) {
			System.out.println("[WDS] Responding to ping (" + wdsGroup.activeCount() + ") (timeToProcess=" + (System.currentTimeMillis() - startTime) + "ms)");
		}

		Thread.currentThread().setName("WebServer " + sock.getRemoteSocketAddress() + " " + threadN);

		String requestID = access.getConnectionRequiredID(callback_machineName);
		if (CentralDebugging.DEBUG_WDS_PING) {
			System.out.println("[WDS] Connection ID is " + requestID);
		}

		if (callback_OldServicePing) {
			String response = finishOldServicePing(requestID, callback_machineName, RECONNECT_IN_DEF_OLD);
			try {
				sendOldServiceResponse(response);
			} catch (Throwable e) {
				processThrowable(e);
			}
		} else {
			if (CentralDebugging.DEBUG_WDS_PING) {
				System.out.println("[WDS] Finishing service ping");
			}
			Message response = finishServicePing(requestID, callback_machineName, RECONNECT_IN_DEF_NEW);
			try {
				if (CentralDebugging.DEBUG_WDS_PING) {
					System.out.println("[WDS] Sending service response");
				}
				sendServiceResponse(response);
			} catch (Throwable e) {
				processThrowable(e);
			}
		}

		processOneLoop();
	}

	private void sendOldServiceResponse(String response) throws IOException {
		// Uses callback_isHead, the flag prepareForCallback stored for the current ping.
		respondString(response, "text/plain", callback_isHead);
	}

	private void sendServiceResponse(final Message response) throws IOException {

		// Encodes the Message to bytes and sends them with the binary application type.
		final byte[] responseBytes = MessageUtils.messageToBytes(response);

		respondDat(responseBytes, DefaultHttpClientFactory.MIME_APPLICATION, callback_isHead);
	}

	private void fakeVersionForRepair() {
		// The fake version text includes the current time, so each repair yields a different
		// value; it expires after 90 seconds.
		FAKE_VERSION = "SSuite-5-1-REP-" + System.currentTimeMillis();
		FAKE_VERSION_UNTIL = System.currentTimeMillis() + 90000;
	}

	private String handleOldServicePing(String machineName, String inUse, String version, boolean isHead) {
		// Without a machine ID the answer is MachineIdNotDetected at once; otherwise the poll is
		// registered and waits like the newer path, but with the 2.5-second default delay and a
		// text reply.
		if (machineName != null) {
			long hangFor = ServerConfig.get().defaultMachineTimeoutMS;
			long reconnectIn;
			reconnectIn = RECONNECT_IN_DEF_OLD;
			try {
				access.justPolledWithID(machineName, hangFor, inUse, version, null, null, false, remoteSourceIpAddres, isSsl);
			} catch (AccessManager.MachineBlockedException e) {
				reconnectIn = 1000L * 60 * 60 * 24 * 365; // 1 year
			}
			String ID = getConnectionRequiredID(machineName, true, isHead);
			return finishOldServicePing(ID, machineName, reconnectIn);
		} else {
			return "MachineIdNotDetected";
		}
	}

	private String finishOldServicePing(String ID, String machineName, long reconnectIn) {
		String response;

		// Text replies: 'ConnectionNotRequired:<ms>' when idle, e.g. 'ConnectionNotRequired:2500'
		// by default, 'ConnectionNotRequired:100' for an availability check, and
		// 'ConnectionRequired:<ID>' for any other ID, the lossy-processing marker included.
		if (ID == null) {
			response = "ConnectionNotRequired:" + reconnectIn;
		} else if (ID.equals("++%%RequestAvailabilityCheck%%++")) {
			System.out.println("Availability check requested for " + machineName);
			response = "ConnectionNotRequired:100"; // Supply a revisit in ref for the check
		} else {
			if (ID.startsWith("ACTIVITY_CLEAR_VERSION")) {
				FAKE_VERSION = "SSuite-5-1-REP-" + System.currentTimeMillis();
				FAKE_VERSION_UNTIL = System.currentTimeMillis() + 90000;
			}

			response = "ConnectionRequired:" + ID;
		}

		return response;
	}

	/**
	 * Delegates to the demo handler with a language default filled in, copies its cookie and
	 * content disposition into the per-request fields that the respond methods read, then answers
	 * with a redirect, a 401 challenge, a streamed printer or plain bytes, in that order of
	 * priority.
	 */
	private void handleDemoQuery(HashMap<String, String> paramsMap, String s, String sorig, String resource, String cookie) throws IOException {
		if (paramsMap == null) {
			paramsMap = new HashMap<String, String>();
		}

		String lang = paramsMap.get("language");
		if (lang == null) {
			paramsMap.put("language", ServerConfig.get().getServerLanguage());
		}

		if (CentralDebugging.LW_DEBUG_MOBILE_ALL_REQUESTS) {
			Debugger.info("[WebDownloadServer] Demo Request: " + sorig);
		}

		long queryTime = 0;

		if (CentralDebugging.WS_TIMED_REQUESTS) {
			queryTime = System.currentTimeMillis();
		}

		HttpResponse response = ProxyServer.INSTANCE.getDemoQueryHandler().handleSDemoQuery(resource, cookie, paramsMap, isSsl);

		if (CentralDebugging.WS_TIMED_REQUESTS) {
			queryTime = System.currentTimeMillis() - queryTime;

			if (queryTime > 1) {
				Debugger.info("[WS Timed Requests] SDemo query for " + resource + " took " + queryTime + "ms");
			}
		}

		setCookie = response.cookie;
		contentDisposition = response.contentDisposition;

		if (response.redirect != null) {
			respondRedirect(response.redirect);
		} else if (response.authorizeRealm != null) {
			respondAuthenticate(response.data, response.mime, s.startsWith("head"), response.authorizeRealm);
		} else if (response.printer != null) {
			respondPrinter(response.printer, response.mime, s.startsWith("head"));
		} else {
			respondDat(response.data, response.mime, s.startsWith("head"));
		}
	}

	private void extractParametersFromString(HashMap<String, String> paramsMap, String postedData) {
		// Same rules as the GET parser: '?' counts as '&', quotes become spaces and are trimmed,
		// decoding tries UTF-8 then the default, and keys are lower-cased. Later entries replace
		// earlier ones with the same key, e.g. 'a=1&a=2' leaves a=2.
		postedData = postedData.replace('?', '&');

		String[] params = postedData.split("&");
		for (String param : params) {
			int eq = param.indexOf('=');
			String key;
			String val;
			if (eq != -1) {
				key = param.substring(0, eq);
				val = param.substring(eq + 1);

				key = key.replace('"', ' ');
				key = key.replace('\'', ' ');

				val = val.replace('"', ' ');
				val = val.replace('\'', ' ');

				key = key.trim();
				val = val.trim();

				try {
					key = URLDecoder.decode(key, "UTF8");
				} catch (Throwable t) {
					try {
						key = URLDecoder.decode(key);
					} catch (Throwable e) {
					}
				}

				try {
					val = URLDecoder.decode(val, "UTF8");
				} catch (Throwable t) {
					try {
						val = URLDecoder.decode(val);
					} catch (Throwable e) {
					}
				}

				key = key.toLowerCase();

				paramsMap.put(key, val);
			} else {
				key = param;
				paramsMap.put(key, "");
			}
		}
	}

	/**
	 * Same as the demo path, but the handler also gets the client IP, and any failure is logged
	 * and answered with 204 instead of ending the connection.
	 */
	private void handleMobileQuery(HashMap<String, String> paramsMap, String s, String sorig, String resource, String cookie) throws IOException {
		if (paramsMap == null) {
			paramsMap = new HashMap<String, String>();
		}

		String lang = paramsMap.get("language");
		if (lang == null) {
			paramsMap.put("language", ServerConfig.get().getServerLanguage());
		}

		try {
			if (CentralDebugging.LW_DEBUG_MOBILE_ALL_REQUESTS) {
				Debugger.info("[WebDownloadServer] Mobile Request: " + sorig);
			}

			HttpResponse response = ProxyServer.INSTANCE.getMobileQueryHandler().handleMobileQuery(incomingIp, resource, cookie, paramsMap, isSsl);

			setCookie = response.cookie;
			contentDisposition = response.contentDisposition;

			if (response.redirect != null) {
				respondRedirect(response.redirect);
			} else if (response.authorizeRealm != null) {
				respondAuthenticate(response.data, response.mime, s.startsWith("head"), response.authorizeRealm);
			} else if (response.printer != null) {
				respondPrinter(response.printer, response.mime, s.startsWith("head"));
			} else {
				respondDat(response.data, response.mime, s.startsWith("head"));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			respondBad(s.startsWith("head"));
		}
	}

	/**
	 * Linear search for the wrapper built on the given file name, returning its data or null when
	 * no wrapper matches.
	 */
	public static byte[] getTranslationData(String translationFilename) {
		synchronized (translationsLock) {
			for (TranslationWrapper translationWrapper : translationWrappers) {
				if (translationWrapper.isBasedOnTranslationFile(translationFilename)) {
					return translationWrapper.getTranslationData();
				}
			}

			return null;
		}
	}

	/**
	 * Patterns use find, so a pattern matches anywhere in the lower-cased path; the first match
	 * blocks the request, which then gets 404.
	 */
	private boolean isBlocked(String s) {
		if (ServerConfig.get().blockedURLPatterns == null) {
			return false;
		}

		for (Pattern p : ServerConfig.get().blockedURLPatterns) {
			if (p.matcher(s).find()) {
				System.out.println("[WebDownloadServer] URL '" + s + "' is part of the URL block list.");
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the matching wrapper itself, so callers can read both its override data and its
	 * last-modified time.
	 */
	private static TranslationWrapper getTranslationWrapper(String translationFilename) {
		synchronized (translationsLock) {
			for (TranslationWrapper translationWrapper : translationWrappers) {
				if (translationWrapper.isBasedOnTranslationFile(translationFilename)) {
					return translationWrapper;
				}
			}

			return null;
		}
	}

	/**
	 * Builds Java properties text with the password flags, server version and the central debug
	 * switches.
	 */
	private String getAppletParameters() throws IOException {
		Properties props = new Properties();
		if (ServerConfig.get().enabledQueuePassword) {
			props.setProperty("password_required", "true");
		} else {
			props.setProperty("password_required", "false");
		}
		props.setProperty("server_version", VersionUtil.getVersion());
		if (ServerConfig.get().isDefaultPassword()) {
			props.setProperty("default_password", "true");
		} else {
			props.setProperty("default_password", "false");
		}

		// Properties.store writes a comment line and a timestamp line before the entries.
		CentralDebugging.saveCentralisedSwitchesToProperties(props);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		props.store(bout, "QuaneVik Parameters");

		return bout.toString("UTF-8");
	}

	/**
	 * True for the JRE bundle names below under access, technician or customer; findLocalFile then
	 * retries such paths under a shared 'common' folder.
	 */
	private static boolean isCommonDortaNixFileRequest(String opath) {
		if (opath.startsWith("access") || opath.startsWith("technician") || opath.startsWith("customer")) {
			if (opath.contains("/DortaNix-Linux32JRE-") || opath.contains("/DortaNix-LinuxARM32JRE-") || opath.contains("/DortaNix-Linux64JRE-")
					|| opath.contains("/DortaNix-Windows32JRE-") || opath.contains("/DortaNix-Windows64JRE-") || opath.contains("/DortaNix-Mac64JRE-")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Remote access installer version text cached for up to 10 seconds, guarded by raVersion_LOCK.
	 */
	static Object raVersion_LOCK = new Object();
	static String cachedRaVersion = null;
	static long raVersionLastRead = 0;

	/**
	 * With the switch on, the version file is re-read only when forced, when nothing is cached, or
	 * when the cache is over 10 seconds old; a read failure returns 'Error' and keeps the old
	 * cache. With the switch off every call reads the file.
	 */
	public static String getRemoteAccessJwVersion(boolean force) {
		if (Switches.SH_1640_limitRaVersionFileReadingFrequency) {
			synchronized (raVersion_LOCK) {
				if (force || cachedRaVersion == null || SafeClock.currentTimeMillis() > raVersionLastRead + 10000) {
					try {
						cachedRaVersion = FileUtil.readFileAsString(findLocalFile("access/DortaNix-Remote Access-version.txt").getPath());
						raVersionLastRead = SafeClock.currentTimeMillis();
					} catch (Exception x) {
						x.printStackTrace();
						return "Error";
					}

				}

				return cachedRaVersion;
			}
		} else {
			try {
				cachedRaVersion = FileUtil.readFileAsString(findLocalFile("access/DortaNix-Remote Access-version.txt").getPath());
				return cachedRaVersion;
			} catch (Exception x) {
				x.printStackTrace();
				return "Error";
			}
		}
	}

	/**
	 * Find a HTTP resource file in the folders listed in FILE_SEARCH_PATHS.
	 */
	public static File findLocalFile(String opath) throws FileNotFoundException {
		// Decodes %-escapes, drops one leading '/', maps '-macos-' to '-macos32-', then tries each
		// search folder in order. If none holds the file and it is a shared JRE bundle, the first
		// segment becomes 'common' and the search repeats. E.g. '/lib/x%20y.js' is tried as
		// 'configuration/lib/x y.js', then 'configuration/html/lib/x y.js' and so on; a malformed
		// escape throws IllegalArgumentException from the decoder.
		try {
			opath = URLDecoder.decode(opath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		if (opath.startsWith("/")) {
			opath = opath.substring(1);
		}
		// Map -macos- requests onto the -macos32- builds
		if (opath.contains("-macos-")) {
			opath = opath.replace("-macos-", "-macos32-");
		}

		for (String FILE_SEARCH_PATH1 : FILE_SEARCH_PATHS) {
			File target = new File(FILE_SEARCH_PATH1 + File.separator + opath);
			if (target.exists()) {
				return target;
			}
		}

		// Check if in common mapping
		if (isCommonDortaNixFileRequest(opath)) {
			// substring(slash) keeps the '/' and the rest, so only the first segment is replaced.
			int slash = opath.indexOf('/');
			opath = "common" + opath.substring(slash);
		}

		for (String FILE_SEARCH_PATH : FILE_SEARCH_PATHS) {
			File target = new File(FILE_SEARCH_PATH + "/" + opath);
			if (target.exists()) {
				return target;
			}
		}
		throw new FileNotFoundException("File " + (new File("DEPLOY/" + opath).getAbsolutePath()) + " not found");
	}

	/**
	 * A missing file becomes a 404 here; the longer overloads let FileNotFoundException propagate
	 * to their callers.
	 */
	private void respondFile(String path, String mime, boolean head, boolean crcRequired) throws IOException, RedirectException {
		try {
			respondFile(path, mime, head, crcRequired, false, null);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			respondNotFound(head);
		}
	}

	/**
	 * Launch properties read from each parameterised installer, keyed by canonical path; access is
	 * guarded by synchronizing on the cache object itself.
	 */
	private static final Cache fileLaunchProps = new Cache("WebDownloadServer", 50);
	private static final Object updates_LOCK = new Object();
	/**
	 * Per-path count of update downloads (.p2.l2) in progress, used to refuse extra concurrent
	 * downloads of the same file.
	 */
	private static final Counter updatesCounter = new Counter();

	private void respondFile(String path, String mime, boolean head, boolean crcRequired, boolean javascript, HashMap<String, String> paramsMap) throws IOException, RedirectException {
		respondFile(path, mime, head, crcRequired, javascript, paramsMap, null);
	}

	/**
	 * Serves one file: resolves an app profile, limits concurrent update downloads, finds the file
	 * (with profile aliasing) and refuses files outside the allowed folders, builds embedded
	 * launch parameters for installers, optionally sends a CRC instead of the body, honours the
	 * send-if-modified header, then writes headers and body. The update counter is decremented in
	 * finally.
	 */
	private void respondFile(String path, String mime, boolean head, boolean crcRequired, boolean javascript, HashMap<String, String> paramsMap, AppProfile app) throws IOException, RedirectException {
		if (CentralDebugging.PX_LOG_ACCESS) {
			if (path.contains("customer.html")) {
				System.out.println("[WebDownloadServer] [Access] Customer page query from " + incomingIp);
			} else if (path.contains("technician.html")) {
				System.out.println("[WebDownloadServer] [Access] Technician page query from " + incomingIp);
			} else if (path.contains("access.html")) {
				System.out.println("[WebDownloadServer] [Access] Access page query from " + incomingIp);
			} else if (path.contains("welcome.html")) {
				System.out.println("[WebDownloadServer] [Access] Welcome page query from " + incomingIp);
			}
		}

		// An explicit profile from the /app/ route takes priority; otherwise an 'app' parameter
		// selects one, and an unknown ID leaves app null.
		if (app == null && paramsMap != null) {
			String appID = paramsMap.get("app");

			if (CentralDebugging.PX_APP_PROFILES) {
				System.out.println("[AppProfiles] App ID specified: " + appID);
			}

			if (appID != null) {
				app = ProxyServer.INSTANCE.getAppProfile(appID);

				if (app == null) {
					if (CentralDebugging.PX_APP_PROFILES) {
						System.out.println("[AppProfiles] App ID resolved to null (not found)");
					}
				} else {
					if (CentralDebugging.PX_APP_PROFILES) {
						System.out.println("[AppProfiles] App ID resolved to " + app.getName() + " ::" + app.getType().getName());
					}
				}
			}
		}

		boolean isUpdateFile = false;
		String updateKey = path.toLowerCase();

		if (updateKey.endsWith(".p2.l2")) {
			isUpdateFile = true;
		}

		if (isUpdateFile) {
			synchronized (updates_LOCK) {
				int updates_val = updatesCounter.getInt(updateKey, 0);

				// Limits of 10, 20 or 30 concurrent downloads per path by switch; e.g. with the
				// default, the 31st simultaneous request for the same update returns with no
				// response written. These returns happen before the increment and outside the try,
				// so the counter is not decremented for them.
				if (!CentralDebugging.PX_NO_LIMIT_UPDATES) {
					if (CentralDebugging.PX_LOW_LIMIT_UPDATES) {
						if (updates_val >= 10) {
							System.out.println("[WDS] Refusing update temporarily (" + updates_val + " concurrent updates)");
							return;
						}
					} else if (CentralDebugging.PX_MEDIUM_LIMIT_UPDATES) {
						if (updates_val >= 20) {
							System.out.println("[WDS] Refusing update temporarily (" + updates_val + " concurrent updates)");
							return;
						}
					} else {
						if (updates_val >= 30) {
							System.out.println("[WDS] Refusing update temporarily (" + updates_val + " concurrent updates)");
							return;
						}
					}
				}

				if (CentralDebugging.PX_FAIL_ALL_UPDATES) {
					System.out.println("[WDS] Failing all updates");
					return;
				}

				updatesCounter.add(updateKey, 1.0);
				System.out.println("[WDS] ^" + updatesCounter.getInt(updateKey) + " concurrent updates (" + path + ")");
			}
		}

		try {
			String aliasPath = path;
			// A 'hostname' parameter overrides the configured hostname; null becomes an empty
			// string so getUpdatedURLFrom can append to it.
			String hostname = ServerConfig.get().hostname;
			if (paramsMap != null) {
				String postedHostname = paramsMap.get("hostname");
				if (postedHostname != null) {
					hostname = postedHostname;
				}
			}
			if (hostname == null) {
				hostname = "";
			}

			String updateURL = getUpdatedURLFrom(path, hostname);

			boolean isRemoteSupportDownload = path.startsWith("/customer");
			boolean isRemoteAccessDownload = path.startsWith("/access");
			boolean isTechnicianDownload = path.startsWith("/technician");

			String realAppName;
			if (isRemoteSupportDownload) {
				realAppName = OemBranding.OEM_SUPPORT_APP_NAME;
			} else if (isRemoteAccessDownload) {
				realAppName = OemBranding.OEM_ACCESS_APP_NAME;
			} else if (isTechnicianDownload) {
				realAppName = OemBranding.OEM_TECHNICIAN_APP_NAME;
			} else {
				realAppName = null;
			}

			// Profile type names in the path are replaced by the real app name for the file lookup
			// only; path itself keeps the profile name, so later checks on it still see the
			// original request.
			if (Switches.SH_aliasProfileAppsToBaseApps && realAppName != null) {
				if (CentralDebugging.PX_APP_PROFILES) {
					System.out.println("[AppProfiles] Real app name is " + realAppName);
				}

				ProfileType[] types = AppProfiles.PROFILE_TYPES;

				for (ProfileType type : types) {
					String aliasedName = type.getName();

					if (CentralDebugging.PX_APP_PROFILES) {
						System.out.println("[AppProfiles] Checking for alised name " + aliasedName);
					}
					if (path.contains(aliasedName)) {
						if (CentralDebugging.PX_APP_PROFILES) {
							System.out.println("[AppProfiles] Converting path from " + path);
						}
						aliasPath = StringReplace.replaceAll(path, aliasedName, realAppName);
						if (CentralDebugging.PX_APP_PROFILES) {
							System.out.println("[AppProfiles] Converted path to " + path);
						}
						break;
					}
				}
			}

			File requestedFile = findLocalFile(aliasPath);

			if (isInsecure(requestedFile)) {
				respondNotFound(head); // Don't reveal that the path was refused as insecure
				return;
			}

			long fileLastModified = requestedFile.lastModified();
			// Length as reported by DEPLOY_UNPACKER, later replaced by the real byte count for
			// script and HTML bodies.
			long fileDataLength = DEPLOY_UNPACKER.getLength(requestedFile);

			// ****** Params for DortaNix use ******
			boolean fileShouldBeParameterised = isStandaloneExecutable(requestedFile);
			Properties parameters = null;

			TechHelpUIArguments techHelpUIArgs = null;

			String requestedLanguage = ServerConfig.get().getServerLanguage();
			String directConnectParameters = null;

			// A direct connection needs machine, machine_filter or customer_filter; only one is
			// encoded into directConnectParameters, in that priority, while all of them go into
			// the technician UI arguments.
			if (paramsMap != null) {
				requestedLanguage = paramsMap.get("language");
				if (requestedLanguage == null) {
					requestedLanguage = ServerConfig.get().getServerLanguage();
				}

				String directMachine = paramsMap.get("machine");
				String directMachineFilter = paramsMap.get("machine_filter");
				String machinePassword = paramsMap.get("machinepwd");
				String customerFilter = paramsMap.get("customer_filter");

				boolean isDirectConnection = directMachine != null || directMachineFilter != null || customerFilter != null;

				if (isDirectConnection) {
					if (directMachine != null) {
						directConnectParameters = "machine=" + URLEncoder.encode(directMachine, "UTF-8");
					} else if (directMachineFilter != null) {
						directConnectParameters = "machine_filter=" + URLEncoder.encode(directMachineFilter, "UTF-8");
					} else {
						directConnectParameters = "customer_filter=" + URLEncoder.encode(customerFilter, "UTF-8");
					}

					techHelpUIArgs = getTechHelpUIArgsFor(paramsMap, requestedLanguage, hostname, directMachine, machinePassword, directMachineFilter, customerFilter);
				}
			}

			// Launch properties start from a clone of the installer's own properties, so
			// per-request changes never reach the cache; a read failure gives empty properties
			// that are not cached, so the next request tries again.
			if (fileShouldBeParameterised) {
				String fileKey = requestedFile.getAbsoluteFile().getCanonicalPath();

				synchronized (fileLaunchProps) {
					Properties initial = (Properties) fileLaunchProps.getFromCache(fileKey);

					if (initial == null) {
						try {
							JWParameteriser jwp = new JWParameteriser();
							initial = jwp.getParameters(requestedFile);
							fileLaunchProps.addToCache(fileKey, initial);
						} catch (Exception e) {
						}

						if (initial == null) {
							initial = new Properties();
						}
					}

					parameters = (Properties) initial.clone();
				}

				byte[] image = ServerBranding.get().getSplashImageBytes(true);
				String base64Image = Base64.byteArrayToBase64(image);

				// A condenser node gives remote access installers its own update URL over http,
				// and all other installers the primary server's URL.
				if (ProxyServer.INSTANCE.isCondenserNode()) {
					if (isRemoteAccessDownload) {
						System.out.println("[WebDownloadServer-Clustering] Embedding update URL of Auxiliary server into RA installer " + updateURL);
						parameters.put("update_url", updateURL);
						parameters.put("def_ra_url_protocol", "http");
					} else {
						String primaryURL = ServerConfig.get().condenserForURL;

						System.out.println("[WebDownloadServer-Clustering] Embedding update URL of Central server into non-RA installer " + primaryURL);
						parameters.put("update_url", primaryURL);
					}
				} else {
					System.out.println("[WebDownloadServer] Embedding update URL of " + updateURL);
					parameters.put("update_url", updateURL);
				}

				parameters.put("supported_langs", requestedLanguage);
				parameters.put("splash_image", base64Image);
				parameters.put("splash_buffer", "20");

				String failoverURL = ServerConfig.get().failoverCheckURL;

				// The failover URL is embedded only for non-remote-access installers on a version
				// 2 enterprise license with a non-empty failoverCheckURL.
				if (!isRemoteAccessDownload && failoverURL != null && failoverURL.length() > 0 && LicenseConfig.get().hasLicense() && LicenseConfig.get().getLicense().isVersion2Enterprise()) {
					System.out.println("[WebDownloadServer] Embedding failover URL of " + failoverURL);
					parameters.put("failover_update_url", failoverURL);
				}

				parameters.put("shpkhash", ProxyServer.INSTANCE.getPublicKeyHash());

				if (isRemoteSupportDownload && !ServerConfig.get().elevateSupportSessions) {
					parameters.put("requestelevation", "false");
				}

				if (techHelpUIArgs != null) {
					JWLaunchProperties.addAllProperties(parameters, techHelpUIArgs.getPopulatedProperties());
					parameters.setProperty("gu_virt_app", "SessionUI");
				}

				if (path.contains("/tech")) {
					// Windows app id for the technician app, built from the hostname

					String normalisedHostname = hostname;

					if (normalisedHostname != null) {
						int doubleSlash = normalisedHostname.indexOf("//");
						if (doubleSlash != -1) {
							normalisedHostname = normalisedHostname.substring(doubleSlash + 2);
						}

						int slash = normalisedHostname.indexOf("/");
						if (slash != -1) {
							normalisedHostname = normalisedHostname.substring(0, slash);
						}

						// Replace all non-allowed characters with underscores
						char[] array = normalisedHostname.toCharArray();

						for (int i = 0; i < array.length; i++) {
							if (!Character.isLetter(array[i]) && !Character.isDigit(array[i])) {
								array[i] = '_';
							}
						}

						normalisedHostname = new String(array);
					}

					parameters.setProperty("windows_app_id", "QuaneVik.Technician." + normalisedHostname);
				}

				// Profile properties are merged after the defaults above, so they override
				// update_url and any other key they share.
				if (app != null) {
					parameters.put("sh_app_profile", app.getID());

					if (CentralDebugging.PX_APP_PROFILES) {
						System.out.println("[AppProfiles] Merging app profile properties");
					}

					Properties profileProps = app.getLaunchProperties();

					if (profileProps != null) {
						Object[] keys = profileProps.keySet().toArray();

						if (CentralDebugging.PX_APP_PROFILES) {
							System.out.println("[AppProfiles] " + keys.length + " app profile properties to merge");
						}

						for (Object key : keys) {
							if (CentralDebugging.PX_APP_PROFILES) {
								System.out.println("[AppProfiles] Merged '" + key + "'");
							}
							parameters.put(key, profileProps.get(key));
						}
					}
				}

				// Any known SH parameter in the query overrides the launch property of the same
				// name; for remote access installers every query parameter is also passed through
				// SGParameters.setLaunchProperty.
				if (paramsMap != null) {
					// Param/value pairs that custom SHParameters architecture accepts/deserialises
					for (int i = 0; i < SHParameters.getAllParameters().length; i++) {
						String propertyKey = SHParameters.getAllParameters()[i];
						String value = paramsMap.get(propertyKey);

						if (value != null) {
							parameters.setProperty(propertyKey, value);
						}
					}

					// All other relevant params coming into the URL are stored away for the DortaNix based RA installers only
					if (isRemoteAccessDownload) {
						for (String key : paramsMap.keySet()) {
							String value = paramsMap.get(key);

							SGParameters.setLaunchProperty(parameters, key, value);
						}
					}
				}
			}

			// With crcRequired the body is the CRC digest: the whole file, parameterised when
			// needed, is first written into a CRCOutputStream, and Content-Length becomes the
			// digest length.
			byte[] crcResult = null;

			if (crcRequired) {
				CRCOutputStream crcOut = new CRCOutputStream();

				if (!fileShouldBeParameterised) {
					writeFileToOutputStream(requestedFile, crcOut);
				} else {
					writeParameterisedFileToOutputStream(requestedFile, crcOut, parameters);
				}

				crcResult = crcOut.getDigest();
			}

			boolean dontActuallySend = false;

			// Within 10 seconds either way counts as unchanged, e.g. a file time of 1,000,000 and
			// a header of 1,008,000 differ by 8,000 ms, so the headers go out with Content-Length
			// 0 and no body.
			if (sendIfLmod != -1) {
				if (Math.abs(fileLastModified - sendIfLmod) <= 10000) {
					if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
						Debugger.info("LASTMOD CHECK (" + myid + "): (not sending file, last mods are same L=" + fileLastModified + ", R=" + sendIfLmod + ", D="
								+ (Math.abs(fileLastModified - sendIfLmod)) + ")");
					}

					dontActuallySend = true;
				} else {
					if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
						Debugger.info("LASTMOD CHECK (" + myid + "): (file has changed, L=" + fileLastModified + ", R=" + sendIfLmod + ", D="
								+ (Math.abs(fileLastModified - sendIfLmod)) + ")");
					}
				}
			}

			byte[] javascriptContents = null;
			byte[] htmlContents = null;

			boolean isHTML = requestedFile.getName().endsWith(".html");

			// Checked before the status line is written, so a RedirectException still leaves the
			// response untouched for the 302.
			checkHTTPSRedirect(mime);
			writeWithoutFlush("HTTP/1.1 200 OK");

			// Script content is read as text and its UTF-8 byte length replaces the file length.
			// For embed.js, translations and then the addAppParams block are each put in front, so
			// the final order is addAppParams, translations, original script.
			if (javascript) {
				String contents = getJavascriptFileContentsts(requestedFile);

				if (requestedFile.getName().equals("embed.js")) {
					TranslationWrapper wrapper = getTranslationWrapper(requestedLanguage);
					if (wrapper == null) {
						wrapper = getTranslationWrapper("en"); // fall back to english
					}

					contents = wrapper.getEmbedJSTranslations() + "\n\n" + contents;
					contents = getDownloadableFileArgs(techHelpUIArgs, app) + "\n\n" + contents;

					if (Switches.SH_aliasProfileAppsToBaseApps && app != null) {
						String newAppName = app.getType().getName();
						String oldAppName;

						if (isRemoteAccessDownload) {
							oldAppName = OemBranding.OEM_ACCESS_APP_NAME;
						} else if (isRemoteSupportDownload) {
							oldAppName = OemBranding.OEM_SUPPORT_APP_NAME;
						} else {
							oldAppName = OemBranding.OEM_TECHNICIAN_APP_NAME;
						}

						// Replaces both the spaced and the '+'-joined forms of the base app name
						// with the profile's type name.
						contents = StringReplace.replaceAll(contents, oldAppName, newAppName);
						contents = StringReplace.replaceAll(contents, oldAppName.replace(' ', '+'), newAppName.replace(' ', '+'));
					}
				}

				javascriptContents = contents.getBytes("UTF-8");
				fileDataLength = javascriptContents.length;

				writeWithoutFlush("Content-Type: text/javascript; charset=utf-8");
			} else if (isHTML) {
				htmlContents = getHTMLFileContents(requestedFile, requestedLanguage, directConnectParameters, app).getBytes("UTF-8");
				fileDataLength = htmlContents.length;

				writeWithoutFlush("Content-Type: text/html; charset=utf-8");
			} else {
				writeWithoutFlush("Content-Type: " + mime);
			}

			// Renames branded support downloads: the tail after 'customer/Remote Support-' is
			// split at its first '-' and first '.', e.g. 'Windows-online.exe' gives 'Windows',
			// 'online' and '.exe', so with both kept the file becomes '<name>-Windows-online.exe'.
			// A tail without '-' or '.' throws inside the try and no header is written here.
			boolean wroteContentDisposition = false;
			String supportName = ServerBranding.get().getRemoteSupportDownloadName();

			if (supportName != null) {
				if (isRemoteSupportDownload) {
					String prefix = "customer/Remote Support-";
					String normpath = URLDecoder.decode(path);
					int index = normpath.indexOf(prefix);
					if (index != -1) {
						String tail = normpath.substring(index + prefix.length());
						try {
							int split1 = tail.indexOf('-');
							int split2 = tail.indexOf('.');

							String os = tail.substring(0, split1);
							String type = tail.substring(split1 + 1, split2);
							String postfix = tail.substring(split2);

							String newname = supportName;

							if (ServerBranding.get().shouldRemoteSupportDownloadKeepOS()) {
								newname = newname + "-" + os;
							}

							if (ServerBranding.get().shouldRemoteSupportDownloadKeepType()) {
								newname = newname + "-" + type;
							}

							newname = newname + postfix;

							writeWithoutFlush("Content-Disposition: attachment; filename=\"" + newname + "\"");
							wroteContentDisposition = true;
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
				}
			}

			// Any other .exe download is sent as an attachment under its own file name.
			if (!wroteContentDisposition && path.endsWith(".exe")) {
				writeWithoutFlush("Content-Disposition: attachment; filename=\"" + requestedFile.getName() + "\"");
			}

			if (dontActuallySend) {
				writeWithoutFlush("Content-Length: 0");
			} else {
				if (crcRequired) {
					writeWithoutFlush("Content-Length: " + crcResult.length);
				} else {
					writeWithoutFlush("Content-Length: " + fileDataLength);
				}
			}

			writeWithoutFlush("Last-Modified: " + sdf.format(new Date(fileLastModified)));

			writeWithoutFlush("Pragma: private");
			writeWithoutFlush("Cache-Control: private, must-revalidate");

			writeWithoutFlush("Server: QuaneVik/" + VersionUtil.getVersion());

			// Configured extra headers are added to every file response; a header with no value is
			// written as its name alone.
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}

			writeWithoutFlush("");

			// HEAD gets the headers only; an unchanged file, per the send-if-modified check, gets
			// no body either.
			if (!head) {
				if (!crcRequired && CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
					Debugger.info("RESPONSE (" + myid + "): (" + fileDataLength + " bytes of binary data content)");
				}

				if (!dontActuallySend) {
					if (crcRequired) {
						out.write(crcResult);
					} else if (!fileShouldBeParameterised) {
						if (javascript) {
							out.write(javascriptContents);
						} else if (isHTML) {
							out.write(htmlContents);
						} else {
							writeFileToOutputStream(requestedFile, out);

							// When rebranding is allowed, an extra property line is written after
							// the branding.properties contents.
							if (path.endsWith("branding.properties") && LicenseConfig.get().allowsRebranding()) {
								out.write("\r\nHOSTED_RESALE_BRANDING = yes\r\n".getBytes());
							}
						}
					} else {
						writeParameterisedFileToOutputStream(requestedFile, out, parameters);
					}
				}
			}

			out.flush();
		} catch (RuntimeException t) {
			if (CentralDebugging.PX_DEBUG_ALL_WDS_FAILS) {
				t.printStackTrace();
			}
			throw t;
		} catch (IOException t) {
			if (CentralDebugging.PX_DEBUG_ALL_WDS_FAILS) {
				t.printStackTrace();
			}
			throw t;
		} finally {
			// Releases the update slot taken above, whatever happened while sending.
			if (isUpdateFile) {
				synchronized (updates_LOCK) {
					updatesCounter.add(updateKey, -1.0);
					System.out.println("[WDS] v" + updatesCounter.getInt(updateKey) + " concurrent updates (" + path + ")");
				}
			}
		}
	}

	/**
	 * Canonical allowed roots and the configuration folder, built lazily per instance under
	 * allowedPathsLock.
	 */
	private File[] allowedPaths = null;
	private File configutationFolder = null;
	private final Object allowedPathsLock = new Object();

	/**
	 * Canonicalises the file, resolving '..' and symbolic links, then allows it only under one of
	 * the listed roots or as a disclaimer file directly in configuration; other files directly in
	 * configuration, such as serverkeys.dat, are refused. Any error while checking also counts as
	 * refused.
	 */
	private boolean isInsecure(File requestedFile) throws IOException {
		requestedFile = requestedFile.getCanonicalFile();
		// Test #1: Path contains ..
		if (requestedFile.getPath().contains("..")) {
			System.out.println("[WebDownloadServer] Insecure request (t1) for " + requestedFile);
			return true;
		}

		synchronized (allowedPathsLock) {
			if (allowedPaths == null) {
				configutationFolder = new File("./configuration").getCanonicalFile();
				allowedPaths = new File[] { new File("./DEPLOY").getCanonicalFile(), new File("./images").getCanonicalFile(),
						new File("./configuration/branding").getCanonicalFile(), new File("./configuration/html").getCanonicalFile(),
						new File("./configuration/translations").getCanonicalFile(), new File("./lib").getCanonicalFile(), new File("./installer").getCanonicalFile() };
			}

			try {
				for (File allowedFile : allowedPaths) {
					if (FileUtil.isDescendentOf(requestedFile, allowedFile)) {
						return false;
					}
				}

				if (requestedFile.getParentFile().equals(configutationFolder) && requestedFile.getName().startsWith("simplehelpdisclaimer")) {
					return false;
				}

				System.out.println("[WebDownloadServer] Insecure request for " + requestedFile);
				return true;
			} catch (Throwable t) {
				t.printStackTrace(); // this shouldn't happen...
				return true;
			}
		}
	}

	/**
	 * Generates the addAppParams javascript block that is prepended to embed.js.
	 */
	private String getDownloadableFileArgs(TechHelpUIArguments techHelpUIArgs, AppProfile app) {
		// Builds 'var addAppParams = {...}' from the app ID and the technician UI properties, with
		// keys and values escaped for single-quoted strings. With only an app, the block holds the
		// app entry alone; with both, first starts false, so ',\n' separates the app entry from
		// the first property.
		if (techHelpUIArgs == null) {
			if (app == null) {
				return "";
			}

			StringBuilder buffer = new StringBuilder();

			buffer.append("var addAppParams =\n");
			buffer.append("{\n");
			buffer.append("\t'").append("app").append("':'").append(app.getID()).append("'");
			buffer.append("}\n");

			return buffer.toString();
		}

		Properties props = techHelpUIArgs.getPopulatedProperties();
		props.setProperty("gu_virt_app", "SessionUI");

		StringBuilder buffer = new StringBuilder();

		buffer.append("var addAppParams =\n");
		buffer.append("{\n");

		if (app != null) {
			buffer.append("\t'").append("app").append("':'").append(app.getID()).append("'");
		}

		Iterator keyIt = props.keySet().iterator();

		boolean first = app == null;

		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();

			if (key != null) {
				String value = props.getProperty(key);

				if (value != null) {
					if (!first) {
						buffer.append(",\n");
					}

					first = false;

					buffer.append("\t'").append(StringEscaper.escapeToJavascriptString(key)).append("':'").append(StringEscaper.escapeToJavascriptString(value)).append("'");
				}
			}
		}

		buffer.append("\n");

		if (buffer.charAt(buffer.length() - 1) == ',') {
			buffer.substring(0, buffer.length() - 1);
		}

		buffer.append("}\n");

		return buffer.toString();
	}

	/**
	 * Builds arguments that open a session straight to a machine, customer filter or machine
	 * filter; mode selects the first view, screen when absent, and an unknown mode sets none. Host
	 * and port come from the hostname URL, and a MalformedURLException leaves respondFile.
	 */
	private TechHelpUIArguments getTechHelpUIArgsFor(HashMap<String, String> paramsMap, String requestedLanguage, String hostname, String directMachine, String machinePassword,
			String directMachineFilter, String directCustomerFilter)
			throws MalformedURLException {
		TechHelpUIArguments args = new TechHelpUIArguments();
		args.setLanguage(requestedLanguage);
		args.setIsMachine(true);
		args.setHostAndPortFromURL(hostname);
		args.setConnectCustomerOrMachineByID(directMachine);
		args.setConnectCustomerFilter(directCustomerFilter);
		args.setConnectMachineFilter(directMachineFilter);
		args.setSHRetry(true);

		String mode = paramsMap.get("mode");

		if (mode != null) {
			if (mode.equals("screen")) {
				args.setInitialSessionScreen();
			} else if (mode.equals("file")) {
				args.setInitialSessionFiles();
			} else if (mode.equals("diagnostics")) {
				args.setInitialSessionDiagnostics();
			}
		} else {
			args.setInitialSessionScreen();
		}

		args.setRequestAccess(false);
		args.setViewOnly(false);
		args.setTTSessionID(TechClient.NULL_SESSION_ID);

		if (machinePassword != null) {
			args.setMachinePassword(machinePassword);
		}
		return args;
	}

	private String getUpdatedURLFrom(String path, String hostname) {
		if (!hostname.endsWith("/")) {
			hostname += "/";
		}

		for (String appPrefix : BuildConstants.UPDATE_URL_ALL) {
			if (path.contains("/" + appPrefix)) {
				hostname += appPrefix;
				break;
			}
		}

		if (!hostname.contains("://")) {
			hostname = "http://" + hostname;
		}

		if (hostname.startsWith("https://") && keystoreIsSelfSigned()) {
			hostname = "http://" + hostname.substring("https://".length());
		}

		if (CentralDebugging.PX_FORCE_SSL_UPDATE_URL) {
			int index = hostname.indexOf("://");
			hostname = hostname.substring(index);
			hostname = "https" + hostname;
		}

		return hostname;
	}

	private boolean keystoreIsSelfSigned() {
		return SslToTcp.KEYSTORE.isSelfSigned();
	}

	/**
	 * Returns true if the requested file is a standalone app installer that gets launch parameters embedded.
	 */
	private boolean isStandaloneExecutable(File requestedFile) {
		// True only when the parent folder's name equals an update prefix and the file name
		// contains '-offline' or '-online'; only such files get launch parameters embedded.
		String parentName = requestedFile.getParentFile().getName();

		boolean match = false;

		for (String appPrefix : BuildConstants.UPDATE_URL_ALL) {
			if (parentName.equals(appPrefix)) {
				match = true;
				break;
			}
		}
		if (match) {
			String fileName = requestedFile.getName();

			if (fileName.contains("-offline") || fileName.contains("-online")) {
				if (CentralDebugging.PX_LOG_ACCESS) {
					System.out.println("[WebDownloadServer] [Download] Application " + parentName + " downloaded from " + incomingIp + " (" + requestedFile.getName() + ")");
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Streams the installer in 16 KB blocks through the parameteriser before writing them. For a
	 * DMG with a branding entry, the 100,000-byte image region at startLocation is replaced by the
	 * cached branded PNG followed by zero bytes up to 100,000, so the bytes after it keep their
	 * offsets.
	 */
	private void writeParameterisedFileToOutputStream(File targetFile, OutputStream out, Properties parameters) throws IOException {
		StreamParameteriser streamParameteriser = genericParameteriser.newStreamParametiser(parameters);

		InputStream fin = DEPLOY_UNPACKER.getInputStreamFor(targetFile, 0);
		BufferedInputStream bin = new BufferedInputStream(fin);

		DMGBrandingRepository.DMGBranding brandingForDMG = DMG_BRANDINGS.getBrandingForDMG(targetFile);

		try {
			// The branded PNG is built once: an image the size of the original DMG splash, with
			// the original's bottom 100 rows copied and the server splash drawn centred at the
			// top; the untouched pixels stay transparent, as a new ARGB image starts all zero.
			if (cachedDMGImageBytes == null && brandingForDMG != null) {
				try {
					// Step #1 - Prepare an in-memory image the size of the original DMG splash image
					BufferedImage originalDMGSpashImage = DMGBrandingRepository.originalSplashImage;

					BufferedImage tempImage = new BufferedImage(originalDMGSpashImage.getWidth(), originalDMGSpashImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

					int yToCopyFrom = originalDMGSpashImage.getHeight() - 100;
					// Step #2 - Copy the bottom 100px of the image
					for (int y = yToCopyFrom; y < originalDMGSpashImage.getHeight(); y++) {
						for (int x = 0; x < originalDMGSpashImage.getWidth(); x++) {
							tempImage.setRGB(x, y, originalDMGSpashImage.getRGB(x, y));
						}
					}

					BufferedImage splashImage = ServerBranding.get().getSplashImage(true);

					Graphics2D g2d = tempImage.createGraphics();
					g2d.drawImage(splashImage, (tempImage.getWidth() - splashImage.getWidth()) / 2, 0, null);
					g2d.dispose();

					// Step #3 - Encode into PNG format
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ImageIO.write(tempImage, "png", bout);
					cachedDMGImageBytes = bout.toByteArray();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (cachedDMGImageBytes != null && brandingForDMG != null) {
				// Jump directly to image portion
				long start = brandingForDMG.startLocation;
				long currentIndex = 0;

				byte[] data = new byte[16384];

				int readBytes = bin.read(data);
				while (readBytes != -1) {
					// The image region starts inside this block when currentIndex <= start <
					// currentIndex + readBytes; e.g. with 16,384-byte blocks and start 40,000, the
					// third block covers 32,768 to 49,151, so 7,232 bytes are written before the
					// image.
					if (currentIndex <= start && currentIndex + readBytes > start) {
						int validBytes = (int) (start - currentIndex);

						streamParameteriser.nextBlockToBeTransferred(data, 0, validBytes);
						out.write(data, 0, validBytes);

						streamParameteriser.nextBlockToBeTransferred(cachedDMGImageBytes, 0, cachedDMGImageBytes.length);
						out.write(cachedDMGImageBytes, 0, cachedDMGImageBytes.length);

						// Write zeros to align our code to match file-length
						for (int i = 0; i < 100000 - cachedDMGImageBytes.length; i++) {
							out.write(0);
						}

						// Skip bytes into the current block that are part of the replacement image location
						int discardedBytes = readBytes - validBytes;
						for (int i = discardedBytes; i < 100000; i++) {
							bin.read();
						}
					} else {
						streamParameteriser.nextBlockToBeTransferred(data, 0, readBytes);
						out.write(data, 0, readBytes);
					}

					currentIndex += readBytes;
					readBytes = bin.read(data);
				}
			} else {
				// Without DMG branding every block is passed to the parameteriser and written
				// unchanged in order.
				byte[] data = new byte[16384];

				int readBytes = bin.read(data);

				while (readBytes != -1) {
					streamParameteriser.nextBlockToBeTransferred(data, 0, readBytes);
					out.write(data, 0, readBytes);

					readBytes = bin.read(data);
				}
			}
		} finally {
			try {
				bin.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copies the file as DEPLOY_UNPACKER provides it, in 16 KB blocks; flushing is left to the
	 * caller.
	 */
	private void writeFileToOutputStream(File targetFile, OutputStream out) throws IOException {
		InputStream fin = DEPLOY_UNPACKER.getInputStreamFor(targetFile, 0);
		BufferedInputStream bin = new BufferedInputStream(fin);

		try {
			byte[] data = new byte[16384];

			int readBytes = bin.read(data);

			while (readBytes != -1) {
				out.write(data, 0, readBytes);

				readBytes = bin.read(data);
			}
		} finally {
			try {
				bin.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the whole file through fileCleanup and decodes it with the platform's default charset.
	 */
	private String getJavascriptFileContentsts(File targetFile) throws IOException {
		InputStream fin = new BufferedInputStream(ProxyServer.INSTANCE.fileCleanup.get(targetFile));
		String contents = null;

		try {
			contents = new String(StreamUtils.readAll(fin));
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
			}
		}

		return contents;
	}

	/**
	 * For app pages, named as an update prefix plus '.html', every 'embed.js' reference gets
	 * '?language=', any direct-connect parameters and the app ID appended, e.g.
	 * 'embed.js?language=fr&machine=PC1', and the default application name is replaced by the
	 * branded one when it differs.
	 */
	private String getHTMLFileContents(File targetFile, String requestedLanguage, String machineConnectParameters, AppProfile app) throws IOException {
		InputStream fin = new BufferedInputStream(ProxyServer.INSTANCE.fileCleanup.get(targetFile));
		String contents = null;

		try {
			contents = new String(StreamUtils.readAll(fin));
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
			}
		}

		String embedJSWithParams = "embed.js";

		try {
			embedJSWithParams += "?language=" + URIUtil.urlEncodeSingleURLQueryKeyValue(requestedLanguage);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (machineConnectParameters != null) {
			embedJSWithParams += "&" + machineConnectParameters;
		}

		if (app != null) {
			embedJSWithParams += "&app=" + app.getID();
		}

		boolean isAppHtmlFile = false;

		for (String appSuffix : BuildConstants.UPDATE_URL_ALL) {
			if (targetFile.getName().equals(appSuffix + ".html")) {
				isAppHtmlFile = true;
				break;
			}
		}

		if (isAppHtmlFile) {
			contents = contents.replace("embed.js", embedJSWithParams);

			String companyName = ServerBranding.get().getApplicationName(true);
			if (companyName != null && !companyName.equals("QuaneVik")) {
				contents = contents.replace("QuaneVik", companyName);
			}
		}

		return contents;
	}

	/**
	 * Encodes as ASCII, so any character outside ASCII is sent as '?'.
	 */
	private void respondString(String s, String mime, boolean head) throws IOException {
		respondDat(s.getBytes("ASCII"), mime, head);
	}

	/**
	 * Sends a 200 whose body comes from printer.writeData, with the length taken from getLength so
	 * the headers can be written first.
	 */
	private void respondPrinter(HttpResponsePrinter printer, String mime, boolean head) throws IOException {
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
		}
		if (sendNoCache) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
			}
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
			}
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Length: " + printer.getLength());
		}

		writeWithoutFlush("HTTP/1.1 200 OK");

		if (sendNoCache) {
			writeWithoutFlush("Cache-Control: no-cache");
			writeWithoutFlush("Pragma: no-cache");
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}
		}

		if (setCookie != null) {
			String[] cookies = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}
		if (myKeepalive != -1) {
			writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
			writeWithoutFlush("Connection: Keep-Alive");
		}

		writeWithoutFlush("Content-Type: " + mime);
		writeWithoutFlush("Content-Length: " + printer.getLength());

		if (contentDisposition != null) {
			writeWithoutFlush("Content-Disposition: " + contentDisposition);
		}

		writeWithoutFlush("");

		if (!head) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): (" + printer.getLength() + " bytes of binary data content)");
			}
			printer.writeData(out);
		}
		out.flush();
	}

	/**
	 * Serves a recording page: the prefix template with the screen size substituted (0x0 when
	 * unknown), the recording's HTML file, then the suffix. When the recording has a password and
	 * no matching one was posted, only the password dialog is sent. Content-Length is the sum of
	 * the three parts or the dialog's length, and 0 for HEAD.
	 */
	private void respondVideoHtml(HashMap<String, String> paramsMap, String requestURL, String encryptedKey, boolean head, String postedPassword) throws IOException {
		String mime = "text/html";

		// The decrypted start time and ID locate the recording's .svf, .html and .cfg files.
		SessionHistoryRepository.SessionDescriptor videoDetails = SessionHistoryRepository.getDecryptedStartTimeAndID(encryptedKey);

		File videoFile = VideoUtils.getServerVideoFile(videoDetails.startTime, videoDetails.id, ".svf");
		File htmlVideoFile = VideoUtils.getServerVideoFile(videoDetails.startTime, videoDetails.id, ".html");
		File configFile = VideoUtils.getServerVideoFile(videoDetails.startTime, videoDetails.id, ".cfg");

		Dimension screenSize = VideoUtils.getScreenSize(videoFile);
		if (screenSize == null) {
			screenSize = new Dimension(0, 0);
		}

		String passwordHTML = null;
		byte[] passwordHTMLBytes = null;

		if (configFile.exists()) {
			VideoUtils.VideoConfig loadConfig = VideoUtils.loadConfig(configFile);

			boolean passwordRequired = loadConfig.hasPassword();

			if (passwordRequired) {
				if (postedPassword != null && postedPassword.equals(new String(loadConfig.passwordBytesUTF8))) {
					System.out.println("[WebDownloadServer] Received correct password for recording. Granting access.");
				} else {
					passwordHTML = HtmlProvider.getHTMLForRecordingPasswordDialog(paramsMap, requestURL, postedPassword != null);
					passwordHTMLBytes = passwordHTML.getBytes("UTF8");
				}
			}
		}

		String htmlPrefix = Templates.recordingsHtmlPrefix;
		String htmlSuffix = Templates.recordingsHtmlSuffix;

		htmlPrefix = htmlPrefix.replace("${ScreenWidth}", "" + screenSize.width);
		htmlPrefix = htmlPrefix.replace("${ScreenHeight}", "" + screenSize.height);

		byte[] prefixBytes = htmlPrefix.getBytes("UTF8");
		byte[] suffixBytes = htmlSuffix.getBytes("UTF8");

		long totalLength = suffixBytes.length + prefixBytes.length + htmlVideoFile.length();

		if (passwordHTML != null) {
			totalLength = passwordHTMLBytes.length;
		}

		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
		}
		if (sendNoCache) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
			}
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
			}
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Length: " + totalLength);
		}

		writeWithoutFlush("HTTP/1.1 200 OK");

		if (sendNoCache) {
			writeWithoutFlush("Cache-Control: no-cache");
			writeWithoutFlush("Pragma: no-cache");
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}
		}

		if (setCookie != null) {
			String[] cookies = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}
		writeWithoutFlush("Content-Type: " + mime);

		if (!head) {
			writeWithoutFlush("Content-Length: " + totalLength);
		} else {
			writeWithoutFlush("Content-Length: 0");
		}

		if (contentDisposition != null) {
			writeWithoutFlush("Content-Disposition: " + contentDisposition);
		}

		writeWithoutFlush("");

		if (!head) {
			if (passwordHTML != null) {
				out.write(passwordHTMLBytes);
			} else {
				out.write(prefixBytes);

				writeFileToOutputStream(htmlVideoFile, out);

				out.write(suffixBytes);
			}
		}

		out.flush();
	}

	/**
	 * The path after 'toolbox-resource/' is '<item>/<resource>[/<sub-path>]', e.g.
	 * 'a1/r2/img/x.png' gives item a1, resource r2 and sub-path '/img/x.png'. A sub-path is
	 * resolved inside the resource folder and refused with 204 when its canonical form leaves that
	 * folder.
	 */
	private void respondToolboxResource(String s, String mime, boolean head, boolean crcRequired) throws IOException {
		System.out.println("[WebDownloaderServer] Request for resource " + s + " received (" + head + ")");
		int toolboxResourceIndex = s.indexOf("toolbox-resource/");

		if (toolboxResourceIndex != -1) {
			s = s.substring(toolboxResourceIndex + "toolbox-resource/".length());

			// Refuse paths that could escape the resource folder
			if (s.contains("..")) {
				respondBad(head);
				return;
			}

			String result[] = s.split("\\/");

			String itemID = result[0];
			String resourceID = result[1];

			int secondIndex = s.indexOf('/');

			if (secondIndex != -1) {
				secondIndex = s.indexOf('/', secondIndex + 1);
			}

			String resourcePath = null;
			if (secondIndex != -1) {
				resourcePath = s.substring(secondIndex);
			}

			File resourceFile = ToolBoxConstants.getResourceFile(itemID, resourceID);

			if (resourcePath != null) {
				File baseFolder = resourceFile.getCanonicalFile();
				resourceFile = new File(resourceFile, resourcePath);

				if (!isWithinFolder(resourceFile.getCanonicalFile(), baseFolder)) {
					respondBad(head);
					return;
				}
			}

			long totalLength = resourceFile.length();

			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
			}
			if (sendNoCache) {
				if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
					Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
				}
				if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
					Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
				}
			}
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
			}
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Content-Length: " + totalLength);
			}

			writeWithoutFlush("HTTP/1.1 200 OK");

			if (sendNoCache) {
				writeWithoutFlush("Cache-Control: no-cache");
				writeWithoutFlush("Pragma: no-cache");
				for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
					if (header.value != null) {
						writeWithoutFlush(header.name + ": " + header.value);
					} else {
						writeWithoutFlush(header.name);
					}
				}
			}

			if (setCookie != null) {
				String[] cookies = setCookie.split(",");
				for (String cooky : cookies) {
					writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
				}
			}
			writeWithoutFlush("Content-Type: " + mime);

			if (!head) {
				writeWithoutFlush("Content-Length: " + totalLength);
			} else {
				writeWithoutFlush("Content-Length: 0");
			}

			if (contentDisposition != null) {
				writeWithoutFlush("Content-Disposition: " + contentDisposition);
			}

			writeWithoutFlush("");

			if (!head) {
				writeFileToOutputStream(resourceFile, out);
			}

			out.flush();
		}

	}

	/**
	 * Compares canonical path strings, adding a separator to the folder so a sibling such as
	 * '/data/res2' does not count as inside '/data/res'.
	 */
	private static boolean isWithinFolder(File canonicalFile, File canonicalFolder) {
		String folderPath = canonicalFolder.getPath();
		String filePath = canonicalFile.getPath();
		if (filePath.equals(folderPath)) {
			return true;
		}
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Writes only the status and headers with the stream's announced length and flushes; the
	 * request processor then writes the body itself.
	 */
	private void respondDatStream(int len, String mime) throws IOException {
		writeWithoutFlush("HTTP/1.1 200 OK");
		if (sendNoCache) {
			writeWithoutFlush("Cache-Control: no-cache");
			writeWithoutFlush("Pragma: no-cache");
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}
		}
		if (setCookie != null) {
			String cookies[] = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}

		writeWithoutFlush("Content-Type: " + mime);
		writeWithoutFlush("Content-Length: " + len);

		if (contentDisposition != null) {
			writeWithoutFlush("Content-Disposition: " + contentDisposition);
		}

		if (myKeepalive != -1) {
			writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
			writeWithoutFlush("Connection: Keep-Alive");
		}

		writeWithoutFlush("");

		out.flush();
	}

	private void respondDat(byte[] dat, String mime, boolean head) throws IOException {
		respondDat(dat, mime, head, 0);
	}

	/**
	 * Header order: status, no-cache and configured headers when sendNoCache is set, cookies,
	 * type, length, Last-Modified when positive, disposition, keep-alive, blank line. Each comma
	 * in setCookie starts a new Set-Cookie line, e.g. 'a=1,b=2' gives two. HEAD or null data gets
	 * Content-Length 0 and no body.
	 */
	private void respondDat(byte[] dat, String mime, boolean head, long lastModified) throws IOException {
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 200 OK");
		}
		if (sendNoCache) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
			}
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
			}
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Length: " + dat.length);
		}

		writeWithoutFlush("HTTP/1.1 200 OK");
		if (sendNoCache) {
			writeWithoutFlush("Cache-Control: no-cache");
			writeWithoutFlush("Pragma: no-cache");
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}
		}

		if (setCookie != null) {
			String cookies[] = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}

		writeWithoutFlush("Content-Type: " + mime);

		if (!head && dat != null) {
			writeWithoutFlush("Content-Length: " + dat.length);
		} else {
			writeWithoutFlush("Content-Length: 0");
		}

		if (lastModified > 0) {
			writeWithoutFlush("Last-Modified: " + sdf.format(new Date(lastModified)));
		}

		if (contentDisposition != null) {
			writeWithoutFlush("Content-Disposition: " + contentDisposition);
		}

		if (myKeepalive != -1) {
			writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
			writeWithoutFlush("Connection: Keep-Alive");
		}

		writeWithoutFlush("");

		if (!head && dat != null) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): (" + dat.length + " bytes of binary data content)");
			}
			out.write(dat);
		}

		out.flush();
	}

	/**
	 * Writes a custom status such as '404 Not Found' with an ASCII body; Content-Length states the
	 * body size even for HEAD, where the body itself is not sent.
	 */
	private void respondString(String first, String s, String mime, boolean head) throws IOException {
		byte[] dat = s.getBytes("ASCII");
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 " + first);
		}
		if (sendNoCache) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Cache-Control: no-cache");
			}
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): Pragma: no-cache");
			}
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Type: " + mime);
		}
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): Content-Length: " + dat.length);
		}

		writeWithoutFlush("HTTP/1.1 " + first);
		if (sendNoCache) {
			writeWithoutFlush("Cache-Control: no-cache");
			writeWithoutFlush("Pragma: no-cache");
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}
		}
		if (setCookie != null) {
			String cookies[] = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}
		writeWithoutFlush("Content-Type: " + mime);
		writeWithoutFlush("Content-Length: " + dat.length);

		if (contentDisposition != null) {
			writeWithoutFlush("Content-Disposition: " + contentDisposition);
		}

		if (myKeepalive != -1) {
			writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
			writeWithoutFlush("Connection: Keep-Alive");
		}

		writeWithoutFlush("");

		if (!head) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): (" + dat.length + " bytes of ASCII text based content)");
			}
			out.write(dat);
		}

		out.flush();
	}

	/**
	 * 401 with a Basic challenge for the given realm; the body is sent unless the request was
	 * HEAD.
	 */
	private void respondAuthenticate(byte[] dat, String mime, boolean head, String realm) throws IOException {
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 401 Authorization Required");
		}
		writeWithoutFlush("HTTP/1.1 401 Authorization Required");
		writeWithoutFlush("WWW-Authenticate: Basic realm=\"" + realm + "\"");

		if (sendNoCache) {
			writeWithoutFlush("Cache-Control: no-cache");
			writeWithoutFlush("Pragma: no-cache");
			for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
				if (header.value != null) {
					writeWithoutFlush(header.name + ": " + header.value);
				} else {
					writeWithoutFlush(header.name);
				}
			}
		}

		if (setCookie != null) {
			String cookies[] = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}

		writeWithoutFlush("Content-Type: " + mime);
		writeWithoutFlush("Content-Length: " + dat.length);

		if (myKeepalive != -1) {
			writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
			writeWithoutFlush("Connection: Keep-Alive");
		}

		writeWithoutFlush("");

		if (!head) {
			if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
				Debugger.info("RESPONSE (" + myid + "): (" + dat.length + " bytes of binary data content)");
			}
			out.write(dat);
		}

		out.flush();
	}

	/**
	 * 302 with an empty body; the no-cache headers are always sent here, regardless of
	 * sendNoCache.
	 */
	private void respondRedirect(String location) throws IOException {
		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): HTTP/1.1 302 Found");
		}

		writeWithoutFlush("HTTP/1.1 302 Found");
		writeWithoutFlush("Cache-Control: no-cache");
		for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
			if (header.value != null) {
				writeWithoutFlush(header.name + ": " + header.value);
			} else {
				writeWithoutFlush(header.name);
			}
		}

		writeWithoutFlush("Pragma: no-cache");
		for (ServerConfig.HTTPHeader header : ServerConfig.get().httpHeaders) {
			if (header.value != null) {
				writeWithoutFlush(header.name + ": " + header.value);
			} else {
				writeWithoutFlush(header.name);
			}
		}

		if (setCookie != null) {
			String cookies[] = setCookie.split(",");
			for (String cooky : cookies) {
				writeWithoutFlush("Set-Cookie: " + cooky + "; Path=/");
			}
		}

		writeWithoutFlush("Location: " + location);
		writeWithoutFlush("Content-type: text/html");
		writeWithoutFlush("Content-length: 0");

		if (myKeepalive != -1) {
			writeWithoutFlush("Keep-Alive: timeout=" + myKeepalive);
			writeWithoutFlush("Connection: Keep-Alive");
		}

		writeWithoutFlush("");

		out.flush();
	}

	private void respondBad(boolean head) throws IOException {
		// No content response
		respondString("204 No Content", "", "text/html", head);
	}

	/**
	 * 404 with a short text body, used both for missing files and for paths refused without saying
	 * so.
	 */
	private void respondNotFound(boolean head) throws IOException {
		respondString("404 Not Found", "404 - Page Not Found", "text/html", head);
	}

	private void respondForbidden(boolean head) throws IOException {
		respondString("403 Forbidden", "403 - Forbidden", "text/html", head);
	}

	/**
	 * Reads one line through StreamUtils; on the first call only, the initial bytes are put in
	 * front as ASCII, e.g. initial 'GE' and a read line 'T / HTTP/1.1' give 'GET / HTTP/1.1'.
	 */
	private String nextLine() throws IOException {
		String s = StreamUtils.readLine(in, null);

		if (initial != null) {
			s = new String(initial, "ASCII") + s;
			initial = null;
		}

		return s;
	}

	/**
	 * Appends CRLF and writes ASCII bytes into the buffered stream; the respond methods flush
	 * after the last header or body byte.
	 */
	private void writeWithoutFlush(String str) throws IOException {
		str += "\r\n";
		out.write(str.getBytes("ASCII"));

		if (CentralDebugging.WS_VERBOSE_REQUESTS && LOCAL_VERBOSE) {
			Debugger.info("RESPONSE (" + myid + "): " + str);
		}
	}

	/**
	 * Signals that a page requested over plain HTTP should move to HTTPS; processNow catches it
	 * and sends a 302.
	 */
	class RedirectException extends Exception {
	}

	/**
	 * Throws only on a non-TLS connection with forwardToHTTPS on and a mime type in
	 * MIME_TYPES_OPTION_FORWARD_SSL.
	 */
	private void checkHTTPSRedirect(String mime) throws RedirectException {
		if (!isSsl) {
			if (ServerConfig.get().forwardToHTTPS) {
				for (String forwardedMimeType : MIME_TYPES_OPTION_FORWARD_SSL) {
					if (mime.equals(forwardedMimeType)) {
						throw new RedirectException();
					}
				}
			}
		}
	}
}
