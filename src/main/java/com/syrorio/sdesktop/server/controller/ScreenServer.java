package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * Sends this machine's screen to the technician. It is made before the session starts
 * (initMK1_ScreenGrabber warms the grabber up) and starts sending once the session's channel is
 * given (initMK2_SendScreens). Each SCREEN_GRAB request from the technician gets one grab: the
 * chunks that changed are sent in one SCREEN_PACKET_BATCH between SCREEN_PACKETS_START and
 * SCREEN_PACKETS_END, in the chunk format ScreenController reads.
 */
public class ScreenServer extends AbstractScreenServer {

	private final HumanInputTracker inputTracker = new HumanInputTracker();
	private ScreenChunkGrabber grabber;
	private Thread initialisationThread;

	private SDesktopServerInstance instance;
	private SDesktopServerController controller;
	private MessageReader min;
	private MessageWriter mout;
	private volatile boolean die = false;

	private int enc = ENC_RGB, fil = FIL_SCAN, comp = COMP_GZIP, coldepth = 256;
	private long updateDelay = 0, lastGrab = 0;
	private Dimension sentSize;
	private boolean pngs = false;
	private ScreenDataBatch batch;
	private volatile boolean paused = false;

	public ScreenServer() {
		super("ScreenServer");
	}

	public HumanInputTracker getInputTracker() {
		return inputTracker;
	}

	public ScreenChunkGrabber getGrabber() {
		initMK1_ScreenGrabber();
		return grabber;
	}

	/** Run when the session starts instead of before it (for sessions that wait to be accepted). */
	public void setInitialisationThread(Thread t) {
		initialisationThread = t;
	}

	public synchronized void initMK1_ScreenGrabber() {
		if (grabber != null)
			return;
		grabber = new ScreenChunkGrabber(inputTracker);
		grabber.spinUp(ScreenChunkGrabber.getPointer());
	}

