/*
 * Shows a modal login dialog that asks a technician for a username and password and returns the
 * entered credentials, or null on cancel. The constructor builds the layout in initUI, then
 * initFocus loads any credentials saved on disk, pre-fills the fields and picks the focused
 * component, and finally either skips the dialog by copying valid credentials (auto-login) or
 * shows it and blocks until the OK button, Enter or Escape hides it again. Confirming writes the
 * username to a Blowfish-encrypted properties file, and the password as well when the remember box
 * is ticked, so a later dialog can pre-fill or auto-login from that file. The dialog height is
 * computed up front from the same logo and error label that initUI later adds.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.util.RequestFocusListener;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWSystem;

import utils.string.Normaliser;
import utils.swing.SwingUtil;
import utils.swing.components.ScaledImageLabel;
import utils.swing.components.messagefields.MessagePasswordTextField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.oem.OEMSwitches;

/**
 * Login dialog asking the technician for a username and password,
 * optionally remembering them on disk.
 */
public class TechUiLoginGlassDialog extends GlassDialog implements ActionListener, KeyListener{
	
	//components
	private TextField loginField, passwordField;
	private JButton bok;
	private JCheckBox rememberMeBox;
	
	//layout
	private GbPanel buttons = new GbPanel();
	/**
	 * Margin used for the button border and the horizontal insets of every row; the logo row uses
	 * half of it as its top inset.
	 */
	private int buffer = 20;
	
	private JPanel sourcePanel = new FixedWidthPanel();
	private GbPanelWrapper panel = new GbPanelWrapper(sourcePanel);
	
	//data
	private TechCredentials defaultCredentials;
	/**
	 * Filled by initFocus from the settings file, and null when the file is missing or unreadable;
	 * the constructor reads it only after initFocus has run.
	 */
	private TechCredentials loadedCredentials;
	
	private boolean failedPreviousLogin;
	/**
	 * Always null rather than empty, because the constructor turns an empty reason into null
	 * before storing it.
	 */
	private final String rejectionReason;
	
	//the result, if the dialog is confirmed
	private TechCredentials credentials = null;
	
	public boolean showDecoration() {
		return false;
	}
	
	/**
	 * Manual test harness that shows five dialog variants one after another; each call blocks
	 * until that dialog is closed because the dialog is modal and autoLogin is false.
	 */
	public static void main(String[] args) throws IOException, InterruptedException{
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		TechCredentials creds = new TechCredentials();
		creds.setUsername(OemBranding.OEM_ADMIN_USERNAME);
		TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(frame, creds, false, false, null);
		System.out.println(dialog.credentials);
		dialog = new TechUiLoginGlassDialog(frame, null, false, true, "This is a short reason");
		System.out.println(dialog.credentials);
		dialog = new TechUiLoginGlassDialog(frame, null, false, false, null);
		System.out.println(dialog.credentials);
		dialog = new TechUiLoginGlassDialog(frame, null, false, true, "This is a short reason, this is a short reason, this is a short reason, danger! This is a short reason, this is a short reason, this is a short reason, danger!");
		System.out.println(dialog.credentials);
		creds.setPassword("WOOT");
		dialog = new TechUiLoginGlassDialog(frame, creds, false, false, null);
		System.out.println(dialog.credentials);
	}
	
	//constructor
	public TechUiLoginGlassDialog(RootPaneContainer frame, TechCredentials defaultCredentials, boolean autoLogin, boolean failedPreviousLogin, String rejectionReason){
		this(frame,defaultCredentials,autoLogin,failedPreviousLogin,rejectionReason, false);
	}
	
	public TechUiLoginGlassDialog(RootPaneContainer frame, TechCredentials defaultCredentials, boolean autoLogin, boolean failedPreviousLogin, String rejectionReason, boolean isForTestLoginPurposes){
		// Size is computed before the fields are set; getHeight treats an empty reason like null
		// on its own, so it agrees with the normalising that follows.
		super(frame,getDialogWidth(),getHeight(failedPreviousLogin,rejectionReason),true,true,false);
		if(rejectionReason != null && rejectionReason.length() == 0){
			rejectionReason = null;
		}
		this.defaultCredentials = defaultCredentials;
		this.failedPreviousLogin=failedPreviousLogin;
		this.rejectionReason=rejectionReason;
		
		setModal(true);
		// initUI must run before initFocus, because initFocus writes default values into the
		// fields that initUI creates.
		initUI( isForTestLoginPurposes);
		
		initFocus();
		
		// Auto-login prefers the caller's credentials over those loaded from disk; in either case
		// the dialog is never shown and a copy is returned. Otherwise setVisible blocks on the
		// modal dialog until actionPerformed hides it.
		if(defaultCredentials != null && defaultCredentials.isValid() && autoLogin){
			credentials = (TechCredentials) defaultCredentials.clone();
			System.out.println("[TechUiLoginDialog] Auto logging in (" + credentials + ")...");
		}else if(loadedCredentials != null && loadedCredentials.isValid() && autoLogin){
			credentials = (TechCredentials) loadedCredentials.clone();
		}else{
			src_rootPane.getContentPane().setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
			setVisible(true);
		}
	}
	
