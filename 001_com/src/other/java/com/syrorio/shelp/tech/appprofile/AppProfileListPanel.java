/*
 * Shows the app profiles of one profile type in a sorted, single-selection list, under a header
 * with a new-profile button and an optional back button. Selections and button clicks are passed
 * on to a ProfileUIListener. Profiles arrive through setAppProfiles, which also swaps the loading
 * view back for the list, and are held in a SimpleList that a SortWrapper orders for the JList
 * model. addNewProfile, deleteProfile and renamed edit that same list. Every row is drawn with one
 * 16-pixel icon cached from the current profile type, and setAppProfiles resets that cache.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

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
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;

/**
 * Listens to both header buttons and the list selection; actionPerformed tells the buttons apart
 * by event source.
 */
public class AppProfileListPanel implements ActionListener, ListSelectionListener {
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private ProfileUIListener listener;
    //
    private GbPanel headerPanel = new GbPanel();
    private JButton closeButton = new JButton(Language.get("BACK"), ImageLoader.getImageIcon(TechnicianIcons.PROFILE_CLOSE));
    private ActionListener closeListener;
    private GlassDialog close;
    private boolean showClose;
    private JButton newAppProfileButton = new JButton(Language.get("NEW_APP_PROFILE"), ImageLoader.getImageIcon(TechnicianIcons.PROFILE_APP_ADD));
    private ProfileType selectedProfileType;
    private NoContentsInfoPanel centrePanel = new NoContentsInfoPanel(Language.get("APP_PROFILE_NONE"), null, false);
    private JList list = new JList();
    private ProfileListCellRenderer cellRenderer = new ProfileListCellRenderer();
    private SimpleList<AppProfile> listModel = new SimpleList<>();
    /**
     * The JList model reads this sorted wrapper, not listModel, so list indices are sorted
     * positions, which is why renamed looks the index up through the wrapper.
     */
    private SortWrapper<AppProfile> wrapper = new SortWrapper<>(listModel, new SortWrapper.LexicalSortWrapperComparator<AppProfile>(true));
    //
    private boolean ignoreSelectionChange;
    
    /**
     * Cached for the current profile type only; setAppProfiles nulls it so the next paint loads
     * the new type's icon.
     */
    Icon smaller;
    private Icon getSmallerIcon() {
        if (smaller == null)
            smaller = ImageLoader.getImageIcon(new ImageSpec(selectedProfileType.getIconKey(), 16));
        return smaller;
    }

    /**
     * Builds the panel without a back button.
     */
    public AppProfileListPanel(ProfileUIListener listener) {
        this(listener, false);
    }

    /**
     * initUI runs at once and reads showClose, so both fields are assigned before it.
     */
    public AppProfileListPanel(ProfileUIListener listener, boolean showClose) {
        this.listener = listener;
        this.showClose = showClose;
        initUI();
    }
    
    public void setCloseListener(ActionListener closeListener){
        this.closeListener = closeListener;
    }

