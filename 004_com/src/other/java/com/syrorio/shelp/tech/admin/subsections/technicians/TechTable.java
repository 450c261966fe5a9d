/*
 * Shows a filterable, sorted Swing table of technician accounts with a search field, an add button
 * and a settings popup. Rows flow from techniciansList through sortWrapper, then filterWrapper,
 * into tableModel, so every table row index is a position in filterWrapper, not in
 * techniciansList. Search text is queued on deferredFilterSetter and applied later in performSave.
 * The adding of technicians is handed to the AdminTechnicians listener when there is one. The
 * group column is drawn as a row of coloured blobs by a GroupsPanel inside TechTableRenderer.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.tech.utils.SummaryBlobLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utils.progtools.DataUtil;
import utils.progtools.SaverUtil;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.SHJTable;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.AlignTableCellRendererWrapper;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.EventList;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class TechTable extends MouseAdapter implements MessageFieldHandler.FilterListener, SaverUtil.SaveListener, ActionListener
{
	/** The technician selection listener that is waiting for someone to select a technician. */
	private final AdminTechnicians selectionListener;
	
	/**
	 * Outer panel returned by getRootComponent: the search and button bar at the top, the
	 * scrolling table in the center.
	 */
	private JPanel rootComponent = new JPanel(new BorderLayout());
	
	/** The search field for filtering the technicians. */
	private JSearchTextField searchTextField;
	
	/** The button for adding a new technician */
	private JButton addTechnician = new JButton(Language.get("ADD_TECH"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	
	/** The configuration button */
	private JButton configureButton = new JButton(ImageLoader.getImageIcon("images/svg/general/gear.svg,16"));
	
	/** The panel for displaying colour coded group blobs */
	private GroupsPanel panel = new GroupsPanel();
	
	/** The table that contains the list of technicians */
	private SHJTable techniciansTable;
	
	/** The simple table model adapter */
	private SimpleTableModel tableModel;
	
	/** The list of technicians shown in the table. */
	SimpleList<TechUser> techniciansList = new SimpleList<>();
	/**
	 * Sorts by login, ignoring case, and breaks ties with uniqueID, so two users with the same
	 * login still get a fixed order.
	 */
	private SortWrapper<TechUser> sortWrapper = new SortWrapper<>(techniciansList, new Comparator<TechUser>(){
		@Override
		public int compare(TechUser o1, TechUser o2)
		{
			int ret = o1.getLogin().toLowerCase().compareTo(o2.getLogin().toLowerCase());
			if (ret != 0) return ret;
			
			return DataUtil.compare(o1.uniqueID, o2.uniqueID);
		}
	});
	
	/**
	 * Last stage of the chain and the list the table model reads, so selected rows and rowAtPoint
	 * results index into this wrapper.
	 */
	private TechFilterWrapper filterWrapper = new TechFilterWrapper(sortWrapper);
	
	/** The renderer to apply bordered style. */
	private TableCellRenderer technicianRenderer;
	
	/**
	 * Runs performSave on this object after a queued save, so quick changes to the search text
	 * reach the filter as one update holding the latest text.
	 */
	private final SaverUtil deferredFilterSetter = new SaverUtil("Technician Table Filter Setter", 500, this, false);
	private String lastFilter;
	
	public TechTable(AdminTechnicians selectionListener)
	{
		this.selectionListener = selectionListener;
		initUI();
	}
	
	private void initUI()
	{
		//
		// Start by creating the table
		//
		
		TableStructure ts = TableStructure.createTableStructure(TechUser.class, new String[]{"displayName", "login", "", "", "", ""}, new String[]{Language.get("NAME"), Language.get("LOGIN"), Language.get("ADMIN_TECH_GROUPS"), "", "", ""});
		
		// The last three icon columns have equal minimum and maximum widths, which fixes each of
		// them at 24 scaled pixels.
		ts.setMinWidths(QuaneVikLookAndFeel.scale(new int[]{50, 50, 100, 24, 24, 24}));
		ts.setMaxWidths(new int[]{-1, -1, -1, QuaneVikLookAndFeel.scale(24), QuaneVikLookAndFeel.scale(24), QuaneVikLookAndFeel.scale(24)});
		ts.setAlignment(new int[]{JLabel.LEFT, JLabel.LEFT, JLabel.LEFT, JLabel.CENTER, JLabel.CENTER, JLabel.CENTER});
		
		tableModel = new SimpleTableModel(filterWrapper, ts);
		
		techniciansTable = new SHJTable();
		techniciansTable.setRowHeight(QuaneVikLookAndFeel.scale(30));
		techniciansTable.getSelectionModel().addListSelectionListener(selectionListener);
		tableModel.assignToTable(techniciansTable);
		
		TechTableRenderer renderer = new TechTableRenderer();
		techniciansTable.setDefaultRenderer(Object.class, renderer);
		techniciansTable.setDefaultRenderer(Boolean.class, renderer);
		// Wraps the renderer registered just above for Object and registers the wrapper in its
		// place, while Boolean cells keep the unwrapped renderer.
		technicianRenderer = new BorderedTableCellRendererWrapper(techniciansTable.getDefaultRenderer(Object.class), SHBorderFactory.createEmptyBorder(4, 5, 4, 0));
		techniciansTable.setDefaultRenderer(Object.class, technicianRenderer);
		
		TableCellRenderer headerRenderer = techniciansTable.getTableHeader().getDefaultRenderer();
		headerRenderer = new BorderedTableCellRendererWrapper(new AlignTableCellRendererWrapper(headerRenderer, JLabel.LEFT));
		techniciansTable.getTableHeader().setDefaultRenderer(headerRenderer);
		ts.initTableDimensions(techniciansTable);
		
		//
		// Now the search field
		//
		
		searchTextField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true , true , "CLEAR");
		searchTextField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		searchTextField.setFilterListener(this);
		
		//
		// Now the table's scroller
		//
		
		JScrollPane tableScroller = new JScrollPane(techniciansTable);
		tableScroller.setBorder(SHBorderFactory.createEmptyBorder());
		
		//
		// Now lay this all over together
		//
		
		final int buffer = QuaneVikLookAndFeel.scale(10);
		JPanel paddedPanel = new JPanel(new BorderLayout(buffer, buffer));
		paddedPanel.add(searchTextField, BorderLayout.CENTER);
		
		JPanel buttons = new JPanel(new BorderLayout(buffer/2, buffer));
		buttons.add(addTechnician, BorderLayout.WEST);
		buttons.add(configureButton, BorderLayout.EAST);
		paddedPanel.add(buttons, BorderLayout.EAST);
		paddedPanel.setBorder(SHBorderFactory.createEmptyBorder(buffer, buffer, buffer, buffer));
		addTechnician.addActionListener(this);
		configureButton.addActionListener(this);
		
		rootComponent.add(paddedPanel, BorderLayout.NORTH);
		rootComponent.add(tableScroller, BorderLayout.CENTER);
	}
	
	/**
	 * Ignores the immediately flag and always defers; only the text stored in lastFilter when the
	 * save runs is applied.
	 */
	@Override
	public void setFilter(String filter, boolean immediately)
	{
		filterWrapper.setCaseSensitive(false);
		lastFilter = filter;
		deferredFilterSetter.queueSave();
	}
	
	public void valueChanged(ListSelectionEvent e)
	{

	}
	
	@Override
	public void mouseReleased(MouseEvent event)
	{
		int row = techniciansTable.rowAtPoint(event.getPoint());
		int col = techniciansTable.columnAtPoint(event.getPoint());
		
		// The row index is a view index, so the user comes from filterWrapper rather than
		// techniciansList.
		TechUser user = filterWrapper.get(row);
		if (user.getGroups() == null || user.getGroups().length == 0) return;
		
		if (col == 2)
		{
			techniciansTable.getColumnModel().getColumn(col);
			
			// Adds up the widths of the columns left of the clicked one, giving the cell's left
			// edge so the click can be made relative to the group blobs.
			int leftX = 0;
			for (int i=0; i<col; i++)
				leftX += techniciansTable.getColumnModel().getColumn(i).getWidth();
			
			int groupX = 0, groupW = 0;
			
			// Lays out the shared panel with this user's groups so its stored label widths match
			// what the renderer drew.
			panel.setTechGroups(user.getGroups());
			
			int selectedGroupIndex = panel.getGroupAtX(event.getX() - leftX);
			if (selectedGroupIndex >= 0)
			{
				System.out.println("TechGroup: " + user.getGroups()[selectedGroupIndex]);
			}
		}
	}
	
	@Override
	public void performSave()
	{
		filterWrapper.setFilterText(lastFilter);
	}
	
	public JPanel getRootComponent()
	{
		return rootComponent;
	}
	
	public void setTechnicians(final TechUser[] technicians)
	{
		// Changes to the list must happen on the event thread, so calls from other threads re-post
		// themselves there and return.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run()
				{
					setTechnicians(technicians);
				}
			});
			return;
		}
		
		// Updates the list in place inside a batch, with endBatch in a finally block. For example,
		// 5 current entries and 3 new ones remove indices 4 and 3 and then set 0 to 2. With 2
		// current entries and 4 new ones, 0 and 1 are set and two are appended.
		techniciansList.startBatch();
		try
		{
			int size = techniciansList.size();
			while (size > technicians.length)
				techniciansList.remove(--size);
			
			for (int i=0; i<technicians.length; i++)
			{
				TechUser tech = technicians[i];
				if (techniciansList.size() > i)
				{
					techniciansList.set(i, tech);
				}
				else
				{
					techniciansList.add(tech);
				}
			}
		}
		finally
		{
			techniciansList.endBatch();
		}
	}
	
	public TechUser[] getTechnicians()
	{
		return techniciansList.toArray(new TechUser[0]);
	}

	public void update(TechUser selectedTech)
	{
		techniciansList.notifyElementUpdate(selectedTech);
	}
	
	/**
	 * Turns each selected view row into its user through filterWrapper, and returns null instead
	 * of an empty array when nothing is selected.
	 */
	public TechUser[] getSelectedTechnicians()
	{
		ArrayList<TechUser> users = new ArrayList<>();
		for (int row : techniciansTable.getSelectedRows())
			users.add(filterWrapper.get(row));
		
		if (users.size() == 0) return null;
		return users.toArray(new TechUser[0]);
	}

	public void removeSelectedTechnicians()
	{
		TechUser[] users = getSelectedTechnicians();
		// A null result means no rows were selected.
		if (users == null) return;
		
		techniciansList.startBatch();
		try
		{
			techniciansList.removeAll(Arrays.asList(users));
		}
		finally
		{
			techniciansList.endBatch();
		}
	}
	
	/**
	 * Any source other than addTechnician is treated as the configure button, since these two are
	 * the only buttons this listener is added to.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == addTechnician)
		{
			if (selectionListener != null)
			{
				selectionListener.createNewTechnician();
			}
			else
			{
				// With no selection listener, as in main, a placeholder technician with a fixed id
				// is added straight to the list.
				int id = 10101;
				TechUser tech = new TechUser(id, "New Technician", "newtechnician", new LazyPassword(""), "", false, true, true);
				addNewTech(tech);
			}
		}
		else
		{
			JSmartPopupMenu menu = new JSmartPopupMenu();
			String text = Language.get("ADMIN_SHOW_ANONYMOUS");
			// The string is compared with its own key to detect a missing translation, and an
			// English label is used in that case.
			if (text.equals("ADMIN_SHOW_ANONYMOUS")) text = "Show Group Authenticated Users";
			
			JCheckBox showAnonymousTechnicians = new JCheckBox(text);
			showAnonymousTechnicians.setSelected(filterWrapper.isShowingAnonymousTechnicians());
			showAnonymousTechnicians.setIconTextGap(QuaneVikLookAndFeel.scale(15));
			showAnonymousTechnicians.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
			showAnonymousTechnicians.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e)
				{
					filterWrapper.showAnonymousTechnicians(showAnonymousTechnicians.isSelected());
				}
			});
			menu.add(showAnonymousTechnicians);
			// Opens the popup just below the button and shifts it left by the checkbox width, so
			// the popup's right edge meets the button's right edge.
			menu.show(configureButton, configureButton.getWidth() - showAnonymousTechnicians.getPreferredSize().width, configureButton.getHeight() + QuaneVikLookAndFeel.scale(2));
		}
	}
	
	public void addNewTech(TechUser tech)
	{
		techniciansList.add(tech);
		
		// The row is looked up after adding because sorting may place the new user at any index in
		// the filtered view.
		int row = filterWrapper.indexOf(tech);
		techniciansTable.getSelectionModel().setSelectionInterval(row, row);
		techniciansTable.scrollRectToVisible(new Rectangle(techniciansTable.getCellRect(row, 0, true)));
	}
	
	
	/**
	 * Row of group blobs that reuses its labels between calls and keeps each label's width for hit
	 * testing in getGroupAtX.
	 */
	private class GroupsPanel extends JPanel
	{
		private ArrayList<SummaryBlobLabel> labels = new ArrayList<>();
		private ArrayList<Integer> labelWidths = new ArrayList<>();
		private Color backgroundColour;
		
		public GroupsPanel()
		{
			super(new FlowLayout(FlowLayout.LEFT, QuaneVikLookAndFeel.scale(5), 0));
		}

		/**
		 * Picks the blob colour; the renderer passes true for users who are not anonymous and
		 * false for anonymous ones.
		 */
		public void setBlue(boolean blue)
		{
			if (blue)
			{
				backgroundColour = SHStyle.PANEL_BACKGROUND_BLUE;
			}
			else
			{
				backgroundColour = SHStyle.PANEL_BACKGROUND_GREEN;
			}
		}
		
		/**
		 * Creates a label only when the index reaches the current count, so labels grow as needed
		 * and are never removed. Labels beyond the group count are hidden and their widths set to
		 * 0, which keeps getGroupAtX from hitting them.
		 */
		public void setTechGroups(TechGroup[] groups)
		{
			for (int i=0; i<groups.length; i++)
			{
				SummaryBlobLabel label;
				
				if (i == labels.size())
				{
					label = new SummaryBlobLabel("", null, backgroundColour);
					label.setBuffer(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(3));
					labels.add(label);
					add(label);
					labelWidths.add(0);
				}
				else
				{
					label = labels.get(i);
				}
				
				label.setColor(backgroundColour);
				label.setBackground(getBackground());
				label.setText(groups[i].toString());
				labelWidths.set(i, label.getPreferredSize().width);
				
				label.setVisible(true);
			}
			
			for (int i=groups.length; i<labels.size(); i++)
			{
				labels.get(i).setVisible(false);
				labelWidths.set(i, 0);
			}
		}
		
		/**
		 * Walks the stored widths from the left and returns the index of the label whose span
		 * contains x. For widths 40 and 30, x=50 is past the first label at 40 and inside the
		 * second (40 to 70), so it returns 1. Points exactly on a boundary, x=0 among them, return
		 * -1 because the comparisons are strict.
		 */
		public int getGroupAtX(int x)
		{
			if (x < 0) return -1;
			
			int left = 0;
			for (int i=0; i<labelWidths.size(); i++)
			{
				if (left < x && left + labelWidths.get(i) > x) return i;
				left += labelWidths.get(i);
			}
			
			return -1;
		}
	}
	
	/**
	 * A single renderer is shared by every cell, so columns 3 to 5 set or clear the icon each
	 * time, and the default case clears it for the text columns.
	 */
	class TechTableRenderer extends DefaultTableCellRenderer
	{
		GroupsPanel panel = new GroupsPanel();
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			switch (column)
			{
				case 2:
					// Columns 2 to 5 expect the whole TechUser as the cell value and cast it
					// directly.
					TechUser user = (TechUser) value;
					TechGroup[] groups = user.getGroups();
					if (groups != null && groups.length > 0)
					{
						panel.setBlue(!user.isAnonymous());
						panel.setBackground(label.getBackground());
						panel.setTechGroups(groups);
						// When the user has groups, the blob panel is returned in place of the
						// label, taking the label's background so selection colours still show.
						return panel;
					}
					
					setText("");
					break;
					
				case 3:
					label.setText("");
					user = (TechUser) value;
					if (!user.isAccountEnabled()) label.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/lock.svg,16"));
					else label.setIcon(null);
					break;
					
				case 4:
					label.setText("");
					user = (TechUser) value;
					if (user.allowLocallyAuthenticatedLogins()) label.setIcon(ImageLoader.getImageIconDisabled("images/svg/security/key.svg,16"));
					else label.setIcon(null);
					break;
					
				case 5:
					label.setText("");
					user = (TechUser) value;
					if (user.isForAppProfilesOnly()) label.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/cube.svg,16"));
					else label.setIcon(null);
					break;
					
				default:
					setIcon(null);
					break;
			}
			
			return label;
		}
	}
	
	/**
	 * Test harness that fills a frame with five random technicians and, after two seconds, pushes
	 * a renamed first user back through setTechnicians from the main thread.
	 */
	public static void main(String[] args) throws InterruptedException, IOException
	{
		Language.loadTranslations();
		
		String[] groups = new String[]{"Group A", "Group B", "Group C", "All technicians, Administrators"};
		String[] firstNames = new String[]{"George", "Antony", "Wayne", "Maria", "Raphael", "Leonardo", "Chris", "Janine"};
		String[] lastNames = new String[]{"Christelis", "Miguel", "Davidson", "Rupert", "Turtle", "da Vinci", "Telis", "Joseph"};
		
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		TechTable table = new TechTable(null);
		// Swaps the sort to use the number before the first '-' in displayName, so "3-Maria
		// Rupert" sorts as 3.
		table.sortWrapper.setComparator(new Comparator<TechUser>(){
				public int compare(TechUser o1, TechUser o2)
				{
					int oo1 = Integer.parseInt(o1.displayName.substring(0, o1.displayName.indexOf('-')));
					int oo2 = Integer.parseInt(o2.displayName.substring(0, o2.displayName.indexOf('-')));
					return DataUtil.compare(oo1, oo2);
				}
			});
		frame.getContentPane().add(table.rootComponent);
		frame.setVisible(true);
		
		ArrayList<TechUser> allUsers = new ArrayList<>();
		
		boolean allowAnonymous = true;
		Random r = new Random();
		for (int i=0; i<5; i++)
		{
			String first = firstNames[r.nextInt(firstNames.length)];
			String last = lastNames[r.nextInt(lastNames.length)];
			
			TechUser user = new TechUser(100 + i, i + "-" + first + " " + last, i + "-" + (first + "." + last).toLowerCase(), new LazyPassword("xxxxxx"), first + "." + last + "@mail.example", allowAnonymous ? i % 2 == 0 : false, r.nextInt(5) > 0, r.nextInt(10) > 0);
			if (r.nextInt(10) == 1) user.setIsForAppProfilesOnly(true);
			
			if (r.nextBoolean())
			{
				// Splitting on commas makes the last sample entry give two groups, the second one
				// keeping its leading space.
				String[] s = groups[r.nextInt(groups.length)].split("\\,");
				ArrayList<TechGroup> techGroups = new ArrayList<>();
				for (String group : s)
				{
					TechGroup g = new TechGroup(100, group);
					techGroups.add(g);
				}
				
				user.setGroups(techGroups.toArray(new TechGroup[0]));
			}
			
			table.techniciansList.add(user);
			
			allUsers.add(user);
		}
		
		Thread.sleep(2000);
		allUsers.get(0).setDefaultName("1-WOOOOOOOOOOOOT");
		table.setTechnicians(allUsers.toArray(new TechUser[0]));
	}
	
	/**
	 * Adds a switch for anonymous technicians in front of the base text filter. The switch starts
	 * false, so anonymous users are hidden until it is turned on.
	 */
	class TechFilterWrapper extends FilterWrapper<TechUser>
	{
		private boolean showAnonymousTechnicians;
		
		public TechFilterWrapper(EventList<TechUser> list) { super(list); }
		
		public void showAnonymousTechnicians(boolean show)
		{
			showAnonymousTechnicians = show;
			// Runs the filter again at once, so the view updates as soon as the checkbox is
			// toggled.
			doFilter();
		}
		
		public boolean isShowingAnonymousTechnicians()
		{
			return showAnonymousTechnicians;
		}

		@Override
		protected boolean isIncluded(TechUser object)
		{
			if (!showAnonymousTechnicians && object.isAnonymous()) return false;
			return super.isIncluded(object);
		}
	}
}
