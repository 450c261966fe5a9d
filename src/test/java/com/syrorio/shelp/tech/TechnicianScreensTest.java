package com.syrorio.shelp.tech;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.sdemo.ProxiedClientController;
import com.syrorio.sdemo.ui.DemoConfigPanel;
import com.syrorio.shelp.mdupload.fs.FSPane;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TwoTierKey;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelTarget;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.contents.grid.MachineButtonsPanel;
import com.syrorio.shelp.tech.access.contents.grid.GridMachineRenderer;
import com.syrorio.shelp.tech.access.contents.table.remotework.RemoteWorkColumns;
import com.syrorio.shelp.tech.access.details.SystemPanel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.TwoTierKeysDialog;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.customer.CustomerListListener;
import com.syrorio.shelp.tech.customer.CustomerModel;
import com.syrorio.shelp.tech.customer.CustomerTypePanelList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import com.syrorio.shelp.tech.portforward.AppTunnelItem;
import com.syrorio.shelp.tech.portforward.AppTunnelUI;
import com.syrorio.shelp.tech.utils.TechnicianPicker;

import utils.swing.images.ImageLoader;

/**
 * Screens of the technician app built as TechUi builds them, logged in to a server set up from its first-launch page
 * (which gives it no host name): taking a customer from the support queue, a machine's files, searching the Access
 * tab's machines and sorting its remote work columns, the Present tab's link and starting a presentation, removing a
 * two-tier key, and the session window's overlay icons. Needs a display (Xvfb).
 */
