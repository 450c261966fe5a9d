/*
 * Shows an editable list of string key/value entries as a sorted, filterable Swing table, for
 * subclasses that supply the columns, how new entries are made and how changes are saved. Entries
 * live in a SimpleList that the table model reads through a FilterWrapper, and a TableRowSorter
 * orders the view. A special sentinel entry at the end acts as an "add new" row, and typing into
 * it creates a real entry. On a selected row under the mouse, the renderer draws a remove icon in
 * the key cell and a copy icon in the value cell, and mouseReleased hit-tests those same spots.
 * Every committed edit, addition or removal calls requestSave.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings.ui;

import com.syrorio.sdesktop.client.gui.diagnostics.StringRowFilter;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.utils.clipboard.SHClipboardUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

import utils.progtools.tuples.StringKeyValue;
import utils.string.StringUtil;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.wrapper.filter.FilterWrapper;

/** @param T Simple key value pair that can be used as list elements as well */
public abstract class AbstractKeyValueTable<T extends StringKeyValue> extends MouseAdapter {
	protected JPanel                               rootComponent;
	protected SHJTable                             table;
	protected SimpleList<T>                     slist; // Simple list holding all the data
	protected FilterWrapper<T>                  filterWrapper; // Filter wrapper
	protected TableRowSorter<SimpleTableModel<T>> tableRowSorter; // Table sorter
	protected StringRowFilter<SimpleTableModel<T>>  tableRowFilter; // Filter
	/**
	 * Mirrors the direction of the first sort key. The sorter listener updates it and
	 * KeyValueSorter reads it to keep the sentinel row last.
	 */
	protected boolean                              ascending   = true;
	/**
	 * View index of the row under the mouse, or -1 when the pointer is over no row; the renderer
	 * draws the remove and copy icons only on this row.
	 */
	protected int                                  hoveredOverRow = -1;
	protected SimpleTableModel<T>                  tableModel;
	/**
	 * Compared by identity everywhere. It must be assigned before setTableContents runs, because
	 * that method appends it to every content list.
	 */
	protected T                                 addNewLineWrapper; // A special line that is appended to the end of the table.
	/**
	 * Model column indices that setValueInModel, the comparators, the renderer and the hit tests
	 * use to tell the key cell from the value cell.
	 */
	protected int                                  keyColumn, valueColumn;

	/**
	 * Only stores the column indices and builds no UI; a subclass constructor must call initUI
	 * before it calls setTableContents or uses the table.
	 */
	AbstractKeyValueTable(int keyColumn, int valueColumn){
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
	}

	/** Called upon every for the implementation to update.*/
	protected abstract void requestSave();

	/**
	 * Called once from initTable; it supplies the column suppliers, labels and widths that the
	 * model is built on.
	 */
	protected abstract EditableTableStructure<StringKeyValue> createTableStructure();

	/** Creates a wrapper indicating that someone created a new row for a particular column*/
	protected abstract T createWrapperForColumn(String newValue, int column);


	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//---------------------------------------------  User interface  ---------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	//---------------
	//  initUI
	//---------------
	protected void initUI() {
		// init:
		initTable();
		// A 1x1 GridLayout makes the scroll pane fill the whole panel.
		rootComponent = new JPanel(new GridLayout(1, 1));
		JScrollPane scrollPane = new JScrollPane(table);
		rootComponent.add(scrollPane);
	}

	//---------------
	//  initTable
	//---------------
	protected void initTable() {
		// set columns:
		EditableTableStructure<StringKeyValue> ts = createTableStructure();
		
		slist = new SimpleList<>();
		
		this.filterWrapper = new FilterWrapper<>(slist);
		// The model reads through filterWrapper, which wraps slist, so entries added to or removed
		// from slist are what the table shows.
		this.tableModel = createTableModel(ts);

		// create table:
		this.table = createTable();
		
		// register cell editor change:
		table.addPropertyChangeListener("tableCellEditor", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});

