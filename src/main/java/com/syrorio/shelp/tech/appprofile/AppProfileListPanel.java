/*
 * Shows the app profiles of one ProfileType in a sorted Swing list under a header bar with a New
 * button and an optional Back button. Profiles are held in a SimpleList, sorted case-insensitively
 * by a SortWrapper, and shown through a SimpleListModel in a single-selection JList. Selection
 * changes and the New button are forwarded to the ProfileUIListener. showLoading swaps the centre
 * between a progress bar and the list on the Swing event thread. setAppProfiles refills the list
 * in one batch and switches back to the list.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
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
import utils.swing.dialog.glassdialog.GlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;

public class AppProfileListPanel implements ListSelectionListener, ActionListener {

	/**
	 * The centre of this panel is swapped between centrePanel and a loading panel, and the header
	 * stays at the north.
	 */
	private JPanel			rootComponent = new JPanel(new BorderLayout());
	
	private ProfileUIListener	listener;
	
	private GbPanel					headerPanel = new GbPanel();
	private JButton					closeButton = new JButton(Language.get("BACK"), ImageLoader.getImageIcon("images/svg/arrows/left.svg,16"));
	private ActionListener			closeListener;
	private GlassDialog				close;
	private boolean					showClose;
	
	
	
	private JButton					newAppProfileButton = new JButton(Language.get("NEW_APP_PROFILE"), ImageLoader.getImageIcon("images/svg/general/add.svg,16")); 
	
	private ProfileType				selectedProfileType;	
	
	private NoContentsInfoPanel		centrePanel = new NoContentsInfoPanel(Language.get("APP_PROFILE_NONE"), null, false);

	private JList							list = new JList();
	private ProfileListCellRenderer			cellRenderer = new ProfileListCellRenderer();
	private SimpleList<AppProfile>			listModel = new SimpleList<AppProfile>();
	/**
	 * The JList shows the wrapper's order, not insertion order: adding "beta" then "Alpha"
	 * displays Alpha, beta.
	 */
	private SortWrapper<AppProfile>			wrapper = new SortWrapper<AppProfile>(listModel, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
	
	/**
	 * Set while a renamed profile is refreshed, so that selection events are dropped instead of
	 * reaching the listener.
	 */
	private boolean							ignoreSelectionChange;
	
	
	
	/**
	 * The icon is built once from the current profile type's icon key plus ",16" and cached in
	 * smaller until setAppProfiles clears it. selectedProfileType must be set before any cell is
	 * rendered.
	 */
	private Icon getSmallerIcon() {
		if (smaller == null) {
			smaller = ImageLoader.getImageIcon(selectedProfileType.getIconKey() + ",16");
		}
		
		return smaller;
	}
	
	
	
	public AppProfileListPanel(ProfileUIListener listener) {
		this(listener, false);
	}
	
	
	public AppProfileListPanel(ProfileUIListener listener, boolean showClose) {
		this.listener = listener;
		this.showClose = showClose;
		
		// initUI ends in initContents, so the panel starts out showing the list, not the loading
		// view.
		initUI();
	}
	
	@SuppressWarnings("rawtypes")
	public void setCloseDialog(GlassDialog dialog) {
		this.close = dialog;
	}
	
	
	public void setCloseListener(ActionListener closeListener) {
		this.closeListener = closeListener;
	}
	
	
	private void initUI() {
		
		SimpleListModel<AppProfile> slm = new SimpleListModel<AppProfile>(this.wrapper);
		

		
		list.setModel(slm);
		
		list.addListSelectionListener(this);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(this.cellRenderer);
		
		newAppProfileButton.addActionListener(this);
		
		SwingUtil.setHeight(headerPanel, UIConstants.getHeaderHeight());
		
		headerPanel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
		
		centrePanel.setContentsPanel(list);
		centrePanel.setBackground(Color.white);
		
		
		// The Back button is added only when requested at construction; it sits in column 0, left
		// of the New button.
		if (showClose) {
			headerPanel.add(closeButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,5));
			SwingUtil.setSizesToWidest(closeButton, newAppProfileButton);
			closeButton.addActionListener(this);
		}
		
		headerPanel.add(newAppProfileButton, 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		
		headerPanel.setBorder(SHBorderFactory.createMatteBorder(0,0,1,0, SHStyle.BORDER_COLOR));
		
		
		initContents();
	}
	
	
	
	
	
	/**
	 * The list panel is swapped for a running progress bar and New is disabled, so no profile can
	 * be created while loading.
	 */
	private void initLoading() {
		ArrowedProgressBar bar = new ArrowedProgressBar(); 
		bar.on();
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);
		
		panel.add("Center", bar.getRootComponent());
		
		rootComponent.remove(centrePanel);
		
		rootComponent.add(panel, BorderLayout.CENTER); 
		
		centrePanel.setHasContents(true);
		
		newAppProfileButton.setEnabled(false);
	}
	
	
	private void initContents() {
		// removeAll also drops any loading panel before the list and header are put back.
		rootComponent.removeAll();
		rootComponent.add(centrePanel, BorderLayout.CENTER);
		rootComponent.add(headerPanel, BorderLayout.NORTH);
		
		newAppProfileButton.setEnabled(true);
	}
	
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	
	
	

	/**
	 * Cache for getSmallerIcon; null means it must be rebuilt.
	 */
	Icon smaller;

	
	
	public void setAppProfiles(ProfileType selectedProfileType, AppProfile[] profiles) {
		// The cached icon is cleared because the profile type, and so its icon key, may change.
		smaller = null;
		
		showLoading(false);
		
		this.selectedProfileType = selectedProfileType;
		
		// The batch wraps the clear and the adds, and the finally block ends it even if an add
		// throws; profiles must not be null.
		listModel.startBatch();
		
		try {
			listModel.clear();
		
			for (AppProfile p : profiles) {
				listModel.add(p);
			}
		}
		finally {
			listModel.endBatch();
		}
		
		
	}
	
	
	public void showLoading(boolean showLoading) {
		// Swing components are only changed on the event thread: the swap runs at once there and
		// is queued from any other thread.
		if (SwingUtilities.isEventDispatchThread()) {
			new LoadingFlipper(showLoading).run();
		}
		else {
			SwingUtilities.invokeLater(new LoadingFlipper(showLoading));
		}
	}
	
	
	class LoadingFlipper implements Runnable {

		private boolean showLoading;
		
		public LoadingFlipper(boolean showLoading) {
			this.showLoading = showLoading;
		}
		
		@Override
		public void run() {
			if (showLoading) {
				initLoading();
			}
			else {
				initContents();
			}
			
			// The panel is revalidated so the layout is recomputed after its centre child is
			// replaced.
			rootComponent.revalidate();
			rootComponent.repaint();
		}

	}
	
	
	class ProfileListCellRenderer extends DefaultListCellRenderer {
		
		Border emptyBorder = SHBorderFactory.createEmptyBorder(4,4,4,4);
		
		int i = 0;
		
		Icon small;
		
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
            JLabel renderComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Every row shows the same icon, the one for the current profile type.
            renderComponent.setIcon(getSmallerIcon());
            renderComponent.setFont(SHStyle.bitBiggerFont);
              
            renderComponent.setBorder(emptyBorder);
            
            return renderComponent;
        }
		
		
		
		
	}
	
	
	private AppProfile getSelectedProfile() {
		Object o = list.getSelectedValue();
		
		// With nothing selected the result is null, so the listener's showApp can receive null.
		if (o != null && o instanceof AppProfile) {
			return (AppProfile) o;
		}
		
		return null;
	}


	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events sent during a drag are skipped, and so are events during renamed.
		if (e.getValueIsAdjusting() || ignoreSelectionChange) {
			return;
		}
		
		listener.showApp(getSelectedProfile());
	}




	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == newAppProfileButton) {
			listener.newProfile(selectedProfileType);
		}
		else
		if (e.getSource() == closeButton) {
			// The dialog is hidden before the close listener runs, and that listener is passed a
			// null event.
			if (this.close != null) {
				this.close.setVisible(false);
			}
			
			if (this.closeListener != null) {
				this.closeListener.actionPerformed(null);
			}
		}
	}


	public void addNewProfile(AppProfile profile) {
		listModel.add(profile);
		// Selecting the new profile scrolls to it and fires valueChanged, so the listener's
		// showApp gets the profile.
		list.setSelectedValue(profile, true);
		
		setHasContents(true);
	}




	public void deleteProfile(AppProfile app) {
		// Clearing the selection first sends showApp(null) to the listener before the profile
		// leaves the model.
		list.clearSelection();
		
		
		listModel.remove(app);
	}




	public void setHasContents(boolean b) {
		centrePanel.setHasContents(b);
	}




	public void renamed(final AppProfile app) {
		// The reselection queued below runs after this flag is reset in the finally block, so its
		// selection event is forwarded normally.
		ignoreSelectionChange = true;
		
		try {
			listModel.notifyElementUpdate(app);
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The index is looked up in the sorted wrapper because the new name may move
					// the profile to another position.
					int index = wrapper.indexOf(app);
					list.setSelectedIndex(index);
				}
			});
		}
		finally {
			ignoreSelectionChange = false;
		}
	}
}