	//discover dialog width
	private static int getDialogWidth(){
		return (int) (320*QuaneVikLookAndFeel.getScalingFactor());
	}
	
	//discover dialog height
	private static int getHeight(boolean failedPreviousLogin, String reason){
		JLabel titleImage = getScaledImageLabel(QuaneVikLookAndFeel.scale(300), QuaneVikLookAndFeel.scale(300));
		
		// Sums a fixed top gap, an optional error-row height, 180 for the fields and button, and
		// the logo label's height, all scaled. At scale 1.0 with a failed login, no reason and a
		// logo 60 high, this gives 20 + 20 + 180 + 60 = 280.
		double extra=20*QuaneVikLookAndFeel.getScalingFactor();
		
		if(failedPreviousLogin){
			if(reason==null || reason.length()==0){
				extra+=20*QuaneVikLookAndFeel.getScalingFactor();		
			}else{
				// Builds the same wrapping label that initUI will add, so a long reason makes the
				// dialog taller by its preferred height.
				extra+=getErrorLabel(reason).getPreferredSize().height;
			}
		}
		
		extra+=180*QuaneVikLookAndFeel.getScalingFactor();
		extra+=titleImage.getHeight();
		return (int) extra;
	}

	//fill in default values and choose the focused component
	private void initFocus(){
		// Falls back to a translated default username when the caller supplies none; the username
		// from the settings file takes the place of that default.
		loadedCredentials = loadCredentialsFromDisk();		
		if(defaultCredentials == null || !defaultCredentials.hasUsername()){
			
			if(defaultCredentials == null){
				defaultCredentials = new TechCredentials();
			}
			String defaultUsername = Language.get("DO_NOT_TRANSLATE_DEFAULT_USERNAME");
			if(defaultUsername.length()>0){
				defaultCredentials.setUsername(defaultUsername);
			}else{
				defaultCredentials.setUsername("IGNORE");
			}
			
			if(defaultCredentials.hasUsername() && loadedCredentials != null){
				defaultCredentials.setUsername(loadedCredentials.getUsername());
			}
		}
		
		loginField.setExampleValue(Language.get("SERVER_USERNAME"));
		
		passwordField.setExampleValue(Language.get("SERVER_PASSWORD"));
		
		loginField.setDefaultValue(defaultCredentials.getUsername());
		
		if(defaultCredentials.hasPassword()){
			passwordField.setDefaultValue(defaultCredentials.getPassword());
		}
		
		// Focus goes to the first field still empty, or to the login button when both are filled;
		// the password field is also told to look focused.
		if(!defaultCredentials.hasUsername()){		
			setFocusComponent(loginField.getComponent());
		}else if(!defaultCredentials.hasPassword()){
			setFocusComponent(passwordField.getComponent());
			((MessagePasswordTextField) passwordField.getComponent()).imitateHasFocus();
		}else{
			setFocusComponent(bok);
		}
	}
	
	/**
	 * Stores the component for the dialog to focus and attaches a RequestFocusListener, which
	 * reacts when the component is placed in a window.
	 */
	public void setFocusComponent(JComponent focusComponent) {
		this.focusComponent = focusComponent;
		focusComponent.addAncestorListener(new RequestFocusListener());
	}
	
	//settings file, one per update URL
	private static File TECH_SETTINGS_FILE;
	static{
		// Trailing slashes are stripped so that, for example, "abc/" and "abc//" both become "abc"
		// and share one settings file; the result is made safe for use in a file name.
		String updateURL = JWSystem.getUpdateURL();
		while(updateURL.endsWith("/")){
			updateURL=updateURL.substring(0,updateURL.length() - 1);
		}
		TECH_SETTINGS_FILE = new File(JWSystem.getAllAppVersionsSharedFolder(), "technician."+Normaliser.safeWithoutNormalising(updateURL)+ ".settings");
	}
	