		table.setFillsViewportHeight(true);
		table.setModel(tableModel);
		ts.initTableDimensions(table);

		// One renderer registered for Object.class serves every column, since each cell's value is
		// the whole entry; the wrapper adds 5 pixels of horizontal padding.
		table.setDefaultRenderer(Object.class, new BorderedTableCellRendererWrapper(new KeyValueRenderer(), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
		table.addMouseMotionListener(this);
		table.addMouseListener(this);
		
		tableRowFilter = new StringRowFilter<>();

		this.tableRowSorter = new TableRowSorter<>(tableModel);
		// Re-sorts after each model update, so a new or edited entry moves into place at once and
		// the sentinel stays at the bottom.
		tableRowSorter.setSortsOnUpdates(true);
		tableRowSorter.setRowFilter(tableRowFilter);
		// Reads only the first sort key, so it expects the sorter to always hold at least one key;
		// the initial key set below provides it.
		tableRowSorter.addRowSorterListener(e->{
			RowSorter.SortKey key = tableRowSorter.getSortKeys().get(0);
			SortOrder order = key.getSortOrder();
			ascending = order == SortOrder.ASCENDING;
		});

		table.setRowSorter(tableRowSorter);
		
		// Installs a KeyValueSorter for each column the column model has at this point, so every
		// sortable column treats the sentinel specially.
		for(int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			KeyValueSorter serviceSorter = new KeyValueSorter(i);
			tableRowSorter.setComparator(i, serviceSorter);
		}

		// The table starts sorted by column 0 in ascending order.
		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		tableRowSorter.setSortKeys(sortKeys);
	}
	
	/**
	 * The key is always stored as text, even when it is empty, while an empty value is stored as
	 * null; for example, clearing a value cell leaves value == null rather than "".
	 */
	protected void setValueInModel(T header, int columnIndex, Object aValue) {
		if(columnIndex == keyColumn)
			header.key = String.valueOf(aValue);
		else if(columnIndex == valueColumn) {
			header.value = String.valueOf(aValue);
			if(header.value != null) {
				if(header.value.length() == 0)
					header.value = null;
			}
		}
	}

	protected SimpleTableModel<T> createTableModel(EditableTableStructure ts) {
		return new SimpleTableModel<T>(filterWrapper, ts) {
			@Override
			public boolean isCellEditable(int row, int column) {
				T value = list.get(row);
				if(value != null){
					// On the sentinel row only the key cell can be edited, so a new entry always
					// starts from its key.
					if(value == addNewLineWrapper)
						return column == keyColumn;
					return true;
				} else
					return false;
			}
			
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				T header = list.get(rowIndex);
				if(header == null)
					return;
				// After the entry is changed, only the edited cell is reported as changed and
				// repainted.
				setValueInModel(header, columnIndex, aValue);
				fireCellChanged(rowIndex, columnIndex);
				table.repaint(table.getCellRect(rowIndex, columnIndex, true));
			}
		};
	}
	
	//---------------
	//  createTable
	//---------------
	protected SHJTable createTable(){
		return new SHJTable() {
			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				return AbstractKeyValueTable.this.getCellEditor(row, column);
			}
			
			@Override
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component comp = super.prepareEditor(editor, row, column);
				return AbstractKeyValueTable.this.prepareEditor(comp, row, column);
			}
			
			@Override
			public void setValueAt(Object aValue, int row,
					int column) {
				try{
					// A null value is ignored. Edits to an existing entry go through the model,
					// then the row is repainted and a save is requested.
					if(aValue == null) return;
					T header = getWrapper(row);
					if(header == null) return;
					if(header != addNewLineWrapper) {
						super.setValueAt(aValue, row, column);
						repaintRow(row);
						requestSave();
						return;
					} 
					
					// This is the sentinel row: the text becomes a new entry, and the sentinel
					// itself is never changed.
					String newValue = aValue.toString().trim();

					// cancel:
					if(newValue.length() == 0 && column == 0) 
						return;
					
					// A blank edit on a column other than 0 also creates nothing, because only
					// non-empty text gets past this check.
					if(newValue.length() != 0) {
						// create wrapper:
						T newWrapper = createWrapperForColumn(newValue, column);
						slist.add(newWrapper);

						// select new:
						int selectionIndex = table.convertRowIndexToView(slist.size() - 1);
						table.getSelectionModel().setSelectionInterval(selectionIndex, selectionIndex);
						requestSave();
					} 
				} catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
	}

