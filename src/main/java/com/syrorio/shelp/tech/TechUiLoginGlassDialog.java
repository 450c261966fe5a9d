/*
 * Shows a modal technician login dialog and keeps the username, and optionally the password, in an
 * encrypted settings file shared by all app versions. The constructor runs initUI to build the
 * grid, then initFocus to load stored credentials, fill defaults and pick the focused field, then
 * asks the request whether to log in automatically. Any button, Enter or Escape stores its result
 * in the credentials field and hides the dialog; the caller then reads getCredentials. The static
 * block resolves the settings file that the static load and save methods share.
 */
package com.syrorio.shelp.tech;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.profiles.keysets.RemoteWorkKeyset;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LoginOption;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import valriza.string.encoding.Base64;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import com.syrorio.utils.blowfish.Blowfish;
import utils.files.AtomicFileOutputStream;
import utils.stream.StreamUtils;
import utils.string.Normaliser;
import utils.swing.SwingUtil;
import utils.swing.components.ScaledImageLabel;
import utils.swing.components.messagefields.MessagePasswordTextField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

public class TechUiLoginGlassDialog extends GlassDialog implements ActionListener {
	/**
	 * Key text passed to BCUtil for both encryption and decryption, so stored files can only be
	 * read with this same value.
	 */
	private static final String ENC_KEY = new String(
			Base64.INSTANCE.base64ToByteArray (
					"pDWB/rjjbEqlJDodleZB70dIeMJkyl9TJxuHsrTrMP5qUsT+F0htQ3RNdHFmfAutvk2t" +
					"9fvRA9xDkUsUw9YwaA=="), StandardCharsets.UTF_8);


	private TextField loginField;
	private TextField passwordField;

	private FixedWidthGbPanel panel = new FixedWidthGbPanel();
	private JButton okButton;
	private JButton cancelButton;
	private JCheckBox rememberMeBox;
	private OrPanel orPanel = new OrPanel();
	private TechCredentials defaultCredentials;

	/**
	 * Shared height for text fields, checkbox and buttons; getHeight also uses it to reserve the
	 * extra checkbox row.
	 */
	private static final int COMPONENT_HEIGHT_SCALED = SHLF.scale(32);

	/**
	 * Set only by initFocus, and only when storing is allowed and this is not a test login;
	 * otherwise stays null when the auto-login check reads it.
	 */
	private TechCredentials loadedCredentials;
	private final LoginDialogConfig loginRequest;

	/**
	 * Result for the caller: null after Cancel or Escape, filled after OK, an auto-login or a
	 * login-option button.
	 */
	private TechCredentials credentials = null;

	/**
	 * Assigned once in the static initializer, before any static load or save can run.
	 */
	private static File TECH_SETTINGS_FILE;

	private boolean autoLogin = false;


	/**
	 * initUI must run before initFocus, which uses its fields and checkbox. initFocus must finish
	 * before the auto-login check so isAutoLogin sees credentials loaded from disk.
	 */
	public TechUiLoginGlassDialog(RootPaneContainer frame, LoginDialogConfig loginRequest) {
		super(frame, getDialogWidth(), getHeight(loginRequest), true, true, false);

		this.loginRequest = loginRequest;

		this.setModal(true);

		initUI();
		initFocus();

		TechCredentials autoLoginCredentials = loginRequest.isAutoLogin(loadedCredentials);
		if (autoLoginCredentials != null) {
			// auto login
			credentials = (TechCredentials) autoLoginCredentials.clone();
			System.out.println("[TechUiLoginDialog] Auto logging in (" + credentials + ")...");
			autoLogin = true;
		} else {
			src_rootPane.getContentPane()
					.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
			autoLogin = false;
		}
	}

	private static int getDialogWidth() {
		return (int) (380 * QuaneVikLookAndFeel.getScalingFactor());
	}

