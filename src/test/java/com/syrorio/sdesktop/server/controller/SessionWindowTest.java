package com.syrorio.sdesktop.server.controller;

import static com.syrorio.sdesktop.server.controller.ProxyStandIn.waitFor;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.syrorio.sdesktop.client.gui.CentrePanel;
import com.syrorio.sdesktop.client.gui.FileTransferPanel;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.client.gui.NorthPanel;
import com.syrorio.sdesktop.client.gui.RunCommandUI;
import com.syrorio.sdesktop.client.gui.diag.ProcessTablePanel;
import com.syrorio.sdesktop.client.gui.diag.SysInfoPanel;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.video.VideoRecorder;

import utils.files.FileUtil;
import utils.osstats.types.BasicInfo;
import utils.swing.components.path.PathElementUI;
import utils.swing.simplelist.jtable.SimpleTableModel;
import valriza.ostools.OSType;

/**
 * The technician's session window, built as TechHelpUi builds it and joined to the customer app as
 * SimpleDesktop.connect joins it (see ProxyStandIn): its terminal, its diagnostics view, its Run dialog and recording.
 */
public class SessionWindowTest {

	@ClassRule
	public static final Timeout timeout = Timeout.seconds(180);

	static String oldHome;
	static File home;
	static JFrame customerFrame;
	static ProxyStandIn.Session session;
	static GUI gui;
	static JFrame window;