	//---------------
	//  setTableContents
	//---------------
	/** 
	* Adds the addNewLine wrapper and captures the selection prior
	* to updating the JTable contents */
	public void setTableContents(List<T> merged) {
		// A null list empties slist completely, sentinel included, so the add-new row disappears
		// as well.
		if(merged == null){
			slist.clear();
			return;
		}
		
		// Works on a copy, so the caller's list is not modified when the sentinel is appended as
		// its last element.
		merged = new ArrayList<>(merged);
		merged.add(addNewLineWrapper);
		
		// capture selection prior:
		ArrayList<T> selection = tableModel.captureSelection(table);
		
		// update table & increase size:
		slist.startBatch();
		// The list is replaced inside a batch; endBatch sits in finally so the batch is closed
		// even if setting the contents throws. The selection is captured before and reapplied
		// after.
		try{
			slist.setListContents(merged);
		} finally {
			slist.endBatch();
		}
		
		// re-apply selection:
		tableModel.applySelection(selection, table);
	}

	protected String getKeyLabel(){
		return Language.get("NAME"); // Server settings, Key value table title
	}

	protected String getValueLabel(){
		return Language.get("VALUE");
	}

	protected String getNewPropertyMessage(){
		return Language.get("NEW_KEY_MESSAGE");
	}
	
	public ArrayList<T> getKeyValuePairs(){
		ArrayList<T> headers = new ArrayList<T>(slist);
		// Removes the first element equal to the sentinel, so the returned list holds only real
		// entries in list order.
		headers.remove(addNewLineWrapper); // This is the last item in the table.
		return headers;
	}
	
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------  End of ui --------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------

	protected class KeyValueSorter implements Comparator<T> {

		private final int column;

		public KeyValueSorter(int col) {
			this.column = col;
		}

		/**
		 * The sentinel compares as greater when ascending and as smaller when descending. Once the
		 * sorter reverses descending results, it lands at the bottom in both directions.
		 */
		@Override
		public int compare(T header1, T header2) {
			if(header1 == addNewLineWrapper){
				return ascending ? 1 : -1;
			} else if(header2 == addNewLineWrapper){
				return ascending ? -1 : 1;
			}

			// Keys use String.compareTo, so key must not be null; values go through
			// StringUtil.compare.
			if(column == keyColumn)
				return header1.key.compareTo(header2.key);
			else
				return StringUtil.compare(header1.value, header2.value);
		}

	}

	//-------------
	// repaintRow
	//-------------
	protected void repaintRow(int row) {
		// Repaints just the key and value cells of the row, the only cells where hover icons are
		// drawn.
		table.repaint(table.getCellRect(row, keyColumn, true));
		table.repaint(table.getCellRect(row, valueColumn, true));
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Point point = e.getPoint();
		int newRow = table.rowAtPoint(e.getPoint());
		// The guard below lets a release act only on a row that is already selected and is not the
		// sentinel, the same rows on which the renderer draws icons.
		int newCol = table.columnAtPoint(e.getPoint());

		// The add-new line has no remove or share button:
		if(newRow == -1 || table.getSelectedRow() != newRow || getWrapper(newRow) == addNewLineWrapper)
			return;
		Rectangle cellRect = table.getCellRect(newRow, newCol, true);
		
		if(newCol == keyColumn){
			// Remove button only shown on key column:
			Rectangle close = new Rectangle(cellRect.x + cellRect.width - (QuaneVikLookAndFeel.scale(10) + QuaneVikLookAndFeel.scale(16)), cellRect.y, QuaneVikLookAndFeel.scale(16), cellRect.y + cellRect.height);
			if(close.contains(point))
				removeSelectedRow();
		} else if(newCol == valueColumn){
			Rectangle share = new Rectangle(cellRect.x + cellRect.width - (QuaneVikLookAndFeel.scale(10) + QuaneVikLookAndFeel.scale(16)), cellRect.y, QuaneVikLookAndFeel.scale(16), cellRect.y + cellRect.height);
			if(share.contains(point))
				shareSelectedRow();
		}
	}
	
