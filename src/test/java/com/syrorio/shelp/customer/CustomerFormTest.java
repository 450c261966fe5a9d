package com.syrorio.shelp.customer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.shelp.common.CommonHelpUIInterface;
import com.syrorio.shelp.common.CommonHelpUtil;
import com.syrorio.shelp.customer.details.DetailsPanel;
import com.syrorio.shelp.customer.disclaimer.DisclaimerPanel;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.ServerInstall;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Customer;

import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;

/**
 * Before the support queue, the customer app (without connectnow) shows the disclaimer the administrator saved and
 * goes on only once it is accepted, then asks for the details the server's form names and refuses an empty required
 * one. Needs a display (Xvfb).
 */
public class CustomerFormTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerInstall install;
	TechClient tech;
	JFrame frame;
	CustomerApp app;
	/** The launcher folders of what runs in this JVM (technician client, customer app) are a temp folder */
	final String jwHome = System.getProperty("jw_home");
	final boolean callbackOnly = SimpleDesktopServer.callback_only, viaServer = SimpleDesktopServer.callback_via_proxy_server;

	@Before
	public void tempLauncherFolders() throws Exception {
		File jw = tmp.newFolder();
		System.setProperty("jw_home", jw.getPath());
		// the launcher lays the app's files (its translations among them) in the app folder
		File translations = new File(jw, "app/translations");
		translations.mkdirs();
		Files.copy(new File(ServerInstall.INSTALL_FILES, "lib/translations/en.txt").toPath(), new File(translations, "en.txt").toPath());
	}

	@After
	public void stopAll() throws Exception {
		if (app != null && app.controller != null) {
			app.controller.stopBackwardsConnection();
		}
		SimpleDesktopServer.callback_only = callbackOnly;
		SimpleDesktopServer.callback_via_proxy_server = viaServer;
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		if (tech != null) {
			tech.disconnect("test done");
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

	/** The customer app's help util as StandaloneCustomer has it, in the given window, for the test's server */
	static class CustomerApp extends CommonHelpUtil {
		final int port;

		CustomerApp(JFrame frame, int port) {
			super(frame, false, false);
			this.port = port;
		}

		protected CommonHelpUIInterface initialiseUI(JFrame mainFrame) {
			return new CustomerHelpUI(mainFrame);
		}

		public String getHost() {
			return "127.0.0.1";
		}

		public int getPort() {
			return port;
		}

		public String getConnectURL() {
			return getHost() + ":" + port;
		}

		public String getCodeBase() {
			return "http://" + getConnectURL() + "/";
		}

		public Customer getDemoCustomerType() {
			return null;
		}
	}

	@Test(timeout = 240000)
	public void savedDisclaimerIsAcceptedThenTheServersFormIsFilledIn() throws Exception {
		install = new ServerInstall(tmp.newFolder());
		install.start();
		assertEquals(302, install.get("/setupmode_new_config").getResponseCode());
		tech = install.technician();

		// what the administrator's Disclaimer and customer details screens save
		ServerConfig config = new ServerConfig();
		tech.fetchServerConfiguration(config, new ArrayList<License>());
		config.disclaimer = "Sessions may be recorded.";
		TextField name = new TextField("Name", null);
		name.setRequired(true);
		config.setDetails(new CUIField[] { name, new TextField("Company", null) });
		tech.storeServerConfiguration(config);
		assertEquals("Sessions may be recorded.", new String(install.get("/disclaimer").getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Remote support");
			frame.setBounds(200, 100, 600, 500);
			frame.setVisible(true);
		});
		app = new CustomerApp(frame, install.port);
		// as StandaloneCustomer connects to the server, then starts
		app.loadTranslationsFrom(app.getCodeBase());
		Thread start = new Thread(app::startCustomer, "customer start");
		start.setDaemon(true);
		start.start();

		DisclaimerPanel disclaimer = ServerInstall.await(20000, () -> find(frame.getLayeredPane(), DisclaimerPanel.class));
		assertNotNull("the disclaimer is shown", disclaimer);
		assertTrue(onEDT(() -> shows(disclaimer, "Sessions may be recorded.")));
		Thread.sleep(500);
		assertNull("no form before the disclaimer is accepted", onEDT(() -> find(frame.getLayeredPane(), DetailsPanel.class)));
		click(onEDT(() -> find(disclaimer, JButton.class)));

		DetailsPanel form = ServerInstall.await(20000, () -> onEDT(() -> find(frame.getLayeredPane(), DetailsPanel.class)));
		assertNotNull("the details form follows", form);
		MessageTextField nameField = onEDT(() -> find(form, MessageTextField.class));
		JButton submit = onEDT(() -> find(form, JButton.class));
		assertEquals("Name and Company", 2, (int) onEDT(() -> count(form, MessageTextField.class)));
		assertFalse("an empty name is refused", onEDT(submit::isEnabled));

		// typed, as the keyboard types
		for (char c : "Carol".toCharArray()) {
			SwingUtilities.invokeLater(() -> nameField.dispatchEvent(new KeyEvent(nameField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
		}
		SwingUtilities.invokeLater(() -> nameField.dispatchEvent(new KeyEvent(nameField, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_L, 'l')));
		assertNotNull("a name is taken", ServerInstall.await(10000, () -> onEDT(submit::isEnabled) ? true : null));
		click(submit);

		Customer waiting = ServerInstall.await(60000, () -> {
			for (Customer c : tech.getAdvancedCustomerList()) {
				if ("Carol".equals(c.getValue("Name", true))) {
					return c;
				}
			}
			return null;
		});
		assertNotNull("Carol waits in the queue", waiting);
	}

	/** An ampersand in a choice, a checkbox's link or a text area's default keeps the saved configuration readable */
	@Test
	public void formWithAnAmpersandInItsTextsIsReadBackFromTheSavedConfiguration() throws Exception {
		TextAreaField problem = new TextAreaField("Problem", null);
		problem.setDefaultValue("Printer & scanner");
		ServerConfig config = new ServerConfig();
		config.setDetails(new CUIField[] { new RadioButtonField("Department", null, new String[] { "Sales & billing", "Support" }),
				new CheckBoxField("I accept the terms", null, "http://127.0.0.1/terms?lang=en&page=1"), problem });
		ServerConfig saved = new ServerConfig();
		saved.loadConfig(config.toXML());
		CUIField[] fields = saved.getDetails();
		assertEquals(3, fields.length);
		assertEquals("Sales & billing", ((RadioButtonField) fields[0]).getChoices()[0]);
		assertEquals("Printer & scanner", ((TextAreaField) fields[2]).getDefaultValue());
	}

	/** A text field of the server's form with a default and a maximum length shows the default to the customer */
	@Test
	public void defaultOfALengthLimitedFieldIsShownInTheForm() throws Exception {
		TextField name = new TextField("Name", null);
		name.setDefaultValue("Guest");
		name.setLengthConstraints(20, -1);
		ServerConfig config = new ServerConfig();
		config.setDetails(new CUIField[] { name });
		assertEquals("Guest", ((TextField) config.getDetails()[0]).getTextFieldValue());
	}

	static void click(JButton button) {
		// later, as a modal glass dialog the click opens keeps the event thread in its own loop
		SwingUtilities.invokeLater(button::doClick);
	}

	interface OnEDT<T> {
		T get() throws Exception;
	}

	static <T> T onEDT(OnEDT<T> ask) throws Exception {
		Object[] answer = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				answer[0] = ask.get();
			} catch (Exception x) {
				throw new IllegalStateException(x);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) answer[0];
		return t;
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c) && c.isShowing()) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int count(Component c, Class<?> type) {
		int n = type.isInstance(c) && c.isShowing() ? 1 : 0;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				n += count(child, type);
			}
		}
		return n;
	}

	static boolean shows(Component c, String text) {
		if (c instanceof JTextComponent && ((JTextComponent) c).getText().contains(text)) {
			return true;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				if (shows(child, text)) {
					return true;
				}
			}
		}
		return false;
	}
}
