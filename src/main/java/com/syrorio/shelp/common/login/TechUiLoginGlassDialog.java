/*
 * Shows a modal login dialog for a technician and produces a TechCredentials, either directly from
 * supplied or saved credentials when auto-login is requested, or from what the user types. The
 * constructor builds the widgets in initUI, then initFocus loads the settings file and chooses the
 * prefilled username and the focused control; only after that can the constructor choose between
 * auto-login and showing the dialog. Clicking the button or pressing Enter fills credentials and
 * rewrites the settings file, while Escape clears it. The settings file holds the username and,
 * when remember-me is ticked, the password, as Properties text encrypted with Blowfish.
 */
package com.syrorio.shelp.common.login;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.util.RequestFocusListener;
import utils.stream.StreamUtils;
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
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class TechUiLoginGlassDialog extends GlassDialog implements ActionListener,KeyListener
{
	
	
	private TextField loginField;
	private TextField passwordField;
	
	private GbPanel		panel = new GbPanel();
	private GbPanel		buttons = new GbPanel();
	
	
	private JButton		bok;
	
	private JCheckBox	rememberMeBox;
	
	/**
	 * The caller's own object, not a copy: initFocus may replace it when it is null, or set its
	 * username in place.
	 */
	private TechCredentials defaultCredentials;
	
	private int buffer = 20;
	
	/**
	 * Set by initFocus from the settings file; it is null when the file is missing or unreadable.
	 */
	private TechCredentials loadedCredentials;

	private boolean failedPreviousLogin;
	
	private static File TECH_SETTINGS_FILE;
	private static final String TECH_USERNAME = "TECH_USERNAME";
	private static final String TECH_PASSWORD = "TECH_PASSWORD";
	private static final String TECH_GROUP = "TECH_GROUP";
	
	static
	{
		TECH_SETTINGS_FILE = new File( JWSystem.getAllAppVersionsSharedFolder(), "technician.settings" );
		// Settings file is specific to the update URL
		TECH_SETTINGS_FILE = new File( JWSystem.getAllAppVersionsSharedFolder(),
				"technician." + Normaliser.safeWithoutNormalising( JWSystem.getUpdateURL() ) + ".settings" );
	}
	
	public boolean showDecoration()
	{
		return false;
	}
	
	/**
	 * Manual harness: opens the dialog with and without default credentials and with the
	 * failed-login row, printing the credentials after each.
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		
		Language.loadTranslations();
		
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		
		TechCredentials creds = new TechCredentials();
		creds.setUsername(OemBranding.OEM_ADMIN_USERNAME);
		
		TechUiLoginGlassDialog dialog = new TechUiLoginGlassDialog(frame,creds,false,false );
		System.out.println(dialog.credentials);
		
		dialog = new TechUiLoginGlassDialog(frame,null,false,true );
		System.out.println(dialog.credentials);
		
		dialog = new TechUiLoginGlassDialog(frame,null,false,false );
		System.out.println(dialog.credentials);
		
		dialog = new TechUiLoginGlassDialog(frame,null,false,true );
		System.out.println(dialog.credentials);
		
		
		creds.setPassword("WOOT");
		dialog = new TechUiLoginGlassDialog(frame,creds,false,false );
		System.out.println(dialog.credentials);
		
	}
	
	
	public TechUiLoginGlassDialog(RootPaneContainer frame,TechCredentials defaultCredentials,boolean autoLogin, boolean failedPreviousLogin) 
	{
		
		super( frame, getDialogWidth(), getHeight( failedPreviousLogin), true, true, false );
		this.defaultCredentials = defaultCredentials;
		this.failedPreviousLogin = failedPreviousLogin;
		setModal(true);
		// initUI must run first because initFocus fills the fields it creates; the auto-login
		// checks below read loadedCredentials, which only initFocus sets.
		initUI();
		initFocus();
		
		
		// Supplied credentials take priority over saved ones; if autoLogin is false or neither set
		// is valid, the dialog is shown and credentials stays null until the user confirms.
		if( defaultCredentials != null && defaultCredentials.isValid() && autoLogin )
		{
			credentials = (TechCredentials)defaultCredentials.clone();
			System.out.println( "[TechUiLoginDialog] Auto logging in (" + credentials + ")..." );
		}
		
		else if( loadedCredentials != null && loadedCredentials.isValid() && autoLogin )
			credentials = (TechCredentials)loadedCredentials.clone();
		
		else
		{
			src_rootPane.getContentPane().setBackground( SHStyle.PANEL_BACKGROUND_LIGHT );
			
			setVisible(true);
		}
		
	}
	
	private static int getDialogWidth()
	{
		// Scales the 300-pixel base width, e.g. 450 at a scaling factor of 1.5.
		return (int)(300 * QuaneVikLookAndFeel.getScalingFactor() );
	
	}
	
	/**
	 * Adds 200 base pixels (220 with the failed-login row), scales that sum, then adds the logo
	 * label's height unscaled; at factor 2 with a failed login this gives 440 plus the image
	 * height.
	 */
	private static int getHeight( boolean failedPreviousLogin )
	{
		JLabel titleImage = getScaledImageLabel( 300, 300 );
		
		int extra = 20;
		
		if( failedPreviousLogin )
			extra += 20;
		
		extra += 180;
		extra = (int)(extra * QuaneVikLookAndFeel.getScalingFactor());
		
		extra += titleImage.getHeight();
		
		return extra;
	}
	
	private void initFocus()
	{
		
		
		// Loaded even when default credentials are supplied, because the constructor's auto-login
		// fallback reads it.
		loadedCredentials = loadCredentialsFromDisk();
		
		if( defaultCredentials == null || !defaultCredentials.hasUsername() )
		{
			if( defaultCredentials == null )
				defaultCredentials = new TechCredentials();
			
			// If the lookup returns this key string itself, setUsername maps it to the admin name;
			// an empty result goes to IGNORE, which leaves the username empty.
			String defaultUsername = Language.get("DO_NOT_TRANSLATE_DEFAULT_USERNAME");
			
			if( defaultUsername.length() > 0 )
				defaultCredentials.setUsername( defaultUsername );
			
			else
				defaultCredentials.setUsername( "IGNORE" );
			
			
			
			
			// hasUsername is false here only after the IGNORE path. A null saved username maps
			// back to the admin name. Only the username comes from disk; the saved password is
			// used solely by the auto-login branch.
			if( defaultCredentials.hasUsername() && loadedCredentials != null )
				defaultCredentials.setUsername( loadedCredentials.getUsername() );
			
			
		}
		
		
		
		loginField.setExampleValue( Language.get("SERVER_USERNAME") );
		
		passwordField.setExampleValue( Language.get("SERVER_PASSWORD") );
		
		loginField.setDefaultValue( defaultCredentials.getUsername() );
		
		
		if( defaultCredentials.hasPassword() )
			passwordField.setDefaultValue( defaultCredentials.getPassword() );
				
		
		// Focus goes to the first thing the user still has to fill in: the username field, else
		// the password field, else the login button.
		if( !defaultCredentials.hasUsername() )
			setFocusComponent( loginField.getComponent() );
		else
		{
			if( !defaultCredentials.hasPassword() )
			{
				setFocusComponent( passwordField.getComponent() );
				((MessagePasswordTextField)passwordField.getComponent()).imitateHasFocus();
			}
			else
				setFocusComponent( bok );
		}

		
	}
	
	
	
	public void setFocusComponent( JComponent focusComponent )
	{
		this.focusComponent = focusComponent;
		focusComponent.addAncestorListener( new RequestFocusListener() );
	}
	
	
	
	
	
	private static TechCredentials loadCredentialsFromDisk() {
		
		try
		{
			File file = TECH_SETTINGS_FILE;
			
			// A missing file is not treated as an error; it returns null without printing the
			// stack trace below.
			if( !file.exists() )
				return null;
			
			BufferedInputStream bin = new BufferedInputStream( new FileInputStream(file) );
			byte[] encryptedData = StreamUtils.readAll( bin );
				
			Blowfish bfish = new Blowfish();
			bfish.init( "BLOWFISH_KEY_PLACEHOLDER" );
			// Must mirror saveCredentialsToDisk, which encrypts Properties text with the same key
			// string.
			byte[] decrypted = bfish.decryptSecure( encryptedData, 0, false );
			
			ByteArrayInputStream bis = new ByteArrayInputStream( decrypted );
			
			Properties p = new Properties();
			p.load( bis );
			
			// Absent keys give null: a null username becomes the admin name, and a missing
			// password (remember-me unticked) makes isValid false, so such saved data never
			// triggers auto-login. No session token is stored.
			TechCredentials c = new TechCredentials( p.getProperty( TECH_USERNAME ), p.getProperty( TECH_PASSWORD ), null);
			System.out.println("[TechUiLoginGlassDialog] Loaded existing user credentials for " + c.getUsername() );
			return c;
			
		}
		catch( Throwable t )
		{
			// Any failure, including a corrupt file or one encrypted with another key, is logged
			// and treated as if there were no saved credentials.
			System.out.println("[TechUiLoginGlassDialog] Could not load technician username." );
			t.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * After this, the next dialog neither auto-logs in from disk nor prefills a saved username.
	 */
	public static void forgetCredentials()
	{
		File file = TECH_SETTINGS_FILE;
		
		if( file.exists() )
			file.delete();
	}
	
	

	
	private static void saveCredentialsToDisk(String username,String password) {
		
		try
		{
			Properties p = new Properties();
			
			// Null values are left out rather than stored, so loading gives null for them again;
			// the whole file is rewritten on each save.
			if( username != null )
				p.setProperty( TECH_USERNAME , username );
			
			if( password != null )
				p.setProperty( TECH_PASSWORD , password );
			
			
			ByteArrayOutputStream byout = new ByteArrayOutputStream();
			p.store( byout, "" );
					
			byte[] decrypted = byout.toByteArray();
			
			Blowfish bfish = new Blowfish();
			bfish.init( "BLOWFISH_KEY_PLACEHOLDER" );
			// Uses the same key string as loadCredentialsFromDisk; changing only one of them makes
			// existing files unreadable, which the loader treats as no saved login.
			byte[] encrypted = bfish.encryptSecure( decrypted, 0, decrypted.length, false );
			
			File file = TECH_SETTINGS_FILE;
			BufferedOutputStream bout = new BufferedOutputStream( new FileOutputStream(file) );
			bout.write( encrypted );
			bout.close();
		}
		catch( Throwable t )
		{
			System.out.println("[TechUiLoginGlassDialog] Could not save technician username." );
			t.printStackTrace();
		}
	}
	
	
	private static JLabel getScaledImageLabel( int maxWidth, int maxHeight ) {
		
		Icon logo = ClientBranding.get().getFullLogo( true );
		
		
		// The empty label has a height of 0, which is what getHeight then adds.
		if( logo == null )
			return new JLabel();
		
		if( logo instanceof ImageIcon )
		{
			
			Dimension d = new Dimension( logo.getIconWidth(), logo.getIconHeight() );
			ImageHelper.scaleDimensionToFitInside( d, maxWidth, maxHeight );

			JLabel titleImage = new ScaledImageLabel( (ImageIcon)logo );
			SwingUtil.setSize( titleImage, d  );
			
			return titleImage;
		}
		else
		{
		
			// For logos that are not an ImageIcon, a separate logo icon is shown, but the label is
			// sized from the original logo with 10 extra pixels of height.
			Icon icon =  ImageLoader.getImageIcon( Icons.getLogoOfHeight( 38,20 ) );
			JLabel label = new JLabel( icon );
				Dimension d = new Dimension( logo.getIconWidth(), logo.getIconHeight()+10 );
			SwingUtil.setSize( label, d  );
			return label;
		}
	}
	
	private void initUI()
	{
		

		
		JLabel titleImage = getScaledImageLabel(QuaneVikLookAndFeel.scale(300), QuaneVikLookAndFeel.scale(300));
		
		
		
		loginField = new TextField(null,null );
		passwordField = new TextField(null,null,7 );
		
		rememberMeBox = new JCheckBox( Language.get("KEEP_LOGGED_IN") );
		
		
		// Both fields forward their keys to keyReleased, so Enter and Escape work while typing.
		loginField.getComponent().addKeyListener( this );
		passwordField.getComponent().addKeyListener( this );
		
		
		bok		= new JButton(Language.get("LOGIN"),ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		SHButtonUI.makeButtonBlue( bok );
	
		buttons.setBorder( SHBorderFactory.createEmptyBorder(0, buffer, buffer, buffer));
		
		int X=0;
		buttons.add( bok, X++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE );
		
		
		bok.addActionListener(this);
		
		
		int Y=0;
				
		// Y counts grid rows, so the optional error row pushes the fields down instead of leaving
		// a gap.
		panel.add( titleImage, 			0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer/2, buffer, 0, buffer));
		
		if( failedPreviousLogin )
		{
			JLabel errorLabel = new JLabel( Language.get("QUEUE_PASSWORD_INCORRECT_TITLE"));
			errorLabel.setHorizontalAlignment( JLabel.CENTER );
			errorLabel.setForeground( SHStyle.ERROR_TEXT_COLOR );
			
			panel.add( errorLabel, 			0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, buffer, 5, buffer));
		}
		
		
		panel.add( loginField.getComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer/2, buffer, 10, buffer));
		
		panel.add( passwordField.getComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, buffer, 5, buffer));
		
		
		panel.add( rememberMeBox, 			0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, buffer, 0, buffer));
		panel.add( buttons, 0, Y++, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL );
		
		getContentPane().add(panel);
		
		
		
		setTitle(ClientBranding.get().getApplicationName(false)+" "+Language.get("SERVER_LOGIN"));
	}
	
	
	
	/**
	 * Null until the login button or Enter fills it; reset to null on Escape or on any other
	 * source.
	 */
	private TechCredentials credentials=null;
	
	public TechCredentials getCredentials()
	{
		return credentials;
	}
	
	
	public void actionPerformed(ActionEvent e) 
	{
		Object o = e.getSource();
		actionPerformed( o );
	}
	
	private void actionPerformed(Object o) {
		
		if ( o!=null && o==bok)
		{
			credentials=new TechCredentials();
			credentials.setPassword( passwordField.getTextFieldValue() );
			// setUsername trims again and maps an empty entry to the admin name, so a blank login
			// field gives the admin username.
			credentials.setUsername( loginField.getTextFieldValue().trim() );
			
			// The username is saved even without remember-me, so it is prefilled next time when no
			// default username is supplied; only the password depends on the box.
			if( rememberMeBox.isSelected() )
				saveCredentialsToDisk( credentials.getUsername(), credentials.getPassword() );
			else
				saveCredentialsToDisk( credentials.getUsername(), null );
		}
		else
			credentials=null;
		
		// The dialog is hidden in both cases; callers read getCredentials afterwards to tell a
		// login from a cancel.
		setVisible(false);
	}
	
	
	
	public void keyReleased(KeyEvent e) 
	{
		// Acts on key release, so Enter or Escape in either text field takes the same path as the
		// button.
		if (e.getKeyCode()==KeyEvent.VK_ENTER)
			actionPerformed( bok );
		else if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
			actionPerformed( (Object)null );
		else if( e.getSource() == loginField.getComponent() )
		{
		}
	}
	
	public void keyPressed(KeyEvent arg0) 
	{
	}
	
	public void keyTyped(KeyEvent arg0) 
	{
	}
	
}