	//------------------
	// shareSelectedRow
	//------------------
	protected void shareSelectedRow() {
		// Converts the selected view row to a model index before reading slist, then copies the
		// entry's value to the clipboard as text.
		int selectedRow = table.getSelectedRow();
		selectedRow = tableRowSorter.convertRowIndexToModel(selectedRow);
		T HTTPHeader = slist.get(selectedRow);
		SHClipboardUtil.INSTANCE.setClipboardAsText(HTTPHeader.value);
	}

	//------------------
	// removeSelectedRow
	//------------------
	protected void removeSelectedRow(){
		// Removes by model index from slist, which the table reads through the filter wrapper,
		// then requests a save.
		int selectedRow = table.getSelectedRow();
		selectedRow = tableRowSorter.convertRowIndexToModel(selectedRow);
		T remove = slist.remove(selectedRow);
		requestSave();
	}
	
	//-------------
	// mouseMoved
	//-------------
	@Override
	public void mouseMoved(MouseEvent e) {
		// Repaints only when the hovered row changes: the old row so its icons disappear, and the
		// new row so they appear.
		int lastlastrow = hoveredOverRow;
		
		int newRow = table.rowAtPoint(e.getPoint());
		if(newRow != lastlastrow){
			hoveredOverRow = newRow;
			if(lastlastrow != -1) repaintRow(lastlastrow);
			if(hoveredOverRow != -1) repaintRow(hoveredOverRow);
		}
	}
	
	//------------
	// getWrapper
	//------------
	protected T getWrapper(int row){
		// Maps a view row to its entry through the sorter. Returns null for -1 or for a row index
		// at or beyond the model's row count.
		int rowCount = tableModel.getRowCount();
		if(row == -1 || row >= rowCount)
			return null;
		
		row = tableRowSorter.convertRowIndexToModel(row);
		return tableModel.getRow(row);
	}
	
	//------------------
	// getCellEditor
	//------------------
	/** Overrideable */
	protected TableCellEditor getCellEditor(int row, int column){
		// A new text-field editor is returned for each edit.
		return new DefaultCellEditor( new JTextField() );
	}
	
	//------------------
	// prepareEditor
	//------------------
	/** Overrideable */
	protected Component prepareEditor(Component comp, int row, int column){
		// Sets the editor's text from the entry's key or value, since the cell value itself is the
		// whole entry object.
		if(comp instanceof JTextComponent){
			JTextComponent jTextComponent = (JTextComponent) comp;
			((JTextComponent) comp).setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(3, 5, 3, 5)));

