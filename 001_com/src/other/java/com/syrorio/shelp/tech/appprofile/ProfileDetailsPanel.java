/*
 * Shows the details of one app profile: a header with an editable title, a content area filled by
 * a profile UI chosen for the profile's type, and a footer with delete, mass deploy, download and
 * copy-link buttons. setAppProfile keeps the current profile UI if it handles the new profile's
 * type, and otherwise builds a new one through AppProfileUIs. The panel acts as the
 * ProfileUIListener for that inner UI and forwards each call to its own listener; save also
 * refreshes the mass deploy button first. A card panel switches between the default view and a
 * temporary mass deploy view, and deletion runs on its own thread.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ui.AbstractProfileUI;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.utils.TrialUtil;
import com.syrorio.utils.clipboard.SHClipboardUtil;
import com.jw.SHJWUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JEditableLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;

public class ProfileDetailsPanel implements ProfileUIListener,ActionListener
{
    private CardPanel			cards		= new CardPanel();
    /**
     * Shows either the cards or an explainer with title, icon and sub-text, depending on
     * setHasContents.
     */
    private NoContentsInfoPanel		rootComponent 	= new NoContentsInfoPanel (null,null,false,true);
    private JScrollPane 		scroller 	= new JScrollPane ();
    private JPanel 			mainPanel 	= new JPanel (new BorderLayout ());	
    private GbPanel 			header 		= new GbPanel ();
    private JEditableLabel 		title 		= new JEditableLabel	         (false);
    private GbPanel 			footer 		= new GbPanel        (new ScaledInsets (0,3,0,3));
    private JButton 			deleteProfile 	= new JButton (Language.get("REMOVE_APP_PROFILE"));
    private AppProfile 			app;

    private JPanel 			contentPanel 	= new JPanel(new GridLayout(1, 1));	
    private JButton    			massButton	= new JButton (Language.get("APP_PROFILE_MASS_DEPLOY"));
    private JButton    			downloadButton	= new JButton (Language.get("APP_PROFILE_DOWNLOAD"));
    private JButton    			linkButton	= new JButton (Language.get("APP_PROFILE_GET_LINK"));

    private Component			defaultCard;
    private String			profilesUrl;
    
     private ProfileUIListener 		uiListener;
    private RootPaneContainer 		rpc;
    private TechClient 			client;

    AbstractProfileUI			currentlyShowingProfileUI;
    public JComponent	getRootComponent()
    {
	return rootComponent;
    }
    
    public ProfileDetailsPanel (RootPaneContainer rpc,TechClient client,ProfileUIListener uiListener)
    {
	this.rpc = rpc;
	this.uiListener = uiListener;
	this.client = client;
	
	// client must be non-null, because its host and port are read here.
	profilesUrl = SHJWUtil.getUpdateURLProtocol() + "://" + client.getHost() + ":" + client.getPort() + "/app/";
	
	initUI ();
    }
    
    private void initUI ()
    {
	scroller.setBorder (SHBorderFactory.createEmptyBorder());
	mainPanel.add (header,BorderLayout.NORTH);
	
	header.setBorder (SHBorderFactory.createMatteBorder (0,0,1,0,SHStyle.PANEL_BACKGROUND_DARKEST));
	header.setLayout (new GridLayout(1,1));
	header.add (title  	,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE);
	
	title.setRightIcon (ImageLoader.getImageIconDisabled (TechnicianIcons.SERVER_EDIT));
	// On edit, the new title is passed to the listener together with the currently shown profile.
	title.addListener (new JEditableLabel.EditListener()
	{
	    public void editableLabelValueSet (String newValue)
	    {
		uiListener.renameProfile (app,newValue);
	    }
	    
	    public void editableLabelStartEdit ()
	    {
		
	    }
	    
	    
	    
	});
	
	SwingUtil.setHeight(header, UIConstants.getHeaderHeight());
	title.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
	title.setFont (SHStyle.largeFont);
	title.setHorizontalAlignment (SwingConstants.CENTER);
	
	footer.setBorder (SHBorderFactory.createCompoundBorder(
	        	SHBorderFactory.createMatteBorder	 (1,0,0,0,SHStyle.BORDER_COLOR),
	        	SHBorderFactory.createEmptyBorder 	 (5,5,5,5)
	        ));
	
	footer.setBackground (SHStyle.PANEL_BACKGROUND_DARKER);
	
	SHButtonUI.makeButtonRed(deleteProfile);
	footer.add (deleteProfile,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
	// The empty label's weightx of 1000 takes nearly all spare width, keeping delete at the left
	// and the other three buttons at the right.
	footer.add (new JLabel(),1,0,1,1,1000,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
	footer.add (massButton, 2, 0, 1, 1, 1, 1, GridBagConstraints.EAST,GridBagConstraints.NONE);
	footer.add (downloadButton, 3, 0, 1, 1, 1, 1, GridBagConstraints.EAST,GridBagConstraints.NONE);
	footer.add (linkButton, 4, 0, 1, 1, 1, 1, GridBagConstraints.EAST,GridBagConstraints.NONE);
	
	deleteProfile.addActionListener (this);
	downloadButton.addActionListener (this);
	linkButton.addActionListener (this);
	massButton.addActionListener (this);
	mainPanel.add (contentPanel, BorderLayout.CENTER);
	scroller.setViewportView (mainPanel);
	// The footer sits outside the scroller, so it stays visible while the profile content scrolls.
	BorderPanel master = new BorderPanel ();
	master.addCenter (scroller);
	master.addSouth (footer);
	defaultCard	= master;
	cards.add (defaultCard);	
	rootComponent.setContentsPanel (cards);
    }
    
    private void showDefault ()
    {
	cards.showCard (defaultCard);	
    }
    
    /**
     * Clears any shown profile, then fills the explainer from the type. Each explainer key is
     * translated to one sub-text line, in order.
     */
    public void showAppProfileTypeExplainer (ProfileType type)
    {
	setAppProfile (null);
	
	rootComponent.setNoContentsBackground (SHStyle.PANEL_BACKGROUND_LIGHT);
	
	rootComponent.setTitle(type.getName() + " " + Language.get("APP"));
	rootComponent.setIcon (ImageLoader.getImageIcon (new ImageSpec(type.getIconKey(),48)));
	
	String[] text = new String[type.getExplainerKeys().length];

	for (int i=0;i<text.length;i++)
	    text[i] = Language.get(type.getExplainerKeys()[i]);
	
	rootComponent.setSubText(text);
    }
    
    /**
     * Always returns to the default card first, which also drops a mass deploy card if one is
     * showing. A null profile hides the contents and forgets the current profile UI.
     */
    public void setAppProfile (AppProfile app)
    {
	showDefault ();
	
	if(app == null)
	{
	    rootComponent.setHasContents (false);
	    currentlyShowingProfileUI = null;
	}
	else
	{
	    // If the same profile UI handles the new type, it is reloaded. Otherwise the old UI is
	    // removed, a new one is added, and revalidate lays it out.
	    if(currentlyShowingProfileUI != null && currentlyShowingProfileUI.isForAppType (app.getType()))
	    	currentlyShowingProfileUI.loadFromProfile (app); 
	    else
	    {
	        contentPanel.removeAll();

		currentlyShowingProfileUI = AppProfileUIs.initProfileUIFor (app,this,rpc,client);
		contentPanel.add (currentlyShowingProfileUI.getRootComponent());
		contentPanel.revalidate();

		rootComponent.setHasContents (true);
	    }

	    this.app = app;
	    title.setText(app.getName());
	    mainPanel.repaint();
	}
	// With a null profile, updateMassButton hits an exception, catches it and disables the button.
	updateMassButton(app);
    }
    
    /**
     * The thread starts itself from its constructor. run() deletes the app passed to the
     * constructor, which also names the thread.
     */
    class DeleteProfilerRunner extends Thread
    {
	private final AppProfile profile;

	/**
	 * The app must be non-null, since its name is read for the thread name, for example
	 * "DeleteProfileRunner - Sales".
	 */
	public DeleteProfilerRunner (AppProfile app)
	{
	    super ("DeleteProfileRunner - " + app.getName());
	    this.profile = app;
	    
	    start ();
	}
	
	public void run ()
	{
	    try
	    {
		uiListener.deleteProfile (profile);
	    }
	    finally
	    {
		// The finally block re-enables the delete button on the event thread, whether or not
		// deleteProfile threw.
		SwingUtilities.invokeLater (() -> deleteProfile.setEnabled (true));
	    }
	}
    }
    
    
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == deleteProfile)
        {
    	if (SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
    		Language.get("APP_PROFILE_REMOVE_MESSAGE"), Language.get("APP_PROFILE_REMOVE_TITLE"),
    		ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG), Language.get("REMOVE_APP_PROFILE"))) {
    	    // The button is disabled before the thread starts, so a second click cannot start
    	    // another delete while the first is running. DeleteProfilerRunner enables it again
    	    // when it finishes.
    	    deleteProfile.setEnabled(false);
    	    new DeleteProfilerRunner(app);
    	}
        }
        else if (e.getSource() == massButton) {
    	// Mass deploy is open when the client allows it or a trial is active. The deploy panel is
    	// shown as a temporary card, and closing it returns to the default card.
    	if (client.allowMassDeploy() || TrialUtil.amTriallingBizOrEnt()) {
    	    MassDeployPanel mdp = new MassDeployPanel(client, app, true);
    	    mdp.addCloseListener(e1 -> showDefault());
    	    cards.showTemporaryCard(mdp);
    	} else {
    	    TrialUtils.massNotifyDisallowedPopup(SwingUtil.getRootPaneContainer(rootComponent), rootComponent, client);
    	}

        } else if (e.getSource() == downloadButton)
        {
    	try
    	{
    	    System.out.println("[ProfileDetailsPanel] Downloading " + profilesUrl + app.getID());
    	    // A malformed URL raises MalformedURLException, a subclass of IOException, so it is
    	    // caught here and only printed.
    	    Browser.openURL (new URL(profilesUrl + app.getID()));
    	}
    	catch(IOException x)
    	{
    	    x.printStackTrace();
    	}
        }
        else if (e.getSource() == linkButton)
        {
    	try
    	{
    	    // Copies the same per-profile URL that the download button opens.
    	    SHClipboardUtil.INSTANCE.setClipboardAsText(profilesUrl + app.getID());
    	    
    	}
    	catch(Exception x)
    	{
    	    x.printStackTrace();
    	}
        }
    }

    
    //Delegating the ProfileUIListener
    
    @Override
    public void showAppsOfType (ProfileType type)
    {
	uiListener.showAppsOfType (type);
    }

    @Override
    public void showApp (AppProfile app)
    {
	uiListener.showApp (app);
    }

    @Override
    public void deleteProfile (AppProfile app)
    {
	uiListener.deleteProfile (app);
    }

    @Override
    public void newProfile (ProfileType selectedProfileType)
    {
	uiListener.newProfile (selectedProfileType);
    }

    @Override
    public void save (AppProfile appProfile)
    {
	// The mass deploy button is refreshed before the save is forwarded, so a change to the
	// silent-install setting shows up at once.
	updateMassButton(appProfile);
	uiListener.save (appProfile);
    }

    @Override
    public void renameProfile (AppProfile app,String newValue)
    {
	uiListener.renameProfile (app,newValue);
    }

    @Override
    public String[][] getVisibleMachineGroups ()
    {
 	return uiListener.getVisibleMachineGroups ();
    }

    /**
     * Enables the button only if mass deploy is allowed (by the client or a trial) and the launch
     * property sg_silent_install equals "true", ignoring case. Any exception, such as from a null
     * profile, disables it.
     */
    private void updateMassButton(AppProfile appProfile)
    {
	try
	{
	    if(client.allowMassDeploy() || TrialUtil.amTriallingBizOrEnt())
	    {
		if(appProfile.getLaunchProperties().getProperty("sg_silent_install").equalsIgnoreCase("true"))
		    massButton.setEnabled(true);
		else
		    massButton.setEnabled(false);
	    }
	    else
		massButton.setEnabled(false);
	}
	catch(Exception x)
	{
	    massButton.setEnabled(false);
	}
    }
}
