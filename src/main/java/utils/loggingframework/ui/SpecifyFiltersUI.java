/*
 * Builds a Swing panel where the user either logs all events or only events that match a list of
 * filter rows; each row picks an event, a field or any field, a comparison and a text. setEvents
 * should run before rows are created, because each row builds its event and field choices from
 * selectedEvents when it is constructed. Edits inside a row, adding or removing a row, and clicks
 * on the two radio buttons all call the owner's actionListener, so the owner can recheck
 * isComplete. getFilters then turns the rows into LogFilter objects in list order.
 */
package utils.loggingframework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.SwingStyleInterface;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Listens to the two radio buttons itself, forwarding their clicks and then refreshing which
 * filter controls are enabled.
 */
public class SpecifyFiltersUI implements ActionListener {
	private GbPanel rootComponent = new GbPanel();
	private ResourceBundle bundle;
	private LogEvent [] selectedEvents;
	private JRadioButton noFilters;
	private JRadioButton selectedFilters;
	
	private GbPanel filterListPanel;
	private JButton newFilterButton;
	private ArrayList <FilterUI> filterUIList = new ArrayList <FilterUI>(); 
	private ActionListener actionListener;
	private SwingStyleInterface style;
	private GbPanel newFilterButtonPanel;
	
	public Component getRootComponent() {
		return rootComponent;
	}
	public SpecifyFiltersUI(ResourceBundle bundle, SwingStyleInterface style, ActionListener actionListener) {
		this.bundle = bundle;
		this.actionListener = actionListener;
		this.style = style;
		initUI();
	}
	/**
	 * An array equal element by element to the stored one is ignored. Otherwise the radios and
	 * existing rows are enabled only when the array is non-null and non-empty. Existing rows are
	 * only enabled or disabled here; their combo boxes keep the events they were built with.
	 */
	public void setEvents(LogEvent [] events) {
		if (selectedEvents != null && Arrays.equals(selectedEvents, events)) {
			return;
		}
		selectedEvents = events;
		boolean enabled = (selectedEvents == null || events.length == 0 ? false:true); 
		noFilters.setEnabled(enabled);
		selectedFilters.setEnabled(enabled);
		filterListPanel.setEnabled(enabled);
		for (int i = 0; i < filterUIList.size(); i++) {
			filterUIList.get(i).setEnabled(enabled);
		}
	}
	