			T metadataWrapper = getWrapper(row);
			if(metadataWrapper != null){
				// Editing the sentinel starts from an empty field instead of its placeholder text.
				if(metadataWrapper == addNewLineWrapper)
					jTextComponent.setText("");
				else if(column == keyColumn){
					jTextComponent.setText(metadataWrapper.key);
				} else if(column == valueColumn){ 
					jTextComponent.setText(metadataWrapper.value);
				}
			}
		}
		return comp;
	}
	
	public void finishEditing() {
		// Commits a pending edit through stopCellEditing, so its value reaches the model and the
		// save path before the entries are read.
		if(table.isEditing())
			table.getCellEditor().stopCellEditing();
	}
	
	//===============================================================================
	//===============================================================================
	//=================================== Renderers =================================
	//===============================================================================
	//===============================================================================

	class KeyValueRenderer extends DefaultTableCellRenderer {
		/**
		 * The same renderer instance paints every cell, so getTableCellRendererComponent stores
		 * the cell's row, column, entry and icon flags in these fields for the paintComponent call
		 * that follows.
		 */
		private boolean      paintLeft, paintRight;
		private int          column;
		private int          row;
		private T header;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Forcing hasFocus to false keeps the focused-cell border from being drawn.
			hasFocus = false;
			this.column = column;
			this.row = row;

			JLabel tableCellRendererComponent = (JLabel)super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			
			// Values that are not entries are rendered as plain text by the superclass.
			if(!(value instanceof StringKeyValue))
				return tableCellRendererComponent;

			header = (T) value;
			boolean isAddNewLine = header == addNewLineWrapper;

			// Icons appear only on a selected row that is also under the mouse: the remove icon in
			// the key cell and the copy icon in the value cell.
			if(isSelected){
				paintLeft = !isAddNewLine && row == hoveredOverRow && column == keyColumn;
				paintRight = !isAddNewLine && row == hoveredOverRow && column == valueColumn;
			} else {
				paintLeft = false;
				paintRight = false;
			}

			// The sentinel shows the add icon and the new-property message in its key cell, and
			// its other cells are blank.
			if(isAddNewLine){
				if(isSelected)
					tableCellRendererComponent.setForeground(Color.white);
				else
					tableCellRendererComponent.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST);
				if(column == keyColumn){
					tableCellRendererComponent.setIcon(ImageLoader.getImageIconLightGrey(TechnicianIcons.ADD));
					tableCellRendererComponent.setText(getNewPropertyMessage());
				} else {
					tableCellRendererComponent.setIcon(null);
					tableCellRendererComponent.setText("");
				}
			} else {
				tableCellRendererComponent.setForeground(AbstractKeyValueTable.this.getForeground(column, isSelected));
				tableCellRendererComponent.setIcon(null);
				tableCellRendererComponent.setText(getRenderText(header, column));
			}
			
			return tableCellRendererComponent;
		}
		
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			if(header == null) return;
			if(paintLeft){
				Icon removeIcon = ImageLoader.getImageIconLighter(ClientSharedIcons.REMOVE);
				Rectangle cellRect = table.getCellRect(hoveredOverRow, keyColumn, true);
				// The renderer paints in its own cell-local coordinates, so only the cell's width
				// and height matter; the icon sits scale(10) from the right edge and is centred
				// vertically.
				int x = cellRect.width - removeIcon.getIconWidth() - QuaneVikLookAndFeel.scale(10);
				int y = (cellRect.height - removeIcon.getIconHeight()) / 2;
				removeIcon.paintIcon(null, g, x, y);
			} else if(paintRight){
				Icon share = ImageLoader.getImageIconLighter(TechnicianIcons.ACCESS_METADATA_COPY);
				Rectangle cellRect = table.getCellRect(row, valueColumn, true);
				int x = cellRect.width - share.getIconWidth() - QuaneVikLookAndFeel.scale(10);
				int y = (cellRect.height - share.getIconWidth()) / 2;
				share.paintIcon(null, g, x, y);
			}
			
			// The subclass paint hook runs only for real entries, never for the sentinel row.
			boolean isAddNewLine = header == addNewLineWrapper;
			if(!isAddNewLine){
				Rectangle cellRect = table.getCellRect(row, column, true);
				handleCustomRendererPaint(g, cellRect, column);
			}
		}
	}
	
	/** Overrideable */
	protected void handleCustomRendererPaint(Graphics g, Rectangle cellRect, int column) {
	}
	
	/** Overrideable */
	protected Color getForeground(int column, boolean isSelected) {
		// Selected cells use white text; other cells use the look and feel's "textText" colour.
		if(isSelected)
			return Color.WHITE;
		return UIManager.getColor("textText");
	}
	
	/** Overrideable */
	protected String getRenderText(T header, int column) {
		// Any column other than the key column shows the value.
		if(column == keyColumn)
			return header.key;
		else
			return header.value;
	}

	
	
}
