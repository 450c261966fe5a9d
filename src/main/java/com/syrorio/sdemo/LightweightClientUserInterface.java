/*
 * Serves a remote-desktop session to a plain web browser: it answers HTTP queries with a generated
 * session page, PNG tiles, polled update lists, remote file listings and downloads, and turns
 * control queries into key, mouse and setting calls on the Controller. Screen PNGs arrive through
 * setScreenPng and are kept in a fixed grid of 128-pixel tiles, each stamped from a logical
 * counter under LOCK. The page polls with the last counter it saw and gets every tile stamped at
 * or after it, plus pointer position and a refresh generation. setScreenSize rebuilds the grid and
 * bumps that generation so open pages reload.
 */
package com.syrorio.sdemo;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.controller.IgnoredCommandResponseListener;
import com.syrorio.sdesktop.common.FileTransferStats;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.HttpResponsePrinter;
import com.syrorio.shelp.proxy.MimeTypes;
import com.syrorio.shelp.proxy.ServerLanguageCollection;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.TechPermissionsHandler;
import com.syrorio.shelp.proxy.WebDownloadServer;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.syrorio.utils.keyhandling.KeysList;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.sound.sampled.Mixer;
import javax.swing.JFrame;
import javax.swing.text.StyledDocument;

import utils.files.RemoteFile;
import valriza.message.Message;
import utils.osstats.types.SessionInfo;
import utils.progtools.URIUtil;
import utils.site.StringEscaper;
import utils.stream.StreamUtils;
import utils.string.StringToAscii;
import utils.string.StringUtil;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.png.PngEncoder;

/**
 * Implements the client UI interface for browser sessions; most interface callbacks are empty
 * here, and the working parts are handleQuery, the tile store fed by setScreenPng and
 * setScreenSize, and the permission and password hand-offs.
 */
public class LightweightClientUserInterface implements ClientUserInterface {
	
	/**
	 * Counters shared with FileDownloader, which adds each received chunk's length to them; the
	 * same instance is returned by getFileTransferStats.
	 */
	private FileTransferStats fileTransferStats = new FileTransferStats();
	
	/**
	 * Padding and margin in pixels around the tile table in the generated page; the constructor
	 * sets it to 0 in demo mode, and updateMousePointer subtracts it from the table width so the
	 * pointer scale matches the tiles alone.
	 */
	private int PAD = 70;

	/**
	 * Modifier names that the page's clearModKeys checks one by one, through elements whose id is
	 * mod_control_ plus the name, to release latched modifiers.
	 */
	private static final String[] MODIFIERS = new String[] { "VK_SHIFT", "VK_CONTROL", "VK_ALT", "VK_ALT_GRAPH", "VK_META" };
	
	private final static boolean TEST_LIMIT_TO_TOPLEFT = false;
	private final static boolean TEST_BROWSER_SPEED = false;
	
	private final static boolean COUNT_ONLOADS = true;
	
	/**
	 * Edge length in pixels of one screen tile; setScreenPng divides incoming coordinates by it
	 * and setScreenSize derives the grid from it.
	 */
	private static final int CHUNK = 128;
	
	/**
	 * URL path used in every generated link and request: demo in demo mode, otherwise mobile.
	 */
	private final String page;
	
	/**
	 * Logical clock for tiles: setScreenPng stamps a tile with the current value and then
	 * increments it, and every update reply reports the current value so the page sends it back as
	 * its next t parameter.
	 */
	private long logicalTimestamp = 0;
	/**
	 * Generation counter written into the page at render time and repeated at the end of every
	 * update; when the page sees a different value it reloads itself, so bumping it forces a fresh
	 * layout after a grid change or a permission grant.
	 */
	private int screenRefresh = 0;
	
	/**
	 * Guards pngs, indices, the stamping of logicalTimestamp and the shared changed buffer, so a
	 * poll never sees a tile's bytes and stamp from different writes.
	 */
	private final Object LOCK = new Object();
	/**
	 * Stamp per slot for the tile in pngs at the same index; slots are numbered x +
	 * y*numberOfChunksWide, so the grid can hold at most 24*64 = 1536 tiles, e.g. a 1920x1080
	 * screen uses 15*9 = 135 of them.
	 */
	private final long[] indices = new long[24*64];
	/**
	 * Latest bytes per tile slot, null until that tile first arrives; both update scans stop at
	 * the first null slot, so tiles after a gap are not sent until the gap is filled.
	 */
	private final Object[] pngs = new Object[24*64];
	
	/**
	 * Remote pointer position reported in every update trailer; setPointerLocation writes it only
	 * while viewing is allowed.
	 */
	private int pointerX;
	private int pointerY;
	
	private long[] test_indices;
	private boolean test_on;
	
	/**
	 * Tile grid size computed in setScreenSize by rounding the screen size up to whole tiles; both
	 * stay 0 until that first runs.
	 */
	private int numberOfChunksWide;
	private int numberOfChunksHigh;
	
	/**
	 * Pixel size of the final column and row when the screen size is not a multiple of CHUNK, or 0
	 * when it divides exactly, in which case the page uses full-size tiles there too.
	 */
	private int widthLastChunk;
	private int heightLastChunk;
	
	private int widthFirstChunk;
	private int heightFirstChunk;
	
	/**
	 * Poll interval in milliseconds given to the page at render time and again in every update
	 * trailer, so a different value reaches open pages on their next poll.
	 */
	private final int queryEveryMs = 200;
	
	/**
	 * Remote screen rectangle, replaced by setScreenSize; the grid counts are only computed there,
	 * not from this initial rectangle.
	 */
	private Rectangle screenSize = new Rectangle(0, 0, 10, 10);
	
	private final Controller con;
	
	/**
	 * Either &mach= plus the machine given to the constructor, or empty, so it can be appended as
	 * is to every generated query string.
	 */
	private final String machineOrEmpty;
	
	private final String sessionName;
	/**
	 * Session name escaped once at construction; this escaped form is what every generated URL and
	 * script string uses.
	 */
	private final String escapedSessionName;
	
	/**
	 * A 1x1 PNG encoded at construction and returned for tile requests that have no data or no
	 * view permission.
	 */
	private final byte[] blackPng;
	
	private final boolean isDemo;
	
	/**
	 * Template cache shared by all instances: the body HTML cut into begin, mid and end around its
	 * two markers, the header and the CSS, together with the body file and its last-modified time
	 * used to notice edits.
	 */
	private static final Object controls_LOCK = new Object();
	private static long controls_checked = 0;
	private static long controls_modified = 0;
	private static String controls_begin;
	private static String controls_mid;
	private static String controls_end;
	private static String controls_header;
	private static String controls_css;
	private static File controls_file;
	