	/**
	 * Predicts the dialog height from the same flags initUI reads, so any row added there needs a
	 * matching amount here. Example at scale factor 1 with two login options: 16+24+16+6 = 62,
	 * plus 2×32 = 64, plus one 16 gap, adds 142 pixels.
	 */
	private static int getHeight(LoginDialogConfig loginRequest) {
		JLabel titleImage = TechUiLoginGlassDialog.getScaledImageLabel(
				QuaneVikLookAndFeel.scale(300), QuaneVikLookAndFeel.scale(300));

		double extra = (24+12) * QuaneVikLookAndFeel.getScalingFactor();

		if (loginRequest.failedPreviousLogin) {
			if (loginRequest.getRejectionReason() == null) {
				extra += 20 * QuaneVikLookAndFeel.getScalingFactor();
			} else {
				// The error label has a fixed width, so a long rejection reason wraps and raises
				// its preferred height; that height is measured here rather than assumed.
				extra += TechUiLoginGlassDialog.getErrorLabel(
						loginRequest.getRejectionReason())
						.getPreferredSize().height;
				extra += 5;
			}
		}
		if (loginRequest.loginOptions != null && loginRequest.loginOptions.length > 0) {
			extra += SHLF.scale(16+24+16+6);
			extra += SHLF.scale(32) * loginRequest.loginOptions.length;
			extra += SHLF.scale(16) * (loginRequest.loginOptions.length-1);
		}


		// The checkbox gets its own row when the Cancel button is also shown.
		if (!RemoteWorkKeyset.isRemoteWorkEnabled() && !loginRequest.isTestLogin
				&& loginRequest.allowRemember && loginRequest.allowCancel) {
			extra += COMPONENT_HEIGHT_SCALED;
		}

		// fields
		extra += 194 * QuaneVikLookAndFeel.getScalingFactor();


		extra += titleImage.getHeight();

		return (int) extra;
	}

	public boolean showDecoration() {
		return false;
	}



	/**
	 * The language key is its own default, so an untranslated key comes back unchanged and maps to
	 * the OEM admin username. The value "IGNORE" turns off credential storage and hides the
	 * remember checkbox.
	 */
	private void initFocus() {
		String defaultUsername = Language.getWithDefault("DO_NOT_TRANSLATE_DEFAULT_USERNAME", "DO_NOT_TRANSLATE_DEFAULT_USERNAME");

		if (CentralDebugging.VERBOSE_LOGIN_CREDENTIALS) {
			System.out.println("[TechUiLoginGlassDialog] Default username: " + defaultUsername);
		}

		if (defaultUsername.equalsIgnoreCase("IGNORE")) {
			loginRequest.storeCredentials = false;
			rememberMeBox.setVisible(false);
		}
		if (!loginRequest.isTestLogin && loginRequest.storeCredentials) {
			loadedCredentials = loadCredentialsFromDisk();
		}

		if(defaultCredentials == null)
			defaultCredentials = new TechCredentials();

		// Only the stored username is copied into the defaults; the stored password is not put
		// into the password field here.
		if(loadedCredentials != null)
			defaultCredentials.setUsername(loadedCredentials.getUsername());
		else if (!loginRequest.isTestLogin && loginRequest.storeCredentials) {
			if(defaultUsername.equalsIgnoreCase("DO_NOT_TRANSLATE_DEFAULT_USERNAME")) {
				defaultUsername = OemBranding.OEM_ADMIN_USERNAME;
			} else if (defaultUsername.equalsIgnoreCase("IGNORE")) {
				defaultUsername = "";
			}

			defaultCredentials.setUsername(defaultUsername);
		}


		loginField.setExampleValue(Language.get("SERVER_USERNAME"));
		passwordField.setExampleValue(Language.get("SERVER_PASSWORD"));

		loginField.setDefaultValue(defaultCredentials.getUsername());

		if(defaultCredentials.hasPassword())
			passwordField.setDefaultValue(defaultCredentials.getPassword());


		// Focus goes to the first empty field, and to the OK button when both are filled.
		if(!defaultCredentials.hasUsername()) {
			setFocusComponent(loginField.getComponent());
		} else if(!defaultCredentials.hasPassword()) {
			setFocusComponent(passwordField.getComponent());
			((MessagePasswordTextField)passwordField.getComponent()).imitateHasFocus();
		} else {
			setFocusComponent(okButton);
		}


		// Sets OK's enabled state from the prefilled values, since the button is created disabled.
		updateEnabled();
	}


