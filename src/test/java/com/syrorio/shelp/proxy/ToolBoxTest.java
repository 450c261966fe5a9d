package com.syrorio.shelp.proxy;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;

import utils.swing.dialog.glassdialog.GlassDialog;
import valriza.message.Message;

/**
 * The toolbox: a tool the technician saves from the Toolbox screen (saveToolBox) is kept by the server, across a
 * restart too, and is the technician's own (another technician's toolbox does not hold it); run from the Access tab
 * on a remote access machine (runToolboxItem, no session), the service runs it and its output comes back to the
 * technician's response listener, unless the service's configuration disallows commands.
 */
public class ToolBoxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	final String jwHome = System.getProperty("jw_home");
	TechClient tech, bob;
	Process service;

	@Before
	public void tempLauncherFolders() throws Exception {
		System.setProperty("jw_home", tmp.newFolder().getPath());
	}

	@After
	public void stopAll() throws Exception {
		for (TechClient t : new TechClient[] { tech, bob }) {
			if (t != null) {
				t.disconnect("test done");
			}
		}
		if (service != null) {
			service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		if (install != null) {
			install.kill();
		}
		if (jwHome == null) {
			System.clearProperty("jw_home");
		} else {
			System.setProperty("jw_home", jwHome);
		}
	}

	@Test(timeout = 240000)
	public void savedToolIsKeptAcrossARestartAndRunsOnTheServicesMachine() throws Exception {
		install = new ServerInstall(tmp.newFolder(), "<Technician id=\"3\"><Login>bob</Login><TechHashedPassword>"
				+ LazyHashPassword.createWithNewPassword("bobs password").getHashedPassword() + "</TechHashedPassword></Technician>");
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		// as the Toolbox screen adds a group and a command tool to it
		ToolBox box = new ToolBox();
		ToolBoxGroup group = new ToolBoxGroup(box.getUniqueNewGroupID());
		group.setName("Checks");
		ToolBoxItem echo = new ToolBoxItem();
		echo.setName("Say hello");
		echo.setCommandLine("echo hello from the toolbox");
		group.addToolBoxItem(echo);
		box.addToolBoxGroup(group);
		tech.saveToolBox(box);
		tech.disconnect("restarting");
		tech = null;
		assertTrue("server stopped", install.stop());

		install.start();
		tech = install.technician();
		ToolBoxItem kept = tech.fetchToolBox().getAllItems().get(0);
		assertEquals("echo hello from the toolbox", kept.getCommandLine());
		assertEquals(echo.getID(), kept.getID());
		bob = install.technician("bob", "bobs password");
		assertEquals("bob's toolbox is his own", 0, bob.fetchToolBox().getAllItems().size());

		service = install.service(tmp.newFolder(), "Office/Reception PC");
		Machine machine = ServerInstall.onlineMachine(tech);
		assertNotNull("machine listed online", machine);
		BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(10);
		tech.runToolboxItem(new Machine[] { machine }, kept, (machineID, response) -> {
			if (machineID.equals(machine.getMachineID())) {
				answers.add(response);
			}
		}, 1);
		Message answer = answers.poll(60, TimeUnit.SECONDS);
		assertNotNull("the machine answered", answer);
		ToolBoxResult result = ToolBoxResult.fromMessage(answer);
		assertEquals(0, result.returnCode);
		assertEquals("hello from the toolbox", result.stdout.trim());
	}

	@Test(timeout = 240000)
	public void serviceWhoseConfigurationDisallowsCommandsDoesNotRunATool() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		// the service's security settings with "allow commands" unticked
		File dir = tmp.newFolder(), config = new File(dir, "serviceconfig.xml");
		Files.write(config.toPath(), ("<ServiceConfig><Name>Office/Locked PC</Name><Server>http://127.0.0.1:" + install.port
				+ "</Server><AllowScripting>false</AllowScripting></ServiceConfig>").getBytes(StandardCharsets.UTF_8));
		service = ServerInstall.java(dir, new String[] { "-Djw_home=" + new File(dir, "jw"), "-Duser.home=" + dir },
				"com.syrorio.sgateway.SimpleGatewayService", config.getPath());
		Machine machine = ServerInstall.onlineMachine(tech);
		assertNotNull("machine listed online", machine);
		ToolBoxItem echo = new ToolBoxItem();
		echo.setName("Say hello");
		echo.setCommandLine("echo hello from the toolbox");
		BlockingQueue<Message> answers = new ArrayBlockingQueue<Message>(10);
		tech.runToolboxItem(new Machine[] { machine }, echo, (machineID, response) -> answers.add(response), 1);
		Message answer = answers.poll(60, TimeUnit.SECONDS);
		assertNotNull("the machine answered", answer);
		ToolBoxResult result = ToolBoxResult.fromMessage(answer);
		assertEquals(-1, result.returnCode);
		assertNull("not run", result.stdout);
	}

	/** A toolbox save from the Toolbox screen that fails, here on a dropped connection, is shown to the technician */
	@Test(timeout = 120000)
	public void toolboxSaveThatFailsIsShownToTheTechnician() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();
		ToolBoxPropertiesPanel screen = new ToolBoxPropertiesPanel();
		screen.setTechClient(tech);
		JFrame frame = new JFrame();
		frame.add(screen.getRootComponent());
		frame.setSize(800, 600);
		frame.setVisible(true);
		try {
			tech.disconnect("connection lost");
			// a new group is saved a few seconds after it is added
			button(screen.getRootComponent(), Language.get("TOOLBOX_CREATE_NEW")).doClick();
			for (int i = 0; i < 300 && GlassDialog.currentlyShowingGlassDialog == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull("the failed save shown", GlassDialog.currentlyShowingGlassDialog);
			GlassDialog.currentlyShowingGlassDialog.setVisible(false);
		} finally {
			frame.dispose();
		}
	}

	static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			JButton b = k instanceof JButton && text.equals(((JButton) k).getText()) ? (JButton) k
					: k instanceof Container ? button((Container) k, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