	/**
	 * Returns null when the file does not exist or when reading, decrypting or parsing throws. A
	 * key missing from the file gives a null username or password, because Properties.getProperty
	 * returns null for it.
	 */
	private static TechCredentials loadCredentialsFromDisk(){
		try{
			File file = TECH_SETTINGS_FILE;
			
			if(!file.exists()){
				return null;
			}
			
			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
			byte[] encryptedData = StreamUtils.readAll(bin);
			
			
			Blowfish bfish = new Blowfish();
			bfish.init("BLOWFISH_KEY_PLACEHOLDER");
			byte[] decrypted = bfish.decryptSecure(encryptedData, 0, false);
			
			ByteArrayInputStream bis = new ByteArrayInputStream(decrypted);		
			Properties p = new Properties();
			p.load(bis);
			
			TechCredentials c = new TechCredentials(p.getProperty(TECH_USERNAME), p.getProperty(TECH_PASSWORD), null);
			System.out.println("[TechUiLoginGlassDialog] Loaded existing user credentials for "+c.getUsername());
			return c;
		}catch(Throwable t){
			System.out.println("[TechUiLoginGlassDialog] Could not load technician username.");
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Deletes the settings file so the next dialog neither pre-fills nor auto-logs in from disk;
	 * the result of the delete is not checked.
	 */
	public static void forgetCredentials(){
		File file = TECH_SETTINGS_FILE;
		if(file.exists()){
			file.delete();
		}
	}
	
	private final static String TECH_USERNAME ="TECH_USERNAME";
	private final static String TECH_PASSWORD ="TECH_PASSWORD";
	private final static String TECH_GROUP ="TECH_GROUP";
	
	/**
	 * Null values are left out of the properties, so a later load sees them as null. Every save
	 * replaces the whole file, and any failure is only logged, so the login itself still goes
	 * ahead.
	 */
	private static void saveCredentialsToDisk(String username, String password){
		try{
			
			Properties p = new Properties();
			if(username!=null){
				p.setProperty(TECH_USERNAME, username);
			}
			
			if(password!=null){
				p.setProperty(TECH_PASSWORD, password);
			}
			
			ByteArrayOutputStream byout = new ByteArrayOutputStream();
			p.store(byout,"");
			byte[] decrypted = byout.toByteArray();
			
			Blowfish bfish = new Blowfish();
			bfish.init("BLOWFISH_KEY_PLACEHOLDER");
			byte[] encrypted = bfish.encryptSecure(decrypted, 0, decrypted.length, false);
			
			File file = TECH_SETTINGS_FILE;
			BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
			bout.write(encrypted);
			bout.close();
		}catch(Throwable t){
			System.out.println("[TechUiLoginGlassDialog] Could not save technician username.");
			t.printStackTrace();
		}
	}
	
	private static JLabel getScaledImageLabel(int maxWidth, int maxHeight){
		//product logo, may be null
		Icon logo = ClientBranding.get().getFullLogo(true);
		
		// A logo that is not an ImageIcon is replaced by the standard logo, while the label keeps
		// the branded logo's width and its height plus 10 scaled pixels.
		if(logo!=null && !(logo instanceof ImageIcon)){
			//not an ImageIcon : use the standard logo instead
			Icon icon = ImageLoader.getImageIcon(Icons.getLogoOfHeight(38,20));
			JLabel label = new JLabel(icon);
			Dimension d = new Dimension(logo.getIconWidth(),logo.getIconHeight()+QuaneVikLookAndFeel.scale(10));
			SwingUtil.setSize(label, d);
			return label;
		}else{
			if(logo instanceof ImageIcon){
				Dimension d = new Dimension(logo.getIconWidth(),logo.getIconHeight());
				// Shrinks d in place to fit within the given maximum before it is used as the
				// label size.
				ImageHelper.scaleDimensionToFitInside(d,maxWidth, maxHeight);
				JLabel titleImage = new ScaledImageLabel((ImageIcon) logo);
				SwingUtil.setSize(titleImage, d);
				return titleImage;
			}else{
				// With no branded logo the row is an empty label, which adds no logo height to the
				// dialog.
				return new JLabel();
			}
		}
	}
	
	//ui
	private void initUI(boolean isForTestLoginPurposes){
		//product logo
		JLabel titleImage = getScaledImageLabel(QuaneVikLookAndFeel.scale(300), QuaneVikLookAndFeel.scale(300));
		
		//login/password fields
		loginField = new TextField(null, null);
		// Rows are added top to bottom with Y, so the error row, when present, sits between the
		// logo and the login field.
		passwordField = new TextField(null, null, 7);
		
		rememberMeBox = new JCheckBox(Language.get("KEEP_LOGGED_IN"));
		
		//add key listeners
		loginField.getComponent().addKeyListener(this);
		// Enter and Escape are handled only while one of the two text fields has focus; the button
		// itself reports through actionPerformed.
		passwordField.getComponent().addKeyListener(this);
		
		//ok button
		if(!OEMSwitches.DARK_THEME){
			bok = new JButton(Language.get("LOGIN"), ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		}else{
			bok = new JButton(Language.get("LOGIN"), ImageLoader.getImageIconLighter("images/svg/arrows/right-moving.svg,16"));
		}
		
		if(isForTestLoginPurposes) {
			// In test mode the button text is a fixed string and the remember box is never added,
			// so it stays unticked and only the username is saved.
			bok.setText("LOGIN_TEST");
		}
		
		SHButtonUI.makeButtonBlue(bok);
		
		//layout
		buttons.setBorder(SHBorderFactory.createEmptyBorder(0, buffer, buffer, buffer));
		
		int X=0;
		buttons.add(bok, X++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		
		bok.addActionListener(this);
		
		//layout
		int Y=0;
		panel.add(titleImage, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer/2, buffer, 0, buffer));
		
		if(failedPreviousLogin){
			JLabel errorLabel = getErrorLabel(rejectionReason);			
			panel.add(errorLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, buffer, 5, buffer));
		}
		
		panel.add(loginField.getComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer/2, buffer, 10, buffer));
		
		panel.add(passwordField.getComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, buffer, 5, buffer));
		
		// Leaving the remember box out means isSelected stays false, so actionPerformed saves the
		// username without the password.
		if(!isForTestLoginPurposes) {
			panel.add(rememberMeBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, buffer, 0, buffer));
		}

