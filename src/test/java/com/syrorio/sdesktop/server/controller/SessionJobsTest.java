package com.syrorio.sdesktop.server.controller;

import static com.syrorio.sdesktop.server.controller.ProxyStandIn.waitFor;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.interfaces.ClientUserInterfaceAdapter;
import com.syrorio.utils.keyhandling.KeyRequest;

import utils.files.FileUtil;
import utils.swing.components.messagefields.MessageTextPane;

/**
 * One support session, set up the way the customer app and a technician join it (see ProxyStandIn),
 * and the jobs it carries: the shared screen, the technician's input, file transfer and chat.
 */
public class SessionJobsTest {

	@ClassRule
	public static final Timeout timeout = Timeout.seconds(240);

	static String oldHome;
	static File home;
	static JFrame customerFrame;
	static ProxyStandIn.Session session;
	static Controller viewer;
	static final Technician ui = new Technician();

	/** What the technician's session window is shown. */
	static class Technician extends ClientUserInterfaceAdapter {
		volatile BufferedImage screen;
		final CopyOnWriteArrayList<Integer> jobsFinished = new CopyOnWriteArrayList<Integer>();
		final CopyOnWriteArrayList<String> chat = new CopyOnWriteArrayList<String>();

		public void setScreenImage(BufferedImage img, Rectangle[] updatedRects) {
			screen = img;
		}

		public void updateFTPJobFinished(int rid) {
			jobsFinished.add(rid);
		}

		public void addMessage(String dstUser, String dstEp, String txt) {
			chat.add(txt);
		}
	}

