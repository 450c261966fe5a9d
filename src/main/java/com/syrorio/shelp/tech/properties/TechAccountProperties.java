/*
 * Builds the technician's account page, which shows login name, display name, email and avatar,
 * with buttons to log out and change the password, plus a reconnect button when a debug flag is
 * set. A language picker on the same page stores the chosen language and enables a button that
 * restarts the application. setTechClient fills the labels from the client's tech user and starts
 * a background thread to load the avatar. AVATAR_LOCK guards replacement of that thread, so a
 * newer client's fetch supersedes an older one. load and save do nothing, and checkIfValid always
 * answers true.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.admin.PasswordDialog;
import com.syrorio.shelp.tech.utils.LanguagePanel;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.avatar.AvatarPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

public class TechAccountProperties extends PropertiesPage implements ActionListener
{
	private JButton changePasswordButton;
	private JButton logoutButton;
	private JButton reconnectButton_debug;
	private TransientTechUser techUser;
	private TechClient client;
	private AvatarPanel avatarPanel;
	private TechUi techui;
	private JLabel emailDesc;
	
	
	public TechAccountProperties( PageListener listener, TechUi techui )
	{
		super(listener);
		this.techui = techui;
		initUI();
	}
	
	
	public void hideLogoutButton()
	{
		logoutButton.setVisible(false);
	}
	
	
	/**
	 * A null client is stored but leaves every label and button as it was. The labels built in
	 * initUI must already exist, which the constructor ensures.
	 */
	public void setTechClient( TechClient client )
	{
		this.client = client;
		if(client!=null)
		{
			techUser = client.getTechUser();
			changePasswordButton.setVisible(techUser.techUserCanChangePassword());
			// The avatar is hidden for server admins and for anonymous logins. Only server admins
			// skip the fetch below, so an anonymous user's avatar is still fetched into a hidden
			// panel.
			avatarPanel.setVisible(!techUser.isServerAdmin() && !techUser.isAnonymousLogin);
			
			usernameLabel.setText( techUser.username );
			displayNameLabel.setText( techUser.displayName );
			// Null, empty or whitespace-only addresses hide both the value and its caption. For
			// example, "  " trims to length 0, so showEmail is false.
			boolean showEmail = techUser.emailAddress != null && techUser.emailAddress.trim().length() != 0;
			emailLabel.setVisible(showEmail);
			emailDesc.setVisible(showEmail);
			emailLabel.setText( techUser.emailAddress );
			if(techUser!=null && techUser.isServerAdmin()==false)
			{
				// The panel shows its loading state first, and the fetch thread replaces it later
				// from another thread.
				avatarPanel.setAvatarLoading();
				synchronized(AVATAR_LOCK)
				{
					// The old thread is only flagged, not stopped. If it later succeeds, its bytes
					// are neither cached nor shown, but it can still finish its network call.
					if( avatarFetchThread!=null )
						avatarFetchThread.die();
					
					avatarFetchThread = new TechAvatarFetchThread(techUser);
					avatarFetchThread.start();
				}
			}
			repaint();
		}
	}
	
	/**
	 * Guards swapping avatarFetchThread, so two quick setTechClient calls cannot both leave a
	 * live, unflagged fetch thread.
	 */
	private Object AVATAR_LOCK = new Object();
	private TechAvatarFetchThread avatarFetchThread = null;

	
	
	/**
	 * Runs when the user picks a new avatar. Its bytes are cached on techUser first, so a later
	 * fetch reuses them without asking the server. A failed upload is only printed and leaves the
	 * local copy in place. It relies on setTechClient having set techUser and client.
	 */
	private AvatarPanel.AvatarChangeListener avatarChangeListener = new AvatarPanel.AvatarChangeListener()
	{
		public void avatarChanged( byte[] imageBytes )
		{
			techUser.avatarBytes = imageBytes;
			try
			{client.setAvatarImage(techUser.username, imageBytes);}
			catch(Exception e){e.printStackTrace();}
		}
	};


	private JLabel emailLabel;


	private JLabel displayNameLabel;


	private JLabel usernameLabel;
	
	
	
	private void initUI()
	{
		GbPanel panel = new GbPanel();
		StrippedContentPanel contentsPanel = new StrippedContentPanel( panel );

		GbPanel mainWrapper = new GbPanel();
		mainWrapper.add( panel, 0,0, 1,1, 1,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH );
		JScrollPane pane = new JScrollPane( mainWrapper );
		pane.setBorder( SHBorderFactory.createEmptyBorder() );
		setLayout( new GridLayout(1,1) );
		add( pane );
		
		// Row counter for the grid: each Y++ moves to the next row after a component is placed.
		// Its final value is the number of rows used, which sets the avatar's span.
		int Y;
		
		JPanel subPanel = new JPanel();
		GbPanelWrapper availabilityWrapper = new GbPanelWrapper(subPanel,new Insets(3,3,3,3));
		
		JLabel usernameDesc = new JLabel(Language.get("ADMIN_LOGIN_NAME")+" ");
		usernameDesc.setHorizontalAlignment(JLabel.RIGHT);
		usernameDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		usernameLabel = new JLabel();
		
		JLabel displayNameDesc = new JLabel(Language.get("ADMIN_TECH_NAME")+" ");
		displayNameDesc.setHorizontalAlignment(JLabel.RIGHT);
		displayNameDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		displayNameLabel = new JLabel();
		
		emailDesc = new JLabel(Language.get("EMAIL_ADDRESS")+" ");
		emailDesc.setHorizontalAlignment(JLabel.RIGHT);
		emailDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		emailLabel = new JLabel();
		
		changePasswordButton = new JButton( Language.get("ADMIN_PASSWORD"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16") );
		changePasswordButton.addActionListener(this);
		
		logoutButton = new JButton( Language.get("LOGOUT"), ImageLoader.getImageIcon("images/svg/computing/power-off.svg,16") );
		logoutButton.addActionListener(this);
		
		reconnectButton_debug = new JButton( Language.get("RECONNECT") );
		reconnectButton_debug.addActionListener(this);
		
		avatarPanel = new AvatarPanel( 60,60, null, ImageLoader.getAsImage("images/svg/users/technician.svg,48"), 
									   avatarChangeListener, ImageLoader.getImageIconDisabled("images/svg/general/cancel.svg,16") );
		
		Y=0;
		
		availabilityWrapper.add(usernameDesc,1,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		availabilityWrapper.add(usernameLabel,2,Y,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		availabilityWrapper.add(logoutButton,3,Y++,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,3,3,0));
		// The debug reconnect button takes a row of its own in column 3, which pushes every later
		// row down by one.
		if( CentralDebugging.SHOW_RECONNECT_IN_TECH_UI_DEBUG )
			availabilityWrapper.add(reconnectButton_debug,3,Y++,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(3,3,3,0));
		
		availabilityWrapper.add(displayNameDesc,1,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		availabilityWrapper.add(displayNameLabel,2,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		availabilityWrapper.add(emailDesc,1,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
		availabilityWrapper.add(emailLabel,2,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		availabilityWrapper.add(changePasswordButton,1,Y++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(30,3,3,3));
		
		// The avatar sits in column 0 and spans all Y rows placed above it. With the debug flag
		// off, Y is 4 (login, display name, email, password). With it on, Y is 5.
		availabilityWrapper.add(avatarPanel,0,0,1,Y,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE, new Insets(0,30,0,30));
		
		contentsPanel.addContent( subPanel, Language.get("TECH_UI_ACCOUNT_DETAILS") );
		
		// Put in a gui for language settings
		
		final JButton restartButton = new JButton( Language.get("SWITCH_LANGUAGE") );
		// Starts a new instance of this application, waits one second, then exits this one. If
		// forking throws, the exception is printed and the current instance keeps running.
		restartButton.addActionListener(new ActionListener() 
		{
            @Override
            public void actionPerformed(ActionEvent e) 
            {
				try 
				{
					JWSystem.forkVirtualApp( JWSystem.getMyAppName(), null, null, false, true );
					Thread.sleep(1000);
					System.exit(0);
				} 
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
            }
        });
		// The button stays disabled until a language is picked in the panel below.
		restartButton.setEnabled(false);
		GbPanel restartButtonPanel = new GbPanel();
		restartButtonPanel.add( restartButton, 0,0, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.NONE );
		
		ColorPropagatingPanel languagePanel = new ColorPropagatingPanel(new BorderLayout());
		// Keeps the base selection behaviour, then stores the code for the next start. The restart
		// button is enabled even when storing the code throws IOException.
		LanguagePanel languageChangePanel = new LanguagePanel()
		{
			@Override
            protected void selectLanguage( String languageCode )
            {
	            super.selectLanguage( languageCode );
				try 
				{
					JWInstallApp.setChosenLanguage( languageCode );
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				restartButton.setEnabled(true);
            }
			
		};
		languagePanel.add(languageChangePanel.getRootComponent(),BorderLayout.WEST);
		languagePanel.add(restartButtonPanel,BorderLayout.EAST);
		
		contentsPanel.addContent( languagePanel, Language.get("TECH_UI_LANGUAGE") );
		
		contentsPanel.addVerticalFiller();
		contentsPanel.setBackgroundColours();
	}
	
	/**
	 * The account page holds no values in the shared properties object, so load and save are
	 * empty.
	 */
	public void load( Object loadFromObject )
	{
	}
	
	public void save( Object saveToObject )
	{
	}

	/**
	 * Dispatches by event source. An unknown source does nothing.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object o = e.getSource();
		if(o==logoutButton)
			techui.logoutTechnician(true);
		else if(o==reconnectButton_debug)
		{
			try
			{techui.reconnectTechnician();}
			catch(Throwable t){t.printStackTrace();}
		}
		else if(o==changePasswordButton)
		{
			PasswordDialog dialog = new PasswordDialog( (RootPaneContainer)getRootPane().getParent(),500,200, true, true, false, false, techUser.username, null );
			if( dialog.isOK() )
			{
				String newPassword = new String( dialog.newPassword );
				try
				{
					// The success message appears only when the call returns true. A false result
					// shows nothing.
					if( client.setTechnicianPassword(newPassword) )
					{
						SHGlassOptionPane.showMessageDialog( (RootPaneContainer)getRootPane().getParent(), 
													 Language.get("PASSWORD_CHANGED_MESSAGE"),
													 Language.get("PASSWORD_CHANGED_TITLE"),
													 ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"),
													 Language.get("CLOSE") );
					}
				}
				catch( Throwable t )
				{
					t.printStackTrace();
					SHGlassOptionPane.showErrorDialog( (RootPaneContainer)getRootPane().getParent(), 
													  t.getMessage(),
													  Language.get("CONFIG_SAVE_ERROR"),
													  ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
													  Language.get("CLOSE") );
					
				}
			}
		}
	}
	
	
	
	/**
	 * Fetches or reuses the avatar for one user. The die flag is checked only after the fetch, so
	 * it suppresses the result but not the network call.
	 */
	class TechAvatarFetchThread extends Thread
	{
		private TransientTechUser user;
		private boolean die = false;
		
		public TechAvatarFetchThread( TransientTechUser user )
		{
			super("TechAvatarFetchThread");
			this.user = user;
		}
		

		public void die()
		{
			die = true;
		}

		public void run()
		{
			byte[] avatar;
			try
			{
				// Avatar bytes already cached on techUser skip the server call. Otherwise the
				// server is asked by the thread's own user's name.
				if(techUser.avatarBytes==null)
					avatar = client.getAvatarImage(user.username);
				else
					avatar = techUser.avatarBytes;
			}
			catch(Exception e)
			{
				System.out.println("[TechAvatarFetchThread] Unable to fetch avatar for user "+user.username);
				e.printStackTrace();
				// On failure the panel is given an empty byte array, and this happens whether or
				// not die was called.
				byte[] dummy = new byte[0];
				avatarPanel.setAvatarImage( dummy );
				return;
			}
			
			// Only a thread that was never told to die caches the bytes on its user and shows
			// them.
			if( die == false )
			{
				user.avatarBytes = avatar;
				avatarPanel.setAvatarImage( avatar );
			}
		}
	}
	
	
	
	public boolean checkIfValid()
    {
	    return true;
    }
	
	
	}