		panel.add(buttons, 0, Y++, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);
		
		//add in
		getContentPane().add(sourcePanel);
		
		setTitle(ClientBranding.get().getApplicationName(false) + " " + Language.get("SERVER_LOGIN"));	
	}
	
	private static JLabel getErrorLabel(String rejectionReason) {
		FixedWidthLabel errorLabel = new FixedWidthLabel();
		// The fixed width makes long reasons wrap onto several lines, and getHeight relies on the
		// extra preferred height this produces.
		errorLabel.setPreferredWidth(QuaneVikLookAndFeel.scale(240));
		if(rejectionReason==null){
			// A null reason shows the translated incorrect-password text instead.
			errorLabel.setText("<html><center>"+Language.get("QUEUE_PASSWORD_INCORRECT_TITLE"));
		}else{
			errorLabel.setText("<html><center>"+rejectionReason);
		}
		errorLabel.setHorizontalAlignment(JLabel.CENTER);
		errorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
		return errorLabel;
	}
	
	/**
	 * Returns null if cancelled
	 */
	public TechCredentials getCredentials(){
		return this.credentials;
	}
	
	/** Actions: */
	public void actionPerformed(ActionEvent e) {
		
		Object o = e.getSource();		
		actionPerformed(o);
	}
	
	/**
	 * Any source other than the login button, including null, is treated as cancel and clears the
	 * result. The username is trimmed but the password is kept as typed. Hiding the dialog
	 * releases the modal setVisible call in the constructor.
	 */
	private void actionPerformed(Object o){
		if(o!= null && o == bok){
			credentials = new TechCredentials();		
			credentials.setPassword(passwordField.getTextFieldValue());
			credentials.setUsername(loginField.getTextFieldValue().trim());		
			// When the box is unticked the password is still dropped from the file, so a password
			// remembered earlier is removed.
			if(rememberMeBox.isSelected()){
				saveCredentialsToDisk(credentials.getUsername(), credentials.getPassword());
			}else{
				saveCredentialsToDisk(credentials.getUsername(), null);
			}
		}else{
			credentials = null;
		}
		setVisible(false);		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Enter acts like pressing the login button and Escape like cancelling; any other key does
		// nothing.
		if(e.getKeyCode() == KeyEvent.VK_ENTER){
			actionPerformed(bok);
		}else if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
			actionPerformed((Object)null);
		}else if(e.getSource() == loginField.getComponent()){
			
		}		
	}
	
	public void keyPressed(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
}