	@BeforeClass
	public static void startSession() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("sdesktop-home").toFile();
		System.setProperty("user.home", home.getPath());
		SwingUtilities.invokeAndWait(() -> {
			customerFrame = new JFrame("Remote support");
			customerFrame.setBounds(380, 280, 240, 180);
		});
		session = new ProxyStandIn().startSession(customerFrame, ui);
		viewer = session.viewer;
	}

	@AfterClass
	public static void endSession() throws Exception {
		if (session != null)
			session.end();
		SwingUtilities.invokeAndWait(customerFrame::dispose);
		System.setProperty("user.home", oldHome);
		FileUtil.deleteDir(home);
	}

	@Test
	public void sharedScreenReachesTheViewerAndTheViewersInputReachesTheSharedSide() throws Exception {
		// a window with a text field on the shared screen
		JFrame[] window = new JFrame[1];
		JTextField field = new JTextField();
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new JFrame("shared app");
			window[0].setUndecorated(true);
			JPanel marker = new JPanel();
			marker.setBackground(Color.RED);
			window[0].getContentPane().add(marker, "Center");
			window[0].getContentPane().add(field, "South");
			window[0].setBounds(40, 40, 200, 120);
			window[0].setVisible(true);
			window[0].toFront();
		});
		try {
			Robot robot = new Robot();
			waitFor("the window is on the shared screen", 10000, () -> isRed(robot.getPixelColor(100, 70).getRGB()));

			viewer.setContinuousRequestScreen(true);
			waitFor("a frame with the window arrives at the viewer", 60000,
					() -> ui.screen != null && ui.screen.getWidth() > 100 && isRed(ui.screen.getRGB(100, 70)) && !isRed(ui.screen.getRGB(20, 20)));
			viewer.setContinuousRequestScreen(false);

			Point before = MouseInfo.getPointerInfo().getLocation();
			int x = before.x == 123 ? 124 : 123, y = 77;
			viewer.sendMouseMove(x, y);
			waitFor("the pointer moves on the shared side", 10000, () -> MouseInfo.getPointerInfo().getLocation().equals(new Point(x, y)));

			// a click into the field, then a key
			Point[] at = new Point[1];
			SwingUtilities.invokeAndWait(() -> {
				at[0] = field.getLocationOnScreen();
				at[0].translate(10, field.getHeight() / 2);
			});
			viewer.sendMouseDown(at[0].x, at[0].y, InputEvent.BUTTON1_DOWN_MASK, 0, 0);
			viewer.sendMouseUp(at[0].x, at[0].y, InputEvent.BUTTON1_DOWN_MASK, 0, 0);
			waitFor("the click focuses the field", 10000, field::isFocusOwner);
			viewer.sendKeyRequest(KeyRequest.getKeyRequestForCode(KeyEvent.VK_K, true));
			viewer.sendKeyRequest(KeyRequest.getKeyRequestForCode(KeyEvent.VK_K, false));
			waitFor("the key lands in the field", 10000, () -> "k".equals(field.getText()));
		} finally {
			SwingUtilities.invokeAndWait(window[0]::dispose);
		}
	}

	static boolean isRed(int rgb) {
		Color c = new Color(rgb);
		return c.getRed() > 160 && c.getGreen() < 90 && c.getBlue() < 90;
	}

	@Test
	public void uploadLandsInTheRemoteHomeAndDownloadComesBack() throws Exception {
		String remoteHome = viewer.getRemoteHomeDir();
		assertEquals(home.getPath(), remoteHome);

		File local = Files.createTempDirectory("sdesktop-tech").toFile();
		Files.write(new File(local, "up.txt").toPath(), "from the technician".getBytes("UTF-8"));
		int put = viewer.addPutRequest(-1, local.getPath(), remoteHome, "up.txt");
		waitFor("the upload finishes", 30000, () -> ui.jobsFinished.contains(put));
		assertEquals("from the technician", new String(Files.readAllBytes(new File(home, "up.txt").toPath()), "UTF-8"));

		Files.write(new File(home, "down.txt").toPath(), "from the customer".getBytes("UTF-8"));
		int get = viewer.addGetRequest(-1, local.getPath(), remoteHome, "down.txt");
		waitFor("the download finishes", 30000, () -> ui.jobsFinished.contains(get));
		assertEquals("from the customer", new String(Files.readAllBytes(new File(local, "down.txt").toPath()), "UTF-8"));
		FileUtil.deleteDir(local);
	}

	@Test
	public void chatLineFromTheViewerShowsInTheCustomersChat() throws Exception {
		String line = "hello from the technician " + System.nanoTime();
		viewer.sendMessage(line);
		waitFor("the line shows in the customer's chat", 20000, () -> shows(customerFrame.getContentPane(), line));
	}

	@Test
	public void chatLineTypedByTheCustomerReachesTheViewerAsTyped() throws Exception {
		MessageTextPane[] entry = new MessageTextPane[1];
		SwingUtilities.invokeAndWait(() -> {
			entry[0] = find(customerFrame.getContentPane(), MessageTextPane.class);
			customerFrame.setVisible(true);
			customerFrame.toFront();
		});
		assertNotNull("the customer's chat has an entry field", entry[0]);
		waitFor("the entry field takes the focus", 10000, () -> {
			SwingUtilities.invokeLater(entry[0]::requestFocusInWindow);
			return entry[0].isFocusOwner();
		});
		// typed as the keyboard types: one event a key, each handled on its own
		for (char c : "hi tess".toCharArray())
			SwingUtilities.invokeLater(() -> entry[0].dispatchEvent(new KeyEvent(entry[0], KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
		SwingUtilities.invokeLater(() -> entry[0].dispatchEvent(new KeyEvent(entry[0], KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		waitFor("the line arrives at the viewer", 20000, () -> ui.chat.stream().anyMatch(line -> line.length() == "hi tess".length()));
		assertTrue("arrived: " + ui.chat, ui.chat.contains("hi tess"));
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	static boolean shows(Component c, String text) {
		if (c instanceof JTextComponent && ((JTextComponent) c).getText().contains(text))
			return true;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (shows(child, text))
					return true;
		return false;
	}
}