    private void initUI() {
        // The list model sits on the wrapper, so every change to listModel reaches the JList
        // already sorted.
        SimpleListModel<AppProfile> slm = new SimpleListModel<AppProfile>(wrapper);
        list.setModel(slm);
        list.addListSelectionListener(this);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(cellRenderer);
        list.setFixedCellHeight(SHStyle.ROW_HEIGHT);
        JScrollPane pane = new JScrollPane(list);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        newAppProfileButton.addActionListener(this);
        SwingUtil.setHeight(headerPanel, UIConstants.getHeaderHeight());
        headerPanel.setBackground(SHStyle.BUTTON_BAR_BACKGROUND);
        centrePanel.setContentsPanel(pane);
		centrePanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        if (showClose){
            // The back button goes in grid column 0 only when requested; the new-profile button
            // sits in column 1, to its right.
            headerPanel.add(closeButton, 0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets( 0, 0, 0, 5 ) );
            // Both buttons get the width of the wider one.
            SwingUtil.setSizesToWidest(closeButton, newAppProfileButton);
            closeButton.addActionListener( this );
        }
        headerPanel.add(newAppProfileButton, 1,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        headerPanel.setBorder(
                SHBorderFactory.createMatteBorder( 0, 0, 1, 0, SHStyle.BORDER_COLOR ) );
        // Puts the header and centre panel into the root so the panel starts in its list view.
        initContents();
    }
    
    
    /**
     * Replaces the centre panel with a running progress animation and disables new-profile until
     * initContents restores the list view.
     */
    private void initLoading(){
        ArrowedProgressBar bar = new ArrowedProgressBar();
        bar.on();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        panel.add("Center", bar.getRootComponent());
        rootComponent.remove(centrePanel);
        rootComponent.add(panel, "Center");
        centrePanel.setHasContents(true);
        newAppProfileButton.setEnabled(false);
    }
    
    private void initContents() {
        // removeAll also drops the loading panel, whichever view was showing before.
        rootComponent.removeAll();
        rootComponent.add(centrePanel, "Center");
        rootComponent.add(headerPanel, "North");
        newAppProfileButton.setEnabled(true);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Clears the icon cache before storing the new type, so rows are never painted with the
     * previous type's icon once the new contents are in.
     */
    public void setAppProfiles(ProfileType selectedProfileType, AppProfile[] profiles) {
        smaller = null;
        showLoading(false);
        this.selectedProfileType = selectedProfileType;
        listModel.setListContents(profiles);
    }
    
    /**
     * Runs the view swap at once when already on the event dispatch thread, otherwise queues it
     * there, so the component tree is only edited on that thread.
     */
    public void showLoading(boolean showLoading){
        if ( SwingUtilities.isEventDispatchThread() )
            new LoadingFlipper(showLoading).run();
        else
            SwingUtilities.invokeLater(new LoadingFlipper(showLoading));
    }
    
    /**
     * Linear scan of the loaded profiles, matching by ID with equals; returns null when none of
     * the currently listed profiles has that ID.
     */
    public AppProfile getProfileByID(String associatedAppProfileID){
        for (AppProfile profile : listModel){
            if (profile.getID().equals(associatedAppProfileID))
                return profile;
        }
        return null;
    }
    
    /**
     * Carries one requested state: true shows the loading view, false the list view.
     */
    class LoadingFlipper implements Runnable {
        private boolean showLoading;
        public LoadingFlipper(boolean showLoading){
            this.showLoading = showLoading;
        }

        public void run() {
            if (showLoading)
                initLoading();
            else
                initContents();
            // Needed after adding or removing children so the layout and screen reflect the
            // swapped view.
            rootComponent.revalidate();
            rootComponent.repaint();
        }
    }

    /**
     * Keeps the default label text and selection colours and overrides only icon, font and
     * padding.
     */
    class ProfileListCellRenderer extends DefaultListCellRenderer {
        Border emptyBorder = SHBorderFactory.createEmptyBorder(4,4,4,4);
        int i = 0;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The default renderer returns a JLabel, which makes the cast valid.
            JLabel renderComponent = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            renderComponent.setIcon(getSmallerIcon());
            renderComponent.setFont(SHStyle.bitBiggerFont);
            renderComponent.setBorder(emptyBorder);
            return renderComponent;
        }
    }
    
    private AppProfile getSelectedProfile(){
        Object selectedValue = list.getSelectedValue();
        // Covers an empty selection, where getSelectedValue gives null and the instanceof test
        // fails.
        if (!(selectedValue instanceof AppProfile))
            return null;
        return (AppProfile) selectedValue;
    }

    /**
     * Skips intermediate events while a selection is still adjusting, and changes made during a
     * rename. Otherwise it sends the selected profile, or null when the selection was cleared, to
     * showApp.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
			return;
        if (ignoreSelectionChange)
            return;
        listener.showApp(getSelectedProfile());
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == newAppProfileButton){
            listener.newProfile(selectedProfileType);
        } else if ( e.getSource() == closeButton ) {
            // Back hides the close dialog when one has been set, then notifies the close listener
            // with a null event.
            if (close != null)
                close.setVisible( false );
			if (closeListener != null)
				closeListener.actionPerformed( null );
        }
    }

    
    /**
     * Selecting the new profile with scrolling fires valueChanged, so the listener shows its
     * details straight away. setHasContents then makes sure the list replaces the empty-list
     * message.
     */
    public void addNewProfile(AppProfile profile) {
        listModel.add(profile);
        list.setSelectedValue(profile, true);
        setHasContents(true);
    }
    
    public void deleteProfile( AppProfile app ){
        // The selection is cleared first, so the listener receives showApp(null) before the
        // profile leaves the list.
        list.clearSelection();
        listModel.remove( app );
    }

    public void setHasContents(boolean b) {
        centrePanel.setHasContents( b );
    }

    public void renamed(AppProfile app) {
        // The flag hides selection events fired while the model re-sorts the renamed profile. It
        // is reset in finally before the queued reselection runs, so that reselection does reach
        // the listener. The index comes from the wrapper, the sorted order the JList shows.
        ignoreSelectionChange = true;
        try {
            listModel.notifyElementUpdate( app );
            SwingUtilities.invokeLater( () -> {
                int index = wrapper.indexOf( app );
                list.setSelectedIndex( index );
            } );
        } finally {
            ignoreSelectionChange = false;
        }
    }

}