	/**
	 * Turns every run of backslashes into exactly two backslashes and copies all other characters
	 * unchanged, e.g. a\b and a\\\b (three) both become a\\b; encodeFtp relies on this so that
	 * each run collapses to one encoded separator.
	 */
	private static String escapeFtp(String ftppath) {
		boolean backslash = false;
		StringBuilder sb = new StringBuilder();
		char[] chars = ftppath.toCharArray();
		for (char c : chars) {
			if (c == '\\') {
				if (backslash == false) {
					sb.append('\\');
					sb.append('\\');
				}
				backslash = true;
			}
			else {
				backslash = false;
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String encodeUrl(String s) {
		return s == null ? null : URIUtil.urlEncodeSingleURLQueryKeyValue(s);
	}
	
	/**
	 * URL-encodes a remote path so that each backslash run ends as a single %5C: e.g. x\\y (two
	 * backslashes) stays x\\y after escapeFtp, is encoded to x%5C%5Cy, and the replace folds it to
	 * x%5Cy.
	 */
	private static String encodeFtp(String ftppath) {
		return encodeUrl(escapeFtp(ftppath)).replace("%5C%5C", "%5C");
	}
	
	/**
	 * Rechecks the templates at most once every 15 seconds for the whole process; initStatic then
	 * reloads only if the body file's modification time changed.
	 */
	private static void reloadStaticHtml() {
		if (System.currentTimeMillis()-controls_checked > 15000) {
			controls_checked = System.currentTimeMillis();
			initStatic();
		}
	}
	
	/**
	 * Resolves the path through WebDownloadServer.findLocalFile and decodes the whole file as
	 * UTF-8.
	 */
	private static String readFileAsString(String path) throws IOException {
		File targetFile = WebDownloadServer.findLocalFile(path);
		return new String(StreamUtils.readAll(new FileInputStream(targetFile)), "UTF8");
	}
	
	/**
	 * Loads the templates when none are cached or the body file's modification time differs. The
	 * body is cut at REPLACEME_TEXTINPUT and REPLACEME_CONTROLS with both markers dropped:
	 * controls_begin ends before the first, controls_mid lies between them and controls_end
	 * follows the second, and produceSimpleTable inserts its own markup at those two places.
	 */
	private static void initStatic() {
		// Fast path checked outside the lock; controls_file is only read once controls_begin is
		// set, and controls_file is assigned before controls_begin in the block below.
		if (controls_begin != null && controls_file.lastModified() == controls_modified) return;
		synchronized(controls_LOCK) {
			// Any exception inside is swallowed, so fields assigned before a failing step keep
			// their new values and the rest keep their old ones.
			try {
				controls_file = WebDownloadServer.findLocalFile("lightweightfiles/html/deployLightweightBody.html");
				controls_modified = controls_file.lastModified();
				String whole = readFileAsString("lightweightfiles/html/deployLightweightBody.html");
				int index1st = whole.indexOf("REPLACEME_TEXTINPUT");
				int index2nd = whole.indexOf("REPLACEME_CONTROLS");
				int len1 = "REPLACEME_TEXTINPUT".length();
				int len2 = "REPLACEME_CONTROLS".length();
				controls_begin = whole.substring(0, index1st);
				controls_mid = whole.substring(index1st+len1, index2nd);
				controls_end = whole.substring(index2nd+len2);
				controls_header = readFileAsString("lightweightfiles/html/deployLightweightHeader.html");
				controls_css = readFileAsString("lightweightfiles/css/quanevik_session.css");
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Fixes the URL page, the machine fragment and the padding by mode, loads the shared templates
	 * and prepares the escaped name and the black tile. The Controller may be null, as main shows;
	 * setScreenSize checks for that, while the request handlers call it directly and need a real
	 * one.
	 */
	public LightweightClientUserInterface(Controller con, String name, String machine, boolean isDemo) {
		this.con = con;
		this.sessionName = name;
		this.isDemo = isDemo;
        
		if (isDemo) {
			page = "demo";
		}
		else {
			page = "mobile";
		}
		
		if (machine != null) machineOrEmpty = "&mach="+machine;
		else machineOrEmpty = "";
		
		// Demo pages draw the tile table with no margin or padding.
		if (isDemo) PAD = 0;
		
		initStatic();
		escapedSessionName = StringEscaper.escapeToJavascriptString(sessionName);
		
		PngEncoder png = new PngEncoder();
		// A 1x1 image built from three bytes of pixel data, served in place of any tile that
		// cannot be shown.
		this.blackPng = png.encode(1, 1, new byte[]{ 70, 70, 70});
		
	}
	
	/**
	 * Row-major slot number, e.g. tile (3,2) in a grid 8 wide is slot 19; pngs and indices are
	 * both indexed by it.
	 */
	private int getMapIndex(int x, int y) {
		return x+y*numberOfChunksWide;
	}
	
	/**
	 * File browsing and downloads need a permissions handler that allows control and whose
	 * permissions allow file transfer; when this is false handleQuery skips those branches and
	 * falls through to the later ones.
	 */
	private boolean canUseFileTransfer() {
		return techPermissionsHandler != null
				&& techPermissionsHandler.canControl()
				&& techPermissionsHandler.getPermissions().canUseFileTransfer();
	}
	
	/**
	 * Tile id used for img ids in the page and for the z query, e.g. (3,2) gives 302; handleQuery
	 * splits it back with /100 and %100, so it only round-trips while the row number is below 100.
	 */
	private int getKey(int x, int y) {
		return x*100+y;
	}
	
	/**
	 * Cache of the ASCII bytes of each tile id so update replies do not re-encode the same keys;
	 * it has its own lock, and entries are never removed, so it holds at most one entry per tile
	 * id seen.
	 */
	private final Object keyBytes_LOCK = new Object();
	private final HashMap<Integer,byte[]> keyBytes = new HashMap<Integer,byte[]>();
	private byte[] getKeyBytes(int x, int y) {
		Integer key = new Integer(getKey(x, y));
		byte[] tmp;
		synchronized(keyBytes_LOCK) {
			tmp = keyBytes.get(key);
			if (tmp == null) {
				tmp = StringToAscii.stringToAsciiBytes(key.toString());
				keyBytes.put(key, tmp);
			}
		}
		return tmp;
	}
	
	/**
	 * Appends one file-browser row with an icon and a linked caption spanning two columns; the
	 * whole cell also navigates on click. white picks the row background, and callers flip it
	 * after each row to alternate stripes.
	 */
	private void ftpAppendLink(StringBuffer sb, String link, String name, String image, boolean white) {
		if (white)
			sb.append("\n<tr style='background-color: #FFFFFF'>");
		else
			sb.append("\n<tr style='background-color: #DDDDDD'>");
		sb.append("\n<td valign='middle'>");
		sb.append("\n<img border='0' src='"); sb.append(image); sb.append("'>");
		sb.append("\n</td>");
		sb.append("\n<td width='99%' valign='middle' colspan='2'");
		sb.append(" onclick='location.href=\"").append(link).append("\";' ");
		sb.append(">");
    	sb.append("\n<h3 style='display:inline'><a href='"); sb.append(link); sb.append("'>").append(name).append("</a></h3>");
		sb.append("\n</td>");
	    sb.append("\n</tr>");
	}
	
	/**
	 * Appends a row for a volume, folder or file. A null prefix makes a heading row with the
	 * transfer icon and an unlinked h2 caption. Otherwise the name links to ftp= for folders or
	 * download= for files, carrying prefix+name through encodeFtp, e.g. prefix /home/ and name
	 * a.txt give the path /home/a.txt.
	 */
	private void ftpAppendElement(String language, StringBuffer sb, String prefix, String name, boolean folder, long size, boolean white) {
		
		// A name starting with |D:| is treated as a folder whatever the flag says, and the marker
		// is removed before the name is shown or linked.
		if (name.startsWith("|D:|")) {
			folder = true;
			name = name.substring("|D:|".length());
		}
		
		if (white)
			sb.append("\n<tr style='background-color: #FFFFFF'>");
		else
			sb.append("\n<tr style='background-color: #DDDDDD'>");
		sb.append("\n<td valign='middle'>");
		sb.append("\n<img border='0' src='");
		if (prefix == null)
			sb.append("lightweightfiles/filetransfer.png");
		else {
			if (folder) {
				sb.append("lightweightfiles/folder.png");
			}
			else {
				sb.append("lightweightfiles/file.png");
			}
		}
		sb.append("'>");
		sb.append("\n</td>");
		// A negative size omits the size cell; the name cell then spans two columns so the rows
		// stay aligned.
		if (size >= 0) {
			sb.append("\n<td valign='middle'>");
			sb.append(DataSizeFormatter.INSTANCE.getFormattedSize(size));
			sb.append("&nbsp;&nbsp;");
	    	sb.append("\n</td>");
		}
		String link = page+"?language="+language+"&name="+escapedSessionName+machineOrEmpty+"&"+(folder ? "ftp=" : "download=")+encodeFtp(prefix+name);
		if (size < 0) {
			sb.append("\n<td width='99%' valign='middle' colspan='2' ");
		}
		else {
			sb.append("\n<td width='99%' valign='middle' ");
		}
		sb.append(" onclick='location.href=\"").append(link).append("\";' ");
		sb.append(">");
		if (prefix == null)
	    	sb.append("\n<h2 style='display:inline'>").append(MobileQueryHandler.escapeHtml(name)).append("</h2>");		
		else {
			if (folder) {
		    	sb.append("\n<h3 style='display:inline'><a href='"); sb.append(link); sb.append("'>").append(MobileQueryHandler.escapeHtml(name)).append("</a></h3>");
			}
			else {
		    	sb.append("\n<h3 style='display:inline'><a href='"); sb.append(link); sb.append("'>").append(MobileQueryHandler.escapeHtml(name)).append("</a></h3>");
			}
		}
		sb.append("\n</td>");
	    sb.append("\n</tr>");
	}
	
	/**
	 * Streams one remote file into an HTTP response: getLength reports the size fetched at
	 * construction, cast to int, and writeData stores the output stream and starts an immediate
	 * file get, whose callbacks write each chunk into that stream and flush it when the transfer
	 * finishes.
	 */
	private class FileDownloader implements HttpResponsePrinter, ImmediateFileTransferListener {

		/**
		 * Size from con.getFileSize at construction; setFileLength leaves it untouched when the
		 * transfer reports a size.
		 */
		long len = -1;
		OutputStream out;
		final String remotedir;
		final String remotefile;
		
		public FileDownloader(long len, String remotedir, String remotefile) {
			this.len = len;
			this.remotedir = remotedir;
			this.remotefile = remotefile;
		}

		public int getLength() {
			if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) System.out.println("[LightweightFileTransfer] Returned file length of "+(int)len);
			return (int) len;
		}

		/**
		 * The stream must be stored before the get starts because the transfer callbacks write to
		 * it; the shared counter is also bumped by one here before any data arrives.
		 */
		public void writeData(OutputStream out) throws IOException {
			this.out = out;
			if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) System.out.println("[LightweightFileTransfer] Starting up immediate file transfer and writing data...");
			fileTransferStats.totalBytesTransferred++;
			con.doImmediateFileGet(remotedir, remotefile, this);
		}

		/**
		 * Counts every chunk into the shared stats before writing; a write failure is swallowed,
		 * so later chunks are still offered to the same stream.
		 */
		public void fileDataReceived(byte[] dat) {
			fileTransferStats.totalBytesTransferred += dat.length;
			try {
				if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) System.out.println("[LightweightFileTransfer] Writing "+dat.length);
				out.write(dat);
			} catch (IOException e) {}
		}

		/**
		 * Flushes the response once the transfer reports completion.
		 */
		public void finished() {
			try {
				if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) System.out.println("[LightweightFileTransfer] Transfer complete");
				out.flush();
			} catch (IOException e) {}
		}

		public void setFileLength(long len) {}
	}
	
	private final Object CONTROL_REQUEST_LOCK = new Object();
	/**
	 * Sends a permission request naming the technician, then blocks the calling request thread for
	 * up to 60 seconds until ControlResponseListener notifies CONTROL_REQUEST_LOCK. Any failure,
	 * e.g. techUser not yet set by setTechUser, is printed and the call returns normally.
	 */
	private void requestControl() {
		try {
			con.sendPermissionsRequest(Language.get("NORTH_PANEL_CONTROL_TITLE"), techUser.getDisplayName()+" "+Language.get("NORTH_PANEL_CONTROL_MESSAGE"), new ControlResponseListener());
			synchronized(CONTROL_REQUEST_LOCK) {
				try {CONTROL_REQUEST_LOCK.wait(60000);} catch (InterruptedException x) {}
			}
		}
		catch (Throwable t) {t.printStackTrace();}
	}
	
	/**
	 * Handles the reply to requestControl, reading the answer as the message's first boolean. On
	 * approval it grants control and view, re-stamps all tiles so the next poll resends them, and
	 * bumps screenRefresh so the page reloads with the control buttons; in every case it wakes the
	 * waiting request.
	 */
	private class ControlResponseListener implements CommandResponseListener {
		public void response(Message m) {
			System.out.println("[LightweightClientUserInterface] Got control request response.");
			boolean result = m.getAsBoolean(0);
			if (result) {
				techPermissionsHandler.requestControlApproved();
				techPermissionsHandler.requestScreenApproved();
				forceClientToUpdateScreen();
				screenRefresh++;
			}
			synchronized(CONTROL_REQUEST_LOCK) {
				CONTROL_REQUEST_LOCK.notify();
			}
		}
	}
	
	private final Object SCREEN_REQUEST_LOCK = new Object();
	/**
	 * Same hand-off as requestControl but asking for view only, waiting up to 60 seconds on
	 * SCREEN_REQUEST_LOCK.
	 */
	private void requestScreen() {
		try {
			con.sendPermissionsRequest(Language.get("NORTH_PANEL_CONTROL_TITLE"), techUser.getDisplayName()+" "+Language.get("NORTH_PANEL_SCREEN_MESSAGE"), new ScreenResponseListener());
			synchronized(SCREEN_REQUEST_LOCK) {
				try {SCREEN_REQUEST_LOCK.wait(60000);} catch (InterruptedException x) {}
			}
		}
		catch (Throwable t) {t.printStackTrace();}
	}
	
	/**
	 * On approval grants view only, then forces a full resend and a page reload as the control
	 * listener does; it always wakes the waiting request.
	 */
	private class ScreenResponseListener implements CommandResponseListener {
		public void response(Message m) {
			System.out.println("[LightweightClientUserInterface] Got screen request response ["+m+"].");
			boolean result = m.getAsBoolean(0);
			if (result) {
				techPermissionsHandler.requestScreenApproved();
				forceClientToUpdateScreen();
				screenRefresh++;
			}
			synchronized(SCREEN_REQUEST_LOCK) {
				SCREEN_REQUEST_LOCK.notify();
			}
		}
	}
	
	/**
	 * Sentinel returned for the CAD key name; it is negative, so no VK_ constant shares it and the
	 * combos handler can tell it apart.
	 */
	private final int CAD_SPECIAL = -999999;
	/**
	 * Click mode chosen from the page; each flag changes what the next click query sends.
	 * rightClick and doubleClick apply to one click, while leftDragBegin turns into leftDragEnd so
	 * a drag takes two clicks, press then release.
	 */
	private boolean rightClick = false;
	private boolean doubleClick = false;
	private boolean leftDragBegin = false;
	private boolean leftDragEnd = false;
	private static final boolean CONTROLS_ROUND_BORDER = true;
	/**
	 * Maps a combo key name to a KeyEvent code: the name is upper-cased and trimmed, short forms
	 * and platform key names map to fixed codes, CAD returns CAD_SPECIAL, and anything else is
	 * looked up by reflection as the VK_ field of that name, e.g. F5 gives KeyEvent.VK_F5. Unknown
	 * names, including an empty one, return 0.
	 */
	private int getKeyCodeForName(String name) {
		name = name.toUpperCase();
		name = name.trim();
		if (name.equals("CTRL")) return KeyEvent.VK_CONTROL;
		if (name.equals("RETURN")) return KeyEvent.VK_ENTER;
		if (name.equals("ESC")) return KeyEvent.VK_ESCAPE;
		if (name.equals("SHFT")) return KeyEvent.VK_SHIFT;
		if (name.equals("BACK")) return KeyEvent.VK_BACK_SPACE;
		if (name.equals("PRSCR")) return KeyEvent.VK_PRINTSCREEN;
		if (name.equals("PRTSCR")) return KeyEvent.VK_PRINTSCREEN;
		if (name.equals("WIN")) return KeyEvent.VK_META;
		if (name.equals("WINDOWS")) return KeyEvent.VK_META;
		if (name.equals("APPLE")) return KeyEvent.VK_META;
		if (name.equals("LINUX")) return KeyEvent.VK_META;
		if (name.equals("DEL")) return KeyEvent.VK_DELETE;
		if (name.equals("PGUP") || name.equals("PAGEUP")) return KeyEvent.VK_PAGE_UP;
		if (name.equals("PGDOWN") || name.equals("PGDN") || name.equals("PAGEDOWN")) return KeyEvent.VK_PAGE_DOWN;
		if (name.equals("DEL")) return KeyEvent.VK_DELETE;
		if (name.equals("CAD")) return CAD_SPECIAL;
		try {
			System.out.println("[MobileUI] No key found for combo entry '"+name+"'");
			return ((Number) KeyEvent.class.getDeclaredField("VK_"+name).get(null)).intValue();
		}
		catch (Exception x) {
			return 0;
		}
	}
	
	/**
	 * Single entry point for every browser request, chosen by which parameter is present, in this
	 * order: z for a tile image, download, ftp for the file browser, t for an update poll, control
	 * for input or settings, and otherwise the full page. A request carrying several of these is
	 * handled by the first that matches.
	 */
	public HttpResponse handleQuery(HashMap paramsMap) {
		String image = (String) paramsMap.get("z");
		if (image != null) {
			// The id is x*100+y, so 302 decodes to column 3, row 2; the resulting slot must lie
			// inside the 1536-slot arrays.
			int key = Integer.parseInt(image);
			int x = key / 100;
			int y = key % 100;
			int index = getMapIndex(x, y);
			
			byte[] dat = (byte[]) pngs[index];
			// Tiles that have not arrived, or a session without view permission, get the black 1x1
			// image so the img element still loads.
			if (dat != null && techPermissionsHandler.canView()) {
				return new HttpResponse(dat, "image/png");
			} else {
				return new HttpResponse(blackPng, "image/png");
			}
		}
		
		String download = (String) paramsMap.get("download");
		String ftp = (String) paramsMap.get("ftp");
		if (download != null && canUseFileTransfer()) {
			// The attachment is named after the text past the last remote separator.
			String filename = download.substring(download.lastIndexOf(con.getRemoteSeparator().charAt(0))+1);
			String mime = MimeTypes.getMimeTypeFor(filename);
			HttpResponse resp = new HttpResponse("", mime, ServerLanguageCollection.isUTF8(paramsMap));
			// An attachment disposition makes the browser save the body under that file name
			// instead of showing it.
			resp.contentDisposition = "attachment; filename="+filename+";";
			
			int index = download.lastIndexOf(con.getRemoteSeparator().charAt(0));
			String remotedir = download.substring(0, index+1);
			String remotefile = download.substring(index+1);
			
			if (CentralDebugging.LIGHTWEIGHT_FILE_TRANSFER) System.out.println("[LightweightFileTransfer] Asked to transfer file "+remotedir+" -- "+remotefile);
			
			// The body is streamed later by FileDownloader; the size is fetched now so the
			// response length is known before any data flows.
			resp.printer = new FileDownloader(con.getFileSize(remotedir+remotefile), remotedir, remotefile);
			return resp;
		}
		
		// Builds a standalone HTML listing. An empty ftp value lists volumes; any other value is a
		// remote folder, listed with subfolders first and then files, each group in FileEntry's
		// sort order, and the white flag flipped after every row.
		if (ftp != null && canUseFileTransfer()) {
			StringBuffer sb = new StringBuffer();
			sb.append("\n<html>");
			sb.append("\n<head>");
			sb.append("\n<title>QuaneVik</title>");
			sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
			sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
			sb.append("\n</head>");
			sb.append("\n<body style='font-family: sans-serif'>");
			
			String language = encodeUrl((String) paramsMap.get("language"));
			
			sb.append("\n<table border='0' cellspacing='0' cellpadding='3' width='100%'>");
			String prefix = "";
			
			boolean white = true;
			
			boolean displayFolderContents = true;
			
			ftp = ftp.trim();
			// Empty path: show all volumes, except when the only volume is /, in which case the
			// listing goes straight to the root folder.
			if (ftp.length() == 0) {
				displayFolderContents = false;
				FTPVolume[] volumes = con.getRemoteVolumes();
				Arrays.sort(volumes);
				if (volumes.length == 1 && volumes[0].path.equals("/")) {
					ftp = "/";
					displayFolderContents = true;
				}
				if (!displayFolderContents) {
					ftpAppendElement(language, sb, null, ServerLanguageCollection.getString(language, "ALL_VOLUMES"), true, -1L, white);
					white = !white;
					ftpAppendLink(sb, page+"?language="+language+"&name="+escapedSessionName+machineOrEmpty, "("+ServerLanguageCollection.getString(language, "BACK_TO_SCREEN")+")", "lightweightfiles/backtoscreen.png", white);
					white = !white;
					// prefix is still empty here, so each volume link carries just the volume path
					// as its ftp value.
					for (FTPVolume volume : volumes) {
						ftpAppendElement(language, sb, prefix, volume.path, true, -1L, white);
						white = !white;
					}
				}
			}
			
			if (displayFolderContents) {
				// prefix is the folder plus one separator, except for a one-character path such as
				// / which already is one; e.g. /home gives /home/ and / stays /.
				prefix = ftp;
				if (ftp.length() != 1) prefix = prefix+con.getRemoteSeparator();
				// The parent is the text before the last separator: /home/u gives /home, and /home
				// gives the empty string, whose link leads back to the volume list.
				String parent = ftp;
				try {			
					parent = parent.substring(0, parent.lastIndexOf(con.getRemoteSeparator().charAt(0)));
				}
				catch (StringIndexOutOfBoundsException x) { /* No separator in the path: keep it as the parent */ }
				
				ftpAppendElement(language, sb, null, ftp, true, -1L, white);
				white = !white;
				
				ftpAppendLink(sb, page+"?language="+language+"&name="+escapedSessionName+machineOrEmpty, "("+ServerLanguageCollection.getString(language, "BACK_TO_SCREEN")+")", "lightweightfiles/backtoscreen.png", white);
				white = !white;
				
				// The root / gets no parent row.
				if (!ftp.equals("/")) {
					parent = StringUtil.stripTrailing(parent, "\\");
					ftpAppendLink(sb, page+"?language="+language+"&name="+escapedSessionName+machineOrEmpty+"&ftp="+encodeFtp(parent), "("+ServerLanguageCollection.getString(language, "PARENT_FOLDER_CAPS")+")", "lightweightfiles/parent.png", white);
					white = !white;
				}
				// RemoteFile gets the folder and whether the remote side separates paths with
				// backslashes; the returned entries are sorted in place before both passes below.
				FileEntry[] fents = con.getRemoteDir(new RemoteFile(new File(ftp), con.getRemoteSeparator().equals("\\")));
				Arrays.sort(fents);
				// Two passes over the same sorted array put all folders above all files.
				for (FileEntry fent : fents) if (fent.folder) { ftpAppendElement(language, sb, prefix, fent.name, fent.folder, fent.size, white); white = !white; }
				for (FileEntry fent : fents) if (!fent.folder) { ftpAppendElement(language, sb, prefix, fent.name, fent.folder, fent.size, white); white = !white; }
			}
			sb.append("\n</table>");
			sb.append("\n</body>");
			sb.append("\n</html>");
			return new HttpResponse(sb.toString(), "text/html");
		}
		
		// t is the logical timestamp the page got in its previous update; the reply lists tiles
		// stamped at or after it.
		String timestamp = (String) paramsMap.get("t");
		if (timestamp != null) {
			return produceChangedUpdates(Long.parseLong(timestamp));
		}
		
		String control = (String) paramsMap.get("control");
		if (CentralDebugging.MOBILE_PRINT_CONTROLS) System.out.println("CONTROL: "+control);
		// In demo mode every control value is accepted without effect and still answered with the
		// same small XML body.
		if (control != null) {
			if (!isDemo) {
				// Closing and terminating are attempted separately so a failure in the first does
				// not skip the second.
				if (control.equals("terminate")) {
					try {con.closeConnection();} catch (Throwable t) {}
					try {con.terminate();} catch (Throwable t) {}
				}
				else if (control.equals("requestcontrol")) {
					requestControl();
				}
				else if (control.equals("requestscreen")) {
					requestScreen();
				}
				else if (control.equals("fullcolor")) {
					con.setColour(true);
					con.setColourDepth(255);
					con.requestScreenResend();
				}
				else if (control.equals("mediumcolor")) {
					con.setColour(true);
					con.setColourDepth(8);
					con.requestScreenResend();
				}
				else if (control.equals("blackandwhite")) {
					con.setColour(false);
					con.setColourDepth(8);
				}
				else if (techPermissionsHandler.canControl()) {
					if (control.equals("cad")) {
						con.sendControlAltDelete();
					}
					else if (control.equals("hw_on")) {
						con.setUseHardwareAcceleration(true);
					}
					else if (control.equals("hw_off")) {
						con.setUseHardwareAcceleration(false);
					}
					else if (control.equals("clearclicks")) {
						rightClick = false;
						doubleClick = false;
						leftDragBegin = false;
					}
					else if (control.equals("rightclick")) {
						rightClick = true;
						doubleClick = false;
						leftDragBegin = false;
					}
					else if (control.equals("doubleclick")) {
						doubleClick = true;
						rightClick = false;
						leftDragBegin = false;
					}
					else if (control.equals("leftdrag")) {
						leftDragBegin = true;
						doubleClick = false;
						rightClick = false;
					}
					else if (control.equals("combos")) {
						String inputText = (String) paramsMap.get("inputtext");
						if (CentralDebugging.MOBILE_PRINT_INPUT) System.out.println("Combos: "+inputText);
						inputText = inputText.trim().toUpperCase();
						String[] combos = inputText.split(",");
						for (String combo : combos) {							
							ArrayList<Integer> codes = new ArrayList<Integer>();
							boolean ctrl = false;
							boolean alt = false;
							boolean del = false;
							String[] keys = combo.split(" ");
							for (String key : keys) {
								int code = getKeyCodeForName(key);
								if (code == CAD_SPECIAL) {
									ctrl = true;
									alt = true;
									del = true;
								}
								if (code == KeyEvent.VK_CONTROL) ctrl = true;
								if (code == KeyEvent.VK_ALT) alt = true;
								if (code == KeyEvent.VK_DELETE) del = true;
								// Every code goes into the list, including 0 for names that did
								// not resolve and the CAD sentinel.
								codes.add(code);
							}
							if (ctrl && alt && del) {
								con.sendControlAltDelete();
							}
							else {
								for (Integer code : codes) con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, true));
								for (Integer code : codes) con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, false));
							}
						}
						// Buffered key requests are flushed once, after all combos have been
						// queued.
						con.flushAllBufferedKeys();
					}
					else if (control.equals("typing")) {
						String inputText = (String) paramsMap.get("inputtext");
						if (CentralDebugging.MOBILE_PRINT_INPUT) System.out.println("Typing: "+inputText);
						// Each character is sent and flushed on its own, so the text reaches the
						// remote side one character at a time.
						for (char c : inputText.toCharArray()) {
							con.sendKeyRequest(KeyRequest.getKeyRequestForChar(c));
							con.flushAllBufferedKeys();
						}
					}
					else if (control.equals("keydown")) {
						// key is the browser key code sent by sendKeyPress, sendKeyDown or
						// sendKeyUp in the page; which carries the shift state and is only logged.
						int key = Integer.parseInt((String) paramsMap.get("key"));
						String which = (String) paramsMap.get("which");
						if (CentralDebugging.MOBILE_PRINT_INPUT) System.out.println("KeyDown: "+key+" / "+which);
						con.sendKeyRequest(KeyRequest.getKeyRequestForCode(key, true));
						con.flushAllBufferedKeys();
					}
					else if (control.equals("keyup")) {
						int key = Integer.parseInt((String) paramsMap.get("key"));
						String which = (String) paramsMap.get("which");
						if (CentralDebugging.MOBILE_PRINT_INPUT) System.out.println("KeyUp: "+key+" / "+which);
						con.sendKeyRequest(KeyRequest.getKeyRequestForCode(key, false));
						con.flushAllBufferedKeys();
					}
					
					else if (control.equals("click")) {
						// Coordinates arrive as decimals because the page divides by its scale
						// factor; they are truncated to whole remote pixels, e.g. 600.7 becomes
						// 600.
						int x = (int) Double.parseDouble((String) paramsMap.get("x"));
						int y = (int) Double.parseDouble((String) paramsMap.get("y"));
						
						// The flags pick the gesture: a right click, two left press-release pairs
						// for a double click, the press half of a drag, the release half of a
						// drag, or a plain left click.
						if (rightClick) {
							con.sendMouseDown(x, y, MouseEvent.BUTTON3_MASK, 0, 2);
							con.sendMouseUp(x, y, MouseEvent.BUTTON3_MASK, 0, 2);
						}
						else if (doubleClick) {
							con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0, 0);
							con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0, 0);
							con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0, 0);
							con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0, 0);
						}
						else if (leftDragBegin) {
							leftDragBegin = false;
							leftDragEnd = true;
							con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0, 0);
						}
						else if (leftDragEnd) {
							leftDragEnd = false;
							con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0, 0);
						}
						else {
							con.sendMouseDown(x, y, InputEvent.BUTTON1_MASK, 0, 0);
							con.sendMouseUp(x, y, InputEvent.BUTTON1_MASK, 0, 0);
						}
						// Right and double click last for one click only; drag state is left as
						// set above so the next click can release.
						rightClick = false;
						doubleClick = false;
					}
					else if (control.equals("releasemods")) {
						// mods is the list the page's clearModKeys builds, e.g.
						// VK_SHIFT,VK_CONTROL, with a trailing comma; the empty last item that
						// yields is skipped by the length check, and every other name must be
						// present in the VK map.
						String[] keys = ((String) paramsMap.get("mods")).split(",");
						for (int i=0; i < keys.length; i++) {
							keys[i] = keys[i].trim();
							if (keys[i].length() > 0) {
								System.out.println("Releasing modifier "+keys[i]);
								int code = KeysList.getVkMap().get(keys[i]).intValue();
								con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, false));
							}
						}
					}
					else if (control.startsWith("VK_")) {
						int code = KeysList.getVkMap().get(control).intValue();
						String modOn = (String) paramsMap.get("modon");
						System.out.println(control+" ("+modOn+")");
						if (modOn == null) {
							con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, true));
							con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, false));
						}
						else {
							boolean isOn = modOn.equalsIgnoreCase("true");
							if (isOn) {
								con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, true));
							}
							else {
								con.sendKeyRequest(KeyRequest.getKeyRequestForCode(code, false));
							}
						}
					}
				}
			}
			// Control queries always get the same small XML body; the page scripts only wait for
			// completion and do not read it.
			return new HttpResponse("<x></x>", "text/xml");
		}
		
		// Any other request, including a download or ftp request refused above, gets the full
		// session page.
		return produceSimpleTable((String) paramsMap.get("language"));
	}
	
	/**
	 * Wraps the update list in a printer so its byte length is known before the body is written.
	 */
	private HttpResponse produceChangedUpdates(long timestamp) {
		return new HttpResponse(new UpdatePrinter(timestamp), "text/plain");
	}
	
	/**
	 * Holds a snapshot of changed tiles taken at construction and writes it as one parenthesised
	 * JavaScript array with a closing semicolon, e.g. ([302,'<data>',12,34,57,200,3]); which
	 * processUpdates in the page evaluates. The list's last element is the byte count of
	 * everything between the brackets.
	 */
	class UpdatePrinter implements HttpResponsePrinter {
		
		final ArrayList list;
		final int contentLen;
		
		public UpdatePrinter(long timestamp) {
			this.list = getEmbeddedImageList(timestamp);
			// The Integer count is the final list element, placed there by getEmbeddedImageList.
			this.contentLen = ((Integer) list.get(list.size()-1)).intValue();
		}

		public int getLength() {
			// Five extra bytes for the ( [ ] ) and ; that writeData adds around the list.
			return contentLen+5;
		}

		public void writeData(OutputStream out) throws IOException {
			out.write('(');
			out.write('[');
			printEmbeddedImageList(list, out);
			out.write(']');
			out.write(')');
			out.write(';');
		}
		
	}
	private void addControl(StringBuffer sb, String button, String controlValue, boolean middle, String description) {
		addControl(sb, button, controlValue, middle, description, true);
	}
	
	/**
	 * Appends a button cell with id cbutton_ plus the value, which the page's select and deselect
	 * target, holding an image input with id control_ plus the value; the page handlers strip that
	 * 8-character control_ prefix to recover the value they send.
	 */
	private void addControl(StringBuffer sb, String iconSrc, String controlValue, boolean middle, String description, boolean isVisible) {
		sb.append("\n<td width='").append("10%").append("' align='center' valign='top' id='cbutton_").append(controlValue).append("' class='sh_optionsText sh_roundborder sh_greyBackgroundBasic'>\n");
		sb.append("\n<input id='control_").append(controlValue).append("' type='image' src='").append(iconSrc).append("'>\n");
		addStandardControlEventListeners(sb, controlValue);

		sb.append("\n<br>\n");
		sb.append(description);
		
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n<br>\n");
		sb.append("\n</td>\n");
	}
	
	/**
	 * Binds touchstart when isMobile is true and click otherwise, so one tap triggers the handler
	 * once.
	 */
	private void addStandardControlEventListeners(StringBuffer sb, String controlValue) {		
		sb.append("\n<script>\n");
		sb.append(" if (isMobile) bindEvent(document.getElementById('control_").append(controlValue).append("'), 'touchstart',doControlTouch);\n");
		sb.append(" if (!isMobile) bindEvent(document.getElementById('control_").append(controlValue).append("'), 'click',doControlStandard);\n");
		sb.append("\n</script>\n");
	}
	
	/**
	 * Same binding as the standard controls but routed to the modifier handlers, which latch a key
	 * rather than tap it.
	 */
	private void addModKeyControlEventListeners(StringBuffer sb, String controlValue) {		
		sb.append("\n<script>\n");
		sb.append(" if (isMobile) bindEvent(document.getElementById('control_").append(controlValue).append("'), 'touchstart',doControlTouchModkey);\n");
		sb.append(" if (!isMobile) bindEvent(document.getElementById('control_").append(controlValue).append("'), 'click',doControlModkey);\n");
		sb.append("\n</script>\n");
	}
	
	/**
	 * Renders the whole session page: templates from the shared cache, a script of control
	 * helpers, a button row chosen by current permissions, a table of tile images sized by the
	 * grid, and a polling loop that fetches updates with t and applies them to the images. Grid
	 * sizes, screen size and screenRefresh are written in at render time, which is why a change to
	 * any of them bumps screenRefresh so the page reloads.
	 */
	private HttpResponse produceSimpleTable(String language) {
		reloadStaticHtml();
		language = encodeUrl(language);
		
		StringBuffer sb = new StringBuffer();
		sb.append("\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Strict//EN\">\n");
		sb.append("\n<html>\n");
		sb.append("\n<head>\n");
		
		sb.append(SDemoHtml.getLanguageEncodingMetaTag(language));
		// Viewport width and height follow the remote screen but never go below 800x600, e.g. a
		// 1366x768 screen gives 1366 by 768 and a 640x480 one gives 800 by 600.
		sb.append("\n<meta name='viewport' content='user-scalable=yes, initial-scale=1.0, width=").append(Math.max(800, screenSize.width)).append(", height=").append(Math.max(600, screenSize.height)).append("'/>\n");
		sb.append(controls_header);
		
		sb.append("\n<style type=\"text/css\"><!--\n");
		sb.append(controls_css);
		sb.append("--></style>\n");
		
		sb.append("\n<script>");
		sb.append("\n");
		
		{
			// Main control HTTP
			sb.append("\nvar controlhttp;");
			sb.append("\nif (window.XMLHttpRequest) {");
			sb.append("\n controlhttp = new XMLHttpRequest();");
			sb.append("\n} else {");
			sb.append("\n if (window.ActiveXObject) {");
			sb.append("\n  controlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
			sb.append("\n }");
			sb.append("\n}");			
		}
		
		{
			// Secondary HTTP
			sb.append("\nvar secondaryhttp;");
			// A second request object lets clearModKeys send releasemods without calling open on
			// controlhttp, which would abort the control request doControlStandard has just sent.
			sb.append("\nif (window.XMLHttpRequest) {");
			sb.append("\n secondaryhttp = new XMLHttpRequest();");
			sb.append("\n} else {");
			sb.append("\n if (window.ActiveXObject) {");
			sb.append("\n  secondaryhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
			sb.append("\n }");
			sb.append("\n}");			
		}
		
		{
			// Touching functions
			sb.append("\nvar amTouching = false;");
			sb.append("\nfunction touchStarted(event) {");
			sb.append("\n   amTouching = true;");
			sb.append("\n}");
			sb.append("\nfunction touchEnded(event) {");
			sb.append("\n   amTouching = false;");
			sb.append("\n}");
			// Touch versions set blockHide and block the default action so the browser does not
			// also raise a synthetic click, then run the same handlers as mouse clicks.
			sb.append("\nfunction doControlTouch(event) {");
			sb.append("\n blockHide = true;");
			sb.append("\n try {");
			sb.append("\n  event.preventDefault();");
			sb.append("\n } catch (err) {}");
			sb.append("\n doControlStandard(event);");
			sb.append("\n}");
			sb.append("\nfunction doControlTouchModkey(event) {");
			sb.append("\n blockHide = true;");
			sb.append("\n try {");
			sb.append("\n  event.preventDefault();");
			sb.append("\n } catch (err) {}");
			sb.append("\n doControlModkey(event);");
			sb.append("\n}");
		}
		
		{
			// Modifier key turn off
			sb.append("\nfunction clearModKeys() {");
			// Builds a comma-terminated list of latched modifiers, resetting each one's style and
			// flag, e.g. Shift and Ctrl latched give VK_SHIFT,VK_CONTROL, and sends it as
			// releasemods; the request goes out even when nothing was latched, and the server then
			// sees only an empty item.
			sb.append("\n var turnOff = '';");
			
			// One block per name in MODIFIERS is generated, so the page needs an element with id
			// mod_control_ plus each name.
			for (String MODIFIER : MODIFIERS) {
				sb.append("\n  if (document.getElementById('mod_control_").append(MODIFIER).append("').dataIsOn == 'true') {");
				sb.append("\n   document.getElementById('mod_control_").append(MODIFIER).append("').className='sh_greyBackgroundBasic sh_roundborder';");
				sb.append("\n   document.getElementById('mod_control_").append(MODIFIER).append("').dataIsOn = 'false';");
				sb.append("\n   turnOff = turnOff + '").append(MODIFIER).append(",';");
				sb.append("\n  }");
			}
			sb.append("\n secondaryhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control=releasemods&mods='+turnOff,true);");
			sb.append("\n secondaryhttp.send(null);");
			sb.append("\n}");
		}
		
		{
			sb.append("\n function hideControlButton() {");
				sb.append("\n}");
				}
		
		{
			// Modifier key processing
			sb.append("\nfunction doControlModkey(event) {");
			// Element ids are control_ plus the value, so substring(8) recovers it, e.g.
			// control_VK_SHIFT gives VK_SHIFT, and the matching cell is mod_control_VK_SHIFT.
			sb.append("\n var contValue = getSource(event).id.substring(8);");
			sb.append("\n var tdId = 'mod_' + getSource(event).id;");
			// dataIsOn is kept on the element as the string true or false; flipping it and sending
			// modon with the new state makes the server press or release the key.
			sb.append("\n var modOn = document.getElementById(tdId).dataIsOn == 'true';");
			sb.append("\n modOn = !modOn;");
			sb.append("\n if (modOn) {");
			sb.append("\n  document.getElementById(tdId).className='sh_greyBackgroundSelected sh_roundborder';");
			sb.append("\n  document.getElementById(tdId).dataIsOn = 'true';");
			sb.append("\n } else {");
			sb.append("\n  document.getElementById(tdId).className='sh_greyBackgroundBasic sh_roundborder';");
			sb.append("\n  document.getElementById(tdId).dataIsOn = 'false';");
			sb.append("\n }");
			sb.append("\n controlhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+contValue+'&modon='+modOn,true);");
			sb.append("\n controlhttp.send(null);");
			sb.append("\n}");
		}
		
		{
			sb.append("\n\t\tfunction toggleTuneButtons(contValue) {\t\n");
			
			
			sb.append("\n\t\t}\n");
			
		}
		
		{
			// Function to set the hardware button toggle
			
			sb.append("\n\t\tfunction setHardwareButton(isOn) {\t\n");
			// Shows the hardware on and off buttons as a radio pair by giving the active button's
			// parent sh_downRadio and the other sh_upRadio.
			sb.append("\n\t\t\tvar onNode = document.getElementById('control_hw_on').parentNode;\t\n");
			sb.append("\n\t\t\tvar offNode = document.getElementById('control_hw_off').parentNode;\t\n");
			sb.append("\n\t\t\tif (isOn) {\t\n");
			sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_downRadio', false);\n");
			sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_upRadio', false);\n");
			sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_upRadio');\n");
			sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_downRadio');\n");
			sb.append("\n\t\t\t} else { ");
			sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_upRadio', false);\n");
			sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_downRadio', false);\n");
			sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_downRadio');\n");
			sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_upRadio');\n");
			sb.append("\n\t\t}\t\n");
			sb.append("\n\t}\t\n");
		}
		
		{
			// Function to set the colour depth button toggle
			
			sb.append("\n\t\tfunction setColorDepthButton(isFull) {\t\n");
			// Same radio-pair styling for the full and medium colour buttons.
			sb.append("\n\t\t\tvar onNode = document.getElementById('control_fullcolor').parentNode;\t\n");
			sb.append("\n\t\t\tvar offNode = document.getElementById('control_mediumcolor').parentNode;\t\n");
			sb.append("\n\t\t\tif (isFull) {\t\n");
			sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_downRadio', false);\n");
			sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_upRadio', false);\n");
			sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_upRadio');\n");
			sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_downRadio');\n");
			sb.append("\n\t\t\t} else { ");
			sb.append("\n\t\t\t\tAddClassName(onNode, 'sh_upRadio', false);\n");
			sb.append("\n\t\t\t\tAddClassName(offNode, 'sh_downRadio', false);\n");
			sb.append("\n\t\t\t\tRemoveClassName(onNode, 'sh_downRadio');\n");
			sb.append("\n\t\t\t\tRemoveClassName(offNode, 'sh_upRadio');\n");
			sb.append("\n\t\t}\t\n");
			sb.append("\n\t}\t\n");
		}
		
		{
			// Shows the predictive-text warning only once per page load.
			sb.append("\n\tvar predictiveTextWarned = false;\n");
			sb.append("\n\tfunction warnPredictiveText() {\n");
			sb.append("\n\t\tif (!predictiveTextWarned) {\n");
			sb.append("\n\t\t\tpredictiveTextWarned = true;\n");
			sb.append("\n\t\t\twrn('").append(ServerLanguageCollection.getString(language, "MOBILE_DISABLE_PREDTEXT")).append("',5000);\n");
			sb.append("\n\t\t}\t\n");
			sb.append("\n\t}\t\n");
		}
		
		{
			// Dispatches a button press by value: panel toggles and view changes stay in the page,
			// while key, hardware and colour buttons and the click modes send a control query. A
			// click-mode button pressed while selected is deselected and sends clearclicks
			// instead. Every query from the final branch is followed by clearModKeys, so latched
			// modifiers are released after a click-mode change or terminate.
			sb.append("\n\tfunction doControlStandard(event) {\t\n ");
			sb.append("\n\t\tvar contValue = getSource(event).id.substring(8);");
			sb.append("\n \t\tif (contValue == 'keyboard') {");
			sb.append("\n\t\t\tdeselect('cbutton_doubleclick');");
			sb.append("\n\t\t\tdeselect('cbutton_rightclick');");
			sb.append("\n\t\t\tdeselect('cbutton_leftdrag');");
			sb.append("\n  \t\t\ttoggleKeyboard();");
			// Opening the keyboard clears all click modes both in the page and on the server, so
			// typing is not mixed with a pending right click or drag.
			sb.append("\n \t \t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control=clearclicks',true);");
			sb.append("\n  \t\t\tcontrolhttp.send(null);");
			
			
			sb.append("\n \t\t} else if (contValue == 'combos') {");
			sb.append("\n  \t\t\ttoggleCombos();");
			
			
			sb.append("\n \t\t} else if (contValue == 'requestscreen') {");
			sb.append("\n \t\t\t requestScreen();");
			
			sb.append("\n \t\t} else if (contValue == 'requestcontrol') {");
			sb.append("\n \t\t\t requestControl();");
			
			sb.append("\n \t\t} else if (contValue == 'configure') {");
			sb.append("\n \t\t\t showConfigureControls();");
			
			sb.append("\n \t\t} else if (contValue == 'tuneConnection') {");
			sb.append("\n\t\t\tshowTuneConnectionControls();");
			
			sb.append("\n \t\t} else if (contValue == 'filetransfer') {");
			sb.append("\n\t\t\ttemporarySelect('cbutton_filetransfer');");
			sb.append("\n  \t\t\tswitchToFileTransfer();");
			
			sb.append("\n \t\t} else if (contValue == 'selectedkey') {");
			sb.append("\n \t\t\tvar selKeys = document.getElementById('selectedKeyBox');");
			// Sends the value of the option chosen in selectedKeyBox, e.g. a VK_ name, directly as
			// the control value.
			sb.append("\n  \t\t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+(selKeys.options[selKeys.selectedIndex].value),true);");
			sb.append("\n  \t\t\tcontrolhttp.send(null);");
			
			sb.append("\n \t\t} else if (contValue == 'quality') {");
			
			sb.append("\n\t\t\ttoggleQuality();");
			
			
			sb.append("\n\t \t} else if (contValue == 'scaling') {");
			
			sb.append("\n\t\t\ttoggleScaling();");
			
			sb.append("\n \t\t} else if (contValue == 'fitToScreen') {");
			
			sb.append("\n\t\t\tfitToScreen();");
			
			sb.append("\n \t\t} else if (contValue == 'fitToOriginal') {");
			
			sb.append("\n\t\t\tfitToOriginal();");
			
			sb.append("\n \t\t} else if (contValue.indexOf('VK_') == 0 || contValue == 'hw_on' || contValue == 'hw_off' || contValue == 'fullcolor' || contValue == 'mediumcolor' || contValue == 'blackandwhite') {");
			
			sb.append("\n\t\t\ttoggleTuneButtons(contValue);\n");
			
			sb.append("\n  \t\t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+contValue,true);");
			sb.append("\n  \t\t\tcontrolhttp.send(null);");
			sb.append("\n \t\t} else { ");
			sb.append("\n \t  \t\tif (contValue == 'doubleclick') {");
			sb.append("\n\t\t\t\tif (!isSelected('cbutton_doubleclick')) {");
			sb.append("\n\t\t\t  \t\tselect('cbutton_doubleclick');");
			sb.append("\n\t\t\t\t} else {");
			sb.append("\n\t\t\t  \t\tdeselect('cbutton_doubleclick');");
			sb.append("\n\t\t\t  \t\tcontValue = 'clearclicks';");
			sb.append("\n\t\t\t\t}");
			sb.append("\n \t  \t\t} else if (contValue == 'rightclick') {");
			sb.append("\n\t\t\t\tif (!isSelected('cbutton_rightclick')) {");
			sb.append("\n\t\t\t  \t\tselect('cbutton_rightclick');");
			sb.append("\n\t\t\t\t} else {");
			sb.append("\n\t\t\t  \t\tdeselect('cbutton_rightclick');");
			sb.append("\n\t\t\t  \t\tcontValue = 'clearclicks';");
			sb.append("\n\t\t\t\t}");
			sb.append("\n \t  \t\t} else if (contValue == 'leftdrag') {");
			sb.append("\n\t\t\t\tif (!isSelected('cbutton_leftdrag')) {");
			sb.append("\n\t\t\t  \t\tselect('cbutton_leftdrag');");
			sb.append("\n\t\t\t\t} else {");
			sb.append("\n\t\t\t  \t\tdeselect('cbutton_leftdrag');");
			sb.append("\n\t\t\t  \t\tcontValue = 'clearclicks';");
			sb.append("\n\t\t\t\t}");
			sb.append("\n \t  \t\t} else if (contValue == 'terminate') {");
			sb.append("\n\t\t\t\tselect('cbutton_terminate');");
			sb.append("\n \t\t  \t}");
			sb.append("\n \t \t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+contValue,true);");
			sb.append("\n  \t\t\tcontrolhttp.send(null);");
			sb.append("\n  \t\t\tclearModKeys();");
			sb.append("\n\t\t}");
			sb.append("\n\t}");
		}
		{
			// Shared GET helper; controlvalue may carry extra query parameters after the control
			// value, as sendText, sendCombos and mouseClick do.
			sb.append("\nfunction sendControlValue(controlvalue) {");
			sb.append("\n controlhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+controlvalue,true);");
			sb.append("\n controlhttp.send(null);");
			sb.append("\n}");
		}
		{
			sb.append("\nfunction requestControl() {");
			sb.append("\n  sendControlValue('requestcontrol');");
			sb.append("\n}");
		}
		{
			sb.append("\nfunction requestScreen() {");
			sb.append("\n  sendControlValue('requestscreen');");
			sb.append("\n}");
		}
		{
			// Same request as sendControlValue; the key handlers below call this one.
			sb.append("\nfunction sendOngoingControlValue(controlvalue) {");
			sb.append("\n controlhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control='+controlvalue,true);");
			sb.append("\n controlhttp.send(null);");
			sb.append("\n}");
			
		}
		{
			// Sends the typing box contents URL-encoded as inputtext, then clears and hides the
			// input; returning false stops the form from submitting and reloading the page.
			sb.append("\nfunction sendText() {");
			sb.append("\n document.getElementById('typingBox').blur();");
			sb.append("\n sendControlValue('typing&inputtext='+encodeURIComponent(document.getElementById(\"typingBox\").value));");
			sb.append("\n document.getElementById('typingBox').value='';");
			sb.append("\n document.getElementById('textinputSpan').style.display='none';");
			sb.append("\n return false;");
			sb.append("\n}");
			
		}
		{
			// Same pattern for the combo box; the server splits this text on commas and spaces.
			sb.append("\nfunction sendCombos() {");
			sb.append("\n deselect('cbutton_combos');");
			sb.append("\n document.getElementById('typingcomboBox').blur();");
			sb.append("\n sendControlValue('combos&inputtext='+encodeURIComponent(document.getElementById(\"typingcomboBox\").value));");
			sb.append("\n document.getElementById('textcomboSpan').value='';");
			sb.append("\n document.getElementById('textcomboSpan').style.display='none';");
			sb.append("\n return false;");
			sb.append("\n}");
			
		}
		{
			// Sends keydown on a fresh request and keyup only once that request completes, so the
			// server always sees the press before the release. Return arrives as 13 and is sent as
			// 10, the value of Java's VK_ENTER.
			sb.append("\nfunction sendKeyPress(event) {");
			sb.append("\n var code = (event.keyCode ? event.keyCode : event.which);");
			sb.append("\n if (code == 13) code = 10;  //iOS Return mapped to ENTER");
			sb.append("\n msgadd('Sendkey: '+code);");
			sb.append("\n if (code) {");
			sb.append("\n   var shift = event.shiftKey;");
			sb.append("\n   var keyhttp = window.XMLHttpRequest ? new XMLHttpRequest() : new ActiveXObject('MSXML2.XMLHTTP.3.0');");
			sb.append("\n   keyhttp.onreadystatechange = function() { if (keyhttp.readyState == 4) sendOngoingControlValue('keyup&key='+code+'&which='+shift); };");
			sb.append("\n   keyhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control=keydown&key='+code+'&which='+shift,true);");
			sb.append("\n   keyhttp.send(null);");
			sb.append("\n }");
			sb.append("\n msgadd('(OK)');");
			sb.append("\n}");
		}
		{
			// Separate down and up handlers that each send the key code with the shift state as it
			// happens.
			sb.append("\nfunction sendKeyDown(event) {");
			sb.append("\n var code = (event.keyCode ? event.keyCode : event.which);");
			sb.append("\n if (code) {");
			sb.append("\n   sendOngoingControlValue('keydown&key='+code+'&which='+event.shiftKey);");
			sb.append("\n }");
			sb.append("\n}");
		}
		{
			sb.append("\nfunction sendKeyUp(event) {");
			sb.append("\n var code = (event.keyCode ? event.keyCode : event.which);");
			sb.append("\n if (code) {");
			sb.append("\n   sendOngoingControlValue('keyup&key='+code+'&which='+event.shiftKey);");
			sb.append("\n }");
			sb.append("\n}");
		}
		// Demo pages call hideControlButton as the script loads.
		if (isDemo) sb.append("hideControlButton();\n");
		sb.append("\n</script>");
		sb.append("\n</head>\n");
		sb.append("\n<body id='lightweightBody' onload='initAll()' style='text-align: center'>\n");
		 
		sb.append(controls_begin);		
		
		sb.append("\n<div id='typingControls' width='50px'>");
		// The typing box is shown only when the technician can control or may ask for control.
		if (techPermissionsHandler.canControlOrRequestControl()) {
			sb.append("\n<table width='100%' class='sh_roundborder sh_greyBackgroundBasic'>");
			sb.append("\n<tr>");
			sb.append("\n<td width='1%' valign='middle' style='padding: 5px;' class='sh_lightTextColor'>Aa</td>");
			sb.append("\n<td width='99%'>");
			sb.append("\n<form style='display:inline' action='' onsubmit='return sendText()'>");
			sb.append("\n<textarea style='display:inline; padding: 3px; width:95%, background:rgba(0,0,0,0)' onfocus='rePos(this);' id='typingBox' class='sh_inputTextColor' type='password' name='password' autocomplete=\"off\" autocorrect=\"off\" autocapitalize=\"off\" spellcheck=\"false\"></textarea>");
			sb.append("\n</form>");
			sb.append("\n</td>");
			sb.append("\n</tr>");
			sb.append("\n</table>");
		}
		sb.append("\n</div>");
		
		sb.append(controls_mid);
		
		// Demo pages get no control row or panel scripts, only the tile table and polling below.
		if (!isDemo) {
		sb.append("\n<tr>");
		sb.append("\n<td width='100%' height='1%' align='center'>");
		
		sb.append("\n<div id='mainControls' width='50px'>");
		sb.append("\n<table width='100%' class='sh_controlsTable' id='mainControlsTable'>");
		sb.append("\n<tr>");
		// Buttons follow permissions: without view and needing a request, both request buttons;
		// with view but needing control, request control; otherwise the keyboard and click-mode
		// buttons.
		if (!techPermissionsHandler.canView() && techPermissionsHandler.needToRequestControl()) {
			addControl(sb, "lightweightfiles/screenbig.png", "requestscreen", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_VIEW"));
			addControl(sb, "lightweightfiles/keyboardbig.png", "requestcontrol", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_VIEW_AND_CONTROL"));
		}
		else {
			if (techPermissionsHandler.canView() && techPermissionsHandler.needToRequestControl()) {
				addControl(sb, "lightweightfiles/keyboardbig.png", "requestcontrol", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_CONTROL"));
			}
			else {
				addControl(sb, "lightweightfiles/keyboardbig.png", "keyboard", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_KEYBOARD"));
				addControl(sb, "lightweightfiles/mousebig_double.png", "doubleclick", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_DOUBLE"));
				addControl(sb, "lightweightfiles/mousebig_right.png", "rightclick", true, ServerLanguageCollection.getString(language, "MOBILE_OPTION_RIGHT"));
				addControl(sb, "lightweightfiles/mousebig_drag.png", "leftdrag", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_DRAG"));
			}
		}
		// Quality and scaling need view; combos and files need control, and files also the
		// transfer permission; terminate is always offered.
		if (techPermissionsHandler.canView()) {
			addControl(sb, "lightweightfiles/color.png", "quality", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_QUALITY"));
			addControl(sb, "lightweightfiles/zoom_in.png", "scaling", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_SCALE"));
		}
		if (techPermissionsHandler.canControl()) {
			addControl(sb, "lightweightfiles/login.png", "combos", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_COMBOS"));
			if (techPermissionsHandler.getPermissions().canUseFileTransfer()) addControl(sb, "lightweightfiles/folderbig.png", "filetransfer", true, ServerLanguageCollection.getString(language, "MOBILE_OPTION_FILES"));
		}
		addControl(sb, "lightweightfiles/quitbig.png", "terminate", false, ServerLanguageCollection.getString(language, "MOBILE_OPTION_FINISH"));

		sb.append("\n</tr>");
		sb.append("\n</table>");
		sb.append("\n</div>");
		
		sb.append("\n<div id='keyboardControls'>");
		
		sb.append("\n</div>");
		
		sb.append("\n<div id='configureControls'>");
		
		sb.append("\n</div>");
		
		sb.append("\n<div id='tuneConnectionControls' width='100%'>");

		sb.append("\n</div>");

		sb.append("\n</td>");
		sb.append("\n</tr>");
		
		sb.append("\n<script>");
		
		// Panel switching: exactly one of the main, keyboard, configure and tune panels is
		// visible, and the pull-out image shows whether the main panel is the one showing.
		sb.append("\nfunction showMainControls() {");
		sb.append("\n document.getElementById('mainControls').style.display = \"\";");
		sb.append("\n document.getElementById('keyboardControls').style.display = 'none';");
		sb.append("\n document.getElementById('configureControls').style.display = 'none';");
		sb.append("\n document.getElementById('tuneConnectionControls').style.display = 'none';");
		sb.append("\n document.getElementById('typingControls').style.display = \"\";");
		sb.append("\n document.getElementById('keysControls').style.display = 'none';");
		
		sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pulloutbig.png';");
		sb.append("\n}");
		sb.append("\nfunction showKeyboardControls() {");
		sb.append("\n document.getElementById('mainControls').style.display = 'none';");
		sb.append("\n document.getElementById('keyboardControls').style.display = \"\";");
		sb.append("\n document.getElementById('configureControls').style.display = 'none';");
		sb.append("\n document.getElementById('tuneConnectionControls').style.display = 'none';");
		sb.append("\n document.getElementById('typingControls').style.display = \"\";");
		sb.append("\n document.getElementById('keysControls').style.display = \"\";");
		
		sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullbackbig.png';");
		sb.append("\n}");
		sb.append("\nfunction showConfigureControls() {");
		sb.append("\n document.getElementById('mainControls').style.display = 'none';");
		sb.append("\n document.getElementById('keyboardControls').style.display = 'none';");
		sb.append("\n document.getElementById('configureControls').style.display = \"\";");
		sb.append("\n document.getElementById('typingControls').style.display = \"\";");
		sb.append("\n document.getElementById('tuneConnectionControls').style.display = 'none';");
		sb.append("\n document.getElementById('keysControls').style.display = 'none';");
		sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullbackbig.png';");
		sb.append("\n}");
		sb.append("\nfunction showTuneConnectionControls() {");
		sb.append("\n document.getElementById('mainControls').style.display = 'none';");
		sb.append("\n document.getElementById('keyboardControls').style.display = 'none';");
		sb.append("\n document.getElementById('configureControls').style.display = 'none';");
		sb.append("\n document.getElementById('typingControls').style.display = 'none';");
		sb.append("\n document.getElementById('tuneConnectionControls').style.display = \"\";");
		sb.append("\n document.getElementById('keysControls').style.display = 'none';");
		sb.append("\n document.getElementById('pulloutImage').src = 'lightweightfiles/pullbackbig.png';");
		sb.append("\n}");
		sb.append("\nfunction switchToFileTransfer() {");
		// Opens the file browser at the volume list by sending an empty ftp value.
		sb.append("\n window.location='").append(page).append("?language=").append(language).append(machineOrEmpty).append("&name=").append(escapedSessionName).append("&ftp=';");
		sb.append("\n}");
		
		{
			// *** Start Zoom / Scaling Button ***
			sb.append("var showingFitted = 'true';\n");
			// Fit To Screen	
			sb.append("\nfunction fitToScreen() {");
			// Both fitting modes only set resizeToFit and rerun resizeChunks, which recomputes the
			// factor that clicks and the pointer also use.
			sb.append(" \tshowingFitted = 'true';\n");
			sb.append("\t\tresizeToFit = true;\n");
			sb.append("\t\tresizeChunks();\n");
			sb.append("\n}");
			// Fit To Original
			sb.append("\nfunction fitToOriginal() {\n");
			sb.append(" \tshowingFitted = 'false';\n");
			sb.append("\t\tresizeToFit = false;\n");
			sb.append("\t\tresizeChunks();\n");
			sb.append("\n}");
			// Fit To Screen/Original Scaling Button
			sb.append("\nfunction toggleScaling() {\n");
			// showingFitted starts as true, so the first press switches to original size and
			// selects the button.
			sb.append("\t\tif (showingFitted == 'true') {\n");
			sb.append("\t\t\tselect('cbutton_scaling',0);\n");
			sb.append("\t\t\tlastSelected = null;\n");
			sb.append("\n");
			sb.append("\t\t    msg('Fitting to original...');\n");
			sb.append("\t\t    fitToOriginal();\n");
			sb.append("\t\t    msg('Fitting to original (OK)');\n");
			sb.append("\t\t} else {\n");
			sb.append("\t\t\tdeselect('cbutton_scaling');\n");
			sb.append("\n");
			sb.append("\t\t    msg('Fitting to screen...');\n");
			sb.append("\t\t\tfitToScreen();\n");
			sb.append("\t\t    msg('Fitting to screen (OK)');\n");
			sb.append("\t\t}\n");
			sb.append("\n}");
			// *** End Zoom / Scaling Button ***
		}
		{
			// *** Start Full Color Setting ***
			sb.append("var showingFullColor = 'false';\n");
			
			// Starts at banded colour; each press flips showingFullColor and sends fullcolor or
			// mediumcolor, which the server maps to depth 255 or 8 with a screen resend.
			sb.append("\nfunction toggleQuality() {\n");
			sb.append("\t\tif (showingFullColor == 'true') {\n");
			sb.append("\t\t\tdeselect('cbutton_quality');\n");
			sb.append("\t\t    msg('Showing banded color...');\n");
			sb.append("\t\t    showingFullColor = 'false';\n");
			sb.append("  \t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control=mediumcolor',true);\n");
			sb.append("\n  \t\tcontrolhttp.send(null);");
			sb.append("\t\t    msg('Showing banded color (OK)');\n");
			sb.append("\t\t} else {\n");
			sb.append("\t\t\tselect('cbutton_quality',0);\n");
			sb.append("\t\t\tlastSelected = null;\n");
			sb.append("\t\t    msg('Showing full color...');\n");
			sb.append("\t\t    showingFullColor = 'true';\n");
			sb.append("  \t\tcontrolhttp.open('GET','/").append(page).append("?name=").append(escapedSessionName).append("&control=fullcolor',true);\n");
			sb.append("\n  \t\tcontrolhttp.send(null);");
			sb.append("\t\t    msg('Showing full color (OK)');\n");
			sb.append("\t\t}\n");
			sb.append("}\n");
			// End Full Color Setting 
		}
		
		// Page-wide touch listeners keep amTouching true only between a touch start and its end,
		// cancel or leave.
		sb.append(" document.addEventListener('touchstart',touchStarted, false);\n");
		sb.append(" document.addEventListener('touchend',touchEnded, false);\n");
		sb.append(" document.addEventListener('touchcancel',touchEnded, false);\n");
		sb.append(" document.addEventListener('touchleave',touchEnded, false);\n");
		
		sb.append("\n</script>");
		
		}
		
		sb.append(controls_end);
		
		sb.append("\n <div id='textcomboSpan' style='z-index:10; position: absolute; bottom:0%; left: 0%; width: 300px; color: white; padding: 0px; display:none'>");
		sb.append("\n  <table width='100%' height='100%' id='textinputTable' cellspacing='0' cellpadding='0' border='0'>");
		sb.append("\n<table width='100%' class='sh_roundborder sh_greyPopupPlain'>");
		sb.append("\n<tr>");
		sb.append("\n<td width='1%' valign='middle' style='padding: 5px; white-space: nowrap' class='sh_lightTextColor'>").append(Language.get("MOBILE_OPTION_TYPING_COMBOS")).append("<br>").append(Language.get("MOBILE_OPTION_TYPING_COMBOS_2")).append("</td>");
		sb.append("\n<td width='99%'>");
		sb.append("\n<form style='display:inline' action='' onsubmit='return sendCombos()'>");
		sb.append("\n<span><input autocomplete=\"off\" autocorrect=\"off\" autocapitalize=\"off\" spellcheck=\"false\" style='display:inline; padding: 3px; width:95%; box-sizing:border-box' id='typingcomboBox' class='sh_inputTextColor' type='text' name='combos'></span>");
		sb.append("\n</form>");
		sb.append("\n</td>");
		sb.append("\n</tr>");
		sb.append("\n</table>");
		
		sb.append("\n  </table>");
		sb.append("\n </div>");
		
		sb.append("\n<span id='mousePointerId' style='position:absolute; left:0px; top:0px; '><img src='lightweightfiles/presentationcursor.png'></span>");

		sb.append("\n<div align=\"center\">");
		
		// padding-right and the margin both use PAD; updateMousePointer subtracts PAD from the
		// table width to get the width of the tiles alone.
		sb.append("\n<table id='chunkTable' border='0px' cellspacing='0px' cellpadding='0px' style='padding-right:").append(PAD).append("px; margin: ").append(PAD).append("px ").append(PAD).append("px ").append(PAD).append("px ").append(PAD).append("px'>");
		if (!isDemo) {
			sb.append("\n<script>");
			// Converts a press on the tile table to remote pixels: position relative to the table,
			// from page coordinates or client coordinates plus scroll, divided by the current
			// factor, e.g. factor 0.5 and a press 300,200 into the table send x=600 and y=400.
			sb.append("\n document.getElementById('chunkTable').onmousedown = mouseClick;");
			sb.append("\nfunction mouseClick(evt) {");
			sb.append("\n var offset = findAbsPos(document.getElementById('chunkTable'));");
			sb.append("\n var evt = evt || window.event;");
			sb.append("\n var posx = 0;");
			sb.append("\n var posy = 0;");
			sb.append("\n msgadd('Mouse');");
			sb.append("\nif (evt.pageX || evt.pageY)");
			sb.append("\n{");
			sb.append("\n msgadd('Page');");
			sb.append("\n\tposx = evt.pageX - offset[0];");
			sb.append("\n\tposy = evt.pageY - offset[1];");
			sb.append("\n}");
			sb.append("\nelse if (evt.clientX || evt.clientY) \t");
			sb.append("\n{");
			sb.append("\n msgadd('Client');");
			sb.append("\n\tposx = evt.clientX + document.body.scrollLeft + document.documentElement.scrollLeft - offset[0];");
			sb.append("\n\tposy = evt.clientY + document.body.scrollTop + document.documentElement.scrollTop - offset[1];");
			sb.append("\n}");
			sb.append("\n msgadd('Factor '+factor);");  
			sb.append("\nposx = posx / factor;");
			sb.append("\nposy = posy / factor;");
			sb.append("\n if (lastSelected) deselect(lastSelected);");
			sb.append("\n msgadd('(Sending)');");
			sb.append("\n sendControlValue('click&x='+posx+'&y='+posy);");
			sb.append("\n}");
			sb.append("\n</script>");
		}
		// One img per tile with id getKey(x,y); the last column and row take the remainder size
		// when the screen is not a multiple of CHUNK, e.g. a 1366-wide screen has ten 128-pixel
		// columns and a final 86-pixel one.
		for (int sy=0; sy < numberOfChunksHigh; sy++) {
			sb.append("<tr>");
			int ch;
			if (sy == numberOfChunksHigh-1 && heightLastChunk != 0) ch = heightLastChunk; else ch = CHUNK;
			for (int sx=0; sx < numberOfChunksWide; sx++) {
				int cw;
				if (sx == numberOfChunksWide-1 && widthLastChunk != 0) cw = widthLastChunk; else cw = CHUNK;
				sb.append("<td><img style=\"display:block;\" id='").append(getKey(sx, sy)).append("' src='").append("lightweightfiles/grey.png").append("' border='0px' width='").append(cw).append("px' height='").append(ch).append("px'></td>");
			}
			sb.append("</tr>");
		}
		sb.append("\n</table>");
		sb.append("\n</div>");
		sb.append("\n<div id='lowerText' style='text-align: left'>");
		
		sb.append("\n</div>");
		
		sb.append("\n<script>");
		
		sb.append("\nvar mouseX = 20;");
		sb.append("\nvar mouseY = 20;");
		
		sb.append("\nvar myDemoTimestamp = 0;");
		sb.append("\nvar checkTimeout = ").append(queryEveryMs).append(";");
		// The generation at render time; processUpdates reloads the page when a reply carries
		// another value.
		sb.append("\nvar screenRefresh = ").append(screenRefresh).append(";");
		sb.append("\nvar xmlhttp;");
		sb.append("\nif (window.XMLHttpRequest) {");
		sb.append("\n xmlhttp = new XMLHttpRequest();");
		sb.append("\n} else {");
		sb.append("\n if (window.ActiveXObject) {");
		sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
		sb.append("\n }");
		sb.append("\n}");
		
		// Starts as an array so the variable holds a value before the first reply.
		sb.append("\nvar demoUpdates = [0,0];");
		sb.append("\nvar updatedPngs = 0;");
		
		sb.append("\nfunction countdownToRefresh() {");
		sb.append("\n if (updatedPngs == 0) return;");
		sb.append("\n updatedPngs--;");
		sb.append("\n if (updatedPngs == 0) delayedCheckForUpdates();");
		sb.append("\n}");
		
		// Runs when the poll completes and acts only on status 200: it evaluates the reply, reads
		// and trims the five trailer values, reloads if the generation changed, then applies the
		// remaining key and data pairs to the tile images.
		sb.append("\nfunction processUpdates() {");
		sb.append("\nif (xmlhttp.readyState != 4) return;");
		sb.append("\nif (xmlhttp.status == 200) {");
		// A reply containing SDemoHtml's not-found marker sends the page to the finished view for
		// this session.
		sb.append("\nif (xmlhttp.responseText.search('").append(SDemoHtml.NOT_FOUND_MARKER).append("') != -1) window.location='").append(page).append("?language=").append(language).append("&name=").append(escapedSessionName).append("&finished=yes").append("';");
		// eval works because UpdatePrinter writes one parenthesised array literal ending in a
		// semicolon.
		sb.append("\ndemoUpdates = eval(xmlhttp.responseText);");
		// The last five entries are pointer x, pointer y, timestamp, query interval and screen refresh count
		sb.append("\nmouseX = demoUpdates[demoUpdates.length-5];");
		sb.append("\nmouseY = demoUpdates[demoUpdates.length-4];");
		sb.append("\nupdateMousePointer();");
		sb.append("\nmyDemoTimestamp = demoUpdates[demoUpdates.length-3];");
		sb.append("\ncheckTimeout = demoUpdates[demoUpdates.length-2];");
		sb.append("\nvar curScreen = demoUpdates[demoUpdates.length-1];");
		sb.append("\ndemoUpdates.length = demoUpdates.length-5;");
		sb.append("\nif (curScreen != screenRefresh) {");
		sb.append("\n window.location.reload();");
		sb.append("\n}");
		
		sb.append("var currPng;");
		sb.append("var pixkey;");
		sb.append("var pixdata;");
		sb.append("var total=0;");
		
		sb.append("\nfor (var pix=0; pix < demoUpdates.length; pix+=2) {");
		sb.append("\npixkey = demoUpdates[pix];");
		sb.append("\npixdata = demoUpdates[pix+1];");
		
		sb.append("\nvar currPng = document.getElementById(pixkey);");
		
		sb.append("\nif (currPng) {");
		
		// Tile bytes are placed as the base64 part of a data URL; keys with no matching img
		// element are skipped by the check above.
		sb.append("\ncurrPng.src = 'data:image/png;base64,'+pixdata;");
		sb.append("\n}");
		
		sb.append("");
		sb.append("\n}");
		// The next poll is scheduled only here, inside the status 200 branch, after all tiles are
		// applied.
		sb.append("\n setTimeout('checkForUpdates();',checkTimeout);");
		sb.append("\n}");
		sb.append("\n}");
		// Sums offsetLeft and offsetTop up the offsetParent chain to get the element's position on
		// the page.
		sb.append("\nfunction findAbsPos(obj) {");
		sb.append("\nvar curleft = 0;");
		sb.append("\nvar curtop = 0;");
		sb.append("\nif (obj.offsetParent) {");
		sb.append("\n  do {");
		sb.append("\n    curleft += obj.offsetLeft;");
		sb.append("\n    curtop += obj.offsetTop;");
		sb.append("\n  } while (obj = obj.offsetParent);");
		sb.append("\n}");
		sb.append("\nreturn [curleft,curtop];");
		sb.append("\n}");
		// Places the pointer image by scaling remote pointer coordinates to the table's drawn
		// size, e.g. a 1280-wide screen in a table 710 wide with PAD 70 gives factor 0.5, so
		// mouseX 400 lands 200 pixels right of the table's left edge.
		sb.append("\nfunction updateMousePointer() {");
		// PAD is taken off only horizontally because the table's padding is on the right; its
		// margin does not count in offsetHeight.
		sb.append("\nvar factorX = parseFloat(document.getElementById('chunkTable').offsetWidth - ").append(PAD).append(") / ").append(screenSize.width).append(".0;");
		sb.append("\nvar factorY = parseFloat(document.getElementById('chunkTable').offsetHeight) / ").append(screenSize.height).append(".0;");
		sb.append("\nvar offset = findAbsPos(document.getElementById('chunkTable'));");
		sb.append("\nvar newValueTop  = (offset[1] + parseInt(parseFloat(mouseY) * factorY))+'px';");
		sb.append("\nvar newValueLeft = (offset[0] + parseInt(parseFloat(mouseX) * factorX))+'px';");
		sb.append("\ndocument.getElementById('mousePointerId').style.left = newValueLeft;");
		sb.append("\ndocument.getElementById('mousePointerId').style.top = newValueTop;");
		sb.append("\n}");
		// Polls with the last timestamp from processUpdates; the first poll sends 0 and so
		// receives every stored tile.
		sb.append("\nfunction checkForUpdates() {");
		sb.append("\nxmlhttp.onreadystatechange = processUpdates;");
		sb.append("\nvar url = '/").append(page).append("?name=").append(escapedSessionName).append("&t=").append("'+myDemoTimestamp;");
		sb.append("\nxmlhttp.open('GET',url,true);");
		sb.append("\nxmlhttp.send(null);");
		sb.append("\n}");
		sb.append("\nfunction delayedCheckForUpdates() {");
		sb.append("\nsetTimeout('checkForUpdates();',checkTimeout);");
		sb.append("\n}");
		
		{
			sb.append("\nvar factor;");
			sb.append("\nvar resizeToFit = true; ");
			// The factor is body width over remote width, capped at 1 so tiles never grow, or
			// exactly 1 in original-size mode; every tile's width and height are then set, e.g. a
			// 1366-wide screen on a 683-wide body gives factor 0.5, full tiles 64 and the last
			// column 43.
			sb.append("\nfunction resizeChunks() {");
			sb.append("\nfactor =  (document.body.clientWidth)/").append(screenSize.width).append(";");
			sb.append("\n if (!resizeToFit) {");
			sb.append("factor = 1;");
			sb.append("\n}");
			sb.append("\n if (factor > 1) {");
			sb.append("factor = 1;");
			sb.append("\n}");
			sb.append("\nvar fullWidth = parseInt((factor * ").append(CHUNK).append("));");
			sb.append("\nvar fullHeight = fullWidth;");
			sb.append("\nvar firstWidth = parseInt((factor * ").append(widthFirstChunk).append("));");
			sb.append("\nvar firstHeight = parseInt((factor * ").append(heightFirstChunk).append("));");
			sb.append("\nvar lastWidth = parseInt((factor * ").append(widthLastChunk).append("));");
			sb.append("\nvar lastHeight = parseInt((factor * ").append(heightLastChunk).append("));");
			// One width and one height statement per tile is written into the script, so the page
			// grows with the tile count.
			for (int sy=0; sy < numberOfChunksHigh; sy++) {
				String ch;
				if (sy == numberOfChunksHigh-1 && heightLastChunk != 0) ch = "lastHeight"; else ch = "fullHeight";
				for (int sx=0; sx < numberOfChunksWide; sx++) {
					String cw;
					if (sx == numberOfChunksWide-1 && widthLastChunk != 0) cw = "lastWidth"; else cw = "fullWidth";
					sb.append("\n document.getElementById('").append(getKey(sx, sy)).append("').width = ").append(cw).append(";");
					sb.append("\n document.getElementById('").append(getKey(sx, sy)).append("').height = ").append(ch).append(";");
				}
			}
		}
		sb.append("\nupdateMousePointer();");
		sb.append("\n}");
		// Window resizes rerun the scaling; the first poll starts checkTimeout milliseconds after
		// load.
		sb.append("\nwindow.onresize = resizeChunks;");
		sb.append("\nresizeChunks();");
		sb.append("\nsetTimeout('checkForUpdates();',checkTimeout);");
		// Startup warnings: without view the request-screen message is shown with 0 as its second
		// argument, and with view but no control the request-control message with 6000.
		if (techPermissionsHandler != null) {
			if (techPermissionsHandler.canView() == false && techPermissionsHandler.needToRequestControl()) {
				sb.append("wrn('").append(ServerLanguageCollection.getString(language, "MOBILE_REQUEST_SCREEN_MESSAGE")).append("',0);");
			}
			else if (!techPermissionsHandler.canControl()) {
				sb.append("wrn('").append(ServerLanguageCollection.getString(language, "MOBILE_REQUEST_CONTROL_MESSAGE")).append("',6000);");
			}
		}
		sb.append("\n</script>");
		sb.append("\n</body>");
		sb.append("\n</html>");
		return new HttpResponse(sb.toString(), "text/html");
	}

	/**
	 * Builds the update list under LOCK: for viewers, the key bytes and tile bytes of every slot
	 * stamped at or after myTimestamp, scanning in slot order; then one ASCII trailer of pointer
	 * x, pointer y, logicalTimestamp, poll interval and screenRefresh; then an Integer total. Each
	 * tile adds its key, its data and 4 bytes for the comma, two quotes and comma
	 * printEmbeddedImageList writes.
	 */
	private ArrayList getEmbeddedImageList(long myTimestamp) {
		ArrayList list = new ArrayList();
		int contentLen = 0;
		synchronized(LOCK) {
			if (techPermissionsHandler.canView()) {
				int px=0;
				int py=0;
				for (int i=0; i < indices.length; i++) {
					// Before any tile arrives slot 0 is empty, so the loop stops here before the
					// modulo below can run while numberOfChunksWide is still 0.
					if (pngs[i] == null) {
						if (CentralDebugging.PX_VERBOSE_SCREEN_PNGS) System.out.println("[LightweightClientUserInterface] No more PNGs after point "+i);
						break;
					}
					px = i % numberOfChunksWide;
					// Stamp example: tiles stamped 5 and 6 leave logicalTimestamp at 7; a page
					// that last saw 5 gets both, one that last saw 7 gets neither.
					if (indices[i] >= myTimestamp) {
						py = i / numberOfChunksWide;
						
						int index = getMapIndex(px, py);
						byte[] pngdat = (byte[]) pngs[index];
						byte[] keyStr = getKeyBytes(px, py);
						
						contentLen += keyStr.length + pngdat.length + 4;
						list.add(keyStr);
						list.add(pngdat);
					}
				}
			}
	
			// Without view permission the list still carries this trailer, so the page keeps
			// polling and tracking the generation.
			changed.setLength(0);
			changed.append(pointerX);
			changed.append(',');
			changed.append(pointerY);
			changed.append(',');
			changed.append(logicalTimestamp);
			changed.append(',');
			// A non-zero debug setting replaces the poll interval sent to the page.
			if (CentralDebugging.SET_LIGHTWEIGHT_QUERY_MS != 0) {
				changed.append(CentralDebugging.SET_LIGHTWEIGHT_QUERY_MS);
			}
			else {
				changed.append(queryEveryMs);
			}
			changed.append(',');
			changed.append(screenRefresh);
			
			byte[] end = StringToAscii.stringToAsciiBytes(changed);
			list.add(end);
			contentLen += end.length;
			list.add(new Integer(contentLen));
		}
		return list;
	}
	
	/**
	 * Writes each key and data pair as key,'data', and then the trailer bytes; size-2 leaves out
	 * the trailer and the Integer count, and the bytes written match the count getLength was built
	 * from.
	 */
	private void printEmbeddedImageList(ArrayList list, OutputStream out) throws IOException {
		int len = list.size()-2;
		for (int i=0; i < len; i+=2) {
			byte[] key = (byte[]) list.get(i);
			byte[] pngdat = (byte[]) list.get(i+1);
			out.write(key);
			out.write(',');
			out.write('\'');
			out.write(pngdat);
			out.write('\'');
			out.write(',');
		}
		out.write((byte[]) list.get(len));
	}
		

	/**
	 * Reused text buffer for the update trailers and getChangedList; only touched while LOCK is
	 * held.
	 */
	private final StringBuffer changed = new StringBuffer();
	private static final boolean VARIABLE_SIZE_FIRST_CHUNK = false;
	/**
	 * Compact form of the changes: runs of consecutive changed tiles within a row as start key and
	 * length, then the same five trailer values. E.g. in a grid 4 wide, changed tiles (1,0), (2,0)
	 * and (0,1) give 100,2,1,1, followed by the trailer. main times it for throughput.
	 */
	private String getChangedList(long myTimestamp) {
		String s;
		synchronized(LOCK) {
			changed.setLength(0);
			
			long startKey=-1;
			int adv=0;
			int px=0;
			int py=0;
			for (int i=0; i < indices.length && pngs[i] != null; i++) {
				px = i % numberOfChunksWide;
				// A run never crosses a row boundary: reaching column 0 closes any open run.
				if (px == 0 && startKey != -1) {
					changed.append(startKey).append(',');
					changed.append(adv).append(',');
					startKey = -1;
					adv = 0;
				}
				
				if (indices[i] >= myTimestamp) {
					py = i / numberOfChunksWide;
					adv++;
					if (startKey == -1) {
						startKey = getKey(px, py);
					}
				}
				else {
					if (startKey != -1) {
						changed.append(startKey).append(',');
						changed.append(adv).append(',');
						startKey = -1;
						adv = 0;
					}
				}
			}
			// Closes a run still open when the scan ends.
			if (startKey != -1) {
				changed.append(startKey).append(',');
				changed.append(adv).append(',');
				startKey = -1;
				adv = 0;
			}
	
			changed.append(pointerX);
			changed.append(',');
			changed.append(pointerY);
			changed.append(',');
			changed.append(logicalTimestamp);
			changed.append(',');
			changed.append(queryEveryMs);
			changed.append(',');
			changed.append(screenRefresh);
			s = changed.toString();
		}
		return s;
	}

	/**
	 * The capture area handed to the controller; it is the rectangle last set by setScreenSize.
	 */
	public Rectangle getGrabRectangle() {
		return screenSize;
	}

	/**
	 * Rebuilds the tile grid for a new remote screen; an identical rectangle returns at once.
	 * Otherwise stored tiles are re-stamped, the grid is computed by rounding up to whole tiles,
	 * e.g. 1366x768 gives 11 columns with an 86-pixel last one and 6 full rows, the controller is
	 * told about the new area and, outside demo mode, asked for continuous PNG screens, and
	 * screenRefresh is bumped so open pages reload.
	 */
	public void setScreenSize(int x, int y, int w, int h, ScreenDimension[] screens, int remoteScalingPercentage) {
		if (screenSize != null && screenSize.x == x && screenSize.y == y && screenSize.width == w && screenSize.height == h) return;
		
		forceClientToUpdateScreen();
		
		this.screenSize = new Rectangle(x, y, w, h);
		if (con != null) con.setFiltering(53);
		
		numberOfChunksWide = screenSize.width / CHUNK;
		numberOfChunksHigh = screenSize.height / CHUNK;
		if (screenSize.width % CHUNK != 0) {
			numberOfChunksWide++;
			widthLastChunk = screenSize.width % CHUNK;
		} else {
			widthLastChunk = 0;
		}
		if (screenSize.height % CHUNK != 0) {
			numberOfChunksHigh++;
			heightLastChunk = screenSize.height % CHUNK;
		} else {
			heightLastChunk = 0;
		}
		
		if (con != null) con.notifyGrabRectangleHasChanged();
		if (!isDemo) {
			// Demo sessions get no live screen requests; their tiles come only from setScreenPng
			// calls such as those in main.
			if (con != null) con.setContinuousRequestScreen(true);
			if (con != null) con.requestScreenAsPngs(null);
		}
		
		screenRefresh++;
	}
	
	/**
	 * Stamps every stored tile with logicalTimestamp+1, so any page polling with a timestamp up to
	 * that value gets the whole screen again, e.g. with the counter at 7 all tiles become 8 and a
	 * poll with t=7 returns them all.
	 */
	private void forceClientToUpdateScreen() {
		long timestamp = logicalTimestamp+1;
		for (int i=0; i < indices.length; i++) {
			if (pngs[i] != null) {
				indices[i] = timestamp;
			}
		}
	}

	/**
	 * Pointer updates are kept only while viewing is allowed, so without view the trailer repeats
	 * the last allowed position, or 0,0 if there was none.
	 */
	public void setPointerLocation(int x, int y) {
		if (techPermissionsHandler.canView()) {
			pointerX = x;
			pointerY = y;
		}
	}

	/**
	 * x and y are pixel coordinates of a tile's top-left corner; dividing by CHUNK gives the slot,
	 * e.g. 256,384 is tile (2,3). The tile is stored and stamped with the counter's current value
	 * before the counter is incremented, all under LOCK so polls see bytes and stamp together.
	 */
	public void setScreenPng(int x, int y, byte[] png) {
		
		x = x / CHUNK;
		y = y / CHUNK;
		
		synchronized(LOCK) {
			int index = getMapIndex(x, y);
			long timestamp = logicalTimestamp++;
			pngs[index] = png;
			indices[index] = timestamp;
			
			if (CentralDebugging.PX_VERBOSE_SCREEN_PNGS) System.out.println("[LightweightClientUserInterface] screen png upload index="+index+" t="+timestamp+" bytes="+png.length+" xy=("+x+","+y+")");
		}
		
	}
	
	
	
	/**
	 * Throughput check in demo mode with no controller: a 2048x2048 screen makes a 16x16 grid,
	 * every tile is stored twice, then getChangedList and single-tile setScreenPng are each timed
	 * for three seconds and printed as calls per second.
	 */
	public static void main(String[] args) {
		LightweightClientUserInterface sd = new LightweightClientUserInterface(null, "Test", null, true);
		sd.setScreenSize(0, 0, 2048, 2048, new ScreenDimension[]{ new ScreenDimension(0, 0, 2048, 2048, 1, "1")}, 100);
		
		byte[] dat = new byte[1024];
		
		for (int x=0; x < 2048; x += CHUNK) {
			for (int y=0; y < 2048; y += CHUNK) {
				sd.setScreenPng(x, y, dat);
			}
		}
		for (int x=0; x < 2048; x += CHUNK) {
			for (int y=0; y < 2048; y += CHUNK) {
				sd.setScreenPng(x, y, dat);
			}
		}

		String list = "";
		System.out.print("Fetch changed list...");
		long S = 3;
		long T = System.currentTimeMillis()+S*1000;
		long N = 0;
		while (System.currentTimeMillis() < T) {
			for (int i=0; i < 100; i++) list = sd.getChangedList(0L);
			N += 100;
		}
		System.out.println(N / S+" per second");
		System.out.println("Changed list: ("+list.length()+") "+list);
		
		
		
		byte[] dat1 = new byte[1024];

		System.out.print("Set PNGs...");
		long S1 = 3;
		long T1 = System.currentTimeMillis()+S1*1000;
		long N1 = 0;
		while (System.currentTimeMillis() < T1) {
			for (int i=0; i < 100; i++) sd.setScreenPng(0, 0, dat1);
			N1 += 100;
		}
		System.out.println(N1 / S1+" per second");
		
		
		
	}
	
	/**
	 * Password hand-off between the thread that calls requestMachinePassword and whichever caller
	 * later supplies one through setMachinePassword.
	 */
	private boolean machinePasswordRequired = false;
	private String machinePassword = null;
	private TechPermissionsHandler techPermissionsHandler;
	private TransientTechUser techUser;

	/**
	 * Supplying a password also clears the required flag, so machinePasswordRequired reports false
	 * from then on.
	 */
	public void setMachinePassword(String pass) {
		machinePasswordRequired = false;
		machinePassword = pass;
	}

	public boolean machinePasswordRequired() {
		return machinePasswordRequired;
	}

	/**
	 * Raises the required flag and polls once a second until a password is supplied, then clears
	 * the stored value so each password answers one request only. An interrupt ends the wait early
	 * and returns whatever is stored, which may be null.
	 */
	public String requestMachinePassword() {
		machinePasswordRequired = true;
		System.out.println("[Mobile] machine password required");
		try {
			while (machinePassword == null) Thread.sleep(1000);
		}
		catch (Exception x) {}
		String password = machinePassword;
		machinePassword = null;
		return password;
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#promptForRdpConsoleSwitch()
	 */
	public void promptForRdpConsoleSwitch() {
		// Sends a fixed command message asynchronously and ignores any response.
		Message m = new Message(-1061158890);
		con.doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
	}

	
	
	
	
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#addMessage(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void addMessage(String user, String host, String message) {}

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#addProgramPrintout(java.lang.String)
	 */
	public void addProgramPrintout(String data) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#clearScreenImage()
	 */
	public void clearScreenImage() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#connected()
	 */
	public void connected() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#disableChat()
	 */
	public void disableChat() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#disableDesktop()
	 */
	public void disableDesktop() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#disableReconnect()
	 */
	public void disableReconnect() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#exportScreen()
	 */
	public void exportScreen() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#getChatText()
	 */
	public String getChatText() {
		return null;
	}

	public StyledDocument getChatDocument() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#getParentFrame()
	 */
	public JFrame getParentFrame() {
		return null;
	}

	public String[] getUsers() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#hasFocus()
	 */
	public boolean hasFocus() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#promptMmoveFailure()
	 */
	public void promptMmoveFailure() {}
	
	public void setCompression(int compression) {}

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setConnected(boolean, java.lang.String)
	 */
	public void setConnected(boolean connected, String host) {
		if (connected) {
			con.getColourDepth();
			con.getUseHardwareAcceleration();
		}
	}
	public void silentReconnect(String reason) {
	}

	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setCanControlAndView(boolean, boolean)
	 */
	public void setCanControlAndView(boolean control, boolean view) {}
	
	public void setFiltering(int filtering) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setFitAll()
	 */
	public void setFitAll() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setFitHeight()
	 */
	public void setFitHeight() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setFitOneToOne()
	 */
	public void setFitOneToOne() {}
	
	public void setProgress(int p) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setSessionTitle(java.lang.String)
	 */
	public void setSessionTitle(String name) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setResolutionPercentage(double)
	 */
	public void setResolutionPercentage(double percentage) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#doLicenseWait(int, int)
	 */
	public void doLicenseWait(int evalUses, int evalWait) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setScreenImage(java.awt.image.BufferedImage, java.awt.Rectangle[])
	 */
	public void setScreenImage(BufferedImage screen, Rectangle[] updatedRegions) {}
	
	public void setStatus(String statusMessage, String details) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setTextEcho(boolean)
	 */
	public void setTextEcho(boolean b) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setTyping(java.lang.String)
	 */
	public void setTyping(String typing) {}
	
	public void setUsers(String[] users) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#showServerDisabledMessage()
	 */
	public void showServerDisabledMessage() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#stopReconnectsForRemoteClose()
	 */
	public void stopReconnectsForRemoteClose() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#turnOffNorthPanel()
	 */
	public void turnOffNorthPanel() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#turnOnNorthPanel()
	 */
	public void turnOnNorthPanel() {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#updateFTPJobFinished(int)
	 */
	public void updateFTPJobFinished(int jobID) {}
	
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#updateFTPProgress(int, boolean, java.lang.String, java.lang.String, long, long, long)
	 */
	public void updateFTPProgress(int jobID, boolean upload, String dir, String file, long sent, long max, long transferred) {}
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#keyLayoutAvailable()
	 */
	public void keyLayoutAvailable() {}
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setPortRedirector(com.syrorio.sdesktop.util.PortRedirector)
	 */
	public void setPortRedirector(PortRedirector redir) {}
	public void setTopLeftGreyOverlay(String message) {};
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setCentreGreyOverlay(java.lang.String, long)
	 */
	public void setCentreGreyOverlay(String message, long waitFor) {};
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setTopLeftGreyOverlay(java.lang.String, long)
	 */
	public void setTopLeftGreyOverlay(String message, long waitFor) {};
	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setToolState(java.lang.String, boolean)
	 */
	public void setToolState(String toolClassName, boolean enabled) {};

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.interfaces.ClientUserInterface#setSelectedScreen(int)
	 */
	public void setSelectedScreen(int selectedScreen) {};

	public void showSessionInfoDialog() {};

	public void sendAllHotkeysToRemoteMachine(boolean turningOn) {};

	public void setRemoteCursor(CursorInfo cInfo) {};

	public void updateFTPProgressError(int jobID, String errorMessage) {};

	public void showBlankScreenOrBlockedInputWarning(boolean enabled) {};

	public void expectReboot() {};

	public void expectCustomerTerminate() {};

	public void expectSessionDeactivated() {};

	public void expectSessionActivated() {};

	public void expectSleep() {};

	public void expectPowerOrLogoff() {};

	public void expectWake() {};

	public void toggleShowAllScreens() {};

	public void setCanUninstallSG(boolean can) {}

	public void requestEntireScreenForRecording() {}

	public void updateCustomerIsTyping(String displayName) {}

	/**
	 * Must be called before requests are served: the tile, update, page and pointer paths read
	 * this handler without a null check.
	 */
	public void setTechPermissions(TechGroupPermissions permissions) {
		techPermissionsHandler = new TechPermissionsHandler(permissions, false);
	}

	/**
	 * The display name is put into the control and screen permission requests; without it those
	 * requests fail inside their catch and return.
	 */
	public void setTechUser(TransientTechUser transientTechUser) {
		this.techUser = transientTechUser;
	}

	public NLOptimisationFeed getNLOptimisationFeed() {
		return null;
	}

	public void upgradeStarted(int to1, int to2) {}

	public void upgradeComplete() {}

	public void upgradeFailed(boolean firstStage) {}

	public void updateFTPProgress(int jobID, long totalSize) {}

	public void recommendTcp() {}

	public void receivedTerminalOutput(byte[] data) {}

	public void releaseTrackingButton() {}

	public void keyEvent(int keyCode, boolean b) {}

	public void about() {}

	public void preferences() {}

	public boolean quit() { return false; }

	public void startup(ProxyConnectSettings settings) {}

	public NodeLinkStatusListener getNodeLinkStatusListener() { return null; }

	public void switchTransports(int fromType, int toType) {}

	public void loadBoundsOfWindow() {}

	public void setToolBox(ToolBox box) {}

	public void setTechnicianDetails(TransientTechUser techUser) {}

	public void disableSGManagement() {}

	public void setTechnicianPermissions(TechGroupPermissions permissions, boolean shouldRequestControlOrView) {}

	public void setWebTransactor(WebTransactor wtrans) {}

	public void setTechnicianAvatar(byte[] avatarImage) {}

	public void setupPostPreload() {}

	/**
	 * Same instance FileDownloader updates, so callers see live byte counts.
	 */
	public FileTransferStats getFileTransferStats() {
		return fileTransferStats;
	}

	public void firstConnect() {}

	public void linkOK(NodeLink object) {}

	public void setAutoRefresh(boolean b) {}

	public void disableFullScreenMode() {}

	public void initEventListeners() {}

	public void init(ClientController con) {}

	public void notifyTrackingAlarmed() {}

	public void notifyTrackingStarted() {}

	public void setAudioMixer(Mixer mixer) {}

	public void setSessionInfo(SessionInfo info) {}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}
}
