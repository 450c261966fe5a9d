/*
 * Builds a Swing panel with a header bar (a new-profile button and an optional back button) above
 * a scrollable, single-selection list of app profiles kept in case-insensitive lexical order.
 * Profiles enter through setAppProfiles, addNewProfile, deleteProfile and renamed. They flow from
 * a SimpleList through a SortWrapper into the JList model. Selection changes and button clicks are
 * forwarded to the ProfileUIListener. showLoading swaps the centre area between the list (or its
 * empty message) and an animated progress bar, and always does the swap on the Swing event thread.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;

/**
 * List of app profiles. 
 */
public class AppProfileListPanel implements ListSelectionListener, ActionListener {
	/**
	 * Outer container; the NORTH slot holds the header, and the CENTER slot holds either
	 * centrePanel or a loading panel, as set by initContents and initLoading.
	 */
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private ProfileUIListener listener;
	private GbPanel headerPanel = new GbPanel();
	/**
	 * Only added to the header when showClose is true.
	 */
	private JButton closeButton = new JButton(Language.get("BACK"), ImageLoader.getImageIcon("images/svg/arrows/left.svg,16"));
	private ActionListener closeListener;
	/**
	 * Dialog hidden when the back button is pressed; may stay null.
	 */
	private GlassDialog close;
	private boolean showClose;
	private JButton newAppProfileButton = new JButton(Language.get("NEW_APP_PROFILE"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	/**
	 * Type whose profiles are listed; set by setAppProfiles, passed on by the new-profile button,
	 * and its icon key drives every row icon.
	 */
	private ProfileType selectedProfileType;
	/**
	 * Shows the scroll pane of profiles when it has contents, otherwise the none message.
	 */
	private NoContentsInfoPanel centrePanel = new NoContentsInfoPanel(Language.get("APP_PROFILE_NONE"), null, false);
	private JList list = new JList();
	private ProfileListCellRenderer cellRenderer = new ProfileListCellRenderer();
	/**
	 * Backing store of profiles; wrapper sorts it, and the JList reads the sorted view, so list
	 * indexes are positions in wrapper, not in listModel.
	 */
	private SimpleList<AppProfile> listModel = new SimpleList<AppProfile>();
	private SortWrapper<AppProfile> wrapper = new SortWrapper<AppProfile>(listModel, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
	/**
	 * True only while renamed() notifies the model, so valueChanged does not forward that change
	 * to the listener.
	 */
	private boolean ignoreSelectionChange;
	
	/**
	 * One cached icon shared by all rows; setAppProfiles resets it to null so a new profile type
	 * loads its own icon.
	 */
	Icon smaller;

	/**
	 * Lazily loads the small icon of the selected profile type.
	 */
	private Icon getSmallerIcon() {
		// Needs selectedProfileType to be set first; the ",16" suffix is the same size suffix the
		// button icons use.
		if (smaller==null) {
			smaller = ImageLoader.getImageIcon(selectedProfileType.getIconKey()+",16");
		}
		return smaller;
	}
	
	/**
	 * Close button won't be shown.
	 */
	public AppProfileListPanel(ProfileUIListener listener) {
		this(listener, false);
	}
	
	/**
	 * showClose must be stored before initUI runs, because initUI reads it to decide whether the
	 * back button goes in the header.
	 */
	public AppProfileListPanel(ProfileUIListener listener, boolean showClose) {
		this.listener = listener;
		this.showClose = showClose;
		initUI();
	}
	

	public void setCloseDialog(GlassDialog dialog) {
		close = dialog;
	}
	
	

	public void setCloseListener(ActionListener closeListener) {
		this.closeListener = closeListener;
	}
	
	private void initUI() {
		// The JList sees the sorted wrapper, not listModel directly.
		SimpleListModel<AppProfile> slm = new SimpleListModel<>(wrapper);		
		list.setModel(slm);
		list.addListSelectionListener(this);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(cellRenderer);
		
		JScrollPane pane = new JScrollPane(list);
		pane.setBorder(SHBorderFactory.createEmptyBorder());
		
		newAppProfileButton.addActionListener(this);
		
		SwingUtil.setHeight(headerPanel, UIConstants.getHeaderHeight());
		headerPanel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
		
		centrePanel.setContentsPanel(pane);		
		centrePanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		
		// With the back button shown, both buttons are sized to the wider one, with the back
		// button in grid column 0 and the new-profile button in column 1.
		if (showClose) {
			// add back button to header
			headerPanel.add(closeButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 5));
			SwingUtil.setSizesToWidest(closeButton, newAppProfileButton);
			closeButton.addActionListener(this);
		}
		
		headerPanel.add(newAppProfileButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		headerPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));

		// Starts in the contents state: list area in the centre, header on top, new-profile button
		// enabled.
		initContents();
	}
	
	/**
	 * Replaces only the centre with a running progress bar, leaving the header in place, and
	 * disables the new-profile button until initContents enables it again.
	 */
	private void initLoading() {
		ArrowedProgressBar bar = new ArrowedProgressBar();
		bar.on();
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		panel.add(BorderLayout.CENTER, bar.getRootComponent());
		
		rootComponent.remove(centrePanel);
		rootComponent.add(panel, BorderLayout.CENTER);
		centrePanel.setHasContents(true);
		newAppProfileButton.setEnabled(false);
	}
	
	private void initContents() {
		// removeAll clears whichever centre panel is present, including a loading panel, before
		// the normal layout is put back.
		rootComponent.removeAll();
		rootComponent.add(centrePanel, BorderLayout.CENTER);		
		rootComponent.add(headerPanel, BorderLayout.NORTH);
		newAppProfileButton.setEnabled(true);
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * Clears the icon cache and switches back from loading before refilling; endBatch runs in
	 * finally even if an add throws, and a null array leaves the list empty.
	 */
	public void setAppProfiles(ProfileType selectedProfileType, AppProfile[] profiles) {
		smaller = null;
		showLoading(false);
		this.selectedProfileType = selectedProfileType;
		listModel.startBatch();
		try {			
			listModel.clear();
			if (profiles!=null) {
				for (AppProfile p : profiles) {
					listModel.add(p);
				}
			}
		} finally {
			listModel.endBatch();
		}
	}
	
	/**
	 * Swaps at once when already on the event thread, otherwise queues the swap there.
	 */
	public void showLoading(boolean showLoading) {
		if (SwingUtilities.isEventDispatchThread()) {			
			new LoadingFlipper(showLoading).run();
		} else {			
			SwingUtilities.invokeLater(new LoadingFlipper(showLoading));
		}
	}
	
	/**
	 * Linear scan of the backing list; returns null when no ID matches.
	 */
	public AppProfile getProfileByID(String associatedAppProfileID) {
		for (AppProfile profile : listModel) {
			if (profile.getID().equals(associatedAppProfileID)) {
				return profile;
			}
		}
		return null;
	}

	/** 
	 * Runs the swapping for us. 
	 */
	class LoadingFlipper implements Runnable {
		private boolean showLoading;
		
		public LoadingFlipper(boolean showLoading) {
			this.showLoading = showLoading;
		}
		
		public void run() {
			if (showLoading) {
				initLoading();
			} else {
				initContents();
			}
			// Revalidate and repaint are needed after swapping children so the new centre panel is
			// laid out and drawn.
			rootComponent.revalidate();
			rootComponent.repaint();			
		}
	}
	
	class ProfileListCellRenderer extends DefaultListCellRenderer {
		Border emptyBorder = SHBorderFactory.createEmptyBorder(4, 4, 4, 4);
		int i = 0;
		Icon small;
		
		/**
		 * Reuses the default label for the text, then adds the shared type icon, a larger font and
		 * 4-pixel padding.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel renderComponent = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			renderComponent.setIcon(getSmallerIcon());
			renderComponent.setFont(SHStyle.bitBiggerFont);
			renderComponent.setBorder(emptyBorder);
			return renderComponent;
		}
	}
	
	private AppProfile getSelectedProfile() {
		Object selectedValue = list.getSelectedValue();
		if (selectedValue!=null && selectedValue instanceof AppProfile) {
			return (AppProfile)selectedValue;
		}
		return null;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while the selection is still being adjusted, so the listener
		// gets one call per settled change; a cleared selection sends null to showApp.
		if (e.getValueIsAdjusting()) {
			return;
		}
		if (ignoreSelectionChange) {
			// renamed event
			return;
		}
		listener.showApp(getSelectedProfile());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==newAppProfileButton) {			
			listener.newProfile(selectedProfileType);
		} else if (e.getSource()==closeButton) {
			if (close!=null) {
				close.setVisible(false);
			}
			if (closeListener!=null) {
				// The close listener is called with a null event.
				closeListener.actionPerformed(null);
			}
		}
	}
	
	/** 
	 * Added new profile and selected it. 
	 */
	public void addNewProfile(AppProfile profile) {
		// The wrapper places the profile in sorted order; setSelectedValue scrolls to it and fires
		// valueChanged, so the listener shows it.
		listModel.add(profile);
		list.setSelectedValue(profile, true);
		setHasContents(true);		
	}

	public void deleteProfile(AppProfile app) {
		// Clearing the selection first sends showApp(null) to the listener before the profile
		// leaves the list.
		list.clearSelection();
		listModel.remove(app);
	}
	
	/**
	 * When false, shows the no contents panel instead of the profile list.
	 * @param b
	 */
	public void setHasContents(boolean b) {
		centrePanel.setHasContents(b);
	}

	/**
	 * Notifying an update lets the sort wrapper move the renamed profile; the reselect is queued
	 * so it runs after that change, looking up the profile's new sorted index.
	 */
	public void renamed(final AppProfile app) {
		ignoreSelectionChange = true;
		try {			
			listModel.notifyElementUpdate(app);			
			// reselect the renamed profile at its new position
			SwingUtilities.invokeLater(new Runnable() {				
				public void run() {
					int index = wrapper.indexOf(app);
					list.setSelectedIndex(index);
				}
			});
		} finally {
			ignoreSelectionChange = false;
		}
	}

}