public class TechnicianScreensTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ServerInstall install;
	static TechClient tech;
	static String appFolder;
	JFrame frame;

	@BeforeClass
	public static void startServer() throws Exception {
		// MouseEvent's class set-up takes the toolkit's lock: done before any window shows, it cannot meet the X event
		// thread's first crossing event (a JDK deadlock when the EDT first makes one)
		Class.forName(MouseEvent.class.getName());
		// the app folder holds the apps' texts, as the launcher gives the technician app (the presenter loads them)
		File translations = tmp.newFolder("app", "translations");
		Files.copy(new File(ServerInstall.INSTALL_FILES, "lib/translations/en.txt").toPath(), new File(translations, "en.txt").toPath());
		appFolder = System.setProperty("app_folder", translations.getParent());
		install = new ServerInstall(tmp.newFolder("server"));
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		tech.disconnect("test done");
		install.kill();
		if (appFolder == null) {
			System.clearProperty("app_folder");
		} else {
			System.setProperty("app_folder", appFolder);
		}
	}

	@After
	public void close() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	void show(Component c) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (frame == null) {
				frame = new JFrame();
			}
			frame.getContentPane().add(c);
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
	}

	@Test(timeout = 60000)
	public void doubleClickedCustomerIsAskedForOnceTheRowHasAnimated() throws Exception {
		CountDownLatch connectRequested = new CountDownLatch(2);
		Component row = queuedCustomerRow(connectRequested);
		// the second double click comes while the row animates
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeAndWait(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
		}
		// the row slides out (300 ms) and squishes (1000 ms), then asks for the connection
		assertFalse("a second connect request", connectRequested.await(4, TimeUnit.SECONDS));
		assertEquals("connect requests", 1, 2 - connectRequested.getCount());
	}

	@Test(timeout = 60000)
	public void singleClickedCustomerRowStaysOpenAndItsConnectAsks() throws Exception {
		CountDownLatch connectRequested = new CountDownLatch(1);
		Component row = queuedCustomerRow(connectRequested);
		// a click is a release and then the click (the release's own handling, 30 ms later, is called off)
		SwingUtilities.invokeAndWait(() -> {
			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
		});
		Thread.sleep(500);
		AbstractButton connect = find(row, AbstractButton.class, c -> "CONNECT".equals(((AbstractButton) c).getText()));
		assertNotNull("the row stays open with its CONNECT button", connect);
		SwingUtilities.invokeAndWait(connect::doClick);
		assertTrue("connect request within 5 s of CONNECT", connectRequested.await(5, TimeUnit.SECONDS));
	}

	/** The support queue's row of one queued customer, shown; connectRequested counts down when it is asked for */
	Component queuedCustomerRow(CountDownLatch connectRequested) throws Exception {
		CustomerModel model = new CustomerModel(false);
		CustomerTypePanelList queue = new CustomerTypePanelList(model, new CustomerListListener() {
			public TechGroupPermissions getTechGroupPermissions() {
				return tech.getPermissions();
			}

			public void connectToCustomer(Customer customer, int tab, boolean canEdit) {
				connectRequested.countDown();
			}

			public void terminateCustomerOrSession(Customer customer) {
			}
		}, false);
		model.setCustomers(new Customer[] { Customer.createTestCustomer() });
		queue.updateFromModel();
		show(queue.getRootComponent());
		return queue.getRootComponent().getComponent(0);
	}

	@Test(timeout = 60000)
	public void queueModelListenerSeesTheAddedCustomer() throws Exception {
		CustomerModel model = new CustomerModel(false);
		List<Integer> sizes = new ArrayList<>();
		model.addCustomerModelListener(() -> sizes.add(model.getSize()));
		model.setCustomers(new Customer[] { Customer.createTestCustomer() });
		assertEquals("rows a listener reads when told of the new customer", "[1]", sizes.toString());
	}

	@Test(timeout = 60000)
	public void queueFilterTypedWithCapitalsKeepsTheMatchingCustomer() throws Exception {
		CustomerModel model = new CustomerModel(false);
		model.setCustomers(new Customer[] { Customer.createTestCustomer() });
		model.setFilter("Yes");
		assertEquals("rows matching the filter", 1, model.getSize());
	}

	@Test(timeout = 60000)
	public void fileTableShowsExactlyEachOpenedFoldersEntries() throws Exception {
		File root = tmp.newFolder("files");
		for (String path : new String[] { "a/a1", "a/a2", "a/sub/s1", "r1", "r2", "r3", "r4" }) {
			new File(root, path).getParentFile().mkdirs();
			new File(root, path).createNewFile();
		}
		FSPane files = new FSPane();
		show(files);
		files.initUI(frame, new LocalFS(), LocalFS.getFile(root), null);
		JTable table = find(files, JTable.class, c -> true);
		assertEquals("[a, r1, r2, r3, r4]", await(() -> fileRows(table, 5)));
		// the folders opened with a double click on their rows
		openRow(table, "a");
		assertEquals("[a1, a2, sub]", await(() -> fileRows(table, 3)));
		openRow(table, "sub");
		assertEquals("[s1]", await(() -> fileRows(table, 1)));
		Thread.sleep(300);
		assertEquals("[s1]", fileRows(table, 1));
	}

	/** The names in the file table's rows once there are count of them, else null (also while the pane re-lists) */
	static String fileRows(JTable table, int count) throws Exception {
		List<String> rows = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				for (int r = 0; r < table.getRowCount(); r++) {
					rows.add(((GFile) table.getValueAt(r, 0)).name);
				}
			} catch (IndexOutOfBoundsException relisting) {
				// the pane's pool thread refills the list while it is read
				rows.clear();
			}
		});
		return rows.size() == count ? rows.toString() : null;
	}

	static void openRow(JTable table, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				if (((GFile) table.getValueAt(r, 0)).name.equals(name)) {
					table.setRowSelectionInterval(r, r);
				}
			}
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		});
	}

	@Test(timeout = 60000)
	public void searchShowsItsResultsAtOnce() throws Exception {
		MachineTreeModel machines = new MachineTreeModel();
		AccessPanel[] access = new AccessPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			access[0] = new AccessPanel(machines, new AlertTreeModel(), null);
			access[0].setTechClient(tech);
			machines.addElements(new Machine[] { machine("Office/Reception PC"), machine("Office/Accounts Laptop") });
		});
		show(access[0].getRootComponent());
		assertEquals("[Accounts Laptop, Reception PC]", await(() -> machineRows(access[0], 2)));

		access[0].debugSetSearchString("laptop");
		// with no other node clicked, the list shows the search's results
		assertEquals("[Accounts Laptop]", await(() -> machineRows(access[0], 1)));
	}

	@Test(timeout = 60000)
	public void gridSelectionIsTheClickedAndCtrlClickedMachines() throws Exception {
		MachineTreeModel machines = new MachineTreeModel();
		List<String> selected = new ArrayList<String>();
		AccessPanel[] access = new AccessPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			access[0] = new AccessPanel(machines, new AlertTreeModel(), null) {
				@Override
				public void setSelectedElements(Object source, TreeSelection<MachineGroup, Machine> selection, boolean updateUI) {
					selected.clear();
					for (Machine m : selection == null ? new ArrayList<Machine>() : selection) {
						selected.add(m.getMachineName().getName());
					}
					super.setSelectedElements(source, selection, updateUI);
				}
			};
			access[0].setTechClient(tech);
			machines.addElements(new Machine[] { machine("Office/PC 1"), machine("Office/PC 2"), machine("Office/PC 3") });
		});
		show(access[0].getRootComponent());
		AbstractButton toGrid = find(access[0].getRootComponent(), AbstractButton.class, c -> "SWITCH_GRID_VIEW".equals(((AbstractButton) c).getToolTipText()));
		SwingUtilities.invokeAndWait(toGrid::doClick);
		JComponent grid = await(() -> find(access[0].getRootComponent(), JComponent.class, c -> c.getClass().getName().endsWith("$RenderedMachineGrid")
				&& ((List<?>) field(c, "machines")).size() == 3 && c.getWidth() > 0));
		assertNotNull("the grid shows the three machines", grid);
		List<String> cells = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			for (Object m : (List<?>) field(grid, "machines")) {
				cells.add(((Machine) m).getMachineName().getName());
			}
			// a click on the first machine, then a ctrl-click on the third (each a release and then the click)
			click(grid, 0, 0);
			click(grid, 2, InputEvent.CTRL_DOWN_MASK);
		});
		assertEquals("[" + cells.get(0) + ", " + cells.get(2) + "]", selected.toString());
	}

	@Test(timeout = 60000)
	public void gridRestartButtonAsksForTheMachinesRestart() throws Exception {
		Machine machine = machine("Office/PC 1");
		// a service of a later build than this console's: it waits for a restart
		machine.setAccessServiceVersion("4.2");
		List<Object> restarts = new ArrayList<Object>();
		AccessPanelListener listener = (AccessPanelListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AccessPanelListener.class }, (p, m, args) -> {
			if (m.getName().equals("setAutoUpdating") && ((Machine[]) args[0])[0] == machine) {
				restarts.add(args[1]);
			}
			return m.getName().equals("getTechClient") ? tech : null;
		});
		MachineButtonsPanel buttons = new MachineButtonsPanel(listener);
		buttons.initFor(machine);
		show(buttons.getRootComponent());
		JLabel restart = (JLabel) field(buttons, "restartLabel");
		assertTrue("the restart button is shown", restart.isShowing());
		SwingUtilities.invokeAndWait(() -> restart.dispatchEvent(new MouseEvent(restart, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals("[true]", restarts.toString());
	}

	@Test(timeout = 60000)
	public void machineDetailsRefreshRunsOnTheEventThread() throws Exception {
		List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
		SystemPanel[] panel = new SystemPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new SystemPanel(null) {
				@Override
				public void updatePingTimeLabel() {
					onEventThread.add(SwingUtilities.isEventDispatchThread());
					super.updatePingTimeLabel();
				}
			};
			panel[0].initSystemPanelWith(machine("Office/PC 1"));
		});
		// the once-a-second refresh has ticked twice
		Thread.sleep(2500);
		java.lang.reflect.Field task = SystemPanel.class.getDeclaredField("refreshTimeTask");
		task.setAccessible(true);
		((TimerTask) task.get(panel[0])).cancel();
		assertTrue("refreshes: " + onEventThread, onEventThread.size() > 2);
		assertFalse("a refresh off the event thread: " + onEventThread, onEventThread.contains(false));
	}

	/** A click (release, then click) on the middle of the grid's cell of machine i */
	static void click(JComponent grid, int i, int modifiers) {
		int x = (Integer) call(grid, "getXForMachine", i) + GridMachineRenderer.WIDTH / 2;
		int y = (Integer) call(grid, "getYForMachine", i) + GridMachineRenderer.HEIGHT / 2;
		grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException x) {
			throw new RuntimeException(x);
		}
	}

	static Object call(Object o, String name, int arg) {
		try {
			java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			return m.invoke(o, arg);
		} catch (ReflectiveOperationException x) {
			throw new RuntimeException(x);
		}
	}

	@Test(timeout = 60000)
	public void presentationScreenShareThatTheServerCannotPassOnFails() throws Exception {
		// the running presentation's share button, for a presentation the server does not hold
		ProxiedClientController presentation = new ProxiedClientController(tech, "Ended presentation");
		try {
			presentation.setContinuousRequestScreen(true);
			fail("the share button's request reached no presentation");
		} catch (RuntimeException expected) {
		}
	}

	@Test(timeout = 120000)
	public void presentationLinkCarriesTheServersAddressAndStartingReachesTheLicenceCheck() throws Exception {
		frame = new JFrame();
		DemoConfigPanel present = new DemoConfigPanel(frame);
		present.setTechClient(tech);
		show(present);
		JTextField name = find(present, JTextField.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			name.setText("Demo1");
			name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_1, '1'));
		});
		JTextField link = find(present, JTextField.class, c -> ((JTextField) c).getText().contains("/demo?"));
		assertEquals("http://127.0.0.1:" + install.port + "/demo?name=Demo1", link.getText());

		AbstractButton start = find(present, AbstractButton.class, c -> "START_PRESENTATION".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(start::doClick);
		// the server takes the presenter's SDemo details and, unlicensed, refuses the presentation
		String log = await(() -> {
			String text = new String(Files.readAllBytes(new File(install.dir, "server.log").toPath()), StandardCharsets.UTF_8);
			return text.contains("No valid license installed") ? text : null;
		}, 60000);
		assertNotNull("the presentation reached the licence check", log);
		assertTrue(log.contains("[SDemo] Connecting TechClient"));
		assertTrue(log.contains("(SDemoName:Demo1)"));
	}

	@Test(timeout = 60000)
	public void twoTierKeyWhoseRemovalFailsStaysListed() throws Exception {
		// the server call fails: this technician's connection has gone
		TechClient gone = install.technician();
		gone.disconnect("test done");
		TwoTierKey key = new TwoTierKey();
		key.techID = 1;
		key.techUsername = "tech1";
		key.hostname = "desk1";
		show(new JPanel());
		// as the administration screen does, from the thread that fetched the keys (the dialog waits until closed)
		Thread dialog = new Thread(() -> TwoTierKeysDialog.showDialog(frame, new TwoTierKey[] { key }, gone));
		dialog.setDaemon(true);
		dialog.start();
		JTable keys = await(() -> find(frame, JTable.class, c -> ((JTable) c).getRowCount() == 1));
		assertNotNull("the key is listed", keys);
		SwingUtilities.invokeAndWait(() -> keys.setRowSelectionInterval(0, 0));
		AbstractButton remove = find(frame, AbstractButton.class, c -> "REMOVE_KEY".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(remove::doClick);
		// the removal is asked for off the event thread, where the failed call is seen
		Thread.sleep(3000);
		int[] rows = new int[1];
		SwingUtilities.invokeAndWait(() -> rows[0] = keys.getRowCount());
		assertEquals("the key that is still valid stays listed", 1, rows[0]);
		AbstractButton close = find(frame, AbstractButton.class, c -> "CLOSE".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(close::doClick);
	}

	/** A registered presentation's name typed in selects its own row of the name-sorted table, and the form keeps it */
	@Test(timeout = 60000)
	public void typedPresentationNameSelectsItsOwnRow() throws Exception {
		assertTrue(tech.registerPresentation("Second", "", "", false, false, false));
		assertTrue(tech.registerPresentation("First", "", "", false, false, false));
		frame = new JFrame();
		DemoConfigPanel present = new DemoConfigPanel(frame);
		present.setTechClient(tech);
		show(present);
		JTextField name = find(present, JTextField.class, c -> true);
		JTable table = find(present, JTable.class, c -> true);
		String[] shown = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			name.setText("First");
			name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_T, 't'));
			shown[0] = table.getSelectedRow() < 0 ? null : "" + table.getValueAt(table.getSelectedRow(), 0);
			shown[1] = name.getText();
		});
		assertEquals("the selected row", "First", shown[0]);
		assertEquals("the name in the form", "First", shown[1]);
	}

	/** A live app connection session shows one row, under its own target only, when its service is listed */
	@Test(timeout = 60000)
	public void appConnectionSessionIsListedUnderItsOwnTargetOnly() throws Exception {
		AppTunnelSpecification spec = new AppTunnelSpecification(0, "Web", 80);
		AppTunnelTarget first = new AppTunnelTarget(spec, "localhost");
		spec.addTarget(first);
		spec.addTarget(new AppTunnelTarget(spec, "printer"));
		int[] rows = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			AppTunnelUI ui = new AppTunnelUI(null);
			AppTunnelUI.AppTunnelMessageListener session = ui.new AppTunnelMessageListener(new Machine("tunnel-host"), first);
			AppTunnelItem item = new AppTunnelItem(ui, spec, new AppTunnelUI.AppTunnelMessageListener[] { session });
			rows[0] = count(item.getRootComponent(), AppTunnelItem.ConnectedSessionRow.class);
		});
		assertEquals("session rows", 1, rows[0]);
	}

	/** The components of the type in c's tree, c itself included */
	static int count(Component c, Class<?> type) {
		int n = type.isInstance(c) ? 1 : 0;
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				n += count(k, type);
			}
		}
		return n;
	}

	@Test
	public void remoteWorkHostnameIpAndWanColumnsSortByTheirOwnValues() {
		Machine machine = machine("Office/Reception PC");
		MachineInfo info = machine.getMachineInfo();
		// the columns as the remote work header lays them out and reports the sort column: 6, 7, 8
		assertEquals(info.getHostname(), RemoteWorkColumns.getColumnContents(6, machine));
		assertEquals(info.getNetAdapters()[0].ipAddress, RemoteWorkColumns.getColumnContents(7, machine));
		assertEquals(info.getWanIP(), RemoteWorkColumns.getColumnContents(8, machine));
	}

	@Test
	public void sessionWindowOverlayIconsWithoutClosingBracketLoad() {
		// the file transfer panel's rename buttons: text.svg at 24 with pencil.svg over it (a failed load gives the
		// overlay's 12)
		assertEquals(24, ImageLoader.getImageIconOriginal(Icons.FILE_TRANSFER_NAME_LEFT).getIconWidth());
	}

	/** The update check's answer (up to date, newer version or error) fills the dialog's pane on the Swing thread */
	@Test(timeout = 60000)
	public void updateCheckFillsItsPaneOnTheSwingThread() throws Exception {
		show(new JPanel());
		CountDownLatch filled = new CountDownLatch(1);
		boolean[] onSwingThread = new boolean[1];
		SHUpdateCheckDialog.UpdateCheckPane pane = new SHUpdateCheckDialog.UpdateCheckPane(tech) {
			void filled() {
				onSwingThread[0] = SwingUtilities.isEventDispatchThread();
				filled.countDown();
			}

			public void showError(Throwable t) {
				filled();
			}

			public void showUpToDate(String ourVersion, boolean supportExpired, String supportExpiryDate) {
				filled();
			}

			public void showNewVersionExists(String ourVersion, String latestVersion, boolean canUpgradeForFree, String supportExpiryDate,
					boolean supportExpired) {
				filled();
			}
		};
		SwingUtilities.invokeAndWait(() -> new SHUpdateCheckDialog(frame, pane, tech));
		assertTrue("the check's answer shown", filled.await(20, TimeUnit.SECONDS));
		assertTrue("shown on the Swing thread", onSwingThread[0]);
	}

	/** A picker whose caller leaves out the "all technicians" row, some time after making it, lists its rows without it */
	@Test(timeout = 60000)
	public void technicianPickerWithoutAllRowListsNone() throws Exception {
		TechnicianPicker picker = new TechnicianPicker(tech, true);
		Thread.sleep(500);
		picker.setAllowAllTechnicians(false);
		show(new JPanel());
		Thread dialog = new Thread(() -> picker.showDialog(frame));
		dialog.setDaemon(true);
		dialog.start();
		assertNotNull("rows listed", await(() -> find(frame, JList.class, c -> ((JList<?>) c).getModel().getSize() > 0)));
		assertFalse("no all-technicians row", picker.notifyAllTechnicians());
		AbstractButton close = find(frame, AbstractButton.class, c -> "CLOSE".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(close::doClick);
	}

	/** A machine as the server lists it, with its service's details */
	static Machine machine(String nameWithGroup) {
		Machine machine = new Machine(nameWithGroup);
		MachineInfo info = MachineInfo.createTestData(nameWithGroup);
		info.setServiceConfigAndOverrideName(MachineName.extractFromNameWithGroup(nameWithGroup));
		machine.setMachineInfo(info);
		return machine;
	}

	/** The machines' names in the contents list's rows (group rows left out) once there are count of them, else null */
	static String machineRows(AccessPanel access, int count) throws Exception {
		List<String> rows = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(access.getRootComponent(), JTable.class, c -> true);
			for (int r = 0; table != null && r < table.getRowCount(); r++) {
				Object value = table.getValueAt(r, 0);
				if (value instanceof Machine) {
					rows.add(((Machine) value).getMachineName().getName());
				}
			}
		});
		rows.sort(null);
		return rows.size() == count ? rows.toString() : null;
	}

	static <T> T await(Callable<T> ask) throws Exception {
		return await(ask, 5000);
	}

	/** Asks every 100 ms until the answer is not null or the time is up; the last answer */
	static <T> T await(Callable<T> ask, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		T answer;
		while ((answer = ask.call()) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		return answer;
	}

	interface Match {
		boolean matches(Component c);
	}

	/** The first showing component of the type that matches, depth first */
	static <T> T find(Component c, Class<T> type, Match match) {
		if (type.isInstance(c) && c.isShowing() && match.matches(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				T found = find(k, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