	/** Ensure that whenever the focus changes we request it when it has finished the layout phase */
	public void setFocusComponent(JComponent focusComponent) {
		this.focusComponent = focusComponent;
		focusComponent.addAncestorListener(new RequestFocusListener());
	}

	/**
	 * Returns the decrypted properties bytes, or null when the file is missing, unreadable or
	 * neither decryption succeeds. The salted format is tried first. Any failure falls through to
	 * a Blowfish decryption that reads the whole file again.
	 */
	private static byte[] decryptLocalCredentials() {
		File file = TECH_SETTINGS_FILE;

		if(!file.exists()) {
			if (CentralDebugging.VERBOSE_LOGIN_CREDENTIALS) {
				System.out.println("[TechUiLoginDialog] Settings file does not exist");
			}
			return null;
		}

		// Read bytes
		byte[] fileData;
		try {
			AtomicFileOutputStream.prepareForReading(file);
			try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file))) {
				fileData = StreamUtils.readAll(bin);
			}
		} catch (Throwable t) {
			System.out.println("[TechUiLogin] Unable to read settings file");
			t.printStackTrace();
			return null;
		}

		// Salted secret decrypt load method
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(fileData);
			// Layout matches saveCredentialsToDisk: a UTF-8 salt string, capped at 1024 here,
			// followed by the encrypted bytes. The count of 100 must equal the one used when
			// saving.
			String salt = StreamUtils.readNStringUTF8(bin, 1024);
			byte[] dat = StreamUtils.readNBytes(bin, (int) file.length());

			return BCUtil.decryptWithSecret(dat, salt, ENC_KEY, 100);
		} catch (Throwable t) {
			System.out.println("[TechUiLogin] Attempting legacy load...");
		}

		// Legacy blowfish decrypt load method
		try {
			try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file))) {
				byte[] encryptedData = StreamUtils.readAll(bin);

				Blowfish bfish = new Blowfish();
				bfish.init("ljis$5$GSEF(TYKyrthkjirtg09345jkfEJHRgisergSV5ItW$%0vwt'4&$^&%AdaF@l2i2@EFSwKJKUIWNRIb44");
				return bfish.decryptSecure(encryptedData, 0, false);
			}
		} catch (Throwable t) {
			System.out.println("[TechUiLogin] Legacy load failed.");
		}

		return null;
	}

	/**
	 * Parses the decrypted bytes as Properties. A missing TECH_PASSWORD key gives a null password,
	 * since getProperty returns null for absent keys. Every failure, including a parse error, is
	 * logged and returns null.
	 */
	public static TechCredentials loadCredentialsFromDisk() {
		try {
			byte[] decrypted = decryptLocalCredentials();

			if(decrypted==null) {
				if (CentralDebugging.VERBOSE_LOGIN_CREDENTIALS) {
					System.out.println("[TechUiLoginDialog] No decrypted data exists");
				}
				return null;
			}

			ByteArrayInputStream bis = new ByteArrayInputStream(decrypted);

			Properties p = new Properties();
			p.load(bis);

			TechCredentials c = new TechCredentials(p.getProperty("TECH_USERNAME"),
					p.getProperty("TECH_PASSWORD"), null);

			System.out.println("[TechUiLoginGlassDialog] Loaded existing user credentials for "+c.getUsername());
			return c;
		}catch(Throwable t) {
			System.out.println("[TechUiLoginGlassDialog] Could not load technician username.");
			t.printStackTrace();
		}

		return null;
	}

	/**
	 * Each call replaces the whole file with a fresh 32-character salt. Saving with a null
	 * password therefore drops any password stored before. Null values are left out of the
	 * properties. Errors are logged and swallowed, so a caller cannot tell whether the save
	 * worked.
	 */
	public static void saveCredentialsToDisk(String username, String password) {
		try {
			Properties p = new Properties();

			if (username != null) p.setProperty("TECH_USERNAME", username);
			if (password != null) p.setProperty("TECH_PASSWORD", password);

			if (CentralDebugging.VERBOSE_LOGIN_CREDENTIALS) {
				System.out.println("[TechUiLoginDialog] Saving credentials (" + p.keySet().size() + ") to " +
						TECH_SETTINGS_FILE);
			}

			ByteArrayOutputStream byout = new ByteArrayOutputStream();
			p.store(byout, "");
			byte[] decrypted = byout.toByteArray();

			String salt = BCUtil.generateBase64Salt(32);
			byte[] encryptedData = BCUtil.encryptWithSecret(decrypted, salt, ENC_KEY, 100);

			File file = TECH_SETTINGS_FILE;
			try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file))) {
				StreamUtils.writeStringUTF8(bout, salt);
				StreamUtils.writeBytes(bout, encryptedData);
			}
		}catch(Throwable t) {
			System.out.println("[TechUiLoginGlassDialog] Could not save technician username.");
			t.printStackTrace();
		}
	}


	/**
	 * Three cases: no logo gives an empty label. A non-ImageIcon logo is shown as the default base
	 * logo, sized to the branded logo's dimensions plus 10 scaled pixels. An ImageIcon logo is
	 * sized from d after fitting it within maxWidth by maxHeight.
	 */
	private static JLabel getScaledImageLabel(int maxWidth, int maxHeight) {
		Icon logo = ClientBranding.get().getFullLogo(true);
		if (logo == null)
			return new JLabel();

		if (!(logo instanceof ImageIcon)) {
			// resort back to default
			Icon icon = ImageLoader.getImageIcon(
					ClientBaseIcons.getLogoOfHeight(38, 20));
			JLabel label = new JLabel(icon);

			Dimension d = new Dimension(logo.getIconWidth(), logo.getIconHeight()+QuaneVikLookAndFeel.scale(10));
			SwingUtil.setSize(label, d);
			return label;
		}

		Dimension d = new Dimension(logo.getIconWidth(), logo.getIconHeight());
		ImageHelper.scaleDimensionToFitInside(d, maxWidth, maxHeight);
		JLabel titleImage = new ScaledImageLabel((ImageIcon)logo);
		SwingUtil.setSize(titleImage, d);
		return titleImage;
	}

	/**
	 * Listens on key release so the field already holds the typed character. Enter re-checks the
	 * fields and then submits exactly as the OK button does. Escape passes null, which counts as a
	 * cancel. Other keys only refresh OK's enabled state.
	 */
	KeyAdapter credentialsKeyListener = new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_ENTER) {
				updateEnabled();
				if (okButton.isEnabled())
					TechUiLoginGlassDialog.this.actionPerformed(okButton);
			} else if(e.getKeyCode()==KeyEvent.VK_ESCAPE) {
				TechUiLoginGlassDialog.this.actionPerformed((Object) null);
			} else if(e.getSource()==loginField.getComponent() ||
					e.getSource()==passwordField.getComponent()) {
				updateEnabled();
			}
		}
	};

	static {
		// With this setup the file name carries the update URL, so each server keeps its own
		// stored technician. Trailing slashes are stripped first, so "host/" and "host" share one
		// file.
		if (JWLaunchProperties.isDortaNixSetup()) {
			String updateURL = JWSystem.getUpdateURL();
			while (updateURL.endsWith("/"))
				updateURL = updateURL.substring(0, updateURL.length()-1);

			TECH_SETTINGS_FILE = new File(JWSystem.getAllAppVersionsSharedFolder(),
					"technician."+ Normaliser.safeWithoutNormalising(updateURL) +".settings"
			);
		} else {
			TECH_SETTINGS_FILE = new File(JWSystem.getAllAppVersionsSharedFolder(), "technician.settings");
		}

		if (CentralDebugging.VERBOSE_LOGIN_CREDENTIALS) {
			if (TECH_SETTINGS_FILE.exists()) {

				System.out.println("[TechUiLoginDialog] Located settings file: " + TECH_SETTINGS_FILE +
						" (" + TECH_SETTINGS_FILE.length() + ")");
			} else {
				System.out.println("[TechUiLoginDialog] Located settings file: " + TECH_SETTINGS_FILE + " (false)");
			}
		}
	}



	/**
	 * Rows are placed with the running index Y in a two-column grid. Column 0 holds Cancel and
	 * column 1 holds OK.
	 */
	@SuppressWarnings("unused")
	private void initUI() {
		JLabel titleImage = TechUiLoginGlassDialog.getScaledImageLabel(
				QuaneVikLookAndFeel.scale(300), QuaneVikLookAndFeel.scale(300));

		loginField = new TextField(null, null);
		// The password field gets an extra argument that the login field does not, which makes it
		// the field initFocus can cast to MessagePasswordTextField.
		passwordField = new TextField(null, null, 7);

		rememberMeBox = new JCheckBox(Language.get("KEEP_LOGGED_IN"));

		loginField.getComponent().addKeyListener(credentialsKeyListener);
		passwordField.getComponent().addKeyListener(credentialsKeyListener);

		if (!OEMSwitches.DARK_THEME) {
			okButton = new JButton(Language.get("LOGIN"), ImageLoader.getImageIcon(ClientBaseIcons.LOGIN_LOGIN));
		} else {
			okButton = new JButton(Language.get("LOGIN"), ImageLoader.getImageIconLighter(ClientBaseIcons.LOGIN_LOGIN));
		}


		okButton.setEnabled(false);
		if(loginRequest.isTestLogin)
			okButton.setText(Language.get("LOGIN_TEST"));

		SHButtonUI.makeButtonBlue(okButton);

		okButton.addActionListener(this);

		cancelButton = new JButton(Language.get("CANCEL"));
		cancelButton.addActionListener(this);

		SwingUtil.setHeight(loginField.getComponent(), COMPONENT_HEIGHT_SCALED);
		SwingUtil.setHeight(passwordField.getComponent(), COMPONENT_HEIGHT_SCALED);
		SwingUtil.setHeight(rememberMeBox, COMPONENT_HEIGHT_SCALED);
		SwingUtil.setHeight(okButton, COMPONENT_HEIGHT_SCALED);
		SwingUtil.setHeight(cancelButton, COMPONENT_HEIGHT_SCALED);

		panel.setBorder(SHBorderFactory.createEmptyBorder(24, 24, 40, 24));

		// add image if available
		int Y=0;
		panel.add(titleImage, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

		if (loginRequest.failedPreviousLogin) {
			JLabel errorLabel = TechUiLoginGlassDialog.getErrorLabel(loginRequest.getRejectionReason());
			panel.add(errorLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
					new ScaledInsets(0, 0, 5, 0));
		}

		panel.add(loginField.getComponent(),    0, Y++,	2, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(16, 0, 16, 0));
		panel.add(passwordField.getComponent(), 0, Y++,	2, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 0, 16, 0));

		// checkbox
		if (!RemoteWorkKeyset.isRemoteWorkEnabled() && !loginRequest.isTestLogin && loginRequest.allowRemember) {
			panel.add(rememberMeBox, 0, Y, loginRequest.allowCancel ? 2 : 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			if (loginRequest.allowCancel)
				Y++;
		}
		panel.add(okButton, 1, Y, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE);

		if (loginRequest.allowCancel) {
			panel.add(cancelButton, 0, Y, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE);
		}

		// Moves past the button row whichever branch above was taken, so the next rows never
		// overlap the buttons.
		Y++;


		if (loginRequest.loginOptions != null && loginRequest.loginOptions.length > 0) {
			panel.add(orPanel, 0, Y++, 2, 1, 1, 0,
					GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
					new ScaledInsets(16, 0, 16, 0));

			boolean first = true;
			for (LoginOption loginOption : loginRequest.loginOptions) {
				// Only the first option has no top inset; each later one gets 16, which getHeight
				// counts as options minus one gaps.
				panel.add(this.createLoginOptionUI(loginOption),  0, Y++, 2, 1, 1, 0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new ScaledInsets(first ? 0 : 16, 0, 0, 0));
				first = false;
			}
		}


		GbPanel.SpacerPanel spacerPanel = new GbPanel.SpacerPanel();
		// Spacer weighted 1 vertically takes any leftover height, so the rows above stay packed at
		// the top.
		panel.add(spacerPanel, 1, Y, 1, 1, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.BOTH);

		// add the panel
		getContentPane().add(panel);

		String title = ClientBranding.get().getApplicationName(false) + " "+Language.get("SERVER_LOGIN");
		this.setTitle(title);
	}

	/**
	 * The button's result carries only the requested login option, with no username or password,
	 * and nothing is saved to disk. Its height copies the OK button's preferred height so all
	 * buttons line up.
	 */
	private Component createLoginOptionUI(LoginOption loginOption) {
		JPanel panel = new JPanel(new GridLayout(1, 1));

		JButton button = new JButton();
		button.addActionListener(e -> {
			credentials = new TechCredentials();
			credentials.setRequestedLoginAlternative(loginOption);
			this.setVisible(false);
		});
		SHButtonUI.makeButtonBlue(button);
		button.setText(Language.get("LOGIN_WITH", loginOption.name));
		SwingUtil.setHeight(button, okButton.getPreferredSize().height);


		panel.add(button);
		return panel;
	}

	/**
	 * The HTML wrapper makes the fixed-width label wrap and center long text. A null reason shows
	 * the generic incorrect-password message.
	 */
	private static JLabel getErrorLabel(String rejectionReason) {
		FixedWidthLabel errorLabel = new FixedWidthLabel();
		errorLabel.setPreferredWidth(QuaneVikLookAndFeel.scale(240));
		if (rejectionReason == null) {
			errorLabel.setText("<html><center>"+ Language.get("QUEUE_PASSWORD_INCORRECT_TITLE"));
		} else {
			errorLabel.setText("<html><center>"+rejectionReason);
		}
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
		return errorLabel;
	}

	public TechCredentials getCredentials() {
		return this.credentials;
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		Object o = e.getSource();

		actionPerformed(o);
	}

	/**
	 * Only the OK button produces credentials; the username is trimmed but the password is kept
	 * exactly as typed. With storage allowed, the checkbox decides whether the password is saved
	 * next to the username. Hiding the dialog ends the modal wait whatever the source.
	 */
	private void actionPerformed(Object o) {
		if(o!=null && o == okButton) {
			credentials = new TechCredentials();

			credentials.setPassword(passwordField.getTextFieldValue());
			credentials.setUsername(loginField.getTextFieldValue().trim());

			if (!loginRequest.isTestLogin && loginRequest.storeCredentials) {
				if (rememberMeBox.isSelected()) {
					saveCredentialsToDisk(credentials.getUsername(), credentials.getPassword());

				} else {
					saveCredentialsToDisk(credentials.getUsername(), null);
				}
			}
		} else {
			// no possible credentials
			credentials = null;
		}

		this.setVisible(false);
	}


	/**
	 * OK requires both fields to be non-empty. A username of only spaces still counts, even though
	 * it is trimmed on submit.
	 */
	private void updateEnabled() {
		okButton.setEnabled(loginField.getTextFieldValue().length() > 0 && passwordField.getTextFieldValue().length() > 0);
	}


	/** Pane that sits between login fields with 'OR' and lines
	 */
	public static class OrPanel extends JPanel {
		int textBuffer = SHLF.scale(10);

		public OrPanel() {
			this.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
		}

		@Override
		public void paintComponent(Graphics  g) {
			super.paintComponent(g);

			Graphics2D g2d = (Graphics2D) g;

			g2d.setColor(SHStyle.BORDER_COLOR);

			String orText = Language.get("OR");
			TextLayout tl = new TextLayout(orText, g2d.getFont(), g2d.getFontRenderContext());

			Rectangle2D bounds = tl.getBounds();

			// Each line stops short of the center by the text width plus textBuffer. Example:
			// width 300, text width 20, buffer 10 gives lineWidth 120. The lines run 0–120 and
			// 180–300, and the text spans 140–160.
			int lineWidth = (int) ((getWidth()/2) - bounds.getWidth() - textBuffer);

			g2d.drawLine(0,               getHeight()/2, lineWidth,        getHeight()/2);
			g2d.drawLine(getWidth() - lineWidth, getHeight()/2, this.getWidth(), getHeight()/2);

			// The text is centered horizontally, and its baseline sits half the text height below
			// the middle, roughly centering the glyphs vertically.
			tl.draw(g2d,
					(float) ((getWidth()/2) - bounds.getWidth()/2),
					(float) ((getHeight()/2) + bounds.getHeight()/2));
		}
	}

}
