/*
 * Specializes the key/value table into three columns (key, an operator chosen from a fixed option
 * list, and value) for entries that carry an op field. The operator is stored as an index into
 * getOpOptions(). A combo box edits it, the renderer shows the option text, and the cell is
 * painted with a combo arrow. The constructor builds the UI, then creates the sentinel through the
 * supplied factory, then loads an empty list, so a new table shows only the add-new row.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

import utils.progtools.arrays.ArrayUtils;
import utils.progtools.functional.TriFunction;
import utils.progtools.tuples.StringKeyOpValue;
import utils.progtools.tuples.StringKeyValue;
import utils.swing.customlaf.SHComboBoxButton;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.jtable.EditableTableStructure;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.TypedSupplier;

public abstract class KeyOpValueTable<T extends StringKeyOpValue> extends AbstractKeyValueTable<T> {
	private final TriFunction<String, Integer, String, T> newInstanceCreator;

	protected abstract String[] getOpOptions();

	public KeyOpValueTable(TriFunction<String, Integer, String, T> newInstanceCreator){
		// Key is column 0 and value is column 2; column 1, the operator, is handled directly by
		// the overrides below.
		super(0, 2);
		this.newInstanceCreator = newInstanceCreator;
		// initUI calls overridable methods such as createTableStructure before a subclass's own
		// field initializers have run. The sentinel must exist before setTableContents, which
		// appends it.
		initUI();

		initAddNewLineWrapper();
		setTableContents(Collections.emptyList());
	}

	private void initAddNewLineWrapper() {
		// The sentinel is a normal entry with placeholder key and value and op 0; it is recognised
		// by identity, not by this text.
		addNewLineWrapper = newInstanceCreator.apply("ADD-NEW-KEY", 0, "ADD-NEW-VALUE");
	}

	@Override
	protected EditableTableStructure createTableStructure() {
		EditableTableStructure<StringKeyValue> ts = new EditableTableStructure<StringKeyValue>(
				Arrays.asList(new TypedSupplier[] { new IdentityTypedSupplier<StringKeyValue>(StringKeyValue.class), new IdentityTypedSupplier<StringKeyValue>(StringKeyValue.class), new IdentityTypedSupplier<StringKeyValue>(StringKeyValue.class) }), 
				new String[] { getKeyLabel(), getOpLabel(), getValueLabel()}, new int[] { QuaneVikLookAndFeel.scale(100), QuaneVikLookAndFeel.scale(50), QuaneVikLookAndFeel.scale(200) });

		ts.setEditable(StringKeyValue.class, new boolean[] { true, true, true }, new String[] { "", "", "" });
		// Equal minimum and maximum widths of scale(150) fix the operator column's width.
		ts.setScaledMaxWidths(new int[] { -1, QuaneVikLookAndFeel.scale(150), -1});
		ts.setScaledMinWidths(new int[] { -1, QuaneVikLookAndFeel.scale(150), -1});
		return ts;
	}

	protected String getOpLabel() {
		return "";
	}

	@Override
	protected T createWrapperForColumn(String newValue, int column) {
		// Key and value text create an entry with op 0. Any other column is parsed as an operator
		// index, and non-numeric text throws NumberFormatException.
		if(column == keyColumn)
			return newInstanceCreator.apply(newValue, 0, "");
		else if(column == valueColumn)
			return newInstanceCreator.apply("", 0, newValue);
		else
			return newInstanceCreator.apply("", Integer.parseInt(newValue), "");
	}

	@Override
	protected Component prepareEditor(Component comp, int row, int column) {
		if(comp instanceof JComboBox){
			JComboBox box = (JComboBox)comp;
			T metadataWrapper = getWrapper(row);
			if(metadataWrapper != null){
				// Selects the stored operator index, or the first option when op is null.
				if(metadataWrapper.op != null)
					box.setSelectedIndex( (int) metadataWrapper.op );
				else 
					box.setSelectedIndex(0);
			}
			return comp;
		}
		return super.prepareEditor(comp, row, column);
	}

	@Override
	protected Color getForeground(int column, boolean isSelected) {
		if(!isSelected){
			// Unselected operator text is drawn in the example-text colour.
			if(column == 1) // op column
				return SHStyle.EXAMPLE_TEXT_COLOR;
		}
		return super.getForeground(column, isSelected);
	}

	@Override
	protected String getRenderText(T header, int column) {
		// Looks up the option text by the stored index, so op must lie within getOpOptions().
		if(column == 1) // op column
			return getOpOptions()[(int) header.op];
		return super.getRenderText(header, column);
	}
	
	@Override
	protected TableCellEditor getCellEditor(int row, int column) {
		// The operator column uses a combo box of the options; the key column uses a suggestion
		// popup only when getKeySuggestions returns non-null, and otherwise falls back to a text
		// field.
		if(column == 1){
			final JComboBox<String> comboBox = new JComboBox<>(getOpOptions());
			comboBox.putClientProperty("NAKED", "YES");
			return new DefaultCellEditor(comboBox);
		} else if(column == keyColumn){
			String[] suggestions = getKeySuggestions();
			if(suggestions != null){
				return new TablePopupEditor(suggestions);
			}
		}
		
		return super.getCellEditor(row, column);
	}

	protected String[] getKeySuggestions() {
		return null;
	}

	@Override
	protected void setValueInModel(T header, int columnIndex, Object aValue) {
		if(columnIndex == 1){
			// Stores the position of the chosen text in the options; a negative index, such as -1
			// for text that is not found, becomes 0.
			header.op = Math.max(0, ArrayUtils.indexOf(getOpOptions(), aValue));
		} else
			super.setValueInModel(header, columnIndex, aValue);
	}
	
	private final SHComboBoxButton button = new SHComboBoxButton();

	@Override
	protected void handleCustomRendererPaint(Graphics g, Rectangle cellRect, int column) {
		if(column == 1){
			button.setNaked(true);
			button.setSize(cellRect.getSize());
			// Centres the scale(24)-wide arrow area in the cell; a 150-wide cell at scale 1 gives
			// x = (150 - 24) / 2 = 63.
			int x = (int) (cellRect.getWidth() - SHLF.scale(24)) / 2;
			g.translate(x, 0);
			// The translation is undone in finally so later painting on this Graphics is not
			// shifted.
			try {
				button.paintIcon(g);
			} finally{
				g.translate(-x, 0);
			}
		}
	}
	
	
}
