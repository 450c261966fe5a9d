/*
 * Lets a user choose technicians and groups in a glass dialog that shows a check box per row,
 * separator rows between sections and a search field that filters rows by text. A background
 * thread fills the shared optionList from the TechClient once showDialog is called, and the Swing
 * list reads that list through a filtering wrapper and a list model. The all-technicians row is a
 * special group row whose check state also sets allTechniciansSelected, which the click handler
 * and the renderer read to lock every other row. Callers read the choices back through the
 * getters, which scan optionList for checked rows.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechGroup;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

import testing.classes.access.AccessPanelTester;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class TechnicianPicker
extends OKCancelDialogPanel
implements MessageFieldHandler.FilterListener {
	/**
	 * Holds every row, separators included; the getters scan it directly, while optionWrapper
	 * filters it for display.
	 */
	private SimpleList<OptionWrapper> optionList;
	private JPanel rootComponent;
	private JList optionJList;
	private SimpleListModel<OptionWrapper> optionListModel;
	private JSearchTextField filterField;
	private FilterWrapper<OptionWrapper> optionWrapper;
	/**
	 * True while the all-technicians row is checked; while set, clicks on any other row leave it
	 * unchanged and the renderer draws it disabled.
	 */
	private boolean allTechniciansSelected = false;
	/**
	 * Shared by every picker; rows are matched against it by reference, not by ID.
	 */
	private static final TransientTechGroup ALL_TECHS = new TransientTechGroup(-1, Language.get("ALL_TECHNICIANS"));
	/**
	 * Read by the loader thread when it runs, so it only takes effect if set before showDialog.
	 */
	private boolean allowAllTechnicians = true;
	private QueryServerForTechs loader;

	public TechnicianPicker(TechClient techClient, boolean notifyAll) {
		this(techClient, notifyAll, null, null);
	}

	public TechnicianPicker(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs) {
		this(techClient, false, selectedTechIDs, selectedGroupIDs);
	}

	/**
	 * With notifyAll true, only the all-technicians row starts checked, whatever the ID arrays
	 * hold.
	 */
	private TechnicianPicker(TechClient techClient, boolean notifyAll, int[] selectedTechIDs, int[] selectedGroupIDs) {
		super(Language.get("CLOSE"));
		JPanel contentPanel = this.getContentPanel();
		contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 300)));
		FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		this.setContent(panel);
		this.allTechniciansSelected = notifyAll;
		// The loader thread starts when the dialog is shown, after the caller's settings such as
		// setAllowAllTechnicians, and fills optionList in the background, so the list is empty
		// until then.
		this.loader = new QueryServerForTechs(techClient, selectedTechIDs, selectedGroupIDs, notifyAll);
	}

	public void showDialog(RootPaneContainer rootPane) {
		showDialog(rootPane, Language.get("TECHNICIAN_PICKER_TITLE"));
	}

	public void showDialog(RootPaneContainer rootPane, String title) {
		AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rootPane, 500, this);
		abstractGlassDialog.setTitle(title);
		this.loader.start();
		abstractGlassDialog.showDialog();
	}

	public void setAllowAllTechnicians(boolean allowAllTechnicians) {
		this.allowAllTechnicians = allowAllTechnicians;
	}

	/**
	 * Base row type; selected is the check-box state that the renderer and every getter read.
	 */
	class OptionWrapper {
		boolean selected;

		OptionWrapper() {
		}
	}

	/** Separator row drawn between the sections of the list. */
	class LineOption extends OptionWrapper {
		LineOption() {
		}
	}

	class TechOption extends OptionWrapper {
		TransientTechUser techUser;

		public TechOption(TransientTechUser techUser, boolean selected) {
			this.selected = selected;
			this.techUser = techUser;
		}

		@Override
		public String toString() {
			String displayName = this.techUser.displayName;
			// Falls back to the login name when the display name is null or empty, so a user with
			// display name "" is listed and filtered by username.
			return displayName != null && displayName.length() != 0 ? displayName : this.techUser.username;
		}
	}

	class GroupOption extends OptionWrapper {
		TransientTechGroup group;

		public GroupOption(TransientTechGroup group, boolean selected) {
			this.selected = selected;
			this.group = group;
		}

		@Override
		public String toString() {
			return this.group.name;
		}
	}

	/**
	 * Two rows of the same class compare by their text. A GroupOption sorts after a row of any
	 * other class, and a separator row sorts before a technician row.
	 */
	class TechGroupComparator
	implements Comparator<OptionWrapper> {
		TechGroupComparator() {
		}

		@Override
		public int compare(OptionWrapper o1, OptionWrapper o2) {
			// For example, two TechOption rows compare with String.compareTo, which is
			// case-sensitive, so "Zed" comes before "ana".
			if (o1.getClass() == o2.getClass()) {
				return o1.toString().compareTo(o2.toString());
			}
			if (o1 instanceof GroupOption) {
				return 1;
			}
			if (o2 instanceof GroupOption) {
				return -1;
			}
			return o1 instanceof LineOption ? -1 : 1;
		}
	}

	protected JPanel getContentPanel() {
		this.rootComponent = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
		this.rootComponent.setBackground(Color.white);
		this.optionList = new SimpleList(new TechGroupComparator());
		// Wraps optionList so the list model only sees rows that match the text given to
		// setFilter.
		this.optionWrapper = new FilterWrapper(this.optionList){

			// separator rows are never filtered out
			@Override
			protected boolean isIncluded(Object object) {
				if (object instanceof LineOption) {
					return true;
				}
				return super.isIncluded(object);
			}
		};
		this.optionJList = new JList<Object>();
		this.optionJList.setCellRenderer(new PickerListCellRenderer());
		// Single selection. The highlight only marks the clicked row; the check boxes carry
		// the real choice.
		this.optionJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.optionJList.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent event) {
				JList list = (JList)event.getSource();
				// locationToIndex returns -1 for an empty list; otherwise it gives the row nearest
				// the click point.
				int index = list.locationToIndex(event.getPoint());
				if (index != -1) {
					Object it = list.getModel().getElementAt(index);
					OptionWrapper wrapper = (OptionWrapper)it;
					// Checking or unchecking this row locks or unlocks all the others, so the
					// whole list is repainted, while any other row repaints only its own cell.
					if (wrapper instanceof GroupOption && ((GroupOption)wrapper).group == ALL_TECHS) {
						wrapper.selected = !wrapper.selected;
						if (wrapper.selected) {
							TechnicianPicker.this.allTechniciansSelected = true;
						} else {
							TechnicianPicker.this.allTechniciansSelected = false;
						}
						list.repaint();
					} else if (!TechnicianPicker.this.allTechniciansSelected) {
						wrapper.selected = !wrapper.selected;
						list.repaint(list.getCellBounds(index, index));
					}
				}
			}

		});
		// The fixed height also sets the separator row's height, and its line is drawn at half of
		// that height.
		this.optionJList.setFixedCellHeight(QuaneVikLookAndFeel.scale(26));
		this.optionListModel = new SimpleListModel<OptionWrapper>(this.optionWrapper);
		this.optionJList.setModel(this.optionListModel);
		this.filterField = new JSearchTextField(Language.get("SEARCH_TREE_TEXT"));
		this.filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"), true, true, "CLEAR");
		this.filterField.addIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"), false, false, "SEARCH");
		this.filterField.setFilterListener(this);
		JPanel filterPanel = new JPanel(new GridLayout(1, 1));
		filterPanel.add(this.filterField);
		SwingUtil.setHeight(this.filterField, QuaneVikLookAndFeel.scale(26));
		JScrollPane pane = new JScrollPane(this.optionJList);
		this.rootComponent.add(filterPanel, "North");
		this.rootComponent.add(pane, "Center");
		JPanel userPanel = new JPanel(new GridLayout(1, 1));
		userPanel.add(this.rootComponent);
		return userPanel;
	}

	class PickerListCellRenderer
	extends ColorPropagatingPanel
	implements ListCellRenderer {
		/**
		 * One check box and one label are reused for every row, so each call has to reset their
		 * state for the given value.
		 */
		private JCheckBox box = new JCheckBox();
		private JLabel label = new JLabel();

		public PickerListCellRenderer() {
			this.initUI();
		}

		private void initUI() {
			this.setLayout(new BorderLayout());
			this.add(this.box, "West");
			this.add(this.label, "Center");
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.box.setEnabled(enabled);
			this.label.setEnabled(enabled);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The all-technicians row follows only the list's enabled state; every other row is
			// also greyed out while allTechniciansSelected is set.
			if (value instanceof GroupOption && ((GroupOption)value).group == ALL_TECHS) {
				this.setEnabled(list.isEnabled());
			} else {
				this.setEnabled(!TechnicianPicker.this.allTechniciansSelected && list.isEnabled());
			}
			this.box.setSelected(this.isObjectSelected(value));
			this.setFont(list.getFont());
			if (isSelected) {
				this.setBackground(SHStyle.SELECTION_BACKGROUND);
				this.label.setForeground(UIManager.getColor("List.selectionForeground"));
			} else {
				this.setBackground(list.getBackground());
				this.label.setForeground(UIManager.getColor("List.foreground"));
			}
			if (value != null) {
				HorizontalLineLabel lineLabel;
				if (value instanceof TechOption) {
					this.label.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
					this.label.setText(((TechOption)value).techUser.displayName);
				} else if (value instanceof GroupOption) {
					this.label.setIcon(ImageLoader.getImageIcon("images/svg/users/queue.svg,16"));
					this.label.setText(((GroupOption)value).group.name);
				} else {
					// Separator rows get a new HorizontalLineLabel on each call instead of this
					// panel, so no check box is drawn for them.
					lineLabel = new HorizontalLineLabel();
					lineLabel.setSize(this.getSize());
					lineLabel.setPreferredSize(new Dimension(100, 2));
					return lineLabel;
				}
			} else {
				this.label.setIcon(null);
			}
			return this;
		}

		public boolean isObjectSelected(Object it) {
			return ((OptionWrapper)it).selected;
		}
	}

	/**
	 * Runs off the event thread and appends rows to optionList: the all-technicians row if
	 * allowed, then groups, then technicians, with a separator added before a section's first row
	 * only when an earlier section added a row.
	 */
	class QueryServerForTechs
	extends Thread {
		private TechClient techClient;
		private int[] selectedGroupIDs;
		private int[] selectedTechIDs;
		private boolean notifyAllTechnicins;

		public QueryServerForTechs(TechClient techClient, int[] selectedTechIDs, int[] selectedGroupIDs, boolean notifyAllTechnicins) {
			this.techClient = techClient;
			this.selectedTechIDs = selectedTechIDs;
			this.selectedGroupIDs = selectedGroupIDs;
			this.notifyAllTechnicins = notifyAllTechnicins;
		}

		/**
		 * Linear search; a null array means nothing was preselected, so id 7 with {3, 7} gives
		 * true and with null gives false.
		 */
		private boolean isAlreadySelected(int id, int[] array) {
			if (array == null) {
				return false;
			}
			for (int i : array) {
				if (id != i) continue;
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			TransientTechGroup[] groups;
			// Example: with all-technicians allowed, groups g1, g2 and technicians t1, t2, the
			// rows are All, separator, g1, g2, separator, t1, t2; with no groups they are All,
			// separator, t1, t2.
			boolean addLine = false;
			if (TechnicianPicker.this.allowAllTechnicians) {
				TechnicianPicker.this.optionList.add(new GroupOption(ALL_TECHS, this.notifyAllTechnicins));
				addLine = true;
			}
			// If fetching or sorting the groups fails, the error is printed, addLine keeps its
			// earlier value and technicians still load.
			try {
				groups = this.techClient.getVisibleGroups();
				Arrays.sort(groups, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
				for (TransientTechGroup group : groups) {
					if (addLine) {
						TechnicianPicker.this.optionList.add(new LineOption());
						addLine = false;
					}
					// With notifyAllTechnicins set, no group starts checked, even when its ID is
					// in selectedGroupIDs.
					TechnicianPicker.this.optionList.add(new GroupOption(group, !this.notifyAllTechnicins && this.isAlreadySelected(group.uniqueID, this.selectedGroupIDs)));
				}
				if (groups.length > 0) {
					addLine = true;
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				TransientTechUser[] technicians = this.techClient.getVisibleTechnicians();
				Arrays.sort(technicians, SortWrapper.LEXICAL_COMPARATOR_IGNORE_CASE);
				for (TransientTechUser user : technicians) {
					if (addLine) {
						TechnicianPicker.this.optionList.add(new LineOption());
						addLine = false;
					}
					TechnicianPicker.this.optionList.add(new TechOption(user, !this.notifyAllTechnicins && this.isAlreadySelected(user.uniqueID, this.selectedTechIDs)));
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * True only when the all-technicians row is present and checked, so it is false whenever
	 * allowAllTechnicians kept that row out.
	 */
	public boolean notifyAllTechnicians() {
		for (OptionWrapper wrapper : this.optionList) {
			GroupOption go;
			if (!(wrapper instanceof GroupOption) || (go = (GroupOption)wrapper).group != ALL_TECHS || !go.selected) continue;
			return true;
		}
		return false;
	}

	/**
	 * Returns the names of checked group rows in optionList order, including the all-technicians
	 * row's name when that row is checked.
	 */
	public String[] getGroupNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (OptionWrapper wrapper : this.optionList) {
			if (!(wrapper instanceof GroupOption) || !wrapper.selected) continue;
			result.add(((GroupOption)wrapper).group.name);
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Uses the same display-name-or-username rule as TechOption.toString, so the names match the
	 * list text.
	 */
	public String[] getTechNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (OptionWrapper wrapper : this.optionList) {
			if (!(wrapper instanceof TechOption) || !wrapper.selected) continue;
			String displayName = ((TechOption)wrapper).techUser.displayName;
			String loginName = ((TechOption)wrapper).techUser.username;
			if (displayName != null && displayName.length() != 0) {
				result.add(displayName);
				continue;
			}
			result.add(loginName);
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Checked rows count even while the all-technicians row is checked; with nothing checked the
	 * result is an empty array, not null.
	 */
	public int[] getChosenTechnicians() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (OptionWrapper wrapper : this.optionList) {
			if (!(wrapper instanceof TechOption) || !wrapper.selected) continue;
			result.add(((TechOption)wrapper).techUser.uniqueID);
		}
		int[] resultArray = new int[result.size()];
		for (int i = 0; i < result.size(); ++i) {
			resultArray[i] = result.get(i);
		}
		return resultArray;
	}

	/**
	 * Works like getChosenTechnicians but for group rows, so a checked all-technicians row also
	 * adds ALL_TECHS.uniqueID.
	 */
	public int[] getChosenGroups() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (OptionWrapper wrapper : this.optionList) {
			if (!(wrapper instanceof GroupOption) || !wrapper.selected) continue;
			result.add(((GroupOption)wrapper).group.uniqueID);
		}
		int[] resultArray = new int[result.size()];
		for (int i = 0; i < result.size(); ++i) {
			resultArray[i] = result.get(i);
		}
		return resultArray;
	}

	private class HorizontalLineLabel
	extends JLabel {
		private HorizontalLineLabel() {
		}

		@Override
		public void paintComponent(Graphics g) {
			// With a 26-pixel row, y is 13, so the line runs across the middle of the row from
			// edge to edge.
			int y = this.getHeight() / 2;
			g.setColor(SHStyle.LIGHT_GRAY_HORIZONTAL_LINE);
			g.drawLine(0, y, this.getWidth(), y);
		}
	}

	@Override
	public void setFilter(String filter, boolean immediately) {
		this.optionWrapper.setCaseSensitive(false);
		this.optionWrapper.setFilterText(filter);
	}

	/**
	 * Manual test: opens the picker, then opens a second one seeded with the first one's result,
	 * so the round trip of choices can be seen.
	 */
	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		TechClient techClient = AccessPanelTester.getTechClient();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		TechnicianPicker dialog = new TechnicianPicker(techClient, null, null);
		dialog.showDialog(SwingUtil.getRootPaneContainer(frame));
		if (dialog.notifyAllTechnicians()) {
			dialog = new TechnicianPicker(techClient, true);
		} else {
			dialog = new TechnicianPicker(techClient, dialog.getChosenTechnicians(), dialog.getChosenGroups());
		}
		dialog.showDialog(SwingUtil.getRootPaneContainer(frame));
	}
}