	public void initMK2_SendScreens(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out) {
		this.instance = instance;
		this.controller = controller;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
		if (initialisationThread != null && !initialisationThread.isAlive()) {
			initialisationThread.run();
			initialisationThread = null;
		}
		initMK1_ScreenGrabber();
		grabber.updateCaptureStatus(this, false, ScreenChunkGrabber.getPointer());
		start();
		try {
			controller.screenServerStarted();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void die() {
		die = true;
	}

	/** While paused, screen requests are answered with empty updates. */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void cleanUp(boolean lastConnectionAlive) {
		die = true;
		if (grabber != null)
			grabber.updateCaptureStatus(this, true, null);
	}

	/** Grabbing always goes through java.awt.Robot here, so there is nothing to switch. */
	public void setUseHardwareAcceleratedScreenGrab(boolean b) {
		System.out.println("[ScreenServer] Hardware accelerated grabs requested: " + b);
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				int type = m.getType();
				if (type == SCREEN_GRAB) {
					enc = m.getAsInt(0);
					fil = m.getAsInt(1);
					comp = m.getAsInt(2);
					coldepth = m.getAsInt(3);
					updateDelay = m.getAsLong(4);
					pngs = false;
					grabAndSend(null);
				} else if (type == SCREEN_AS_PNGS) {
					pngs = true;
					grabAndSend(m.length() >= 4 ? new Rectangle(m.getAsInt(0), m.getAsInt(1), m.getAsInt(2), m.getAsInt(3)) : null);
				} else if (type == SCREEN_FORCE_RESEND_ALL) {
					grabber.psgrabSingleton.clearScreen();
					sentSize = null;
				} else if (type == SCREEN_LAG_ECHO || type == SCREEN_FLUSH) {
					mout.write(m);
				}
			}
		} catch (IOException e) {
			System.out.println("[ScreenServer] " + e);
		} catch (Throwable e) {
			System.out.println("(Screen Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		cleanUp(false);
		instance.died();
	}

	private void grabAndSend(Rectangle area) throws IOException, InterruptedException {
		long wait = lastGrab + updateDelay - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		lastGrab = System.currentTimeMillis();

		Dimension size = grabber.psgrabSingleton.getPhysicalScreenSize();
		if (!size.equals(sentSize)) {
			sendScreenSize(size);
			grabber.psgrabSingleton.clearScreen();
		}
		if (area == null)
			area = new Rectangle(0, 0, size.width, size.height);
		mout.write(new Message(SCREEN_PACKETS_START));
		if (paused) {
			mout.write(new Message(SCREEN_PACKETS_END));
			return;
		}
		grabber.psgrabSingleton.processChanges(new ServerGrabSpec(area.x, area.y, area.width, area.height, enc, fil, comp, coldepth,
				updateDelay, ScreenChunkGrabber.getPointer()), this);
	}

	private void sendScreenSize(Dimension size) throws IOException {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		Rectangle all = new Rectangle();
		for (GraphicsDevice d : devices)
			all = all.union(d.getDefaultConfiguration().getBounds());
		Message m = new Message(SCREEN_SIZE_PACKET);
		m.append(0);
		m.append(0);
		m.append(size.width);
		m.append(size.height);
		m.append(100);
		m.append(devices.length);
		for (GraphicsDevice d : devices) {
			Rectangle b = d.getDefaultConfiguration().getBounds();
			m.append(b.x - all.x);
			m.append(b.y - all.y);
			m.append(b.width);
			m.append(b.height);
		}
		mout.write(m);
		sentSize = size;
	}

	public void immediatelyBeforeGrab() {
	}

	public boolean processEntireScreen(NonNativeLogicalArray screen, ScreenUtil screenUtil, Rectangle screenBounds, Dimension maxScreenGrabSize) {
		return false;
	}

	public void beginProcessingPixels(GrabSpec grabSpec) {
		batch = new ScreenDataBatch();
	}

	public void processPixels(GrabSpec spec, NonNativeLogicalArray pixels, LogicalArray previous, int ox, int oy, boolean last, boolean userActivity) throws IOException {
		int w = pixels.getWidth(), h = pixels.getHeight();
		boolean grey = spec.enc == ENC_GREY || spec.enc == ENC_GREY_AVG || spec.enc == ENC_BANDW;
		if (pngs) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, colour(pixels.getXY(x, y), grey));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			Message m = new Message(SCREEN_PACKET_AS_PNG);
			m.append(ox);
			m.append(oy);
			m.append(png.toByteArray());
			batch.add(m);
			return;
		}

		boolean rle = CentralDebugging.SCR_USE_COLOUR_RLE;
		ByteArrayOutputStream data = new ByteArrayOutputStream(w * h * 3 + 1);
		if (rle)
			data.write(0); // no palette: plain pixels follow
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = colour(pixels.getXY(x, y), grey);
				data.write(rgb >>> 16);
				data.write(rgb >>> 8);
				data.write(rgb);
			}
		}
		byte[] bytes = data.toByteArray();
		int usedComp = COMP_NONE;
		if (spec.comp == COMP_GZIP && ScreenDataBatch.desiredCompression == ScreenDataBatch.CompressionType.NONE) {
			ByteArrayOutputStream zout = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zout);
			gz.write(bytes);
			gz.close();
			bytes = zout.toByteArray();
			usedComp = COMP_GZIP;
		}

		Message m = new Message(SCREEN_PACKET);
		if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
			m.append((ox << 16) | oy);
			m.append((w << 16) | h);
			m.append((ENC_RGB << 6) | ((FIL_SCAN - 50) << 4) | (usedComp - COMP_NONE));
			m.append(bytes);
		} else {
			m.append(ox);
			m.append(oy);
			m.append(w);
			m.append(h);
			m.append(ENC_RGB);
			m.append(FIL_SCAN);
			m.append(false);
			m.append(usedComp);
			m.append(bytes);
		}
		if (CentralDebugging.CACHE_ALL_CHUNKS) {
			CRC32 crc = new CRC32();
			crc.update(bytes);
			m.append(((long) ox << 48) ^ ((long) oy << 32) ^ crc.getValue());
		}
		batch.add(m);
	}

	private static int colour(int rgb, boolean grey) {
		if (!grey)
			return rgb & 0xFFFFFF;
		int v = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
		return (v << 16) | (v << 8) | v;
	}

	public void endProcessingPixels(GrabSpec spec) throws IOException {
		if (batch.size() > 0)
			mout.write(batch.toMessage());
		Message end = new Message(SCREEN_PACKETS_END);
		Point p = ScreenChunkGrabber.getPointer();
		if (p != null) {
			int px = grabber.psgrabSingleton.getScreens().translateReverseX(p.x);
			int py = grabber.psgrabSingleton.getScreens().translateReverseY(p.y);
			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
				end.append(((px + 1) << 16) | ((py + 1) & 0xFFFF));
			} else {
				end.append(px);
				end.append(py);
			}
		}
		mout.write(end);
	}

	public void notifySlowCapture() {
		if (instance != null)
			instance.notifySlowCapture();
	}
}