	/**
	 * Rebuilds every row from the given filters and re-adds the add-button panel as the last
	 * component, which addFilterToListPanels relies on. A null or empty array selects the
	 * all-events radio and disables the add button; otherwise the filtered radio is selected.
	 * setSelected fires no action event, so the button state is set here directly.
	 */
	public void loadFromExistingFilters(LogFilter [] existingFilters) {
		filterListPanel.removeAll();
		filterUIList.clear();
		int Y = 0;
		if (existingFilters != null) {
			for (int i = 0; i < existingFilters.length; i++) {
				LogFilter filter = existingFilters[i];
				FilterUI ui = new FilterUI(filter);
				filterUIList.add(ui);
				// Row i goes in grid row i, and the button panel takes the next row below the last
				// filter.
				filterListPanel.add(ui.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			}
		}
		filterListPanel.add(newFilterButtonPanel, 0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		if (existingFilters == null || existingFilters.length == 0) {
			noFilters.setSelected(true);
			newFilterButton.setEnabled(false);
		} else {
			selectedFilters.setSelected(true);
			newFilterButton.setEnabled(true);
		}
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	/**
	 * Driven only by the filtered radio: when it is off, the list, the add button and every row's
	 * controls are disabled.
	 */
	public void updateEnabled() {
		boolean filtersEnabled = selectedFilters.isSelected();
		filterListPanel.setEnabled(filtersEnabled);
		newFilterButton.setEnabled(filtersEnabled);
		for (int i = 0; i < filterUIList.size(); i++) {
			filterUIList.get(i).setEnabled(filtersEnabled);
		}
	}
	
	/**
	 * False before the radios exist. The all-events choice is always complete. Filtered mode needs
	 * at least one row and a non-blank text in every row; for example, two rows where one holds
	 * only spaces give false.
	 */
	public boolean isComplete() {
		if (noFilters == null) {
			return false;
		} else if (noFilters.isSelected()) {
			return true;
		}
		if (filterUIList.size() == 0) {
			return false;
		}
		for (int i = 0; i < filterUIList.size(); i++) {
			FilterUI ui = filterUIList.get(i);
			if (!ui.isComplete()) {
				return false;
			}
		}
		return true;
	}
	
	private void initUI() {
		noFilters = new JRadioButton(bundle.getString("LOGGING_INCLUDE_ALL_EVENTS"));
		selectedFilters = new JRadioButton(bundle.getString("LOGGING_INCLUDE_FILTERED_EVENTS"));
		// Both radios start disabled and are enabled by setEvents once a non-empty event array
		// arrives.
		noFilters.setEnabled(false);
		selectedFilters.setEnabled(false);
		ButtonGroup group = new ButtonGroup();
		group.add(noFilters);
		group.add(selectedFilters);
		filterListPanel = new GbPanel();
		filterListPanel.setBackground(UIManager.getColor("TextField.background"));
		JScrollPane sp = new JScrollPane(filterListPanel);
		sp.setBackground(UIManager.getColor("TextField.background"));
		newFilterButtonPanel = new GbPanel();
		newFilterButtonPanel.setBackground(UIManager.getColor("TextField.background"));
		newFilterButton = new JButton(bundle.getString("LOGGING_ADD_FILTER"));
		newFilterButton.setEnabled(false);
		Font smallFont = SHStyle.smallerFont;
		newFilterButton.setFont(smallFont);
		newFilterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A blank filter with a null argument; the new row reads its initial selections
				// from it.
				LogFilter filter = new LogFilter(null);
				addFilterToListPanels(filter);
				filterListPanel.revalidate();
				filterListPanel.repaint();
				// The owner is notified with a null event so it can recheck completeness after the
				// row count changes.
				actionListener.actionPerformed(null);
			}
		});
		GbPanel paddy2 = new GbPanel();
		paddy2.setBackground(UIManager.getColor("TextField.background"));
		newFilterButtonPanel.add(newFilterButton, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,5));
		newFilterButtonPanel.add(paddy2, 0, 1, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		// The button panel's large vertical weight makes it absorb spare height, keeping the
		// filter rows packed at the top. loadFromExistingFilters replaces this placement.
		filterListPanel.add(newFilterButtonPanel, 0, 3, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		int Y = 0;
		rootComponent.add(noFilters, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(selectedFilters,0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(sp, 0, Y++, 1, 1, 1, 10000, GridBagConstraints.WEST, GridBagConstraints.BOTH);
	
		noFilters.addActionListener(this);
		selectedFilters.addActionListener(this);
	}
	
	/**
	 * The last component of filterListPanel must be the add-button panel. It is taken out, all
	 * rows are re-added in list order, and the panel is put back so the button stays at the bottom.
	 * Each row uses its index in filterUIList as its grid row, and the button panel goes below them.
	 */
	private void addFilterToListPanels(LogFilter filter) {
		Component paddy = filterListPanel.getComponent(filterListPanel.getComponentCount() - 1);
		filterListPanel.removeAll();
		FilterUI ui = new FilterUI(filter);
		filterUIList.add(ui);
		for (int i = 0; i < filterUIList.size(); i++) {
			filterListPanel.add(filterUIList.get(i).getRootComponent(), 0, i, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		}
		// The button panel is re-added after the rows, restoring the rule that it is the panel's
		// last component.
		filterListPanel.add(paddy, 0, filterUIList.size(), 1, 1, 1, 10000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}
	
	/**
	 * The removal is queued with invokeLater, so it runs on the event thread after the current
	 * event, such as the row's own mouse click, has finished. Remaining rows keep their grid
	 * indexes; GridBagLayout closes the gap.
	 */
	public void removeFilter(final FilterUI filterUI) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				filterUIList.remove(filterUI);
				filterListPanel.remove(filterUI.getRootComponent());
				filterListPanel.revalidate();
				filterListPanel.repaint();
				actionListener.actionPerformed(null);
			}
		});
	}
	
	/**
	 * One filter row laid out left to right: label, event, label, field, comparison, text and
	 * delete icon.
	 */
	public class FilterUI implements ActionListener {
		private GbPanel filterRoot = new GbPanel(new ScaledInsets(3,3,3,3));
		private SHComboBox actionBox;
		private SHComboBox eventsBox;
		private SHComboBox fieldBox;
		private JTextField actionTextField = new JTextField();
		private JLabel deleteLabel;
		private boolean loading = false;
		
		public Component getRootComponent() {
			return filterRoot;
		}
		public void setEnabled(boolean enabled) {
			actionBox.setEnabled(enabled);
			eventsBox.setEnabled(enabled);
			fieldBox.setEnabled(enabled);
			actionTextField.setEnabled(enabled);
			deleteLabel.setEnabled(enabled);
		}
		public boolean isComplete() {
			return actionTextField.getText().trim().length() > 0;
		}
		public FilterUI(LogFilter filter) {
			initUI(filter);
		}
		
		private void initUI(LogFilter initFilter) {
			filterRoot.setBackground(Color.WHITE);
			JLabel includeLabel = new JLabel(bundle.getString("LOG"));
			JLabel eventsIfLabel = new JLabel(bundle.getString("IF"));
			// The position in this list is the stored check action. getFilter saves
			// getSelectedIndex and loadFromFilter restores by index, so reordering these entries
			// changes the meaning of saved filters.
			actionBox = new SHComboBox(new Object [] {
					bundle.getString("EQUALS"),
					bundle.getString("NOT_EQUALS"),
					bundle.getString("CONTAINS"),
					bundle.getString("DOES_NOT_CONTAIN"),
					bundle.getString("IS_LESS_THAN"),
					bundle.getString("IS_GREATER_THAN")}
			);
			makeNaked(actionBox);
			eventsBox = new SHComboBox(selectedEvents);
			makeNaked(eventsBox);
			// Index 0 of the field box is the any-field entry and the common variable names
			// follow, shifted by one. For example, names {a, b} become [any field, a, b], and
			// getFilter treats index 0 as checking all fields.
			String [] commonVariableNames = VariableUtil.getCommonVariableNames(selectedEvents);
			String [] variablesPlusAll = new String [commonVariableNames.length + 1];
			variablesPlusAll[0] = bundle.getString("ANY_FIELD");
			System.arraycopy(commonVariableNames, 0, variablesPlusAll, 1, commonVariableNames.length);
			fieldBox = new SHComboBox(variablesPlusAll);
			makeNaked(fieldBox);
			eventsBox.addActionListener(this);
			actionBox.addActionListener(this);
			fieldBox.addActionListener(this);
			// The delete icon shows its disabled image until the pointer hovers over it, when the
			// normal image and a hand cursor appear.
			deleteLabel = new JLabel(style.getDisabledImageIcon("images/16/general/cross.png"));
			
			deleteLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					deleteFilter();
				}
				public void mouseEntered(MouseEvent e) {
					deleteLabel.setIcon(style.getImageIcon("images/16/general/cross.png"));
					deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				public void mouseExited(MouseEvent e) {
					deleteLabel.setIcon(style.getDisabledImageIcon("images/16/general/cross.png"));
					deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
			
			int X = 0;
			filterRoot.add(includeLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			filterRoot.add(eventsBox, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			filterRoot.add(eventsIfLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			filterRoot.add(fieldBox, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			filterRoot.add(actionBox, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			filterRoot.add(actionTextField, X++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			filterRoot.add(deleteLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			// The filter is loaded after the combo listeners are attached, so the loading flag is
			// what keeps these selections from notifying the owner.
			loadFromFilter(initFilter);
			
			actionTextField.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					// Each released key notifies the owner, so completeness follows typing in the
					// text field.
					if (!loading) {
						actionListener.actionPerformed(null);
					}
				}
			});
			
			Font smallFont = SHStyle.smallerFont;
			includeLabel.setFont(smallFont);
			eventsIfLabel.setFont(smallFont);
			fieldBox.setFont(smallFont);
			eventsBox.setFont(smallFont);
			actionBox.setFont(smallFont);
			actionTextField.setFont(smallFont);
		}
		
		private void deleteFilter() {
			removeFilter(this);
		}
		
		/**
		 * The loading flag is set around all selections and reset in finally, even if a setter
		 * throws. An event ID not found in selectedEvents leaves the event box at its default
		 * first entry.
		 */
		private void loadFromFilter(LogFilter initFilter) {
			try {
				loading = true;
				// The saved check action is used directly as an index into the comparison list
				// above.
				actionBox.setSelectedIndex(initFilter.getCheckAction());
				String eventIDToFilter = initFilter.getLogEventIDToFilter();
				if (eventIDToFilter != null) {
					// check this ID exists in our set of choices
					for (int i = 0; i < selectedEvents.length; i++) {
						if (eventIDToFilter.equals(selectedEvents[i].getID())) {
							eventsBox.setSelectedIndex(i);
							break;
						}
					}
				}
				if (initFilter.isCheckAllFields()) {
					fieldBox.setSelectedIndex(0);
				} else {
					fieldBox.setSelectedItem(initFilter.getFieldNameToFilter());
				}
				actionTextField.setText(initFilter.getCheckActionText());
			} finally {
				loading = false;
			}
		}
		
		private void makeNaked(JComboBox box) {
			box.putClientProperty("NAKED", "YES");
		}
		
		/**
		 * Index 0 of the field box gives a filter that checks all fields with a null field name.
		 * Any other index stores the selected variable name.
		 */
		public LogFilter getFilter() {
			LogEvent selectedEvent = (LogEvent) eventsBox.getSelectedItem();
			if (fieldBox.getSelectedIndex() == 0) {
				return new LogFilter(selectedEvent.getID(), true, null, actionBox.getSelectedIndex(), actionTextField.getText());
			} else {
				return new LogFilter(selectedEvent.getID(), false, fieldBox.getSelectedItem().toString(), actionBox.getSelectedIndex(), actionTextField.getText());
			}
		}
		/**
		 * Combo box changes notify the owner, except while loadFromFilter is filling the row.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!loading) {
				actionListener.actionPerformed(null);
			}
		}
	}
	/**
	 * All-events mode returns an empty array, not null. Otherwise one filter is returned per row,
	 * in the order the rows were added.
	 */
	public LogFilter [] getFilters() {
		if (noFilters.isSelected()) {
			return new LogFilter [] {};
		} else {
			LogFilter allFilters [] = new LogFilter[filterUIList.size()];
			for (int i = 0; i < filterUIList.size(); i++) {
				allFilters[i] = filterUIList.get(i).getFilter();
			}
			return allFilters;
		}
	}
	/**
	 * The owner is notified first; the enabled state of the filter controls is refreshed
	 * afterwards.
	 */
	public void actionPerformed(ActionEvent e) {
		actionListener.actionPerformed(e);
		updateEnabled();
	}
}
