/*
 * Shows technician accounts in a sortable, searchable Swing table with an add button, all inside
 * one root panel. Rows flow from setTechnicians into techniciansList, through the
 * TechFilterWrapper view, into the SimpleTableModel, and then through a TableRowSorter to the
 * screen. So a view row must be converted to a model row, and that model row is also the wrapper's
 * index. Search text is applied at once or queued on a SaverUtil, which calls performSave later.
 * Chat presence events update each user's online flag, which TechTableRenderer reads when it picks
 * a status icon.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import bcutil.BCUtil;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.chat.ChatMessage;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.ChatClientListener;
import com.syrorio.shelp.tech.utils.SummaryBlobLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import valriza.string.encoding.HexData;

import utils.progtools.SaverUtil;
import utils.string.StringUtil;
import utils.swing.components.SHJTable;
import utils.swing.components.iconnedfields.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.PaddedIcon;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.EventList;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/**
 * Serves as the add button's ActionListener, the SaveListener of the deferred filter setter, and
 * the search field's FilterListener, so those callbacks land here.
 */
public class TechTable extends MouseAdapter implements ActionListener, SaverUtil.SaveListener, MessageFieldHandler.FilterListener{
	

	
	//Listener Objects
	private final AdminTechnicians selectionListener;
	
	//Root Panel
	private final JPanel rootComponent = new JPanel(new BorderLayout());
	
	//Components
	private JSearchTextField searchTextField;
	private final JButton addTechnician = new JButton(Language.get("ADD_TECH"), ImageLoader.getImageIcon(TechnicianIcons.ADD));
	private SHJTable techniciansTable;
	private SimpleTableModel<TechUser> tableModel;

	
	/**
	 * Holds every technician, including any the filter hides; the getters and the duplicate-login
	 * count read this list, not the filtered view.
	 */
	private final SimpleList<TechUser> techniciansList = new SimpleList<>();
	/**
	 * A filtered view of techniciansList that feeds the table model, so model row indexes are
	 * indexes into this wrapper.
	 */
	private final TechFilterWrapper filterWrapper = new TechFilterWrapper(techniciansList);
	
	//Comparators and renderers
	private final Comparator<String> comparator = Comparator.comparing(StringUtil::toLowerCaseSafe);
	/**
	 * Column 0 holds whole TechUser objects, so they are compared by lower-cased display name; a
	 * null user or name sorts as the empty string.
	 */
	private final Comparator<TechUser> nameComparator= Comparator.comparing((o) -> o != null && o.getDisplayName() != null? o.getDisplayName().toLowerCase() : "");
	/**
	 * Compares the groups text case-sensitively; a null user sorts as the empty string.
	 */
	private final Comparator<TechUser> groupsComparator= Comparator.comparing(o -> o == null ? "": o.getGroupsAsString());
	private TableCellRenderer technicianRenderer;
	
	//Filter
	private final SaverUtil deferredFilterSetter = new SaverUtil("Technician Table Filter Setter", 500, this, false);
	/**
	 * Keeps the newest search text, so a queued save applies whatever was typed last, not the text
	 * that queued it.
	 */
	private String lastFilter;
	
	//Sorter
	private TableRowSorter<SimpleTableModel<TechUser>> tableRowSorter;
	private boolean ascending;
	
	/**
	 * Online and offline events both go to setOnline, because the event already carries the new
	 * state in isOnline.
	 */
	private ChatClientListener chatClientListener = new ChatClientListener() {
		
		@Override
		public void technicianOnline(BasicTechUser techUser) {
			setOnline(techUser);
		}
		
		// Scans the full list for the first entry with a matching ID, copies the flag and repaints
		// so the name column redraws its icon; an unknown ID changes nothing.
		private void setOnline(BasicTechUser techUser) {
			for (TechUser user: techniciansList) {
				if (user.getUserID() == techUser.uniqueID) {
					user.transient_isOnline = techUser.isOnline;
					rootComponent.repaint();
					return;
				}
			}
		}
		
		@Override
		public void technicianOffline(BasicTechUser techUser) {
			setOnline(techUser);
		}
		
		@Override
		public void newChatMessage(ChatMessage chatMessage) {
			
		}
	};
	