	@BeforeClass
	public static void startSession() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("sdesktop-home").toFile();
		System.setProperty("user.home", home.getPath());
		SwingUtilities.invokeAndWait(() -> {
			customerFrame = new JFrame("Remote support");
			customerFrame.setBounds(380, 280, 240, 180);
		});
		session = new ProxyStandIn().startSessionWindow(customerFrame);
		gui = session.window;
		window = gui.getParentFrame();
	}

	@AfterClass
	public static void endSession() throws Exception {
		if (session != null)
			session.end();
		SwingUtilities.invokeAndWait(customerFrame::dispose);
		System.setProperty("user.home", oldHome);
		FileUtil.deleteDir(home);
	}

	/** The first component under c (its glass pane and dialogs included) that passes the test, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (c == null)
			return null;
		if (type.isInstance(c) && test.test((T) c))
			return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static JTextArea console() {
		return find(window.getRootPane(), JTextArea.class, t -> Color.BLACK.equals(t.getBackground()));
	}

	/** Keys typed into the area, as the focused area gets them. */
	static void type(JTextArea area, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (char c : text.toCharArray())
				for (KeyListener l : area.getKeyListeners())
					l.keyTyped(new KeyEvent(area, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
		});
	}

	@Test
	public void commandsTypedInTheTerminalPrintTheirOutput() throws Exception {
		gui.setDiagnosticsMode();
		waitFor("the console takes typing", 10000, () -> console() != null && console().isEnabled());
		JTextArea console = console();
		type(console, "echo first-$((20+3))\n");
		waitFor("the first command's output", 20000, () -> console.getText().contains("first-23"));
		type(console, "expr 6 \\* 7\n");
		waitFor("the second command's output", 20000, () -> console.getText().contains("\n42"));
	}

	@Test
	public void diagnosticsViewListsTheCustomersProcessesAndSystemInfo() throws Exception {
		gui.setDiagnosticsMode();
		String pid = Long.toString(ProcessHandle.current().pid()); // the customer app's process
		waitFor("the process list holds the customer app", 30000, () -> {
			JTable processes = find(find(window.getRootPane(), ProcessTablePanel.class, p -> true), JTable.class, t -> true);
			for (int row = 0; processes != null && row < processes.getRowCount(); row++)
				for (int col = 0; col < processes.getColumnCount(); col++)
					if (pid.equals(String.valueOf(processes.getValueAt(row, col))))
						return true;
			return false;
		});
		waitFor("the system info shows the customer's machine", 30000,
				() -> find(find(window.getRootPane(), SysInfoPanel.class, p -> true), JTextArea.class, t -> t.getText().contains("Linux")) != null);
		String cpu = BasicInfo.getBasicInfo().processorConfig[0].processorName;
		waitFor("the stats view lists the customer's hardware", 10000, () -> {
			JTabbedPane views = find(window.getRootPane(), JTabbedPane.class, t -> t.indexOfComponent(find(t, ProcessTablePanel.class, p -> true)) != -1);
			return find(views.getComponentAt(0), JTextComponent.class, t -> t.getText().contains(cpu)) != null;
		});

		gui.setRemoteScreenMode();
		waitFor("the diagnostics mark goes when the view is left", 10000,
				() -> find(window.getRootPane(), JToggleButton.class, b -> b.getText().startsWith(Language.get("DIAGNOSTICS"))).getText()
						.equals(Language.get("DIAGNOSTICS")));
	}

	@Test
	public void controlTurnedOffStaysOffWhenTheControlsAreEnabledAgain() throws Exception {
		NorthPanel north = find(window.getRootPane(), NorthPanel.class, p -> true);
		JToggleButton control = find(north, JToggleButton.class, b -> b.getText().equals(Language.get("CONTROL")));
		assertTrue("the technician controls the session", control.isSelected());
		SwingUtilities.invokeAndWait(control::doClick); // the technician turns control off
		try {
			assertFalse(control.isSelected());
			SwingUtilities.invokeAndWait(() -> north.setControlsEnabled(true)); // as each connect does
			assertFalse("control stays off", control.isSelected());
		} finally {
			if (!control.isSelected())
				SwingUtilities.invokeAndWait(control::doClick);
		}
	}

	@Test
	public void runCommandDialogCancelledLeavesNoCommandToRun() throws Exception {
		RunCommandUI run = new RunCommandUI(0, 0); // as the session window's Run button opens it
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			run.showDialog(window);
			closed.countDown();
		});
		waitFor("the run dialog shows", 10000, () -> find(run.getRootComponent(), JComboBox.class, c -> c.isShowing()) != null);
		JComboBox<?> programs = find(run.getRootComponent(), JComboBox.class, c -> true);
		JButton cancel = find(run.getRootComponent(), JButton.class, b -> b.getText().equals(Language.get("CANCEL")));
		SwingUtilities.invokeAndWait(() -> {
			programs.setSelectedItem("Notepad");
			cancel.doClick();
		});
		assertTrue("the dialog closes", closed.await(10, TimeUnit.SECONDS));
		assertNull(run.getCommandToRun());
	}

	@Test
	public void fourthMouseButtonOverALinuxMachinesScreenIsHandled() throws Exception {
		waitFor("the remote screen shows", 10000, () -> find(window.getRootPane(), CentrePanel.class, p -> true) != null);
		CentrePanel centre = find(window.getRootPane(), CentrePanel.class, p -> true);
		session.viewer.setControlEnabled(false); // the clicks go no further than the technician's side
		try {
			SwingUtilities.invokeAndWait(() -> {
				centre.setRemoteOS(OSType.LINUX.getIndex(), 0); // as the customer's machine answers
				centre.mousePressed(new MouseEvent(centre, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 20, 20, 1, false, 4));
				centre.mouseReleased(new MouseEvent(centre, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 20, 20, 1, false, 4));
			});
		} finally {
			session.viewer.setControlEnabled(true);
		}
	}

	/** Whether the file table lists an entry of that name (not while the table is refilled). */
	static boolean lists(JTable table, String name) {
		try {
			for (int r = 0; r < table.getRowCount(); r++)
				if (((FileEntry) table.getValueAt(r, 0)).name.equals(name))
					return true;
		} catch (IndexOutOfBoundsException relisting) {
		}
		return false;
	}

	@Test
	public void backspaceInTheFileTableGoesUpToTheParentFolder() throws Exception {
		gui.setFileTransferMode();
		try {
			waitFor("the files view opens in the home folder", 10000,
					() -> find(window.getRootPane(), PathElementUI.class, e -> e.getPathElement().getText().equals(home.getName())) != null);
			FileTransferPanel files = find(window.getRootPane(), FileTransferPanel.class, p -> true);
			JTable local = find(files, JTable.class, t -> t.getModel() instanceof SimpleTableModel);
			SwingUtilities.invokeAndWait(() -> files.keyPressed(new KeyEvent(local, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_BACK_SPACE, '\b')));
			waitFor("Backspace lists the home folder's parent", 10000, () -> lists(local, home.getName()));
		} finally {
			gui.setRemoteScreenMode();
		}
	}

	@Test
	public void recordingIsNamedForItsSession() throws Exception {
		VideoRecorder recorder = new VideoRecorder();
		recorder.setPaused(false);
		try {
			File[] videos = new File(home, ".dortanix/shared/videos/support").listFiles((dir, name) -> name.endsWith(".svf"));
			assertEquals(1, videos.length);
			assertEquals(ConnectedTarget.TARGET.getStartTime() + "--" + session.queued.customer.getCustomerID() + ".svf", videos[0].getName());
		} finally {
			recorder.finish();
		}
	}
}
