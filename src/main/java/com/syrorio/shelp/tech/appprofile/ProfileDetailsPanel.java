/*
 * Builds the Swing view for one app profile: a header with an editable title, a scrollable area
 * holding a type-specific profile editor, and a footer with delete, optional mass-deploy, download
 * and copy-link buttons. All of it sits in one card of a card panel, which is itself wrapped by a
 * no-contents panel that shows either the cards or an explainer for a profile type. setAppProfile
 * reuses the current editor when it handles the new profile's type and otherwise builds a new one
 * through AppProfileUIs, while passing null shows the empty state. Editor callbacks arrive through
 * ProfileUIListener and are passed on to the listener given at construction, with save also
 * refreshing the mass-deploy button.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ui.AbstractProfileUI;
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

import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.JEditableLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/** Shows the details of a single app profile, with controls for 
 * the options in the profile. */
public class ProfileDetailsPanel implements ActionListener, ProfileUIListener
	{
	/**
	 * Holds the default card built in initUI plus temporary cards such as the mass-deploy panel.
	 */
	private CardPanel cards = new CardPanel();
	/**
	 * Outermost component, switching between the cards and the no-contents title, icon and text
	 * set by showAppProfileTypeExplainer.
	 */
	private NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(null, null, false, true);
	private JScrollPane scroller = new JScrollPane();
	private JPanel mainPanel = new JPanel(new BorderLayout());
	private GbPanel header = new GbPanel();
	private JEditableLabel title = new JEditableLabel(false);
	private GbPanel footer = new GbPanel(new ScaledInsets(0, 3, 0, 3));
	private JButton deleteProfile = new JButton(Language.get("REMOVE_APP_PROFILE"));
	private AppProfile app;
	private JPanel contentPanel = new JPanel(new GridLayout(1, 1));
	private JButton massButton = new JButton(Language.get("APP_PROFILE_MASS_DEPLOY"));
	private JButton downloadButton = new JButton(Language.get("APP_PROFILE_DOWNLOAD"));
	private JButton linkButton = new JButton(Language.get("APP_PROFILE_GET_LINK"));
	private Component defaultCard;
	private String profilesUrl;
	private ProfileUIListener uiListener;
	private RootPaneContainer rpc;
	private TechClient client;
	private GlassDialog close;
	/**
	 * The editor now shown, or null after a null profile; it decides whether setAppProfile can
	 * reuse the editor or must rebuild it.
	 */
	AbstractProfileUI currentlyShowingProfileUI;
	

	public JComponent getRootComponent ()
		{
		return rootComponent;
		}

	public ProfileDetailsPanel (RootPaneContainer rpc, TechClient client, ProfileUIListener uiListener)
		{
		this.rpc = rpc;
		this.uiListener = uiListener;
		this.client = client;
		profilesUrl = SHJWUtil.getUpdateURLProtocol() + "://" + client.getHost() + ":" + client.getPort() + "/app/";
		initUI();
		}
	public void setCloseDialog(GlassDialog dialog)
		{
		this.close=dialog;
		}
	private void initUI ()
		{
		scroller.setBorder(SHBorderFactory.createEmptyBorder());

		mainPanel.add(header, BorderLayout.NORTH);

		header.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.PANEL_BACKGROUND_DARKEST));
		// Replacing the grid-bag layout with a one-cell grid makes the title fill the whole
		// header.
		header.setLayout(new GridLayout(1, 1));
		header.add(title, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 0);

		title.setRightIcon(ImageLoader.getImageIconDisabled("images/svg/general/pencil.svg,16"));

		title.addListener(new JEditableLabel.EditListener()
			{
			@Override
			public void editableLabelStartEdit ()
				{
				}

			@Override
			public void editableLabelValueSet (String newValue)
				{
				// Renames the profile held in the app field, that is, the one last passed to
				// setAppProfile.
				uiListener.renameProfile(app, newValue);
				}
			});

		SwingUtil.setHeight(header, UIConstants.getHeaderHeight());
		title.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		title.setFont(SHStyle.largeFont);
		title.setHorizontalAlignment(JLabel.CENTER);

		// Set up the footer panel
		footer.setBorder(SHBorderFactory.createCompoundBorder
				(
						SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR),
						SHBorderFactory.createEmptyBorder(5, 5, 5, 5)
				));
		footer.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		SHButtonUI.makeButtonRed(deleteProfile);
		footer.add(deleteProfile, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0);
		// The filler's weight of 1000 takes nearly all spare width, keeping delete at the left and
		// the other buttons at the right.
		footer.add(new JLabel(), 1, 0, 1, 1, 1000, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		// The mass button is only placed when the switch is on, yet its listener and enabled state
		// are still set below.
		if (Switches.SH_massDeploy) footer.add(massButton, 2, 0, 1, 1, 1, 1, GridBagConstraints.EAST, 0);
		footer.add(downloadButton, 3, 0, 1, 1, 1, 1, GridBagConstraints.EAST, 0);
		footer.add(linkButton, 4, 0, 1, 1, 1, 1, GridBagConstraints.EAST, 0);

		// Hook up the footer buttons.
		deleteProfile.addActionListener(this);
		downloadButton.addActionListener(this);
		linkButton.addActionListener(this);
		massButton.addActionListener(this);
		
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		scroller.setViewportView(mainPanel);

		BorderPanel master = new BorderPanel();
		master.addCenter(scroller);
		master.addSouth(footer);

		// Kept so showDefault can bring this card back after a temporary card.
		defaultCard = master;
		cards.add(defaultCard);
		rootComponent.setContentsPanel(cards);

		}

	private void showDefault ()
		{
		cards.showCard(defaultCard);
		}

	public void showAppProfileTypeExplainer (ProfileType type)
		{
		// Clearing the profile first drops the current editor and turns contents off, so the
		// explainer text is what shows.
		setAppProfile(null);
		rootComponent.setNoContentsBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		rootComponent.setTitle(type.getName() + " " + Language.get("APP"));
		rootComponent.setIcon(ImageLoader.getImageIcon(type.getIconKey() + ",48"));
		// One translated line per explainer key, kept in key order.
		String text[] = new String[type.getExplainerKeys().length];
		for (int i = 0; i < text.length; i++)
			text[i] = Language.get(type.getExplainerKeys()[i]);
		rootComponent.setSubText(text);

		}

	public void setAppProfile (AppProfile app)
		{
		// Switching back first dismisses any temporary card, such as an open mass-deploy panel,
		// for the new profile.
		showDefault();

		if (app == null)
			{
			rootComponent.setHasContents(false);
			currentlyShowingProfileUI=null;
			}
		else
			{
			// Reuse only happens when an editor is already showing, which means contents were
			// already turned on by an earlier build.
			if(currentlyShowingProfileUI!=null && currentlyShowingProfileUI.isForAppType(app.getType()))
				{
				currentlyShowingProfileUI.loadFromProfile(app);
				} 
			else
				{
				// A different type needs a new editor, so the old one is removed and the panel
				// revalidated to lay out the replacement.
				contentPanel.removeAll();
				currentlyShowingProfileUI = AppProfileUIs.initProfileUIFor(app, this, rpc, client);
				contentPanel.add (currentlyShowingProfileUI.getRootComponent());
				contentPanel.revalidate();
				rootComponent.setHasContents(true);
				}
			
			this.app = app;
			title.setText(app.getName());
			mainPanel.repaint();
			}
		// With a null profile the call below throws inside its try and is caught, so the mass
		// button ends up disabled.
		updateMassButton(app);
		
		}
	@Override
	public void actionPerformed (ActionEvent e)
		{
		if (e.getSource() == deleteProfile)
			{
			// Deletion is passed to the outer listener only when the user confirms the dialog.
			if (SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(rootComponent),
					Language.get("APP_PROFILE_REMOVE_MESSAGE"),
					Language.get("APP_PROFILE_REMOVE_TITLE"),
					ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"),
					Language.get("REMOVE_APP_PROFILE")

					))
				{
				uiListener.deleteProfile(app);

				}
			}
		else if (e.getSource() == massButton)
			{
			// Shown as a temporary card; its close listener returns to the default card.
			MassDeployPanel mdp = new MassDeployPanel(client, app, true);
			mdp.addCloseListener(new ActionListener()
				{
				public void actionPerformed (ActionEvent e)
					{
					showDefault();
					}
				});
			cards.showTemporaryCard(mdp);
			}
		else if (e.getSource() == downloadButton)
			{
			try
				{
				// Open browser to download.
				System.out.println("[ProfileDetailsPanel] Downloading " + profilesUrl + app.getID());
				// A malformed URL is an IOException subclass, so it lands in the same catch and is
				// only printed.
				Browser.openURL(new URL(profilesUrl + app.getID()));
				}
			catch (IOException x)
				{
				x.printStackTrace();
				}
			}
		else if (e.getSource() == linkButton)
			{
			try
				{
				// Copy the download link to the clipboard.
				ClipboardUtil.setClipboardAsText(profilesUrl + app.getID());
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}
		}
	/**
	 * The ProfileUIListener methods from here on are called by the editor and pass straight to the
	 * outer listener.
	 */
	@Override
	public void showAppsOfType (ProfileType type)
		{
		uiListener.showAppsOfType(type);
		
		}

	@Override
	public void showApp (AppProfile app)
		{
		uiListener.showApp(app);
		
		}

	@Override
	public void deleteProfile (AppProfile app)
		{
		uiListener.deleteProfile(app);
		
		}

	@Override
	public void newProfile (ProfileType selectedProfileType)
		{
		uiListener.newProfile(selectedProfileType);
		
		}

	@Override
	public void save (AppProfile appProfile)
		{
		// Refreshing first lets a change to the silent-install setting enable or disable mass
		// deploy as soon as it is saved.
		updateMassButton(appProfile);
		uiListener.save(appProfile);
		
		}

	@Override
	public void renameProfile (AppProfile app, String newValue)
		{
		uiListener.renameProfile(app,newValue);
		
		}

	@Override
	public String[][] getVisibleMachineGroups ()
		{
		return uiListener.getVisibleMachineGroups();
		}
	private void updateMassButton(AppProfile appProfile)
		{
		try
			{
			
			// Enabled only when sg_silent_install equals "true" ignoring case: "TRUE" enables it,
			// "false" disables it, and any exception, such as from a null profile, also disables
			// it.
			if (appProfile.getLaunchProperties().getProperty("sg_silent_install").equalsIgnoreCase("true"))
				{
				massButton.setEnabled(true);
				}
			else
				{
				massButton.setEnabled(false);
				}
			}
		catch (Exception x)
			{
			massButton.setEnabled(false);
			}

		}
	}