	public ChatClientListener getChatClientListener(){
		
		return chatClientListener;
		
	}


	public TechTable(AdminTechnicians selectionListener) {
		
		this.selectionListener = selectionListener;
		initUI();	
		
	}
	
	/**
	 * Builds the table, its renderers, the sorter, the search field and the layout, in that order,
	 * since the sorter and the renderer wrappers need the table and model to exist first.
	 */
	private void initUI(){
		
		//TECHNICIANS TABLE
		
		//Structure
		TableStructure<TechUser> ts = new TableStructure<>(
				Arrays.asList(
						new IdentityTypedSupplier<>(TechUser.class),
						new TypedSupplier<>(TechUser::getLogin, String.class),
						new IdentityTypedSupplier<>(TechUser.class),
						new IdentityTypedSupplier<>(TechUser.class),
						new IdentityTypedSupplier<>(TechUser.class),
						new IdentityTypedSupplier<>(TechUser.class)
					)
				,
				new String[]{
						Language.get("NAME"),
						Language.get("LOGIN"),
						Language.get("ADMIN_TECH_GROUPS"),
						"",//Account enabled
						"",//Local Auth
						"",//App Profile / Group Admin
						}
				);
		
		
		// The three icon columns get no preferred width here, and their min and max of 24 (scaled)
		// hold them to a fixed narrow size.
		ts.setWidths(new int[] { SHLF.scale(200), SHLF.scale(200), SHLF.scale(400), -1, -1, -1 });
		ts.setMinWidthsAndScale(new int[] { 50, 50, 100, 24, 24, 24 });
		ts.setMaxWidthsAndScale(new int[] { -1, -1, -1, 24, 24, 24 });
		ts.setAlignment(new int[] { JLabel.LEFT, JLabel.LEFT, JLabel.LEFT, JLabel.CENTER, JLabel.CENTER, JLabel.CENTER });
		
		//Model
		tableModel = new SimpleTableModel<>(filterWrapper, ts);
		
		//Table
		techniciansTable = new SHJTable();
		techniciansTable.setRowHeight(SHStyle.ROW_HEIGHT);
		techniciansTable.getSelectionModel().addListSelectionListener(selectionListener);
		
		tableModel.assignToTable(techniciansTable);
		
		// One renderer serves both Object and Boolean cells, because columns 0 and 2 to 5 supply
		// the TechUser itself and it picks what to draw by column.
		TechTableRenderer renderer = new TechTableRenderer();
		techniciansTable.setDefaultRenderer(Object.class, renderer);
		techniciansTable.setDefaultRenderer(Boolean.class, renderer);
		// Wraps the renderer registered just above, so this must come after
		// setDefaultRenderer(Object.class, renderer); Boolean cells keep the unwrapped one.
		technicianRenderer = new BorderedTableCellRendererWrapper(techniciansTable.getDefaultRenderer(Object.class),SHBorderFactory.createEmptyBorder(4, 5, 4, 0));
		techniciansTable.setDefaultRenderer(Object.class, technicianRenderer);
		
		TableCellRenderer headerRenderer = techniciansTable.getTableHeader().getDefaultRenderer();
		headerRenderer = new BorderedTableCellRendererWrapper(new AlignTableCellRendererWrapper(headerRenderer, JLabel.LEFT));
		techniciansTable.getTableHeader().setDefaultRenderer(headerRenderer);
		
		// Applies the widths and alignment from the structure once the renderers are in place.
		ts.initTableDimensions(techniciansTable);
		
		//Sorter
		tableRowSorter = new TableRowSorter<>(tableModel);
		tableRowSorter.setSortsOnUpdates(true);
		// Records whether the primary sort key is ascending each time the sort changes.
		tableRowSorter.addRowSorterListener(e -> {
			
			RowSorter.SortKey key = tableRowSorter.getSortKeys().get(0);
			SortOrder order = key.getSortOrder();
			ascending = order == SortOrder.ASCENDING;			
			
		});
		techniciansTable.setRowSorter(tableRowSorter);
		
		// Columns 3 to 5 get no comparator here, so they keep the sorter's default ordering.
		tableRowSorter.setComparator(0, nameComparator);
		tableRowSorter.setComparator(1, comparator);
		tableRowSorter.setComparator(2, groupsComparator);
		
		//Sort by name
		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		// Starts sorted by name, A to Z.
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		tableRowSorter.setSortKeys(sortKeys);


		//Filter
		searchTextField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		searchTextField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.TREE_FILTER_CLEAR), true, true, "CLEAR");
		searchTextField.addIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_SEARCH), false, false, "SEARCH");
		searchTextField.setFilterListener(this);
		
		//Layout
		JScrollPane tableScroller = new JScrollPane(techniciansTable);
		
		tableScroller.setBorder(SHBorderFactory.createEmptyBorder());
		
		int buffer = QuaneVikLookAndFeel.scale(10);
		
		JPanel paddedPanel = new JPanel(new BorderLayout(buffer, buffer));
		paddedPanel.add(searchTextField, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new BorderLayout(buffer / 2, buffer));
		buttons.add(addTechnician, BorderLayout.WEST);
		paddedPanel.add(buttons, BorderLayout.EAST);		
		paddedPanel.setBorder(SHBorderFactory.createEmptyBorder(buffer, buffer, buffer, buffer));
		
		//Listeners
		addTechnician.addActionListener(this);
		
		//Add to the root panel
		rootComponent.add(paddedPanel, BorderLayout.NORTH);
		rootComponent.add(tableScroller, BorderLayout.CENTER);
		
	}
	
	@Override
	public void setFilter(String filter, boolean immediately) {
		
		filterWrapper.setCaseSensitive(false);
		
		//Store the filter text
		lastFilter = filter;

		if (immediately) {
			performSave();
		}else {
			deferredFilterSetter.queueSave();
		}
		
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {

		int row = techniciansTable.rowAtPoint(e.getPoint());
		row = techniciansTable.convertRowIndexToModel(row);
		TechUser techUser = filterWrapper.get(row);
		if (techUser.getGroups(false) != null && techUser.getGroups(false).length != 0) {
			return;
		}
		
	}
	
	@Override
	public void performSave() {
		filterWrapper.setFilterText(lastFilter);
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	/**
	 * Re-posts itself onto the event thread when called from elsewhere, so the list and table are
	 * changed only on the Swing thread.
	 */
	public void setTechnicians(TechUser[] technicians) {
		
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setTechnicians(technicians));
			return;
		}
		// Turns the anonymous filter on (the flag is set to true), which also re-runs the
		// wrapper's filter.
		filterWrapper.showAnonymousTechnicians(true);
		//Make sure we capture, and re-set, the selection.
		ArrayList<TechUser> selection = tableModel.captureSelection(techniciansTable);
		// The selection listener is removed while the contents are replaced, so the swap sends no
		// selection events to it; the finally block adds it back even if setListContents throws.
		techniciansTable.getSelectionModel().removeListSelectionListener(selectionListener);
		
		try {
			techniciansList.setListContents(technicians);			
		}finally {
			techniciansTable.getSelectionModel().addListSelectionListener(selectionListener);				
		}
		// Restores the selection captured before the swap.
		tableModel.applySelection(selection, techniciansTable);
	}
	
	/**
	 * Returns every technician, including rows the search text hides.
	 */
	public TechUser[] getTechnicians() {		
		return techniciansList.toArray(new TechUser[0]);
	}
	
	/**
	 * Returns null, not an empty array, when no row is selected.
	 */
	public TechUser[] getSelectedTechnicians() {
		
		ArrayList<TechUser> users = new ArrayList<>();
		for (int row : techniciansTable.getSelectedRows()) {
			
			row = techniciansTable.convertRowIndexToModel(row); 
			
			//Look the technician up in the list by user ID
			int userID = filterWrapper.get(row).getUserID();
			for (TechUser tech : techniciansList) {
				if (tech.getUserID() == userID) {
					users.add(tech);
				}
			}
		}

		if (users.size() == 0) {
			return null;
		}
		
		return users.toArray(new TechUser[] {});
		
	}
	
	public void removeSelectedTechnicians() {
		
		TechUser[] users = getSelectedTechnicians();
		if (users == null) {
			return;
		}
		
		// The removal runs as one batch, and the batch is ended in finally even if removeAll
		// throws.
		techniciansList.startBatch();
		try {
			techniciansList.removeAll(Arrays.asList(users));
		}finally {
			techniciansList.endBatch();
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == addTechnician) {
			
			//Clear the filter
			searchTextField.clear();
			
			//Add the technician with a random initial password
			int id = ServerConfig.get().getTechnicianID();
			// 40 secure random bytes, written as hex, give an 80-character initial password.
			byte[] b = new byte[40];
			BCUtil.getSecureRandom().nextBytes(b);
			String randomP = HexData.byteArrayToHexString(b);
			TechUser tech = new TechUser(id, "New Technician", "newtechnician",LazyHashPassword.createWithNewPassword(randomP), "", false, true, true);
			addNewTech(tech);
			// The entry is added with a placeholder login, so focus moves to the login field for
			// the admin to replace it.
			if (selectionListener != null) {
				selectionListener.requestLoginNameFieldFocus();
			}

		}
	}
	
	/**
	 * Adds the entry, looks up its index in the filtered wrapper, converts that to a view row,
	 * then selects the row and scrolls it into view; this relies on the wrapper already holding
	 * the entry when add returns.
	 */
	public void addNewTech(TechUser tech) {
		
		techniciansList.add(tech);
		int row = filterWrapper.indexOf(tech);
		row = techniciansTable.convertRowIndexToView(row);					
		techniciansTable.getSelectionModel().setSelectionInterval(row, row);
		techniciansTable.scrollRectToVisible(new Rectangle(techniciansTable.getCellRect(row, 0, true)));
		
	}
	
	public void setAllowCreate(boolean canCreateTechnicians) {
		addTechnician.setVisible(canCreateTechnicians);
	}
	
	/**
	 * Re-sorts on demand, for changes the sorter is not told about through model updates.
	 */
	public void reorder() {
		this.tableRowSorter.sort();	
	}
	
	/**
	 * Draws group names as coloured blobs in a single line; when space runs out, a "+N" label
	 * counts the groups not drawn. The labels are painted straight onto this panel's Graphics and
	 * are never added as child components.
	 */
	public static class GroupsPanel extends JPanel{
		
		/**
		 * Labels are created as needed and reused on later renders, never removed; labelWidths
		 * runs parallel to them.
		 */
		private ArrayList<SummaryBlobLabel> labels = new ArrayList<>();
		private ArrayList<Integer> labelWidths = new ArrayList<>();
		private Color backgroundColour;
		private SummaryBlobLabel surplusLabel = new SummaryBlobLabel("", null, null, SHStyle.PANEL_BACKGROUND_DARKER);
		
		public GroupsPanel() {
			surplusLabel.setBuffer(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(3));
		}
		
		@Override
		public void paintComponent(Graphics g) {
			
			super.paintComponent(g);
			surplusLabel.setBackground(getBackground());
			// A label is drawn only if currentWidth + width + 5 stays within width - 26 (all
			// scaled), which keeps room for the surplus label. Example: width 200 allows 174;
			// labels 80 and 70 reach 85 and then 160, and a third label of 60 would need 230, so
			// "+1" is shown for 3 visible labels with i = 2.
			int maxWidth = getWidth();
			int maxHeight = getHeight();
			int currentWidth = 0;
			
			Graphics2D g2d = (Graphics2D)g;
			AffineTransform transform = g2d.getTransform();
			
			try {
				
				if (labels.size() > 0) {
					// Centers the row vertically using the first label's height for every label.
					double y = (maxHeight - labels.get(0).getPreferredSize().height) / 2d; 
					g2d.translate(0, y);
				}
				int visibleLabels = 0;
				for (SummaryBlobLabel summaryBlobLabel : labels) {
					if (summaryBlobLabel.isVisible()) {
						visibleLabels ++;						
					}
				}
				for (int i = 0; i < labels.size(); i++) {
					
					SummaryBlobLabel label = labels.get(i);
					if (!label.isVisible()) {
						continue;
					}
					
					int labelWidth = label.getPreferredSize().width;
					
					//Not enough room left: show the count of the remaining groups instead
					if (currentWidth + labelWidth + SHLF.scale(5) > (maxWidth - SHLF.scale(26))) {
						// Visible labels always come first (setTechGroups hides only the trailing
						// ones), so i equals the number already drawn.
						int remaining = visibleLabels - i;
						surplusLabel.setText("+" + remaining);
						surplusLabel.paintComponent(g);
						return;
					}
					
					label.paintComponent(g);
					currentWidth += labelWidth + SHLF.scale(5);
					g2d.translate((double) labelWidth + SHLF.scale(5), 0d);
					
				}			
				
			}finally {
				// Restores the transform that the translations changed, including on the early
				// return.
				g2d.setTransform(transform);				
			}

		}
		
		/**
		 * Sets the colour used by the next setTechGroups, so it has to be called before it.
		 */
		public void setBlue(boolean blue) {			
			if (blue) {
				backgroundColour = SHStyle.TAB_BLUE_BOLD;				
			}else {
				backgroundColour = SHStyle.TAB_GREEN_BOLD;				
			}		
		}
		
		/**
		 * Fills the first groups.length labels with the group names and hides the rest; an empty
		 * array hides them all.
		 */
		public void setTechGroups(TechGroup[] groups) {
			
			for (int i = 0; i < groups.length; i++) {
				
				SummaryBlobLabel label;
				if (i == labels.size()) {
					label = new SummaryBlobLabel("", null, null, backgroundColour);
					label.setBuffer(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(3));
					labels.add(label);
					labelWidths.add(0);
				}else {
					label = labels.get(i);
				}
				
				label.setColor(backgroundColour);
				label.setBackground(getBackground());
				label.setText(groups[i].toString());
				labelWidths.set(i, label.getPreferredSize().width);
				label.setVisible(true);
				
			}
			
			for (int i = groups.length; i < labels.size(); i++) {
				labels.get(i).setVisible(false);
				labelWidths.set(i, 0);
			}
			
		}
		
	}
	
	/**
	 * Swing reuses this one renderer for every cell, so each call clears the icon and tooltip left
	 * by the previous cell.
	 */
	class TechTableRenderer extends DefaultTableCellRenderer {
		
		GroupsPanel panel = new GroupsPanel();
		private Icon offline = new PaddedIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHNICIAN_OFFLINE), new ScaledInsets(0, 4, 0, 4));
		private Icon online = new PaddedIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHNICIAN_ONLINE), new ScaledInsets(0, 4, 0, 4));
		private Icon disabled = new PaddedIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHNICIAN_DISABLED), new ScaledInsets(0, 4, 0, 4));
		private Icon duplicateLogin = new PaddedIcon(ImageLoader.getImageIcon(TechnicianIcons.WARNING_CIRCLE), new ScaledInsets(0, 4, 0, 4));

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setIcon(null);
			label.setToolTipText(null);
			
			switch(column) {
			// Icon order: disabled account first, then online, then offline.
			case 0:
				TechUser user = (TechUser)value;
				label.setText(user.getDisplayName());		
				if (!user.isAccountEnabled()) {
					label.setIcon(disabled);
				}else {
					if (user.transient_isOnline) {
						label.setIcon(online);						
					}else {
						label.setIcon(offline);
					}					
				}
				label.setIconTextGap(SHLF.scale(14));
				break;
			case 1:
				// This column's value is the login string, so the user is fetched by its row
				// instead.
				TechUser loginUser = getUserForRow(table, row);
				if (hasDuplicateLogin(loginUser)) {
					label.setIcon(duplicateLogin);
					label.setIconTextGap(SHLF.scale(10));
					label.setToolTipText(getDuplicateLoginWarning(loginUser));
				}
				break;
			case 2:
				
				TechUser techUser = (TechUser)value;
				if (techUser != null) {
					
					TechGroup[] groups = techUser.getGroups(true);
					if (groups.length > 0) {						
						// Non-anonymous users get blue blobs and anonymous ones green; the panel
						// takes the label's background so selection highlighting carries over.
						panel.setBlue(!techUser.isAnonymous());
						panel.setBackground(label.getBackground());
						panel.setTechGroups(groups);						
						return panel;
					}else {
						setText("");
					}
					
				}
				break;
			// Columns 3 to 5 draw no text, only an icon whose presence marks the flag.
			case 3:
				TechUser userAccountEnabled = (TechUser)value;
				label.setText("");
				if (!userAccountEnabled.isAccountEnabled()) {
					label.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_TECH_ENABLED));
				}else {
					label.setIcon(null);
				}
				break;
			case 4:
				TechUser userAuthenticated = (TechUser)value;
				label.setText("");
				if (userAuthenticated.allowLocallyAuthenticatedLogins()) {
					label.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_TECH_LOCALAUTHENTICATION));
				}else {
					label.setIcon(null);
				}
				break;
			case 5:
				TechUser userAppProfile = (TechUser)value;
				label.setText("");
				// The app-profile icon takes priority over the group-admin icon.
				if (userAppProfile.isForAppProfilesOnly()) {
					label.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_TECH_APP_PROFILE));
				}else if (userAppProfile.canAdminGroups_Novartis()) {
					label.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.ADMIN_TECH_NOVARTIS_ADMIN));
				}else {
					label.setIcon(null);
				}
				break;
			default:
				setIcon(null);
				break;			}			
			
			return label;
		}

		/**
		 * Returns null for a negative row or one outside the wrapper's range; the duplicate check
		 * treats null as no duplicate.
		 */
		private TechUser getUserForRow(JTable table, int row) {

			if (row < 0) {
				return null;
			}

			int modelRow = table.convertRowIndexToModel(row);
			if (modelRow < 0 || modelRow >= filterWrapper.size()) {
				return null;
			}
			return filterWrapper.get(modelRow);
		}

		private boolean hasDuplicateLogin(TechUser user) {
			return getDuplicateLoginCount(user) > 1;
		}

		/**
		 * Counts case-insensitive login matches across the whole list, hidden rows included, and
		 * the count includes the user itself. For example, "Bob" and "bob" give 2, so both rows
		 * show the warning. A blank login counts 0.
		 */
		private int getDuplicateLoginCount(TechUser user) {

			if (user == null || StringUtil.isBlank(user.getLogin())) {
				return 0;
			}

			int count = 0;
			for (TechUser candidate : techniciansList) {
				if (candidate != null && candidate.getLogin() != null
						&& candidate.getLogin().equalsIgnoreCase(user.getLogin())) {
					count++;
				}
			}
			return count;
		}

		/**
		 * Falls back to English text when the lookup returns the key itself.
		 */
		private String getDuplicateLoginWarning(TechUser user) {
			String text = Language.get("DUPLICATE_TECHNICIAN_ACCOUNT");
			if ("DUPLICATE_TECHNICIAN_ACCOUNT".equals(text)) {
				text = "Multiple technician accounts match this login.";
			}
			return text;
		}
	}
	
	/**
	 * Adds an anonymous-technician check in front of the base text filter; anonymous users pass
	 * while the flag is true, which is the default.
	 */
	class TechFilterWrapper extends FilterWrapper<TechUser>{
		
		private boolean showAnonymousTechnicians = true;

		public TechFilterWrapper(EventList<TechUser> list) {
			super(list);
		}
		
		public void showAnonymousTechnicians(boolean show) {
			showAnonymousTechnicians = show;
			// Re-runs the filter at once so the new flag takes effect.
			doFilter();
		}
		
		protected boolean isIncluded(TechUser object) {
			if (!showAnonymousTechnicians && object.isAnonymous()) {
				return false;
			}
			return super.isIncluded(object);
		};
		
	}

}
