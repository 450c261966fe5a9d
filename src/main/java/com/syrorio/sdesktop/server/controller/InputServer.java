package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.utils.keyhandling.KeyRequest;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.ostools.OS;
import valriza.message.Message;

/**
 * Plays the technician's mouse and keyboard on this machine through java.awt.Robot. Coordinates
 * come in screen image coordinates and are mapped onto the screens the same way the screen
 * server grabbed them. Without remote desktop permission the input is dropped, but the channel
 * still carries file transfer notices back to the technician.
 */
public class InputServer extends Thread implements MSG, GC, ServerPart {

	final SDesktopServerInstance instance;
	final ServerUserInterface gui;
	final SDesktopServerController controller;
	final MessageReader min;
	final MessageWriter mout;
	private final boolean rdpAllowed;
	private volatile boolean die = false;
	private ScreenServer screen;
	private Robot robot;
	private boolean alterNumLock = true;
	private final HashSet<Integer> keysDown = new HashSet<Integer>();
	private final HashSet<Integer> buttonsDown = new HashSet<Integer>();
	private final HashMap<String, RandomAccessFile> openFiles = new HashMap<String, RandomAccessFile>();

	public InputServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in,
			OutputStream out, String connectedHost, int connectedPort, boolean rdpAllowed) {
		super("InputServer");
		this.instance = instance;
		this.gui = gui;
		this.controller = controller;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
		this.rdpAllowed = rdpAllowed;
		try {
			robot = new Robot();
			robot.setAutoDelay(0);
		} catch (AWTException | RuntimeException x) {
			System.out.println("[InputServer] No input control on this display: " + x);
		}
	}

	public void setScreenServer(ScreenServer screen) {
		this.screen = screen;
	}

	public void setAlterNumLock(boolean alter) {
		this.alterNumLock = alter;
	}

	public void die() {
		die = true;
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				if (rdpAllowed && robot != null)
					handle(m);
			}
		} catch (IOException e) {
			System.out.println("[InputServer] " + e);
		} catch (Throwable e) {
			System.out.println("(Input Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		cleanUpMmove(false);
		instance.died();
	}

	private int screenX(int x) {
		return screen == null ? x : screen.getGrabber().psgrabSingleton.getScreens().translateX(x);
	}

	private int screenY(int y) {
		return screen == null ? y : screen.getGrabber().psgrabSingleton.getScreens().translateY(y);
	}

	private static int buttonMask(int nativeButton) {
		return nativeButton == 1 ? InputEvent.BUTTON2_DOWN_MASK : nativeButton == 2 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
	}

	private void handle(Message m) {
		if (screen != null)
			screen.getInputTracker().inputReceived();
		int type = m.getType();
		if (type == INPUT_BATCH) {
			for (int i = 0; i < m.length(); i++)
				handle((Message) m.get(i));
		} else if (type == MOUSE_MOVE) {
			robot.mouseMove(screenX(m.getAsInt(0)), screenY(m.getAsInt(1)));
		} else if (type == MOUSE_DOWN || type == MOUSE_UP) {
			robot.mouseMove(screenX(m.getAsInt(0)), screenY(m.getAsInt(1)));
			int mask = buttonMask(m.getAsInt(4));
			if (type == MOUSE_DOWN) {
				robot.mousePress(mask);
				buttonsDown.add(mask);
			} else {
				robot.mouseRelease(mask);
				buttonsDown.remove(mask);
			}
		} else if (type == MOUSE_WHEEL) {
			robot.mouseWheel(m.getAsInt(0));
		} else if (type == KEY) {
			key(KeyRequest.fromMessage(m.getAsMessage(0)));
		} else if (type == KEY_TYPED_TEXT) {
			for (char c : m.getAsString(0).toCharArray())
				type(c);
		} else if (type == KEY_CTRLALTDEL) {
			doCAD();
		} else if (type == KEY_LOCK) {
			int code = m.getAsInt(0);
			if (code != KeyEvent.VK_NUM_LOCK || alterNumLock) {
				try {
					if (java.awt.Toolkit.getDefaultToolkit().getLockingKeyState(code) != m.getAsBoolean(1)) {
						robot.keyPress(code);
						robot.keyRelease(code);
					}
				} catch (UnsupportedOperationException x) {
				}
			}
		} else if (type == ALTER_NUMLOCK_STATE) {
			setAlterNumLock(m.getAsBoolean(0));
		} else if (type == RUN_COMMAND) {
			instance.runCommand(m.getAsString(0), m.getAsString(1), m.getAsBoolean(2));
		}
	}

	private void key(KeyRequest req) {
		int code = req.keyCode;
		if (!req.keyIsValid() || code == KeyEvent.VK_UNDEFINED) {
			if (req.charIsValid() && req.isKeyDown())
				type((char) req.characterTyped);
			return;
		}
		if (code == KeyEvent.VK_NUM_LOCK && !alterNumLock)
			return;
		try {
			if (req.isKeyDown()) {
				robot.keyPress(code);
				keysDown.add(code);
			} else {
				robot.keyRelease(code);
				keysDown.remove(code);
			}
		} catch (IllegalArgumentException x) {
			if (req.charIsValid() && req.isKeyDown())
				type((char) req.characterTyped);
		}
	}

	/** Types one character, with shift for upper case, where the keyboard has a key for it. */
	private void type(char c) {
		int code = KeyEvent.getExtendedKeyCodeForChar(c);
		if (code == KeyEvent.VK_UNDEFINED)
			return;
		boolean shift = Character.isUpperCase(c);
		try {
			if (shift)
				robot.keyPress(KeyEvent.VK_SHIFT);
			robot.keyPress(code);
			robot.keyRelease(code);
		} catch (IllegalArgumentException x) {
			System.out.println("[InputServer] No key for '" + c + "'");
		} finally {
			if (shift)
				robot.keyRelease(KeyEvent.VK_SHIFT);
		}
	}

	private void chord(int... codes) {
		if (robot == null)
			return;
		for (int c : codes)
			robot.keyPress(c);
		for (int i = codes.length - 1; i >= 0; i--)
			robot.keyRelease(codes[i]);
	}

	public void doCAD() {
		chord(KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_DELETE);
	}

	public void sendPasteKeys() {
		chord(OS.isMacOS() ? KeyEvent.VK_META : KeyEvent.VK_CONTROL, KeyEvent.VK_V);
	}

	/** Releases whatever the technician left pressed. */
	public void cleanUpMmove(boolean lastConnectionAlive) {
		if (robot == null)
			return;
		for (Integer k : keysDown.toArray(new Integer[0]))
			robot.keyRelease(k);
		for (Integer b : buttonsDown.toArray(new Integer[0]))
			robot.mouseRelease(b);
		keysDown.clear();
		buttonsDown.clear();
	}

	public Point getMouseLocation() {
		PointerInfo pi = MouseInfo.getPointerInfo();
		return pi == null ? new Point(0, 0) : pi.getLocation();
	}

	/** Tells the technician a file transfer job is done (FTP_NOTIFY_ME_WHEN_FINISHED). */
	public void notifyJobFinished(Message m) {
		try {
			mout.write(m);
		} catch (IOException x) {
			System.out.println("[InputServer] " + x);
		}
	}

	/** Files go through the elevated helper only while it runs. */
	public boolean isVistaFileTransferRequired() {
		return OS.isWindowsVistaOrAbove() && MouseMover.getStaticMouseMover() != null;
	}

	private RandomAccessFile file(String filename) throws IOException {
		synchronized (openFiles) {
			RandomAccessFile f = openFiles.get(filename);
			if (f == null) {
				new File(filename).getParentFile().mkdirs();
				f = new RandomAccessFile(filename, "rw");
				openFiles.put(filename, f);
			}
			return f;
		}
	}

	public void vistaSetFileLength(String filename, long length) throws IOException {
		file(filename).setLength(length);
	}

	public void vistaWriteFilePath(String filename, long position, byte[] data) throws IOException {
		RandomAccessFile f = file(filename);
		f.seek(position);
		f.write(data);
	}

	public void vistaCloseFile(String filename) throws IOException {
		RandomAccessFile f;
		synchronized (openFiles) {
			f = openFiles.remove(filename);
		}
		if (f != null)
			f.close();
	}

	public void vistaSetLastMod(String filename, long lastmod) {
		new File(filename).setLastModified(lastmod);
	}
}
