/*
 * Builds the app profile screen as three columns: profile types on the left, the list for the
 * chosen type in the middle and the selected profile's details on the right. It acts as the
 * ProfileUIListener for the child panels. Loads, creations and deletes call the TechClient off the
 * event dispatch thread and hand their results back with invokeLater. Edits reported through save
 * collect in profilesToSave under its own lock, and SaverUtil later calls performSave, which sends
 * and empties the whole batch in one call.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.AppProfiles;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.TechUi;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.progtools.SaverUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.SlackStylePanel;

public class AppProfileUI implements ProfileUIListener, SaverUtil.SaveListener {
	boolean hideOtherAppTypes = false;
	//
    private SlackStylePanel rootComponent = new SlackStylePanel();
	//
	private ProfileTypePanel profileTypePanel = new ProfileTypePanel(this, AppProfiles.getVisibleProfileTypes(), false);
	/**
	 * Replaced in the constructor when a back button is wanted.
	 */
	private AppProfileListPanel profileListPanel = new AppProfileListPanel(this);
	private ProfileDetailsPanel profileDetailsPanel;
	private TechClient techClient;
	//
	private SaverUtil saverUtil = new SaverUtil("AppProfileSaver", 2000L, this,false);
	/**
	 * Profiles waiting to be saved, without duplicates; every access synchronizes on the list,
	 * because save and performSave can run on different threads.
	 */
	private final LinkedList<AppProfile> profilesToSave = new LinkedList<>();

	public JPanel getRootComponent() {
		return rootComponent.getRootComponent();
	}
	
	/**
	 * Shows the type column, has no back button and starts on the first profile type.
	 */
	public AppProfileUI( RootPaneContainer rpc, TechClient techClient ){
		this(rpc,techClient,null,false,false);
	}
	
	public void setCloseListener(ActionListener listener){
		profileListPanel.setCloseListener(listener);
	}
	
	
	public AppProfileUI( RootPaneContainer rpc, TechClient techClient, ProfileType type, boolean hideOtherAppTypes, boolean showClose){
		this.techClient = techClient;
		this.hideOtherAppTypes = hideOtherAppTypes;
		// The field initializer built a panel without a back button, so it is rebuilt here before
		// being added to the layout.
		if (showClose)
			profileListPanel = new AppProfileListPanel(this,showClose);
		profileDetailsPanel = new ProfileDetailsPanel(rpc,techClient,this);
		// The middle column is wider when the header also holds the back button: 220 instead of
		// 200 before scaling.
		if (showClose)
			rootComponent.setWidths(QuaneVikLookAndFeel.scale(70),QuaneVikLookAndFeel.scale(220));
		else
			rootComponent.setWidths(QuaneVikLookAndFeel.scale(70),QuaneVikLookAndFeel.scale(200));
		// A 1x1 GridLayout makes each child panel fill its whole column.
		rootComponent.getLeftPanel().setLayout(new GridLayout(1,1));
		rootComponent.getMiddlePanel().setLayout(new GridLayout(1,1));
		rootComponent.getRightPanel().setLayout(new GridLayout(1,1));
		rootComponent.getLeftPanel().add(profileTypePanel.getRootComponent());
		rootComponent.getMiddlePanel().add(profileListPanel.getRootComponent());
		rootComponent.getRightPanel().add(profileDetailsPanel.getRootComponent());
		// add a border to the app list panel
		Border rightLineBorder = SHBorderFactory.createMatteBorder( 0, 0, 0, 1, SHStyle.BORDER_COLOR );
		profileListPanel.getRootComponent().setBorder(rightLineBorder);
		// A null type falls back to the first entry of PROFILE_TYPES.
		if (type == null)
			type = AppProfiles.PROFILE_TYPES[0];
		//
		if (hideOtherAppTypes)
			rootComponent.setLeftPanelVisible(false);
		// Starts the first asynchronous load, so the list opens in its loading view.
		showAppsOfType(type);
	}

	/**
	 * Single-type mode: the type column is hidden and the list gets a back button.
	 */
	public static AppProfileUI getAppProfileUI(RootPaneContainer rpc, TechClient client, ProfileType type) {
		return new AppProfileUI(rpc,client,type,true,true);
	}
	
	public void showAppsOfType( ProfileType type ) {
		// Both invokeLater calls are queued from this one pool task in order, so the loading view
		// always appears before the results replace it.
		TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately(() ->{
			SwingUtilities.invokeLater(() -> {
				profileListPanel.showLoading(true);
				profileDetailsPanel.showAppProfileTypeExplainer(type);
			});
			AppProfile[] result = null;
            try {
                result = techClient.getAllAppProfilesByType( type );
            } catch ( Exception e ) {
                e.printStackTrace();
			}
			final AppProfile[] profiles = result;
			SwingUtilities.invokeLater(() -> {
				// Null or empty results mark the list as having no contents; for example, an empty
				// array gives false and the empty-list message is shown.
				profileListPanel.setHasContents(profiles != null && profiles.length != 0);
				profileListPanel.setAppProfiles( type, profiles );
			});
		});
	}

	public void showApp( AppProfile app ) {
		// The details panel receives every selection, including null; the right column is only
		// rebuilt for a real profile.
		profileDetailsPanel.setAppProfile( app );
		if ( app != null ) {
			rootComponent.getRightPanel().removeAll();
			rootComponent.getRightPanel().add( profileDetailsPanel.getRootComponent() );
			rootComponent.getRightPanel().revalidate();
			rootComponent.getRightPanel().repaint();
		}
	}

	/**
	 * Order: take the profile out of the list (clearing the selection), drop its associated tech
	 * group, then delete it on the server on its own thread. Only this profile's pending save is
	 * discarded.
	 */
	public void deleteProfile( AppProfile app ) {
		System.out.println("[AppProfileUI] Deleting app profile " + app.getName() + " / " + app.getType());
        profileListPanel.deleteProfile( app );
		TechUi.INSTANCE.removeGroupAssociatedWith(app,false);
        new ProfileDelete(app).start();
		synchronized (profilesToSave) {
			profilesToSave.remove(app);
		}
    }
	
	/**
	 * Only profiles in the currently loaded list can be found, so an ID belonging to another type
	 * returns false and nothing is deleted.
	 */
	public boolean removeProfileByID(String associatedAppProfileID){
		AppProfile profileByID = profileListPanel.getProfileByID(associatedAppProfileID);
		if (profileByID == null)
			return false;
		deleteProfile(profileByID);
		return true;
	}
	
	/**
	 * Server delete on a separate thread; failures are printed and the UI is not updated.
	 */
	class ProfileDelete extends Thread {
		AppProfile profile;
		public ProfileDelete(AppProfile profile){
			this.profile = profile;
		}
		
		public void run(){
			try {
				techClient.deleteAppProfile( profile );
				System.out.println("[AppProfileUI] Deleted app profile OK");
			}catch(Exception x){
				x.printStackTrace();
			}
		}
	}

	public void newProfile( ProfileType selectedProfileType ) {
		TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately( () -> {
			try {
				// The new profile is named after its type plus " App"; for example, a type named
				// Editor gives "Editor App".
				AppProfile newProfile = techClient.createAppProfile( selectedProfileType, selectedProfileType.getName() + " App" );
				// Adding on the event dispatch thread selects the profile, so its details open.
				SwingUtilities.invokeLater( () -> profileListPanel.addNewProfile( newProfile ) );
				// then save
				try {
					// A new profile is saved at once on this pool thread rather than through the
					// batched saver.
					techClient.saveAppProfiles( new AppProfile[] { newProfile } );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			} catch(Throwable t){
				// If creation fails, the error is printed and nothing is added to the list.
				t.printStackTrace();
			}
		} );
	}

	@Override
	public void save( AppProfile appProfile ) {
		System.out.println("[AppProfileUI] Asked to save " + appProfile.getName() + " - " + appProfile.getLaunchProperties());
		synchronized (profilesToSave) {
			// Duplicates are detected with contains, so repeated edits to one profile before the
			// saver fires are sent once.
			if (!profilesToSave.contains( appProfile ))
				profilesToSave.add(appProfile);
		}
		// The actual send happens later, in performSave, when SaverUtil calls it.
		saverUtil.queueSave();
	}

	@Override
	public void performSave() {
		AppProfile[] saves;
		synchronized (profilesToSave) {
			// The batch is copied and cleared under the lock, so saves arriving during the network
			// call go into the next batch.
			saves = profilesToSave.toArray( new AppProfile[0] );
			profilesToSave.clear();
		}
		try {
			techClient.saveAppProfiles( saves );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	public void renameProfile( AppProfile app, String newValue ) {
		// The name is set before renamed, so the list re-sorts on the new name; the save is queued
		// afterwards.
		app.setName( newValue );
		profileListPanel.renamed(app);
		save(app);
	}
	
	@Override
	public String[][] getVisibleMachineGroups() {
		try {
			return techClient.getEntireMachineGroupList();
		} catch (Exception ex){
			// Any failure is reported to the caller as null.
			return null;
		}
	}

}
