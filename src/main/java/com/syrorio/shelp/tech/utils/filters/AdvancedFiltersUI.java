/*
 * Builds a Swing editor for an ordered list of filter rows, where each FilterUI row edits one
 * Filter through a show/hide combo, a field combo, a comparison combo and a text field. The
 * boolean given at construction picks machine or customer mode for every row, which sets the
 * filter type, the field list, the labels and the empty-state message. Detail keys must be set
 * before rows are built, because each row copies them into its field combo and maps combo indices
 * through the current array. Rows come from setExistingFilters or addNewFilter and are removed by
 * removeFilter. getFilters reads them back as new Filter objects in on-screen order, and edits are
 * reported to the FilterChangeListener.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.SHComboBox;
import utils.swing.components.reorderablepanel.ReorderablePanel;
import utils.swing.components.reorderablepanel.ReorderablePanelList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdvancedFiltersUI {
	private JPanel m_rootComponent=new JPanel(new BorderLayout());
	
	public Component getRootComponent() {
		return m_rootComponent;
	}
	/**
	 * The last array passed to setExistingFilters; getFilters reads the rows, not this array, so
	 * it does not reflect later edits.
	 */
	private Filter[] m_existingFilters;
	private ReorderablePanelList m_filterListPanel;
	/**
	 * Rows in insertion order; the reorderable panel list holds the same rows in display order, so
	 * every add and remove must update both.
	 */
	private ArrayList<FilterUI> m_filterUIList=new ArrayList<>();
	private FilterChangeListener m_filterListener;
	private boolean m_isRemoteAccess;
	/**
	 * Starts empty, so a customer row built before setDetailKeys offers only the four fixed
	 * fields.
	 */
	private String[] m_detailKeys=new String[0];
	private NoContentsInfoPanel m_noContentsInfoPanel;
	/**
	 * A null listener is allowed for row edits, because FilterUI checks for null before notifying.
	 */
	public AdvancedFiltersUI(FilterChangeListener filterListener,boolean isRemoteAccess) {
		m_isRemoteAccess=isRemoteAccess;
		m_filterListener=filterListener;
		initUI();
	}
	
	/**
	 * Standalone preview that shows an empty machine-mode list in a test frame; machine mode
	 * ignores the detail keys set here.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		
		QuaneVikFrame testFrame=QuaneVikFrame.getTestFrame();
		AdvancedFiltersUI ui=new AdvancedFiltersUI(null, true);
		ui.setDetailKeys(new String[] {"Name","Doodad"});
		ui.setExistingFilters(null);
		testFrame.getContentPane().add(ui.getRootComponent());
		testFrame.setVisible(true);
	}
	
	/**
	 * Only rows built after this call see the new keys, while index mapping always uses the
	 * current array, so call it before setExistingFilters.
	 */
	public void setDetailKeys(String[] keys) {
		m_detailKeys=keys;
		
	}
	
	/**
	 * A null or empty array leaves no rows, and the empty-state message is shown.
	 */
	public void setExistingFilters(Filter[] existingFilters) {
		clearFilters(false);
		m_existingFilters=existingFilters;
		if(m_existingFilters!=null) {
			for(int c=0;c<m_existingFilters.length;c++) {
				Filter f=m_existingFilters[c];
				// Only the last row triggers a relayout; with three filters that is c==2, and the
				// relayout after the loop also covers the empty case.
				addFilterToListPanels(f,(c==m_existingFilters.length-1));
			}
		}
		m_filterListPanel.relayout();
		
	}

	/**
	 * A row counts as incomplete when its text is only whitespace, so a single row holding "  "
	 * makes this return false.
	 */
	public boolean isComplete() {
		if (m_filterUIList.size() == 0) {
			// no filters at all counts as complete
			return true;
		} else {
			// any incomplete filter row makes the whole list incomplete
			for (int i=0; i < m_filterUIList.size(); i++) {
				FilterUI ui = m_filterUIList.get(i);
				if (!ui.isComplete()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The info panel switches between the message and the scroll pane through setHasContents,
	 * which the add, clear and remove methods keep in step with the row count.
	 */
	private void initUI() {
		m_filterListPanel=new ReorderablePanelList();
		m_filterListPanel.setBackground(UIManager.getColor("TextField.background"));
		JScrollPane scrollPane=new JScrollPane(m_filterListPanel);
		scrollPane.setBackground(UIManager.getColor("TextField.background"));
		if(m_isRemoteAccess) {
			m_noContentsInfoPanel=new NoContentsInfoPanel(Language.get("MACHINE_FILTERS_NONE"),null,false,false);
		} else {
			m_noContentsInfoPanel=new NoContentsInfoPanel(Language.get("CUSTOMER_FILTERS_NONE"),null,false,false);
		}
		m_noContentsInfoPanel.setContentsPanel(scrollPane);
		m_noContentsInfoPanel.setBorder(UIManager.getBorder("ScrollPane.border"));
		
		// the info panel carries the border, so the scroll pane gets an empty one
		m_rootComponent.add(m_noContentsInfoPanel,BorderLayout.CENTER);
		scrollPane.setBorder(SHBorderFactory.createEmptyBorder());
	}
	/**
	 * Appends a default filter of the mode's type and notifies at once, because the new row's own
	 * listeners only fire on later edits.
	 */
	public void addNewFilter() {
		Filter f;
		if(m_isRemoteAccess) {
			f=new MachineFilter();
		} else {
			f=new CustomerFilter();
		}
		addFilterToListPanels(f,true);
		m_filterListener.filterChanged();
	}

	/**
	 * Relayout is optional so setExistingFilters can clear and refill the list with a single
	 * layout pass at the end.
	 */
	private void clearFilters(boolean relayout) {
		m_filterUIList.clear();
		m_filterListPanel.getReorderablePanels().clear();
		m_noContentsInfoPanel.setHasContents(false);
		if(relayout) {
			m_filterListPanel.relayout();
		}
	}
	private void addFilterToListPanels(Filter f,boolean relayout) {
		FilterUI ui=new FilterUI(f);
		m_filterUIList.add(ui);
		// Registers the row with the list's drop target listener so it can be dragged to a new
		// position.
		ui.setDragDropListener(m_filterListPanel.demoPanelDropTargetListener);
		m_filterListPanel.getReorderablePanels().add(ui);
		if (relayout) {
			m_filterListPanel.relayout();
		}
		m_noContentsInfoPanel.setHasContents(true);
	}

	/**
	 * Deferred to a later event-queue turn, so the row is removed after the delete label's
	 * mousePressed handler that calls this has returned.
	 */
	public void removeFilter(FilterUI ui) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_filterUIList.remove(ui);
				m_filterListPanel.getReorderablePanels().remove(ui);
				m_filterListPanel.relayout();
				m_noContentsInfoPanel.setHasContents(m_filterUIList.size() > 0);
				m_filterListener.filterChanged();
			}
		});
	}
	
	
	
	/**
	 * One filter row. The order of the field combo built in initUI must match both
	 * selectFieldForKey and getFieldKeyForIndex, or saved keys map to the wrong fields.
	 */
	public class FilterUI extends ReorderablePanel implements KeyListener,ActionListener {
		private GbPanel filterRoot=new GbPanel(new ScaledInsets(3,3,3,3));
		private SHComboBox actionBox;
		private SHComboBox fieldBox;
		private SHComboBox showHideBox;
		private JTextField actionTextField=new JTextField();
		private JLabel deleteLabel;
		/**
		 * True while loadFromFilter sets the controls, which keeps actionPerformed and keyReleased
		 * from reporting a change.
		 */
		private boolean loading;
		public FilterUI(Filter filter){
			initUI(filter);
			setLayout(new GridLayout(1,1));
			this.add(filterRoot);
		}
		/**
		 * In machine mode five fixed entries are used, and null or unknown keys select index 4. In
		 * customer mode the detail keys come first, then four fixed entries. With keys
		 * {"Name","Doodad"}, "Filter_URL" selects 2+1=3, "Doodad" selects 1 and "Other" selects 5.
		 */
		private void selectFieldForKey(String str) {
			if(m_isRemoteAccess) {
				if(str==null) {
					fieldBox.setSelectedIndex(4);
				} else if(str.equals(MachineFilter.FIELD_NAME)) {
					fieldBox.setSelectedIndex(0);
				} else if(str.equals(MachineFilter.FIELD_GROUP)) {
					fieldBox.setSelectedIndex(1);
				} else if(str.equals(MachineFilter.FIELD_ANCESTOR_SINGLE)) {
					fieldBox.setSelectedIndex(2);
				} else if(str.equals(MachineFilter.FIELD_ANCESTOR)) {
					fieldBox.setSelectedIndex(3);
				} else if(str.equals(MachineFilter.FIELD_DETAILS)) {
					fieldBox.setSelectedIndex(4);
				} else {
					fieldBox.setSelectedIndex(4);
				}
			} else {
				if(str==null) {
					// <Any Details>
					fieldBox.setSelectedIndex(m_detailKeys.length+3);
				} else if(str.equals("Filter_Country")) {
					fieldBox.setSelectedIndex(m_detailKeys.length+0);
				} else if(str.equals("Filter_URL")) {
					fieldBox.setSelectedIndex(m_detailKeys.length+1);
				} else if(str.equals("Filter_Domain")) {
					fieldBox.setSelectedIndex(m_detailKeys.length+2);
				} else if(str.equals("Filter_Details")) {
					// <Any Details>
					fieldBox.setSelectedIndex(m_detailKeys.length+3);
				} else {
					// Exact, case-sensitive match; if keys repeat, the first one wins.
					for(int c=0;c<m_detailKeys.length;c++) {
						if(m_detailKeys[c].equals(str)) {
							fieldBox.setSelectedIndex(c);
							return;
						}
					}
					// unknown key: fall back to <Any Details>
					fieldBox.setSelectedIndex(m_detailKeys.length+3);
				}
			}
		}
		/**
		 * Inverse of selectFieldForKey. With keys {"Name","Doodad"}, index 1 returns "Doodad" and
		 * index 4 becomes 4-2=2, which returns "Filter_Domain". In both modes, indices past the
		 * fixed entries fall back to the details key.
		 */
		private String getFieldKeyForIndex(int index) {
			if(m_isRemoteAccess) {
				switch(index) {
				case 0:
					return MachineFilter.FIELD_NAME;
				case 1:
					return MachineFilter.FIELD_GROUP;
				case 2:
					return MachineFilter.FIELD_ANCESTOR_SINGLE;
				case 3:
					return MachineFilter.FIELD_ANCESTOR;
				case 4:
					return MachineFilter.FIELD_DETAILS;
				}
				return MachineFilter.FIELD_DETAILS;
			} else {
				if(index>=m_detailKeys.length) {
					index-=m_detailKeys.length;
					switch(index) {
					case 0:
						return "Filter_Country";
					case 1:
						return "Filter_URL";
					case 2:
						return "Filter_Domain";
					case 3:
						return "Filter_Details";
					}
					return "Filter_Details";
				}
				else {
					// Returns the raw key, not the lowercased text shown in the combo.
					return m_detailKeys[index];
				}
			}
		}
		private void initUI(Filter initFilter) {
			filterRoot.setBackground(UIManager.getColor("TextField.background"));
			JLabel primaryLabel;
			JLabel secondaryLabel = null;
			// German gets two labels and a different column order; every other language uses one
			// label.
			boolean isGerman=Language.DEFLANG_ID.equalsIgnoreCase("de");
			if (!isGerman) {
				if(m_isRemoteAccess) {
					primaryLabel=new JLabel(Language.get("FILTERS_MACHINE"));
				} else {
					primaryLabel=new JLabel(Language.get("FILTERS_CUSTOMER"));
				}
			} else {
				// German splits the sentence into two labels around the show/hide box
				if(m_isRemoteAccess) {
					primaryLabel=new JLabel(Language.get("FILTERS_MACHINE_1"));
					secondaryLabel=new JLabel(Language.get("FILTERS_MACHINE_2"));
				} else {
					primaryLabel=new JLabel(Language.get("FILTERS_CUSTOMER_1"));
					secondaryLabel=new JLabel(Language.get("FILTERS_CUSTOMER_2"));
				}
			}
			actionBox=new SHComboBox(new Object[] {
				Language.get("EQUALS"),
				Language.get("NOT_EQUALS"),
				Language.get("CONTAINS"),
				Language.get("DOES_NOT_CONTAIN"),
				Language.get("MATCHES"),
				Language.get("NOT_MATCHES")
			});
			makeNaked(actionBox);
			if (isGerman) {
				// Lowercased because in German it sits inside the sentence after the first label.
				showHideBox=new SHComboBox(new Object[] {getShowText().toLowerCase(),getHideText().toLowerCase()});
			} else {
				showHideBox=new SHComboBox(new Object[] {getShowText(),getHideText()});
			}
			makeNaked(showHideBox);
			
			String[] variablesPlusAll;
			if(m_isRemoteAccess) {
				variablesPlusAll=new String[] {Language.get("NAME").toLowerCase(),Language.get("GROUP").toLowerCase(),Language.get("ANCESTOR_GROUP_SINGLE").toLowerCase(),Language.get("ANCESTOR_GROUP").toLowerCase(),Language.get("ANY_DETAILS").toLowerCase()};
			} else {
				// Holds the detail keys first, then four fixed fields; with 2 keys there are 6
				// entries and the fixed fields take indices 2 to 5.
				variablesPlusAll=new String[4+m_detailKeys.length];
				for(int c=0;c<m_detailKeys.length;c++ ) {
					variablesPlusAll[c]=m_detailKeys[c].toLowerCase();
				}
				variablesPlusAll[variablesPlusAll.length-4]=Language.get("COUNTRY").toLowerCase();
				variablesPlusAll[variablesPlusAll.length-3]=Language.get("CONNECT_URL").toLowerCase();
				variablesPlusAll[variablesPlusAll.length-2]=Language.get("CONNECT_DOMAIN").toLowerCase();
				variablesPlusAll[variablesPlusAll.length-1]=Language.get("ANY_DETAILS").toLowerCase();
			}
			fieldBox=new SHComboBox(variablesPlusAll);
			makeNaked(fieldBox);
			
			deleteLabel=new JLabel();
			// The icon looks disabled until hovered, when the handlers below swap in the normal
			// icon and a hand cursor.
			deleteLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/general/remove.svg,16"));
			deleteLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Clicks do nothing while setEnabled(false) has disabled the label.
					if(deleteLabel.isEnabled()) {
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

			// Each add moves to the next column, so columns stay contiguous whether or not the
			// German secondary label is present.
			int column = 0;

			if (!isGerman) {
				filterRoot.add(showHideBox,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(primaryLabel,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(fieldBox,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(actionBox,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(actionTextField,column++,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(deleteLabel,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			} else {
				filterRoot.add(primaryLabel,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(showHideBox,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				if (secondaryLabel != null) {
					filterRoot.add(secondaryLabel,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				}
				filterRoot.add(fieldBox,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(actionTextField,column++,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(actionBox,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				filterRoot.add(deleteLabel,column++,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			}

			// The values are loaded before the listeners are attached, so filling the controls
			// fires no change notices.
			loadFromFilter(initFilter);
			actionTextField.addKeyListener(this);
			showHideBox.addActionListener(this);
			fieldBox.addActionListener(this);
			actionBox.addActionListener(this);
			Font f=SHStyle.smallerFont;
			primaryLabel.setFont(f);
			if(secondaryLabel!=null) {
				secondaryLabel.setFont(f);
			}
			fieldBox.setFont(f);
			showHideBox.setFont(f);
			actionBox.setFont(f);
			actionTextField.setFont(f);
		}
		/**
		 * Disables each control, including the delete label, whose mouse handler checks isEnabled.
		 */
		@Override
		public void setEnabled(boolean b) {
			actionBox.setEnabled(b);
			showHideBox.setEnabled(b);
			fieldBox.setEnabled(b);
			actionTextField.setEnabled(b);
			deleteLabel.setEnabled(b);
		}
		public boolean isComplete() {
			return actionTextField.getText().trim().length() > 0;
		}
		private void deleteFilter() {
			removeFilter(this);
		}
		/**
		 * The check action is used directly as the actionBox index, so it must lie within 0 to 5,
		 * in the order EQUALS to NOT_MATCHES. Show maps to index 0 and hide to 1. The finally
		 * block clears loading even if a setter throws.
		 */
		private void loadFromFilter(Filter f) {
			try {
				loading=true;
				actionBox.setSelectedIndex(f.getCheckAction());
				selectFieldForKey(f.getFieldNameToFilter());
				showHideBox.setSelectedIndex(f.isShow()?0:1);
				actionTextField.setText(f.getCheckActionText());
			} finally {
				loading=false;
			}
		}
		@SuppressWarnings("rawtypes")
		private void makeNaked(JComboBox box) {
			box.putClientProperty("NAKED", "YES");
		}
		/**
		 * Builds a new filter from the current controls on each call, with show being true when
		 * index 0 is selected.
		 */
		public Filter getFilter() {
			if(m_isRemoteAccess) {
				return new MachineFilter(showHideBox.getSelectedIndex()==0,getFieldKeyForIndex(fieldBox.getSelectedIndex()),actionBox.getSelectedIndex(),actionTextField.getText());
			} else {
				return new CustomerFilter(showHideBox.getSelectedIndex()==0,getFieldKeyForIndex(fieldBox.getSelectedIndex()),actionBox.getSelectedIndex(),actionTextField.getText());
			}
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if(!loading) {
				if(m_filterListener!=null) {
					m_filterListener.filterChanged();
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
		 * Listens on key release, so the field text already includes the typed key when the
		 * listener runs.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
			if(!loading) {
				if(m_filterListener!=null) {
					m_filterListener.filterChanged();
				}
			}
		}
	}
	/**
	 * Order follows the reorderable panels, which is the order the rows are shown in.
	 */
	public Filter[] getFilters() {
		// Uses the size of m_filterUIList, which equals the panel list's count because add and
		// remove update both.
		Filter[] allFilters=new Filter[m_filterUIList.size()];
		for(int c=0;c<m_filterUIList.size();c++) {
			// The cast holds because only FilterUI rows are ever added to the panel list.
			allFilters[c]=((FilterUI)m_filterListPanel.getReorderablePanels().get(c)).getFilter();
		}
		return allFilters;
	}
	/**
	 * Supplies the text of the show/hide combo; subclasses can override this and getShowText.
	 */
	protected String getHideText() {
		return Language.get("HIDE_COLUMN");
	}
	protected String getShowText() {
		return Language.get("SHOW_COLUMN");
	}
	
	/**
	 * Passes the state on to the list and to every row, and disabled rows block deletion.
	 */
	public void setEnabled(boolean b) {
		m_rootComponent.setEnabled(b);
		if(m_filterListPanel!=null) {
			m_filterListPanel.setEnabled(b);
			for(int c=0;c<m_filterUIList.size();c++) {
				m_filterUIList.get(c).setEnabled(b);
			}
		}
	}
}
