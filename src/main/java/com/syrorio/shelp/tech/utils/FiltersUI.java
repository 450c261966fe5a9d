/*
 * Edits a list of filter rows whose order the user can change by dragging, and reports each edit
 * through FilterListener. Each FilterUI row is built from a Filter and holds a show/hide choice, a
 * field, a match action and a text. A later call to getFilter turns the row's current control
 * state back into a new Filter. isRemoteAccess chooses MachineFilter with four fixed fields, or
 * CustomerFilter with the detail keys followed by four fixed fields. filterUIList and the panel
 * list of filterListPanel are changed together, and getFilters reads the panel list for display
 * order. setDetailKeys must come before rows are created, because each row builds its field list
 * from detailKeys once.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.swing.components.SHComboBox;
import utils.swing.components.reorderablepanel.ReorderablePanel;
import utils.swing.components.reorderablepanel.ReorderablePanelList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class FiltersUI {

	public Component getRootComponent() {
		return rootComponent;
	}

	public FiltersUI(FilterListener filterListener, boolean isRemoteAccess) {
		this.isRemoteAccess = isRemoteAccess;
		this.filterListener = filterListener;
		initUI();
	}
	/**
	 * Test harness: loads the German bundle so the German row layout is used, and passes a null
	 * listener, which every notification path checks for.
	 */
	public static void main(String[] args) throws IOException {

		SafeResourceBundle.loadTestBundle("de");

		QuaneVikFrame testFrame = QuaneVikFrame.getTestFrame();
		FiltersUI ui = new FiltersUI(null,true);
		
		ui.setDetailKeys(new String[] {"Name", "Doodad"});
		ui.setExistingFilters(null);
		
		testFrame.getContentPane().add(ui.getRootComponent());
		testFrame.setVisible(true);
	}

	/**
	 * Only rows created after this call list the new keys, while getFieldKeyForIndex reads the
	 * current array.
	 */
	public void setDetailKeys(String[] keys) {
		detailKeys = keys;
	}
	
	/**
	 * The clear does not relayout, and only the last added row triggers one; the relayout at the
	 * end still runs for null or empty input, so the cleared list is redrawn.
	 */
	public void setExistingFilters(Filter[] existingFilters) {
		clearFilters(false);
		this.existingFilters = existingFilters;
		if (existingFilters != null) {
			for (int i = 0; i < existingFilters.length; i++) {
				Filter filter = existingFilters[i];
				addFilterToListPanels(filter, i == existingFilters.length - 1);
			}
		}
		filterListPanel.relayout();
	}

	/**
	 * An empty list counts as complete; otherwise the first row with blank (whitespace-only) text
	 * makes the result false.
	 */
	public boolean isComplete() {
		if (filterUIList.size() == 0) {
			return true;
		} else {

			for (int i = 0; i < filterUIList.size(); i++) {
				FilterUI ui = filterUIList.get(i);
				if (!ui.isComplete()) {
					return false;
				}
			}
			return true;
		}
	}
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private Filter[] existingFilters;
	private ReorderablePanelList filterListPanel;
	private JButton newFilterButton;
	/**
	 * Rows in the order they were added; used for completeness and enabling, while display order
	 * comes from filterListPanel.
	 */
	private ArrayList<FilterUI> filterUIList = new ArrayList<FilterUI>();

	private FilterListener filterListener;

	private boolean isRemoteAccess;

	/**
	 * Starts empty, so a customer row built before setDetailKeys lists only the four fixed fields.
	 */
	private String[] detailKeys = new String[0];

	private void initUI() {
		filterListPanel = new ReorderablePanelList();
		filterListPanel.setBackground(UIManager.getColor("TextField.background"));
		JScrollPane sp = new JScrollPane(filterListPanel);
		sp.setBackground(UIManager.getColor("TextField.background"));
		
		JPanel southPanel = new JPanel(new FlowLayout());
		newFilterButton = new JButton(Language.get("LOGGING_ADD_FILTER"));
		newFilterButton.setEnabled(false);
		Font smallFont = SHStyle.smallerFont;
		newFilterButton.setFont(smallFont);
		newFilterButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				Filter filter;
				if (isRemoteAccess) {
					filter = new MachineFilter();
				} else {
					filter = new CustomerFilter();
				}

				// The new filter's default values are loaded into the row, and the list is relaid
				// out at once.
				addFilterToListPanels(filter, true);
			}
		});
		southPanel.setBackground(Color.white);
		southPanel.add(newFilterButton);

		rootComponent.add(sp, BorderLayout.CENTER);
		rootComponent.add(southPanel,BorderLayout.SOUTH);
		
		// The outer panel takes the scroll pane's border and the scroll pane gets an empty one, so
		// a single outline surrounds both the list and the button strip.
		rootComponent.setBorder(sp.getBorder());
		sp.setBorder(SHBorderFactory.createEmptyBorder());
		newFilterButton.setEnabled(true);
	}

	private void clearFilters(boolean relayout) {
		filterUIList.clear();
		filterListPanel.getReorderablePanels().clear();
		if (relayout) filterListPanel.relayout();
	}

	private void addFilterToListPanels(Filter filter, boolean relayout) {
		FilterUI ui = new FilterUI(filter);
		filterUIList.add(ui);
		// The row is given the list's drop listener so it can be dragged to a new position.
		ui.setDragDropListener(filterListPanel.demoPanelDropTargetListener);
		filterListPanel.getReorderablePanels().add(ui);
		if (relayout) filterListPanel.relayout();
	}

	/**
	 * The work runs later on the event dispatch thread, after the current event has been handled.
	 * The listener receives the removed row's last filter state.
	 */
	public void removeFilter(final FilterUI filterUI) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				filterUIList.remove(filterUI);
				filterListPanel.getReorderablePanels().remove(filterUI);
				filterListPanel.relayout();
				if (filterListener != null) {
					filterListener.filterChanged(filterUI.getFilter());
				}
			}
		});
	}

	public class FilterUI extends ReorderablePanel implements KeyListener, ActionListener {

		private GbPanel filterRoot = new GbPanel(new ScaledInsets(3,3,3,3));
		private SHComboBox actionBox;
		private SHComboBox fieldBox;
		private SHComboBox showHideBox;
		private JTextField actionTextField = new JTextField();
		private JLabel deleteLabel;
		/**
		 * True while loadFromFilter sets the controls, so that the action and key handlers don't
		 * report those changes as edits.
		 */
		private boolean loading;

		public FilterUI(Filter initFilter) {
			initUI(initFilter);		
			setLayout(new GridLayout(1, 1));
			add(filterRoot);
		}

		/**
		 * Maps a filter field key to a combo index, the reverse of getFieldKeyForIndex. With
		 * detailKeys {"Name","Doodad"} (N=2), "Filter_URL" selects 3, "Doodad" selects 1, and null
		 * or an unknown key selects 5, which is any details. In remote mode, null or an unknown
		 * key selects 3.
		 */
		private void selectFieldForKey(String key) {
			
			if (isRemoteAccess) {
				
				if (key == null) {
					fieldBox.setSelectedIndex(3);
				} else if (key.equals(MachineFilter.FIELD_NAME)) {
					fieldBox.setSelectedIndex(0);
				} else if (key.equals(MachineFilter.FIELD_GROUP)) {
					fieldBox.setSelectedIndex(1);
				} else if (key.equals(MachineFilter.FIELD_ANCESTOR)) {
					fieldBox.setSelectedIndex(2);
				} else if (key.equals(MachineFilter.FIELD_DETAILS)) {
					fieldBox.setSelectedIndex(3);
				} else {
					fieldBox.setSelectedIndex(3);
				}		

			} else {
				// customer access..
				
				if (key == null) {
					fieldBox.setSelectedIndex(detailKeys.length + 3);
				} else if (key.equals("Filter_Country")) {
					fieldBox.setSelectedIndex(detailKeys.length + 0);
				} else if (key.equals("Filter_URL")) {
					fieldBox.setSelectedIndex(detailKeys.length + 1);
				} else if (key.equals("Filter_Domain")) {
					fieldBox.setSelectedIndex(detailKeys.length + 2);
				} else if (key.equals("Filter_Details")) {
					fieldBox.setSelectedIndex(detailKeys.length + 3);
				} else {
					for (int i = 0; i < detailKeys.length; i++) {
						if (detailKeys[i].equals(key)) {
							fieldBox.setSelectedIndex(i);
							return;
						}
					}
					fieldBox.setSelectedIndex(detailKeys.length + 3);
				}
			}
		}

		/**
		 * For customer rows, indices below N are detail keys and the rest are shifted down by N.
		 * With N=2, index 4 gives 4-2=2, which is "Filter_Domain". Any index past the fixed four
		 * gives the details field.
		 */
		private String getFieldKeyForIndex(int index) {

			if (isRemoteAccess) {
				switch(index) {
				case 0:
					return MachineFilter.FIELD_NAME;
				case 1:
					return MachineFilter.FIELD_GROUP;
				case 2:
					return MachineFilter.FIELD_ANCESTOR;
				case 3:
					return MachineFilter.FIELD_DETAILS;
				default:
					return MachineFilter.FIELD_DETAILS;
				}
			} else {
				if (index >= detailKeys.length) {
					index -= detailKeys.length;
					
					switch(index) {
					case 0:
						return "Filter_Country";
					case 1:
						return "Filter_URL";
					case 2:
						return "Filter_Domain";
					case 3:
						return "Filter_Details";
					default:
						return "Filter_Details";
					}
				} else {
					return detailKeys[index];
				}
			}
		}
		
		private void initUI(Filter initFilter) {
			filterRoot.setBackground(Color.WHITE);
			// Needs Language.DEFLANG_ID to be non-null. German splits the sentence label in two
			// around the show/hide box and puts the text field before the action box.
			boolean isGerman = Language.DEFLANG_ID.equalsIgnoreCase("de");
			JLabel primaryLabel;
			JLabel secondaryLabel = null;
			if (!isGerman) {
				
				if (isRemoteAccess) {
					primaryLabel = new JLabel(Language.get("FILTERS_MACHINE"));
				} else {
					primaryLabel = new JLabel(Language.get("FILTERS_CUSTOMER"));
				}
			} else {
				if (isRemoteAccess) {
				
					primaryLabel = new JLabel(Language.get("FILTERS_MACHINE_1"));
					secondaryLabel = new JLabel(Language.get("FILTERS_MACHINE_2"));
				} else {

					primaryLabel = new JLabel(Language.get("FILTERS_CUSTOMER_1"));
					secondaryLabel = new JLabel(Language.get("FILTERS_CUSTOMER_2"));
				}
			}
			// The order of these entries is the numeric check action: loadFromFilter uses
			// getCheckAction as the index, and getFilter stores the selected index back.
			actionBox = new SHComboBox(new Object[] {Language.get("EQUALS"), Language.get("NOT_EQUALS"), Language.get("CONTAINS"), Language.get("DOES_NOT_CONTAIN"), Language.get("MATCHES") });
			makeNaked(actionBox);		
			if (isGerman) {
				showHideBox = new SHComboBox(new Object[] {getShowText().toLowerCase(), getHideText().toLowerCase()});
			} else {
				showHideBox = new SHComboBox(new Object[] {getShowText(), getHideText()});
			}
			makeNaked(showHideBox);		
	
			String[] variablesPlusAll;
			if (isRemoteAccess) {
				// 0 name
				// 1 group
				// 2 ancestor
				// 3 any details
				variablesPlusAll = new String[4];
				variablesPlusAll[0] = Language.get("NAME").toLowerCase();
				variablesPlusAll[1] = Language.get("GROUP").toLowerCase();
				variablesPlusAll[2] = Language.get("ANCESTOR_GROUP").toLowerCase();
				variablesPlusAll[3] = Language.get("ANY_DETAILS").toLowerCase();
			} else {
				// 0 to N-1 detail keys
				// N country
				// N + 1 url
				// N + 2 domain
				// N + 3 any details
				int length = detailKeys.length + 4;
				// With N=2 the array has 6 entries: indices 0-1 for detail keys and 2-5 for
				// country, URL, domain and any details.
				variablesPlusAll = new String[length];
				for (int i = 0; i < detailKeys.length; i++) {
					variablesPlusAll[i] = detailKeys[i].toLowerCase();
				}
				variablesPlusAll[length-4] = Language.get("COUNTRY").toLowerCase();
				variablesPlusAll[length-3] = Language.get("CONNECT_URL").toLowerCase();
				variablesPlusAll[length-2] = Language.get("CONNECT_DOMAIN").toLowerCase();
				variablesPlusAll[length-1] = Language.get("ANY_DETAILS").toLowerCase();
			}
			
			fieldBox = new SHComboBox(variablesPlusAll);
			makeNaked(fieldBox);		
			deleteLabel = new JLabel();
			// The remove icon is shown dimmed until the pointer hovers over it.
			deleteLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/remove.svg,16"));
			deleteLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Clicks are ignored while the row is disabled through setEnabled.
					if (deleteLabel.isEnabled()) {
						deleteFilter();
					}
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					deleteLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
					deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				@Override
				public void mouseExited(MouseEvent e) {
					deleteLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/remove.svg,16"));
					deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});

			// Column counter for the grid; only the text field has weightx 1, so it takes all
			// extra width.
			int X = 0;
			if (!isGerman) {
				filterRoot.add(showHideBox, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(primaryLabel, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(fieldBox,X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(actionBox,X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(actionTextField,X++, 0, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(deleteLabel, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			} else {
				filterRoot.add(primaryLabel, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(showHideBox, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				if (secondaryLabel != null) filterRoot.add(secondaryLabel, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(fieldBox,X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(actionTextField,X++, 0, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(actionBox,X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				filterRoot.add(deleteLabel, X++, 0, 1, 1, 0,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			}

			
			// Loading happens before any listener is attached, so the initial values never reach
			// filterListener.
			loadFromFilter(initFilter);
			
			actionTextField.addKeyListener(this);
			showHideBox.addActionListener(this);
			fieldBox.addActionListener(this);
			actionBox.addActionListener(this);
			Font smallFont = SHStyle.smallerFont;
			primaryLabel.setFont(smallFont);
			if (secondaryLabel != null) secondaryLabel.setFont(smallFont);
			fieldBox.setFont(smallFont);
			showHideBox.setFont(smallFont);
			actionBox.setFont(smallFont);
			actionTextField.setFont(smallFont);
		}

		/**
		 * Enables or disables the child controls only, without calling the panel's own setEnabled.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			actionBox.setEnabled(enabled);
			showHideBox.setEnabled(enabled);
			fieldBox.setEnabled(enabled);
			actionTextField.setEnabled(enabled);
			deleteLabel.setEnabled(enabled);
		}
		
		public boolean isComplete() {
			return (actionTextField.getText().trim().length() > 0);
		}

		private void deleteFilter() {
			removeFilter(this);
		}

		/**
		 * The finally block resets loading even if a setter throws; a show filter selects index 0,
		 * a hide filter index 1.
		 */
		private void loadFromFilter(Filter initFilter) {
			try {
				loading = true;
				actionBox.setSelectedIndex(initFilter.getCheckAction()); 
				selectFieldForKey(initFilter.getFieldNameToFilter());
				showHideBox.setSelectedIndex(initFilter.isShow() ? 0 : 1);
				actionTextField.setText(initFilter.getCheckActionText());
			} finally {
				loading = false;
			}
		}

		private void makeNaked(JComboBox box) {
			box.putClientProperty("NAKED", "YES");
		}

		public Filter getFilter() {
			
			// Each call builds a new filter from the controls; show/hide index 0 means show.
			if (isRemoteAccess) {
				return new MachineFilter(
						showHideBox.getSelectedIndex() == 0,
						getFieldKeyForIndex(fieldBox.getSelectedIndex()), 
						actionBox.getSelectedIndex(),
						actionTextField.getText());
			} else {
				return new CustomerFilter(
						showHideBox.getSelectedIndex() == 0,
						getFieldKeyForIndex(fieldBox.getSelectedIndex()),
						actionBox.getSelectedIndex(), 
						actionTextField.getText());
			}
		}
		
		/**
		 * Called for changes to any of the three combo boxes; each change sends a freshly built
		 * filter unless loading is set.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!loading) {
				if (filterListener != null) {
					filterListener.filterChanged(getFilter());
				}
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		/**
		 * Reacting on key release means the text field already contains the typed character when
		 * getFilter reads it.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
			if (!loading) {
				if (filterListener != null) {
					filterListener.filterChanged(getFilter());
				}
			}
		}
	}
	
	public interface FilterListener {
		public void filterChanged(Filter changedFilter);
	}
	
	/**
	 * The order follows the reorderable panels, which is the order the rows are shown in.
	 */
	public Filter[] getFilters() {
		// The array is sized from filterUIList but filled from the panel list; add, remove and
		// clear change both lists together, so their sizes agree.
		Filter[] allFilters = new Filter[filterUIList.size()];
		for (int i = 0; i < filterUIList.size(); i++) {
			FilterUI filterUI = (FilterUI) filterListPanel.getReorderablePanels().get(i);
			allFilters[i] = filterUI.getFilter(); 
		}
		return allFilters;
	}

	/**
	 * Protected so subclasses can supply other wording for the show/hide box, which initUI reads
	 * for each new row.
	 */
	protected String getHideText() {
		return Language.get("HIDE_COLUMN");
	}

	protected String getShowText() {
		return Language.get("SHOW_COLUMN");
	}

	/**
	 * Also enables or disables the list, the add button and each row's controls.
	 */
	public void setEnabled(boolean b) {
		rootComponent.setEnabled(b);
		if (filterListPanel != null) {
			filterListPanel.setEnabled(b);
			newFilterButton.setEnabled(b);
			for (int i = 0; i < filterUIList.size(); i++) {
				FilterUI filterUI = filterUIList.get(i);
				filterUI.setEnabled(b);
			}
		}
	}
}
