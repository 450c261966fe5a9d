/*
 * Builds a three-column editor for app profiles: profile types on the left, the profiles of the
 * chosen type in the middle, and details on the right. The three child panels call back into this
 * object as their listener, and it runs the TechClient calls on background threads and posts UI
 * updates back through SwingUtilities.invokeLater. Edits are not saved one by one; they collect in
 * a locked queue, and SaverUtil later calls performSave to send them as one batch.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.AppProfiles;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import testing.classes.access.AccessPanelTester;

import utils.progtools.SaverUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.SlackStylePanel;

public class AppProfileUI implements ProfileUIListener, SaverUtil.SaveListener {
	/**
	 * When true, the constructor hides the left type column, so only the one type passed in is
	 * browsed.
	 */
	boolean hideOtherAppTypes = false;

	private SlackStylePanel rootComponent = new SlackStylePanel();
	public JPanel getRootComponent() {
		return rootComponent.getRootComponent();
	}
	
	private ProfileTypePanel profileTypePanel;
	private AppProfileListPanel profileListPanel; 
	private ProfileDetailsPanel profileDetailsPanel;
	private TechClient techClient;

	/**
	 * Shows every type, starts on the first entry of AppProfiles.PROFILE_TYPES because the type is
	 * null, and has no close control.
	 */
	public AppProfileUI(RootPaneContainer rpc, TechClient techClient) {
		this(rpc, techClient, null, false, false);
	}
	
	/**
	 * Passes the dialog to both the list and details panels; popupAppProfile calls this only after
	 * the dialog has been created around the root component.
	 */
	public void setCloseDialog(GlassDialog close) {
		profileListPanel.setCloseDialog(close);
		profileDetailsPanel.setCloseDialog(close);
	}

	public void setCloseListener(ActionListener listener) {
		profileListPanel.setCloseListener(listener);
	}
	
	/**
	 * Both panels and the TechClient must be assigned before showAppsOfType at the end, because it
	 * starts using them right away.
	 */
	public AppProfileUI(RootPaneContainer rpc, TechClient techClient, ProfileType type, boolean hideOtherAppTypes, boolean showClose) {
		profileTypePanel = new ProfileTypePanel(this, AppProfiles.PROFILE_TYPES,false);
		profileListPanel = new AppProfileListPanel(this);
		this.techClient = techClient;
		this.hideOtherAppTypes = hideOtherAppTypes;

		if ( showClose ) {
			profileListPanel = new AppProfileListPanel(this, showClose);
		}

		profileDetailsPanel = new ProfileDetailsPanel(rpc, techClient, this);

		if ( showClose ) {
			// The middle column is made wider when a close control is shown, 220 instead of 200
			// before scaling.
			rootComponent.setWidths(QuaneVikLookAndFeel.scale(70),QuaneVikLookAndFeel.scale(220));			
		} else {
			rootComponent.setWidths(QuaneVikLookAndFeel.scale(70),QuaneVikLookAndFeel.scale(200));
		}

		// A 1x1 GridLayout makes the single child of each column fill the whole column.
		rootComponent.getLeftPanel().setLayout(new GridLayout(1,1));
		rootComponent.getMiddlePanel().setLayout(new GridLayout(1,1));
		rootComponent.getRightPanel().setLayout(new GridLayout(1,1));
		rootComponent.getLeftPanel().add(profileTypePanel.getRootComponent());
		rootComponent.getMiddlePanel().add(profileListPanel.getRootComponent());
		rootComponent.getRightPanel().add(profileDetailsPanel.getRootComponent());

		Border rightLineBorder = SHBorderFactory.createMatteBorder(0,0,0,1,SHStyle.BORDER_COLOR);
		profileListPanel.getRootComponent().setBorder(rightLineBorder);
		
		if ( type == null ) {
			type = AppProfiles.PROFILE_TYPES[0];
		}
		
		if ( hideOtherAppTypes ) {
			rootComponent.setLeftPanelVisible(false);
		}
		
		// Loading starts on a background thread, so the constructor returns before any profiles
		// arrive.
		showAppsOfType(type);
	}

	public static void popupAppProfile(RootPaneContainer rpc, TechClient client, ProfileType type) {
		AppProfileUI ui = new AppProfileUI(rpc, client, type, true, true);
		GlassDialog dialog = SHGlassOptionPane.showBorderlessDialog(rpc, ui.getRootComponent(), Language.get("ADD_REMOTE_ACCESS_MACHINE"),700);
		ui.setCloseDialog(dialog);
	}
	
	/**
	 * Built the same way as popupAppProfile, but with no dialog; the caller must place the root
	 * component and wire up closing itself.
	 */
	public static AppProfileUI getAppProfileUI(RootPaneContainer rpc, TechClient client, ProfileType type) {
		return new AppProfileUI(rpc, client, type, true, true);
	}
	
    /**
     * Manual test harness: embeds an editor in a test frame, then opens the popup variant over it.
     */
    public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		TechClient tc = AccessPanelTester.getTechClient();
		AppProfileUI panel = new AppProfileUI(frame, tc, AppProfiles.PROFILE_TYPES[0], false, false);
		frame.getContentPane().add(panel.getRootComponent());
		frame.setSize(800,500);
		frame.setVisible(true);
		// load an add dialog
		popupAppProfile(frame, tc, AppProfiles.PROFILE_TYPES[0]);
	}

	@Override
	public void showAppsOfType(final ProfileType type) {
		// The fetch blocks on the network, so it runs here; everything that touches Swing is
		// posted through invokeLater.
		new Thread() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// call techclient with type.
						profileListPanel.showLoading(true);

						// reset the appprofileexplainer to display this as the item we have selected
						profileDetailsPanel.showAppProfileTypeExplainer(type);
					}
				});

				AppProfile[] result = null;
				try {
					// On failure the error is only printed and result stays null, which the list
					// treats the same as an empty result.
					result = techClient.getAllAppProfilesByType(type);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A final copy is needed so that the anonymous Runnable can capture it.
				final AppProfile[] profiles = result;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if ( profiles == null || profiles.length == 0 ) {
							profileListPanel.setHasContents(false);
						} else {
							profileListPanel.setHasContents(true);
						}
						profileListPanel.setAppProfiles(type, profiles);
					}
				});
			}
		}.start();
	}

	/**
	 * The details panel is always given the value, even when it is null. The right column is
	 * rebuilt only for a non-null profile, which puts the details panel back in place of anything
	 * else shown there.
	 */
	@Override
	public void showApp(AppProfile app) {
		profileDetailsPanel.setAppProfile(app);
		if ( app != null ) {
			rootComponent.getRightPanel().removeAll();
			rootComponent.getRightPanel().add(profileDetailsPanel.getRootComponent());
			rootComponent.getRightPanel().revalidate();
			rootComponent.getRightPanel().repaint();
		}
	}

	/**
	 * The list updates at once while the server delete runs on its own thread. The profile is also
	 * dropped from the save queue so that a later performSave does not send it again.
	 */
	@Override
	public void deleteProfile(AppProfile app) {
		System.out.println("[AppProfileUI] Deleting app profile " + app.getName() + " / " + app.getType());
		profileListPanel.deleteProfile(app);
		
		// Remove this profile's outstanding save
		new ProfileDelete(app).start();
		synchronized(profilesToSave) {
			profilesToSave.remove(app);
		}
	}
	
	/**
	 * A failed server delete is silently ignored; only success is logged.
	 */
	class ProfileDelete extends Thread {
		AppProfile profile;
		public ProfileDelete(AppProfile profile) {
			this.profile = profile;
		}
		public void run() {
			try {
				techClient.deleteAppProfile(profile);
				System.out.println("[AppProfileUI] Deleted app profile OK");
			} catch ( Exception e ) { 
			}
		}
	}

	/**
	 * The name is the type's name plus " App", so a type named "Web" gives "Web App". The profile
	 * is added to the list on the event thread while this thread saves it, and if that save fails
	 * the error is only printed and the profile stays in the list.
	 */
	@Override
	public void newProfile(final ProfileType selectedProfileType) {
		// create the profile, add it to the list, then save it
		new Thread() {
			public void run() {
				try {
					final AppProfile newProfile = techClient.createAppProfile(selectedProfileType, selectedProfileType.getName() + " App");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							profileListPanel.addNewProfile(newProfile);
						}
					});
					try {
						techClient.saveAppProfiles(new AppProfile[]{newProfile});
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Profiles waiting for the next batched save. All access locks on this list.
	 */
	private LinkedList<AppProfile> profilesToSave = new LinkedList<AppProfile>();
	/**
	 * The listener passed in is this object, so the batched save comes back as performSave.
	 */
	private SaverUtil saverUtil = new SaverUtil("AppProfileSaver", 2000, this, false);

	@Override
	public void save(AppProfile appProfile) {
		// queue a save
		System.out.println("[AppProfileUI] Asked to save " + appProfile.getName() + " - " + appProfile.getLaunchProperties());
		// contains uses equals, so asking again before the batch runs adds nothing, but every call
		// still asks SaverUtil to queue a save.
		synchronized(profilesToSave) {
			if ( !profilesToSave.contains(appProfile) ) {
				profilesToSave.add(appProfile);
			}
		}
		
		saverUtil.queueSave();		
	}

	@Override
	public void performSave() {
		AppProfile[] saves = null;
		// Copying and clearing under the lock means profiles queued during the network call go
		// into the next batch; a batch that fails is printed and not queued again.
		synchronized(profilesToSave) {
			saves = profilesToSave.toArray(new AppProfile[0]);
			profilesToSave.clear();
		}
		try {
			techClient.saveAppProfiles(saves);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The profile is changed in place, the list is refreshed, and the change then goes through the
	 * same batched save.
	 */
	@Override
	public void renameProfile(AppProfile app, String newValue) {
		app.setName(newValue);
		profileListPanel.renamed(app);
		save(app);
	}

	@Override
	public String[][] getVisibleMachineGroups() {
		// Any failure gives null rather than an exception, so callers must handle a null group
		// list.
		try {
			return techClient.getEntireMachineGroupList();
		} catch ( Exception ex ) {
			return (String[][]) null;
		}
	}
}
