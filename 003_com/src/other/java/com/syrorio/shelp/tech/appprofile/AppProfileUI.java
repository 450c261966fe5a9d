/*
 * Wires a three-column panel: profile types on the left, the profiles of the chosen type in the
 * middle, and the chosen profile's details on the right. It acts as the ProfileUIListener for the
 * child panels. Server calls through TechClient run on background threads, and UI updates are
 * handed back to the Swing event thread with invokeLater. Edits are collected in profilesToSave
 * and sent in one batch when SaverUtil calls performSave. That list is guarded by its own lock
 * because both the event thread and the saver touch it.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.AppProfiles;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;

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
	 * When true, the type column is hidden so only one type is shown.
	 */
	boolean hideOtherAppTypes = false;
	private SlackStylePanel rootComponent = new SlackStylePanel();
	private ProfileTypePanel profileTypePanel = new ProfileTypePanel(this, AppProfiles.PROFILE_TYPES, false);
	/**
	 * Default list panel without a back button; the five-argument constructor replaces it when
	 * showClose is true.
	 */
	private AppProfileListPanel profileListPanel = new AppProfileListPanel(this);
	private ProfileDetailsPanel profileDetailsPanel;	
	private TechClient techClient;
	private SaverUtil saverUtil = new SaverUtil("AppProfileSaver", 2000, this, false);
	/**
	 * Profiles waiting for the next batch save, each held once; always accessed while synchronized
	 * on the list itself.
	 */
	private LinkedList<AppProfile> profilesToSave = new LinkedList<AppProfile>(); 
	
	public JPanel getRootComponent() {
		return rootComponent.getRootComponent();
	}
	
	public AppProfileUI(RootPaneContainer rpc, TechClient techClient) {
		this(rpc, techClient, null, false, false);		
	}
	
	/**
	 * Both panels get the dialog, but only the list panel gets the close listener.
	 */
	public void setCloseDialog(GlassDialog close) {
		profileListPanel.setCloseDialog(close);
		profileDetailsPanel.setCloseDialog(close);
	}
	
	public void setCloseListener(ActionListener listener) {
		profileListPanel.setCloseListener(listener);		
	}
	
	/**
	 * @param rpc root pane container
	 * @param techClient Client
	 * @param type One to go to when showing
	 * @param hideOtherAppTypes when true, the user can only edit the type of this app not all of them.
	 */
	public AppProfileUI(RootPaneContainer rpc, TechClient techClient, ProfileType type, boolean hideOtherAppTypes, boolean showClose) {
		this.techClient = techClient;
		this.hideOtherAppTypes = hideOtherAppTypes;
		if (showClose) {
			// Replaces the field-initialised panel so its header has the back button; this must
			// happen before the panel is added to rootComponent below.
			profileListPanel = new AppProfileListPanel(this, showClose);
		}
		profileDetailsPanel = new ProfileDetailsPanel(rpc, techClient, this);
		
		// The middle column gets a scaled width of 220 instead of 200 when the back button is
		// shown.
		if (showClose) {
			rootComponent.setWidths(QuaneVikLookAndFeel.scale(70), QuaneVikLookAndFeel.scale(220));			
		} else {
			rootComponent.setWidths(QuaneVikLookAndFeel.scale(70), QuaneVikLookAndFeel.scale(200));
		}
		rootComponent.getLeftPanel().setLayout(new GridLayout(1, 1));
		rootComponent.getMiddlePanel().setLayout(new GridLayout(1, 1));
		rootComponent.getRightPanel().setLayout(new GridLayout(1, 1));
		
		rootComponent.getLeftPanel().add(profileTypePanel.getRootComponent());
		rootComponent.getMiddlePanel().add(profileListPanel.getRootComponent());
		rootComponent.getRightPanel().add(profileDetailsPanel.getRootComponent());
		
		// line between the list and the details panel
		Border rightLineBorder = SHBorderFactory.createMatteBorder(0, 0, 0, 1, SHStyle.BORDER_COLOR);
		profileListPanel.getRootComponent().setBorder(rightLineBorder);
		// default to first if null
		if (type==null) {
			type = AppProfiles.PROFILE_TYPES[0];
		}
		if (hideOtherAppTypes) {
			rootComponent.setLeftPanelVisible(false);
		}
		// Loads the list asynchronously, so the constructor returns before the profiles arrive.
		showAppsOfType(type);
	}
	
	public static void popupAppProfile(RootPaneContainer rpc, TechClient client, ProfileType type) {
		// Opens a single-type view with a back button in a borderless glass dialog 700 wide, and
		// hands the dialog to both panels so the back button can hide it.
		AppProfileUI ui = new AppProfileUI(rpc, client, type, true, true);
		GlassDialog dialog = SHGlassOptionPane.showBorderlessDialog(rpc, ui.getRootComponent(), Language.get("ADD_REMOTE_ACCESS_MACHINE"), 700);
		ui.setCloseDialog(dialog);
	}
	
	/** Returns ui so can get root component, but allows us to have the thing for later. */
	public static AppProfileUI getAppProfileUI(RootPaneContainer rpc, TechClient client, ProfileType type) {
		// Same options as popupAppProfile, but no dialog is shown; the caller places
		// getRootComponent and can attach a close dialog or listener.
		return new AppProfileUI(rpc, client, type, true, true);
	}
	
	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		
		TechClient tc = AccessPanelTester.getTechClient();
		
		AppProfileUI panel = new AppProfileUI(frame, tc, AppProfiles.PROFILE_TYPES[0], false, false);
		frame.getContentPane().add(panel.getRootComponent());
		
		frame.setSize(800, 500);
		frame.setVisible(true);
	}
	
	/**
	 * The loading state and type explainer are queued on the event thread first, then the fetch
	 * runs on this background thread; because invokeLater runs in order, setAppProfiles later
	 * swaps the loading panel back out.
	 */
	public void showAppsOfType(final ProfileType type) {
		new Thread() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						profileListPanel.showLoading(true);				
						// update the explainer panel too
						profileDetailsPanel.showAppProfileTypeExplainer(type);
					}
				});
				AppProfile[] result = null;
				// A failed fetch is only printed and leaves result null, which is then treated
				// like an empty result.
				try {
					result = techClient.getAllAppProfilesByType(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final AppProfile[] profiles = result;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// For example, a null result or a zero-length array both show the none
						// message, and setAppProfiles still empties the list.
						if (profiles==null || profiles.length==0) {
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

	public void showApp(AppProfile app) {
		// The details panel always receives the profile, even null; only a non-null profile
		// re-adds its root to the right column and refreshes it.
		profileDetailsPanel.setAppProfile(app);
		if (app!=null) {
			rootComponent.getRightPanel().removeAll();
			rootComponent.getRightPanel().add(profileDetailsPanel.getRootComponent());
			rootComponent.getRightPanel().revalidate();
			rootComponent.getRightPanel().repaint();
		}
	}

	public void deleteProfile(AppProfile app) {
		System.out.println("[AppProfileUI] Deleting app profile "+app.getName()+" / "+app.getType());
		// The list drops the profile first, which sends showApp(null) through the cleared
		// selection; TechUi is then told before the server delete starts.
		profileListPanel.deleteProfile(app);		
		TechUi.INSTANCE.removeGroupAssociatedWith(app, false);
		// start(), not run(): the server delete runs on its own thread, not the calling one.
		new ProfileDelete(app).start();
		// Discards this profile's pending save.
		synchronized (profilesToSave) {
			profilesToSave.remove(app);
		}
	}

	public boolean removeProfileByID(String associatedAppProfileID) {
		// Searches only the profiles currently listed, so an ID from a type that is not shown
		// returns false.
		AppProfile profileByID = profileListPanel.getProfileByID(associatedAppProfileID);
		if (profileByID==null) {
			return false;
		}
		deleteProfile(profileByID);
		return true;		
	}
	
	
	/**
	 * Background thread for the server delete; a failure is only printed, and the profile stays
	 * removed from the list.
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
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the profile on the server named after the type plus " App" (a type named "Remote"
	 * gives "Remote App"). The list add is queued on the event thread while the save runs at once
	 * on this thread. A failed save is printed without undoing the add, and a failed create adds
	 * nothing.
	 */
	public void newProfile(final ProfileType selectedProfileType) {
		new Thread() {
			public void run() {
				try {					
					final AppProfile newProfile = techClient.createAppProfile(selectedProfileType, selectedProfileType.getName()+" App");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							profileListPanel.addNewProfile(newProfile);
						}
					});
					try {					
						techClient.saveAppProfiles(new AppProfile[] {newProfile});
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Duplicates are skipped, so several edits to one profile before a flush save it once, while
	 * each call still queues a save.
	 */
	public void save(AppProfile appProfile) {
		System.out.println("[AppProfileUI] Asked to save "+appProfile.getName()+" - "+appProfile.getLaunchProperties());
		synchronized (profilesToSave) {
			if (profilesToSave.contains(appProfile)==false) {
				profilesToSave.add(appProfile);
			}
		} 
		saverUtil.queueSave();
	}

	/* (non-Javadoc)
	 * @see utils.progtools.SaverUtil.SaveListener#performSave()
	 */
	public void performSave() {
		// Copies and clears under the lock, then calls the server outside it so save and
		// deleteProfile are not blocked during the call; a failed save is printed, and those
		// profiles are not queued again.
		AppProfile[] saves;
		synchronized (profilesToSave) {
			saves = profilesToSave.toArray(new AppProfile[0]);
			profilesToSave.clear();			
		}
		try {					
			techClient.saveAppProfiles(saves);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name changes locally first so the list re-sorts on it, then the save is queued.
	 */
	public void renameProfile(AppProfile app, String newValue) {		
		app.setName(newValue);
		profileListPanel.renamed(app);
		save(app);
	}

	public String[][] getVisibleMachineGroups() {		
		// Any exception yields null instead of the group list.
		try {
			return techClient.getEntireMachineGroupList();
		} catch (Exception ex) {}
		return null;		
	}
}
